/*
 * Signs in with a Yuki ID token and syncs with the hub over HTTP on worker threads, posting every
 * Store write back to the UI thread. signIn fetches the profile from /id/me, keeps the token and
 * profile without marking them, then calls now. now posts the text of each pending key under "put"
 * and writes each key of the reply's "data" object without marking it. Only after that does it
 * unmark the keys it sent and reapply language and look. Either outcome ends in done, which
 * records syncStatus.
 */
package lol.yukichat.web;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Yuki ID sign-in and the sync with YukiWeb on the PC: the keys the phone changed go to the hub,
 * and every key the hub holds for the account comes back.
 */
final class Sync {
    private final MainActivity a;

    Sync(MainActivity a) { this.a = a; }

    /** Yuki ID sent the tab back with a token: fetch who it is, keep both, and sync. */
    void signIn(String token) {
        // Networking runs on its own thread because Android refuses network calls on the main
        // thread.
        new Thread(() -> {
            try {
                JSONObject me = call(new Request.Builder().url(Updater.HUB + "/id/me"), token);
                a.runOnUiThread(() -> {
                    // Put with sync false, so the token and profile are never marked pending and
                    // never sent to the hub.
                    a.store.put("token", token, false);
                    a.store.put("profile", me.toString(), false);
                    // now is called only after the token is stored, because it returns at once
                    // when the token is empty.
                    now();
                });
            } catch (Exception e) {
                // Any failure, such as a non-2xx status or a body that is not JSON, only shows a
                // toast and stores nothing.
                a.runOnUiThread(() -> a.toast(L.t("Sign-in failed")));
            }
        }).start();
    }

    void now() {
        String token = a.store.token();
        if (token.isEmpty()) return;
        // After success, only the keys in this set are unmarked. A key first marked while the
        // request runs is not in it and stays pending for the next sync.
        Set<String> sent = a.store.pending();
        JSONObject put = new JSONObject();
        new Thread(() -> {
            try {
                // Each value is the key's raw stored text, read on the worker thread when the
                // request is built.
                for (String k : sent) put.put(k, a.store.raw(k));
                // The body is {"put": {key: text}}. A reply without a "data" object makes
                // getJSONObject throw, and the sync counts as failed.
                JSONObject data = call(new Request.Builder().url(Updater.HUB + "/yukiweb/sync")
                    .post(RequestBody.create(new JSONObject().put("put", put).toString(),
                        MediaType.get("application/json"))), token).getJSONObject("data");
                a.runOnUiThread(() -> {
                    for (Iterator<String> it = data.keys(); it.hasNext(); ) {
                        String k = it.next();
                        // Keys from the hub overwrite local text with sync false, so they are not
                        // sent back on the next sync.
                        a.store.put(k, data.optString(k), false);
                    }
                    // On failure this line is never reached, so every pending key is sent again
                    // next time.
                    a.store.sent(sent);
                    // Synced data may change the language or theme, so both are reapplied here.
                    L.lang = a.store.lang();
                    a.languageChanged();
                    a.restyle(false);
                    done("Synced " + new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date()));
                });
            } catch (Exception e) {
                // A non-2xx reply gives a message such as "Sync failed: server 401".
                a.runOnUiThread(() -> done("Sync failed: " + e.getMessage()));
            }
        }).start();
    }

    private void done(String status) {
        a.store.put("syncStatus", status, false);
        a.screens.refreshIf(Screens.SETTINGS);
    }

    /**
     * Adds the bearer header, throws with the status code on a non-2xx reply, and parses the body
     * as a JSON object. The response is closed by try-with-resources.
     */
    private static JSONObject call(Request.Builder req, String token) throws Exception {
        try (Response r = new OkHttpClient().newCall(req.header("Authorization", "Bearer " + token).build()).execute()) {
            if (!r.isSuccessful()) throw new Exception("server " + r.code());
            return new JSONObject(r.body().string());
        }
    }
}
