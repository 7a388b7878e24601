/*
 * Dialog that offers sign-in or a switch to sign-up, configured through an argument Bundle filled
 * by SignInDialogBuilder. createView reads the arguments and wires SignInForm and the buttons. It
 * uses bindText to swap the title and body between the sign-up and login variants whenever the
 * form mode changes. Success and cancel go to the optional SignInDialogListener. A session change
 * that happens while the dialog is not resumed is remembered, and the dialog is dismissed on the
 * next onResume.
 */
package se.bratato.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

import se.bratato.activity.RegisterActivity;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.api.models.response.Session;
import se.bratato.api.models.response.SessionAccount;
import se.bratato.fragment.base.BaseDialogFragment;
import se.bratato.resources.StringResources;
import se.bratato.ui.ViewUtils;
import se.bratato.widget.LoadingButton;
import se.bratato.widget.SignInForm;

public class SignInDialog extends BaseDialogFragment {

	private static final int REQUEST_REGISTER = 1;

	private String title;
	private CharSequence text;

	private String loginTitle;
	private CharSequence loginText;

	/**
	 * Set by onSessionChanged when the dialog is not resumed. onResume dismisses when it sees this
	 * flag.
	 */
	private boolean dismissPending;
	private SignInForm signInWidget;
	private SignInDialogListener listener;
	private TextView textView;
	private TextView titleView;

	/**
	 * Returns this for chaining. A null listener is allowed because every call site checks for it.
	 */
	public SignInDialog setListener(SignInDialogListener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Completes a dismissal that onSessionChanged deferred because the dialog was not resumed.
		if (dismissPending) {
			dismiss();
		}
		GoogleAnalyticsTracker.sendScreenView("Login");
		SnowplowTracker.trackPageView("Login");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScreenTracker.trackScreen("Login");
		final View view = inflater.inflate(R.layout.sign_in_dialog, container, true);
		// A completed sign-in closes the dialog and reports success. onAccountNeeded closes it and
		// reports cancel.
		signInWidget = SignInForm.createForm(getActivity(), view, new SignInForm.SignInListener() {

			@Override
			public void onSignedIn(SessionAccount account) {
				dismiss();
				if (listener != null) {
					listener.onSuccess();
				}
			}

			@Override
			public void onAccountNeeded() {
				dismiss();
				if (listener != null) {
					listener.onCancel();
				}
			}
		});

		title = (String) org.apache.commons.lang3.StringUtils.defaultIfEmpty(getArgs().getCharSequence("title", "").toString(),
		        StringResources.formatPhrase(R.string.sign_in_sign_up_title, "market", getString(R.string.market)));
		loginTitle = (String) org.apache.commons.lang3.StringUtils.defaultIfEmpty(getArgs().getCharSequence("title_login", "").toString(),
		        StringResources.formatPhrase(R.string.sign_in_title, "market", getString(R.string.market)));
		// Both body texts default to null. bindText hides the text view only when neither variant
		// passes its check.
		text = getArgs().getCharSequence("text", null);
		loginText = getArgs().getCharSequence("text_login", null);

		final EditText emailField = (EditText) view.findViewById(R.id.sign_in_email);
		String username = getArgs().getString("username", null);
		if (username != null) {
			emailField.setText(username);
		}

		CharSequence loginLabel = getArgs().getCharSequence("login_label", null);

		LoadingButton loadingButton = (LoadingButton) view.findViewById(R.id.sign_in_sign_in_button);
		if (loginLabel != null) {
			loadingButton.setText(loginLabel);
		}

		LoadingButton signUpEmailButton = (LoadingButton) view.findViewById(R.id.sign_in_sign_up_email_button);
		// Defaults to false when the key is absent, so the dialog opens in sign-up mode unless
		// showLoginView was used.
		boolean useLoginView = getArgs().getBoolean("show_login_view");

		View loginButton = view.findViewById(R.id.sign_in_login_button);
		View registerButton = view.findViewById(R.id.sign_in_register_button);
		final TextView registerText = (TextView) view.findViewById(R.id.sign_in_register_text);
		textView = (TextView) view.findViewById(R.id.sign_in_dialog_text);
		titleView = (TextView) view.findViewById(R.id.sign_in_dialog_title);

		bindText(textView, text, loginText, useLoginView);
		bindText(titleView, title, loginTitle, useLoginView);

		if (useLoginView) {
			signInWidget.showSignInMode();
		} else {
			signInWidget.showSignUpMode();
		}

		// Switching to sign-up restores the primary title and text. The login button below does
		// the reverse, keeping the header in step with the form mode.
		registerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bindText(SignInDialog.this.textView, text, loginText, false);
				bindText(SignInDialog.this.titleView, SignInDialog.this.title, loginTitle, false);
				signInWidget.showSignUpMode();
			}
		});
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bindText(textView, text, loginText, true);
				bindText(titleView, SignInDialog.this.title, loginTitle, true);
				signInWidget.showSignInMode();
			}
		});

		// The skip link is shown only on request. Its layout label is kept unless skip_label was
		// given.
		if (getArgs().getBoolean("skip_show")) {
			TextView skipView = (TextView) view.findViewById(R.id.sign_in_dialog_skip);
			skipView.setVisibility(View.VISIBLE);
			skipView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					if (listener != null) {
						listener.onCancel();
					}
				}
			});
			String label = getArgs().getString("skip_label", null);
			if (label != null) {
				skipView.setText(label);
			}
		}

		// No builder method sets this flag. When it is set, the divider, register text and both
		// mode switches are hidden, and the sign-up button gets no click handler here.
		final boolean shouldRegisterUser = getArgs().getBoolean("register");

		if (shouldRegisterUser) {
			final View registerDivider = view.findViewById(R.id.sign_in_register_divider);
			ViewUtils.setVisibility(View.GONE, registerDivider, registerText, registerButton, loginButton);
		} else {
			signUpEmailButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = RegisterActivity.createIntent(getActivity());
					startActivityForResult(intent, REQUEST_REGISTER);
				}
			});
		}

		return view;
	}

	@Override
	protected void onSessionChanged(Session session, Session previousSession) {
		if (previousSession != null) {
			if (isResumed()) {
				dismiss();
			} else {
				dismissPending = true;
			}
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK from registration switches the dialog to login mode. RESULT_FIRST_USER reports
        // success without dismissing the dialog.
        if (requestCode == REQUEST_REGISTER && resultCode == Activity.RESULT_OK) {
            bindText(textView, text, loginText, true);
            bindText(titleView, title, loginTitle, true);
            signInWidget.showSignInMode();
        } else if (requestCode == REQUEST_REGISTER && resultCode == Activity.RESULT_FIRST_USER) {
            if (listener != null) {
                listener.onSuccess();
            }
        }
    }

	@Override
	protected void onDismissRequested() {
		if (listener != null) {
			listener.onCancel();
		}
	}

	/**
	 * Shows secondary when useSecondary is true, and text otherwise. The view is hidden only when
	 * StringUtils.isEmpty holds for both candidates, so the chosen one is shown even if it alone satisfies
	 * StringUtils.isEmpty.
	 */
	private void bindText(TextView view, CharSequence text, CharSequence secondary, boolean useSecondary) {
		if (org.apache.commons.lang3.StringUtils.isEmpty(text) && org.apache.commons.lang3.StringUtils.isEmpty(secondary)) {
			view.setVisibility(View.GONE);
		} else {
			view.setText(useSecondary ? secondary : text);
			view.setVisibility(View.VISIBLE);
		}
	}

	public interface SignInDialogListener {
		void onSuccess();

		void onCancel();
	}

	/**
	 * Holds one fragment and one Bundle. build attaches the arguments and returns that same
	 * fragment on every call.
	 */
	public static class SignInDialogBuilder {

		final SignInDialog fragment = new SignInDialog();
		final Bundle arguments = new Bundle();

		public SignInDialogBuilder title(CharSequence text) {
			arguments.putCharSequence("title", text);
			return this;
		}

		public SignInDialogBuilder loginTitle(CharSequence text) {
			arguments.putCharSequence("title_login", text);
			return this;
		}

		public SignInDialogBuilder text(CharSequence text) {
			arguments.putCharSequence("text", text);
			return this;
		}

		public SignInDialogBuilder loginText(CharSequence text) {
			arguments.putCharSequence("text_login", text);
			return this;
		}

		public SignInDialogBuilder showSkip() {
			arguments.putBoolean("skip_show", true);
			return this;
		}

		/**
		 * Unlike showSkip, this also replaces the layout's label for the skip link.
		 */
		public SignInDialogBuilder showSkipWithLabel(String label) {
			arguments.putBoolean("skip_show", true);
			arguments.putString("skip_label", label);
			return this;
		}

		public SignInDialogBuilder showLoginView() {
			arguments.putBoolean("show_login_view", true);
			return this;
		}

		public SignInDialog build() {
			fragment.setArguments(arguments);
			return fragment;
		}
	}
}
