/*
 * Shows one ad image inside the ad detail pager: it sizes the image to a 4:3 box once its width is
 * known, then loads it with Glide. Arguments from newInstance carry the image base URI, id, pager
 * position and whether to show the list-sized image first, and createView reads them back. All
 * loading waits for a laid-out callback, because the height depends on the measured width. With
 * data saving on, nothing is fetched until the user taps the placeholder; otherwise an optional
 * list-sized image loads under the full detail image, which replaces it when ready, and taps go to
 * AdDetailActivity with the page position.
 */
package se.bratato.activity.addetail;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.efritin.R;

import se.bratato.account.SettingsManager;
import se.bratato.fragment.base.BaseFragment;
import se.bratato.imageurl.ImageUrlBuilder;
import se.bratato.imageurl.ImageUsage;
import se.bratato.ui.ViewUtils;

public class AdDetailImageFragment extends BaseFragment {

    private static final String ARGUMENT_LOAD_SERP_FIRST = "ARGUMENT_LOAD_SERP_FIRST";
    private static final String ARGUMENT_BASE_URI = "ARGUMENT_BASE_URI";
    private static final String ARGUMENT_ID = "ARGUMENT_ID";
    private static final String ARGUMENT_POSITION = "ARGUMENT_POSITION";

    /**
     * Arguments go in a Bundle rather than fields so they survive the system recreating the
     * fragment; position is the page index reported back on tap.
     */
    static AdDetailImageFragment newInstance(boolean loadSerpFirst, String baseUri, String id, int position) {
        Bundle arguments = new Bundle();
        arguments.putBoolean(ARGUMENT_LOAD_SERP_FIRST, loadSerpFirst);
        arguments.putString(ARGUMENT_BASE_URI, baseUri);
        arguments.putString(ARGUMENT_ID, id);
        arguments.putInt(ARGUMENT_POSITION, position);
        AdDetailImageFragment fragment = new AdDetailImageFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View createView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.ad_detailed_image, container, false);
        final ImageView serpImage = (ImageView) root.findViewById(R.id.ad_detail_image_serp_scaled);
        final ImageView detailImage = (ImageView) root.findViewById(R.id.ad_detail_image);
        final View progress = root.findViewById(R.id.ad_detail_image_progress);

        Bundle args = getArguments();
        final boolean loadSerpFirst = args.getBoolean(ARGUMENT_LOAD_SERP_FIRST);
        final String baseUri = args.getString(ARGUMENT_BASE_URI);
        final String adId = args.getString(ARGUMENT_ID);
        final int position = args.getInt(ARGUMENT_POSITION);

        // Shared by both images, and in data-saving mode installed only after the first tap; it
        // does nothing when the host is not an AdDetailActivity.
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentActivity activity = getActivity();
                if (activity instanceof AdDetailActivity) {
                    ((AdDetailActivity) activity).onImageClicked(position);
                }
            }
        };

        // Width is zero before layout, so sizing and loading wait until the image has been
        // measured.
        ViewUtils.whenLaidOut(detailImage, new ViewUtils.ViewCallback<ImageView>() {
            @Override
            public void onLaidOut(ImageView view) {
                // Integer math multiplies before dividing: a 1080-pixel width gives 810, and a
                // 401-pixel width gives 1203 / 4, truncated to 300.
                int ratio = detailImage.getWidth() * 3 / 4;

                // Give both images a 4:3 height based on the laid-out width.
                detailImage.getLayoutParams().height = ratio;
                detailImage.requestLayout();
                serpImage.getLayoutParams().height = ratio;
                serpImage.requestLayout();

                // Data-saving mode shows a placeholder over the empty detail image and hides the
                // list image and spinner; the first tap starts the download.
                if (SettingsManager.INSTANCE.isDataSaving()) {
                    detailImage.setVisibility(View.VISIBLE);
                    serpImage.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.GONE);

                    final View dataSavingView = root.findViewById(R.id.ad_detail_image_data_saving);
                    dataSavingView.setVisibility(View.VISIBLE);
                    detailImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The handler swaps itself out first, so this one-shot loader runs
                            // once and later taps go to clickListener.
                            detailImage.setOnClickListener(clickListener);

                            dataSavingView.setVisibility(View.GONE);
                            progress.setVisibility(View.VISIBLE);

                            // Waits for layout again so the request runs only once the view has
                            // been measured.
                            ViewUtils.whenLaidOut(detailImage, new ViewUtils.ViewCallback<ImageView>() {
                                @Override
                                public void onLaidOut(ImageView view) {
                                    Glide.with(getContext())
                                            .load(ImageUrlBuilder.of(baseUri, adId).build(ImageUsage.DETAILS))
                                            .listener(new RequestListener<String, GlideDrawable>() {
                                                @Override
                                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                                    // The spinner is hidden on failure as well as
                                                    // success; returning false lets Glide apply its own
                                                    // error handling and set the drawable.
                                                    progress.setVisibility(View.GONE);
                                                    return false;
                                                }

                                                @Override
                                                public boolean onResourceReady(
                                                    GlideDrawable resource,
                                                    String model,
                                                    Target<GlideDrawable> target,
                                                    boolean isFromMemoryCache,
                                                    boolean isFirstResource
                                                ) {
                                                    progress.setVisibility(View.GONE);
                                                    return false;
                                                }
                                            })
                                            .into(detailImage);
                                }
                            });
                        }
                    });
                } else {
                    // Only the first pager page asks for this; the list-sized, unfitted image
                    // fills the box while the larger detail image downloads.
                    if (loadSerpFirst) {
                        Glide.with(getContext())
                                .load(ImageUrlBuilder.of(baseUri, adId).setFitted(false).build(ImageUsage.LIST))
                                .listener(new RequestListener<String, GlideDrawable>() {

                                    @Override
                                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                        // A failed preview leaves the spinner up, because the
                                        // detail request below is still running and will hide it.
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(
                                        GlideDrawable resource,
                                        String model,
                                        Target<GlideDrawable> target,
                                        boolean isFromMemoryCache,
                                        boolean isFirstResource
                                    ) {
                                        // Whichever image arrives first hides the spinner; if the
                                        // detail image wins, its own callback also removes the
                                        // preview.
                                        progress.setVisibility(View.GONE);
                                        return false;
                                    }
                                })
                                .into(serpImage);
                    }

                    // Always started, whether or not a preview was requested, so both requests can
                    // be in flight at once.
                    Glide.with(getContext())
                            .load(ImageUrlBuilder.of(baseUri, adId).build(ImageUsage.DETAILS))
                            .listener(new RequestListener<String, GlideDrawable>() {

                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    progress.setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(
                                    GlideDrawable resource,
                                    String model,
                                    Target<GlideDrawable> target,
                                    boolean isFromMemoryCache,
                                    boolean isFirstResource
                                ) {
                                    // The preview is set to GONE so only the full image remains;
                                    // returning false lets Glide put the drawable into
                                    // detailImage.
                                    detailImage.setVisibility(View.VISIBLE);
                                    progress.setVisibility(View.GONE);
                                    serpImage.setVisibility(View.GONE);
                                    return false;
                                }
                            })
                            .into(detailImage);

                    // Both images forward taps, since either may be the one on screen.
                    detailImage.setOnClickListener(clickListener);
                    serpImage.setOnClickListener(clickListener);
                }
            }
        });

        return root;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        final View view = getView();
        if (view != null) {
            // After a configuration change the old size no longer fits; the listener waits for the
            // next global layout, then removes itself so refreshView runs once per change.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewUtils.removeLayoutListener(view, this);
                    // Let the base fragment react to the new layout.
                    refreshView();
                }
            });
        }
    }
}
