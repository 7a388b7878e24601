/*
 * A conversation's metadata: string values under names, set by the app's backend.
 */
package com.calroto.sdk.messaging;

import java.util.HashMap;

public class Metadata extends HashMap<String, Object> {
}
