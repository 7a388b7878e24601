/*
 * Stand-in for the Facebook SDK's FacebookException (facebook-android-sdk).
 */
package com.facebook;

public class FacebookException extends RuntimeException {
}
