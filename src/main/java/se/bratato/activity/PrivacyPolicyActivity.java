/*
 * Shows the privacy policy, filling each text view with a phrase whose placeholders take the
 * market name, the support email or the support phone. The phone line is shown only when the
 * CALL_HELPLINE feature is enabled and is removed from the layout otherwise. Page views are
 * reported each time the screen resumes.
 */
package se.bratato.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.efritin.R;

import se.bratato.Feature;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.resources.StringResources;

public class PrivacyPolicyActivity extends BaseActivity {

	public static Intent createIntent(Context context) {
		return new Intent(context, PrivacyPolicyActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.privacy_policy_actionbar_title));
		setContentView(R.layout.activity_privacy_policy);

		// Set the texts one by one.
		TextView mainText = (TextView) findViewById(R.id.privacy_policy_text);
		// Each array holds placeholder names followed by their values, here one pair for the
		// market name.
		mainText.setText(StringResources.formatPhrase(R.string.privacy_policy_text, new String[]{"market",
				StringResources.getString(R.string.market)}));

		TextView collectionTextOne = (TextView) findViewById(R.id.privacy_policy_collection_text_one);
		collectionTextOne.setText(StringResources.formatPhrase(R.string.privacy_policy_collection_text_one, new String[]{"market",
				StringResources.getString(R.string.market)}));

		TextView collectionTextTwo = (TextView) findViewById(R.id.privacy_policy_collection_text_two);
		collectionTextTwo.setText(StringResources.formatPhrase(R.string.privacy_policy_collection_text_two, new String[]{"market",
				StringResources.getString(R.string.market)}));

		TextView physicalAddressView = (TextView) findViewById(R.id.privacy_policy_physical_address_text_one);
		physicalAddressView.setText(StringResources.formatPhrase(R.string.privacy_policy_physical_address_text_one,
				new String[]{"support_email", StringResources.getString(R.string.support_email)}));

		TextView physicalAddressPhoneContact = (TextView) findViewById(R.id.privacy_policy_physical_address_text_two);
		// With the feature off the view is set to GONE rather than left empty, so it takes no
		// space in the layout.
		if (Feature.CALL_HELPLINE.isEnabled()) {
			physicalAddressPhoneContact.setText(StringResources.formatPhrase(
					R.string.privacy_policy_physical_address_text_two, new String[]{"support_number", getString(R.string.support_phone)}));
		} else {
			physicalAddressPhoneContact.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		// Reported on every resume, not only when the screen is created.
		super.onResume();
		GoogleAnalyticsTracker.sendScreenView("Privacy");
		SnowplowTracker.trackPageView("Privacy");
	}
}
