/*
 * Stand-in for Google's AdWords conversion tracking library, which no registry serves. A no-op: conversions are
 * reported nowhere.
 */
package com.google.ads.conversiontracking;

import android.content.Context;

public final class AdWordsConversionReporter {

    private AdWordsConversionReporter() {
    }

    public static void reportWithConversionId(Context context, String conversionId, String label, String value,
                                              boolean isRepeatable) {
    }
}
