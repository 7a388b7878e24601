package se.bratato.adlist;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.VerticalViewPager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.z;
import android.view.LayoutInflater;
import android.view.View;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public abstract class RecyclingPagerAdapter<T> extends z {

    private final Queue<View> recycledViews = new LinkedList<View>();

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
    public Object a(View container, int position)  {
        final View view = createView(position, recycledViews.poll());
        if (container instanceof ViewPager) {
            ((ViewPager) container).addView(view, 0, view.getLayoutParams());
        } else {
            ((VerticalViewPager) container).addView(view, 0, view.getLayoutParams());
        }

        return view;
    }

    protected View inflateView(int id) {
        return inflater.inflate(id, null);
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int b() {
        return this.items.size();
    }

    @Override
    public void a(View container, int position, Object view) {
        if (recycleEnabled)
            recycledViews.add((View) view);
        if (container instanceof ViewPager)
            ((ViewPager) container).removeView((View) view);
        else
            ((VerticalViewPager) container).removeView((View) view);
    }

    @Override
    public boolean a(View view, Object key) {
        return view == key;
    }

    @Override
    public void b(View container) {

    }

    @Override
    public void a(Parcelable state, ClassLoader loader) {

    }

    @Override
    public Parcelable a() {
        return null;
    }

    @Override
    public void a(View container) {
    }

    @Override
    public void c() {
        super.c();
    }

    public abstract View createView(int position, View convertView);
}
