/*
 * Fills a container with one inflated view for each reason an ad was rejected. Each view has a
 * title and a body text built from string resources. The moderator's note is added to some items,
 * and a title or text may have the market country filled in.
 */
package se.bratato.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.efritin.R;

import se.bratato.api.models.response.SimpleAd.Rejection;
import se.bratato.resources.StringResources;

public class RejectionViews {

    public static void showRejections(Context context, LinearLayout container, Rejection rejection) {
        // When there are no reasons, the note alone produces a single "other" item. If there are
        // no reasons and the note is empty, neither branch adds anything.
        if (rejection.getReasons().isEmpty() && org.apache.commons.lang3.StringUtils.isNotEmpty(rejection.getNote())) {

            String itemText = new StringBuilder(StringResources.getString(R.string.rejection_other_text))
                    .append("\n")
                    .append("\n")
                    .append(rejection.getNote())
                    .toString();

            addRejectionItem(context, container, context.getString(R.string.rejection_other_title),
                    itemText);

        } else for (Rejection.Reason reason : rejection.getReasons()) {

            String itemTitle;
            String itemText;

            if (reason == Rejection.Reason.OUTSIDE_MARKET) {
                // The "country" placeholder in both the title and the text is filled with the
                // market country string.
                itemTitle = StringResources.formatPhrase(reason.getTitleResourceId(), new String[]{"country",
                        StringResources.getString(R.string.market_country)});
                itemText = StringResources.formatPhrase(reason.getTextResourceId(), new String[]{"country",
                        StringResources.getString(R.string.market_country)});
            } else if ((reason == Rejection.Reason.WRONG_CATEGORY
                    || reason == Rejection.Reason.MISSING_DETAILS
                    || reason == Rejection.Reason.TOO_VAGUE)
                    && org.apache.commons.lang3.StringUtils.isNotEmpty(rejection.getNote())) {
                // Only these three reasons append the note, after a blank line. For the other
                // reasons, the note is ignored.
                itemTitle = StringResources.getString(reason.getTitleResourceId());
                itemText = new StringBuilder(StringResources.getString(reason.getTextResourceId()))
                        .append("\n")
                        .append("\n")
                        .append(rejection.getNote())
                        .toString();

            } else {
                itemTitle = StringResources.getString(reason.getTitleResourceId());
                itemText = StringResources.getString(reason.getTextResourceId());
            }

            addRejectionItem(context, container, itemTitle, itemText);

        }
    }

    private static void addRejectionItem(Context context, LinearLayout container, String title,
            String text) {

        // Inflating with attachToRoot false gives the item the container's layout params without
        // attaching it. This lets it be inserted at a chosen index below.
        View rejectionItem = LayoutInflater.from(context).inflate(R.layout.rejection_reason_item,
                container, false);

        TextView titleView = (TextView) rejectionItem.findViewById(R.id.rejection_reasons_item_title);
        // The reason title is wrapped in a shared phrase through its "reason_title" placeholder.
        titleView.setText(StringResources.formatPhrase(R.string.rejection_reasons_item_title,
                new String[]{"reason_title", title}));

        TextView textView = (TextView) rejectionItem.findViewById(R.id.rejection_reasons_item_text);
        textView.setText(text);

        // Each item goes in just before the container's last child, so that child stays at the
        // bottom and items keep their call order above it. In an empty container the index is -1,
        // and ViewGroup treats that as append.
        container.addView(rejectionItem, container.getChildCount() - 1);
    }

}
