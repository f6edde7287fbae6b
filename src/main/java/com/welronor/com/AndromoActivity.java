package com.welronor.com;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: onCreate sets the screen's layout through setContentLayout, so a
 * subclass can look up its views right after super.onCreate.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether ads of a network may show. Ads are not part of this build, so every network
     * is refused, as the interstitial helpers refuse.
     */
    public static class AccessPolicy {
        public boolean isAllowed(Activity activity, String network) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        if (shouldShowAds()) {
            loadAds();
        }
    }

    /**
     * Once the screen has built its views, gives it the theme's colours: the primary colour for the
     * background of its controls, and -1 for their text, which the screen takes from the toolbar
     * theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        applyThemeColors(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * Colours the screen's controls; -1 for either colour means none is given.
     */
    protected void applyThemeColors(int backgroundColor, int textColor) {
    }

    /**
     * Sets the screen's content view.
     */
    protected abstract void setContentLayout();

    /**
     * The screen's title.
     */
    protected String getActivityTitle() {
        return getTitle().toString();
    }

    /**
     * The kind of screen, such as "Audio".
     */
    protected String getActivityType() {
        return getClass().getSimpleName();
    }

    /**
     * The app's screens, relative to the package.
     */
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Whether this screen shows ads; onCreate loads them when it does.
     */
    protected boolean shouldShowAds() {
        return false;
    }

    /**
     * Loads the screen's ads into its layout.
     */
    public void loadAds() {
    }

    /**
     * Shows the given title in the action bar.
     */
    protected void setActivityTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * The tail of every screen's onCreateOptionsMenu, after it has inflated its own items.
     */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
}
