/*
 * Collects the job-application fields an ad still needs, shown inside AdDetailActivity before an
 * application is sent. newInstance serializes the field descriptions to JSON, and createView turns
 * them back into form field views. The submit button validates every field, checks phone and email
 * values, and hands the resulting properties to the activity. While the fragment is resumed the
 * activity's own content is hidden, and onStop shows it again.
 */
package se.bratato.activity.addetail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.efritin.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import se.bratato.api.models.request.property.Property;
import se.bratato.api.models.request.property.TextProperty;
import se.bratato.api.models.response.AdFormField;
import se.bratato.api.models.response.AdFormFieldDeserializer;
import se.bratato.form.ValidationError;
import se.bratato.form.field.Validatable;
import se.bratato.adform.fields.FormField;
import se.bratato.adform.fields.FormFieldFactory;
import se.bratato.fragment.base.BaseFragment;
import se.bratato.notify.Notification;
import se.bratato.notify.NotificationColor;
import se.bratato.resources.StringResources;
import se.bratato.widget.LoadingButton;
import org.apache.commons.lang3.StringUtils;

public class MissingJobAttributeFragment extends BaseFragment {

    private static final String ARGUMENT_FIELDS = "ArgumentFields";

    /**
     * Shared by newInstance and createView; the registered deserializer turns the stored JSON back
     * into AdFormField objects.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(AdFormField.class, new AdFormFieldDeserializer())
        .create();

    /**
     * Set in createView; onStop checks it for null before restoring the activity's content.
     */
    private AdDetailActivity activity;
    private List<FormField> fields;

    public static MissingJobAttributeFragment newInstance(List<AdFormField> missingFields) {
        MissingJobAttributeFragment fragment = new MissingJobAttributeFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARGUMENT_FIELDS, GSON.toJson(missingFields));
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.setContentVisible(false);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires that only AdDetailActivity hosts this fragment; any other host throws
        // ClassCastException.
        activity = (AdDetailActivity) getActivity();
        activity.setTitle(R.string.ad_detail_missing_attribute_title);

        final View view = inflater.inflate(R.layout.fragment_missing_job_attribute, container, false);

        view.findViewById(R.id.ad_detail_missing_attribute_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validate fields
                ArrayDeque<ValidationError> errors = new ArrayDeque<>();
                for (FormField field : fields) {
                    ((Validatable) field).collectErrors(errors);
                }
                if (errors.isEmpty()) {
                    List<Property> properties = new ArrayList<>();
                    for (FormField field : fields) {
                        Property property = field.getProperty();
                        // Fields without a value return null and are left out of the request.
                        if (property != null) {
                            properties.add(property);
                            // Phone and email get an extra format check here; the first bad value
                            // shows a red notification and returns without applying.
                            if (property.getKey().equals("phone_number")) {
                                String phoneNumber = ((TextProperty) property).getValue();
                                // A given phone number must match the local format.
                                if (StringUtils.isNotEmpty(phoneNumber)
                                        && !phoneNumber.matches(StringResources.getString(R.string.local_phone_number_regex))) {
                                    new Notification(activity, NotificationColor.RED)
                                            .setMessage(StringResources.getString(R.string.error_local_phone_number_swap));
                                    return;
                                }
                            } else {
                                if (property.getKey().equals("email")) {
                                    String emailAddress = ((TextProperty) property).getValue();
                                    if (StringUtils.isNotEmpty(emailAddress)) {
                                        if (!emailAddress.matches("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+")) {
                                            new Notification(activity, NotificationColor.RED)
                                                    .setMessage(StringResources.getString(R.string.error_email_not_valid));
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The click parameter shadows the layout view, so this casts the submit button
                    // itself, which must be a LoadingButton.
                    activity.applyWithProperties(properties, (LoadingButton) view);
                } else {
                    new Notification(getActivity()).setMessageRes(R.string.default_notification_incorrect_information);
                }
            }
        });

        // TypeToken keeps the list's element type, which a plain class literal would lose to
        // erasure.
        Type type = new TypeToken<List<AdFormField>>() {}.getType();
        List<AdFormField> missingFields = GSON.fromJson(getArguments().getString(ARGUMENT_FIELDS), type);
        fields = FormFieldFactory.createFields(missingFields, activity);

        LinearLayout container2 = (LinearLayout) view.findViewById(R.id.ad_detail_missing_field_container);
        // Increasing indexes place the fields at the top of the container in list order, ahead of
        // any children the layout already has.
        int index = 0;
        for (FormField field : fields) {
            container2.addView(field.getView(), index++);
        }

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (activity != null) {
            activity.setContentVisible(true);
        }
    }

}
