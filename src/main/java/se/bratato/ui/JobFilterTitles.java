/*
 * Maps a filter shortcut id to the string resource used as the location title. Both job ids share
 * one title, the overseas id has its own, and any other id gets the general title.
 */
package se.bratato.ui;

import com.efritin.R;

import se.bratato.BratatoApplication;

public class JobFilterTitles {

    /**
     * These ids are read from integer resources once, when the class is loaded.
     * BratatoApplication.appContext must therefore be set before this class is first used.
     */
    private static final int jobShortcutId = BratatoApplication.appContext.getResources().getInteger(R.integer.filter_shortcut_job);
    private static final int jobShortcutV2Id = BratatoApplication.appContext.getResources().getInteger(R.integer.filter_shortcut_job_v2);
    private static final int overseasShortcutId = BratatoApplication.appContext.getResources().getInteger(R.integer.filter_shortcut_job_overseas);

    public static int getLocationTitleRes(int filterId) {
        if (filterId == jobShortcutId || filterId == jobShortcutV2Id) {
            return R.string.post_edit_location_job_title;
        } else if (filterId == overseasShortcutId) {
            return R.string.post_edit_location_job_overseas_title;
        } else {
            return R.string.post_edit_location_title;
        }
    }
}
