/*
 * Checks the app's plain rules without starting an activity: string lookup by language, the theme
 * palette, history and bookmarks in Store, and saved logins in Logins. Each test builds its own
 * Store or Logins on the Robolectric application context. L.lang and Ui's palette are static
 * fields that outlive a test, so the tests set them directly and put the language back to English.
 */
package lol.yukichat.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.Autocomplete;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void stringsFollowTheLanguageAndUnknownKeysStayEnglish() {
        // "fr" has no translations, so, like "en", it returns the English key; the second assert
        // shows that an unknown key comes back unchanged in every language.
        String[][] cases = {{"ru", "Настройки"}, {"de", "Einstellungen"}, {"en", "Settings"}, {"fr", "Settings"}};
        for (String[] k : cases) {
            L.lang = k[0];
            assertEquals(k[0], k[1], L.t("Settings"));
            assertEquals("No such string", L.t("No such string"));
        }
        // L.lang is static, so it is put back to English for the tests that follow.
        L.lang = "en";
    }

    @Test
    public void paletteFallsBackToTheThemeAccentAndPicksReadableText() {
        // An accent that is not a colour falls back to midnight's own accent, and apply returns
        // true; with a null accent apply returns false.
        assertTrue(Ui.apply("midnight", "nonsense"));
        assertEquals(Ui.color("#7aa2ff"), Ui.ACC);
        assertTrue(Ui.DARK);
        assertFalse(Ui.apply("midnight", null));
        // An unknown theme name gives a white background. The light yellow accent expects dark
        // text on it, while the dark accent under the light theme expects white.
        Ui.apply("no-such-theme", "#ffd23f");
        assertEquals(Ui.color("#ffffff"), Ui.BG);
        assertEquals(0xff16181e, Ui.ON_ACC);
        Ui.apply("light", "#3b2f8f");
        assertEquals(0xffffffff, Ui.ON_ACC);
    }

    @Test
    public void historyIsNewestFirstWithOneEntryPerAddress() {
        Store s = new Store(c);
        // Visiting a again moves it to the front instead of adding a second entry, so the list is
        // a then b, with length 2.
        s.visit("https://a.example/", "");
        s.visit("https://b.example/", "");
        s.visit("https://a.example/", "");
        JSONArray h = s.hist();
        assertEquals(2, h.length());
        assertEquals("https://a.example/", h.optJSONObject(0).optString("u"));
        s.removeHist("https://a.example/");
        assertEquals("https://b.example/", s.hist().optJSONObject(0).optString("u"));
        assertEquals(1, s.hist().length());
    }

    @Test
    public void bookmarksFlattenDepthFirstAndRemoveInsideFolders() {
        Store s = new Store(c);
        // Entries with "t" and "c" are folders holding children; bmFlat walks them depth first,
        // giving 1, 2, 3 in that order.
        s.put("bookmarks", "[{\"t\":\"F\",\"c\":[{\"u\":\"https://1/\"},{\"t\":\"G\",\"c\":[{\"u\":\"https://2/\"}]}]},"
            + "{\"u\":\"https://3/\"}]", false);
        JSONArray flat = s.bmFlat();
        assertEquals(3, flat.length());
        for (int i = 0; i < 3; i++) assertEquals("https://" + (i + 1) + "/", flat.optJSONObject(i).optString("u"));
        // Bookmarking an address already present removes it, even from inside the nested folder G,
        // and returns false; the folder stays with an empty list. org.json writes "/" as "\/",
        // hence the escaped expected text.
        assertFalse(s.bookmark("https://2/", ""));
        assertEquals("[{\"t\":\"F\",\"c\":[{\"u\":\"https:\\/\\/1\\/\"},{\"t\":\"G\",\"c\":[]}]},{\"u\":\"https:\\/\\/3\\/\"}]",
            s.raw("bookmarks"));
        // A new address returns true, goes to the front of the flattened list and marks the
        // bookmarks key pending for sync.
        assertTrue(s.bookmark("https://4/", "Four"));
        assertEquals("https://4/", s.bmFlat().optJSONObject(0).optString("u"));
        assertTrue(s.pending().contains("bookmarks"));
    }

    @Test
    public void loginsSurviveARestartEncryptedAndAreFetchedBySite() {
        KeyStoreStandIn.install();
        new Logins(c).onLoginSave(new Autocomplete.LoginEntry.Builder().origin("https://mail.example")
            .username("ann").password("s3cret").build());
        assertFalse(c.getSharedPreferences("logins", 0).getAll().toString().contains("s3cret"));

        // A fresh Logins reads what the first one saved. Saving again with the same guid replaces
        // the entry, so the count stays 1 and the new password is the one fetched.
        Logins again = new Logins(c);
        String guid = again.list().optJSONObject(0).optString("g");
        again.onLoginSave(new Autocomplete.LoginEntry.Builder().guid(guid).origin("https://mail.example")
            .username("ann").password("n3w").build());
        assertEquals(1, again.list().length());
        Autocomplete.LoginEntry[][] got = new Autocomplete.LoginEntry[1][];
        again.onLoginFetch("mail.example").accept(e -> got[0] = e);
        assertEquals("n3w", got[0][0].password);
        again.onLoginFetch("other.example").accept(e -> got[0] = e);
        assertEquals(0, got[0].length);
    }
}
