/*
 * Runs the browser: an address bar above a GeckoView in a vertical layout, with a FrameLayout on
 * top where Screens shows its pages. Tabs are GeckoSessions kept in opening order in tabs, and
 * urls holds each one's last reported address. Only one session is attached to the view at a time,
 * and url() reads that one. The navigation delegate updates urls and the bar, records history,
 * catches the sign-in return and offers native apps for links. The content delegate passes
 * downloads to download, which copies them to MediaStore on a worker thread and posts progress
 * back to the UI thread.
 */
package lol.yukichat.web;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.StorageController;
import org.mozilla.geckoview.WebResponse;

/** The browser: tabs in one GeckoView under an address bar, with Screens' pages over both. */
public class MainActivity extends Activity {
    /**
     * UNLOCK and BROWSER_ROLE are request codes matched in onActivityResult. STAR and SETTINGS are
     * menu item ids matched in onOptionsItemSelected.
     */
    static final int UNLOCK = 10, BROWSER_ROLE = 11;
    private static final int STAR = 1, SETTINGS = 2;
    // id, name, search address
    private static final String[][] ENGINES = {
        {"google", "Google", "https://www.google.com/search?q="},
        {"duckduckgo", "DuckDuckGo", "https://duckduckgo.com/?q="},
        {"bing", "Bing", "https://www.bing.com/search?q="},
    };

    // One engine a process, and the logins it fills in.
    static GeckoRuntime runtime;
    /**
     * Static like runtime, so every activity instance in the process shares the one Logins that
     * the runtime uses as its storage delegate.
     */
    static Logins logins;

    Store store;
    Sync sync;
    Screens screens;
    private EditText bar;
    private GeckoView view;
    private LinearLayout chrome;
    private final List<GeckoSession> tabs = new ArrayList<>();
    /**
     * Filled by onLocationChange and cleared when back closes a tab. A session that has reported
     * no location yet reads as "" through url().
     */
    private final Map<GeckoSession, String> urls = new HashMap<>();

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        store = new Store(this);
        // Set before any view is labelled, so the first languageChanged call already uses the
        // stored language.
        L.lang = store.lang();
        sync = new Sync(this);
        // Only the first onCreate in a process creates the runtime. Later instances reuse it along
        // with its Logins delegate.
        if (runtime == null) {
            runtime = GeckoRuntime.create(getApplicationContext());
            logins = new Logins(getApplicationContext());
            runtime.setAutocompleteStorageDelegate(logins);
        }

        bar = new EditText(this);
        bar.setSingleLine(true);
        bar.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        bar.setImeOptions(EditorInfo.IME_ACTION_GO);
        bar.setOnEditorActionListener((v, id, ev) -> { go(v.getText().toString()); return true; });
        int pad = Ui.dp(this, 8);
        bar.setPadding(pad * 2, pad, pad * 2, pad);
        view = new GeckoView(this);
        chrome = new LinearLayout(this);
        chrome.setOrientation(LinearLayout.VERTICAL);
        chrome.setPadding(pad, pad, pad, 0);
        chrome.addView(bar);
        // Height 0 with weight 1 makes the GeckoView fill all the space left under the bar.
        chrome.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        FrameLayout root = new FrameLayout(this), host = new FrameLayout(this);
        root.addView(chrome);
        // host is added after chrome, so Screens' pages are drawn on top of the browser.
        root.addView(host);
        screens = new Screens(this, host);
        setContentView(root);
        // These calls must come after bar and chrome exist, because both methods touch them.
        languageChanged();
        restyle(false);

        newTab(appUrl(), false, true);
        if (Updater.ACTION_STATUS.equals(getIntent().getAction())) Updater.status(this, getIntent());
        Updater.check(this, false);
        sync.now();
    }

    /** The address the first tab opens: the link this was started with, else a blank page. */
    String appUrl() {
        String link = link(getIntent());
        return link != null ? link : "about:blank";
    }

    private static String link(Intent i) {
        Uri u = i.getData();
        // Only ACTION_VIEW intents with an http or https address count as links. Any other intent
        // yields null, so onCreate opens about:blank and onNewIntent opens no tab.
        return Intent.ACTION_VIEW.equals(i.getAction()) && u != null
            && ("http".equals(u.getScheme()) || "https".equals(u.getScheme())) ? u.toString() : null;
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        if (Updater.ACTION_STATUS.equals(i.getAction())) Updater.status(this, i);
        else if (link(i) != null) newTab(link(i), false, true);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Passwords unlock only on RESULT_OK. The browser-role request refreshes the settings page
        // whatever its result.
        if (request == UNLOCK && result == RESULT_OK) screens.passwordsUnlocked();
        else if (request == BROWSER_ROLE) screens.refreshIf(Screens.SETTINGS);
    }

    @Override
    public void onBackPressed() {
        if (screens.open()) { screens.pop(); return; }
        GeckoSession tab = view.getSession();
        // Example: with tabs [A, B, C] and C shown, i is 2, so C closes and B is shown. With A
        // shown, i is 0, and a session missing from the list gives -1; both fall through to the
        // default back action.
        int i = tabs.indexOf(tab);
        // The first tab stays; one opened over it closes and shows the one before.
        if (i > 0) {
            tab.close();
            tabs.remove(i);
            urls.remove(tab);
            show(tabs.get(i - 1));
            return;
        }
        super.onBackPressed();
    }

    // ── the action bar ───────────────────────────────────────────────────────

    @Override
    public boolean onCreateOptionsMenu(Menu menu) { return true; }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        // invalidateOptionsMenu leads here, and the menu is rebuilt from scratch each time, so the
        // star always reflects the shown tab's url().
        menu.add(0, STAR, 0, store.bookmarked(url()) ? "★" : "☆")
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, SETTINGS, 0, L.t("Settings"));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == STAR) {
            // The boolean from store.bookmark picks the message: true shows "Bookmarked", false
            // shows "Bookmark removed".
            toast(L.t(store.bookmark(url(), "") ? "Bookmarked" : "Bookmark removed"));
            invalidateOptionsMenu();
        } else if (item.getItemId() == SETTINGS) screens.settings();
        else return super.onOptionsItemSelected(item);
        return true;
    }

    /** Re-labels what lies outside the pages. */
    void languageChanged() {
        bar.setHint(L.t("Search"));
        invalidateOptionsMenu();
    }

    /** Loads the theme, following the phone's light or dark when asked; reopens the pages in it. */
    void restyle(boolean reopen) {
        JSONObject t = store.themeObj();
        boolean night = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES;
        // When the store says to follow the system, the phone's night mode picks dark or light.
        // Otherwise the saved theme name is used, defaulting to light.
        String name = store.themeSystem() ? (night ? "dark" : "light") : t.optString("name", "light");
        boolean changed = Ui.apply(name, t.optString("acc", null));
        chrome.setBackgroundColor(Ui.PAGE);
        bar.setBackground(Ui.round(this, Ui.SOFT, 20));
        bar.setTextColor(Ui.TEXT);
        bar.setHintTextColor(Ui.DIM);
        // The pages are rebuilt only when Ui.apply reports a change. They are reopened in order,
        // settings and then appearance over it, so they pick up the new colours.
        if (changed && reopen) {
            screens.closeAll();
            screens.settings(false);
            screens.appearance(false);
        }
    }

    // ── tabs ─────────────────────────────────────────────────────────────────

    String url() { return urls.getOrDefault(view.getSession(), ""); }

    /** The address bar's Go: a link, with https:// when it has no scheme, or a search. */
    private void go(String text) {
        String s = text.trim();
        if (s.isEmpty()) return;
        if (s.contains(" ") || !s.contains(".") && !s.contains(":")) load(engine()[2] + Uri.encode(s));
        else load(s.contains("://") || s.startsWith("about:") ? s : "https://" + s);
        bar.clearFocus();
    }

    void load(String url) { view.getSession().loadUri(url); }

    void newTab(String url, boolean priv, boolean show) {
        GeckoSession tab = new GeckoSession(new GeckoSessionSettings.Builder().usePrivateMode(priv).build());
        tab.setNavigationDelegate(navigation);
        tab.setContentDelegate(content);
        tab.open(runtime);
        tabs.add(tab);
        // The tab is shown before it loads, so the bar starts empty, because urls has no entry for
        // it yet. onLocationChange then fills it in.
        if (show) show(tab);
        tab.loadUri(url);
    }

    private void show(GeckoSession tab) {
        view.setSession(tab);
        bar.setText(url());
        invalidateOptionsMenu();
    }

    private final GeckoSession.NavigationDelegate navigation = new GeckoSession.NavigationDelegate() {
        @Override
        public void onLocationChange(GeckoSession tab, String url,
                List<GeckoSession.PermissionDelegate.ContentPermission> perms, Boolean hasUserGesture) {
            // Background tabs are recorded too, but only the attached tab updates the bar and the
            // menu.
            urls.put(tab, url);
            if (tab == view.getSession()) {
                bar.setText(url);
                invalidateOptionsMenu();
            }
            // History records only http(s) addresses from tabs that are not private.
            if (url.matches("https?://.*") && !tab.getSettings().getUsePrivateMode()) store.visit(url, "");
        }

        @Override
        public GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession tab, LoadRequest req) {
            Uri u = Uri.parse(req.uri);
            // Yuki ID sends the tab back here with the token.
            if (req.uri.startsWith("yukiweb://signin")) {
                sync.signIn(u.getQueryParameter("token"));
                return GeckoResult.DENY;
            }
            // Anything other than http(s) is left to the engine, with no app check.
            if (!req.uri.matches("https?://.*")) return GeckoResult.ALLOW;
            Intent app = new Intent(Intent.ACTION_VIEW, u).addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER | Intent.FLAG_ACTIVITY_NEW_TASK);
            // For a host marked "Always" whose app starts, the tab does not load. If the app fails
            // to start, the code falls through to the normal offer.
            if (store.appAlways().contains(host(req.uri)) && openApp(app)) return GeckoResult.DENY;
            ResolveInfo ri = appFor(app);
            // The offer is only a dialog: the load is still allowed, so the page keeps loading in
            // the tab while the dialog is up.
            if (ri != null) offerApp(app, ri);
            return GeckoResult.ALLOW;
        }
    };

    /** An installed app, not a browser, that opens this link; null when there is none. */
    private ResolveInfo appFor(Intent app) {
        PackageManager pm = getPackageManager();
        Set<String> browsers = new HashSet<>();
        browsers.add(getPackageName());
        for (ResolveInfo b : pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("https://")), 0))
            browsers.add(b.activityInfo.packageName);
        for (ResolveInfo ri : pm.queryIntentActivities(app, 0))
            if (!browsers.contains(ri.activityInfo.packageName)) return ri;
        return null;
    }

    private void offerApp(Intent app, ResolveInfo ri) {
        String host = host(app.getDataString());
        Ui.dialog(this).setMessage(L.t("Open in") + " " + ri.loadLabel(getPackageManager()) + "?")
            .setPositiveButton(L.t("Open"), (d, w) -> openApp(app))
            .setNeutralButton(L.t("Always"), (d, w) -> {
                // Remembers the host first, so later links to it are opened by the app directly in
                // onLoadRequest.
                store.setAppAlways(host, true);
                toast(L.t("Links to") + " " + host + " " + L.t("will open in the app"));
                openApp(app);
            })
            .setNegativeButton(L.t("Cancel"), null).show();
    }

    private boolean openApp(Intent app) {
        try { startActivity(app); return true; }
        catch (ActivityNotFoundException e) { return false; }
    }

    // ── downloads ────────────────────────────────────────────────────────────

    private final GeckoSession.ContentDelegate content = new GeckoSession.ContentDelegate() {
        @Override
        public void onExternalResponse(GeckoSession tab, WebResponse r) { download(r); }
    };

    /** Saves a download into the Downloads folder off the UI thread, listing it as it goes. */
    private void download(WebResponse r) {
        // Keeps only the media type. For example, "text/html; charset=utf-8" gives "text/html".
        String type = r.headers.getOrDefault("Content-Type", "application/octet-stream").split(";")[0].trim();
        // For `attachment; filename="report.pdf"` the first alternative captures report.pdf.
        // Without a filename, the second alternative matches the whole header and $1 is empty,
        // which triggers the fallback below.
        String name = r.headers.getOrDefault("Content-Disposition", "").replaceFirst("(?s).*filename=\"?([^\";]+).*|.*", "$1");
        if (name.isEmpty()) name = Uri.parse(r.uri).getLastPathSegment();
        // getLastPathSegment returns null for an address with no path, so "download" is the last
        // fallback.
        if (name == null) name = "download";
        // The start time also identifies the entry: downloaded() finds the record by matching
        // "at".
        long at = System.currentTimeMillis();
        JSONArray all = store.downloads();
        // The record starts with n (name), m (type), s (bytes so far, 0) and st ("run"). Later
        // updates change s and st.
        try { all.put(new JSONObject().put("at", at).put("n", name).put("m", type).put("s", 0).put("st", "run")); }
        catch (Exception ignore) {}
        store.setDownloads(all);
        screens.refreshIf(Screens.DL_TAG);

        // The name is copied into a final local so the worker lambda can capture it.
        String file = name;
        new Thread(() -> {
            ContentResolver cr = getContentResolver();
            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.DISPLAY_NAME, file);
            v.put(MediaStore.Downloads.MIME_TYPE, type);
            Uri item = null;
            try (InputStream in = r.body) {
                item = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                long done = 0, shown = 0;
                try (OutputStream out = cr.openOutputStream(item)) {
                    byte[] buf = new byte[65536];
                    // Copying stops when read returns 0 or -1.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        done += n;
                        long now = System.currentTimeMillis(), size = done;
                        // Progress reaches the UI at most about once every 300 ms. The first chunk
                        // always reports, because shown starts at 0. The byte count is copied into
                        // size so the lambda captures a fixed value.
                        if (now - shown > 300) { shown = now; runOnUiThread(() -> downloaded(at, "s", size)); }
                    }
                }
                long size = done;
                String saved = item.toString();
                runOnUiThread(() -> {
                    downloaded(at, "s", size, "u", saved, "st", "ok");
                    toast(L.t("Download complete"));
                });
            } catch (Exception e) {
                // A failed download deletes its partly written MediaStore row. item stays null if
                // insert itself threw, and then nothing is deleted.
                if (item != null) cr.delete(item, null, null);
                runOnUiThread(() -> {
                    downloaded(at, "st", "fail");
                    toast(L.t("Download failed"));
                });
            }
        }).start();
    }

    /** Sets keys and values of the download that started at at. */
    private void downloaded(long at, Object... keyValues) {
        // Re-reads the list and applies the pairs in order (key, value, key, value) to the entry
        // whose "at" matches. keyValues must therefore have an even length.
        JSONArray all = store.downloads();
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.optJSONObject(i);
            if (e.optLong("at") == at) for (int k = 0; k < keyValues.length; k += 2)
                try { e.put((String) keyValues[k], keyValues[k + 1]); } catch (Exception ignore) {}
        }
        store.setDownloads(all);
        screens.refreshIf(Screens.DL_TAG);
    }

    // ── what the pages call ──────────────────────────────────────────────────

    static String host(String url) {
        // A null address, or one with no host, gives "".
        String h = url == null ? null : Uri.parse(url).getHost();
        return h == null ? "" : h;
    }

    void copy(String text) {
        getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("YukiWeb", text));
    }

    void toast(String msg) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); }

    private String[] engine() {
        // The engine id is stored as a quoted JSON string, so the quotes are removed before
        // comparing. An unknown or missing id falls back to the first engine.
        String id = store.raw("engine").replace("\"", "");
        for (String[] e : ENGINES) if (e[0].equals(id)) return e;
        return ENGINES[0];
    }

    String engineName() { return engine()[1]; }

    void engines(Runnable done) {
        String[] names = new String[ENGINES.length];
        for (int i = 0; i < names.length; i++) names[i] = ENGINES[i][1];
        Ui.dialog(this).setTitle(L.t("Search engine")).setItems(names, (d, i) -> {
            // JSONObject.quote adds the quotes that engine() strips off when it reads the id back.
            store.put("engine", JSONObject.quote(ENGINES[i][0]), true);
            done.run();
        }).show();
    }

    void makeDefault() {
        // The system role request reports back through onActivityResult with BROWSER_ROLE.
        startActivityForResult(getSystemService(RoleManager.class)
            .createRequestRoleIntent(RoleManager.ROLE_BROWSER), BROWSER_ROLE);
    }

    StorageController runtimeStorage() { return runtime.getStorageController(); }

    void clearSiteData(long flags) {
        // The completion callback can run off the UI thread, so the toast is posted to the UI
        // thread.
        runtimeStorage().clearData(flags).accept(v -> runOnUiThread(() -> toast(L.t("Cleared"))));
    }

    /** Opens Yuki ID's sign-in in the tab; it comes back through onLoadRequest. */
    void account() { load(Updater.HUB + "/id/signin?return=yukiweb://signin"); }

    void signOut() {
        // Signing out blanks these three stored values. Nothing is reset on the server from here.
        for (String k : new String[]{"token", "profile", "syncStatus"}) store.put(k, "", false);
        toast(L.t("Signed out"));
    }
}
