/*
 * Supplies the shared options menu and its item handling for every base activity. The main
 * constructor sets up the action bar home button, and each per-type constructor only pulls out the
 * action bar and menu inflater that its Sherlock activity type exposes. onCreateOptionsMenu
 * inflates the global menu, and onOptionsItemSelected maps the item id to an action: up
 * navigation, an intent for a new activity, the help screen or a feedback screenshot.
 */
package com.evvitra.android.airshop.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockExpandableListActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.userfeedback.android.helplib.GoogleHelp;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.history.SavedItinerariesActivity;
import com.evvitra.android.airshop.history.SearchHistoryActivity;
import com.evvitra.android.airshop.input.SearchActivity;
import com.evvitra.android.airshop.prefs.PreferencesActivity;
import com.evvitra.android.airshop.util.FeedbackHelper;

public class OptionsMenuHelper {

    private final Activity activity;
    private MenuInflater menuInflater;
    private ActionBar actionBar;

    public OptionsMenuHelper(Activity activity, ActionBar actionBar, MenuInflater menuInflater) {
        this.activity = activity;
        this.actionBar = actionBar;
        this.menuInflater = menuInflater;
        // NavUtils reads the parent activity from the manifest; when one is declared, home shows
        // the up caret, and otherwise the home button is only made clickable, a choice that
        // onOptionsItemSelected checks later.
        if (NavUtils.getParentActivityName(activity) != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        else {
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * The per-type constructors exist because each Sherlock activity class exposes
     * getSupportActionBar and getSupportMenuInflater separately, without a shared type.
     */
    public OptionsMenuHelper(SherlockActivity activity) {
        this(activity, activity.getSupportActionBar(), activity.getSupportMenuInflater());
    }

    public OptionsMenuHelper(SherlockFragmentActivity activity) {
        this(activity, activity.getSupportActionBar(), activity.getSupportMenuInflater());
    }

    public OptionsMenuHelper(SherlockListActivity activity) {
        this(activity, activity.getSupportActionBar(), activity.getSupportMenuInflater());
    }

    public OptionsMenuHelper(SherlockPreferenceActivity activity) {
        this(activity, activity.getSupportActionBar(), activity.getSupportMenuInflater());
    }

    public OptionsMenuHelper(SherlockExpandableListActivity activity) {
        this(activity, activity.getSupportActionBar(), activity.getSupportMenuInflater());
    }

    public void onCreateOptionsMenu(Menu menu) {
        menuInflater.inflate(R.menu.global, menu);
    }

    public void onPrepareOptionsMenu(Menu menu) {

    }

    /**
     * Returns true only when it built an intent or handled feedback, and the base activities then
     * skip the superclass. Home and help do their work but leave intent null, so they return false
     * and the caller also passes them on to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        Intent intent = null;
        final int id = item.getItemId();

        if (id == android.R.id.home) {

            // The up flag is set by the constructor when a parent activity was found, so
            // navigateUpFromSameTask has a parent to go to; with no parent, up goes to
            // SearchActivity instead.
            if ((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0) {
                NavUtils.navigateUpFromSameTask(activity);
            }
            else {
                NavUtils.navigateUpTo(activity,
                        new Intent(activity, SearchActivity.class));
            }

        }
        else if (id == R.id.menu_item_search_history) {
            intent = new Intent(activity, SearchHistoryActivity.class);
        }
        else if (id == R.id.menu_item_saved_itin) {
            intent = new Intent(activity, SavedItinerariesActivity.class);
        }
        else if(id == R.id.menu_item_settings) {
            intent = new Intent(activity, PreferencesActivity.class);
        }
        else if (id == R.id.menu_item_help) {
            // Opens help on the "faqs" topic with search turned off.
            GoogleHelp help = new GoogleHelp(activity, "faqs");
            help.setSearchEnabled(false);
            help.start();
        }
        else if (id == R.id.menu_item_feedback) {
            FeedbackHelper feedbackHelper = new FeedbackHelper(activity);
            feedbackHelper.takeScreenshot().start();
            // Returns at once with handled still true, skipping the intent check below that would
            // otherwise set it to false.
            return handled;
        }
        else if (id == R.id.menu_item_start_over) {
            // FLAG_ACTIVITY_CLEAR_TOP goes back to an existing SearchActivity in the task and
            // finishes the activities above it, instead of stacking a new copy.
            intent = new Intent(activity, SearchActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        else if (id == R.id.menu_item_reset) {
            // Same as start over, plus a true "SearchActivity.RESET_STATE" extra for
            // SearchActivity to read.
            intent = new Intent(activity, SearchActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("SearchActivity.RESET_STATE", true);
        }

        // only items that start an activity (and feedback) count as handled
        if (intent != null) {
            activity.startActivity(intent);
        }
        else {
            handled = false;
        }

        return handled;

    }

}
