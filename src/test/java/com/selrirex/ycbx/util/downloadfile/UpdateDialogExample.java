/*
 * Builds DownloadFileActivity through Robolectric's full lifecycle and then drives it from the
 * test thread. Each loop pass idles the main looper so that posted work runs, prints the progress
 * text when it changes, and checks for a started activity. The loop ends on the first started
 * activity, the first toast or after 60 seconds, and the last printed line tells which of the
 * first two it was.
 */
package com.selrirex.ycbx.util.downloadfile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.selrirex.ycbx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Start of the update dialog: opens DownloadFileActivity under Robolectric with the four extras
 * given as -D properties, does the user's part (grants storage, taps start) and prints what the
 * screen shows. Run as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateDialogExample {
    @Test
    public void updateDialog() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // This lets Environment's public-directory lookups resolve to a path under the external
        // storage root inside Robolectric.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Intent intent = new Intent(app, DownloadFileActivity.class);
        for (String extra : new String[]{"app_down_url", "update_versions", "update_info", "is_force_update"}) {
            // A property not passed with -D gives null, and the extra is then stored as a null
            // String.
            intent.putExtra(extra, System.getProperty(extra));
        }
        DownloadFileActivity activity = Robolectric.buildActivity(DownloadFileActivity.class, intent).setup().get();
        // The activity can finish itself during setup, so in that case no view is read.
        if (activity.isFinishing()) {
            System.out.println("The dialog closed at once.");
            return;
        }
        for (int id : new int[]{R.id.update_info, R.id.startDownload, R.id.afterUpdate}) {
            TextView view = activity.findViewById(id);
            System.out.println((view.isShown() ? "Shown: " : "Hidden: ") + view.getText());
        }
        // The permission is granted only after setup, so the screen printed above was built
        // without it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.startDownload).performClick();
        TextView progress = activity.findViewById(R.id.progress_text);
        String shown = "";
        Intent installer = null;
        long end = System.currentTimeMillis() + 60000;
        // ShadowToast keeps the latest toast text, so any toast ends the wait, not only an error
        // one.
        while (installer == null && ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            // Robolectric's paused main looper runs posted work only when idled, so without this
            // no progress or result would reach the views.
            shadowOf(Looper.getMainLooper()).idle();
            if (!shown.equals(progress.getText().toString())) {
                shown = progress.getText().toString();
                System.out.println(shown);
            }
            // Any started activity ends the loop, and reading it takes it off Robolectric's queue.
            installer = shadowOf(app).getNextStartedActivity();
            // At 20 ms a pass, the 60-second window allows roughly 3000 passes.
            Thread.sleep(20);
        }
        System.out.println(installer != null ? "Installer started: " + installer
                : "Toast: " + ShadowToast.getTextOfLatestToast());
    }
}
