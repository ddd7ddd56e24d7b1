package lol.yukichat.web;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone's settings and lists. Each key holds JSON text, with the same keys and values as
 * YukiWeb on the PC, so Sync passes them on as they are. Keys put with sync true are marked and
 * sent at the next sync.
 */
final class Store {
    private final SharedPreferences p;

    Store(Context c) { p = c.getSharedPreferences("store", Context.MODE_PRIVATE); }

    String raw(String key) { return p.getString(key, ""); }

    void put(String key, String text, boolean sync) {
        SharedPreferences.Editor e = p.edit().putString(key, text);
        if (sync) {
            Set<String> marked = new HashSet<>(pending());
            marked.add(key);
            e.putStringSet("pending", marked);
        }
        e.apply();
    }

    // ── sync ─────────────────────────────────────────────────────────────────

    /** The keys changed since the last sync. */
    Set<String> pending() { return p.getStringSet("pending", new HashSet<>()); }

    /** Unmarks the keys that a sync sent. */
    void sent(Set<String> keys) {
        Set<String> marked = new HashSet<>(pending());
        marked.removeAll(keys);
        p.edit().putStringSet("pending", marked).apply();
    }

    String token() { return raw("token"); }

    JSONObject profile() { return obj("profile"); }

    String syncStatus() { return raw("syncStatus"); }

    // ── look and language ────────────────────────────────────────────────────

    /** The chosen language, or the phone's when none is. */
    String lang() {
        String l = raw("lang").replace("\"", "");
        return l.isEmpty() ? Locale.getDefault().getLanguage() : l;
    }

    JSONObject themeObj() { return obj("theme"); }

    boolean themeSystem() { return !raw("themeSystem").equals("false"); }

    void setThemeSystem(boolean on) { put("themeSystem", String.valueOf(on), false); }

    // ── history ──────────────────────────────────────────────────────────────

    /** Newest first, one entry per address. */
    JSONArray hist() { return arr("hist"); }

    void visit(String url, String title) {
        try { put("hist", first(new JSONObject().put("u", url).put("t", title)
                .put("at", System.currentTimeMillis()), histWithout(url)).toString(), true); }
        catch (JSONException ignore) {}
    }

    void removeHist(String url) { put("hist", histWithout(url).toString(), true); }

    private JSONArray histWithout(String url) {
        JSONArray old = hist(), now = new JSONArray();
        for (int i = 0; i < old.length(); i++)
            if (!url.equals(old.optJSONObject(i).optString("u"))) now.put(old.opt(i));
        return now;
    }

    void clearHist() { put("hist", "[]", true); }

    // ── bookmarks: a tree of {t, u} and folders {t, c: [...]} ───────────────

    /** Every bookmark of the tree, depth first, without the folders. */
    JSONArray bmFlat() {
        JSONArray out = new JSONArray();
        flat(arr("bookmarks"), out);
        return out;
    }

    private static void flat(JSONArray level, JSONArray out) {
        for (int i = 0; i < level.length(); i++) {
            JSONObject e = level.optJSONObject(i);
            if (e == null) continue;
            if (e.has("c")) flat(e.optJSONArray("c"), out);
            else out.put(e);
        }
    }

    boolean bookmarked(String url) {
        JSONArray all = bmFlat();
        for (int i = 0; i < all.length(); i++) if (url.equals(all.optJSONObject(i).optString("u"))) return true;
        return false;
    }

    void removeBookmark(String url) { put("bookmarks", without(arr("bookmarks"), url).toString(), true); }

    private static JSONArray without(JSONArray level, String url) {
        JSONArray now = new JSONArray();
        for (int i = 0; i < level.length(); i++) {
            JSONObject e = level.optJSONObject(i);
            if (e != null && e.has("c")) try { e.put("c", without(e.optJSONArray("c"), url)); } catch (JSONException ignore) {}
            if (e == null || !url.equals(e.optString("u"))) now.put(level.opt(i));
        }
        return now;
    }

    /** Adds the page at the top, or removes it where it is. Returns whether it is bookmarked now. */
    boolean bookmark(String url, String title) {
        if (bookmarked(url)) { removeBookmark(url); return false; }
        try { put("bookmarks", first(new JSONObject().put("t", title).put("u", url), arr("bookmarks")).toString(), true); }
        catch (JSONException ignore) {}
        return true;
    }

    private static JSONArray first(JSONObject e, JSONArray rest) {
        JSONArray now = new JSONArray().put(e);
        for (int i = 0; i < rest.length(); i++) now.put(rest.opt(i));
        return now;
    }

    // ── local lists ──────────────────────────────────────────────────────────

    JSONArray downloads() { return arr("downloads"); }

    void setDownloads(JSONArray all) { put("downloads", all.toString(), false); }

    /** Hosts whose links always open in their app. */
    Set<String> appAlways() {
        Set<String> hosts = new LinkedHashSet<>();
        JSONArray a = arr("appAlways");
        for (int i = 0; i < a.length(); i++) hosts.add(a.optString(i));
        return hosts;
    }

    void setAppAlways(String host, boolean on) {
        Set<String> hosts = appAlways();
        if (on) hosts.add(host); else hosts.remove(host);
        put("appAlways", new JSONArray(hosts).toString(), false);
    }

    private JSONArray arr(String key) {
        try { return new JSONArray(raw(key)); } catch (JSONException e) { return new JSONArray(); }
    }

    private JSONObject obj(String key) {
        try { return new JSONObject(raw(key)); } catch (JSONException e) { return new JSONObject(); }
    }
}
