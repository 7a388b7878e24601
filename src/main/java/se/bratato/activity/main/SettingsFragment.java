/*
 * Builds the settings screen: app-wide switches and a language chooser that write straight to
 * SettingsManager, plus account panels that are set up only for a logged-in user, for editing name
 * and location, changing the password, showing a pick-up code and logging out. Each control saves
 * its value and, for most, reports the change to both the Google Analytics and Snowplow trackers.
 * The profile and password submits first run their Validatable lists into an error deque, and they
 * call the server only when no error was collected. While a call is running, the LoadingButton
 * stays in its loading state. Picking a location goes out to LocationActivity and comes back
 * through onActivityResult. A login or logout rebuilds the view, and that rebuild is queued in
 * pendingActions until onResume if the fragment is paused.
 */
package se.bratato.activity.main;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import com.analytics.screen.ScreenTracker;
import com.efritin.BuildConfig;
import com.efritin.R;
import com.facebook.login.LoginManager;

import rx.functions.Action1;

import se.bratato.BratatoApplication;
import se.bratato.Feature;
import se.bratato.account.AccountManager;
import se.bratato.account.SettingsManager;
import se.bratato.activity.filter.LocationActivity;
import se.bratato.ads.query.AdFilter;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.api.ApiWrapper;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.models.request.ChangePassword;
import se.bratato.api.models.request.CreateSession;
import se.bratato.api.models.request.Session;
import se.bratato.api.models.response.GetAccount;
import se.bratato.api.models.response.Profile;
import se.bratato.api.models.response.SessionAccount;
import se.bratato.fragment.base.BaseFragment;
import se.bratato.form.ValidationError;
import se.bratato.form.field.TextInputValidatable;
import se.bratato.form.field.Validatable;
import se.bratato.json.Json;
import se.bratato.locations.LocationManager;
import se.bratato.locations.LocationTree;
import se.bratato.notify.Notification;
import se.bratato.notify.NotificationColor;
import se.bratato.resources.StringResources;
import se.bratato.ui.LocaleHelper;
import se.bratato.ui.ViewUtils;
import se.bratato.validation.AlwaysFailValidator;
import se.bratato.validation.ValidatorFactory;
import se.bratato.widget.LoadingButton;
import se.bratato.widget.RadioTabStrip;
import se.bratato.widget.TabbedPagerView;
import se.bratato.widget.adform.LocationFieldView;
import se.bratato.widget.fieldview.LocationViewFieldView;

public class SettingsFragment extends BaseFragment {
    /**
     * Tags the LocationActivity launch so onActivityResult can recognise its reply; results with
     * other request codes are only passed to super.
     */
    private static final int REQUEST_CODE_UPDATE_LOCATION = 101;
    /**
     * Assigned only on the logged-in path; updateNameValidator checks it for null, so the name
     * validator list stays empty for a logged-out view.
     */
    private TextInputLayout nameLayout;
    /**
     * Stays null unless a logged-in view was built; onLocationsChanged checks for that before
     * touching it.
     */
    private LocationFieldView locationField;
    /**
     * Work deferred while the fragment is paused, run first-in first-out and removed one by one in
     * onResume.
     */
    private final Queue<Runnable> pendingActions = new ArrayDeque<>();

    // 7 taps to activate
    private static int debugTapCount = 0;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Wires every control in one pass and branches on the login state at this moment, so the other
     * set of panels appears only after the view is refreshed (see onSessionChanged).
     */
    @Override
    public View createView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        ScreenTracker.trackScreen("Settings");
        getActivity().setTitle(R.string.settings_actionbar_title);
        ScrollView view = (ScrollView) inflater.inflate(R.layout.fragment_settings, container, false);
        // Assigned before the login check; loadPickUpCode writes into this view later.
        pickUpCodeView = (TextView) view.findViewById(R.id.settings_pick_up_code);

        view.findViewById(R.id.settings_settings_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = getActivity();
                // The click can arrive after the fragment has detached, when getActivity returns
                // null; returning early keeps the clipboard and toast calls from getting a null
                // context.
                if (context == null) {
                    return;
                }
                // The counter is static, so taps add up across every instance of this fragment
                // within the process.
                debugTapCount++;
                // Taps one to six only count; the seventh and each later tap copy the build text.
                if (debugTapCount >= 7) {
                    // Two lines of build details: the dash-joined build identifiers, then
                    // versionName/versionCode and a stamp. Locale.US keeps the %d digits in ASCII
                    // whatever the user's language.
                    String text = String.format(Locale.US, "%s-%s-%s\n%s/%d %s", "efritin", BuildConfig.BUILD_TYPE, "c8ad00a",
                            BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, "2017-09-27T13:01Z");
                    ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboardManager.setPrimaryClip(ClipData.newPlainText(null, text));
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Data-saving
        final SwitchCompat dataSavingToggle = (SwitchCompat) view.findViewById(R.id.settings_settings_data_saving_switch);
        // The saved state is applied before the listener is attached, so setting the initial value
        // cannot fire the listener and send a false analytics event.
        dataSavingToggle.setChecked(SettingsManager.INSTANCE.isDataSaving());
        dataSavingToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager.INSTANCE.setDataSaving(isChecked);
                // Both trackers receive the same label, "enabled" or "disabled", under the
                // DataSavingsMode action.
                String action = isChecked ? "enabled" : "disabled";
                GoogleAnalyticsTracker.sendChangeWithLabel("Settings", "DataSavingsMode", action);
                SnowplowTracker.trackChangeWithLabel("Settings", "DataSavingsMode", action);
            }
        });

        // Maps locale code to display label; keySet and values of one unchanged map iterate in
        // matching order, so index i of the two lists built below refers to the same language.
        Map<String, CharSequence> languages = LocaleHelper.getLocaleNames();

        if (languages.size() <= 1) {
            // Hide language chooser if there is only one language or none.
            view.findViewById(R.id.settings_settings_language).setVisibility(View.GONE);
        } else {
            // Labels and codes are passed as parallel lists, so the strip reports the code for
            // whichever label is tapped.
            List<CharSequence> languageLabels = new ArrayList<>(languages.values());
            List<String> languageCodes = new ArrayList<>(languages.keySet());
            RadioTabStrip languageRadioTabStrip = (RadioTabStrip) view.findViewById(R.id.settings_settings_language_radio_strip);
            languageRadioTabStrip.setItemsWithLabels(languageCodes, languageLabels);
            // The saved locale is turned into the same tag form as the map keys, so it can match
            // one of the strip's codes and be preselected.
            languageRadioTabStrip.setSelectedItem(LocaleHelper.toLocaleTag(SettingsManager.INSTANCE.getLocale()));
            languageRadioTabStrip.setOnItemSelectedListener(new TabbedPagerView.ItemSelectedListener<String>() {
                @Override
                public void onItemSelected(int position, String code) {
                    GoogleAnalyticsTracker.sendChangeWithLabel("Settings", "Locale", code);
                    SnowplowTracker.trackChangeWithLabel("Settings", "Locale", code);
                    // The choice is tracked before it is persisted through SettingsManager.
                    SettingsManager.INSTANCE.setLanguage(code);
                }
            });

        }
        // Notification for my ads
        final SwitchCompat myAdsSwitch = (SwitchCompat) view.findViewById(R.id.settings_notifications_switch_my_ads);
        // Same order as the data-saving switch: saved value first, then the listener. The three
        // notification switches only persist their value and send no analytics.
        myAdsSwitch.setChecked(SettingsManager.INSTANCE.isNotifyMyAds());
        myAdsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager.INSTANCE.setNotifyMyAds(isChecked);
            }
        });

        // Notification for chat
        final SwitchCompat chatMessagesSwitch = (SwitchCompat) view.findViewById(R.id.settings_notifications_switch_chat_messages);
        chatMessagesSwitch.setChecked(SettingsManager.INSTANCE.isNotifyChatMessages());
        chatMessagesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager.INSTANCE.setNotifyChatMessages(isChecked);
            }
        });

        // Notification for market highlights
        final SwitchCompat marketHighlightsSwitch = (SwitchCompat) view.findViewById(R.id.settings_notifications_switch_market_highlights);
        marketHighlightsSwitch.setChecked(SettingsManager.INSTANCE.isNotifyMarketHighlights());
        marketHighlightsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager.INSTANCE.setNotifyMarketHighlights(isChecked);
            }
        });

        // The switch label comes from a phrase whose "market" placeholder is filled with the
        // localized market name.
        marketHighlightsSwitch.setText(StringResources.formatPhrase(R.string.settings_notification_market_highlights,
                new String[]{"market", getString(R.string.market)}));

        // A logged-out user sees only the app settings: the account panels are hidden and none of
        // the fields or listeners below are set up.
        if (!AccountManager.INSTANCE.isLoggedIn()) {
            ViewUtils.setVisibilityForIds(View.GONE, view, new int[]{R.id.settings_change_details,
                    R.id.settings_change_password, R.id.settings_pick_up_code_panel, R.id.settings_log_out});
        } else {
            locationField = ((LocationViewFieldView) view.findViewById(R.id.settings_contact_panel_location)).getView();
            // Starts from the account's default location; a profile found below overwrites it with
            // the profile's own location.
            locationField.setLocation(AccountManager.INSTANCE.getDefaultLocation());
            locationField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The filter carries the current location id, or null when none is set, so the
                    // picker can open on it. The chosen value returns in onActivityResult.
                    AdFilter filter = new AdFilter.Builder(locationField.getLocation() == null ? null : locationField.getLocation().getId())
                            .withName(getString(R.string.location))
                            .markFeatured()
                            .markActive()
                            .build();
                    startActivityForResult(LocationActivity.createIntent(getContext(), filter), REQUEST_CODE_UPDATE_LOCATION);
                }
            });

            nameLayout = (TextInputLayout) view.findViewById(R.id.settings_contact_panel_name_layout);

            // Populate profile data
            Profile profile = AccountManager.INSTANCE.getProfile();
            if (profile != null) {
                // The profile stores a location id, which LocationManager resolves to the node the
                // field shows.
                locationField.setLocation(LocationManager.INSTANCE.getLocation(profile.getLocation()));
                nameLayout.getEditText().setText(profile.getName());
            }

            // Set e-mail or telephone number
            TextInputLayout emailOrPhoneNumberLayout = (TextInputLayout) view.findViewById(R.id.settings_contact_panel_email_or_phone_layout);

            // Accounts with an email show it; otherwise the hint is switched to the phone-number
            // wording and the field shows the phone number.
            if (AccountManager.INSTANCE.hasEmail()) {
                emailOrPhoneNumberLayout.getEditText().setText(AccountManager.INSTANCE.getLogin().getEmail());
            } else {
                emailOrPhoneNumberLayout.setHint(getString(R.string.phone_number_hint));
                emailOrPhoneNumberLayout.getEditText().setText(AccountManager.INSTANCE.getLogin().getPhoneNumber());
            }

            // Create profile request
            final se.bratato.api.models.request.Profile initialProfile = (locationField.getLocation() == null) ?
                                           new se.bratato.api.models.request.Profile(profile == null ? null : profile.getName()) :
                                           new se.bratato.api.models.request.Profile(profile == null ? null : profile.getName(), locationField.getLocation().getId());


            // Apply validators in order
            updateNameValidator();

            final LoadingButton updateButton = (LoadingButton) view.findViewById(R.id.settings_contact_panel_update_button);
            updateButton.addDependentViews(nameLayout, locationField);
            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Track update
                    GoogleAnalyticsTracker.sendChange("Settings", "Profile");
                    SnowplowTracker.trackChange("Settings", "Profile");

                    ArrayDeque<ValidationError> errors = new ArrayDeque<>();
                    // Each Validatable appends its failures to errors, so one failing field is
                    // enough to block the request.
                    for (Validatable validatable : validators) {
                        validatable.collectErrors(errors);
                    }
                    if (!errors.isEmpty()) {
                        ValidationError firstError = errors.pollFirst();
                        new Notification(getActivity())
                                .setMessageRes(R.string.default_notification_incorrect_information);
                    } else {
                        // Trimmed so spaces around the name are neither sent nor counted as a
                        // change.
                        final String name = nameLayout.getEditText().getText().toString().trim();
                        final se.bratato.api.models.request.Profile editedProfile =
                                new se.bratato.api.models.request.Profile(name, locationField.getLocation() == null ? null : locationField.getLocation().getId());
                        // Nothing changed: the user gets the same success message without a
                        // network call.
                        if (editedProfile.equals(initialProfile)) {
                            new Notification(getContext(), NotificationColor.YELLOW)
                                    .setMessageRes(R.string.settings_profile_notification_success);
                            return;
                        }
                        // The button stays in its loading state until the success or the error
                        // callback clears it.
                        updateButton.setLoading(true);
                        AccountManager.INSTANCE.updateProfile(editedProfile)
                                .subscribe(new Action1<Profile>() {
                                    @Override
                                    public void call(Profile profile) {
                                        new Notification(getContext(), NotificationColor.YELLOW)
                                                .setMessageRes(R.string.settings_user_details_updated);
                                        updateButton.setLoading(false);
                                    }
                                }, new ErrorHandler() {
                                    @Override
                                    protected void onCode(int code) {
                                        // Codes 0 and 426 go to ErrorHandler's default handling;
                                        // any other code shows the profile error message. Both
                                        // paths then reset the button.
                                        switch (code) {
                                            case 0:
                                            case 426:
                                                // Handled by the default error handler.
                                                super.onCode(code);
                                                break;
                                            default:
                                                new Notification(getContext())
                                                        .setMessageRes(R.string.settings_profile_notification_error);
                                                break;
                                        }
                                        updateButton.setLoading(false);
                                    }
                                });
                    }
                }
            });

            // Password fields
            // Change password panel
            final View changePasswordView = view.findViewById(R.id.settings_change_password);
            final TextInputLayout oldPasswordLayout = (TextInputLayout) view.findViewById(R.id.settings_change_password_current_layout);
            final EditText oldPassword = (EditText) view.findViewById(R.id.settings_change_password_current);
            final TextInputLayout newPasswordLayout = (TextInputLayout) view.findViewById(R.id.settings_change_password_new_layout);
            final EditText newPassword = (EditText) view.findViewById(R.id.settings_change_password_new);
            final TextInputLayout newPasswordConfirmationLayout = (TextInputLayout) view.findViewById(R.id.settings_change_password_confirm_layout);
            final EditText newPasswordConfirmation = (EditText) view.findViewById(R.id.settings_change_password_confirm);
            final LoadingButton changePasswordButton = (LoadingButton) view.findViewById(R.id.settings_change_password_button);
            // The three password inputs are registered as the button's dependent views.
            changePasswordButton.addDependentViews(oldPassword, newPassword, newPasswordConfirmation);

            // Made change password panel visible or gone depending on if the
            // user have e-mail or not.
            if (AccountManager.INSTANCE.hasEmail()) {
                changePasswordView.setVisibility(View.VISIBLE);

                // The list is used for validation when user submits the password change form.
                final List<Validatable> passwordValidators = new ArrayList<>(3);
                ValidatorFactory.TextInputValidators oldPasswordValidators = ValidatorFactory.createTextInputValidators(oldPasswordLayout);

                // Old password will only be required when one already exists.
                if (AccountManager.INSTANCE.getLogin().getHasPassword()) {
                    // Each password field is required and must be 5 to 20 characters long, so a
                    // 4-character entry fails the minimum-length check.
                    passwordValidators.add(new TextInputValidatable(oldPasswordLayout,
                            oldPasswordValidators.requiredTextValidator(5),
                            oldPasswordValidators.minLengthValidator(5),
                            oldPasswordValidators.maxLengthValidator(20)));
                } else {
                    // Hide old password field since it will have no use.
                    oldPassword.setVisibility(View.GONE);
                }

                ValidatorFactory.TextInputValidators newPasswordValidators = ValidatorFactory.createTextInputValidators(newPasswordLayout);
                passwordValidators.add(new TextInputValidatable(newPasswordLayout,
                        newPasswordValidators.requiredTextValidator(5),
                        newPasswordValidators.minLengthValidator(5),
                        newPasswordValidators.maxLengthValidator(20)));

                ValidatorFactory.TextInputValidators newConfirmPasswordValidators = ValidatorFactory.createTextInputValidators(newPasswordConfirmationLayout);
                // The confirmation also has to match the new password's text.
                passwordValidators.add(new TextInputValidatable(newPasswordConfirmationLayout,
                        newConfirmPasswordValidators.requiredTextValidator(5),
                        newConfirmPasswordValidators.minLengthValidator(5),
                        newConfirmPasswordValidators.maxLengthValidator(20),
                        newConfirmPasswordValidators.sameTextValidator(newPasswordLayout)));

                changePasswordButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //
                        // first check validation
                        //
                        ArrayDeque<ValidationError> errors = new ArrayDeque<>();
                        for (Validatable validatable : passwordValidators) {
                            validatable.collectErrors(errors);
                        }

                        if (!errors.isEmpty()) {
                            ValidationError firstError = errors.pollFirst();
                            // Scrolls the first failing field into view, leaving a gap_12 margin
                            // above it.
                            ViewUtils.scrollToChildDelayed(view, firstError.getView(), getResources().getDimensionPixelSize(R.dimen.gap_12));
                            new Notification(getActivity())
                                    .setMessageRes(R.string.default_notification_incorrect_information);
                            return;
                        }

                        //
                        // We have passed validation, now depending on what value "hasPassword" has = is used to define what happens next.
                        //
                        // Does the user have a password? If yes we are going to use the old password
                        changePasswordButton.setLoading(true);
                        // Read even when the account has no password; the session built from it is
                        // used only in the branch that checks the old password.
                        final String oldPasswordStr = oldPassword.getText().toString();
                        final Session session = new Session(AccountManager.INSTANCE.getLogin().getEmail(), oldPasswordStr);
                        final CreateSession createSession = new CreateSession(session);
                        final ChangePassword changePassword = new ChangePassword(newPassword.getText().toString());
                        // A failed change leaves the button ready for another try.
                        final ErrorHandler changePasswordFailed = new ErrorHandler() {
                            @Override
                            protected void onCode(int code) {
                                // Resets the button before the default handling so the user can
                                // retry.
                                changePasswordButton.setLoading(false);
                                super.onCode(code);
                            }
                        };

                        // Checked again at click time. The current password is verified by
                        // creating a session with the email and old password, and the change is
                        // sent only after that succeeds.
                        if (AccountManager.INSTANCE.getLogin().getHasPassword()) {
                            ApiWrapper.createSession(createSession)
                                    .subscribe(new Action1<SessionAccount>() {
                                        @Override
                                        public void call(SessionAccount account) {
                                            AccountManager.INSTANCE.changePassword(changePassword)
                                                    .subscribe(new Action1<SessionAccount>() {
                                                        @Override
                                                        public void call(SessionAccount account) {
                                                            // On success the form is reset: the old-password
                                                            // field is shown, the loading state is cleared and
                                                            // all three inputs are emptied.
                                                            oldPassword.setVisibility(View.VISIBLE);
                                                            changePasswordButton.setLoading(false);
                                                            oldPassword.getText().clear();
                                                            newPassword.getText().clear();
                                                            newPasswordConfirmation.getText().clear();
                                                            // Uses the application context, so the message does
                                                            // not depend on the fragment still being attached
                                                            // when the call finishes.
                                                            new Notification(BratatoApplication.appContext, NotificationColor.YELLOW)
                                                                    .setMessageRes(R.string.settings_password_notification_success);
                                                        }
                                                    }, changePasswordFailed);
                                        }
                                    }, new ErrorHandler() {
                                        @Override
                                        protected void onCode(final int code) {
                                            changePasswordButton.setLoading(false);
                                            // The button is reset first. Codes 0 and 426 get the
                                            // default handling, and any other code is treated as a
                                            // failed check of the current password.
                                            switch (code) {
                                                case 0:
                                                case 426:
                                                    // Handled by the default error handler.
                                                    super.onCode(code);
                                                    break;
                                                default:
                                                    // Runs the old-password layout through a validator
                                                    // built from error_text_failed, so the field is
                                                    // marked the same way as a validation failure and
                                                    // its view becomes the scroll target.
                                                    List<Validatable> errorValidators = new ArrayList<>(1);
                                                    errorValidators.add(new TextInputValidatable(oldPasswordLayout, new AlwaysFailValidator(getText(R.string.error_text_failed))));

                                                    ArrayDeque<ValidationError> errors = new ArrayDeque<>();
                                                    for (Validatable validatable : errorValidators) {
                                                        validatable.collectErrors(errors);
                                                    }

                                                    if (!errors.isEmpty()) {
                                                        ValidationError firstError = errors.pollFirst();
                                                        ViewUtils.scrollToChildDelayed(view, firstError.getView(), getResources().getDimensionPixelSize(R.dimen.gap_12));
                                                        new Notification(getActivity())
                                                                .setMessage(getString(R.string.settings_password_notification_error));

                                                    }
                                            }
                                        }
                                    });
                        } else {
                            // user has no password.
                            AccountManager.INSTANCE.changePassword(changePassword)
                                    .subscribe(new Action1<SessionAccount>() {
                                        @Override
                                        public void call(SessionAccount account) {
                                            // The old-password field hidden earlier is shown again
                                            // once a password has been set.
                                            oldPassword.setVisibility(View.VISIBLE);
                                            changePasswordButton.setLoading(false);
                                            oldPassword.getText().clear();
                                            newPassword.getText().clear();
                                            newPasswordConfirmation.getText().clear();
                                            new Notification(BratatoApplication.appContext, NotificationColor.YELLOW)
                                                    .setMessageRes(R.string.settings_password_notification_success);
                                        }
                                    }, changePasswordFailed);
                        }
                    }
                });
            } else {
                // Without an email the whole change-password panel is hidden.
                changePasswordView.setVisibility(View.GONE);
            }

            // Pick-up code panel
            if (Feature.BUY_NOW.isEnabled()) loadPickUpCode();
            else ViewUtils
                    .setVisibilityForIds(View.GONE, view, new int[]{R.id.settings_pick_up_code_panel});
            view.findViewById(R.id.settings_buy_now_phone_number).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL opens the dialer with the support number filled in but does not
                    // place the call, so no call permission is needed.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + getString(R.string.buy_now_phone)));
                    startActivity(intent);
                }
            });

            // Log out panel
            final View logOutView = view.findViewById(R.id.settings_log_out);
            logOutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoogleAnalyticsTracker.sendTap("Settings", "Logout");
                    SnowplowTracker.trackTap("Settings", "Logout");
                    // Ends the Facebook login session and then the app's own account session.
                    LoginManager.getInstance().logOut();
                    AccountManager.INSTANCE.logout();
                    new Notification(getContext(), NotificationColor.YELLOW)
                            .setMessageRes(R.string.settings_login_notification_logged_out);
                }
            });
        }

        return view;
    }

    /**
     * Shows the cached code at once, then replaces it with the value from a fresh account fetch.
     * replace("", " ") puts a space before, between and after every character, and trim drops the
     * outer ones, so "ABCD" is shown as "A B C D".
     */
    private void loadPickUpCode() {
        pickUpCodeView.setText(AccountManager.INSTANCE.getPickUpCode().replace("", " ").trim());
        AccountManager.INSTANCE.fetchAccount()
                .subscribe(new Action1<GetAccount>() {
                    @Override
                    public void call(GetAccount getAccount) {
                        pickUpCodeView.setText(getAccount.getAccount().getPickUpCode().replace("", " ").trim());
                    }
                }, new ErrorHandler());
    }

    private TextView pickUpCodeView;

    /**
     * Name validators used by the profile submit; rebuilt by updateNameValidator.
     */
    private final List<Validatable> validators = new ArrayList<>();

    /**
     * Clears the list before adding, so repeated calls never stack duplicate validators. The name
     * is required and must be 2 to 40 characters; with no nameLayout the list stays empty.
     */
    private void updateNameValidator() {
        if (!validators.isEmpty())
            validators.clear();

        if (nameLayout != null) {
            ValidatorFactory.TextInputValidators nameValidators = ValidatorFactory.createTextInputValidators(nameLayout);

            validators.add(new TextInputValidatable(nameLayout,
                    nameValidators.requiredTextValidator(2),
                    nameValidators.minLengthValidator(2),
                    nameValidators.maxLengthValidator(40)));
        }
    }

    @Override
    public void onLocaleChanged(Locale locale) {
        super.onLocaleChanged(locale);
        // Refreshes only while the fragment is attached to an activity.
        if (isAdded()) {
            // Refresh content after locale change.
            refreshView();
        }
    }

    @Override
    protected void onLocationsChanged(LocationTree.LocationNode location, List<LocationTree.LocationGroup> groups) {
        super.onLocationsChanged(location, groups);
        // Acts only when a user is logged in, the location field was built and a profile exists.
        // It then resolves the profile's location id again against the updated tree.
        if (AccountManager.INSTANCE.isLoggedIn() && locationField != null && AccountManager.INSTANCE.getProfile() != null) {
            // Update location after a location tree update.
            locationField.setLocation(LocationManager.INSTANCE.getLocation(AccountManager.INSTANCE.getProfile().getLocation()));
        }
    }

    @Override
    protected void onSessionChanged(se.bratato.api.models.response.Session oldSession, se.bratato.api.models.response.Session newSession) {
        super.onSessionChanged(oldSession, newSession);

        // Refresh fragment when a session is created or removed; the refresh is
        // postponed until resume while the fragment is not ready.
        if (oldSession == null || newSession == null) {
            // While paused, the refresh is queued and runs in onResume; each such change while
            // paused adds another refresh to the queue.
            if (isPaused()) {
                pendingActions.add(new Runnable() {
                    @Override
                    public void run() {
                        refreshView();
                    }
                });
            } else {
                refreshView();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Queued refreshes run before the page view is tracked; poll removes each one, so it runs
        // only once.
        while (!pendingActions.isEmpty()) {
            pendingActions.poll().run();
        }
        SnowplowTracker.trackPageView("Settings");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the location request is handled, and only a RESULT_OK reply changes the field, so a
        // cancelled picker keeps the current location.
        if (requestCode == REQUEST_CODE_UPDATE_LOCATION) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns the AdFilter as JSON under "extras". The id passed to
                // AdFilter.Builder comes back as its category id and is read here as a location
                // id; when no id is present, the location is cleared to null.
                AdFilter filter = Json.fromJson(data.getStringExtra("extras"), AdFilter.class);
                locationField.setLocation(filter.hasCategoryId() ? LocationManager.INSTANCE.getLocation(filter.getCategoryId().intValue()) : null);
            }
        }
    }
}
