/*
 * Header names shared as string constants, so requests and response-header handlers spell them the
 * same way. HttpRequest.header switches on six of them to build a cache key. HttpRequest.get sends
 * that key under CF_CACHE_KEY.
 */
package se.bratato.api;

public interface HttpHeader {
    String ACCEPT_LANGUAGE = "Accept-Language";
    String AD_FORM_VERSION = "Ad-Form-Version";
    String APPLICATION_IDENTIFIER = "Application-Identifier";
    String APPLICATION_NAME = "Application-Name";
    String APPLICATION_VERSION = "Application-Version";
    String CATEGORIES_VERSION = "Categories-Version";
    /**
     * HttpRequest.get sets this to the hex SHA-1 of the values collected by HttpRequest.header,
     * and only on GET requests.
     */
    String CF_CACHE_KEY = "CF-Cache-Key";
    String CONTENT_LANGUAGE = "Content-Language";
    String CONTENT_TYPE = "Content-Type";
    String JOB_SEEKER_PROFILE_FORM_VERSION = "Job-Seeker-Profile-Form-Version";
    String LOCATIONS_VERSION = "Locations-Version";
    String MEMBERSHIPS_VERSION = "Memberships-Version";
    String RECOMMENDED_APPLICATION_VERSION = "Recommended-Application-Version";
    String REQUIRED_AD_FORM_VERSION = "Required-Ad-Form-Version";
    String REQUIRED_APPLICATION_VERSION = "Required-Application-Version";
    String REQUIRED_CATEGORIES_VERSION = "Required-Categories-Version";
    String REQUIRED_LOCATIONS_VERSION = "Required-Locations-Version";
    String REQUIRED_MEMBERSHIPS_VERSION = "Required-Memberships-Version";
    String USER_AGENT = "User-Agent";
    String VERSION = "Version";
}
