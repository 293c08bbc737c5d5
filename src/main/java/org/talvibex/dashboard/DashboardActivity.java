/*
 * Runs a full-screen WebView kiosk that is locked to one HTTPS origin, which the user enters in a
 * settings dialog and which shared preferences keep alongside the dimming options. Navigation
 * within that origin stays in the WebView. Other http or https links and downloads go to an
 * external viewer, and any other scheme is dropped. A single main-thread handler drives two
 * delayed tasks: an idle timer that dims the window, restarted by user interaction and lifecycle
 * changes, and a post-load check that reports a dashboard page whose root element stayed empty.
 * Load and certificate failures reuse one error dialog that offers retry, settings or close.
 */
package org.talvibex.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public final class DashboardActivity extends Activity {
    /**
     * Immersive sticky flags hide the status and navigation bars while keeping the layout stable;
     * they are reapplied after each page load, on resume and on regaining focus.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    /**
     * Defaults apply when preferences hold no value, so a fresh install dims after 5 minutes to 15
     * percent.
     */
    private static final int DEFAULT_DIM_MINUTES = 5;
    private static final int DEFAULT_DIM_PERCENT = 15;

    private SharedPreferences preferences;
    private WebView web;
    private Uri origin;
    private int dimMinutes;
    private int dimPercent;
    /**
     * True between onResume and onPause; gates idle-timer scheduling and error dialogs.
     */
    private boolean foreground;
    /**
     * True from the moment dimScreen runs until resetIdleTimer hands brightness back to the
     * system.
     */
    private boolean dimmed;
    /**
     * Set by the down event that wakes a dimmed screen and cleared by that gesture's up or cancel.
     */
    private boolean swallowWakeTouch;
    /**
     * Held so that a second error arriving while the first dialog is still open is ignored.
     */
    private AlertDialog pageError;
    /**
     * Bound to the main looper, so both runnables touch the window and WebView on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dimScreen = new Runnable() {
        @Override public void run() {
            dimmed = true;
            // Converts the percent setting to a window brightness fraction, e.g. 15 becomes 0.15.
            float brightness = dimPercent / 100f;
            int current = Settings.System.getInt(
                    getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
            // Takes the lower of the target and the current system level, so dimming never
            // brightens, and floors it at 1/255 to stay above zero. Example: 15 percent with a
            // system level of 20 gives min(0.15, 0.078) = 0.078.
            setBrightness(Math.max(1 / 255f, Math.min(brightness, current / 255f)));
        }
    };
    private final Runnable checkPage = new Runnable() {
        @Override public void run() {
            // web is null after onDestroy, and only dashboard pages are checked.
            if (web == null || !isDashboardPage(web.getUrl())) return;
            // Captures the URL so that a result arriving after a navigation is discarded.
            final String url = web.getUrl();
            web.evaluateJavascript(
                    "!!(document.getElementById('root') && document.getElementById('root').firstChild)",
                    result -> {
                        // The result comes back as a JSON string, so "false" means the root
                        // element is missing or has no child.
                        if ("false".equals(result) && url.equals(web.getUrl()) && foreground) {
                            showPageError("MyLight did not load in this Fire WebView. Try reloading or updating Fire OS.");
                        }
                    });
        }
    };

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Keeps the screen on, so the app's own idle timer handles dimming instead of the system
        // timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        preferences = getSharedPreferences("display", MODE_PRIVATE);
        dimMinutes = preferences.getInt("dim_minutes", DEFAULT_DIM_MINUTES);
        dimPercent = preferences.getInt("dim_percent", DEFAULT_DIM_PERCENT);
        // A missing or invalid stored origin yields null.
        origin = parseOrigin(preferences.getString("origin", ""));
        // The WebView must exist before state is restored or the settings dialog runs, because
        // saving settings loads pages into it.
        createDashboard();
        // Without an origin, settings open first. Otherwise the saved history is restored, and the
        // origin root is loaded when nothing was restored.
        if (origin == null) showSettings();
        else if (saved == null || web.restoreState(saved) == null) web.loadUrl(origin.toString());
    }

    private void createDashboard() {
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(243, 246, 241));
        WebSettings settings = web.getSettings();
        settings.setUserAgentString(settings.getUserAgentString() + " MyLightDashboard");
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content access are all disabled here, so the WebView only loads network
        // content.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // HTTP subresources are blocked on HTTPS pages.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        CookieManager.getInstance().setAcceptCookie(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String value) {
                Uri target = Uri.parse(value);
                // Only same-origin URLs whose path does not end in .apk stay in the WebView;
                // everything else goes to openExternal, which drops schemes other than http and
                // https.
                if (sameOrigin(target) && !(target.getPath() != null && target.getPath().endsWith(".apk"))) {
                    return false;
                }
                openExternal(target);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Cancels any pending check from the previous load so it cannot fire against the
                // new page.
                handler.removeCallbacks(checkPage);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Schedules the root check 8 seconds after a dashboard page finishes; the
                // /downloads path is excluded by isDashboardPage.
                if (isDashboardPage(url)) handler.postDelayed(checkPage, 8000L);
                fullscreen();
            }

            @Override
            public void onReceivedError(WebView view, int code, String description, String failedUrl) {
                // Every reported error shows the same message, and showPageError drops repeats
                // while a dialog is visible.
                showPageError("The dashboard could not be reached. Check Wi-Fi and your MyLight server address.");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancels the load on every certificate error, so no failing certificate is
                // accepted; only errors on the dashboard origin are shown, while others fail
                // without a dialog.
                handler.cancel();
                if (sameOrigin(Uri.parse(error.getUrl()))) {
                    showPageError("The Fire tablet could not verify this server’s HTTPS certificate.");
                }
            }
        });
        // Downloads are handed to openExternal, so only http and https download URLs are opened.
        web.setDownloadListener((url, userAgent, content, type, length) -> openExternal(Uri.parse(url)));
        setContentView(web);
    }

    private void fullscreen() {
        getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) fullscreen();
    }

    @Override
    public void onResume() {
        super.onResume();
        foreground = true;
        web.onResume();
        // Starts the idle countdown now that foreground is true.
        resetIdleTimer();
        fullscreen();
    }

    @Override
    public void onPause() {
        // Restore brightness and stop the idle timer while in the background.
        foreground = false;
        resetIdleTimer();
        // Dropped so that no error dialog is raised for a page checked while in the background.
        handler.removeCallbacks(checkPage);
        web.onPause();
        // Writes cookies to storage so the session survives if the process is killed.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Stores the WebView back/forward list in the bundle that onCreate passes to restoreState.
        web.saveState(out);
    }

    @Override
    public void onDestroy() {
        // A null token removes every pending runnable, so neither runs after web is set to null.
        handler.removeCallbacksAndMessages(null);
        // Detaches the WebView from the window before it is destroyed.
        setContentView(new View(this));
        web.destroy();
        web = null;
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        resetIdleTimer();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && dimmed) {
            // Swallow the whole touch sequence that wakes a dimmed screen
            // so the wake tap does not reach the dashboard.
            swallowWakeTouch = true;
            // Swallowed events never reach super, which is what calls onUserInteraction, so the
            // reset must happen here to undim.
            resetIdleTimer();
        }
        if (swallowWakeTouch) {
            // Returning true consumes every event of the waking gesture, including its final up.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                swallowWakeTouch = false;
            }
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    private void resetIdleTimer() {
        // Removes any pending dim so that only one is ever queued.
        handler.removeCallbacks(dimScreen);
        if (dimmed) {
            dimmed = false;
            // The value -1 returns control to the system brightness setting.
            setBrightness(-1f);
        }
        if (foreground && dimMinutes > 0) {
            // Long arithmetic gives 5 minutes as 300,000 ms and the 1,440 maximum as 86,400,000
            // ms; 0 minutes schedules nothing.
            handler.postDelayed(dimScreen, dimMinutes * 60L * 1000L);
        }
    }

    private void setBrightness(float value) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = value;
        getWindow().setAttributes(params);
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and opens the menu only at its start; choice index
        // 0 opens settings, 1 reloads, and any other index finishes.
        if (web.canGoBack()) web.goBack();
        else new AlertDialog.Builder(this)
                .setTitle("MyLight")
                .setItems(new String[]{"Display settings", "Reload dashboard", "Close MyLight"}, (dialog, which) -> {
                    if (which == 0) showSettings();
                    else if (which == 1) reloadDashboard();
                    else finish();
                })
                .show();
    }

    private void reloadDashboard() {
        // Reloads when the current page is within the origin; a null, blank or foreign URL loads
        // the origin root instead.
        if (origin == null) showSettings();
        else if (sameOrigin(Uri.parse(web.getUrl() == null ? "" : web.getUrl()))) web.reload();
        else web.loadUrl(origin.toString());
    }

    private void showPageError(String message) {
        // Skipped when hidden, finishing or already showing, so at most one error dialog is open.
        if (!foreground || isFinishing() || (pageError != null && pageError.isShowing())) return;
        pageError = new AlertDialog.Builder(this)
                .setTitle("MyLight dashboard")
                .setMessage(message)
                .setPositiveButton("Retry", (dialog, which) -> reloadDashboard())
                .setNeutralButton("Settings", (dialog, which) -> showSettings())
                .setNegativeButton("Close", null)
                .show();
    }

    private boolean isDashboardPage(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        // A dashboard page is any same-origin URL except the exact path /downloads.
        return sameOrigin(uri) && !"/downloads".equals(uri.getPath());
    }

    private boolean sameOrigin(Uri target) {
        // The origin host is already lowercase from parseOrigin, and a target with no host fails
        // equalsIgnoreCase(null).
        return origin != null
                && "https".equalsIgnoreCase(target.getScheme())
                && origin.getHost().equalsIgnoreCase(target.getHost())
                && port(origin) == port(target);
    }

    private static int port(Uri uri) {
        return uri.getPort() == -1 ? 443 : uri.getPort();
    }

    private void openExternal(Uri target) {
        String scheme = target.getScheme();
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, target));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No browser is available to open this link.", Toast.LENGTH_LONG).show();
        }
    }

    private void showSettings() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels.
        int padding = Math.round(20 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, 0, padding, 0);
        EditText address = input(layout, "MyLight HTTPS address", origin == null ? "" : origin.toString(), android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        address.setHint("https://mylight.example.com");
        EditText minutes = input(layout, "Dim after minutes (0 disables dimming)", Integer.toString(dimMinutes), android.text.InputType.TYPE_CLASS_NUMBER);
        EditText percent = input(layout, "Dimmed brightness (%)", Integer.toString(dimPercent), android.text.InputType.TYPE_CLASS_NUMBER);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("MyLight display settings")
                .setView(scroll)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null)
                .create();
        // The Save listener is replaced after show because the builder's default would dismiss the
        // dialog on any click; this keeps it open on invalid input.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            Uri parsed = parseOrigin(address.getText().toString());
            if (parsed == null) {
                address.setError("Enter the HTTPS origin of your MyLight server.");
                return;
            }
            int minuteValue = number(minutes, 0, 1_440);
            int percentValue = number(percent, 1, 100);
            // number returns -1 for bad input, which is below both minimums, and has already
            // marked the field.
            if (minuteValue < 0 || percentValue < 0) return;
            // Compared before overwriting, so a new origin can trigger a fresh load below.
            boolean changed = !parsed.equals(origin);
            origin = parsed;
            dimMinutes = minuteValue;
            dimPercent = percentValue;
            preferences.edit()
                    .putString("origin", origin.toString())
                    .putInt("dim_minutes", dimMinutes)
                    .putInt("dim_percent", dimPercent)
                    .apply();
            dialog.dismiss();
            // Reschedules dimming with the new delay.
            resetIdleTimer();
            // Only a changed origin loads its /pair path; saving the same origin leaves the page
            // alone.
            if (changed) web.loadUrl(origin.toString() + "/pair");
        }));
        dialog.show();
    }

    private EditText input(LinearLayout parent, String label, String value, int type) {
        TextView text = new TextView(this);
        text.setText(label);
        EditText field = new EditText(this);
        // A generated id lets the label be linked to its field for accessibility.
        field.setId(View.generateViewId());
        text.setLabelFor(field.getId());
        field.setSingleLine(true);
        field.setInputType(type);
        field.setText(value);
        parent.addView(text);
        parent.addView(field);
        return field;
    }

    /**
     * Returns -1 and sets a field error for empty, non-numeric, overflowing or out-of-range text;
     * -1 never collides with a valid value because both callers pass a minimum of 0 or more.
     */
    private static int number(EditText field, int min, int max) {
        try {
            int value = Integer.parseInt(field.getText().toString());
            if (value >= min && value <= max) return value;
        } catch (NumberFormatException ignored) {}
        field.setError("Enter a value from " + min + " to " + max + '.');
        return -1;
    }

    private static Uri parseOrigin(String value) {
        try {
            URI uri = new URI(value.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null
                    || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null
                    || uri.getRawFragment() != null
                    || uri.getPort() == 0
                    || uri.getPort() > 65_535
                    || !(uri.getPath().isEmpty() || "/".equals(uri.getPath()))) {
                return null;
            }
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            int port = uri.getPort();
            return Uri.parse("https://" + host + (port == -1 || port == 443 ? "" : ":" + port));
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
