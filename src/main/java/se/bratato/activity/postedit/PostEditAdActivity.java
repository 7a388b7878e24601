/*
 * Runs one screen for both posting a new ad and editing an existing one. The user picks a category
 * in a sliding stack, then a location; after that the server's ad form is fetched and built into
 * field views next to the photo, buy-now and contact sections. One step callback switches panels
 * between CATEGORY, LOCATION and DATA, and form loading goes through locationChangeSubject when
 * posting or an edit-form request when editing. A snapshot of the built Ad and its images, taken
 * once loading ends, is compared against later to detect unsaved changes and to skip posting when
 * nothing changed.
 */
package se.bratato.activity.postedit;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.analytics.screen.ScreenTracker;
import com.bumptech.glide.Glide;
import com.efritin.R;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.Subscription;
import rx.functions.Func2;
import rx.subjects.PublishSubject;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

import se.bratato.BratatoApplication;
import se.bratato.account.AccountManager;
import se.bratato.activity.BaseActivity;
import se.bratato.activity.addetail.RejectionDialog;
import se.bratato.activity.filter.LocationActivity;
import se.bratato.analytics.AdWordsTracker;
import se.bratato.analytics.AdjustTracker;
import se.bratato.analytics.CustomDimension;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.MixpanelEvents;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.api.ApiWrapper;
import se.bratato.api.HttpHeader;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.http.HttpResponse;
import se.bratato.api.models.AdType;
import se.bratato.api.models.request.Ad;
import se.bratato.api.models.request.ContactCard;
import se.bratato.api.models.request.property.Property;
import se.bratato.api.models.response.AdForm;
import se.bratato.api.models.response.EditAdForm;
import se.bratato.api.models.response.GetCategories;
import se.bratato.api.models.response.Login;
import se.bratato.api.models.response.PhoneNumber;
import se.bratato.api.models.response.PostAdForm;
import se.bratato.api.models.response.Profile;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.category.Category;
import se.bratato.category.CategoryManager;
import se.bratato.category.CategoryStackBuilder;
import se.bratato.dialog.AddPhotoDialog;
import se.bratato.dialog.RulesDialog;
import se.bratato.form.ValidationError;
import se.bratato.form.field.Validatable;
import se.bratato.adform.fields.FormField;
import se.bratato.adform.fields.FormFieldFactory;
import se.bratato.adform.fields.SearchCriteria;
import se.bratato.adform.fields.SectionTitleField;
import se.bratato.gallery.GalleryAlbumActivity;
import se.bratato.json.Json;
import se.bratato.locations.LocationManager;
import se.bratato.locations.LocationTree;
import se.bratato.models.AdImage;
import se.bratato.notify.Notification;
import se.bratato.notify.NotificationColor;
import se.bratato.resources.StringResources;
import se.bratato.ads.query.AdFilter;
import se.bratato.ui.JobFilterTitles;
import se.bratato.ui.PhotoFiles;
import se.bratato.ui.UiUtils;
import se.bratato.ui.ViewUtils;
import se.bratato.widget.BetterTextView;
import se.bratato.widget.LoadingButton;
import se.bratato.widget.VerifiedPhoneNumbersLayout;
import se.bratato.widget.adform.LocationFieldView;
import se.bratato.widget.fieldview.LocationViewFieldView;
import se.bratato.widget.slidingstack.SlidingStack;

/**
 * Implementing DialogInterface.OnClickListener lets onClick(DialogInterface, int) below receive
 * the btn_take_photo and btn_choose_from_gallery ids and start the camera or gallery flow.
 */
public class PostEditAdActivity extends BaseActivity implements DialogInterface.OnClickListener {

	/**
	 * Category picker; its selected id is the ad's category in buildAd, and an ad without a
	 * selected id builds as null.
	 */
	private SlidingStack slidingStack;
	private LocationFieldView locationField;
	private BetterTextView contactNameView;
	private BetterTextView contactEmailView;
	private BetterTextView contactEmailLabelView;
	private VerifiedPhoneNumbersLayout phoneNumbersLayout;
	private LoadingButton postButton;
	/**
	 * Image set obtained for adId in onCreate; every change it reports rebuilds the gallery strip,
	 * and uploadAll supplies the image list sent with the ad.
	 */
	private PostAdImageManager adImages;
	private LinearLayout galleryContainer;
	private View cameraButton;
	private View progressView;
	private View progressTextView;
	private ScrollView scrollView;
	private TextView addPhotoButton;
	/**
	 * File URI handed to the camera in takePhoto and read back in onActivityResult for request 0,
	 * so it must be set before the capture intent starts.
	 */
	private Uri cameraImageUri;
	/**
	 * Set from the form's enhancements in formCallback; when false, the DATA step shows the form
	 * title instead of the photo panel, and uploaded image URIs are not attached to the ad.
	 */
	private boolean hasImages;
	private boolean hasBuyNowOptions;
	/**
	 * True only when the form demands images and the ad is FOR_SALE outside jobs or FOR_RENT;
	 * validateAndPost then rejects an empty image list.
	 */
	private boolean requireImages;
	/**
	 * Stays 0 until a form with images arrives, so the add-photo button is disabled and the
	 * gallery request allows no slots before that.
	 */
	private int maxImages;
	private CheckedTextView buyNowOptInView;
	/**
	 * Opt-in value of the ad being edited; formCallback uses it as the checkbox default in edit
	 * mode instead of the form's checked-by-default flag.
	 */
	private boolean buyNowOptIn;
	private View photoErrorView;
	/**
	 * Null until the first form is built; findFormField iterates it without a null check, so its
	 * callers must run after formCallback.
	 */
	private List<FormField> formFields;
	private boolean hasDynamicTitle;
	/**
	 * Taken from the fetched form's enhancements, unlike isJobsCategory, which looks up the
	 * category tree; it toggles the contact notice, the phone checkbox and the photo title.
	 */
	private boolean isJobsAd;
	private TextView willNotIncludeContactView;
	/**
	 * Either the edited ad's id from the intent or a random number for a new post; in both cases
	 * it is the key for PostAdImageManager.getInstance.
	 */
	private String adId;
	private boolean isEditMode;
	/**
	 * Value of the Version response header of the last form fetch, sent along with postAd and
	 * editAd.
	 */
	private String formVersion;
	/**
	 * Set when the stack reaches a leaf or from the edited ad; feeds the form request, the
	 * location title and isJobsCategory.
	 */
	private Integer categoryId;
	private AdType adType;
	/**
	 * When true the DATA step scrolls to the price-info panel with its own offset instead of to
	 * the section title.
	 */
	private boolean categoryTooltipShown;
	private AdFormStep currentStep;
	// Holds the ad that was pre-filled and not changed.
	private Ad originalAd;
	/**
	 * Copy of the image list at snapshot time, compared by equals in getChangedAd.
	 */
	private List<AdImage> originalImages;
	// If non-null shows a rejection message.
	private SimpleAd.Rejection rejection;
	/**
	 * Every onNext here, from the automatic-location yes button or a location picker result, runs
	 * the form-loading callback registered in onCreate.
	 */
	private final PublishSubject<Object> locationChangeSubject = PublishSubject.create();

	/**
	 * Steps follow the order shown: category first, then location, then the data form; each later
	 * step reveals more panels.
	 */
	private enum AdFormStep {
		CATEGORY, LOCATION, DATA
	}

	public static Intent createIntent(Context context) {
		return new Intent(context, PostEditAdActivity.class);
	}

	/**
	 * The ad_id extra is what switches onCreate into edit mode.
	 */
	public static Intent createIntent (Context context, String adId) {
		Intent intent = new Intent(context, PostEditAdActivity.class);
		intent.putExtra("ad_id", adId);
		return intent;
	}

	private String getScreenName () {
		return isEditMode ? "AdEdit" : "AdPost";
	}

	@Override
	public void onResume () {
		super.onResume();
		GoogleAnalyticsTracker.sendScreenView(getScreenName());
        SnowplowTracker.trackPageView(getScreenName());
	}

	@Override
	protected void onCreate (Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_post_edit_ad);

		Bundle extras = getIntent().getExtras();
		// If the ad_id is set, we are trying to edit the add, others we try to post an add.
		if (extras != null && extras.containsKey("ad_id")) {
			setTitle(getString(R.string.edit_ad_title));
			adId = extras.getString("ad_id");
			isEditMode = true;
		} else {
			setTitle(getString(R.string.post_ad_title));
			// Seeding with elapsedRealtime gives each new posting session its own image-manager
			// key.
			adId = String.valueOf(new Random(SystemClock.elapsedRealtime()).nextInt());
		}

		ScreenTracker.trackScreen(getScreenName());
		adImages = PostAdImageManager.getInstance(adId, true);
		// The subscription is tied to the DESTROY event so image changes stop redrawing views
		// after the activity is gone.
		bindUntilEvent(ActivityEvent.DESTROY, adImages.observeChanges()).subscribe(new Action1<Void>() {
			@Override
			public void call (Void aVoid) {
				refreshImages();
			}
		}, new ErrorHandler());

		progressView = findViewById(R.id.post_edit_progress);
		progressTextView = findViewById(R.id.post_edit_progress_text);
		scrollView = (ScrollView) findViewById(R.id.post_edit_scrollview);
		slidingStack = (SlidingStack) findViewById(R.id.post_edit_slidingstack);
		locationField = ((LocationViewFieldView) findViewById(R.id.post_edit_location)).getView();
		photoErrorView = findViewById(R.id.post_ad_photo_error);
		final BetterTextView locationTitleView = (BetterTextView) findViewById(R.id.post_edit_location_title);
		final View locationPanel = findViewById(R.id.post_edit_location_panel);
		final View priceInfoPanel = findViewById(R.id.post_edit_price_info);
		final TextView priceInfoTextView = (TextView) findViewById(R.id.post_edit_ad_price_info_text);
		final TextView photosTitleView = (TextView) findViewById(R.id.post_edit_photos_title);
		final View photosPanel = findViewById(R.id.post_edit_photos_panel);
		final View formTitleView = findViewById(R.id.post_edit_form_title);
		final LinearLayout formPanel = (LinearLayout) findViewById(R.id.post_edit_form_panel);
		final View buyNowPanel = findViewById(R.id.post_edit_ad_buy_now_panel);
		final View userDetailsTitleView = findViewById(R.id.post_edit_user_details_title);
		postButton = (LoadingButton) findViewById(R.id.post_edit_post);
		postButton.addDependentViews(new View[]{findViewById(R.id.post_edit_touch_linearlayout)});
		final View termsView = findViewById(R.id.post_edit_terms);
		final View formProgressView = findViewById(R.id.post_edit_form_progress);
		final View spacerView = findViewById(R.id.post_edit_spacer);
		final ViewGroup contactPanelLayout = (LinearLayout) findViewById(R.id.post_edit_contact_panel_layout);
		willNotIncludeContactView = (TextView) findViewById(R.id.post_edit_contact_panel_will_not_include_email_phone);
		contactEmailView = (BetterTextView) findViewById(R.id.post_edit_contact_panel_email);
		contactEmailLabelView = (BetterTextView) findViewById(R.id.post_edit_contact_panel_email_label);
		contactNameView = (BetterTextView) findViewById(R.id.post_edit_contact_panel_name);
		phoneNumbersLayout = (VerifiedPhoneNumbersLayout) findViewById(R.id.post_edit_contact_panel_phone_numbers);
		phoneNumbersLayout.setOnClickListenerForAddView(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				// Request 102: the verified number comes back in the phone_number extra and is
				// handled in onActivityResult.
				startActivityForResult(VerifyPhoneNumberActivity.createIntent(PostEditAdActivity.this), 102);
			}
		});

		galleryContainer = (LinearLayout) findViewById(R.id.post_ad_gallery_container);
		View.OnClickListener photoClickListener = new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				AddPhotoDialog.newInstance().show(getSupportFragmentManager(), "add_photo");
			}
		};
		cameraButton = findViewById(R.id.post_ad_photo_camera);
		addPhotoButton = (TextView) findViewById(R.id.post_ad_photo_add);
		cameraButton.setOnClickListener(photoClickListener);
		addPhotoButton.setOnClickListener(photoClickListener);

		// Both offsets are in pixels; scrollOffset positions section titles and the spacer height,
		// priceInfoScrollOffset is used only when the tooltip panel is the scroll target.
		final int scrollOffset = getResources().getDimensionPixelSize(R.dimen.post_edit_ad_scroll_offset);
		final int priceInfoScrollOffset = getResources().getDimensionPixelSize(R.dimen.post_edit_ad_price_info_scroll_offset);

		// Can be called from different events.
		final Action1<AdFormStep> stepCallback = new Action1<AdFormStep>() {
			@Override
			public void call (AdFormStep step) {
				// Shared by the leaf listener, formCallback and the first layout pass; each step
				// hides what belongs to later steps so the screen never shows a form for a stale
				// choice.
				currentStep = step;
				switch (step) {
					case CATEGORY:
						// Everything below the category stack is hidden, including the spacer,
						// which is shown again in the LOCATION step.
						ViewUtils.setVisibility(View.GONE, locationTitleView, locationPanel, priceInfoPanel, photosTitleView, photosPanel, formTitleView, formPanel, buyNowPanel, userDetailsTitleView, contactPanelLayout, postButton, termsView, spacerView, formProgressView);
						break;
					case LOCATION:
						GoogleAnalyticsTracker.sendChange(getScreenName(), "Category");
						// Reaching this step means a category was chosen, hence the Category step
						// event; the title text depends on categoryId through JobFilterTitles.
						ViewUtils.setVisibility(View.GONE, priceInfoPanel, photosTitleView, photosPanel, formTitleView, formPanel, buyNowPanel, userDetailsTitleView, contactPanelLayout, postButton, termsView);
						ViewUtils.setVisibility(View.VISIBLE, locationTitleView, locationPanel, spacerView);
						formProgressView.setVisibility(View.GONE);
						locationTitleView.setText(JobFilterTitles.getLocationTitleRes(categoryId));
						ViewUtils.scrollToChildDelayed(scrollView, locationTitleView, scrollOffset);
						break;
					case DATA:
						GoogleAnalyticsTracker.sendChange(getScreenName(), "Location");
						// Reaching this step means a location was chosen; titleView becomes the
						// section the screen scrolls to.
						View titleView;
						if (hasImages) {
							// The mandatory title variant follows requireImages, and any earlier
							// photo error is hidden when the form is shown again.
							photosTitleView.setText(requireImages ? R.string.post_edit_photos_title_mandatory : R.string.post_edit_photos_title);
							photoErrorView.setVisibility(View.GONE);
							titleView = photosTitleView;
							ViewUtils.setVisibility(View.VISIBLE, photosTitleView, photosPanel, contactPanelLayout, formPanel, userDetailsTitleView, postButton, termsView);
						} else {
							titleView = formTitleView;
							ViewUtils.setVisibility(View.VISIBLE, formPanel, contactPanelLayout, userDetailsTitleView, postButton, termsView);
						}

						if (isJobsAd) {
							photosTitleView.setText(R.string.post_edit_photos_title_job);
							// For jobs categories the loop stops after the first listed phone
							// number and hands it to fillApplyViaField.
							if (isJobsCategory()) {
								for (String phoneNumber : phoneNumbersLayout.getPhoneNumbers()) {
									fillApplyViaField(phoneNumber);
									break;
								}
							}
						}

						willNotIncludeContactView.setVisibility(isJobsAd ? View.VISIBLE : View.GONE);
						formTitleView.setVisibility(hasDynamicTitle ? View.GONE : View.VISIBLE);
						// Example: with a category tooltip, the view first jumps to the location
						// title, then scrolls with a delay to the price-info panel using
						// priceInfoScrollOffset.
						View scrollTarget = categoryTooltipShown ? priceInfoPanel : titleView;
						int offset = categoryTooltipShown ? priceInfoScrollOffset : scrollOffset;
						ViewUtils.scrollToChild(scrollView, locationTitleView, scrollOffset);
						ViewUtils.scrollToChildDelayed(scrollView, scrollTarget, offset);
						ViewUtils.setVisibility(View.GONE, spacerView, formProgressView);
						break;
				}
			}
		};

		// Receives the AdForm from both the post and edit flows; a null form, which the edit flow
		// returns for disabled categories or non-leaf locations, is ignored and the DATA step is
		// not entered.
		final Action1<AdForm> formCallback = new Action1<AdForm>() {
			@Override
			public void call (AdForm adForm) {
				if (adForm != null) {
					// The buy-now panel appears only when the form offers buy-now and opt-in is
					// eligible; hasBuyNowOptions then makes buildAd include the checkbox value.
					if (adForm.isBuyNow() && adForm.getBuyNow().hasOptInEligible()) {
						ViewUtils.setVisible(buyNowPanel, true);
						hasBuyNowOptions = true;
						buyNowOptInView = (CheckedTextView) findViewById(R.id.post_edit_ad_buy_now_opt_in);
						boolean defaultChecked = isEditMode ? buyNowOptIn : adForm.getBuyNow().getOptIn().isCheckedByDefault();
						buyNowOptInView.setChecked(defaultChecked);
					} else {
						hasBuyNowOptions = false;
					}

					// Clearing the flag when no tooltip comes matters because the same activity
					// can load several forms after location changes.
					if (adForm.hasCategoryTooltip()) {
						categoryTooltipShown = true;
						priceInfoTextView.setText(adForm.getCategoryTooltip());
						priceInfoPanel.setVisibility(View.VISIBLE);
					} else {
						categoryTooltipShown = false;
					}

					AdForm.Subscription subscription = adForm.getSubscription();
					// Example: count 3 with limit 5 shows the yellow within-limit notice; count 5
					// with limit 5 shows the over-limit notice with the support number.
					if (subscription != null && subscription.getLimit() != null) {
						String categoryName = CategoryManager.INSTANCE.getCategory(categoryId).getName();
						if (subscription.getCount() < subscription.getLimit()) {
							// Within Limit
							new Notification(PostEditAdActivity.this, NotificationColor.YELLOW).setMessage(String.format(StringResources.formatPhrase(R.string.post_edit_ad_member_in_limit_message, "count", subscription.getCount().toString(), "limit", subscription.getLimit().toString(), "category", categoryName)));
						} else {
							// Over Limit
							new Notification(PostEditAdActivity.this).setMessage(String.format(StringResources.formatPhrase(R.string.post_edit_ad_memeber_over_limit_message, "category", categoryName, "support_number", getString(R.string.support_phone))));
						}
					}
					hasDynamicTitle = adForm.hasDynamicTitle();

					// Old field views are dropped so that reloading after a location change does
					// not stack two forms.
					formPanel.removeAllViews();
					final SearchCriteria criteria;
					// Edit mode looks fields up by ad id, while post mode uses category, location
					// and ad type; locationField must hold a location here in post mode.
					if (isEditMode) {
						criteria = new SearchCriteria(adId);
					} else {
						criteria = new SearchCriteria(categoryId, locationField.getLocation().getId(), adType);
					}
					// enable form properties only if enhancements.properties is true
					criteria.setEnabled(adForm.getEnhancements().isProperties());
					criteria.setFeatured(isJobsCategory());
					formFields = FormFieldFactory.createFields(adForm, getContext(), criteria);

					// One-pixel-wide spacer of gap_16 height inserted before each field view.
					ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(1, getResources().getDimensionPixelSize(R.dimen.gap_16));
					// A spacer precedes every field except the first one when the title is
					// dynamic; that first field gets the primary background instead.
					for (FormField field : formFields) {
						View fieldView = field.getView();
						// Add middle padding between each element except for on first element except when the title is dynamic
						if (formPanel.getChildCount() == 0 && hasDynamicTitle) {
							fieldView.setBackgroundColor(getResources().getColor(R.color.primary_background));
						} else {
							View v = new View(getContext());
							v.setLayoutParams(lp);
							formPanel.addView(v);
						}

						// Section title fields style is independent.
						if (!(field instanceof SectionTitleField)) {
							// Fields without layout params get full width with gap_16 side
							// margins; fields with margin params get the same margins applied in
							// place.
							ViewGroup.LayoutParams flp = fieldView.getLayoutParams();
							if (flp == null) {
								LinearLayout.LayoutParams linearLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								linearLp.setMargins(getResources().getDimensionPixelSize(R.dimen.gap_16), 0, getResources().getDimensionPixelSize(R.dimen.gap_16), 0);
								fieldView.setLayoutParams(linearLp);
							} else if (flp instanceof ViewGroup.MarginLayoutParams) {
								ViewGroup.MarginLayoutParams marginLp = (ViewGroup.MarginLayoutParams) flp;
								marginLp.setMargins(getResources().getDimensionPixelSize(R.dimen.gap_16), 0, getResources().getDimensionPixelSize(R.dimen.gap_16), 0);
								fieldView.setLayoutParams(marginLp);
								fieldView.requestLayout();
							}
						}

						formPanel.addView(fieldView);

						// Only the receive_application_via field reports its selections to
						// applyViaListener, which toggles the dependent job fields.
						if ("receive_application_via".equals(field.getKey())) {
							field.setValuesListener(applyViaListener);
						}
					}

					// Example: requireImages true on a FOR_RENT form gives a mandatory photo
					// requirement; the same flag on a jobs FOR_SALE form gives none.
					hasImages = adForm.getEnhancements().hasImages();
					requireImages = adForm.getEnhancements().requireImages() &&
							((adType == AdType.FOR_SALE && !isJobsAd) || adType == AdType.FOR_RENT);
					addPhotoButton.setText(
							adForm.getEnhancements().isJobs() ? R.string.upload_upload_logo : R.string.upload_photo_add);
					if (hasImages) {
						maxImages = adForm.getEnhancements().getMaxImages();
					}
					// Called last so that hasImages, requireImages, hasDynamicTitle and
					// categoryTooltipShown are already set when the DATA step reads them.
					stepCallback.call(AdFormStep.DATA);
				}
			}
		};

		locationChangeSubject.asObservable().subscribe(new Action1<Object>() {
			// Retains the running request so that a newer one can cancel it.
			private Subscription pendingRequest;

			@Override
			public void call (Object ignore) {
				// Later sections are hidden and a spinner shown while the form for the new
				// location loads.
				ViewUtils.setVisibility(View.GONE, photosTitleView, photosPanel, formTitleView, formPanel, buyNowPanel, userDetailsTitleView, contactPanelLayout, postButton, termsView);
				formProgressView.setVisibility(View.VISIBLE);
				// Unsubscribing the previous request keeps a slower response for an older location
				// from rebuilding the form after a newer one.
				if (pendingRequest != null && !pendingRequest.isUnsubscribed()) {
					pendingRequest.unsubscribe();
				}

				// Fetch the ad form together with the user's phone numbers.
				pendingRequest = ApiWrapper.getPostAdForm(categoryId, locationField.getLocation().getId(), adType).map(new Func1<HttpResponse, AdForm>() {
					@Override
					public AdForm call (HttpResponse httpResponse) {
						// The version header is kept for the later post request; a missing header
						// aborts this chain with an exception instead of building a form without a
						// version.
						formVersion = httpResponse.getHeader(HttpHeader.VERSION);
						AdForm adForm = httpResponse.getModel(PostAdForm.class).getAdForm();
						if (formVersion == null) {
							throw new IllegalStateException(
									String.format("Version header is null in response - headers:\n%s\n body:\n%s\n", Json.toJson(httpResponse.getHeaders()), Json.toJson(adForm)));
						}
						// Set before formCallback and setPhoneNumbers run, since both read
						// isJobsAd.
						isJobsAd = adForm.getEnhancements().isJobs();
						return adForm;
					}
				}).zipWith(AccountManager.INSTANCE.recentPhoneNumbers(), new Func2<AdForm, List<PhoneNumber>, AdForm>() {
					@Override
					public AdForm call (AdForm adForm, List<PhoneNumber> phoneNumbers) {
						// The form is combined with the account's phone numbers so contact numbers
						// are filled in before the form is shown.
						setPhoneNumbers(phoneNumbers);
						return adForm;
					}
				}).subscribe(formCallback, new ErrorHandler() {
					@Override
					protected void onCode (int code) {
						// On an error code only the spinner is hidden; the rest stays collapsed
						// until another location is chosen.
						formProgressView.setVisibility(View.GONE);
						super.onCode(code);
					}
				});
			}
		});

		final View.OnClickListener locationClickListener = new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				// Request 101 opens the location picker preselecting the current location, or none
				// when the field is empty.
				startActivityForResult(LocationActivity.createIntent(getContext(), new AdFilter.Builder(locationField.getLocation() == null
																										? null
																										: locationField.getLocation().getId()).withName(getString(R.string.location)).markFeatured().markActive().build()), 101);
			}
		};

		locationField.setOnClickListener(locationClickListener);

		final SlidingStack.OnItemSelectedListener itemSelectedListener = new SlidingStack.OnItemSelectedListener() {
			// Shows the category step only on the first change away from a leaf.
			private boolean showCategoryStep = true;

			@Override
			public void onLeafStateChanged (boolean leaf) {
				// Leaving a leaf shows the CATEGORY step once; later non-leaf changes before
				// reaching a leaf again do not re-run it.
				if (!leaf) {
					if (showCategoryStep) {
						stepCallback.call(AdFormStep.CATEGORY);
					}
					showCategoryStep = false;
				} else {
					showCategoryStep = true;
					// At a leaf the category id and the root's ad type are fixed before any
					// location handling, since the form request needs both.
					categoryId = slidingStack.getSelectedId();
					adType = CategoryManager.INSTANCE.getAdTypeForCategory(slidingStack.getSelectedRootId());
					final TextView automaticText = (TextView) findViewById(R.id.post_edit_automatic_text);
					final TextView automaticYes = (TextView) findViewById(R.id.post_edit_automatic_yes);
					final TextView automaticChange = (TextView) findViewById(R.id.post_edit_automatic_change);
					// Populate location automatically, if specified.
					LocationTree.LocationNode locationNode = null;
					// The profile's location is preferred; the saved location is the fallback when
					// there is no profile or no match.
					Profile profile = AccountManager.INSTANCE.getProfile();
					if (profile != null && profile.getLocation() != null) {
						locationNode = LocationManager.INSTANCE.getLocation(profile.getLocation());
					}
					if (locationNode == null) {
						locationNode = AccountManager.INSTANCE.getDefaultLocation();
					}

					// Only a selectable node without children is prefilled; the user must still
					// confirm with yes or pick another through change.
					if (locationNode != null && locationNode.isSelectable() && locationNode.isLeaf()) {
						locationField.setLocation(locationNode);
						automaticChange.setOnClickListener(locationClickListener);
						automaticYes.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick (View v) {
								// Confirming the prefilled location starts the form load and hides
								// the prompt.
								locationChangeSubject.onNext(null);
								ViewUtils.setVisibility(View.GONE, automaticText, automaticYes, automaticChange);
							}
						});
						ViewUtils.setVisibility(View.VISIBLE, automaticText, automaticYes, automaticChange);
					} else {
						// Without a usable location the field is cleared, so a location from an
						// earlier category choice does not carry over.
						locationField.clear();
						ViewUtils.setVisibility(View.GONE, automaticText, automaticYes, automaticChange);
					}
					stepCallback.call(AdFormStep.LOCATION);
				}
			}
		};

		slidingStack.setOnItemSelectedListener(itemSelectedListener);

		postButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				GoogleAnalyticsTracker.sendTap(getScreenName(), "Post");
				SnowplowTracker.trackTap(getScreenName(), "Post");
				View current = getWindow().getCurrentFocus();
				if (current != null) {
					current.clearFocus();
				}
				UiUtils.hideKeyboard(getHostActivity());
				// Loading is switched back off in validateAndPost on errors and in sendAd when
				// nothing changed.
				postButton.setLoading(true);
				validateAndPost();
			}
		});

		findViewById(R.id.post_edit_rules).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				showAlertDialog(RulesDialog.newInstance());
			}
		});

		findViewById(R.id.post_edit_ad_buy_now_learn_more).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				showAlertDialog(BuyNowPostAdDialog.newInstance());
			}
		});

		// Runs in both modes; in edit mode the chain below then replaces the name with the ad's
		// contact-card name.
		fillContactInfo();
		final Category allCategories = CategoryManager.INSTANCE.getAllCategories();

		// Edit flow: fetch the edit form, restore the ad into the views, pass the form to
		// formCallback, then fill phone numbers, take the snapshot and show content.
		if (isEditMode) {
			ApiWrapper.getEditAdForm(adId).map(new Func1<HttpResponse, EditAdForm>() {
				@Override
				public EditAdForm call (HttpResponse httpResponse) {
					// Stored for editAd; unlike the post flow, a missing header is not checked
					// here.
					formVersion = httpResponse.getHeader(HttpHeader.VERSION);
					return httpResponse.getModel(EditAdForm.class);
				}
			}).map(new Func1<EditAdForm, AdForm>() {
				@Override
				public AdForm call (EditAdForm editAdForm) {
					isJobsAd = editAdForm.getAdForm().getEnhancements().isJobs();
					SimpleAd ad = editAdForm.getAd();
					// False when the ad has no buy-now options at all.
					buyNowOptIn = ad.hasBuyNowOptions() && ad.getBuyNowOptions().getOptIn();

					adType = ad.getType();
					categoryId = ad.getCategory().getId();
					// The stack is built with the ad's own type and category selected.
					CategoryStackBuilder.of(allCategories).withRoot().withSkipRootIcon().withAdType(ad.getType(), ad.getCategory().getId()).apply(slidingStack);
					if (ad.hasImages()) {
						// The ad's existing images go into the manager, so they count toward
						// maxImages and join the snapshot.
						adImages.addImagesFromAd(ad.getImages());
					}

					contactNameView.setText(ad.getContactCard().getName());
					Login login = AccountManager.INSTANCE.getLogin();
					contactEmailView.setText(login.getEmail());
					willNotIncludeContactView.setVisibility(isJobsAd ? View.VISIBLE : View.GONE);

					// An empty card leaves the phone list empty, and the final subscriber then
					// fetches the account's numbers.
					if (!ad.getContactCard().getPhoneNumbers().isEmpty()) {
						setPhoneNumbers(ad.getContactCard().getPhoneNumbers());
					}

					SimpleAd.Rejection rejection = ad.getRejection();
					// A rejection with reasons is stored and the menu rebuilt so
					// onCreateOptionsMenu adds the rejection info item.
					if (rejection != null && !rejection.getReasons().isEmpty()) {
						PostEditAdActivity.this.rejection = rejection;
						invalidateOptionsMenu();
					}
					// For a disabled category no form is returned, so formCallback does nothing
					// and the screen stays on the category step.
					if (CategoryManager.INSTANCE.getCategory(ad.getCategory().getId()).isDeactivated()) {
						return null;
					} else {
						LocationTree.LocationNode adNode = LocationManager.INSTANCE.getLocationOf(ad.getLocation());
						assert adNode != null;
						// A leaf location can be used directly; a location that has children makes
						// the user pick again through the leaf path, which also auto-selects a
						// location and shows the LOCATION step.
						if (adNode.isLeaf()) {
							locationField.setLocation(adNode);
							ViewUtils.setVisibility(View.VISIBLE, locationTitleView, locationPanel);
							return editAdForm.getAdForm();
						} else {
							itemSelectedListener.onLeafStateChanged(true);
							return null;
						}
					}
				}
			}).doOnNext(formCallback).subscribe(new Action1<AdForm>() {
				@Override
				public void call (AdForm adForm) {
					// The account's numbers are the fallback when the ad's card gave none; a
					// failure there still takes the snapshot and shows content.
					if (phoneNumbersLayout.getPhoneNumbers().isEmpty()) {
						AccountManager.INSTANCE.recentPhoneNumbers().subscribe(new Action1<List<PhoneNumber>>() {
							@Override
							public void call (List<PhoneNumber> phoneNumbers) {
								setPhoneNumbers(phoneNumbers);
								// The snapshot is taken after numbers are filled, so the prefilled
								// state itself never counts as a change.
								snapshotAd();
								showContent();
							}
						}, new ErrorHandler() {
							@Override
							protected void onCode (int code) {
								snapshotAd();
								showContent();
							}
						});
					} else {
						snapshotAd();
						showContent();
					}
				}
			}, new ErrorHandler() {
				@Override
				protected void onCode (int code) {
					// A 503 shows the default error notice through the application context, which
					// still works after finish; other codes use the default handling.
					if(code == 503) {
						String message = StringResources.formatPhrase(R.string.default_notification_error_code, "code", String.valueOf(code));
						new Notification(BratatoApplication.appContext).setMessage(message);
					} else {
						super.onCode(code);
					}
					// Any failure to load the edit form closes the screen.
					finish();
				}
			});
		} else {
			// Post flow: an empty stack is shown straight away and the snapshot is of an ad with
			// no category, which buildAd turns into null.
			CategoryStackBuilder.of(allCategories).withRoot().withSkipRootIcon().apply(slidingStack);
			snapshotAd();
			showContent();
		}

		// The spacer is sized only after layout, when the location panel and title heights are
		// known.
		ViewUtils.whenLaidOut(locationPanel, new ViewUtils.ViewCallback<View>() {
			@Override
			public void onLaidOut (View view) {
				// Example: a 1920-pixel screen with a 300-pixel panel, a 60-pixel title, a
				// 48-pixel offset and the scroll view at 200 gives a minimum height of 1312.
				int ysize = getResources().getDisplayMetrics().heightPixels;
				// Layout the spacer view to fill the entire screen right below
				// the category stack.
				spacerView.setMinimumHeight((ysize - locationPanel.getHeight() - locationTitleView.getHeight()) - scrollOffset - ViewUtils.getScreenRect(scrollView).top);
				// The CATEGORY step is applied here, after the spacer has its height.
				stepCallback.call(AdFormStep.CATEGORY);
			}
		});
	}

	/*
	* Finds the form field with the given key.
	* Returns the found FormField instance or null
	* */
	private FormField findFormField(String key) {
		// Returns the first field with a matching key; formFields must already be built.
		for(FormField field : this.formFields) {
			if(field.getKey().equals(key)) {
				return field;
			}
		}

		return null;
	}

	/**
	 * Tied to receive_application_via; choosing dashboard sets apply_via to state 1 and the two
	 * requirement fields to state 2, any other value reverses that.
	 */
	FormField.ValuesCallback applyViaListener = new FormField.ValuesCallback() {
		@Override
		public void onValues(Map<String, String> selectedValues) {
			String key = selectedValues.get("FieldPropertyKey");
			FormField applyVia, appReq, seekerAttr;
			switch (key) {
				case "receive_application_via":
					// Defaults for a non-dashboard choice: apply_via 2, application_requirements
					// 1, required_seeker_attributes 1.
					int applyViaState = 2;
					int appReqState = 1;
					int seekerAttrState = 1;
					if("dashboard".equals(selectedValues.get("SelectedValueKey"))) {
						applyViaState = 1;
						appReqState = 2;
						seekerAttrState = 2;
					}

					applyVia = findFormField("apply_via");
					appReq = findFormField("application_requirements");
					seekerAttr = findFormField("required_seeker_attributes");

					// A form without one of these keys simply leaves that field unchanged.
					if(applyVia != null) applyVia.setState(applyViaState);
					if(appReq != null) appReq.setState(appReqState);
					if(seekerAttr != null) seekerAttr.setState(seekerAttrState);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Swaps the initial progress views for the scroll view once the screen is ready.
	 */
	private void showContent () {
		ViewUtils.setVisibility(View.GONE, progressView, progressTextView);
		scrollView.setVisibility(View.VISIBLE);
	}

	/**
	 * Must run only after the fields, phone numbers and images are filled, since every later
	 * change check compares against this snapshot.
	 */
	private void snapshotAd () {
		originalAd = buildAd();
		originalImages = new ArrayList<>();
		originalImages.addAll(adImages.getImages());
	}

	private void setPhoneNumbers (List<PhoneNumber> phoneNumbers) {
		// Clearing first makes repeated calls replace the list instead of appending to it.
		phoneNumbersLayout.clearPhoneNumbers();
		if (!AccountManager.INSTANCE.hasEmail()) {
			ViewUtils.setVisibility(View.GONE, contactEmailView, contactEmailLabelView);
		}
		for (PhoneNumber phoneNumber : phoneNumbers) {
			// Only verified numbers are listed; unverified ones are dropped.
			if (phoneNumber.isVerified()) {
				phoneNumbersLayout.addPhoneNumber(phoneNumber.getNumber());
			}
		}
		// The phone checkbox is offered only to email accounts on non-job ads; its state decides
		// which PostAd constructor sendAd uses.
		if (!isJobsAd && AccountManager.INSTANCE.hasEmail()) {
			phoneNumbersLayout.showPhoneCheckbox();
		} else {
			phoneNumbersLayout.hidePhoneCheckbox();
		}
	}

	/*
	* Check if field apply via is empty and fill input with provided string
	* */
	private void fillApplyViaField(String inputValue) {
		if(this.formFields != null) {
			FormField applyVia = findFormField("apply_via");

			if(applyVia != null) {
				// The apply_via view is assumed to be a TextInputLayout; the value is written only
				// when StringUtils.isEmpty accepts the trimmed current text.
				TextInputLayout inputLayout = (TextInputLayout) applyVia.getView();

				if(StringUtils.isEmpty(inputLayout.getEditText().getText().toString().trim())) {
					inputLayout.getEditText().setText(inputValue);
				}
			}
		}
	}

	/**
	 * Rebuilds the whole gallery from the manager's list on every change rather than updating
	 * single thumbnails.
	 */
	private void refreshImages () {
		List<AdImage> imageList = adImages.getImages();
		if (imageList.size() > 0) {
			cameraButton.setVisibility(View.GONE);
			galleryContainer.setVisibility(View.VISIBLE);
		} else {
			cameraButton.setVisibility(View.VISIBLE);
			galleryContainer.setVisibility(View.GONE);
		}

		if (galleryContainer.getChildCount() > 0) {
			galleryContainer.removeAllViews();
		}
		// Example: with maxImages 5, four images keep the add button enabled and a fifth disables
		// it.
		addPhotoButton.setEnabled(imageList.size() < maxImages);
		for (final AdImage image : imageList) {
			// Inflated with the container as parent but not attached, so addView below places it.
			final View layout = getLayoutInflater().inflate(R.layout.post_ad_upload_image_layout, galleryContainer, false);
			ImageView imageView = (ImageView) layout.findViewById(R.id.post_ad_upload_image);
			ImageView deleteImage = (ImageView) layout.findViewById(R.id.post_ad_delete_image);

			Glide.with(getContext()).load(image.getUri()).fitCenter().into(imageView);
			deleteImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					// Removal goes through the manager, whose change notification runs
					// refreshImages again.
					adImages.removeImage(image);
				}
			});
			galleryContainer.addView(layout);
		}
	}

	/**
	 * Errors are collected in order: missing photo first, then each form field in form order, then
	 * the phone numbers.
	 */
	private void validateAndPost () {
		ArrayDeque<ValidationError> validationErrors = new ArrayDeque<>();

		if (requireImages && adImages.getImages().isEmpty()) {
			photoErrorView.setVisibility(View.VISIBLE);
			validationErrors.add(new ValidationError(galleryContainer, getString(R.string.error_no_photo)));
		} else {
			photoErrorView.setVisibility(View.GONE);
		}

		for (final Validatable field : formFields) {
			field.collectErrors(validationErrors);
		}

		phoneNumbersLayout.validatePhoneNumbers(validationErrors);
		if (!validationErrors.isEmpty()) {
			// Only the first error is scrolled to, with a gap_12 offset; the general notice covers
			// the rest.
			ValidationError firstError = validationErrors.pollFirst();
			ViewUtils.scrollToChildDelayed(scrollView, firstError.getView(), getResources().getDimensionPixelSize(R.dimen.gap_12));
			new Notification(getHostActivity()).setMessageRes(R.string.default_notification_incorrect_information);
			postButton.setLoading(false);
		} else {
			sendAd();
		}
	}

	/**
	 * Stops with a notice when nothing changed; otherwise uploads the images, then submits the ad
	 * as an edit or a new post.
	 */
	private void sendAd () {
		final Ad changedAd = getChangedAd();
		if (changedAd == null) {
			new Notification(getHostActivity()).setMessageRes(R.string.post_edit_ad_notification_no_changes);
			postButton.setLoading(false);
		} else {
			new Notification(BratatoApplication.appContext, NotificationColor.BLUE).setMessageRes(R.string.post_edit_ad_notification_sending);
			// Image URIs from the upload replace the ad's image list only when the form supports
			// images.
			adImages.uploadAll().subscribe(new Action1<List<String>>() {
				@Override
				public void call (List<String> imageUris) {
					if (hasImages) {
						changedAd.setImages(imageUris);
					}

					se.bratato.api.models.request.PostAd postAd;
					// The checked phone box selects the two-argument PostAd constructor with true.
					if (phoneNumbersLayout.isPhoneCheckboxChecked()) {
						postAd = new se.bratato.api.models.request.PostAd(changedAd, true);
					} else {
						postAd = new se.bratato.api.models.request.PostAd(changedAd);
					}

					// The edit sends the ad id and form version; the success handlers only record
					// analytics events, and error codes are swallowed.
					if (isEditMode) {
						AccountManager.INSTANCE.editAd(postAd, adId, formVersion).subscribe(new Action1<se.bratato.api.models.response.PostAd>() {
							@Override
							public void call (se.bratato.api.models.response.PostAd postAd) {
								String category = CategoryManager.INSTANCE.getVerticalName(postAd.getAd().getCategory().getId());
								CustomDimension verticalDimension = CustomDimension.stringDimension(category);
								CustomDimension categoryDimension = CustomDimension.intDimension(postAd.getAd().getCategory().getId());
								CustomDimension locationMetric = CustomDimension.intMetric(postAd.getAd().getLocation().getId());
								GoogleAnalyticsTracker.sendSuccessWithLabel(getScreenName(), "Post", category, verticalDimension, categoryDimension, locationMetric);
								new AdjustTracker(BratatoApplication.appContext).trackSimpleEvent(AdjustTracker.AdjustEventName.AD_EDIT_SUCCESSFUL_POST);
							}
						}, new ErrorHandler() {
							@Override
							protected void onCode (int code) {
							}
						});
					} else {
						AccountManager.INSTANCE.postAd(postAd, formVersion).subscribe(new Action1<se.bratato.api.models.response.PostAd>() {
							@Override
							public void call (se.bratato.api.models.response.PostAd postAd) {
								String category = CategoryManager.INSTANCE.getVerticalName(postAd.getAd().getCategory().getId());
								CustomDimension verticalDimension = CustomDimension.stringDimension(category);
								CustomDimension categoryDimension = CustomDimension.intDimension(postAd.getAd().getCategory().getId());
								CustomDimension locationMetric = CustomDimension.intMetric(postAd.getAd().getLocation().getId());
								GoogleAnalyticsTracker.sendSuccessWithLabel(getScreenName(), "Post", category, verticalDimension, categoryDimension, locationMetric);
								MixpanelEvents.trackByIds(getScreenName(), MixpanelEvents.EventType.POST, postAd.getAd().getLocation().getId(), postAd.getAd().getCategory().getId());
								new AdjustTracker(BratatoApplication.appContext).trackAdEvent(AdjustTracker.AdjustEventName.AD_POST_UNIQUE_SELLER_SUCCESSFUL_POST, postAd.getAd());
								new AdjustTracker(BratatoApplication.appContext).trackAdEvent(AdjustTracker.AdjustEventName.AD_POST_SUCCESSFUL_POST, postAd.getAd());
								new AdWordsTracker(BratatoApplication.appContext).reportConversion(R.string.adwords_ad_post_post_successful);
							}
						}, new ErrorHandler() {
							@Override
							protected void onCode (int code) {
							}
						});
					}
				}
			});

			// The result is set and the screen closed as soon as the upload chain is started;
			// submission continues in the callbacks above.
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Null means nothing to save: either no category is selected or the ad and images equal the
	 * snapshot.
	 */
	private Ad getChangedAd () {
		Ad changedAd = buildAd();
		// Example: opening an edit and changing only a photo keeps the ad equal, but the image
		// lists differ, so a changed ad is returned.
		if (changedAd == null || (changedAd.equals(originalAd) && adImages.getImages().equals(originalImages))) {
			return null;
		}
		return changedAd;
	}

	private Ad buildAd () {
		// Without a selected category there is no ad to build.
		if (slidingStack.getSelectedId() == null) {
			return null;
		}

		Ad ad = new Ad();
		ad.setType(adType);
		ad.setCategory(slidingStack.getSelectedId());
		LocationTree.LocationNode location = locationField.getLocation();
		if (location != null) {
			ad.setLocation(location.getId());
		}

		if (formFields != null) {
			// For jobs categories with a hidden apply_via field, the first phone number is written
			// into it so its property carries a value.
			if (isJobsCategory()) {
				FormField applyVia = findFormField("apply_via");
				if(applyVia != null) {
					TextInputLayout inputLayout = (TextInputLayout) applyVia.getView();
					if(applyVia.getView().getVisibility() == View.GONE) {
						for (final String phoneNumber : phoneNumbersLayout.getPhoneNumbers()) {
							inputLayout.getEditText().setText(phoneNumber);
							break;
						}
					}
				}
			}

			List<Property> properties = new ArrayList<>();
			for (FormField validatable : formFields) {
				// A field whose getProperty throws is left out rather than stopping the build;
				// null properties are skipped too.
				try {
					Property property = validatable.getProperty();
					if (property != null) {
						properties.add(property);
					}
				} catch (Exception ignore) {
				}
			}
			ad.setProperties(properties);
		}

		String email = contactEmailView.getText().toString().trim();
		// The email is sent as null when StringUtils.isEmpty accepts the trimmed text; the phone list is always
		// included.
		ad.setContactCard(new ContactCard(phoneNumbersLayout.getPhoneNumbers(), StringUtils.isEmpty(email) ? null : email));

		// The buy-now choice is sent only when the loaded form offered buy-now options.
		if (hasBuyNowOptions) {
			ad.setBuyNowOptions(new Ad.BuyNowOptions(buyNowOptInView.isChecked()));
		}
		return ad;
	}

	private void fillContactInfo () {
		// Email accounts show their login email; other accounts hide the email row.
		Login login = AccountManager.INSTANCE.getLogin();
		if (AccountManager.INSTANCE.hasEmail()) {
			contactEmailView.setText(login.getEmail());
		} else {
			ViewUtils.setVisibility(View.GONE, contactEmailView, contactEmailLabelView);
		}

		Profile profile = AccountManager.INSTANCE.getProfile();
		if (profile != null) {
			contactNameView.setText(profile.getName());
		}
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		// The rejection menu is added only once a rejection was stored by the edit flow.
		if (rejection != null) {
			new MenuInflater(this).inflate(R.menu.menu_activity_edit_ad_rejection, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.action_info:
				// Shows the stored rejection; the item exists only when rejection is set.
				RejectionDialog.newInstance(rejection).show(getSupportFragmentManager(), "RejectionDialogFragment");
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored for every request code.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// Request 0 is the camera; the file is announced to the media scanner, then
				// uploaded by its URI.
				case 0:
					if (cameraImageUri == null) {
						new Notification(BratatoApplication.appContext).setMessageRes(R.string.photo_upload_notification_error_file_not_created);
					} else {
						scanMediaFile();
						AdImage image = new AdImage(cameraImageUri.toString());
						adImages.uploadImage(image);
					}
					break;
				case 1:
					// Request 1 is the gallery picker; each returned path is uploaded as a file
					// URI.
					List<String> imagesPath = data.getStringArrayListExtra("imagesPath");
					for (String path : imagesPath) {
						adImages.uploadImage(new AdImage("file://" + path));
					}

					break;
				case 101:
					// Request 101 returns the picked location as AdFilter JSON in extras; its
					// getCategoryId value is set on the field and the form is reloaded.
					AdFilter filter = Json.fromJson(data.getStringExtra("extras"), AdFilter.class);
					locationField.setLocation(filter.getCategoryId());
					locationChangeSubject.onNext(null);
					break;
				case 102:
					// Request 102 adds the newly verified number, and for jobs categories also
					// offers it to the apply_via field.
					phoneNumbersLayout.addPhoneNumber(data.getStringExtra("phone_number"));
					if (isJobsCategory()) {
						fillApplyViaField( data.getStringExtra("phone_number") );
					}
					break;
			}
		}
	}

	@Override
	public void onBackPressed () {
		// Leaving with unsaved changes asks for confirmation; with none, or no category chosen,
		// the default back action runs.
		Ad changedAd = getChangedAd();
		if (changedAd != null) {
			new AlertDialog.Builder(PostEditAdActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(
					R.string.post_edit_ad_close_title)).setMessage(getString(R.string.post_edit_ad_close_text)).setPositiveButton(
					getString(R.string.post_edit_ad_close_yes), new DialogInterface.OnClickListener() {
						public void onClick (DialogInterface dialog, int which) {
							PostEditAdActivity.this.finish();
						}
					}).setNegativeButton(getString(R.string.post_edit_ad_close_no), null).show();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onLocationsChanged (LocationTree.LocationNode root, List<LocationTree.LocationGroup> groups) {
		super.onLocationsChanged(root, groups);
		// A change of the location tree recreates the activity so the whole screen is rebuilt from scratch.
		recreate();
	}

	@Override
	protected void onCategoriesChanged (Category backCategory, Category allCategories) {
		super.onCategoriesChanged(backCategory, allCategories);
		recreate();
	}

	@Override
	public void onClick (DialogInterface dialog, int which) {
		switch (which) {
			case R.id.btn_take_photo:
				// On Android M and later a missing storage permission is requested first; request
				// 104 resumes the camera and 103 the gallery once granted.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 104);
					dialog.dismiss();
				} else {
					takePhoto();
					dialog.dismiss();
				}
				break;
			case R.id.btn_choose_from_gallery:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 103);
					dialog.dismiss();
				} else {
					pickFromGallery();
					dialog.dismiss();
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// If permission is denied nothing more happens; the user must tap the button again.
		if (requestCode == 103) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				pickFromGallery();
			}
		} else if (requestCode == 104) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				takePhoto();
			}
		}
	}

	/**
	 * A null file from PhotoFiles shows an error instead of starting the camera; otherwise the URI
	 * is stored before the request 0 launch.
	 */
	private void takePhoto () {
		File photoFile = PhotoFiles.INSTANCE.newCacheFile();
		if (photoFile == null) {
			new Notification(BratatoApplication.appContext).setMessageRes(R.string.photo_upload_notification_error_file_not_created);
		} else {
			cameraImageUri = Uri.fromFile(photoFile);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
			startActivityForResult(intent, 0);
		}
	}

	private void scanMediaFile () {
		// Broadcasts the captured file to the media scanner so it is indexed by the system.
		Intent mediaScan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScan.setData(cameraImageUri);
		sendBroadcast(mediaScan);
	}

	private void pickFromGallery () {
		// The picker is given the remaining slots: for example maxImages 8 with 3 images allows 5
		// more.
		startActivityForResult(GalleryAlbumActivity.createIntent(this, maxImages - adImages.getImages().size()), 1);
	}

	private boolean isJobsCategory () {
		// False when the category has no top-level category; otherwise its vertical is compared
		// with the JOBS vertical.
		Category category = CategoryManager.INSTANCE.getTopLevelCategory(categoryId);
		return category != null && category.getType().getVertical().equals(GetCategories.Category.Type.JOBS.getVertical());
	}
}
