/*
 * Presents a location picker field that opens a separate location activity when tapped and
 * receives the chosen location id through an observable. Each tap subscribes to the activity's
 * selection stream and then starts the activity; the first result the subscription receives
 * unsubscribes it and, when non-null, is written into the view. The constructor sets the label,
 * optional suffix, tooltip and any prefilled location, and adds a location-required validator only
 * for required fields. getProperty turns the selected location's id into a location property under
 * the field key.
 */
package se.bratato.adform.fields;

import android.content.Context;
import android.view.View;

import com.efritin.R;

import rx.functions.Action1;
import rx.Subscription;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import se.bratato.activity.filter.LocationActivity;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.models.request.property.LocationProperty;
import se.bratato.api.models.request.property.Property;
import se.bratato.api.models.response.AdFormFieldLocation;
import se.bratato.ads.query.AdFilter;
import se.bratato.form.ValidationError;
import se.bratato.validation.LocationRequiredValidator;
import se.bratato.validation.Validator;
import se.bratato.resources.StringResources;
import se.bratato.widget.adform.LocationFieldView;
import se.bratato.widget.fieldview.BaseFieldView;
import se.bratato.widget.fieldview.LocationViewFieldView;

public class LocationField implements FormField {

    private final LocationFieldView view;
    private final BaseFieldView<LocationFieldView> fieldView;
    private final List<Validator<BaseFieldView<LocationFieldView>>> validators = new ArrayList<>();
    private final String key;

    /**
     * Holds the subscription of the latest tap; it is replaced on every click and read inside the
     * callback so that callback can unsubscribe itself.
     */
    private Subscription subscription;

    @Override
    public View getView() {
        return getFieldView();
    }

    public LocationField(final Context context, final AdFormFieldLocation field) {
        key = field.getKey();

        fieldView = new LocationViewFieldView(context);
        fieldView.setContentDescription(key);
        view = fieldView.getView();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The callback unsubscribes on its first emission, so one tap updates the field at
                // most once even if the stream emits again later.
                subscription = LocationActivity.getSelectionObservable().subscribe(new Action1<Object>() {
                    @Override
                    public void call(final Object result) {
                        subscription.unsubscribe();
                        // A null result leaves the current location unchanged; a non-null result
                        // is cast to Integer and used as the new location id.
                        if (result != null) {
                            final int id = (Integer) result;
                            fieldView.getView().setLocation(id);
                        }
                    }
                }, new ErrorHandler());

                // The current location id, or null when nothing is chosen yet, is given to the
                // filter builder as its starting value, together with the localized location name
                // and the featured and active marks.
                context.startActivity(LocationActivity.createIntent(
                        context,
                        new AdFilter.Builder((fieldView.getView().getLocation() == null) ? null : Integer.valueOf(fieldView.getView().getLocation().getId()))
                                .withName(context.getString(R.string.location))
                                .markFeatured()
                                .markActive()
                                .build()));
            }
        });

        // Optional fields get no validator, so collectErrors adds nothing for them; only their
        // label gets the optional suffix.
        if (field.isRequired()) {
            fieldView.setLabel(field.getLabel());
            validators.add(new LocationRequiredValidator(StringResources.formatOptional(R.string.error_field_location_empty, "field", field.getLabel().toLowerCase())));
        } else {
            fieldView.setLabel(new StringBuilder(field.getLabel()).append(" ").append(context.getString(R.string.post_edit_ad_form_optional)).toString());
        }
        fieldView.setLabelShown(true, false);

        if (field.hasTooltip()) {
            fieldView.setTooltip(field.getTooltip());
        }

        // Clearing first means the view shows no location unless the ad data supplies one.
        view.clear();
        if (field.getData().getValue() != null) {
            view.setLocation(field.getData().getValue());
        }
    }

    public BaseFieldView<LocationFieldView> getFieldView() {
        return fieldView;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void collectErrors(final Queue errorQueue) {
        // Stops at the first failing validator, so at most one error is queued for this field.
        for (Validator<BaseFieldView<LocationFieldView>> validator : validators) {
            if (!validator.validate(fieldView)) {
                errorQueue.add(new ValidationError(fieldView, validator.getErrorMessage()));
                return;
            }
        }
    }

    @Override
    public Property getProperty() {
        // No selected location gives null, so the field is left out of the submitted properties.
        return fieldView.getView().getLocation() != null ? new LocationProperty(key, fieldView.getView().getLocation().getId()) : null;
    }

    @Override
    public void setValuesListener(final ValuesCallback listener) {

    }

    @Override
    public void setState(final int state) {
    }
}
