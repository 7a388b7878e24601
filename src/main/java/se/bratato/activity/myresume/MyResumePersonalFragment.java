/*
 * Shows and edits the personal section of a resume inside MyResumeActivity. It switches between a
 * read-only view and an edit form built from the section's field definitions. The activity
 * supplies the profile and section data and performs the save, and the fragment drives the
 * activity's menu mode and onboarding header while answering its menu and back callbacks. Photo
 * state is shared between the profile's Image object and a PostAdImageManager keyed by account id:
 * capturing or picking a photo replaces the manager's images and uploads them, and the first
 * returned id is stored on the Image for submit to send. Manager change events redraw the photo
 * views through refreshPhotos.
 */
package se.bratato.activity.myresume;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.analytics.screen.ScreenTracker;
import com.bumptech.glide.Glide;
import com.efritin.R;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import se.bratato.BratatoApplication;
import se.bratato.account.AccountManager;
import se.bratato.activity.postedit.PostAdImageManager;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.models.request.JobSeekerProfileRequest;
import se.bratato.api.models.request.property.ContactInfoProperty;
import se.bratato.api.models.request.property.Property;
import se.bratato.api.models.request.property.TextProperty;
import se.bratato.api.models.request.property.UrlProperty;
import se.bratato.api.models.response.GetJobSeekerProfile;
import se.bratato.api.models.response.JobSeekerProfile;
import se.bratato.dialog.AddPhotoDialog;
import se.bratato.form.ValidationError;
import se.bratato.form.field.Validatable;
import se.bratato.adform.fields.FormField;
import se.bratato.adform.fields.FormFieldFactory;
import se.bratato.gallery.GalleryAlbumActivity;
import se.bratato.models.AdImage;
import se.bratato.notify.Notification;
import se.bratato.notify.NotificationColor;
import se.bratato.resources.StringResources;
import se.bratato.ui.PhotoFiles;
import se.bratato.ui.ViewUtils;
import se.bratato.lifecycle.LifecycleFragment;
import se.bratato.widget.LoadingButton;
import rx.functions.Action1;

public class MyResumePersonalFragment
  extends MyResumeFragment
{
  private final String logTag = "MyResumePersonalDetails";
  /**
   * Owning activity, cast once in onCreate; every later call assumes the fragment is hosted by
   * MyResumeActivity.
   */
  private MyResumeActivity activity;
  private View editViewContainer;
  private PostAdImageManager photoManager;
  private ImageView photo;
  private ImageView emptyPhoto;
  private ImageView editPhoto;
  private ImageView emptyEditPhoto;
  private ImageView deletePhotoButton;
  private LoadingButton addEditPhotoButton;
  private LoadingButton saveButton;
  private LinearLayout normalViewContainer;
  private GetJobSeekerProfile.Section section;
  private List<FormField> sectionFields;
  /**
   * File URI handed to the camera app in launchCamera and read back in onActivityResult; it stays
   * null if no cache file could be created.
   */
  private Uri cameraPhotoUri;
  /**
   * True only when onboarding is true and the server marks the section completed; it decides the
   * starting view, the menu mode, and whether back leaves edit mode.
   */
  private boolean sectionCompleted;
  /**
   * Profile image whose id is what submit sends as the section image id. Deleting a photo clears
   * the id, an upload sets it, and the fallback URI is kept for display.
   */
  private JobSeekerProfile.Image image;
  
  /**
   * Arguments may carry the boolean OnBoardingStatus; only an explicit false switches the screen
   * into the step-by-step flow.
   */
  public static MyResumePersonalFragment newInstance(Bundle args)
  {
    MyResumePersonalFragment fragment = new MyResumePersonalFragment();
    fragment.setArguments(args);
    return fragment;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    ScreenTracker.trackScreen("MyResumePersonalDetails");
    this.activity = ((MyResumeActivity)getActivity());
    // The manager is obtained for the account id of the loaded profile, so the profile must
    // already be loaded when the fragment is created.
    this.photoManager = PostAdImageManager.getInstance(this.activity.getProfile().getJobSeekerProfile().getAccount().getId(), true);
    // Every change to the manager's images redraws the photo views; the subscription ends on the
    // DESTROY event and errors go to ErrorHandler.
    bindUntilEvent(LifecycleFragment.FragmentEvent.DESTROY, this.photoManager.observeChanges()).subscribe(new Action1()
    {
      @Override
      public void call(Object o)
      {
        // The raw Action1 delivers an Object, which is cast to Void before delegating.
        onChanged((Void)o);
      }
      
      public void onChanged(Void v)
      {
        MyResumePersonalFragment.this.refreshPhotos();
      }
    }, new ErrorHandler());
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    SnowplowTracker.trackPageView("MyResumePersonalDetails");
  }
  
  @Override
  public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    this.activity.setTitle(getString(R.string.my_resume_personal_details));
    boolean onboarding = true;
    Bundle arguments = getArguments();
    // The flag defaults to true when absent, so missing arguments behave like an explicit true.
    if ((arguments != null) && (!arguments.getBoolean("OnBoardingStatus", true))) {
      onboarding = false;
    }
    this.section = ((GetJobSeekerProfile.Section)this.activity.getProfile().getSectionMap().get("personal"));
    // Example: arguments with OnBoardingStatus=false give onboarding=false, so sectionCompleted is
    // false and the edit form is shown even when the server reports the section as done.
    this.sectionCompleted = ((onboarding) && (this.section.isCompleted()));
    this.image = this.activity.getProfile().getJobSeekerProfile().getImage();
    
    View view = inflater.inflate(R.layout.fragment_my_resume_personal_deatils, container, false);
    this.normalViewContainer = ((LinearLayout)view.findViewById(R.id.my_resume_personal_normal_view_container));
    this.editViewContainer = view.findViewById(R.id.my_resume_personal_edit_view_container);
    this.saveButton = ((LoadingButton)view.findViewById(R.id.my_resume_personal_save));
    
    // 0 and 8 are View.VISIBLE and View.GONE, so exactly one of the two containers is visible.
    this.normalViewContainer.setVisibility(this.sectionCompleted ? 0 : 8);
    this.editViewContainer.setVisibility(this.sectionCompleted ? 8 : 0);
    
    // The tag mirrors the button text so submit can tell Save from Continue by comparing it with
    // the string resource.
    this.saveButton.setTextResource(onboarding ? R.string.my_resume_save : R.string.my_resume_continue);
    this.saveButton.setTag(onboarding ? getString(R.string.my_resume_save) : getString(R.string.my_resume_continue));
    this.saveButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MyResumePersonalFragment.this.submit((String)v.getTag());
      }
    });
    // When onboarding is false, the activity shows its step header at step 0 for this section.
    if (onboarding)
    {
      this.activity.setOnBoardingVisible(false);
    }
    else
    {
      this.activity.setOnBoardingVisible(true);
      this.activity.setOnBoardingTitle(getString(R.string.my_resume_on_boarding_personal));
      this.activity.setOnBoardingStep(0);
    }
    TextView name = (TextView)this.normalViewContainer.findViewById(R.id.my_resume_personal_name);
    if (this.section.getName() != null)
    {
      name.setText(this.section.getName().getDescription());
    }
    TextView phoneNumber = (TextView)this.normalViewContainer.findViewById(R.id.my_resume_personal_phone_number);
    if (this.section.getNumberOrEmail() != null)
    {
      phoneNumber.setText(this.section.getNumberOrEmail().getDescription());
      // The contact row picks an email or phone icon from the field key.
      Drawable drawable = this.section.getNumberOrEmail().getFieldKey().equals("email") ? getResources().getDrawable(R.drawable.icon_email_green) : getResources().getDrawable(R.drawable.icon_phone_call);
      
      phoneNumber.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }
    
    this.emptyPhoto = ((ImageView)this.normalViewContainer.findViewById(R.id.my_resume_my_photo_empty));
    this.photo = ((ImageView)this.normalViewContainer.findViewById(R.id.my_resume_my_photo));
    // Each title and description pair is appended after the views already present in the read-only
    // container.
    for (GetJobSeekerProfile.FieldTitleDescription fieldTitleDescription : this.section.getFieldTitleDescriptions())
    {
      View child = inflater.inflate(R.layout.my_resume_normal_view_item, this.normalViewContainer, false);
      ((TextView)child.findViewById(R.id.my_resume_normal_view_item_title)).setText(fieldTitleDescription.getTitle());
      ((TextView)child.findViewById(R.id.my_resume_normal_view_item_value)).setText(fieldTitleDescription.getDescription());
      
      this.normalViewContainer.addView(child);
    }
    this.emptyEditPhoto = ((ImageView)this.editViewContainer.findViewById(R.id.my_resume_personal_edit_my_photo_empty));
    this.editPhoto = ((ImageView)this.editViewContainer.findViewById(R.id.my_resume_personal_edit_my_photo));
    this.deletePhotoButton = ((ImageView)this.editViewContainer.findViewById(R.id.my_resume_personal_delete_photo));
    this.addEditPhotoButton = ((LoadingButton)this.editViewContainer.findViewById(R.id.my_resume_personal_photo_add_edit));
    
    this.addEditPhotoButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        AddPhotoDialog.newInstance().show(MyResumePersonalFragment.this.activity.getSupportFragmentManager(), "add_photo");
      }
    });
    LinearLayout dynamicFieldsContainer = (LinearLayout)view.findViewById(R.id.my_resume_personal_edit_dynamic_fields_container);
    ((TextView)this.editViewContainer.findViewById(R.id.my_resume_personal_edit_title)).setText(this.section.getSectionTitle());
    // The same FormField list is used later by submit for both validation and building the request
    // properties.
    this.sectionFields = FormFieldFactory.createFields(this.section.getFields(), getContext());
    
    // One shared LayoutParams gives every spacer a width of 1 px and a height of gap_16.
    ViewGroup.LayoutParams separatorParams = new ViewGroup.LayoutParams(1, getResources().getDimensionPixelSize(R.dimen.gap_16));
    for (Validatable field : this.sectionFields)
    {
      View fieldView = field.getView();
      // A spacer is added only when the container already has children, so an initially empty
      // container with three fields ends up as field, spacer, field, spacer, field.
      if (dynamicFieldsContainer.getChildCount() != 0)
      {
        View separator = new View(getContext());
        separator.setLayoutParams(separatorParams);
        dynamicFieldsContainer.addView(separator);
      }
      dynamicFieldsContainer.addView(fieldView);
    }
    // An image counts as present if it has an uploaded id or a fallback URI. With an id it is
    // handed to the manager, whose change event draws it through refreshPhotos. With only a
    // fallback URI, Glide loads it directly. The delete button stays hidden here.
    if ((this.image != null) && ((this.image.getId() != null) || (this.image.getFallbackUri() != null)))
    {
      ViewUtils.setVisibility(0, new View[] { this.photo, this.editPhoto });
      ViewUtils.setVisibility(8, new View[] { this.emptyPhoto, this.emptyEditPhoto, this.deletePhotoButton });
      this.addEditPhotoButton.setTextResource(R.string.my_resume_change_photo);
      if (this.image.getId() != null) {
        this.photoManager.addImageUrl(this.image.getBaseUri(), this.image.getId());
      } else {
        Glide.with(getContext()).load(this.image.getFallbackUri()).into(this.photo);
        Glide.with(getContext()).load(this.image.getFallbackUri()).into(this.editPhoto);
      }
    }
    else
    {
      ViewUtils.setVisibility(0, new View[] { this.emptyPhoto, this.emptyEditPhoto });
      ViewUtils.setVisibility(8, new View[] { this.photo, this.editPhoto, this.deletePhotoButton });
      this.addEditPhotoButton.setTextResource(R.string.my_resume_upload_photo);
    }
    // Completed sections get the Edit menu item; others hide all menu items and rely on the
    // Save/Continue button.
    this.activity.setMenuMode(this.sectionCompleted ? MyResumeActivity.MenuMode.MENU_EDIT : MyResumeActivity.MenuMode.MENU_HIDE_ALL);
    return view;
  }
  
  /**
   * type is the save button's tag and selects whether the saved profile leads on to the education
   * step or back to this personal section.
   */
  private void submit(String type)
  {
    // Every field reports its errors into one deque; any error stops the submit with a generic
    // notification and nothing is sent.
    ArrayDeque<ValidationError> errors = new ArrayDeque<>();
    for (Validatable field : this.sectionFields) {
      field.collectErrors(errors);
    }
    if (errors.isEmpty())
    {
      // Fields returning a null property are left out of the request.
      List<Property> properties = new ArrayList<>();
      for (FormField field : this.sectionFields)
      {
        Property property = field.getProperty();
        if (property != null)
        {
          // The property is added before it is checked, but a failed check returns, so no request
          // is built from a partly valid form.
          properties.add(property);
          if (property.getKey().equals("phone_number"))
          {
            // An empty phone number passes; only a non-empty value must match the local number
            // regex from resources. A property under this key that is neither text nor contact
            // info skips the check.
            String phoneNumber = "";
            if ((property instanceof TextProperty)) {
              phoneNumber = ((TextProperty)property).getValue();
            } else if ((property instanceof ContactInfoProperty)) {
              phoneNumber = ((ContactInfoProperty)property).getValue();
            } else {
              continue;
            }
            if ((StringUtils.isNotEmpty((CharSequence)phoneNumber)) && (!phoneNumber.matches(StringResources.getString(R.string.local_phone_number_regex))))
            {
              new Notification(this.activity, NotificationColor.RED).setMessage(StringResources.getString(R.string.error_local_phone_number_swap));
              return;
            }
          }
          else if (property.getKey().equals("email"))
          {
            String email = ((TextProperty)property).getValue();
            if ((StringUtils.isNotEmpty((CharSequence)email)) && (!email.matches("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+")))
            {
              new Notification(this.activity, NotificationColor.RED).setMessage(StringResources.getString(R.string.error_email_not_valid));
              return;
            }
          }
          else if (property.getKey().equals("linked_in"))
          {
            // A non-empty LinkedIn value only needs to contain the domain text somewhere in it.
            String linkedIn = ((UrlProperty)property).getValue();
            if ((StringUtils.isNotEmpty((CharSequence)linkedIn)) && (!linkedIn.contains("linkedin.com")))
            {
              new Notification(this.activity, NotificationColor.RED).setMessage(StringResources.getString(R.string.error_url_linked_in));
              return;
            }
          }
        }
      }
      // The request section carries the existing section key, the collected properties, no
      // repetition, and the current image id, which is null after a delete or when there is no
      // image.
      GetJobSeekerProfile.RequestSection section = new GetJobSeekerProfile.RequestSection();
      section.setSectionKey(this.section.getSectionKey());
      section.setProperties(properties);
      section.setRepeatable(false);
      section.setImageId(this.image != null ? this.image.getId() : null);
      
      JobSeekerProfileRequest request = this.activity.getProfile().getJobSeekerRequest(section);
      // Continue saves and targets the education fragment with OnBoardingStatus false, so that
      // step also runs in the step flow; Save uses the overload without arguments and targets this
      // personal fragment.
      if (type.equals(getString(R.string.my_resume_continue)))
      {
        SnowplowTracker.trackTapEvent("MyResumePersonalDetails", "Continue", "MyResume", AccountManager.INSTANCE.getAccountId());
        
        Bundle arguments = new Bundle();
        arguments.putBoolean("OnBoardingStatus", false);
        this.activity.saveProfile(request, MyResumeActivity.FragmentTarget.EDUCATION_FRAGMENT, arguments, this.saveButton);
      }
      else
      {
        SnowplowTracker.trackTapEvent("MyResumePersonalDetails", "Save", "MyResume", AccountManager.INSTANCE.getAccountId());
        this.activity.saveProfile(request, MyResumeActivity.FragmentTarget.PERSONAL_FRAGMENT, this.saveButton);
      }
    }
    else
    {
      new Notification(getActivity()).setMessageRes(R.string.default_notification_incorrect_information);
    }
  }
  
  @Override
  public void onMenuAction(MyResumeActivity.MenuMode menuMode)
  {
    // MENU_APPLY submits as if the save button were pressed, using its tag. MENU_EDIT switches to
    // the form and swaps the menu to Apply. Other modes do nothing.
    switch (menuMode)
    {
    case MENU_APPLY: 
      submit((String)this.saveButton.getTag());
      break;
    case MENU_EDIT: 
      SnowplowTracker.trackTapEvent("MyResumePersonalDetails", "Edit", "MyResume", AccountManager.INSTANCE.getAccountId());
      this.editViewContainer.setVisibility(0);
      this.normalViewContainer.setVisibility(8);
      this.activity.setMenuMode(MyResumeActivity.MenuMode.MENU_APPLY);
    }
  }
  
  @Override
  public boolean onBackPressed()
  {
    boolean hold = false;
    // Back returns to the read-only view only for a completed section that is in edit mode;
    // otherwise the base class decides whether the press is consumed.
    if ((this.sectionCompleted) && (this.editViewContainer.getVisibility() == 0))
    {
      hold = true;
      this.editViewContainer.setVisibility(8);
      this.normalViewContainer.setVisibility(0);
      this.activity.setMenuMode(MyResumeActivity.MenuMode.MENU_EDIT);
    }
    else
    {
      hold = super.onBackPressed();
    }
    return hold;
  }
  
  private void refreshPhotos()
  {
    // Only the first manager image is shown, since the section holds a single photo.
    List<AdImage> images = this.photoManager.getImages();
    if (images.size() > 0)
    {
      final AdImage image = images.get(0);
      ViewUtils.setVisibility(0, new View[] { this.photo, this.editPhoto, this.deletePhotoButton });
      ViewUtils.setVisibility(8, new View[] { this.emptyPhoto, this.emptyEditPhoto });
      this.addEditPhotoButton.setTextResource(R.string.my_resume_change_photo);
      // The listener captures this image, so a click removes that exact entry from the manager and
      // clears the profile image id, and submit then sends no image id.
      this.deletePhotoButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          MyResumePersonalFragment.this.photoManager.removeImage(image);
          if (MyResumePersonalFragment.this.image != null) {
            MyResumePersonalFragment.this.image.setId(null);
          }
        }
      });
      Glide.with(getContext()).load(image.getUri()).fitCenter().into(this.photo);
      Glide.with(getContext()).load(image.getUri()).fitCenter().into(this.editPhoto);
    }
    else if ((this.image != null) && (this.image.getFallbackUri() != null))
    {
      ViewUtils.setVisibility(0, new View[] { this.photo, this.editPhoto });
      ViewUtils.setVisibility(8, new View[] { this.emptyPhoto, this.emptyEditPhoto, this.deletePhotoButton });
      this.addEditPhotoButton.setTextResource(R.string.my_resume_change_photo);
      Glide.with(getContext()).load(this.image.getFallbackUri()).into(this.photo);
      Glide.with(getContext()).load(this.image.getFallbackUri()).into(this.editPhoto);
    }
    else
    {
      ViewUtils.setVisibility(0, new View[] { this.emptyPhoto, this.emptyEditPhoto });
      ViewUtils.setVisibility(8, new View[] { this.photo, this.editPhoto, this.deletePhotoButton });
      this.addEditPhotoButton.setTextResource(R.string.my_resume_upload_photo);
    }
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // -1 is Activity.RESULT_OK, so cancelled results are ignored. Request code 0 is the camera and
    // 1 is the gallery picker.
    if (resultCode == -1) {
      switch (requestCode)
      {
      case 0: 
        if (this.cameraPhotoUri != null)
        {
          // The captured file is announced to the media scanner before it is queued for upload.
          notifyMediaScanner();
          AdImage adImage = new AdImage(this.cameraPhotoUri.toString());
          
          // Existing images are removed first so that the manager holds only the new photo.
          removeAdImages();
          
          // Save stays disabled and the photo button shows loading until the upload callback in
          // uploadImages resets them.
          this.saveButton.setEnabled(false);
          this.addEditPhotoButton.setLoading(true);
          this.photoManager.uploadImage(adImage);
          uploadImages();
        }
        else
        {
          new Notification(BratatoApplication.appContext).setMessageRes(R.string.photo_upload_notification_error_file_not_created);
        }
        break;
      case 1: 
        List<String> imagesLocation = data.getStringArrayListExtra("imagesPath");
        for (String location : imagesLocation)
        {
          removeAdImages();
          
          this.saveButton.setEnabled(false);
          this.addEditPhotoButton.setLoading(true);
          this.photoManager.uploadImage(new AdImage("file://" + location));
          uploadImages();
        }
        break;
      }
    }
  }
  
  private void removeAdImages()
  {
    // Iterates over a copy because removeImage changes the manager's list.
    for (AdImage adImage : new ArrayList<>(this.photoManager.getImages())) {
      this.photoManager.removeImage(adImage);
    }
  }
  
  private void uploadImages()
  {
    // When the upload finishes, the first returned id becomes the profile image id and an empty
    // list clears it. A missing Image is created first so that submit can read the id.
    this.photoManager.uploadAll().subscribe(new Action1()
    {
      @Override
      public void call(Object o)
      {
        onUploaded((List<String>)o);
      }
      
      public void onUploaded(List<String> uuIds)
      {
        MyResumePersonalFragment.this.saveButton.setEnabled(true);
        MyResumePersonalFragment.this.addEditPhotoButton.setLoading(false);
        if (MyResumePersonalFragment.this.image == null) {
          MyResumePersonalFragment.this.image = new JobSeekerProfile.Image();
        }
        if (uuIds.size() > 0) {
          MyResumePersonalFragment.this.image.setId(uuIds.get(0));
        } else {
          MyResumePersonalFragment.this.image.setId(null);
        }
      }
    }, new ErrorHandler());
  }
  
  @Override
  public void onDialogButton(DialogInterface dialog, int which)
  {
    // Request codes: 104 asks for storage write access (camera), 103 for read access (gallery)
    switch (which)
    {
    case R.id.btn_take_photo: 
      // On API 23 and above without the permission, access is requested and the dialog is closed;
      // the camera opens later from onRequestPermissionsResult. 0 is PERMISSION_GRANTED.
      if ((Build.VERSION.SDK_INT >= 23) && (ContextCompat.checkSelfPermission(this.activity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0))
      {
        ActivityCompat.requestPermissions(this.activity, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 104);
        dialog.dismiss();
      }
      else
      {
        launchCamera();
        dialog.dismiss();
      }
      break;
    case R.id.btn_choose_from_gallery: 
      // The gallery follows the same pattern with read access, and is opened later from
      // onRequestPermissionsResult when the permission is granted.
      if ((Build.VERSION.SDK_INT >= 23) && (ContextCompat.checkSelfPermission(this.activity, "android.permission.READ_EXTERNAL_STORAGE") != 0))
      {
        ActivityCompat.requestPermissions(this.activity, new String[] { "android.permission.READ_EXTERNAL_STORAGE" }, 103);
        dialog.dismiss();
      }
      else
      {
        openGallery();
        dialog.dismiss();
      }
      break;
    }
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // The request code picks the action, and only a granted first result opens the gallery or
    // camera; a denial or an empty result does nothing.
    if (requestCode == 103)
    {
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        openGallery();
      }
    }
    else if ((requestCode == 104) && 
      (grantResults.length > 0) && (grantResults[0] == 0)) {
      launchCamera();
    }
  }
  
  private void launchCamera()
  {
    // When no cache file can be created, the camera is not launched and an error notification is
    // shown.
    File photoFile = PhotoFiles.INSTANCE.newCacheFile();
    if (photoFile == null)
    {
      new Notification(BratatoApplication.appContext).setMessageRes(R.string.photo_upload_notification_error_file_not_created);
    }
    else
    {
      this.cameraPhotoUri = Uri.fromFile(photoFile);
      Intent photoIntent = new Intent("android.media.action.IMAGE_CAPTURE");
      // The output extra makes the camera write the full image to that file, which
      // onActivityResult then reads through cameraPhotoUri.
      photoIntent.putExtra("output", this.cameraPhotoUri);
      startActivityForResult(photoIntent, 0);
    }
  }
  
  private void notifyMediaScanner()
  {
    Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
    mediaScanIntent.setData(this.cameraPhotoUri);
    this.activity.sendBroadcast(mediaScanIntent);
  }
  
  private void openGallery()
  {
    // Request code 1 matches the gallery branch in onActivityResult, which reads the imagesPath
    // list from the result.
    Intent photoPickerIntent = GalleryAlbumActivity.createIntent(this.activity, 1);
    startActivityForResult(photoPickerIntent, 1);
  }
}
