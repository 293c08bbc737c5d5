/*
 * Drives DashboardActivity in a Robolectric sandbox and pins down its visible behaviour: settings
 * validation and storage, link routing, idle dimming, page checks, error dialogs, the back-button
 * menu and immersive flags. Each test calls start, which seeds the "display" preferences, launches
 * from the launcher intent and keeps the controller, activity and WebView in fields for the
 * helpers to use. Time moves only through idle on the paused main looper, so delayed work such as
 * dimming and page checks runs exactly when a test advances the clock. The dialog helpers always
 * act on the most recently shown dialog.
 */
package org.talvibex.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    /**
     * A non-default port, so the link tests show that the port is part of the origin when
     * matching.
     */
    private static final String ORIGIN = "https://dash.example.test:8443";
    /**
     * The system UI flags the decor view is expected to hold: navigation and status bars hidden,
     * layout as if they were absent, and sticky immersive so they hide again after a swipe.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<DashboardActivity> controller;
    private DashboardActivity activity;
    private WebView web;

    /** Starts the activity from its launcher intent, with the given origin saved, if any. */
    private void start(String origin, int minutes, int percent, Bundle saved) {
        // With a null origin nothing is written, which is how tests reach the first-run path where
        // the settings dialog opens.
        if (origin != null) {
            app.getSharedPreferences("display", Application.MODE_PRIVATE).edit()
                    .putString("origin", origin).putInt("dim_minutes", minutes).putInt("dim_percent", percent).commit();
        }
        // Launching through the package's launcher intent also checks that the manifest points at
        // this activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(DashboardActivity.class, launch);
        // setup(saved) passes the bundle into creation and restore, which is how the restore test
        // rebuilds the activity from saved state.
        controller = saved == null ? controller.setup() : controller.setup(saved);
        activity = controller.get();
        // The WebView is expected to be the first child of the content view.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Runs tasks posted during creation without moving the clock, so no delayed task fires
        // yet.
        idle(Duration.ZERO);
    }

    private void start(String origin) {
        // Default settings: dim after 5 minutes to 15 percent.
        start(origin, 5, 15, null);
    }

    private static void idle(Duration duration) {
        // Advances the main looper's clock by the duration and runs every task due by then;
        // Duration.ZERO runs only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Field i of the settings dialog: address, minutes, percent, each after its label. */
    private static EditText field(int i) {
        ViewGroup scroll = (ViewGroup) shadowOf(dialog()).getView();
        // The dialog's view is a scroll container whose first child alternates label and field, so
        // field i sits at 2i+1: address at 1, minutes at 3, percent at 5.
        return (EditText) ((ViewGroup) scroll.getChildAt(0)).getChildAt(2 * i + 1);
    }

    private static void enter(String address, String minutes, String percent) {
        String[] values = {address, minutes, percent};
        for (int i = 0; i < 3; i++) {
            field(i).setText(values[i]);
            // Clears any error left by an earlier attempt, so an assertion afterwards sees only
            // the error set by this click.
            field(i).setError(null);
        }
        // The positive button runs validation; on bad input the dialog stays open for the next
        // enter call.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private float brightness() {
        // -1 is the window's no-override value, which these tests read as undimmed.
        return activity.getWindow().getAttributes().screenBrightness;
    }

    private void backMenu(int item) {
        activity.onBackPressed();
        // As the back test shows, item 0 opens settings, 1 reloads and 2 finishes the activity.
        shadowOf(dialog()).clickOnItem(item);
        idle(Duration.ZERO);
    }

    @Test
    public void startOpensSettingsWithoutOriginAndLoadsTheSavedOrigin() {
        start(null);
        assertTrue(dialog().isShowing());
        assertNull(shadowOf(web).getLastLoadedUrl());

        // Forgets earlier dialogs so the second launch can prove it opens none.
        ShadowDialog.reset();
        start(ORIGIN);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(ORIGIN, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void savedStateRestoresTheWebViewInsteadOfLoadingTheRoot() {
        start(ORIGIN);
        // Puts a page deeper than the root in history, so a restore can be told apart from a fresh
        // load of the origin.
        shadowOf(web).pushEntryToHistory(ORIGIN + "/room/2");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);

        start(ORIGIN, 5, 15, state);
        assertEquals(ORIGIN + "/room/2", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void settingsSaveANormalisedOriginAndLoadItsPairPage() {
        start(null);
        // Surrounding spaces, upper-case host letters, the https default port 443 and the trailing
        // slash are all expected to be dropped from the saved origin.
        enter(" https://Dash.EXAMPLE.test:443/ ", "10", "40");
        assertFalse(dialog().isShowing());
        var preferences = app.getSharedPreferences("display", Application.MODE_PRIVATE);
        assertEquals("https://dash.example.test", preferences.getString("origin", null));
        assertEquals(10, preferences.getInt("dim_minutes", -1));
        assertEquals(40, preferences.getInt("dim_percent", -1));
        assertEquals("https://dash.example.test/pair", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void settingsRejectBadInputAndStayOpen() {
        start(null);
        // Rejected addresses: empty, plain http, and ones with a path, query, fragment or user
        // info, or a port outside 1 to 65535.
        for (String address : new String[]{"", "http://dash.test", "https://dash.test/path", "https://dash.test/?q=1",
                "https://dash.test#top", "https://user@dash.test", "https://dash.test:0", "https://dash.test:65536"}) {
            enter(address, "5", "15");
            assertNotNull(address, field(0).getError());
        }
        // Minutes outside 0 to 1440 are rejected; 0 itself is accepted and means never dim, as
        // zeroMinutesNeverDims shows.
        for (String minutes : new String[]{"", "-1", "1441"}) {
            enter(ORIGIN, minutes, "15");
            assertNotNull(minutes, field(1).getError());
        }
        // Percent must lie between 1 and 100.
        for (String percent : new String[]{"0", "101"}) {
            enter(ORIGIN, "5", percent);
            assertNotNull(percent, field(2).getError());
        }
        assertTrue(dialog().isShowing());
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertNull(app.getSharedPreferences("display", Application.MODE_PRIVATE).getString("origin", null));
    }

    @Test
    public void savingTheSameOriginKeepsThePage() {
        start(ORIGIN);
        // A page below the root; saving the unchanged origin must leave it loaded rather than go
        // back to the root.
        web.loadUrl(ORIGIN + "/room/2");
        backMenu(0);
        enter(ORIGIN, "5", "15");
        assertFalse(dialog().isShowing());
        assertEquals(ORIGIN + "/room/2", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void linksStayOnTheOriginAndOthersGoToABrowser() {
        start(ORIGIN);
        // Host matching ignores case, and paths and queries on the origin stay in the WebView,
        // which false signals here.
        assertFalse(client().shouldOverrideUrlLoading(web, "https://DASH.example.test:8443/room?x=1"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Another host, the same host over http, and an .apk file on the origin all leave the app
        // as an ACTION_VIEW intent carrying the exact URL.
        for (String url : new String[]{"https://other.test/", "http://dash.example.test:8443/", ORIGIN + "/app.apk"}) {
            assertTrue(client().shouldOverrideUrlLoading(web, url));
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        // intent: and mailto: links are consumed but start nothing.
        assertTrue(client().shouldOverrideUrlLoading(web, "intent://scan#Intent;end"));
        assertTrue(client().shouldOverrideUrlLoading(web, "mailto:help@example.test"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Downloads are handed to a viewer as well, with the download URL as the intent data.
        shadowOf(web).getDownloadListener().onDownloadStart(ORIGIN + "/report.pdf", "", "", "application/pdf", 1);
        assertEquals(ORIGIN + "/report.pdf", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void aLinkWithNoBrowserShowsAToast() {
        start(ORIGIN);
        // Makes startActivity fail when nothing resolves the intent, as on a device with no
        // browser.
        shadowOf(app).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(web, "https://other.test/"));
        assertEquals("No browser is available to open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void idleScreenDimsAndTheWakingTouchIsSwallowed() {
        start(ORIGIN, 2, 40, null);
        // Two minutes is 120 seconds: at 119 s brightness is untouched, and the one-second step
        // reaches the deadline and dims to 40 percent.
        idle(Duration.ofSeconds(119));
        assertEquals(-1f, brightness(), 0f);
        idle(Duration.ofSeconds(1));
        assertEquals(0.40f, brightness(), 1e-6f);

        // The touch that wakes the screen is consumed, both down and up, so it never reaches the
        // page.
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertEquals(-1f, brightness(), 0f);
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0)));
        // The next touch reaches the (empty, unsized) window, which leaves it unhandled.
        assertFalse(activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));

        // The touch restarted the countdown, and pausing hands brightness back.
        idle(Duration.ofMinutes(2));
        assertEquals(0.40f, brightness(), 1e-6f);
        controller.pause();
        assertEquals(-1f, brightness(), 0f);
    }

    @Test
    public void dimmingNeverBrightensNorReachesZero() {
        // A system brightness of 20 out of 255 is below 15 percent of full (about 38), so the
        // dimmed level is expected to stay at 20/255 rather than brighten.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 20);
        start(ORIGIN, 1, 15, null);
        idle(Duration.ofMinutes(1));
        assertEquals(20 / 255f, brightness(), 1e-6f);

        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
        // Counts as a touch and restarts the countdown, so the next minute dims again using the
        // new system value.
        activity.onUserInteraction();
        idle(Duration.ofMinutes(1));
        // With system brightness 0 the level is held at the lowest non-zero step, 1/255.
        assertEquals(1 / 255f, brightness(), 1e-6f);
    }

    @Test
    public void zeroMinutesNeverDims() {
        start(ORIGIN, 0, 15, null);
        // Two days outlasts any allowed timeout, showing that 0 minutes schedules nothing.
        idle(Duration.ofDays(2));
        assertEquals(-1f, brightness(), 0f);
    }

    @Test
    public void anEmptyDashboardPageOpensTheErrorDialog() {
        start(ORIGIN);
        // The content check is expected 8 seconds after a page on the origin finishes: none at
        // 7999 ms, one at 8000 ms.
        client().onPageFinished(web, ORIGIN);
        idle(Duration.ofMillis(7999));
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        idle(Duration.ofMillis(1));
        assertNotNull(shadowOf(web).getLastEvaluatedJavascript());
        // The callback receives the script's value as text: "true" leaves the page alone, while
        // "false" opens the error dialog.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(dialog().isShowing());
    }

    @Test
    public void downloadsAndOtherOriginsAreNotChecked() {
        start(ORIGIN);
        // A /downloads page and a foreign page get no content check, even 9 seconds on, past the
        // 8-second delay.
        for (String url : new String[]{ORIGIN + "/downloads", "https://other.test/"}) {
            web.loadUrl(url);
            client().onPageFinished(web, url);
            idle(Duration.ofSeconds(9));
        }
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void loadAndCertificateErrorsOpenOneErrorDialog() {
        start(ORIGIN);
        boolean[] cancelled = new boolean[2];
        // A certificate error for another host is cancelled without any dialog.
        client().onReceivedSslError(web, handler(cancelled, 0), new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://other.test/"));
        assertTrue(cancelled[0]);
        assertNull(ShadowDialog.getLatestDialog());

        // For the dashboard origin the load is cancelled too, and the load error that follows must
        // not stack a second dialog on the first.
        client().onReceivedSslError(web, handler(cancelled, 1), new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, ORIGIN + "/"));
        assertTrue(cancelled[1]);
        client().onReceivedError(web, -2, "host lookup", ORIGIN);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(dialog().isShowing());
    }

    private static SslErrorHandler handler(boolean[] cancelled, int index) {
        // Only cancel is overridden; it marks which handler was called so each case can be checked
        // separately.
        return new SslErrorHandler() {
            @Override public void cancel() {
                cancelled[index] = true;
            }
        };
    }

    @Test
    public void errorDialogButtonsRetryOpenSettingsOrClose() {
        start(ORIGIN);
        client().onReceivedError(web, -2, "host lookup", ORIGIN);
        // Positive retries by reloading the WebView.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        assertEquals(1, shadowOf(web).getReloadInvocations());

        client().onReceivedError(web, -2, "host lookup", ORIGIN);
        // Neutral opens settings with the address field filled from the saved origin.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(Duration.ZERO);
        assertEquals(ORIGIN, field(0).getText().toString());

        client().onReceivedError(web, -2, "host lookup", ORIGIN);
        // Negative only closes the dialog.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(Duration.ZERO);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void noErrorDialogWhilePaused() {
        start(ORIGIN);
        controller.pause();
        client().onReceivedError(web, -2, "host lookup", ORIGIN);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backGoesBackInHistoryThenOpensTheMenu() {
        start(ORIGIN);
        // While the WebView has history, back steps back in it and opens no menu.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(web).setCanGoBack(false);
        backMenu(0);
        assertEquals(ORIGIN, field(0).getText().toString());
        // Closes settings so the next back press shows a fresh menu as the latest dialog.
        dialog().dismiss();
        backMenu(1);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        backMenu(2);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reloadLoadsTheRootFromAForeignPage() {
        start(ORIGIN);
        // From a foreign page, reload is expected to load the origin root instead of calling
        // reload.
        web.loadUrl("https://other.test/");
        backMenu(1);
        assertEquals(0, shadowOf(web).getReloadInvocations());
        assertEquals(ORIGIN, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void immersiveFlagsAreReappliedOnResumeFocusAndPageFinish() {
        start(ORIGIN);
        View decor = activity.getWindow().getDecorView();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
        // Clearing the flags before each hook shows that the hook itself sets them again.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
        decor.setSystemUiVisibility(0);
        // Even a page that gets no content check still reapplies the flags.
        client().onPageFinished(web, ORIGIN + "/downloads");
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    }
}
