/*
 * A title-less dialog with two buttons; each reports its choice to an optional listener and then
 * dismisses.
 */
package se.bratato.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.efritin.R;

import se.bratato.fragment.base.BaseDialogFragment;

public class LocationConsentDialog extends BaseDialogFragment {
  /**
   * Returns this for chaining. The listener lives only in this field and is null unless set, so
   * both handlers check it.
   */
  public LocationConsentDialog setListener(final LocationConsentListener listener) {
    this.listener = listener;
    return this;
  }

  private LocationConsentListener listener;

  @Override
  public View createView(final LayoutInflater inflater, final ViewGroup container,
                                 final Bundle savedInstanceState) {
    // Window features must be requested before the window's content is set, so this runs ahead of
    // inflation.
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    View view = inflater.inflate(R.layout.dialog_location_detection_consent, container, true);

    view.findViewById(R.id.location_detection_consent_open_settings).setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(final View v) {
                if (listener != null) {
                  listener.onOpenSettings();
                }
                dismiss();
              }
            }
    );

    view.findViewById(R.id.location_detection_consent_not_now).setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(final View v) {
                if (listener != null) {
                  listener.onNotNow();
                }
                dismiss();
              }
            }
    );
    return view;
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  public interface LocationConsentListener {
    void onOpenSettings();
    void onNotNow();
  }

}
