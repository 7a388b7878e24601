/*
 * Stand-in for the Facebook SDK's GraphResponse (facebook-android-sdk). Only passed along with the answer.
 */
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
