/*
 * Serves list items as pages of a ViewPager or a VerticalViewPager, and subclasses build each page
 * in createView. instantiateItem gives createView a view taken from a queue of removed pages, or
 * null when the queue is empty, and adds the result to the container. destroyItem removes the page
 * and queues it when recycleEnabled is set. Each page's key is the view itself.
 */
package se.bratato.adlist;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.VerticalViewPager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public abstract class RecyclingPagerAdapter<T> extends PagerAdapter {

    private final Queue<View> recycledViews = new LinkedList<View>();

    /**
     * Held by reference; after changing it, callers must call notifyDataSetChanged so the pager
     * updates its count.
     */
    private List<T> items;
    private LayoutInflater inflater;

    private boolean recycleEnabled = false;

    public RecyclingPagerAdapter(Context context, List<T> items) {
        init(context, items);
    }

    private void init(Context context, List<T> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public Object instantiateItem(View container, int position)  {
        final View view = createView(position, recycledViews.poll());
        // Any container that is not a ViewPager is cast to VerticalViewPager.
        if (container instanceof ViewPager) {
            ((ViewPager) container).addView(view, 0, view.getLayoutParams());
        } else {
            ((VerticalViewPager) container).addView(view, 0, view.getLayoutParams());
        }

        return view;
    }

    protected View inflateView(int id) {
        // Inflated without a parent; the page is attached later in instantiateItem.
        return inflater.inflate(id, null);
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public void destroyItem(View container, int position, Object view) {
        if (recycleEnabled)
            recycledViews.add((View) view);
        if (container instanceof ViewPager)
            ((ViewPager) container).removeView((View) view);
        else
            ((VerticalViewPager) container).removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object key) {
        return view == key;
    }

    @Override
    public void finishUpdate(View container) {

    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    @Override
    public Parcelable saveState() {
        // No pager state is saved, and restoreState ignores what it receives.
        return null;
    }

    @Override
    public void startUpdate(View container) {
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public abstract View createView(int position, View convertView);
}
