/*
 * Lists the profile's employment history entries in a RecyclerView and routes taps to the single
 * work-history form. The OnBoardingStatus argument, true when absent, decides between showing the
 * activity's shared footer with its add button, and giving the adapter its own footer with
 * add-another and done plus onboarding step 3. One click listener serves both add buttons and the
 * done button; the item listener opens an entry by position. Both write into the fragment's
 * arguments Bundle before passing it on.
 */
package se.bratato.activity.myresume;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;
import se.bratato.account.AccountManager;
import se.bratato.adlist.WorkHistoryAdapter;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.api.models.response.GetJobSeekerProfile;
import se.bratato.decoration.DividerItemDecoration;

public class WorkHistoryListFragment extends MyResumeFragment {

    private final String screenName = "MyResumeWorkHistoryList";
    private MyResumeActivity activity;
    /**
     * The activity's shared footer view; while onBoarding is true it is shown in onResume and
     * hidden again in onStop.
     */
    private View footerView;
    private boolean onBoarding;
    /**
     * The Bundle from getArguments, reused and written to by both listeners; a new one is made
     * only when it is null.
     */
    private Bundle args;

    public static WorkHistoryListFragment newInstance(Bundle args) {
        WorkHistoryListFragment fragment = new WorkHistoryListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenTracker.trackScreen(screenName);
    }

    @Override
    public void onResume() {
        super.onResume();
        SnowplowTracker.trackPageView(screenName);
        // Re-shows the footer on return, since onStop hid it.
        if(onBoarding == true) {
            footerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(getString(R.string.my_resume_work_history));
        activity = (MyResumeActivity) getActivity();
        args = getArguments();
        onBoarding = (args == null || args.getBoolean("OnBoardingStatus", true));
        activity.setMenuMode(MyResumeActivity.MenuMode.MENU_HIDE_ALL);
        GetJobSeekerProfile.Section workHistorySection = (GetJobSeekerProfile.Section) activity.getProfile().getSectionMap().get("employment_history");
        View contentView = inflater.inflate(R.layout.fragment_my_resume_work_history_list, container, false);
        footerView = activity.getFooterView();
        // The activity footer's add button shares the listener with the adapter's footer buttons.
        footerView.findViewById(R.id.my_resume_work_history_add_work_history).setOnClickListener(addOrDoneListener);

        RecyclerView workHistoryRecyclerView = (RecyclerView) contentView.findViewById(R.id.my_resume_work_history_recycler_view);
        workHistoryRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        workHistoryRecyclerView.addItemDecoration(new DividerItemDecoration(activity));
        // The adapter receives the entries, the item listener for row taps, and the add/done
        // listener for its footer buttons.
        WorkHistoryAdapter adapter = new WorkHistoryAdapter(workHistorySection.getRepeatableItems(), workHistoryListener, addOrDoneListener);
        adapter.setHeader(workHistorySection.getSectionTitle());
        if(onBoarding == true) {
            footerView.setVisibility(View.VISIBLE);
            activity.setOnBoardingVisible(false);
        } else {
            // Here the add-another and done buttons live in the list footer, so the activity
            // footer is hidden.
            adapter.addFooter();
            footerView.setVisibility(View.GONE);
            activity.setOnBoardingVisible(true);
            activity.setOnBoardingTitle(getString(R.string.my_resume_last_step));
            activity.setOnBoardingStep(3);
        }
        workHistoryRecyclerView.setAdapter(adapter);
        return contentView;
    }

    private final View.OnClickListener addOrDoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Either add button opens the form with Index -1, ShowAddAnother false and AddHistory
            // true; done goes to the home fragment.
            switch (view.getId()) {
                case R.id.my_resume_work_history_add_work_history:
                case R.id.my_resume_work_history_footer_add_another:
                    SnowplowTracker.trackTapEvent(screenName, "AddAnother", "MyResume", AccountManager.INSTANCE.getAccountId());
                    if(args == null) {
                        args = new Bundle();
                    }
                    args.putInt("Index", -1);
                    args.putBoolean("ShowAddAnother", false);
                    args.putBoolean("AddHistory", true);
                    activity.showFragment(MyResumeActivity.FragmentTarget.WORK_HISTORY_FRAGMENT, args);
                    break;
                case R.id.my_resume_work_history_footer_done:
                    SnowplowTracker.trackTapEvent(screenName, "Done", "MyResume", AccountManager.INSTANCE.getAccountId());
                    activity.showFragment(MyResumeActivity.FragmentTarget.HOME_FRAGMENT);
                    break;
            }
        }
    };

    private final WorkHistoryAdapter.OnItemClickListener workHistoryListener = new
            WorkHistoryAdapter.OnItemClickListener() {
        @Override
        public void onItemClick (int position) {
            // The same Bundle is reused, so keys set earlier, such as ShowAddAnother from a
            // previous add, stay in it alongside AddHistory false and the tapped position.
            if(args == null) {
                args = new Bundle();
            }
            args.putBoolean("AddHistory", false);
            args.putInt("Index", position);
            activity.showFragment(MyResumeActivity.FragmentTarget.WORK_HISTORY_FRAGMENT, args);
        }
    };

    @Override
    public void onMenuAction(MyResumeActivity.MenuMode menuMode) {
        // No action
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the shared footer when leaving so it does not remain over the next screen.
        if(onBoarding == true) {
            footerView.setVisibility(View.GONE);
        }
    }
}
