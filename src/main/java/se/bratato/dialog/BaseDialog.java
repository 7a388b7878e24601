/*
 * Builds a reusable dialog fragment whose content comes entirely from its argument Bundle.
 * newInstance or Builder.build packs the title, description, image, extra buttons and flags into
 * that Bundle. onCreateDialog reads the touch-outside flag, and createView reads the rest to show
 * or hide each part and inflate one button per DialogButton. createView stores the
 * finish-on-dismiss flag in a field so that onDismiss can act on it later.
 */
package se.bratato.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.efritin.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import se.bratato.fragment.base.BaseDialogWindowFragment;
import se.bratato.widget.BetterTextView;

/**
 * Generic dialog with an optional image, title, description, OK button and extra buttons.
 * Clicks on the extra buttons go to the listener from <code>createClickListener()</code>.
 */
public class BaseDialog extends BaseDialogWindowFragment {

    private static final String ARG_SHOW_IMG = "ARG_SHOW_IMG";
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_DESC = "ARG_DESC";
    private static final String ARG_SHOW_OK_BUTTON = "ARG_SHOW_OK_BUTTON";
    private boolean finishActivityOnDismiss;

    /**
     * Serializable so that a list of these can be stored in the argument Bundle with
     * putSerializable and rebuilt after the fragment is recreated.
     */
    static class DialogButton implements Serializable {
        public final int id;
        public final CharSequence text;

        public DialogButton(final int id, final CharSequence text) {
            this.id = id;
            this.text = text;
        }
    }

    public static BaseDialog newInstance(final CharSequence title,
                                         final CharSequence desc,
                                         final ArrayList<DialogButton> buttons,
                                         final boolean showOkButton,
                                         final int imgRes,
                                         final boolean cancelOnTouchOutside,
                                         final boolean finishActivityOnDismiss) {

        final Bundle b = new Bundle();
        b.putCharSequence(ARG_TITLE, title);
        b.putCharSequence(ARG_DESC, desc);
        // An ArrayList is Serializable, so the list goes into the Bundle as it is. It is read back
        // under the same "buttons" key in createView.
        b.putSerializable("buttons", buttons);
        b.putInt(ARG_SHOW_IMG, imgRes);
        b.putBoolean(ARG_SHOW_OK_BUTTON, showOkButton);
        b.putBoolean("cancel_on_touch_outside", cancelOnTouchOutside);
        b.putBoolean("finish_activity_on_dismiss", finishActivityOnDismiss);

        final BaseDialog baseDialog = new BaseDialog();
        baseDialog.setArguments(b);
        return baseDialog;
    }

    @Override
    public Dialog onCreateDialog(final Bundle onSaveInstanceState) {
        final Dialog dialog = super.onCreateDialog(onSaveInstanceState);
        // When the argument is missing, the dialog can be cancelled by a touch outside it.
        dialog.setCanceledOnTouchOutside(getArguments().getBoolean("cancel_on_touch_outside", true));
        return dialog;
    }

    @Override
    public View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.dialog_base, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final ImageView imageView = (ImageView) root.findViewById(R.id.base_dialog_image);
        final int imgRes = getArgs().getInt(ARG_SHOW_IMG, 0);
        // 0 is the default when the argument is missing and means no image. Any positive resource
        // id makes the image visible; otherwise the view keeps the visibility set in the layout.
        if (imgRes > 0) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(imgRes);
        }

        final TextView titleTextView = (TextView) root.findViewById(R.id.base_dialog_title);
        final CharSequence title = getArgs().getCharSequence(ARG_TITLE);
        // A null or empty title makes the view GONE, so it takes no space. The description below
        // follows the same rule.
        if (TextUtils.isEmpty(title)) {
            titleTextView.setVisibility(View.GONE);
        } else {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(title);
        }

        final TextView descTextView = (TextView) root.findViewById(R.id.base_dialog_description);
        final CharSequence desc = getArgs().getCharSequence(ARG_DESC);
        if (TextUtils.isEmpty(desc)) {
            descTextView.setVisibility(View.GONE);
        } else {
            descTextView.setVisibility(View.VISIBLE);
            descTextView.setText(desc);
        }

        // The OK button is shown and wired only when the flag is set; otherwise it keeps the
        // layout's visibility and gets no listener.
        if (getArgs().getBoolean(ARG_SHOW_OK_BUTTON, false)) {
            final View okBtn = root.findViewById(R.id.base_dialog_ok);
            okBtn.setVisibility(View.VISIBLE);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    dismiss();
                }
            });
        }

        // This is an unchecked cast back from the Bundle. The result is null when no list was
        // stored, and the loop below is then skipped.
        final List<DialogButton> buttons = (List<DialogButton>) getArgs().getSerializable("buttons");
        final ViewGroup buttonsContainer = (ViewGroup) root.findViewById(R.id.base_dialog_buttons);
        final int buttonMargin = inflater.getContext().getResources().getDimensionPixelSize(R.dimen.dialog_padding_medium);

        // One listener object is attached to every extra button. Each button gets its DialogButton
        // id as its view id, and that id is what tells the clicks apart.
        final View.OnClickListener onClickListener = createClickListener();

        if (buttons != null && !buttons.isEmpty()) {
            for (final DialogButton dialogButton : buttons) {
                // Inflating with the container as parent but not attaching gives the button layout
                // params from that container. The cast to LinearLayout.LayoutParams below depends
                // on this. Buttons are added in list order, and each gets the same top margin in
                // pixels.
                final BetterTextView btn = (BetterTextView) inflater.inflate(R.layout.btn_dialog, buttonsContainer, false);
                btn.setText(dialogButton.text);
                btn.setId(dialogButton.id);
                btn.setOnClickListener(onClickListener);

                final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn.getLayoutParams();
                params.topMargin = buttonMargin;
                buttonsContainer.addView(btn);
            }
        }

        // The flag is read at the end of view creation. If onDismiss runs before this point, the
        // field is still false and the activity is not finished.
        finishActivityOnDismiss = getArgs().getBoolean("finish_activity_on_dismiss");
        return root;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        if (finishActivityOnDismiss) {
            // The host activity is finished before the base dismissal handling runs.
            getActivity().finish();
        }
        super.onDismiss(dialog);
    }

    /**
     * Use for convenience building of the BaseDialog fragment.
     */
    public static class Builder {
        /**
         * Defaults apply when a setter is not called: no image (0), no title or description, and
         * cancellable by a touch outside.
         */
        private final ArrayList<DialogButton> buttons = new ArrayList<DialogButton>();
        private CharSequence title;
        private CharSequence description;
        private int imageResId = 0;
        private boolean cancelOnTouchOutside = true;
        private boolean showOkButton;
        private boolean finishActivityOnDismiss;

        public Builder setTitle(final CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setImageResId(final int imageResId) {
            this.imageResId = imageResId;
            return this;
        }

        public Builder setDescription(final CharSequence description) {
            this.description = description;
            return this;
        }

        /**
         * Buttons keep the order of addButton calls. Ids are not checked for duplicates, so two
         * buttons can end up with the same view id.
         */
        public Builder addButton(final int buttonId, final CharSequence buttonText) {
            buttons.add(new DialogButton(buttonId, buttonText));
            return this;
        }

        public Builder setCancelOnTouchOutside(final boolean cancel) {
            cancelOnTouchOutside = cancel;
            return this;
        }

        public BaseDialog build() {
            // The Builder hands its own list to newInstance, which stores it in the arguments.
            return newInstance(title, description, buttons, showOkButton, imageResId, cancelOnTouchOutside, finishActivityOnDismiss);
        }
    }
}
