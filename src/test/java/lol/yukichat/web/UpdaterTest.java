/*
 * Tests the update path. A check asks the mock hub for the latest release, and a newer version
 * code is offered in a dialog. The file is then downloaded and handed to Android's package
 * installer, whose status comes back to MainActivity as an ACTION_STATUS intent. Install failures
 * are shown in a dialog and reported to the hub's log, and the tests count those reports among the
 * recorded requests.
 */
package lol.yukichat.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import okhttp3.mockwebserver.MockResponse;

import okio.Buffer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class UpdaterTest extends Host {
    /**
     * Builds the hub's release answer for a given version code; in these tests 11 counts as newer
     * and 10 as the current version.
     */
    private static MockResponse release(int code) {
        return json("{\"version_code\":" + code + ",\"version_name\":\"0.5.0\",\"url\":\""
            + Updater.HUB + "/yukiweb/yukiweb-0.5.0.apk\"}");
    }

    @Test
    public void aNewerReleaseIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        // Requests ending in .apk get 150,000 zero bytes as the file; every other request gets the
        // release for code 11.
        answer = r -> r.getPath().endsWith(".apk")
            ? new MockResponse().setBody(new Buffer().write(new byte[150_000])) : release(11);
        menu(2);
        tap("Check for updates");
        until(() -> dialog() != null && "YukiWeb 0.5.0 is out".equals(shadowOf(dialog()).getTitle().toString()));
        press(AlertDialog.BUTTON_POSITIVE);
        // Without permission to install from this source, accepting the offer opens the
        // unknown-sources settings page instead of downloading.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());

        // Once the permission is granted, the offer is shown again for Updater.available, and this
        // time accepting it leads to the installer.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        Updater.offer(a, Updater.available);
        press(AlertDialog.BUTTON_POSITIVE);
        // The installer takes the committed session and answers through MainActivity.
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(Updater.ACTION_STATUS, shadowOf(a).getNextStartedActivity().getAction());
        // After a refresh, the screens show an "Update to 0.5.0" row.
        a.screens.refresh();
        idle();
        assertTrue(shows("Update to 0.5.0"));
    }

    @Test
    public void theCurrentReleaseAndAStoppedHubAreSaidOnAManualCheck() throws Exception {
        answer = r -> release(10);
        // The true argument marks a manual check, which reports the outcome even when there is
        // nothing new: a dialog for the current version, and a toast when the hub answers 503.
        Updater.check(a, true);
        until(() -> dialog() != null);
        assertEquals("You have the latest version.", shadowOf(dialog()).getMessage().toString());
        answer = r -> new MockResponse().setResponseCode(503);
        Updater.check(a, true);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Couldn't check for updates", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachInstallFailureIsExplainedAndReported() throws Exception {
        int[] codes = {PackageInstaller.STATUS_FAILURE_ABORTED, PackageInstaller.STATUS_FAILURE_BLOCKED,
            PackageInstaller.STATUS_FAILURE_STORAGE, PackageInstaller.STATUS_FAILURE_CONFLICT,
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, PackageInstaller.STATUS_FAILURE_INVALID,
            PackageInstaller.STATUS_FAILURE};
        String[] said = {"The update was cancelled.", "The phone blocked", "Not enough free space",
            "This YukiWeb was installed from a different build", "This version doesn't support",
            "The downloaded file is damaged", "The update didn't install."};
        // Each installer failure code must bring up the "Update failed" dialog, with its own
        // explanation first and the installer's message after a blank line.
        for (int i = 0; i < codes.length; i++) {
            a.onNewIntent(new Intent(Updater.ACTION_STATUS).putExtra(PackageInstaller.EXTRA_STATUS, codes[i])
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "why" + i));
            assertEquals("Update failed", shadowOf(dialog()).getTitle().toString());
            String msg = shadowOf(dialog()).getMessage().toString();
            assertTrue(msg, msg.startsWith(said[i]) && msg.endsWith("\n\nwhy" + i));
        }
        // Reports arrive asynchronously, so the test waits until there is one for each of the
        // seven codes.
        until(() -> reports() == codes.length);
        assertEquals(codes.length, reports());

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A status asking for user action starts the installer's own confirmation intent as given.
        a.onNewIntent(new Intent(Updater.ACTION_STATUS)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(a).getNextStartedActivity().getAction());
    }

    private static long reports() {
        // Counts the log requests sent from this Android build; asked is locked during the scan so
        // that the list cannot change while it is streamed.
        synchronized (asked) { return asked.stream().filter(r -> r.getPath().startsWith("/yukiweb/log?s=android&m=android%200.4.1")).count(); }
    }
}
