/*
 * Tests the Html158538 web page activity as it is reached from the dashboard under Robolectric:
 * loading its asset, routing each link scheme to an intent or a toast, refresh, back navigation
 * and the retry dialog. Each test opens the page through a dashboard click and the intent that
 * click records. It then calls the page's WebViewClient directly and reads the results from the
 * shadow WebView (last loaded URL, history, goBack count), from started intents and from toasts.
 */
package com.welronor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    /**
     * Opens the page the way a user would, so it receives whatever extras the dashboard puts on
     * its intent.
     */
    private static Html158538 openFromDashboard() {
        MainActivity dashboard = DashboardTest.startDashboard();
        android.support.v7.widget.RecyclerView list = dashboard.findViewById(R.id.dashboard_list);
        String[] names = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        // Finds the entry's row by the class name's position in the dashboard's class array, which
        // assumes the rows follow the array order. If the name is missing, indexOf gives -1 and
        // there is no child to click.
        list.getChildAt(java.util.Arrays.asList(names).indexOf("Html158538")).performClick();
        // Under Robolectric the click only records the intent, so the activity is built from it by
        // hand.
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        Html158538 page = Robolectric.buildActivity(Html158538.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return page;
    }

    /**
     * Reads whichever client the page last set on its WebView.
     */
    private static WebViewClient client(Html158538 page) {
        return shadowOf(page.webView).getWebViewClient();
    }

    @Test
    public void pageLoadsFromItsAsset() throws Exception {
        Html158538 page = openFromDashboard();
        String url = page.getString(R.string.Html158538_webview_content);
        assertEquals(url, shadowOf(page.webView).getLastLoadedUrl());
        try (InputStream in = page.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(new Scanner(in).useDelimiter("\\A").next().contains("href=\"tel:"));
        }

        Intent toPage = new Intent(page, Html158538.class).putExtra("com.welronor.com.NAVIGATION_PAGE", "/more.html");
        Html158538 second = Robolectric.buildActivity(Html158538.class, toPage).setup().get();
        assertEquals("file:///android_asset/Html158538/more.html", shadowOf(second.webView).getLastLoadedUrl());
    }

    @Test
    public void eachLinkKindGoesToItsIntent() {
        Html158538 page = openFromDashboard();
        // Each row gives a link, the action expected on the started intent and the data URI
        // expected on it.
        String[][] links = {
                {"tel:5550100", Intent.ACTION_DIAL, "tel:5550100"},
                {"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com"},
                {"sms:5550100", Intent.ACTION_SENDTO, "sms:5550100"},
                {"geo:0,0?q=Main+Street", Intent.ACTION_VIEW, "geo:0,0?q=Main+Street"},
                {"market://details?id=com.welronor.com", Intent.ACTION_VIEW, "market://details?id=com.welronor.com"},
                {"file:///android_asset/Html158538/tone.wav", Intent.ACTION_VIEW, "file:///android_asset/Html158538/tone.wav"},
        };
        for (String[] link : links) {
            // True means the client handled the link itself instead of letting the WebView load
            // it. getNextStartedActivity removes the intent it returns, so each row sees only its
            // own.
            assertTrue(link[0], client(page).shouldOverrideUrlLoading(page.webView, link[0]));
            Intent started = shadowOf(page).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], link[2], started.getData().toString());
        }
        // a second page stays in the WebView
        assertFalse(client(page).shouldOverrideUrlLoading(page.webView, "file:///android_asset/Html158538/more.html"));
        // Another page inside the asset folder starts no activity.
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void eachLinkKindToastsWhenNoAppTakesIt() {
        Html158538 page = openFromDashboard();
        // With checkActivities on, starting an activity that nothing resolves fails, so every link
        // falls through to the page's toast for its scheme.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String[][] links = {
                {"tel:5550100", page.getString(R.string.dialer_not_available)},
                {"mailto:info@example.com", page.getString(R.string.no_email_clients_configured)},
                {"sms:5550100", page.getString(R.string.no_app_found_to_open_url)},
                {"geo:0,0?q=Main+Street", page.getString(R.string.no_app_found_to_open_map_location)},
                {"market://details?id=com.welronor.com", page.getString(R.string.no_app_found_to_open_market_link)},
                {"file:///android_asset/Html158538/tone.wav", page.getString(R.string.failed_to_open_url, "tone.wav")},
        };
        for (String[] link : links) {
            // The file row's message is failed_to_open_url formatted with the file name, tone.wav.
            client(page).shouldOverrideUrlLoading(page.webView, link[0]);
            assertEquals(link[0], link[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void refreshReloadsThePageAndSpinsWhileLoading() {
        Html158538 page = openFromDashboard();
        String home = "file:///android_asset/Html158538/more.html";
        RoboMenuItem refresh = new RoboMenuItem(R.id.refresh);
        // Assigning the fake item to refreshItem lets the test read its action view, which is set
        // while a page loads and cleared once the page finishes.
        page.refreshItem = refresh;
        client(page).onPageStarted(page.webView, home, null);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        client(page).onPageFinished(page.webView, home);
        assertNull(MenuItemCompat.getActionView(refresh));

        // Refresh reloads more.html, the URL the client last saw, not the about:blank now in the
        // WebView.
        page.webView.loadUrl("about:blank");
        assertTrue(page.onOptionsItemSelected(refresh));
        assertEquals(home, shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesThroughThePageHistoryBeforeLeaving() {
        Html158538 page = openFromDashboard();
        // Two history entries make going back possible, so back pressed once calls goBack and the
        // page stays open.
        shadowOf(page.webView).pushEntryToHistory(page.getString(R.string.Html158538_webview_content));
        shadowOf(page.webView).pushEntryToHistory("file:///android_asset/Html158538/more.html");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        assertFalse(page.isFinishing());

        // After that step back, no earlier entry is left, so a full down and up press finishes the
        // activity and the goBack count stays at 1.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        assertTrue(page.isFinishing());

        // Once the page's renderer is gone, back leaves the page
        Html158538 crashed = openFromDashboard();
        // Returning true tells the WebView the lost renderer was handled; after that, back
        // finishes the page without consulting its history.
        assertTrue(client(crashed).onRenderProcessGone(crashed.webView, null));
        crashed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        crashed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(crashed.isFinishing());
    }

    @Test
    public void failedMainPageShowsTheRetryDialog() {
        Html158538 page = openFromDashboard();
        String home = page.getString(R.string.Html158538_webview_content);
        // An error for the page's own home URL, reported after that URL started loading, opens the
        // retry dialog and replaces the WebView's content with about:blank.
        client(page).onPageStarted(page.webView, home, null);
        client(page).onReceivedError(page.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", home);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("about:blank", shadowOf(page.webView).getLastLoadedUrl());

        // The positive button loads the home URL again; idling the main looper runs any work the
        // click posted before the loaded URL is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(home, shadowOf(page.webView).getLastLoadedUrl());
    }
}
