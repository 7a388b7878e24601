/*
 * Builds the resume home screen from the profile held by the hosting MyResumeActivity: the photo
 * or its placeholder, the completeness text and progress bar, a collapsible list of section titles
 * and a card for each section. Which parts show depends on whether onboarding is completed; before
 * that, only the personal section is filled in. Every clickable title row and card carries its
 * section key as its plain tag, and one shared listener maps that key to the fragment the activity
 * should show. Repeatable sections that already hold items also get a keyed "Work_list" tag, which
 * the listener uses for employment history. createView needs a MyResumeActivity host whose profile
 * is already loaded.
 */
package se.bratato.activity.myresume;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.analytics.screen.ScreenTracker;
import com.bumptech.glide.Glide;
import com.efritin.R;

import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.Map;

import se.bratato.account.AccountManager;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.api.models.response.GetJobSeekerProfile;
import se.bratato.api.models.response.JobSeekerProfile;
import se.bratato.imageurl.ImageUrlBuilder;
import se.bratato.imageurl.ImageUsage;
import se.bratato.ui.ViewUtils;

public class MyResumeHomeFragment extends MyResumeFragment {

    /**
     * Set in createView and read later by sectionClickListener, so clicks rely on createView
     * having run first.
     */
    private MyResumeActivity activity;
    private final String screenName = "MyResumeHome";
    /**
     * Taken from the profile in createView; both loops walk this same map, so title rows and cards
     * come out in its iteration order.
     */
    private HashMap<String, GetJobSeekerProfile.Section> sectionMap;

    public MyResumeHomeFragment() {
    }

    public static MyResumeHomeFragment newInstance() {
        MyResumeHomeFragment fragment = new MyResumeHomeFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tracked once per fragment creation, while the page view in onResume is sent again each
        // time the fragment comes back to the front.
        ScreenTracker.trackScreen(screenName);
    }

    @Override
    public void onResume() {
        super.onResume();
        SnowplowTracker.trackPageView(screenName);
    }

    @Override
    public View createView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast fails with ClassCastException if the fragment is hosted by any other activity.
        // Hiding every menu item is why onMenuAction can stay empty.
        getActivity().setTitle(getString(R.string.my_account_my_resume));
        activity = (MyResumeActivity) getActivity();
        activity.setMenuMode(MyResumeActivity.MenuMode.MENU_HIDE_ALL);
        sectionMap = activity.getProfile().getSectionMap();

        View view = inflater.inflate(R.layout.fragment_my_resume_home, container, false);
        final LinearLayout sectionContainer = (LinearLayout) view.findViewById(R.id.my_resume_home_section_container);
        ImageView myPhotoEmpty = (ImageView) view.findViewById(R.id.my_resume_my_photo_empty);
        ImageView myPhoto = (ImageView) view.findViewById(R.id.my_resume_my_photo);
        JobSeekerProfile.Image image = activity.getProfile().getJobSeekerProfile().getImage();
        // The photo counts as present if it has either an id or a fallback URI. An id wins: it is
        // turned into a fitted LIST-size URL from the base URI, and the fallback URI is used
        // unchanged only when the id is null.
        if (image != null && (image.getId() != null || image.getFallbackUri() != null)) {
            myPhoto.setVisibility(View.VISIBLE);
            myPhotoEmpty.setVisibility(View.GONE);
            final String imageUrl =
                    image.getId() != null
                            ? ImageUrlBuilder.of(image.getBaseUri(), image.getId())
                            .setFitted(true)
                            .build(ImageUsage.LIST)
                            : image.getFallbackUri();
            Glide
                    .with(getContext())
                    .load(imageUrl)
                    .into(myPhoto);
        } else {
            myPhoto.setVisibility(View.GONE);
            myPhotoEmpty.setVisibility(View.VISIBLE);
        }
        // The home screen replaces onboarding, so the activity's onboarding view is hidden
        // whenever this view is built.
        activity.setOnBoardingVisible(false);

        final int completeness = activity.getProfile().getProfileCompleteness();
        final View welcome = view.findViewById(R.id.my_resume_home_welcome);
        final View welcomeText = view.findViewById(R.id.my_resume_home_welcome_text);

        final View createResume = view.findViewById(R.id.my_resume_create_resume);
        final LinearLayout completenessContainer = (LinearLayout) view.findViewById(R.id.my_resume_profile_completeness_container);
        TextView completenessValue = (TextView) completenessContainer.findViewById(R.id.my_resume_home_profile_completeness_value);
        // The integer completeness is passed through String.format with the resource string as the
        // pattern, so that string must hold a matching integer placeholder.
        completenessValue.setText(String.format(getString(R.string.my_resume_profile_completeness_value), completeness));

        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.my_resume_home_progress_bar);
        // Posting defers setProgress until the bar has been attached and laid out; completeness is
        // final so the Runnable can capture it.
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(completeness);
            }
        });

        final LinearLayout sectionTitleContainer = (LinearLayout) view.findViewById(R.id.my_resume_home_section_title_container);
        final ImageView showHide = (ImageView) view.findViewById(R.id.my_resume_home_title_show_hide);
        // The arrow keeps its state in its tag, so the layout has to give it an initial tag. "up"
        // collapses the title list and swaps in the down arrow; any other tag expands the list and
        // sets "up" again.
        showHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag().equals("up")) {
                    showHide.setImageDrawable(getResources().getDrawable(R.drawable.icon_down_arrow));
                    showHide.setTag("down");
                    sectionTitleContainer.setVisibility(View.GONE);
                } else {
                    showHide.setImageDrawable(getResources().getDrawable(R.drawable.icon_up_arrow_green));
                    showHide.setTag("up");
                    sectionTitleContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        // After onboarding, the welcome text and create-resume prompt give way to completeness,
        // progress and the show/hide arrow; before it, the reverse.
        if (activity.getProfile().isOnBoardingCompleted()) {
            ViewUtils.setVisibility(View.GONE, new View[]{welcome, welcomeText, createResume});
            ViewUtils.setVisibility(View.VISIBLE, new View[]{completenessContainer, progressBar, showHide});
        } else {
            ViewUtils.setVisibility(View.VISIBLE, new View[]{welcome, welcomeText, createResume});
            ViewUtils.setVisibility(View.GONE, new View[]{completenessContainer, progressBar, showHide});
        }

        // The first pass builds the collapsible title list, one row per section, tagged with the
        // section key so the shared listener can route taps.
        for (Map.Entry<String, GetJobSeekerProfile.Section> entry : sectionMap.entrySet()) {
            final GetJobSeekerProfile.Section section = entry.getValue();
            TextView titleItem = (TextView) inflater.inflate(R.layout.my_resume_progress_section_title_item, sectionTitleContainer, false);
            titleItem.setText(section.getSectionTitle());
            titleItem.setTag(section.getSectionKey());
            // The extra keyed tag marks a repeatable section that already has entries; the
            // listener only checks it for employment_history, where it opens the list instead of
            // the single editor.
            if (section.isRepeatable()) {
                if(section.getRepeatableItems().size() > 0) {
                    titleItem.setTag(R.id.my_resume_work_history_recycler_view, "Work_list");
                }
            }

            titleItem.setOnClickListener(sectionClickListener);
            // The right-hand icon shows a tick for completed sections and an add icon otherwise.
            titleItem.setCompoundDrawablesWithIntrinsicBounds(0, 0, section.isCompleted() ? R.drawable.icon_tick_fill_medium : R.drawable.icon_add_medium, 0);
            sectionTitleContainer.addView(titleItem);
        }

        // The second pass builds the cards. Before onboarding is completed, every key but
        // "personal" is skipped, so the screen shows only the personal card.
        for (Map.Entry<String, GetJobSeekerProfile.Section> entry : sectionMap.entrySet()) {
            GetJobSeekerProfile.Section section = entry.getValue();

            if (activity.getProfile().isOnBoardingCompleted() || entry.getKey().equals("personal")) {
                // Personal uses the card already in the layout rather than an inflated one, and
                // continue keeps it from also getting a generic card.
                if (entry.getKey().equals("personal")) {
                    View personalSection = view.findViewById(R.id.my_resume_personal_section);
                    personalSection.setTag(section.getSectionKey());
                    ((TextView) personalSection.findViewById(R.id.my_resume_personal_section_title)).setText(section.getSectionTitle());
                    // Name and contact are each filled only when present, so a missing one leaves
                    // the layout's own text in place.
                    if (section.getName() != null) {
                        ((TextView) personalSection.findViewById(R.id.my_resume_personal_section_name)).setText(section.getName().getDescription());
                    }
                    personalSection.setOnClickListener(sectionClickListener);

                    TextView phoneEmail = ((TextView) personalSection.findViewById(R.id.my_resume_personal_section_number));
                    if (section.getNumberOrEmail() != null) {
                        phoneEmail.setText(section.getNumberOrEmail().getDescription());
                        // A field key of "email" gets the email icon; any other key, such as a
                        // phone number, gets the phone icon.
                        phoneEmail.setCompoundDrawablesWithIntrinsicBounds(section.getNumberOrEmail().getFieldKey().equals("email")
                                ? getResources().getDrawable(R.drawable.icon_email_green)
                                : getResources().getDrawable(R.drawable.icon_phone_call)
                                , null, null, null);
                    }
                    continue;
                }

                // Each remaining section is inflated into the section container with the same key
                // tag and shared listener as its title row.
                View sectionItem = inflater.inflate(R.layout.my_resume_section_item, sectionContainer, false);
                sectionItem.setTag(section.getSectionKey());
                sectionItem.setOnClickListener(sectionClickListener);
                ((TextView) sectionItem.findViewById(R.id.my_resume_section_item_title)).setText(section.getSectionTitle());
                final TextView tooltip = (TextView) sectionItem.findViewById(R.id.my_resume_section_item_tooltip);
                final View userDataContainer = sectionItem.findViewById(R.id.my_resume_section_item_user_data_container);
                // A repeatable section with entries shows only its first entry as the summary and
                // gets the "Work_list" tag. Without entries, the tooltip is shown instead of the
                // data rows.
                if (section.isRepeatable()) {
                    if(section.getRepeatableItems().size() > 0) {
                        GetJobSeekerProfile.RepeatableItem repeatableItem = section.getRepeatableItems().get(0);
                        ((TextView) sectionItem.findViewById(R.id.my_resume_section_item_data_title)).setText(repeatableItem.getFieldTitleDescription().getTitle());
                        ((TextView) sectionItem.findViewById(R.id.my_resume_section_item_data_value)).setText(repeatableItem.getFieldTitleDescription().getDescription());

                        sectionItem.setTag(R.id.my_resume_work_history_recycler_view, "Work_list");
                        userDataContainer.setVisibility(View.VISIBLE);
                        tooltip.setVisibility(View.GONE);
                    } else {
                        userDataContainer.setVisibility(View.GONE);
                        tooltip.setVisibility(View.VISIBLE);
                        tooltip.setText(section.getToolTip());
                    }
                } else {
                    // Non-repeatable sections show their data title and value once they have at
                    // least one field description, and otherwise fall back to the tooltip.
                    if (section.getFieldTitleDescriptions().size() > 0) {
                        ((TextView) sectionItem.findViewById(R.id.my_resume_section_item_data_title)).setText(section.getDataTitle());
                        ((TextView) sectionItem.findViewById(R.id.my_resume_section_item_data_value)).setText(section.getDataValue());
                        userDataContainer.setVisibility(View.VISIBLE);
                        tooltip.setVisibility(View.GONE);
                    } else {
                        userDataContainer.setVisibility(View.GONE);
                        tooltip.setVisibility(View.VISIBLE);
                        tooltip.setText(section.getToolTip());
                    }
                }

                sectionContainer.addView(sectionItem);
            }
        }

        return view;
    }

    /**
     * Left empty because createView hides all menu items, so no menu action is expected here.
     */
    @Override
    public void onMenuAction(MyResumeActivity.MenuMode mode) {

    }


    /**
     * Shared by title rows and cards. It reads the section key from the plain tag; a null or empty
     * tag, or a key not listed below, does nothing.
     */
    private final View.OnClickListener sectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String sectionTag = (String) view.getTag();
            if (!StringUtils.isEmpty(sectionTag)) {
                Bundle bundle = new Bundle();
                switch(sectionTag) {
                    case "personal":
                        // The personal fragment is told the onboarding status, and before
                        // onboarding this tap also counts as the "Create Resume" event. The bundle
                        // is built for every key but passed only here.
                        bundle.putBoolean("OnBoardingStatus", activity.getProfile().isOnBoardingCompleted());
                        activity.showFragment(MyResumeActivity.FragmentTarget.PERSONAL_FRAGMENT, bundle);

                        if (!activity.getProfile().isOnBoardingCompleted()) {
                            SnowplowTracker.trackTapEvent(screenName, "Create Resume", "MyResume", AccountManager.INSTANCE.getAccountId());
                        }
                        break;
                    case "professional":
                        activity.showFragment(MyResumeActivity.FragmentTarget.PROFESSIONAL_FRAGMENT);
                        break;
                    case "employment_history":
                        // A "Work_list" tag, set only when the section has repeatable items, opens
                        // the work-history list; otherwise the single work-history fragment is
                        // shown.
                        if(view.getTag(R.id.my_resume_work_history_recycler_view) != null) {
                            activity.showFragment(MyResumeActivity.FragmentTarget.WORK_HISTORY_LIST_FRAGMENT);
                        } else {
                            activity.showFragment(MyResumeActivity.FragmentTarget.WORK_HISTORY_FRAGMENT);
                        }
                        break;
                    case "education":
                        activity.showFragment(MyResumeActivity.FragmentTarget.EDUCATION_FRAGMENT);
                        break;
                }
            }
        }
    };
}
