/*
 * Base screen for dashboard activities: subclasses decide whether the action bar title is hidden
 * and whether a content ad is loaded. When the title is shown, it finds this activity's position
 * in getActivityNames and stores it in selectedIndex. It also adds a share item to the options
 * menu and hands other menu items to ResourceHelper before the superclass.
 */
package com.welronor.com;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity {

    private ImageView headerImage;

    /**
     * Stays -1 when the action bar is hidden or no name matches.
     */
    int selectedIndex = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldHideActionBar()) {
            final ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayShowTitleEnabled(false);
            }
        } else if (selectedIndex == -1) {
            final String activity = getClass().getName();
            final String[] activities = getActivityNames();
            int sel = -1;
            int i = 0;
            for (final String a : activities) {
                // getPackageName() returns the application package, so each entry must be the
                // class name with that package and a dot removed.
                if (activity.equals(getPackageName() + "." + a)) {
                    sel = i;
                    break;
                }
                i++;
            }
            selectedIndex = sel;
        }
        if (shouldShowAds()) {
            // The layout must contain contentAdLayout as a LinearLayout, or the cast fails.
            final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdManager.loadContentAd(this, contentAdLayout);
        }
        // Called whether or not ads are shown.
        AdManager.onActivityCreated();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        if (inflater != null) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        }
        // Added after inflating the menu, so it always shows as an action with the share icon.
        MenuItem shareAction = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        if (shareAction != null) {
            shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (headerImage != null) {
            headerImage.setImageDrawable(null);
            headerImage.setBackgroundDrawable(null);
            headerImage = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Returns true once the share intent starts or ResourceHelper handles the item; other
        // items go to the superclass.
        if (id == R.id.share) {
            startActivity(ShareIntents.createShareIntent(this));
        } else {
            if (!ResourceHelper.handleMenuItem(this, item)) {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    protected abstract boolean shouldHideActionBar();

    protected abstract boolean shouldShowAds();
}
