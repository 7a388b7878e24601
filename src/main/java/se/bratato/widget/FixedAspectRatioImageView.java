/*
 * An ImageView whose measured size keeps a set width-to-height ratio, 4:3 unless the attributes
 * give another. The ratio is read once at construction, and onMeasure derives one side from the
 * other and passes both on as exact sizes.
 */
package se.bratato.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.efritin.R;

public class FixedAspectRatioImageView extends ImageView {

    private float aspectWidth;
    private float aspectHeight;
    private boolean fixedHeight;

    public FixedAspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readAspectRatio(context, attrs);
    }

    public FixedAspectRatioImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readAspectRatio(context, attrs);
    }

    public FixedAspectRatioImageView(final Context context) {
        super(context);
        readAspectRatio(context, null);
    }

    private void readAspectRatio(final Context context, final AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FixedAspectRatioImageView);
        aspectWidth = a.getFloat(R.styleable.FixedAspectRatioImageView_aspectWidth, 4.0F);
        aspectHeight = a.getFloat(R.styleable.FixedAspectRatioImageView_aspectHeight, 3.0F);
        fixedHeight = a.getBoolean(R.styleable.FixedAspectRatioImageView_fixedHeight, false);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Only the sizes are read and the spec modes are ignored, so an at-most or unspecified
        // limit is used as the size itself.
        float expectedWidth = MeasureSpec.getSize(widthMeasureSpec);
        float expectedHeight = MeasureSpec.getSize(heightMeasureSpec);

        // With fixedHeight the width follows the height; otherwise the height follows the width.
        // Example: width 400 at 4:3 gives 400 * 3 / 4 = 300 for the height, and the float is
        // truncated when cast to int.
        if (fixedHeight) {
            expectedWidth = expectedHeight * aspectWidth / aspectHeight;
        } else {
            expectedHeight = expectedWidth * aspectHeight / aspectWidth;
        }

        super.onMeasure(MeasureSpec.makeMeasureSpec((int) expectedWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) expectedHeight, MeasureSpec.EXACTLY));
    }
}
