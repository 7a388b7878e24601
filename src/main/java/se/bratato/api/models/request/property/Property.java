package se.bratato.api.models.request.property;

/**
 * Represents a property sent in requests.
 */
public interface Property {

    String getKey();
}
