/*
 * Shows the marketplace rules as a full-screen, transparent dialog. When the membership feature is
 * on, it fills in the market name, lists the free-level limit of each membership that has one, and
 * lets the number start a dial intent; otherwise those sections are hidden. Touching the root view
 * or pressing OK dismisses it.
 */
package se.bratato.dialog;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

import se.bratato.Feature;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.api.models.response.GetMemberships;
import se.bratato.fragment.base.BaseDialogWindowFragment;
import se.bratato.memberships.MembershipManager;
import se.bratato.resources.StringResources;
import se.bratato.ui.ViewUtils;

public class RulesDialog extends BaseDialogWindowFragment {

  public static RulesDialog newInstance() {
    return new RulesDialog();
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Transparent, full-size dialog window
    Window window = getDialog().getWindow();
    // A transparent background and MATCH_PARENT width and height let the layout cover the whole
    // screen.
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
  }

  @Override
  public View createView(final LayoutInflater inflater, final ViewGroup container,
                                 final Bundle savedInstanceState) {

    // Recorded each time the view is created.
    ScreenTracker.trackScreen("RulesDialog");

    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    // Unlike the other dialogs here, the view is not attached to the container; the inflated root
    // itself is returned.
    View view = inflater.inflate(R.layout.dialog_rules, container, false);

    final View fewTitle = view.findViewById(R.id.dialog_rules_few_title);
    TextView fewText = (TextView) view.findViewById(R.id.dialog_rules_few_text);
    final View fewDivider = view.findViewById(R.id.dialog_rules_few_divider);
    final View limitsTitle = view.findViewById(R.id.dialog_rules_limits_title);
    final ViewGroup limitsContainer = (ViewGroup) view.findViewById(R.id.dialog_rules_limits_limits);
    final View callView = view.findViewById(R.id.dialog_rules_limits_call);
    final TextView numberView = (TextView) view.findViewById(R.id.dialog_rules_limits_number);
    final View limitsDivider = view.findViewById(R.id.dialog_rules_limits_divider);

    String marketName = getString(R.string.market);

    // A touch-down that reaches the root closes the dialog and is consumed; other actions are
    // passed on. Touches that a child view such as the OK button consumes never reach this
    // listener.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
          dismiss();
          return true;
        }
        return false;
      }
    });

    if (Feature.MEMBERSHIP.isEnabled()) {

      fewText.setText(StringResources.formatPhrase(R.string.dialog_rules_few_text, new String[]{"market", marketName}));
      // One row is added for each membership whose free level exists and has a limit; if none
      // qualify, the container stays empty.
      for (GetMemberships.Membership membership : MembershipManager.INSTANCE.getMemberships()) {
        GetMemberships.Membership.Level freeLevel = MembershipManager.findFreeLevel(membership);
        if (freeLevel != null && freeLevel.hasLimit()) {
          // Inflated without attaching, so the container supplies layout params, then added
          // explicitly.
          View limit = inflater.inflate(R.layout.dialog_rules_limits_limit, limitsContainer, false);
          TextView name = (TextView) limit.findViewById(R.id.rules_limits_limit_name);
          TextView value = (TextView) limit.findViewById(R.id.rules_limits_limit_value);
          name.setText(membership.getName());
          value.setText(freeLevel.getLimit().getLabel());
          limitsContainer.addView(limit);
        }
      }
      numberView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          GoogleAnalyticsTracker.sendTap("RulesDialog", "Call");
          SnowplowTracker.trackTap("RulesDialog", "Call");
          Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
          // ACTION_DIAL opens the dialer with the configured number filled in; it does not place
          // the call itself.
          phoneIntent.setData(Uri.parse("tel:" + getString(R.string.membership_phone)));
          startActivity(phoneIntent);
        }
      });
    } else {
      // Without the membership feature, all eight membership-related views are hidden.
      ViewUtils.setVisibility(View.GONE, new View[]{fewTitle, fewText, fewDivider, limitsTitle, limitsContainer, callView, numberView, limitsDivider});
    }

    TextView otherText = (TextView) view.findViewById(R.id.dialog_rules_other_text);
    // The closing text is always shown and filled with the market name.
    otherText.setText(StringResources.formatPhrase(R.string.dialog_rules_other_text, new String[]{"market", marketName}));

    view.findViewById(R.id.dialog_rules_ok).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        dismiss();
      }
    });

    return view;
  }

}
