package lol.yukichat.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class BrowserTest extends Host {
    @Test
    public void startLoadsTheFirstTabAndAWebAppItsSite() {
        assertEquals("about:blank", a.url());
        assertEquals("about:blank", bar().getText().toString());

        WebAppActivity w = Robolectric.buildActivity(WebAppActivity.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/room")).putExtra(WebAppActivity.EXTRA_NAME, "Chat"))
            .setup().get();
        assertEquals("https://chat.example/room", w.url());
        ActivityManager.TaskDescription td = ReflectionHelpers.getField(w, "mTaskDescription");
        assertEquals("Chat", td.getLabel());
    }

    @Test
    public void addressBarOpensLinksAndSearchesWords() {
        type("example.org");
        assertEquals("https://example.org", a.url());
        assertEquals("https://example.org", bar().getText().toString());
        type("red apples");
        assertEquals("https://www.google.com/search?q=red%20apples", a.url());
        type("http://plain.example/x");
        assertEquals("http://plain.example/x", a.url());
    }

    @Test
    public void settingsOpensFromTheMenuAndEachPageOpensAndGoesBack() {
        menu(2);
        assertTrue(shows("Yuki ID") && shows("Passwords") && shows("Check for updates"));
        for (String[] p : new String[][]{{"Bookmarks", "Tap the star"}, {"History", "Pages you visit"},
                {"Downloads", "Files you download"}, {"Passwords", "When you sign in"},
                {"Site settings", "Sites you give"}, {"Appearance", "Auto"}}) {
            tap(p[0]);
            assertTrue(p[0], shows(p[1]));
            a.onBackPressed();
            idle();
            assertFalse(p[0], shows(p[1]));
            assertTrue(shows("Default browser"));
        }
        tap("Language");
        assertEquals("Language", shadowOf(dialog()).getTitle().toString());
        a.onBackPressed();
        idle();
        assertFalse(shows("Default browser"));
    }
}
