/*
 * Handles sign-up: four text fields are checked by validators built once in onCreate, and only a
 * form without errors is sent to AccountManager.createAccount. On the first error the screen
 * scrolls to the failing field, and on success it finishes with RESULT_FIRST_USER. The login
 * button finishes with RESULT_OK instead, so the caller can tell a new account from a request to
 * log in. Server error codes are mapped to notifications, with codes 0 and 426 left to the default
 * ErrorHandler handling.
 */
package se.bratato.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import se.bratato.BratatoApplication;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.models.request.Account;
import se.bratato.api.models.request.CreateAccount;
import se.bratato.api.models.request.Login;
import se.bratato.api.models.request.Profile;
import se.bratato.api.models.response.SessionAccount;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.account.AccountManager;
import se.bratato.notify.Notification;
import se.bratato.notify.NotificationColor;
import se.bratato.resources.StringResources;
import se.bratato.ui.ViewUtils;
import se.bratato.form.ValidationError;
import se.bratato.form.field.TextInputValidatable;
import se.bratato.form.field.Validatable;
import se.bratato.validation.ValidatorFactory;
import se.bratato.widget.LoadingButton;
import rx.functions.Action1;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

	private LoadingButton registerButton;
	private ScrollView scrollView;
	private TextInputLayout nameLayout;
	private TextInputLayout emailLayout;
	private TextInputLayout passwordLayout;
	private TextInputLayout passwordConfirmLayout;
	/**
	 * Filled by setupValidators in the field order name, email, password, confirmation; onClick
	 * walks this order, so the first error found belongs to the earliest field in it.
	 */
	final List<Validatable> validators = new ArrayList<>();

	@Override
	protected void onResume() {
		super.onResume();
		GoogleAnalyticsTracker.sendScreenView("Register");
		SnowplowTracker.trackPageView("Register");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String market = getString(R.string.market);
		setTitle(StringResources.formatPhrase(R.string.register_sign_up_market, new String[]{"market", market}));
		ScreenTracker.trackScreen("Register");

		setContentView(R.layout.activity_register);

		scrollView = (ScrollView) findViewById(R.id.scrollview);

		registerButton = (LoadingButton) findViewById(R.id.register_register_button);
		registerButton.setOnClickListener(this);

		nameLayout = (TextInputLayout) findViewById(R.id.register_name_input_layout);
		emailLayout = (TextInputLayout) findViewById(R.id.register_email_input_layout);
		passwordLayout = (TextInputLayout) findViewById(R.id.register_password_layout);
		passwordConfirmLayout = (TextInputLayout) findViewById(R.id.register_password_confirm_layout);

		registerButton.addDependentViews(nameLayout, emailLayout, passwordLayout, passwordConfirmLayout);

		TextView secondaryTitle = (TextView) findViewById(R.id.register_title_secondary);
		secondaryTitle.setText(StringResources.formatPhrase(R.string.register_title_secondary, new String[]{"app_name",
				getString(R.string.app_name), "market_tagline", getString(R.string.market_tagline)}));

		findViewById(R.id.register_login_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent());
				finish();
			}
		});

		// Runs last because the validator factories need the four input layouts assigned above.
		setupValidators();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_register_button:

			// Every validator adds its errors to the same deque, so all fields are checked even
			// after a failure, but only the head of the deque is used.
			ArrayDeque<ValidationError> errors = new ArrayDeque<>();
			for (Validatable validator : validators) {
				validator.collectErrors(errors);
			}

			if (!errors.isEmpty()) {
				ValidationError error = errors.pollFirst();
				// Scrolls towards the first failing field, passing gap_12 as the offset, and
				// builds the incorrect-information notification; no request is sent.
				ViewUtils.scrollToChildDelayed(scrollView, error.getView(),
						getResources().getDimensionPixelSize(R.dimen.gap_12));
				new Notification(getHostActivity())
						.setMessageRes(R.string.default_notification_incorrect_information);
			} else {
				// The loading state is cleared again in both the success and the error callback.
				registerButton.setLoading(true);
				String name = nameLayout.getEditText().getText().toString().trim();
				String email = emailLayout.getEditText().getText().toString().trim();
				// The password is trimmed like the other fields, and the confirmation field is
				// never sent; it only feeds sameTextValidator.
				String password = passwordLayout.getEditText().getText().toString().trim();
				Profile profile = new Profile(name);
				Login login = new Login(email, password);
				Account account = new Account(profile, login);
				CreateAccount createAccount = new CreateAccount(account);
				AccountManager.INSTANCE.createAccount(createAccount)
						.subscribe(new Action1() {
							@Override
							public void call(Object object) {
								onAccountCreated((SessionAccount) object);
							}

							public void onAccountCreated(SessionAccount sessionAccount) {
								registerButton.setLoading(false);
								new Notification(getContext(), NotificationColor.YELLOW).setMessageRes(R.string.register_notification_success);
								// RESULT_FIRST_USER tells the caller an account was created, as
								// opposed to RESULT_OK from the login button.
								setResult(RESULT_FIRST_USER, new Intent());
								finish();
							}
						}, new ErrorHandler() {
							@Override
							protected void onCode(int code) {
								registerButton.setLoading(false);
								// Codes 0 and 426 keep the default handling, while 204, 409 and
								// 422 all show the already-registered message, and any other code
								// shows the generic error. A 409 reply, for example, shows the
								// already-registered message and leaves the form open.
								switch (code) {
									case 0:
									case 426:
										super.onCode(code);
										break;
									case 204:
									case 409:
									case 422:
										new Notification(BratatoApplication.appContext).setMessageRes(R.string.register_notification_error_already_registered);
										break;
									default:
										new Notification(BratatoApplication.appContext).setMessageRes(R.string.register_notification_error);
										break;
								}
							}
						});
			}
			break;

		default:
			// Do nothing.
			break;
		}
	}

	public static Intent createIntent(Context context) {
		return new Intent(context, RegisterActivity.class);
	}

	private void setupValidators() {
		ValidatorFactory.TextInputValidators validatorsForName = ValidatorFactory.createTextInputValidators(nameLayout);
		// The name gets min and max length validators of 2 and 40, with 2 also passed to the
		// required-text check.
		validators.add(new TextInputValidatable(nameLayout,
				validatorsForName.requiredTextValidator(2),
				validatorsForName.minLengthValidator(2),
				validatorsForName.maxLengthValidator(40)));

		ValidatorFactory.TextInputValidators validatorsForEmail = ValidatorFactory.createTextInputValidators(emailLayout);
		// Email has no length limit here, only a not-blank check and an email-format check.
		validators.add(new TextInputValidatable(emailLayout,
				validatorsForEmail.notBlankEmailValidator(), validatorsForEmail.emailValidator()));

		ValidatorFactory.TextInputValidators validatorsForPassword = ValidatorFactory.createTextInputValidators(passwordLayout);
		validators.add(new TextInputValidatable(passwordLayout,
				validatorsForPassword.requiredTextValidator(5),
				validatorsForPassword.minLengthValidator(5),
				validatorsForPassword.maxLengthValidator(20)));

		ValidatorFactory.TextInputValidators validatorsForConfirmPassword = ValidatorFactory.createTextInputValidators(passwordConfirmLayout);
		// The confirmation repeats the password rules of 5 to 20 and is also compared with
		// passwordLayout through sameTextValidator.
		validators.add(new TextInputValidatable(passwordConfirmLayout,
				validatorsForConfirmPassword.requiredTextValidator(5),
				validatorsForConfirmPassword.minLengthValidator(5),
				validatorsForConfirmPassword.maxLengthValidator(20),
				validatorsForConfirmPassword.sameTextValidator(passwordLayout)));
	}

}
