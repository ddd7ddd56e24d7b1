package lol.yukichat.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.mozilla.geckoview.Autocomplete;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends Host {
    @Test
    public void deutschRelabelsTheSettingsPageAndIsMarkedForSync() {
        menu(2);
        tap("Language");
        // After Deutsch is chosen the page is relabeled, so the language row must now be tapped by
        // its German label; the phone-language choice comes back as English under Robolectric's
        // default locale.
        choose("Deutsch");
        assertEquals("de", L.lang);
        assertTrue(shows("Lesezeichen") && shows("Verlauf") && !shows("Bookmarks"));
        // Stored values are JSON text, so the language is the quoted string "de".
        assertEquals("\"de\"", a.store.raw("lang"));
        assertTrue(a.store.pending().contains("lang"));
        tap("Sprache");
        choose("Handysprache");
        assertEquals("en", L.lang);
    }

    @Test
    @Config(qualifiers = "night")
    public void themeAndAccentChangeThePaletteAndMatchPhoneFollowsIt() {
        // The night qualifier makes the phone dark, so the palette starts dark while the theme
        // follows the phone.
        assertTrue(Ui.DARK);
        menu(2);
        tap("Appearance");
        tap("Forest");
        // As this assert reads it, index 3 of a theme's colour list is its background; forest is a
        // light theme, so DARK turns false.
        assertEquals(Ui.color(Ui.theme("forest")[3]), Ui.BG);
        assertFalse(Ui.DARK);
        List<View> dots = new ArrayList<>();
        // Accent swatches are picked out as plain View instances with click listeners, in layout
        // order; clicking the sixth must select ACCENTS[5].
        for (View v : views(View.class)) if (v.getClass() == View.class && v.hasOnClickListeners()) dots.add(v);
        dots.get(5).performClick();
        idle();
        assertEquals(Ui.color(Ui.ACCENTS[5]), Ui.ACC);
        assertEquals("{\"name\":\"forest\",\"acc\":\"#7aa2ff\"}", a.store.raw("theme"));
        // Picking a theme by hand marks the theme key pending and stops following the phone;
        // "Match phone" turns following back on, and DARK again follows the night qualifier.
        assertTrue(a.store.pending().contains("theme") && !a.store.themeSystem());
        assertTrue(shows("Auto"));
        tap("Match phone");
        assertTrue(Ui.DARK && a.store.themeSystem());
    }

    @Test
    public void searchEngineChangesTheRowAndTheSearches() {
        menu(2);
        tap("Search engine");
        choose("DuckDuckGo");
        assertTrue(shows("DuckDuckGo"));
        assertTrue(a.store.pending().contains("engine"));
        // All screens are closed so that the search is typed on the tab; the space in the query is
        // sent as %20 in the engine's address.
        a.screens.closeAll();
        type("red apples");
        assertEquals("https://duckduckgo.com/?q=red%20apples", a.url());
    }

    @Test
    public void privacyClearsHistoryAndSiteDataThroughTheEngine() {
        type("example.org");
        // This saved permission shows that clearing the cache leaves it in place, while clearing
        // site data, once confirmed, removes it from the StorageController.
        a.runtimeStorage().setPermission(new ContentPermission("https://maps.example/", false, 0, 0), ContentPermission.VALUE_ALLOW);
        menu(2);
        tap("Clear cache");
        assertEquals("Cleared", ShadowToast.getTextOfLatestToast());
        assertEquals(1, permissions().size());
        tap("Clear cookies and site data");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(permissions().isEmpty());
        tap("Clear history");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("History cleared", ShadowToast.getTextOfLatestToast());
        // Once history is cleared, the History page shows its empty-state text.
        tap("History");
        assertTrue(shows("Pages you visit"));
    }

    private List<ContentPermission> permissions() {
        List<List<ContentPermission>> got = new ArrayList<>();
        a.runtimeStorage().getAllPermissions().accept(got::add);
        return got.get(0);
    }

    @Test
    public void siteSettingsListBlockAndClearAPermission() {
        // In PermissionDelegate, permission 0 is geolocation and 1 is desktop notification. They
        // are listed as "Location" and "Notifications", with ✓ for allowed and ✕ for denied.
        a.runtimeStorage().setPermission(new ContentPermission("https://maps.example/", false, 0, 0), ContentPermission.VALUE_ALLOW);
        a.runtimeStorage().setPermission(new ContentPermission("https://other.example/", false, 1, 0), ContentPermission.VALUE_DENY);
        menu(2);
        tap("Site settings");
        assertTrue(shows("Location ✓") && shows("Notifications ✕"));
        tap("maps.example");
        // Choosing Block records a deny for the same site, mode and permission, which replaces the
        // allow. Clearing the site's data then drops only the records whose host is maps.example,
        // so other.example stays.
        choose("Location: Allowed → Block");
        assertTrue(shows("Location ✕"));
        tap("maps.example");
        choose("Clear cookies and data for this site");
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(shows("maps.example"));
        assertTrue(shows("other.example"));
    }

    @Test
    public void passwordsListBySiteDeleteAndAskForTheLockScreenFirst() {
        // The login is saved through the runtime's autocomplete delegate, as the engine would save
        // it; the settings row then shows the count 1.
        MainActivity.runtime.getAutocompleteStorageDelegate().onLoginSave(new Autocomplete.LoginEntry.Builder()
            .origin("https://mail.example").username("ann").password("s3cret").build());
        menu(2);
        assertTrue(shows("1"));
        // On a secure device the list stays hidden until the lock-screen check comes back
        // RESULT_OK; that check is started for a result with request code 10.
        shadowOf(a.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        tap("Passwords");
        assertFalse(shows("ann"));
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(10, ask.requestCode);
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(shows("mail.example") && shows("ann"));
        tap("ann");
        // Tapping a login shows its username and password on two lines. The neutral button,
        // followed by the positive one, leaves no saved logins and brings up the empty-list text.
        assertEquals("ann\ns3cret", shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_NEUTRAL);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shows("When you sign in"));
        assertEquals(0, MainActivity.logins.list().length());
    }
}
