/*
 * Drives a header fade for a scrolling view placed under an AppBarLayout in a CoordinatorLayout. b
 * accepts only an AppBarLayout as the dependency. Each time c runs, it turns the bar's offset into
 * a ratio, sets the alpha of four child views from it, and reports the rest of the collapse to a
 * ScrollProgressListener. setListener must be called before c first runs, because c calls the
 * listener without a null check.
 */
package se.bratato.activity.main.ui;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

import com.efritin.R;

import org.apache.commons.lang3.ObjectUtils;

public class SerpScrollingBehavior extends AppBarLayout.ScrollingViewBehavior {
    private ScrollProgressListener listener;

    public SerpScrollingBehavior() {}

    public SerpScrollingBehavior(Context context, AttributeSet attrs) {}

    public void setListener(ScrollProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        AppBarLayout appBarLayout = (AppBarLayout) dependency;
        int totalScrollRange = appBarLayout.getTotalScrollRange();
        // With a range of 100, y of 0 gives 1 and y of -40 gives 0.6. A zero range makes a float
        // 0/0, which is NaN; NaN fails every threshold below and leaves all alphas at 0.
        float ratio = (dependency.getY() + totalScrollRange) / totalScrollRange;
        float adRatio = 0f;
        float locationRatio = 0f;
        float categoryRatio = 0f;

        // Controls the alpha of ad
        if (ratio > 0.79f) {
            float difference = ratio - 0.79f;
            adRatio = ObjectUtils.min(1f, 5f * difference);
        }

        // Controls the alpha of search location
        if (ratio > 0.5f) {
            float difference = ratio - 0.5f;
            locationRatio = ObjectUtils.min(1f, 6f * difference);
        }

        // Controls the alpha of both search category and view container
        if (ratio > 0.2f) {
            float difference = ratio - 0.2f;
            categoryRatio = ObjectUtils.min(1f, 6f * difference);
        }

        appBarLayout.findViewById(R.id.search_ad).setAlpha(adRatio);
        appBarLayout.findViewById(R.id.search_location).setAlpha(locationRatio);
        appBarLayout.findViewById(R.id.search_category).setAlpha(categoryRatio);
        appBarLayout.findViewById(R.id.search_view_container).setAlpha(categoryRatio);
        // At ratio 0.6 the listener receives 0.4.
        listener.onScrollProgress(1 - ratio);
        return super.onDependentViewChanged(parent, child, dependency);
    }

    public interface ScrollProgressListener {
        void onScrollProgress(float progress);
    }
}
