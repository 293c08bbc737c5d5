/*
 * The start: Robolectric is this app's host. Runs DashboardActivity from the manifest's launcher
 * intent in a Robolectric sandbox and prints what the screen then holds. -Dorigin=https://...
 * is written into the "display" preferences first, as an earlier save in the settings would have.
 */
package org.talvibex.dashboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Command-line entry point: runs Start once under JUnit so Robolectric can build its sandbox, and
 * prints what the screen shows.
 */
public final class Launcher {
    public static void main(String[] args) {
        // runClasses builds the Robolectric runner named by Start's RunWith; calling start
        // directly would run outside the sandbox.
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Exits 0 on success and 1 on any failure, after each failure's trace has gone to stderr.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Start {
        @Test
        public void start() throws ClassNotFoundException {
            Application app = RuntimeEnvironment.getApplication();
            // Without the property the preferences are left as they are, so an empty store shows
            // the first-run state.
            String origin = System.getProperty("origin");
            if (origin != null) {
                app.getSharedPreferences("display", Application.MODE_PRIVATE).edit().putString("origin", origin).commit();
            }
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The class comes from the launcher intent's component, so whichever activity the
            // manifest names as launcher is the one started.
            Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, launch).setup().get();
            // A showing dialog is printed field by field; otherwise the WebView's current URL is
            // printed.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog: " + shadowOf(dialog).getTitle());
                // Same layout the tests rely on: the dialog view's first child holds the labels
                // and fields.
                ViewGroup fields = (ViewGroup) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
                for (int i = 0; i < fields.getChildCount(); i++) {
                    TextView view = (TextView) fields.getChildAt(i);
                    // Labels print their text; fields print their value in brackets, followed by
                    // the hint when the value is empty.
                    System.out.println(view instanceof EditText
                            ? "  [" + view.getText() + "]" + (view.getText().length() == 0 ? " hint: " + view.getHint() : "")
                            : view.getText());
                }
                System.out.println("Buttons: " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                        + ", " + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
            } else {
                // The WebView is taken as the first child of the content view, as in the tests.
                WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
                System.out.println("WebView loaded: " + web.getUrl());
            }
        }
    }
}
