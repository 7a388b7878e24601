/*
 * Drives a two-level selection in which choosing a parent option loads the matching child options
 * from the server. Both choices are reported as one tree property. The constructor fills both
 * lists from the initial form field, restores saved selections and then attaches listeners. A
 * parent change clears the child list and requests a fresh form for the post or edit flow, and
 * only the reply to the newest request refills the children. The shared counter childFormRequest
 * ties each reply to the selection that started it, and collectErrors and getProperty read the
 * current selections of both lists.
 */
package se.bratato.adform.fields;

import android.content.Context;
import android.view.View;

import com.efritin.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import se.bratato.api.ApiWrapper;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.http.HttpResponse;
import se.bratato.api.models.AdType;
import se.bratato.api.models.request.property.Property;
import se.bratato.api.models.request.property.TreeProperty;
import se.bratato.api.models.response.AdForm;
import se.bratato.api.models.response.AdFormField;
import se.bratato.api.models.response.AdFormFieldTree;
import se.bratato.api.models.response.EditAdForm;
import se.bratato.api.models.response.PostAdForm;
import se.bratato.form.ValidationError;
import se.bratato.validation.SelectionRequiredValidator;
import se.bratato.validation.Validator;
import se.bratato.widget.adform.ParentChildFieldView;
import se.bratato.widget.fieldview.BaseFieldView;
import se.bratato.widget.multiview.MultiView;

public class TreeField implements FormField<View> {
    private final ParentChildFieldView formView;
    /**
     * Fixed at construction. When false, collectErrors adds no errors at all.
     */
    private final boolean required;
    /**
     * Each list holds one selection-required validator when the field is required and is empty
     * otherwise.
     */
    private final List<Validator> requiredParentValidators;
    private final List<Validator> requiredChildValidators;
    private final BaseFieldView<MultiView> parentView;
    private final BaseFieldView<MultiView> childView;
    private final String parentKey;
    private final String childKey;
    /**
     * Incremented on every parent selection change and on hint selection. A reply is applied only
     * if the number it captured still equals this value.
     */
    private int childFormRequest;

    @Override
    public View getView() {
        return getFormView();
    }

    /**
     * categoryId, subCategoryId and adType are used only by the post-flow request. A non-null
     * editAdId switches parent changes to the edit-form request instead.
     */
    public TreeField(Context ctx, final AdFormFieldTree adFormField, final int categoryId, final int subCategoryId, final AdType adType, final String editAdId) {
        requiredParentValidators = new ArrayList<Validator>();
        requiredChildValidators = new ArrayList<Validator>();

        parentKey = adFormField.getKey();
        childKey = adFormField.getChildKey();
        formView = new ParentChildFieldView(ctx);
        parentView = formView.getParentMultiView();
        childView = formView.getChildMultiView();

        // Configure required mark
        required = adFormField.isRequired();

        // Set content description
        parentView.setContentDescription(parentKey);
        childView.setContentDescription(childKey);

        // Configure labels
        final StringBuilder parentLabelBuilder = new StringBuilder(adFormField.getLabel());
        final StringBuilder childLabelBuilder = new StringBuilder(adFormField.getChildLabel());

        // Required fields get a validator on both levels, so a chosen parent without a chosen
        // child still fails. Optional fields instead add the optional word to both labels.
        if (required) {
            //required
            requiredParentValidators.add(new SelectionRequiredValidator(ctx.getString(R.string.error_type_0)));
            requiredChildValidators.add(new SelectionRequiredValidator(ctx.getString(R.string.error_type_0)));
        } else {
            //optional
            parentLabelBuilder.append(" ").append(ctx.getString(R.string.post_edit_ad_form_optional));
            childLabelBuilder.append(" ").append(ctx.getString(R.string.post_edit_ad_form_optional));
        }

        // Set hints/labels
        parentView.setLabel(parentLabelBuilder.toString());
        childView.setLabel(childLabelBuilder.toString());

        // The child list starts disabled. populateChildOptions re-enables it only when the field
        // carries child values, so with no parent chosen the child list stays locked.
        formView.setEnableChildView(false);

        populateParentOptions(adFormField);

        populateChildOptions(adFormField);

        // Set tooltip
        if (adFormField.hasTooltip()) {
            parentView.setTooltip(adFormField.getTooltip());
        }

        if (adFormField.hasChildToolTip()) {
           childView.setTooltip(adFormField.getChildTooltip());
        }

        // Restores a saved parent by comparing each option value with the saved one; if several
        // match, the last one stays selected. This runs before the listeners below are attached,
        // so it triggers no child reset and no request.
        if (adFormField.getData() != null) {
            for (int i =0; i < parentView.getView().getCount(); i++) {
                if (adFormField.getData().getValue() != null && parentView.getView().getValueAt(i).equals(adFormField.getData().getValue())) {
                    parentView.getView().setSelected(i);
                }
            }
        }

        // The saved child is matched against the child options added from the initial field, so it
        // can only be restored when that field included child values.
        if (adFormField.getChildData() != null) {
            for (int i =0; i < childView.getView().getCount(); i++) {
                if (adFormField.getChildData().getValue() != null && childView.getView().getValueAt(i).equals(adFormField.getChildData().getValue())) {
                    childView.getView().setSelected(i);
                }
            }
        }

        // Handles a reloaded form. Only a field of type tree with this field's key supplies new
        // child options, and the reply's other fields are ignored.
        final rx.functions.Action1<Object> formHandler = new rx.functions.Action1<Object>() {
            @Override
            public void call(Object o) {
                handleForm((AdForm)o);
            }

            public void handleForm(final AdForm form) {
                for (AdFormField f : form.getFields()) {
                    if ("tree".equals(f.getType()) && adFormField.getKey().equals(f.getKey())) {
                        populateChildOptions((AdFormFieldTree)f);
                    }
                }
            }
        };

        parentView.getView().setOnSelectionChangedListener(new MultiView.SelectionChangedListener() {
            @Override
            public void onSelectionChanged() {
                // Clears the child selection and options before the request, so children of the
                // old parent never mix with the new parent's. The child view's enabled state is
                // left unchanged here.
                childView.getView().resetSelection();
                childView.getView().clearOptions();
                // Captures the new request number. Choosing parent A gives 1 and then choosing B
                // gives 2; if A's reply arrives afterwards it is dropped because 1 no longer
                // equals 2.
                final int request = ++childFormRequest;
                if (editAdId == null) {
                    // The post flow asks for the form by category, subcategory, ad type, this
                    // field's key and the newly selected parent key. It then unwraps the form from
                    // the PostAdForm model.
                    ApiWrapper.getPostAdForm(categoryId, subCategoryId, adType, adFormField.getKey(), parentView.getView().getSelectedKey())
                            .map(new rx.functions.Func1<Object, AdForm>() {
                                @Override
                                public AdForm call(Object response) {
                                    return toAdForm((HttpResponse) response);
                                }

                                public AdForm toAdForm(final HttpResponse response) {
                                    return response.getModel(PostAdForm.class).getAdForm();
                                }
                            })
                            .subscribe(latestOnly(request, formHandler), new ErrorHandler());
                } else {
                    // The edit flow asks by ad id instead and unwraps the EditAdForm model. Both
                    // branches pass the result to the same handler through latestOnly.
                    ApiWrapper.getEditAdForm(editAdId, adFormField.getKey(), parentView.getView().getSelectedKey())
                            .map(new rx.functions.Func1<Object, AdForm>() {
                                @Override
                                public AdForm call(Object response) {
                                    return toAdForm((HttpResponse) response);
                                }

                                public AdForm toAdForm(final HttpResponse response) {
                                    return response.getModel(EditAdForm.class).getAdForm();
                                }
                            })
                            .subscribe(latestOnly(request, formHandler), new ErrorHandler());
                }
            }
        });

        // Returning to the hint bumps the counter so any reply still in flight is ignored. It then
        // clears and disables the child list because no parent is chosen.
        parentView.getView().setHintSelectedListener(new MultiView.HintSelectedListener() {
            @Override
            public void onHintSelected() {
                childFormRequest++;
                childView.getView().resetSelection();
                childView.getView().clearOptions();
                formView.setEnableChildView(false);
            }
        });
    }

    @Override
    public void setValuesListener(ValuesCallback valuesListener) {
    }

    @Override
    public void setState(int state) {}

    @Override
    public String getKey() {
        // The field is identified by the parent key only. The child key travels inside the
        // property.
        return parentKey;
    }

    public ParentChildFieldView getFormView() {
        return formView;
    }

    @Override
    public void collectErrors(final Queue<ValidationError> validationErrors) {
        // Unlike the text fields, every failing validator is queued, so a required tree with
        // nothing chosen yields two errors, one per list.
        if (required) {
            // Test parent values
            for (Validator v : requiredParentValidators) {
                if (!v.validate(parentView)) {
                    validationErrors.add(new ValidationError(parentView, v.getErrorMessage()));
                }
            }
            // Test child values
            for (Validator v : requiredChildValidators) {
                if (!v.validate(childView)) {
                    validationErrors.add(new ValidationError(childView, v.getErrorMessage()));
                }
            }
        }
    }

    @Override
    public Property getProperty() {
        // Without a selected parent key the field contributes no property.
        final String key = parentView.getView().getSelectedKey();
        if (key == null) {
            return null;
        }

        final String childKey = childView.getView().getSelectedKey();
        // The property is keyed by the parent key and carries the parent pair. The child part is
        // null when no child is selected, for example when the chosen parent has no child options.
        return new TreeProperty(parentKey, new TreeProperty.Parent(parentKey, key),
                (childKey != null ? new TreeProperty.Child(this.childKey, childKey) : null)
        );

    }

    /**
     * Appends options to whatever the list already holds, which is why the selection listener
     * clears the list before reloading. It never disables the view, so a reply without child
     * values leaves the enabled state as it was.
     */
    private void populateChildOptions(final AdFormFieldTree adFormField) {
        if (adFormField.hasChildValues()) {
            formView.setEnableChildView(true);

            for (AdFormFieldTree.Value value : adFormField.getChildValues()) {
                childView.getView().addOption(value.getKey(), value.getLabel());
            }
        }
    }

    /**
     * Wraps a handler so that it runs only if request still equals childFormRequest at the moment
     * the reply arrives.
     */
    private rx.functions.Action1<Object> latestOnly(final int request, final rx.functions.Action1<Object> handler) {
        return new rx.functions.Action1<Object>() {
            @Override
            public void call(Object o) {
                if (request == childFormRequest) {
                    handler.call(o);
                }
            }
        };
    }

    private void populateParentOptions(final AdFormFieldTree adFormField) {
        // A null or empty values array leaves the parent list with no options.
        if (adFormField.getValues() != null && adFormField.getValues().length > 0) {
            for (AdFormFieldTree.Value value : adFormField.getValues()) {
                parentView.getView().addOption(value.getKey(), value.getLabel());
            }
        }
    }
}
