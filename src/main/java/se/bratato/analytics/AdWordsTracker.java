/*
 * Reports contact conversions to AdWords. The constructor reads the conversion id from string
 * resources once, and each report pairs it with a label resource and a fixed value of 0.00.
 * trackContactEvent picks the label from the ad category and hands it to reportConversion.
 */
package se.bratato.analytics;

import android.content.Context;

import com.efritin.R;
import com.google.ads.conversiontracking.AdWordsConversionReporter;

public class AdWordsTracker {
    private final Context context;
    private final String conversionId;

    public AdWordsTracker(Context context) {
        // Only the application context is kept, so the tracker does not hold on to an Activity
        // that was passed in.
        this.context = context.getApplicationContext();
        this.conversionId = this.context.getString(R.string.adwords_conversion_id);
    }

    public void trackContactEvent(String category) {
        // Matching is exact and case-sensitive: any other value, such as "Jobs" or "electronics",
        // gets the "other" label. A null category throws NullPointerException in the string
        // switch.
        switch (category) {
            case "jobs":
                reportConversion(R.string.adwords_ad_details_contact_jobs);
                break;
            case "property":
                reportConversion(R.string.adwords_ad_details_contact_property);
                break;
            case "vehicles":
                reportConversion(R.string.adwords_ad_details_contact_vehicles);
                break;
            default:
                reportConversion(R.string.adwords_ad_details_contact_other);
                break;
        }
    }

    public void reportConversion(int labelId) {
        String label = context.getString(labelId);
        String value = "0.00";
        AdWordsConversionReporter.reportWithConversionId(context, conversionId, label, value, true);
    }
}
