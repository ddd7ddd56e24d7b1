package lol.yukichat.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The in-app updater: checks the site's manifest, downloads the APK, and hands it to the
 * system installer. The update installs over this package, so the app's data stays.
 */
final class Updater {
    /** This build's version code. */
    static final int CODE = 10;
    static final String NAME = "0.4.1";
    /** The site behind updates, Yuki ID and sync; runs and tests point it elsewhere with -Dyukiweb.hub. */
    static final String HUB = System.getProperty("yukiweb.hub", "https://hub.chat.example");
    static final String MANIFEST = HUB + "/yukiweb/android.json";
    static final String ACTION_STATUS = "lol.yukichat.web.INSTALL_STATUS";

    /** The newer release found by the last check. */
    static JSONObject available;

    private static boolean busy;

    /** Fetch the manifest on a background thread and offer the update if it's newer.
     *  @param manual true when the user asked — errors are reported, and "current" is said out
     *                loud instead of nothing happening */
    static void check(Activity act, boolean manual) {
        new Thread(() -> {
            try {
                try (Response r = new OkHttpClient().newCall(
                        new Request.Builder().url(MANIFEST).build()).execute()) {
                    JSONObject m = new JSONObject(r.body().string());
                    boolean newer = m.optInt("version_code") > CODE;
                    if (newer) available = m;
                    act.runOnUiThread(() -> {
                        if (newer) offer(act, m);
                        else if (manual) Ui.dialog(act)
                            .setTitle("YukiWeb " + NAME)
                            .setMessage("You have the latest version.")
                            .setPositiveButton("OK", null).show();
                    });
                }
            } catch (Exception e) {
                if (manual) act.runOnUiThread(() -> Toast.makeText(act,
                    "Couldn't check for updates", Toast.LENGTH_SHORT).show());
            }
        }).start();

        // Clear out an APK left from an earlier update.
        if (!busy) new File(new File(act.getCacheDir(), "updates"), "yukiweb.apk").delete();
    }

    static void offer(Activity act, JSONObject m) {
        Ui.dialog(act)
            .setTitle("YukiWeb " + m.optString("version_name") + " is out")
            .setMessage(m.optString("notes", "A new version is ready.")
                + "\n\nIt installs over this one: your tabs, bookmarks and sign-in stay.")
            .setPositiveButton("Update", (d, w) -> download(act, m))
            .setNegativeButton("Later", null)
            .show();
    }

    /** Download the APK behind a progress dialog, then install it. */
    private static void download(Activity act, JSONObject m) {
        if (busy) {
            Toast.makeText(act, "The update is already downloading", Toast.LENGTH_SHORT).show();
            return;
        }

        // Without install permission, send the user to the setting that grants it.
        if (!act.getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(act, "Allow YukiWeb to install updates, then tap Update again",
                Toast.LENGTH_LONG).show();
            act.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + act.getPackageName())));
            return;
        }

        busy = true;
        ProgressBar bar = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        int pad = Ui.dp(act, 24);
        bar.setPadding(pad, pad / 2, pad, 0);
        AlertDialog dialog = Ui.dialog(act)
            .setTitle("Downloading YukiWeb " + m.optString("version_name"))
            .setView(bar)
            .setCancelable(false)
            .show();

        new Thread(() -> {
            File dir = new File(act.getCacheDir(), "updates");
            File apk = new File(dir, "yukiweb.apk");
            File part = new File(dir, "yukiweb.part");
            dir.mkdirs();
            try (Response r = new OkHttpClient().newCall(
                    new Request.Builder().url(m.optString("url")).build()).execute()) {
                if (!r.isSuccessful()) throw new Exception("server " + r.code());
                long len = r.body().contentLength();
                long done = 0;
                int last = -1;
                try (InputStream in = r.body().byteStream();
                     OutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        done += n;
                        int pct = len > 0 ? (int) (done * 100 / len) : 0;
                        if (pct != last) {
                            last = pct;
                            act.runOnUiThread(() -> bar.setProgress(pct));
                        }
                    }
                }
                if (len > 0 && done != len) throw new Exception("download cut off");

                apk.delete();
                if (!part.renameTo(apk)) throw new Exception("couldn't save the file");
                act.runOnUiThread(() -> dialog.setTitle("Installing…"));
                install(act, apk);
                act.runOnUiThread(() -> dialog.dismiss());
            } catch (Exception e) {
                busy = false;
                part.delete();
                report("download " + e);
                act.runOnUiThread(() -> {
                    dialog.dismiss();
                    fail(act, "Download failed: " + e.getMessage());
                });
            }
        }).start();
    }

    /** Hand the APK to the system installer as a session. */
    private static void install(Activity act, File apk) throws Exception {
        PackageInstaller pi = act.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams p =
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        p.setAppPackageName(act.getPackageName());
        p.setSize(apk.length());
        // On 31+ ask to skip the confirmation prompt where the system allows it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);

        int id = pi.createSession(p);
        try (PackageInstaller.Session s = pi.openSession(id)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = s.openWrite("yukiweb.apk", 0, apk.length())) {
                byte[] buf = new byte[262144];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                s.fsync(out);
            }

            // The install result comes back to MainActivity as a new intent.
            Intent back = new Intent(act, MainActivity.class)
                .setAction(ACTION_STATUS)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The installer adds the result extras, so the intent has to be mutable on 31+.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent result = PendingIntent.getActivity(act, id, back, flags);
            s.commit(result.getIntentSender());
        } catch (Exception e) {
            // Drop the staged session, so that no half-written install stays behind.
            pi.abandonSession(id);
            throw e;
        }
    }

    /** Handles the install result delivered to the activity. */
    static void status(Activity act, Intent i) {
        int st = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The system wants the user to confirm; show its prompt.
            Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) act.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        busy = false;
        if (st == PackageInstaller.STATUS_SUCCESS) return;
        String why = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        String msg;
        switch (st) {
        case PackageInstaller.STATUS_FAILURE_ABORTED:          msg = "The update was cancelled."; break;
        case PackageInstaller.STATUS_FAILURE_BLOCKED:          msg = "The phone blocked the install (Play Protect or a security setting)."; break;
        case PackageInstaller.STATUS_FAILURE_STORAGE:          msg = "Not enough free space on the phone. YukiWeb needs about 300 MB free to update."; break;
        case PackageInstaller.STATUS_FAILURE_CONFLICT:         msg = "This YukiWeb was installed from a different build. Uninstall it and install the new one from hub.chat.example/yukiweb."; break;
        case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:     msg = "This version doesn't support your phone."; break;
        case PackageInstaller.STATUS_FAILURE_INVALID:          msg = "The downloaded file is damaged. Try again."; break;
        default:                                               msg = "The update didn't install."; break;
        }
        report(st + " " + why);
        fail(act, msg + (why == null ? "" : "\n\n" + why));
    }

    private static void fail(Activity act, String msg) {
        Ui.dialog(act).setTitle("Update failed").setMessage(msg)
            .setPositiveButton("OK", null).show();
    }

    /** Send an update failure, with the device details, to the site's log. */
    private static void report(String msg) {
        new Thread(() -> {
            String line = "android " + NAME + " sdk" + Build.VERSION.SDK_INT
                + " " + Build.MANUFACTURER + " " + Build.MODEL + ": " + msg;
            try (Response r = new OkHttpClient().newCall(new Request.Builder()
                    .url(HUB + "/yukiweb/log?s=android&m="
                        + Uri.encode(line)).build()).execute()) {
            } catch (Exception ignored) {}
        }).start();
    }
}
