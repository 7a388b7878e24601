/*
 * Feeds the ad image pager one AdDetailImageFragment per image id, all sharing the same base URI.
 */
package se.bratato.activity.addetail;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import se.bratato.api.models.response.SimpleAd;
import se.bratato.fragment.base.BaseFragment;

class AdImagePagerAdapter extends FragmentStatePagerAdapter {

    private final SimpleAd.Images images;

    AdImagePagerAdapter(final FragmentManager fragmentManager, final SimpleAd.Images images) {
        super(fragmentManager);
        this.images = images;
    }

    public BaseFragment createPage(int position) {
        // Only page 0 gets loadSerpFirst, so the first image shows the list-sized version while
        // its detail image loads.
        return AdDetailImageFragment.newInstance(position == 0, images.getBaseUri(), images.getIds().get(position), position);
    }

    @Override
    public Fragment getItem(int position) {
        return createPage(position);
    }

    @Override
    public int getCount() {
        return images.getIds().size();
    }

}
