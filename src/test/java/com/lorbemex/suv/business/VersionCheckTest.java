/*
 * Runs "check version" on the version page against the local PushServer, which provides the latest
 * version, its notes and the APK. Each test starts a new server and resets AppUpdata's static
 * downloading and userCancelled flags. It then taps the button, waits for the spinner to close and
 * checks the update dialog or a toast. Robolectric records but does not run started services, so
 * the download tests build UpdateService by hand from the recorded intent and poll until the
 * download flag clears.
 */
package com.lorbemex.suv.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.lorbemex.suv.TestSupport;
import com.lorbemex.suv.business.views.AppUpdata;
import com.ppyum.Hisee2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import pushserver.PushServer;

/** "Check version" on the version page against the update server stand-in, and the download (job I5). */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
    /**
     * A new server is started for each test, unlike the class-wide one in PushSetActivityTest.
     */
    private PushServer server;

    @Before
    public void setUp() throws IOException {
        server = PushServer.start();
        // Both flags are static and would otherwise carry over from an earlier test's download.
        AppUpdata.downloading = false;
        AppUpdata.userCancelled = false;
    }

    @After
    public void tearDown() {
        PushServer.stop();
    }

    /** Taps "check version" and waits until the "connecting" spinner has closed. */
    private static VersionHelpActivity checkVersion() {
        VersionHelpActivity page = Robolectric.buildActivity(VersionHelpActivity.class).setup().get();
        page.findViewById(R.id.check_version).performClick();
        // The spinner is shown synchronously by the click, so it is the latest dialog at this
        // point.
        final Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
        // Closing the spinner marks the end of the server exchange.
        assertTrue(TestSupport.idleUntil(() -> !spinner.isShowing(), 10000));
        return page;
    }

    private static void assertToast(Context context, int text) {
        // Waits up to 2 s for the toast, then checks its text.
        assertTrue(TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null, 2000));
        assertEquals(context.getString(text), ShadowToast.getTextOfLatestToast());
        // The spinner still being the latest dialog shows that no update dialog was opened.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void newerVersionShowsUpdateDialogAndDownloadsTheApk() throws Exception {
        // Reports external storage as mounted for the download to save into.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Version 2 is newer than version 1, which sameVersionShowsUpToDate treats as current.
        server.setLatestVersion(2, "Faster playback");
        checkVersion();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("New version available", shadowOf(dialog).getTitle().toString());
        assertEquals("Faster playback", shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work, which sets the download flag and asks for the service.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppUpdata.downloading);
        Application app = RuntimeEnvironment.getApplication();
        Intent service = shadowOf(app).getNextStartedService();
        // Creates the service and delivers the recorded intent with flags 0 and startId 1.
        Robolectric.buildService(AppUpdata.UpdateService.class, service).create().startCommand(0, 1);
        // The flag clears once the download has ended.
        assertTrue(TestSupport.idleUntil(() -> !AppUpdata.downloading, 10000));

        // The finished download's notification opens the installer on the APK that was saved.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The finished download is posted with notification id 0.
        Notification done = shadowOf(manager).getNotification(0);
        Intent install = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The saved file holds exactly what the server serves for version 2.
        assertEquals("APK of version 2", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
        // Swiping the download notification away reaches UpdataReceive, which marks the download cancelled.
        done.deleteIntent.send();
        // Delivers the delete intent's broadcast on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppUpdata.userCancelled);
    }

    @Test
    public void sameVersionShowsUpToDate() {
        server.setLatestVersion(1, "Current");
        VersionHelpActivity page = checkVersion();
        assertToast(page, R.string.up_to_data);
    }

    @Test
    public void serverDownShowsGetInfoFail() {
        // Stopped before the check so the connection fails; the stop in tearDown runs again
        // afterwards.
        PushServer.stop();
        VersionHelpActivity page = checkVersion();
        assertToast(page, R.string.get_info_fail);
    }

    @Test
    public void finishedDownloadStopsTheUpdateService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server.setLatestVersion(2, "Faster playback");
        checkVersion();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        AppUpdata.UpdateService service = Robolectric.buildService(AppUpdata.UpdateService.class, started).create()
                .startCommand(0, 1).get();
        assertTrue(TestSupport.idleUntil(() -> !AppUpdata.downloading, 10000));
        // The service calls stopSelf once the download is done.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
