/*
 * Robolectric tests that drive MainActivity the way a user would, through the helpers in Host.
 * They type into the address bar, open menu items 1 (the star) and 2 (settings), tap or hold rows
 * by their text and pick dialog entries. After each step they check the loaded URL, toasts, the
 * text on screen and what Store holds. Each test starts on a fresh activity built by Host.start.
 */
package lol.yukichat.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.mozilla.geckoview.WebResponse;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class BrowserTest extends Host {
    @Test
    public void startLoadsTheFirstTabAndAWebAppItsSite() {
        // A fresh activity has one tab on about:blank, and the bar shows that address.
        assertEquals("about:blank", a.url());
        assertEquals("about:blank", bar().getText().toString());

        // A VIEW intent with a name loads that address in WebAppActivity and labels its task with
        // the name. The label is read by reflection from the activity's mTaskDescription field.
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
        // Each pair is a settings row and a text its page shows. After back, that text is gone and
        // the settings row "Default browser" shows again.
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
        // Language opens a dialog rather than a page. Back from the settings list then closes
        // settings itself.
        tap("Language");
        assertEquals("Language", shadowOf(dialog()).getTitle().toString());
        a.onBackPressed();
        idle();
        assertFalse(shows("Default browser"));
    }

    @Test
    public void starTogglesTheBookmarkAndThePageListsFoldersAndDeletes() {
        // Menu item 1 is the star toggle, and its title (☆ or ★) gives the bookmark state, read
        // through star().
        type("example.org");
        assertEquals("☆", star());
        menu(1);
        assertEquals("Bookmarked", ShadowToast.getTextOfLatestToast());
        assertEquals("★", star());
        menu(1);
        assertEquals("Bookmark removed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, a.store.bmFlat().length());

        // Seeds a tree with one top-level bookmark and one folder holding a bookmark. Because sync
        // is false, nothing is marked pending.
        a.store.put("bookmarks", "[{\"t\":\"Top\",\"u\":\"https://top.example\"},"
            + "{\"t\":\"Work\",\"c\":[{\"t\":\"Deep\",\"u\":\"https://deep.example/\"}]}]", false);
        menu(2);
        tap("Bookmarks");
        // The page lists the tree flattened: both bookmarks show, but the folder's title does not.
        assertTrue(shows("Top") && shows("Deep") && !shows("Work"));
        hold("Deep");
        choose("Delete bookmark");
        assertFalse(shows("Deep"));
        // The regex strips the Top entry, so the assert shows that Top survives and that the
        // folder stays with an empty c list.
        assertEquals("[{\"t\":\"Work\",\"c\":[]}]", a.store.raw("bookmarks").replaceFirst("\\{\"t\":\"Top\"[^}]*},", ""));
        tap("Top");
        assertEquals("https://top.example", a.url());
        // Tapping a bookmark loads it in the current tab and closes the settings screens.
        assertFalse(a.screens.open());
    }

    /**
     * Builds a menu, lets the activity prepare it, and returns the title of item 1.
     */
    private String star() {
        RoboMenu m = new RoboMenu(a);
        a.onPrepareOptionsMenu(m);
        return m.findItem(1).getTitle().toString();
    }

    @Test
    public void historyGroupsByDayOpensInNewTabAndDeletes() {
        // Seeds one entry stamped 86,400,000 ms (24 hours) earlier, so it lands under the
        // YESTERDAY header.
        a.store.put("hist", "[{\"u\":\"https://old.example/\",\"t\":\"Old\",\"at\":"
            + (System.currentTimeMillis() - 86_400_000L) + "}]", false);
        type("example.org");
        // The tab opened with both flags true must leave no history row, and back closes it,
        // returning to example.org.
        a.newTab("https://secret.example", true, true);
        idle();
        a.onBackPressed();
        assertEquals("https://example.org", a.url());
        menu(2);
        tap("History");
        assertFalse(shows("secret.example"));
        List<TextView> rows = views(TextView.class);
        // Screen order must be TODAY, then its page, then YESTERDAY, then the older page.
        int today = rows.indexOf(find("TODAY")), mine = rows.indexOf(find("example.org")),
            yesterday = rows.indexOf(find("YESTERDAY")), old = rows.indexOf(find("Old"));
        assertTrue(today < mine && mine < yesterday && yesterday < old);

        hold("Old");
        choose("Open in new tab");
        assertEquals("https://old.example/", a.url());
        a.onBackPressed();
        assertEquals("https://example.org", a.url());

        // The history screen is opened again, because opening the entry in a new tab left the
        // screens.
        a.screens.history();
        idle();
        hold("old.example/");
        choose("Delete from history");
        assertFalse(shows("old.example"));
        List<ImageView> buttons = views(ImageView.class);
        // Keeps only plain, clickable ImageViews. The last of them is taken as the trash button,
        // whose confirmation clears all history.
        buttons.removeIf(b -> b.getClass() != ImageView.class || !b.hasOnClickListeners());
        buttons.get(buttons.size() - 1).performClick(); // the page's trash, beside its back
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shows("Pages you visit"));
        assertEquals(0, a.store.hist().length());
    }

    @Test
    public void downloadRunsFinishesOpensAndDeletes() throws Exception {
        // An older finished entry, so the test can check that a new download is listed above it.
        a.store.setDownloads(new JSONArray("[{\"at\":1,\"n\":\"older.txt\",\"st\":\"ok\",\"s\":5}]"));
        menu(2);
        tap("Downloads");
        // The pipe lets the test feed the body in steps. The response goes to the tab's content
        // delegate as an external response.
        PipedOutputStream engine = new PipedOutputStream();
        tab().getContentDelegate().onExternalResponse(tab(), new WebResponse.Builder("https://files.example/get?id=1")
            .addHeader("Content-Type", "application/pdf; charset=binary")
            .addHeader("Content-Disposition", "attachment; filename=\"report.pdf\"")
            .body(new PipedInputStream(engine, 4096)).build());
        idle();
        // The row shows before any bytes arrive.
        assertTrue(shows("report.pdf") && shows("Downloading…"));
        engine.write(new byte[2000]);
        engine.flush();
        // After 2000 bytes, the progress reads 2.0 kB.
        until(() -> shows("Downloading… 2.0"));
        assertTrue(shows("Downloading… 2.0 kB"));
        // Closing the pipe ends the body, and the finished row shows the size followed by " ·".
        engine.close();
        until(() -> shows("2.0 kB ·"));
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
        List<TextView> rows = views(TextView.class);
        assertTrue(rows.indexOf(find("report.pdf")) < rows.indexOf(find("older.txt")));

        tap("report.pdf");
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals("application/pdf", open.getType());
        String saved = open.getDataString();
        assertTrue(saved.startsWith("content://media/"));
        hold("report.pdf");
        choose("Delete file");
        // Deleting the file removes the same address that the open intent used.
        assertEquals(saved, shadowOf(a.getContentResolver()).getDeletedUris().get(0).toString());
        assertFalse(shows("report.pdf"));
        hold("older.txt");
        // Remove from list drops the entry from Store.
        choose("Remove from list");
        assertEquals(0, a.store.downloads().length());
    }

    @Test
    public void brokenDownloadFails() throws Exception {
        // Every read of this body throws. The entry gets st "fail", and with no
        // Content-Disposition its name comes from the address's last path segment.
        tab().getContentDelegate().onExternalResponse(tab(), new WebResponse.Builder("https://files.example/a.zip")
            .body(new InputStream() { public int read() throws IOException { throw new IOException("reset"); } }).build());
        until(() -> a.store.downloads().optJSONObject(0).optString("st").equals("fail"));
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertEquals("a.zip", a.store.downloads().optJSONObject(0).optString("n"));
    }

    @Test
    public void alwaysOpensTheHostInItsAppUntilStopped() {
        // Registers an app whose browsable https filter claims maps.example, so links to that host
        // resolve to it.
        ComponentName maps = new ComponentName("com.maps", "com.maps.Main");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_BROWSABLE);
        f.addDataScheme("https");
        f.addDataAuthority("maps.example", null);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(maps, f);

        type("news.example");
        // A host that no app claims starts no activity.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        type("maps.example/place");
        assertEquals("https://maps.example/place", a.url());
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Open in "));
        // The neutral button sets "always": a toast confirms it, and the app is started with the
        // page's address while the tab keeps it.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Links to maps.example will open in the app", ShadowToast.getTextOfLatestToast());
        assertEquals("https://maps.example/place", shadowOf(a).getNextStartedActivity().getDataString());
        // Later links to the same host skip the tab, whose address stays unchanged, and go
        // straight to the app.
        type("maps.example/other");
        assertEquals("https://maps.example/place", a.url());
        assertEquals("https://maps.example/other", shadowOf(a).getNextStartedActivity().getDataString());

        menu(2);
        tap("Site settings");
        assertTrue(shows("Opens in app"));
        // Stopping empties appAlways, and the page falls back to its empty text.
        tap("maps.example");
        choose("Stop opening links in the app");
        assertTrue(a.store.appAlways().isEmpty());
        assertTrue(shows("Sites you give"));
    }

    @Test
    public void defaultBrowserRowFollowsTheRoleAndLinksOpenInNewTabs() {
        menu(2);
        assertTrue(shows("Open links from other apps here"));
        tap("Default browser");
        // The row starts a request for a result. The test grants the browser role in the shadow
        // RoleManager before returning RESULT_OK, so the row's text changes.
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_BROWSER);
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, null);
        idle();
        assertTrue(shows("Links from other apps open in YukiWeb"));

        // A VIEW intent opens the link in a tab, and two presses of back return to the first tab's
        // about:blank.
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://linked.example/")));
        assertEquals("https://linked.example/", a.url());
        a.onBackPressed();
        a.onBackPressed();
        assertEquals("about:blank", a.url());
    }
}
