package com.welronor.com;

import android.os.Bundle;

import hotchemi.android.rate.AppRate;

/**
 * The launcher: the dashboard of the screens in R.array.activity_000_classes.
 */
public class MainActivity extends DashboardActivity {

    private static AndromoActivity.AccessPolicy adGate = new AndromoActivity.AccessPolicy();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application configures and counts the rating prompt; it is shown here when due.
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    @Override
    protected String[] getActivityNames() {
        return getActivityClasses();
    }

    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    @Override
    protected boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }
}
