/*
 * Builds the app's full-screen pages and keeps them as a stack of views inside one host layout.
 * Each push stores a builder next to the view it made. This lets refresh re-run the top builder
 * and swap the new view into the same child slot, which is how dialogs and deletions show their
 * effect. Pages read from the activity's store, the saved logins and the runtime permission store.
 * Taps open another page, show a dialog, or close every page and hand a URL to the activity. The
 * views and builders lists stay the same length and order because push, pop, refresh and closeAll
 * change them together.
 */
package lol.yukichat.web;

import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission;
import org.mozilla.geckoview.StorageController.ClearFlags;

/**
 * All the full-screen pages — settings, history, downloads, permissions and the rest.
 *
 * They all live in one host view. Pushing one plays a slide, popping one slides it away
 * and shows the one underneath, and closing the lot is instant.
 */
final class Screens {

    /**
     * Activity that gives every view its context and supplies the store, sync and navigation calls
     * the pages use.
     */
    private final MainActivity a;
    /**
     * Container all pages are added to. Later children draw above earlier ones, so the last pushed
     * page sits on top.
     */
    private final FrameLayout host;

    // The rebuilders live beside the views so the top page can be rebuilt in place
    // when it changes underneath while it is open.
    private final List<Supplier<View>> builders = new ArrayList<>();
    /**
     * Pages in push order, index-aligned with builders. The last entry is the page on top.
     */
    private final List<View> views = new ArrayList<>();

    Screens(MainActivity a, FrameLayout host) { this.a = a; this.host = host; }

    /**
     * True while at least one page is on the stack, including one that is still sliding in.
     */
    boolean open() { return !views.isEmpty(); }

    private int dp(float v) { return Ui.dp(a, v); }

    /**
     * Slides the page in unless the caller asks otherwise.
     */
    private void push(Object tag, Supplier<View> build) { push(tag, build, true); }

    /**
     * The wrapper stamps the same tag on every view the builder makes, the first and each rebuild.
     * refreshIf depends on this to still recognise the top page after earlier refreshes.
     */
    private void push(Object tag, Supplier<View> build, boolean slide) {
        Supplier<View> b = () -> { View nv = build.get(); nv.setTag(tag); return nv; };
        // The page is built at once, so its data is read at push time and only changes again on
        // refresh.
        View v = b.get();
        builders.add(b);
        views.add(v);
        host.addView(v);
        if (!slide) return;
        // Starts one host width to the right, off screen, and animates to zero over 200 ms. Before
        // the host is laid out its width is 0, so the page just appears in place.
        v.setTranslationX(host.getWidth());
        v.animate().translationX(0).setDuration(200).start();
    }

    void pop() {
        if (views.isEmpty()) return;
        // The entries leave both lists right away, so refresh, refreshIf and open already see the
        // page underneath while this view is still sliding out. The view leaves the host only when
        // the 180 ms slide ends.
        View v = views.remove(views.size() - 1);
        builders.remove(builders.size() - 1);
        v.animate().translationX(host.getWidth()).setDuration(180)
                .withEndAction(() -> host.removeView(v)).start();
    }

    void closeAll() {
        // No animation here. Views already popped are out of the list and are removed by their own
        // end action.
        for (View v : views) host.removeView(v);
        views.clear();
        builders.clear();
    }

    // Rebuild the top page in place, so it picks up what changed while it was open.
    void refresh() {
        // Nothing to rebuild with an empty stack. Otherwise only the top page is rebuilt, without
        // any slide.
        if (views.isEmpty()) return;
        int i = views.size() - 1;
        View old = views.get(i);
        // Re-running the stored builder reads the store again, so the new view shows current data
        // under the same tag.
        View nv = builders.get(i).get();
        views.set(i, nv);
        // The old view's index is taken before it is removed. Inserting there moves the old view
        // up one slot, and removing it leaves the new view exactly where the old one was in the
        // host's drawing order.
        host.addView(nv, host.indexOfChild(old));
        host.removeView(old);
    }

    // The shared chrome: a header with a back button, then the page under it.
    private LinearLayout page(String title, View body, ImageView... right) {
        LinearLayout p = new LinearLayout(a);
        p.setOrientation(LinearLayout.VERTICAL);
        p.setBackgroundColor(Ui.BG);
        // Never lets a tap fall through to the page underneath, also while this one slides in.
        p.setClickable(true);
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(6), dp(6), dp(6), dp(6));
        // Back pops whatever page is on top of the stack when it is tapped.
        head.addView(Ui.iconButton(a, R.drawable.i_back, 44, v -> pop()));
        TextView t = Ui.text(a, title, 20, Ui.TEXT, true);
        t.setPadding(dp(8), 0, 0, 0);
        // Zero width with weight 1 gives the title all the space left after the back button and
        // the right-hand buttons.
        head.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        for (ImageView r : right) head.addView(r);
        p.addView(head);
        // Zero height with weight 1 gives the body all the height below the header, so lists and
        // scroll views scroll inside it.
        p.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return p;
    }

    /**
     * Centred dim message used as the body of a page that has nothing to list.
     */
    private TextView empty(String msg) {
        TextView t = Ui.text(a, msg, 15, Ui.DIM, false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(32), dp(80), dp(32), 0);
        return t;
    }

    /**
     * Drops every page without animation before loading, so the loaded page is visible at once.
     */
    private void open(String url) {
        closeAll();
        a.load(url);
    }

    // ── settings ─────────────────────────────────────────────────────────────

    void settings() { settings(true); }

    /**
     * With slide false the page appears in place, with no slide-in.
     */
    void settings(boolean slide) { push(SETTINGS, this::buildSettings, slide); }

    // Tag of the settings page, so callers can tell when it is the one on top.
    static final Object SETTINGS = new Object();

    /**
     * Reads the account, login count, language, theme, engine, default-browser state and update
     * offer once, at build time. Changes made elsewhere show up only when this page is rebuilt,
     * for example by the refresh calls after its dialogs.
     */
    private View buildSettings() {
        LinearLayout inner = new LinearLayout(a);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setPadding(0, 0, 0, dp(32));

        // The account block is both the link into Yuki ID and a small status:
        // who is signed in, and how syncing went.
        LinearLayout acct = new LinearLayout(a);
        acct.setOrientation(LinearLayout.VERTICAL);
        acct.setBackground(Ui.round(a, Ui.PAGE, 20));
        acct.setPadding(dp(18), dp(18), dp(18), dp(16));

        LinearLayout top = new LinearLayout(a);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // An empty token counts as signed out. The profile is still read, but its names are used
        // only when signed in.
        boolean signedOut = a.store.token().isEmpty();
        JSONObject prof = a.store.profile();

        // Display name falls back to the username. For example, a profile with only username abc
        // shows abc in both the badge and the title.
        String nick = prof.optString("display_name", prof.optString("username"));
        TextView av = Ui.badge(a, signedOut ? "?" : nick, 48);
        av.setBackground(Ui.round(a, signedOut ? Ui.SOFT2 : Ui.ACC, 24));
        av.setTextColor(Ui.ON_ACC);
        // When signed out, the badge gets a placeholder to build from and then loses its text,
        // which leaves a plain tinted circle.
        if (signedOut) av.setText("");
        top.addView(av);

        LinearLayout who = new LinearLayout(a);
        who.setOrientation(LinearLayout.VERTICAL);
        who.addView(Ui.text(a, signedOut ? "Yuki ID" : nick, 18, Ui.TEXT, true));
        String name = prof.optString("username");
        // Signed-in subtitle: "@name · " only when a username exists, then the sync status, or
        // "Signed in" when the status is empty. For example, username abc with no status gives
        // "@abc · Signed in".
        who.addView(Ui.text(a, signedOut ? "Sign in to sync with YukiWeb on your PC"
                : (name.isEmpty() ? "" : "@" + name + " · ") + (a.store.syncStatus().isEmpty()
                        ? "Signed in" : a.store.syncStatus()), 13, Ui.DIM, false));
        top.addView(who, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        acct.addView(top);

        TextView lede = Ui.text(a, signedOut
                ? "Your history and address suggestions, bookmarks and search engine come along to the phone."
                : "History, suggestions, bookmarks, search engine and look sync with every YukiWeb "
                  + "signed in to this Yuki ID.", 13, Ui.DIM, false);
        lede.setPadding(0, dp(12), 0, dp(12));
        acct.addView(lede);

        LinearLayout row = new LinearLayout(a);
        if (!signedOut) {
            row.addView(button("Sync now", true, v -> a.sync.now()));
            // After signing out, refresh rebuilds this page so the block switches to its
            // signed-out form.
            row.addView(button("Sign out", false, v -> Ui.dialog(a)
                    .setMessage("Sign out of Yuki ID on this phone?")
                    .setPositiveButton("Sign out", (d, i) -> { a.signOut(); refresh(); })
                    .setNegativeButton("Cancel", null).show()));
        } else {
            // Every page is closed before a.account() runs, so none of them covers what it shows.
            row.addView(button("Sign in with Yuki ID", true, v -> { closeAll(); a.account(); }));
        }
        acct.addView(row);
        FrameLayout acctWrap = new FrameLayout(a);
        acctWrap.setPadding(dp(16), dp(4), dp(16), dp(4));
        acctWrap.addView(acct);
        inner.addView(acctWrap);

        inner.addView(Ui.section(a, L.t("Your stuff")));
        inner.addView(Ui.row(a, R.drawable.i_bookmark, L.t("Bookmarks"), null, null, v -> bookmarks()));
        inner.addView(Ui.row(a, R.drawable.i_history, L.t("History"), null, null, v -> history()));
        inner.addView(Ui.row(a, R.drawable.i_download, L.t("Downloads"), null, null, v -> downloads()));
        inner.addView(Ui.row(a, R.drawable.i_key, L.t("Passwords"), L.t("Saved on this phone, encrypted"),
                String.valueOf(MainActivity.logins.list().length()), v -> passwords()));

        inner.addView(Ui.row(a, R.drawable.i_shield, L.t("Site settings"), L.t("Permissions, apps, site data"), null, v -> sites()));
        inner.addView(Ui.section(a, "General"));
        // The language is stored as a quoted JSON string, so the quotes are stripped before
        // comparing. An empty or unknown code shows the phone-language label.
        String ln = a.store.raw("lang").replace("\"", "");
        inner.addView(Ui.row(a, R.drawable.i_translate, L.t("Language"), null,
                ln.equals("ru") ? "Русский" : ln.equals("de") ? "Deutsch" : ln.equals("en") ? "English" : L.t("Phone language"),
                v -> language()));
        JSONObject t = a.store.themeObj();
        // Index 1 of a theme entry is the display name, the same one the appearance cards show.
        String tn = Ui.theme(t.optString("name", "light"))[1];
        inner.addView(Ui.row(a, R.drawable.i_palette, "Appearance", "Theme and accent color",
                a.store.themeSystem() ? "Match phone" : tn, v -> appearance(true)));
        inner.addView(Ui.row(a, R.drawable.i_search, "Search engine", null, a.engineName(),
                v -> a.engines(this::refresh)));
        boolean def = isDefault();
        // Computed once per build, so the On/Off state changes only after a rebuild.
        inner.addView(Ui.row(a, R.drawable.i_globe, "Default browser",
                def ? "Links from other apps open in YukiWeb" : "Open links from other apps here",
                def ? "On" : "Off", v -> a.makeDefault()));

        inner.addView(Ui.section(a, "Privacy"));
        inner.addView(Ui.row(a, R.drawable.i_history, "Clear history",
                "Also clears address suggestions on synced devices", null,
                v -> confirm("Clear all history?", "Clear", () -> { a.store.clearHist(); a.toast("History cleared"); })));
        inner.addView(Ui.row(a, R.drawable.i_shield, "Clear cookies and site data",
                "Signs you out of websites", null,
                v -> confirm("Clear cookies and site data?", "Clear",
                        () -> a.clearSiteData(ClearFlags.SITE_DATA))));
        inner.addView(Ui.row(a, R.drawable.i_trash, "Clear cache", null, null,
                v -> a.clearSiteData(ClearFlags.ALL_CACHES)));

        inner.addView(Ui.section(a, "About"));
        JSONObject up = Updater.available;
        // A known available update turns the row into an offer of that version. Otherwise the row
        // starts a manual check.
        if (up != null)
            inner.addView(Ui.row(a, R.drawable.i_update, "Update to " + up.optString("version_name"),
                    "Installs over this version, nothing is lost", null, v -> Updater.offer(a, up)));
        else
            inner.addView(Ui.row(a, R.drawable.i_update, "Check for updates", null, null, v -> Updater.check(a, true)));
        inner.addView(Ui.row(a, R.drawable.i_info, "YukiWeb", "Android " + Build.VERSION.RELEASE, "0.4.1", null));

        ScrollView sv = new ScrollView(a);
        sv.addView(inner);
        return page("Settings", sv);
    }

    // ── language ──────────────────────────────────────────────────────────────

    // The interface language, following the phone by default.
    private void language() {
        // names and codes are parallel arrays, so the tapped index picks the code. Index 0 stores
        // an empty value, which makes the language follow the phone.
        String[] names = {L.t("Phone language"), "English", "Русский", "Deutsch"};
        String[] codes = {"", "en", "ru", "de"};
        Ui.dialog(a).setTitle(L.t("Language")).setItems(names, (d, i) -> {
            // Codes are saved with quotes around them, matching the quote stripping in
            // buildSettings. For example, "de" is stored as the JSON string "de" with its quotes.
            a.store.put("lang", codes[i].isEmpty() ? "" : "\"" + codes[i] + "\"", true);
            L.lang = a.store.lang();
            a.languageChanged();
            // Rebuilds the top page, the settings page the dialog was opened from, so its texts
            // and language row pick up the change.
            refresh();
        }).show();
    }

    // ── passwords ────────────────────────────────────────────────────────────

    // Behind the lock screen rather than a separate PIN, when the phone has one.
    void passwords() {
        // When the phone has a secure lock screen, the system's credential prompt stands in for a
        // password. Its result comes back under the UNLOCK request code.
        KeyguardManager km = a.getSystemService(KeyguardManager.class);
        Intent ask = km != null && km.isDeviceSecure()
                ? km.createConfirmDeviceCredentialIntent(L.t("Passwords"), L.t("Unlock to see saved passwords"))
                : null;
        // With no secure lock, or no KeyguardManager, the list opens at once.
        if (ask == null) { passwordsUnlocked(); return; }
        a.startActivityForResult(ask, MainActivity.UNLOCK);
    }

    void passwordsUnlocked() { push(null, this::buildPasswords); }

    private View buildPasswords() {
        JSONArray all = MainActivity.logins.list();
        List<Object> rows = new ArrayList<>();
        // The logins are wrapped as adapter items with no day headers, so a list position indexes
        // rows directly.
        for (int i = 0; i < all.length(); i++) rows.add(all.optJSONObject(i));
        // Sorted by host, so logins for the same site sit together in alphabetical order.
        rows.sort((x, y) -> Logins.host((JSONObject) x).compareTo(Logins.host((JSONObject) y)));
        if (rows.isEmpty()) return page(L.t("Passwords"),
                empty(L.t("When you sign in on a site, YukiWeb offers to save the password here.")));

        ListView lv = list(new Rows(rows) {
            View entry(JSONObject e) {
                String host = Logins.host(e);
                LinearLayout r = Ui.row(a, 0, host,
                        e.optString("u").isEmpty() ? "(" + L.t("no username") + ")" : e.optString("u"), null, null);
                r.addView(Ui.badge(a, host, 36), 0);
                return r;
            }
        });
        lv.setOnItemClickListener((p, v, pos, id) -> {
            JSONObject e = (JSONObject) rows.get(pos);
            // The dialog shows username and password in clear text, one per line, under the host.
            Ui.dialog(a).setTitle(Logins.host(e))
                    .setMessage(e.optString("u") + "\n" + e.optString("p"))
                    .setPositiveButton(L.t("Copy password"), (d, i) -> a.copy(e.optString("p")))
                    .setNeutralButton(L.t("Delete"), (d, i) -> confirm(L.t("Delete this password?"), L.t("Delete"), () -> { MainActivity.logins.remove(e.optString("g")); refresh(); }))
                    .setNegativeButton(L.t("Copy username"), (d, i) -> a.copy(e.optString("u"))).show();
        });
        return page(L.t("Passwords"), lv);
    }

    // ── site settings ────────────────────────────────────────────────────────

    void sites() { push(null, this::buildSites); }

    // Geolocation, notifications, XR and storage access; other permissions are not listed.
    private static String permName(int p) {
        return switch (p) {
            case PermissionDelegate.PERMISSION_GEOLOCATION -> L.t("Location");
            case PermissionDelegate.PERMISSION_DESKTOP_NOTIFICATION -> L.t("Notifications");
            case PermissionDelegate.PERMISSION_XR -> "VR";
            case PermissionDelegate.PERMISSION_STORAGE_ACCESS -> L.t("Cookies across sites");
            default -> null;
        };
    }

    /**
     * The builder returns at once with the placeholder. Each rebuild makes a new holder and
     * queries the permission store again.
     */
    private View buildSites() {
        // The permission store answers asynchronously, so the page shows a placeholder
        // and fills the site rows in once the reply arrives.
        FrameLayout holder = new FrameLayout(a);
        holder.addView(empty(L.t("Loading…")));
        // The reply is moved to the UI thread because views may only be changed there. The error
        // handler does nothing, so a failed query leaves "Loading…" on screen.
        a.runtimeStorage().getAllPermissions().accept(all -> a.runOnUiThread(() -> {
        // host → every permission decided on it
        Map<String, List<ContentPermission>> bySite = new TreeMap<>();
        if (all != null) for (ContentPermission cp : all) {
            // Private-mode grants, unlisted permission types and URIs without a host are all
            // skipped.
            if (cp.privateMode || permName(cp.permission) == null) continue;
            String h = MainActivity.host(cp.uri); if (h.isEmpty()) continue;
            bySite.computeIfAbsent(h, k -> new ArrayList<>()).add(cp);
        }
        // Sites set to always open in their app get a row too, even without permissions.
        for (String h : a.store.appAlways()) bySite.computeIfAbsent(h, k -> new ArrayList<>());

        holder.removeAllViews();
        if (bySite.isEmpty()) {
            holder.addView(empty(L.t("Sites you give permissions to, or set to open in their app, show up here.")));
            return;
        }
        List<Object> rows = new ArrayList<>();
        // Each host is wrapped in a JSONObject because the shared adapter treats strings as
        // disabled day headers. A bare host string would show as a header and could not be tapped.
        for (String h : bySite.keySet()) try { rows.add(new JSONObject().put("h", h)); } catch (Exception ignore) {}

        ListView lv = list(new Rows(rows) {
            View entry(JSONObject e) {
                String host = e.optString("h");
                List<String> got = new ArrayList<>();
                for (ContentPermission cp : bySite.get(host))
                    got.add(permName(cp.permission) + (cp.value == ContentPermission.VALUE_ALLOW ? " ✓" : " ✕"));
                if (a.store.appAlways().contains(host)) got.add(L.t("Opens in app"));
                LinearLayout r = Ui.row(a, 0, host, joined(got), null, null);
                r.addView(Ui.badge(a, host, 36), 0);
                return r;
            }
        });
        lv.setOnItemClickListener((p, v, pos, id) -> {
            String host = ((JSONObject) rows.get(pos)).optString("h");
            // The list and map captured at build time are passed on, so the dialog works from the
            // state of the last query.
            site(host, bySite.get(host));
        });
        holder.addView(lv);
        }), e -> {});
        return page(L.t("Site settings"), holder);
    }

    private static String joined(List<String> xs) { return TextUtils.join(" · ", xs); }

    /**
     * Builds parallel label and action lists, and the tapped index picks the action. Each
     * permission adds two items: a switch to the opposite state and a reset to asking. Any value
     * other than allow counts as blocked, so a prompting permission is offered "Allow".
     */
    private void site(String host, List<ContentPermission> got) {
        List<String> labels = new ArrayList<>();
        List<Runnable> acts = new ArrayList<>();
        for (ContentPermission cp : got) {
            boolean now = cp.value == ContentPermission.VALUE_ALLOW;
            labels.add(permName(cp.permission) + ": " + L.t(now ? "Allowed" : "Blocked") + " → " + L.t(now ? "Block" : "Allow"));
            acts.add(() -> a.runtimeStorage().setPermission(cp,
                    now ? ContentPermission.VALUE_DENY : ContentPermission.VALUE_ALLOW));
            // Back to asking every time
            labels.add(permName(cp.permission) + ": " + L.t("Ask every time"));
            // Sets the permission back to prompting instead of allowing or denying it.
            acts.add(() -> a.runtimeStorage().setPermission(cp, ContentPermission.VALUE_PROMPT));
        }
        // The open-in-app item is added only for hosts on that list. The clear-data item comes
        // last for every host.
        if (a.store.appAlways().contains(host)) {
            labels.add(L.t("Stop opening links in the app"));
            acts.add(() -> a.store.setAppAlways(host, false));
        }
        labels.add(L.t("Clear cookies and data for this site"));
        acts.add(() -> confirm(L.t("Clear cookies and data for") + " " + host + "?", L.t("Clear"),
                () -> { a.runtimeStorage().clearDataFromHost(host, ClearFlags.ALL); a.toast(L.t("Cleared")); }));
        Ui.dialog(a).setTitle(host).setItems(labels.toArray(new String[0]), (d, i) -> {
            acts.get(i).run();
            // The page is rebuilt after every choice. For the clear item this happens before the
            // confirm dialog is answered, and confirm rebuilds again after clearing.
            refresh();
        }).show();
    }

    // ── appearance ───────────────────────────────────────────────────────────

    void appearance(boolean slide) { push(null, this::buildAppearance, slide); }

    /**
     * The selected card and accent dot are decided from the stored theme at build time. restyle is
     * left to apply the change after a tap.
     */
    private View buildAppearance() {
        LinearLayout inner = new LinearLayout(a);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setPadding(0, 0, 0, dp(32));
        JSONObject t = a.store.themeObj();
        boolean sys = a.store.themeSystem();
        // An empty accent means Auto, the default accent.
        String name = t.optString("name", "light"), acc = t.optString("acc", "");

        inner.addView(Ui.section(a, "Theme"));

        List<View> swatches = new ArrayList<>();
        // Match phone counts as selected only when the system flag is set. A theme card counts as
        // selected only when the flag is off and its id at index 0 equals the stored name.
        swatches.add(themeCard(null, "Match phone", sys, v -> {
            a.store.setThemeSystem(true);
            a.restyle(true);
        }));
        for (String[] th : Ui.THEMES)
            swatches.add(themeCard(th, th[1], !sys && th[0].equals(name), v -> {
                a.store.setThemeSystem(false);
                setTheme("name", th[0]);
            }));
        // Cards go three to a row. A short last row is filled with empty weighted views so every
        // card keeps the same width. For example, five cards give a row of three and a row of two
        // plus one spacer.
        for (int i = 0; i < swatches.size(); i += 3) {
            LinearLayout r = new LinearLayout(a);
            r.setPadding(dp(12), 0, dp(12), 0);
            for (int j = i; j < i + 3; j++)
                r.addView(j < swatches.size() ? swatches.get(j) : new View(a),
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            inner.addView(r);
        }

        inner.addView(Ui.section(a, "Accent color"));
        LinearLayout dots = new LinearLayout(a);
        dots.setPadding(dp(14), dp(4), dp(14), 0);
        dots.setGravity(Gravity.CENTER_VERTICAL);
        // Auto is drawn filled with the accent colour while no accent is stored.
        TextView auto = Ui.text(a, "Auto", 13, acc.isEmpty() ? Ui.ON_ACC : Ui.TEXT, true);
        auto.setGravity(Gravity.CENTER);
        auto.setPadding(dp(12), 0, dp(12), 0);
        auto.setBackground(Ui.press(a, acc.isEmpty() ? Ui.ACC : Ui.SOFT, 18));
        // null removes the acc key from the theme, which brings back Auto.
        auto.setOnClickListener(v -> setTheme("acc", null));
        dots.addView(auto, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36)));
        for (String c : Ui.ACCENTS) {
            View d = new View(a);
            GradientDrawable g = Ui.round(a, Ui.color(c), 18);
            // The stored accent gets an outline. The match ignores case, so upper- and lower-case
            // hex forms both count.
            if (c.equalsIgnoreCase(acc)) g.setStroke(dp(3), Ui.TEXT);
            d.setBackground(g);
            d.setOnClickListener(v -> setTheme("acc", c));
            // Each dot takes an equal share of the row, and the dot itself stays 36 dp and centred
            // in its share.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(36), 1);
            lp.setMargins(dp(6), 0, 0, 0);
            FrameLayout wrap = new FrameLayout(a);
            wrap.addView(d, new FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER));
            dots.addView(wrap, lp);
        }
        inner.addView(dots);

        TextView lede = Ui.text(a, sys
                ? "Match phone follows your phone's light or dark mode. Pick a theme to use it on your PC too."
                : "Theme and accent sync with YukiWeb on your PC through Yuki ID.", 13, Ui.DIM, false);
        lede.setPadding(dp(18), dp(22), dp(18), 0);
        inner.addView(lede);

        ScrollView sv = new ScrollView(a);
        sv.addView(inner);
        return page("Appearance", sv);
    }

    /**
     * Changes one key of the stored theme: null removes it, anything else sets it. A missing name
     * is filled in as light, so the saved theme always has one. Then it saves the theme and
     * restyles the app.
     */
    private void setTheme(String key, String val) {
        JSONObject t = a.store.themeObj();
        try { if (val == null) t.remove(key); else t.put(key, val); } catch (Exception ignore) {}
        if (!t.has("name")) try { t.put("name", "light"); } catch (Exception ignore) {}
        a.store.put("theme", t.toString(), true);
        a.restyle(true);
    }

    // A swatch is the theme itself: real colours, not a swatch of paint.
    private View themeCard(String[] th, String name, boolean on, View.OnClickListener go) {
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.setPadding(dp(6), dp(6), dp(6), dp(10));
        c.setOnClickListener(go);

        FrameLayout prev = new FrameLayout(a);
        // The ring is set as the foreground so it draws over the preview. It is 3 dp in the accent
        // colour when selected and 1 dp in the line colour otherwise.
        GradientDrawable ring = Ui.round(a, Color.TRANSPARENT, 16);
        ring.setStroke(dp(on ? 3 : 1), on ? Ui.ACC : Ui.LINE);
        prev.setForeground(ring);
        // Clipping to the rounded background's outline keeps the preview inside the card's
        // corners.
        prev.setClipToOutline(true);
        prev.setBackground(Ui.round(a, Color.WHITE, 16));
        if (th == null) {
            // Match phone shows both halves, because that is what it does.
            LinearLayout halves = new LinearLayout(a);
            halves.addView(mini(Ui.theme("light")), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            halves.addView(mini(Ui.theme("dark")), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            prev.addView(halves);
        } else prev.addView(mini(th));
        c.addView(prev, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(84)));

        TextView t = Ui.text(a, name, 13, on ? Ui.TEXT : Ui.DIM, on);
        t.setPadding(0, dp(8), 0, 0);
        c.addView(t);
        return c;
    }

    /**
     * Draws a tiny page from the theme's colour entries at indexes 9, 6 and 2: the background, a
     * bar across the top and a round chip below it.
     */
    private View mini(String[] th) {
        LinearLayout m = new LinearLayout(a);
        m.setOrientation(LinearLayout.VERTICAL);
        m.setBackgroundColor(Ui.color(th[9]));
        m.setPadding(dp(8), dp(10), dp(8), dp(8));
        View bar = new View(a);
        bar.setBackground(Ui.round(a, Ui.color(th[6]), 6));
        m.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(12)));
        View chip = new View(a);
        chip.setBackground(Ui.round(a, Ui.color(th[2]), 9));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(18), dp(18));
        lp.setMargins(0, dp(14), 0, 0);
        m.addView(chip, lp);
        return m;
    }

    /**
     * Pill-shaped text button. Primary uses the accent background with on-accent text. Each button
     * carries an 8 dp right margin so buttons in a row stay apart.
     */
    private TextView button(String label, boolean primary, View.OnClickListener go) {
        TextView b = Ui.text(a, label, 14, primary ? Ui.ON_ACC : Ui.TEXT, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(18), dp(10), dp(18), dp(10));
        b.setBackground(Ui.press(a, primary ? Ui.ACC : Ui.SOFT2, 20));
        b.setOnClickListener(go);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, dp(8), 0);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * The action runs only on the positive button and is always followed by a rebuild of the top
     * page. Cancel does nothing.
     */
    private void confirm(String msg, String go, Runnable then) {
        Ui.dialog(a).setMessage(msg).setPositiveButton(go, (d, i) -> { then.run(); refresh(); })
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * From Android 10 on, asks RoleManager whether this app holds the browser role. Older versions
     * resolve a plain https view intent and compare the chosen activity's package with this app's.
     * An ambiguous match resolves to the system chooser, whose package differs, so it reads as
     * off.
     */
    private boolean isDefault() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager rm = a.getSystemService(RoleManager.class);
            return rm != null && rm.isRoleHeld(RoleManager.ROLE_BROWSER);
        }
        ResolveInfo ri = a.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")), 0);
        return ri != null && a.getPackageName().equals(ri.activityInfo.packageName);
    }

    // ── lists ────────────────────────────────────────────────────────────────

    // A list's items are day headers (strings) and entries (JSON objects).
    private abstract class Rows extends BaseAdapter {
        final List<Object> items;
        Rows(List<Object> items) { this.items = items; }
        public int getCount() { return items.size(); }
        public Object getItem(int i) { return items.get(i); }
        public long getItemId(int i) { return i; }
        /**
         * Headers are disabled, so ListView delivers no taps for them, though the click handlers
         * still check or cast the item.
         */
        public boolean isEnabled(int i) { return !(items.get(i) instanceof String); }

        /**
         * Recycled views are not reused; each call builds a fresh row.
         */
        public View getView(int pos, View v, ViewGroup p) {
            Object o = items.get(pos);
            if (o instanceof String label) return Ui.section(a, label);
            return entry((JSONObject) o);
        }

        abstract View entry(JSONObject e);
    }

    private ListView list(BaseAdapter ad) {
        ListView lv = new ListView(a);
        lv.setDivider(null);
        lv.setAdapter(ad);
        return lv;
    }

    /**
     * Labels a timestamp: "Today" from local midnight on, "Yesterday" for the 24 hours before
     * that, otherwise a weekday and date. For example, at 10:00 an entry from 23:30 the night
     * before is Yesterday, and one from 23:30 two nights before gets its date. Future times also
     * count as Today.
     */
    private static String day(long at) {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0); now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0); now.set(Calendar.MILLISECOND, 0);
        long todayStart = now.getTimeInMillis();
        if (at >= todayStart) return "Today";
        if (at >= todayStart - DateUtils.DAY_IN_MILLIS) return "Yesterday";
        return DateUtils.formatDateTime(null, at, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
    }

    private LinearLayout siteRow(String title, String url, String right) {
        String clean = url.replaceFirst("^https?://", "").replaceFirst("^www\\.", "");
        LinearLayout r = Ui.row(a, 0, title.isEmpty() ? clean : title, clean, right, null);
        r.addView(Ui.badge(a, MainActivity.host(url), 36), 0);
        return r;
    }

    // ── history ──────────────────────────────────────────────────────────────

    void history() { push(null, this::buildHistory); }

    /**
     * Keeps the store's order and skips nulls, non-http addresses and addresses containing the
     * local host string in the filter. A day header is inserted whenever the label differs from
     * the previous kept entry, so headers group runs of adjacent entries.
     */
    private View buildHistory() {
        JSONArray arr = a.store.hist();
        List<Object> items = new ArrayList<>();
        String last = null;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject e = arr.optJSONObject(i);
            if (e == null || !e.optString("u").startsWith("http")
                    || e.optString("u").contains("tauri.localhost")) continue;
            String d = day(e.optLong("at"));
            if (!d.equals(last)) { items.add(d); last = d; }
            items.add(e);
        }
        ImageView clear = Ui.iconButton(a, R.drawable.i_trash, 44,
                v -> confirm("Clear all history?", "Clear", a.store::clearHist));
        if (items.isEmpty()) return page("History",
                empty("Pages you visit here and on your PC show up here."));

        ListView lv = list(new Rows(items) {
            View entry(JSONObject e) {
                return siteRow(e.optString("t"), e.optString("u"),
                        DateUtils.formatDateTime(a, e.optLong("at"), DateUtils.FORMAT_SHOW_TIME));
            }
        });
        lv.setOnItemClickListener((p, v, pos, id) -> {
            // The pattern check ignores header strings and opens the entry's URL after closing
            // every page.
            if (items.get(pos) instanceof JSONObject e) { open(e.optString("u")); }
        });
        lv.setOnItemLongClickListener((p, v, pos, id) -> {
            if (items.get(pos) instanceof JSONObject e)
                entryMenu(e.optString("u"), "Delete from history", () -> { a.store.removeHist(e.optString("u")); refresh(); });
            return true;
        });
        return page("History", lv, clear);
    }

    // ── bookmarks ────────────────────────────────────────────────────────────

    void bookmarks() { push(null, this::buildBookmarks); }

    private View buildBookmarks() {
        // The flat list has no headers, so positions map straight to bookmarks and the casts below
        // hold.
        JSONArray arr = a.store.bmFlat();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) items.add(arr.optJSONObject(i));
        if (items.isEmpty()) return page("Bookmarks",
                empty("Tap the star in the menu to bookmark a page. Bookmarks from your PC show up here too."));

        ListView lv = list(new Rows(items) {
            View entry(JSONObject e) { return siteRow(e.optString("t"), e.optString("u"), null); }
        });
        lv.setOnItemClickListener((p, v, pos, id) -> open(((JSONObject) items.get(pos)).optString("u")));
        lv.setOnItemLongClickListener((p, v, pos, id) -> {
            JSONObject e = (JSONObject) items.get(pos);
            entryMenu(e.optString("u"), "Delete bookmark", () -> { a.store.removeBookmark(e.optString("u")); refresh(); });
            return true;
        });
        return page("Bookmarks", lv);
    }

    // The menu for a long-pressed entry; the removal is named by the list it came from.
    private void entryMenu(String url, String removeLabel, Runnable remove) {
        String[] opts = {"Open in new tab", "Copy link", removeLabel};
        Ui.dialog(a).setTitle(url.replaceFirst("^https?://", "")).setItems(opts, (d, i) -> {
            if (i == 0) { closeAll(); a.newTab(url, false, true); }
            else if (i == 1) a.copy(url);
            else remove.run();
        }).show();
    }

    // ── downloads ────────────────────────────────────────────────────────────

    // Its own tag, because the downloads page is rebuilt by what arrives rather
    // than by you going back to it.
    static final Object DL_TAG = new Object();

    /**
     * Pushed with DL_TAG so refreshIf can rebuild this page while it is on top.
     */
    void downloads() { push(DL_TAG, this::buildDownloads); }

    private View buildDownloads() {
        JSONArray arr = a.store.downloads();
        List<Object> items = new ArrayList<>();
        String last = null;
        // Walks the stored list from its end, so the last stored download is shown first. A day
        // header is inserted whenever the label changes.
        for (int i = arr.length() - 1; i >= 0; i--) {
            JSONObject e = arr.optJSONObject(i);
            String d = day(e.optLong("at"));
            if (!d.equals(last)) { items.add(d); last = d; }
            items.add(e);
        }
        ImageView folder = Ui.iconButton(a, R.drawable.i_file, 44, v -> {
            try { a.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)); }
            catch (Exception e) { a.toast("No file manager found"); }
        });
        if (items.isEmpty()) return page("Downloads",
                empty("Files you download are saved to the Downloads folder and listed here."), folder);

        ListView lv = list(new Rows(items) {
            View entry(JSONObject e) {
                // "run" adds the size once it is above zero and "fail" shows only the word. Any
                // other status shows the size and the time it started.
                String detail = switch (e.optString("st")) {
                    case "run" -> "Downloading…"
                            + (e.optLong("s") > 0 ? " " + Formatter.formatShortFileSize(a, e.optLong("s")) : "");
                    case "fail" -> "Failed";
                    default -> Formatter.formatShortFileSize(a, e.optLong("s")) + " · "
                            + DateUtils.formatDateTime(a, e.optLong("at"), DateUtils.FORMAT_SHOW_TIME);
                };
                return Ui.row(a, R.drawable.i_file, e.optString("n"), detail, null, null);
            }
        });
        lv.setOnItemClickListener((p, v, pos, id) -> {
            JSONObject e = (JSONObject) items.get(pos);
            if (!e.optString("st").equals("ok")) return; // nothing saved to open yet
            // Opens the saved URI with its stored MIME type and lets the receiving app read it. If
            // no app can, a toast says so.
            try { a.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.parse(e.optString("u")), e.optString("m"))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); }
            catch (Exception err) { a.toast("No app can open this file"); }
        });
        lv.setOnItemLongClickListener((p, v, pos, id) -> {
            JSONObject e = (JSONObject) items.get(pos);
            Ui.dialog(a).setTitle(e.optString("n"))
                    .setItems(new String[]{"Remove from list", "Delete file"}, (d, i) -> {
                // "Delete file" first tries to delete the content itself. Either choice then
                // removes the entry from the list.
                if (i == 1) try { a.getContentResolver().delete(Uri.parse(e.optString("u")), null, null); }
                    catch (Exception err) { /* already gone, or the system does not let us */ }
                // Entries are told apart by when they started.
                JSONArray kept = a.store.downloads(), now = new JSONArray();
                // The list is read fresh from the store, so downloads added since this page was
                // built are kept. Every entry with this start time is dropped.
                for (int k = 0; k < kept.length(); k++)
                    if (kept.optJSONObject(k).optLong("at") != e.optLong("at")) now.put(kept.opt(k));
                a.store.setDownloads(now);
                refresh();
            }).show();
            return true;
        });
        return page("Downloads", lv, folder);
    }

    /** Rebuild the top page if it carries this tag, so a finished download shows up. */
    void refreshIf(Object tag) {
        // Compares the top view's tag by identity. push stamps each rebuilt view with its tag, so
        // the match still holds after earlier refreshes. Nothing happens when the stack is empty
        // or another page is on top.
        if (!views.isEmpty() && views.get(views.size() - 1).getTag() == tag) refresh();
    }
}
