/*
 * Pairs a ViewPager of empty placeholder pages with a TabStrip, so the tabs act as a selector over
 * a list of arbitrary items. The items, the optional label and icon providers and the selection
 * listener live in this view. The pager adapter reads them to build tab titles and icons, and
 * refreshAdapter redraws after a change. The TabStrip is found by id on the first measure pass and
 * wired to the pager. From then on, page selections are reported to the ItemSelectedListener, and
 * setCurrentItem calls made in code also move the strip's selection. Items can also come from
 * android:entries and android:entryValues in XML.
 */
package se.bratato.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.astuetz.PagerSlidingTabStrip;
import com.efritin.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TabbedPagerView extends FrameLayout {

    private final List<Object> items = new ArrayList<Object>();

    private ViewPager viewPager;
    private TabStrip tabStrip;
    private LabelProvider<Object> labelProvider;
    private IconProvider<Object> iconProvider;

    private ItemSelectedListener<Object> itemSelectedListener;

    public TabbedPagerView(final Context context) {
        super(context);
        init(null, 0);
    }

    public TabbedPagerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public TabbedPagerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(final AttributeSet attrs, final int defStyle) {
        // Anonymous subclass, so that selection changes made through setCurrentItem also reach the
        // tab strip, which stays null until the first measure pass.
        viewPager = new ViewPager(getContext()) {
            @Override
            public void setCurrentItem(final int item) {
                super.setCurrentItem(item);
                if (tabStrip != null) {
                    tabStrip.setSelection(item);
                }
            }

            @Override
            public void setCurrentItem(final int item, final boolean smoothScroll) {
                super.setCurrentItem(item, smoothScroll);
                if (tabStrip != null) {
                    tabStrip.setSelection(item);
                }
            }
        };
        viewPager.setAdapter(new ItemPagerAdapter());

        addView(viewPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (attrs != null) {
            // Index 0 holds entries, used as tab labels, and index 1 holds entryValues, used as
            // items; the reads below rely on this array order.
            final TypedArray a = getContext().obtainStyledAttributes(attrs, //
                    new int[]{android.R.attr.entries, android.R.attr.entryValues});
            final CharSequence[] entries = a.getTextArray(0);
            final CharSequence[] values = a.getTextArray(1);
            a.recycle();
            // With both arrays, the values become the items and the entries their labels. With
            // only entries, the entries are the items and their toString serves as the label.
            if ((entries != null) && (values != null)) {
                setItemsWithLabels(Arrays.asList(values), Arrays.asList(entries));
            } else if (entries != null) {
                setItems(Arrays.asList(entries));
            }
        }

    }

    /**
     * Items are copied into this view's own list, so later changes to the caller's list are not
     * seen until setItems is called again.
     */
    public void setItems(final List<?> items) {
        this.items.clear();
        this.items.addAll(items);
        refreshAdapter();
    }

    public <T> void setItemsWithLabelProvider(final List<T> items, final LabelProvider<T> callback) {
        setItems(items);
        setLabelCallback(callback);
    }

    public void setItemsWithLabels(final List<?> items, final List<? extends CharSequence> labels) {
        setItemsWithLabelProvider(items, new LabelProvider() {

            @Override
            public CharSequence getLabel(final TabbedPagerView parent, final int position, final Object item) {
                // Labels are matched by index, and a position past either list gives null; for
                // example, 3 items with 2 labels gives null for the third tab.
                return ((position < TabbedPagerView.this.items.size()) && (position < labels.size())) ? labels.get(position) : null;
            }
        });
    }

    public void setOnItemSelectedListener(final ItemSelectedListener<?> listener) {
        // Unchecked cast: the listener receives items as Object, so its type parameter must match
        // the items passed to setItems.
        this.itemSelectedListener = (ItemSelectedListener<Object>) listener;
    }

    public void setLabelCallback(final LabelProvider<?> callback) {
        this.labelProvider = (LabelProvider<Object>) callback;
        refreshAdapter();
    }

    public void setIconCallback(final IconProvider<?> callback) {
        this.iconProvider = (IconProvider<Object>) callback;
        // The old adapter is detached before the swap; which adapter is installed decides whether
        // icon tabs are offered through PagerSlidingTabStrip.IconTabProvider.
        viewPager.setAdapter(null);
        if (iconProvider != null) {
            viewPager.setAdapter(new IconPagerAdapter());
        } else {
            viewPager.setAdapter(new ItemPagerAdapter());
        }
        refreshAdapter();
    }

    public int getSelectedPosition() {
        return viewPager.getCurrentItem();
    }

    public void setSelectedItem(final Object item) {
        int idx = items.indexOf(item);
        // Only items found in the list are selected; an unknown item leaves the selection
        // unchanged.
        if ((idx >= 0) && (idx < getCount())) {
            setSelectedPosition(idx);
        }
    }

    public void setSelectedPosition(final int position) {
        // Jumps without animation, and the overridden setCurrentItem also moves the tab strip.
        viewPager.setCurrentItem(position, false);
    }

    public Object getSelectedItem() {
        return getItem(getSelectedPosition());
    }

    public Object getItem(final int position) {
        // Returns null past the end, which covers the single placeholder page shown for an empty
        // list.
        return (position < getCount()) ? items.get(position) : null;
    }

    public int getCount() {
        return items.size();
    }

    /**
     * A child with id radio_tab_strip is tried first, then createTabStrip, which throws by
     * default. Setup runs once, because tabStrip stays non-null afterwards.
     */
    private TabStrip ensureTabStrip() {
        if (tabStrip == null) {
            tabStrip = (TabStrip) findViewById(R.id.radio_tab_strip);
            if (tabStrip == null) {
                tabStrip = createTabStrip();
            }
            setupTabStrip();
        }
        return tabStrip;
    }

    protected TabStrip createTabStrip() {
        throw new NullPointerException(getClass().getSimpleName() + " must contain a TabStrip with id " + getResources().getResourceEntryName(R.id.radio_tab_strip));
    }

    private void setupTabStrip() {
        tabStrip.setViewPager(viewPager);
        tabStrip.setOnPageChangeListener(new PageChangeListener());
        tabStrip.setAutoSelectEnabled(false);
        // Raised above the pager, which was added first and fills the whole frame.
        tabStrip.bringToFront();
        // Syncs the strip with the pager position and with this view's enabled state, which
        // setEnabled could not pass on while the strip was still null.
        tabStrip.setSelection(viewPager.getCurrentItem());
        tabStrip.setEnabled(isEnabled());
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Resolved during measure, after children declared in XML have been added, so a strip
        // placed inside this view in a layout can be found.
        ensureTabStrip();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void refreshAdapter() {
        viewPager.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void setEnabled(final boolean enabled) {
        if (tabStrip != null) {
            tabStrip.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    public interface LabelProvider<T> {

        CharSequence getLabel(TabbedPagerView parent, int position, T item);
    }

    public interface IconProvider<T> {

        int getIconRes(TabbedPagerView parent, int position, T item);
    }

    public interface ItemSelectedListener<T> {

        void onItemSelected(int position, T item);
    }

    private class ItemPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Reports at least one page so the pager is never empty; with no items and no label
            // provider, that page's title is empty.
            return Math.max(1, TabbedPagerView.this.getCount());
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // Pages are empty stubs that are never looked up, so every view matches.
            return true;
        }

        @Override
        public int getItemPosition(final Object object) {
            // POSITION_NONE makes notifyDataSetChanged rebuild every page, so refreshAdapter
            // always reflects the current items.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            final Object item = getItem(position);
            return (labelProvider != null) ? labelProvider.getLabel(TabbedPagerView.this, position, getItem(position)) : ((item == null) ? "" : item.toString());
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // Each page is an empty View, because the pager is used only to drive the tabs.
            View stub = new View(container.getContext());
            container.addView(stub);
            return stub;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((View) object);
        }

    }

    private class IconPagerAdapter extends ItemPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

        @Override
        public int getPageIconResId(final int position) {
            final Object item = getItem(position);
            // Without an icon provider, Integer items are used as icon resource ids, and any other
            // item gives 0.
            return (iconProvider != null) ? //
                    iconProvider.getIconRes(TabbedPagerView.this, position, getItem(position)) : ((item != null) && (item instanceof Integer)) ? //
                    ((Integer) item) : 0;

        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(final int position) {
            if (itemSelectedListener != null) {
                // Runs when the pager reports a newly selected page; on the placeholder page of an
                // empty list, the item is null.
                itemSelectedListener.onItemSelected(position, getItem(position));
            }
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
        }

    }
}
