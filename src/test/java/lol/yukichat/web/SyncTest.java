/*
 * Tests Yuki ID sign-in and sync against a mock hub. The answer field, set in each test, decides
 * how the hub replies to a request, and asked holds the requests it received. Sync runs in the
 * background, so each test waits with until before it checks the store, the status text and the
 * screen.
 */
package lol.yukichat.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SyncTest extends Host {
    /** The hub's part: ann's profile, and a sync store that answers with what the PC put. */
    private MockResponse hubFor(RecordedRequest r) {
        // Any request without the token T1 gets 401, which is how a wrong token fails. The values
        // in the sync reply's data are themselves JSON text: a quoted "ru" and a one-entry history
        // array.
        if (!"Bearer T1".equals(r.getHeader("Authorization"))) return new MockResponse().setResponseCode(401);
        if (r.getPath().equals("/id/me")) return json("{\"username\":\"ann\",\"display_name\":\"Ann\"}");
        if (r.getPath().equals("/yukiweb/sync"))
            return json("{\"data\":{\"lang\":\"\\\"ru\\\"\",\"hist\":\"[{\\\"u\\\":\\\"https://pc.example/\\\",\\\"t\\\":\\\"PC\\\",\\\"at\\\":1}]\"}}");
        return new MockResponse().setResponseCode(404);
    }

    @Test
    public void yukiIdSignInKeepsTheProfileAndSyncsAndSignOutClears() throws Exception {
        answer = this::hubFor;
        menu(2);
        tap("Sign in with Yuki ID");
        assertEquals(Updater.HUB + "/id/signin?return=yukiweb://signin", a.url());
        tab().loadUri("yukiweb://signin?token=T1");
        assertEquals(Updater.HUB + "/id/signin?return=yukiweb://signin", a.url());
        until(() -> a.store.syncStatus().startsWith("Synced"));
        assertEquals("T1", a.store.token());
        assertEquals("ann", a.store.profile().optString("username"));

        menu(2);
        // The account row shows the display name and "@ann · Synced " followed by the rest of the
        // status; signing out, once confirmed, empties the token.
        assertTrue(shows("Ann") && shows("@ann · Synced "));
        tap("Sign out");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(L.t("Signed out"), ShadowToast.getTextOfLatestToast());
        assertTrue(shows("Sign in with Yuki ID"));
        assertEquals("", a.store.token());
    }

    @Test
    public void aRefusedTokenIsAFailedSignIn() throws Exception {
        answer = this::hubFor;
        // Any request carrying WRONG gets 401, so the app shows "Sign-in failed" and keeps no
        // token.
        tab().loadUri("yukiweb://signin?token=WRONG");
        until(() -> "Sign-in failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Sign-in failed", ShadowToast.getTextOfLatestToast());
        assertEquals("", a.store.token());
    }

    @Test
    public void syncNowSendsMarkedKeysAndStoresTheAnswer() throws Exception {
        answer = this::hubFor;
        // The token is put straight into the store, which skips sign-in; visiting a page and
        // bookmarking it mark hist and bookmarks pending.
        a.store.put("token", "T1", false);
        type("example.org");
        a.store.bookmark("https://example.org", "");
        menu(2);
        tap("Sync now");
        until(() -> !a.store.syncStatus().isEmpty());
        // The last recorded request is the sync. Its "put" carries the raw text of the pending
        // keys, here bookmarks and hist, but not downloads.
        RecordedRequest sent = asked.get(asked.size() - 1);
        JSONObject put = new JSONObject(sent.getBody().readUtf8()).getJSONObject("put");
        assertEquals(a.store.raw("bookmarks"), put.getString("bookmarks"));
        assertTrue(put.has("hist") && !put.has("downloads"));
        // The hub's answer is applied: its history entry comes first, its language turns the UI
        // Russian, and the pending set is emptied.
        assertEquals("https://pc.example/", a.store.hist().getJSONObject(0).getString("u"));
        assertEquals("ru", L.lang);
        assertTrue(a.store.pending().isEmpty());
        assertTrue(shows("Закладки"));
    }

    @Test
    public void aFailedSyncKeepsTheDataAndSaysSo() throws Exception {
        // Every request gets 503. The status reads "Sync failed: server 503", the bookmarks text
        // is unchanged and the key stays pending.
        answer = r -> new MockResponse().setResponseCode(503);
        a.store.put("token", "T1", false);
        a.store.bookmark("https://example.org", "");
        String before = a.store.raw("bookmarks");
        a.sync.now();
        until(() -> !a.store.syncStatus().isEmpty());
        assertEquals("Sync failed: server 503", a.store.syncStatus());
        assertEquals(before, a.store.raw("bookmarks"));
        assertTrue(a.store.pending().contains("bookmarks"));
        menu(2);
        assertTrue(shows("Sync failed: server 503"));
    }
}
