/*
 * Hosts a multi-step resume editor: it loads the job seeker profile, keeps it together with the
 * server's Version header, and swaps MyResumeFragment screens in one container, each named by
 * its FragmentTarget. Fragments call back in to save, navigate, toggle the apply/edit menu and move
 * the step seek bar. Menu taps, dialog clicks, permission results and back presses go to whichever
 * fragment the field holds, so showFragment and onBackPressed both update that field.
 */
package se.bratato.activity.myresume;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.efritin.R;

import java.util.ArrayList;

import se.bratato.activity.BaseActivity;
import se.bratato.api.ApiWrapper;
import se.bratato.api.HttpHeader;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.http.HttpResponse;
import se.bratato.api.models.request.JobSeekerProfileRequest;
import se.bratato.api.models.response.GetJobSeekerProfile;
import se.bratato.api.models.response.JobSeekerProfileResponse;
import se.bratato.widget.LoadingButton;
import se.bratato.widget.seekbar.IndicatorSeekBar;
import rx.functions.Action1;

public class MyResumeActivity extends BaseActivity implements DialogInterface.OnClickListener {

    enum MenuMode {
        MENU_HIDE_ALL, MENU_EDIT, MENU_APPLY
    }

    enum FragmentTarget {
        HOME_FRAGMENT, EDUCATION_FRAGMENT, PROFESSIONAL_FRAGMENT, PERSONAL_FRAGMENT, WORK_HISTORY_FRAGMENT, WORK_HISTORY_LIST_FRAGMENT
    }

    /**
     * The screen currently shown; it is null until the first fetch succeeds and is reassigned by
     * showFragment and after a back press.
     */
    private MyResumeFragment fragment;
    private GetJobSeekerProfile jobSeekerProfile;
    private Menu menu;
    /**
     * The Version header from the latest fetch, sent with every update request, so a save always
     * carries the value read by the most recent fetch.
     */
    private String version;
    /**
     * The step that an answer asked for while the state was saved; showFragment shows it at the
     * next resume.
     */
    private FragmentTarget pendingTarget;
    private Bundle pendingBundle;

    private View seekBarContainer;
    private TextView progressTitle;
    private View workHistoryBottomPanel;
    private IndicatorSeekBar seekBar;
    /**
     * Labels for the seek bar's four steps, set as its adapter in onCreate.
     */
    private final ArrayList<String> indicatorItems = new ArrayList<String>() {{
        add("1");
        add("2");
        add("3");
        add("4");
    }};
    private ScrollView scrollView;

    public static Intent createIntent(Context context) {
        return new Intent(context, MyResumeActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_resume);
        this.workHistoryBottomPanel = findViewById(R.id.my_resume_work_history_list_bottom_panel);
        this.scrollView = (ScrollView) findViewById(R.id.my_resume_scroll_view);
        this.seekBarContainer = findViewById(R.id.my_resume_seek_bar_container);
        this.progressTitle = (TextView) seekBarContainer.findViewById(R.id.my_resume_progress_indicator_title);
        this.seekBar = (IndicatorSeekBar) seekBarContainer.findViewById(R.id.my_resume_indicator_seek_bar);
        this.seekBar.setAdapter(indicatorItems);
        // Disabled so the user cannot drag it; fragments move it only through setOnBoardingStep.
        this.seekBar.setEnabled(false);

        fetchProfileAndShow(FragmentTarget.HOME_FRAGMENT, null);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (pendingTarget != null) {
            FragmentTarget target = pendingTarget;
            pendingTarget = null;
            showFragment(target, pendingBundle);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_my_resume, menu);
        // Kept so setMenuMode can toggle items later; until this runs, setMenuMode does nothing.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.my_resume_menu_apply:
                // The current fragment decides what apply or edit means for its step.
                fragment.onMenuAction(MenuMode.MENU_APPLY);
                break;
            case R.id.my_resume_menu_edit:
                fragment.onMenuAction(MenuMode.MENU_EDIT);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * At most one of apply and edit is visible: MENU_APPLY shows only apply, MENU_EDIT only edit,
     * and MENU_HIDE_ALL neither.
     */
    public void setMenuMode(MenuMode menuMode) {
        if (menu != null) {
            MenuItem applyMenu = menu.findItem(R.id.my_resume_menu_apply);
            MenuItem editMenu = menu.findItem(R.id.my_resume_menu_edit);
            switch (menuMode) {
                case MENU_HIDE_ALL:
                    applyMenu.setVisible(false);
                    editMenu.setVisible(false);
                    break;
                case MENU_APPLY:
                    applyMenu.setVisible(true);
                    editMenu.setVisible(false);
                    break;
                case MENU_EDIT:
                    applyMenu.setVisible(false);
                    editMenu.setVisible(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The header and model are stored before showFragment runs, so the new fragment can read them
     * through getProfile. On failure the default ErrorHandler runs and no fragment is
     * shown.
     */
    private void fetchProfileAndShow(final FragmentTarget fragment, final Bundle bundle) {
        bindUntilEvent(ActivityEvent.DESTROY, ApiWrapper.getMyResumeForms()).subscribe(new Action1() {
            @Override
            public void call(Object o) {
                onResponse((HttpResponse) o);
            }

            public void onResponse(HttpResponse response) {
                version = response.getHeader(HttpHeader.VERSION);

                JobSeekerProfileResponse jobSeekerProfileResponse = response.getModel(JobSeekerProfileResponse.class);
                jobSeekerProfile = new GetJobSeekerProfile(jobSeekerProfileResponse);
                showFragment(fragment, bundle);
            }
        }, new ErrorHandler());
    }

    /**
     * Same flow as fetchProfileAndShow, but the button stays loading for the whole request and is
     * cleared after the fragment is shown or when the error handler receives a code.
     */
    private void fetchProfileWithButton(final FragmentTarget fragment, final Bundle bundle, final LoadingButton button) {
        button.setLoading(true);
        ApiWrapper.getMyResumeForms().subscribe(new Action1() {
            @Override
            public void call(Object o) {
                onResponse((HttpResponse) o);
            }

            public void onResponse(HttpResponse response) {
                version = response.getHeader(HttpHeader.VERSION);

                JobSeekerProfileResponse jobSeekerProfileResponse = response.getModel(JobSeekerProfileResponse.class);
                jobSeekerProfile = new GetJobSeekerProfile(jobSeekerProfileResponse);
                showFragment(fragment, bundle);
                button.setLoading(false);
            }
        }, new ErrorHandler() {
            @Override
            protected void onCode(int code) {
                super.onCode(code);
                button.setLoading(false);
            }
        });
    }

    public void saveProfile(JobSeekerProfileRequest request, final FragmentTarget fragment, LoadingButton button) {
        saveProfile(request, fragment, null, button);
    }

    /**
     * Sends the request with the stored version and, on success, chains into
     * fetchProfileWithButton. The button therefore stays loading across both requests, and the
     * next screen is built from the freshly reloaded profile and version. On an error code the
     * button is released and the screen does not change.
     */
    public void saveProfile(JobSeekerProfileRequest request, final FragmentTarget fragment, final Bundle bundle, final LoadingButton button) {
        button.setLoading(true);
        ApiWrapper.updateJobSeekerProfile(request, version).subscribe(new Action1() {
            @Override
            public void call(Object o) {
                onSaved((Void) o);
            }

            public void onSaved(Void dummy) {
                fetchProfileWithButton(fragment, bundle, button);
            }
        }, new ErrorHandler() {
            @Override
            protected void onCode(int code) {
                super.onCode(code);
                button.setLoading(false);
            }
        });
    }

    public GetJobSeekerProfile getProfile() {
        return jobSeekerProfile;
    }

    public void showFragment(FragmentTarget fragment) {
        showFragment(fragment, null);
    }

    public void showFragment(FragmentTarget fragmentName, Bundle bundle) {
        // The same FragmentTarget name is used for every back-stack name and fragment tag in this
        // class, so the calls here and the lookup in getPreviousFragment all match on one string.
        FragmentManager manager = getSupportFragmentManager();
        if (manager.isStateSaved()) {
            pendingTarget = fragmentName;
            pendingBundle = bundle;
            return;
        }
        // In case of going into work history list fragment - Remove work history fragment
        if (fragmentName == FragmentTarget.WORK_HISTORY_LIST_FRAGMENT) {
            manager.popBackStack(FragmentTarget.WORK_HISTORY_FRAGMENT.name(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        manager.popBackStack(fragmentName.name(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        switch (fragmentName) {
            case HOME_FRAGMENT:
                fragment = MyResumeHomeFragment.newInstance();
                break;
            case EDUCATION_FRAGMENT:
                fragment = EducationFragment.newInstance(bundle);
                break;
            case PROFESSIONAL_FRAGMENT:
                fragment = ProfessionalDetailsFragment.newInstance(bundle);
                break;
            case PERSONAL_FRAGMENT:
                fragment = MyResumePersonalFragment.newInstance(bundle);
                break;
            case WORK_HISTORY_FRAGMENT:
                fragment = WorkHistoryFragment.newInstance(bundle);
                break;
            case WORK_HISTORY_LIST_FRAGMENT:
                fragment = WorkHistoryListFragment.newInstance(bundle);
            default:
                break;
        }

        // The type name goes into both calls here, matching the names passed to the calls above
        // and the tag read back in getPreviousFragment.
        manager.beginTransaction()
            .replace(R.id.my_resume_fragment_container, fragment, fragmentName.name())
            .addToBackStack(fragmentName.name())
            .commit();
        manager.executePendingTransactions();
        scrollToTop();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // If this fragment is the last fragment - Then finish the current activity
        if (fragmentManager.getBackStackEntryCount() == 1) {
            finish();
            return;
        } else if (fragment != null && fragment.onBackPressed()) {
            // If fragment has its own onBackPress - Then don't pop the current fragment back.
            return;
        }
        super.onBackPressed();
        // Re-read after the super call so later forwarding goes to the fragment found by
        // getPreviousFragment, not the one being left.
        fragment = getPreviousFragment();
    }

    /**
     * Takes the string from the entry at index entryCount - 1 and looks up a fragment with it,
     * cast to MyResumeFragment. With three entries it reads index 2; with none it
     * returns null.
     */
    private MyResumeFragment getPreviousFragment() {
        MyResumeFragment fragment = null;
        FragmentManager manager = getSupportFragmentManager();
        int entryCount = manager.getBackStackEntryCount();

        if (entryCount > 0) {
            String previousFragmentTag = manager.getBackStackEntryAt(entryCount - 1).getName();
            fragment = (MyResumeFragment) manager.findFragmentByTag(previousFragmentTag);
        }

        return fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Clicks on dialogs that use this activity as listener go to the current fragment; with
        // none set they are dropped.
        if (fragment != null) {
            fragment.onDialogButton(dialog, which);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded only to the current fragment; with none set the result is ignored.
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar takes no layout space.
     */
    public void setOnBoardingVisible(boolean isVisible) {
        seekBarContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setOnBoardingTitle(String titleText) {
        this.progressTitle.setText(titleText);
    }

    public void setOnBoardingStep(int progress) {
        seekBar.setProgress(progress);
    }

    public View getFooterView() {
        return this.workHistoryBottomPanel;
    }

    private void scrollToTop() {
        // Posted rather than run at once, so the scroll happens on a later pass of the view's
        // message queue, after showFragment has returned.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }
}
