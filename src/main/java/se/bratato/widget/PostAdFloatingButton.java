package se.bratato.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.efritin.R;

public class PostAdFloatingButton extends BetterTextView {

    public PostAdFloatingButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PostAdFloatingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PostAdFloatingButton(Context context) {
        super(context);
    }

    /**
     * Changes the elevation and alpha of the button.
     *
     * @param shouldRaise if true, elevation is set to 0 (API > 19) and alpha to 0.8;
     *                    otherwise elevation is set to gap_12 (API > 19) and alpha to 1
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setRaised(boolean shouldRaise) {
        if(shouldRaise) {
            if(Build.VERSION.SDK_INT > 19) {
                this.setElevation(0f);
            }
            this.setAlpha(0.8f);
        } else {
            if(Build.VERSION.SDK_INT > 19) {
                this.setElevation(this.getResources().getDimension(R.dimen.gap_12));
            }
            this.setAlpha(1f);
        }
    }

}
