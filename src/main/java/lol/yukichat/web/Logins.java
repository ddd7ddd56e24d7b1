/*
 * Keeps the logins that the GeckoView autocomplete engine saves and asks for, as one JSON array
 * stored encrypted under the "blob" key of a private SharedPreferences file. list decrypts the
 * whole array on every read. remove and onLoginSave rebuild it through without and write it back
 * through save, which re-encrypts everything with a fresh IV. onLoginFetch filters the decrypted
 * entries by host. key creates the AES key in AndroidKeyStore on first use, so save and list
 * always share one key.
 */
package lol.yukichat.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.geckoview.Autocomplete;
import org.mozilla.geckoview.GeckoResult;

/**
 * Saved passwords, on this phone only: the engine hands logins here to save and asks for a
 * site's logins to fill in. The list of {g, o, u, p} (guid, origin, username, password) is kept
 * as one blob, encrypted with AES/GCM under a key in AndroidKeyStore.
 */
final class Logins implements Autocomplete.StorageDelegate {
    /**
     * key uses this alias both to find the key and to create it. Under a different alias a new key
     * would be made, the old blob would fail to decrypt, and list would return an empty array.
     */
    private static final String ALIAS = "yukiweb-logins";
    private final SharedPreferences p;

    Logins(Context c) { p = c.getSharedPreferences("logins", Context.MODE_PRIVATE); }

    static String host(JSONObject e) { return MainActivity.host(e.optString("o")); }

    JSONArray list() {
        String blob = p.getString("blob", "");
        if (blob.isEmpty()) return new JSONArray();
        try {
            // The blob is "iv:ciphertext", both parts in standard Base64, whose alphabet has no
            // ':'. The split therefore yields exactly the two parts written by save.
            String[] parts = blob.split(":");
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV comes from the first part. GCM checks its tag in doFinal, so a changed byte
            // or the wrong key makes it throw, and the catch below returns an empty list.
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.getDecoder().decode(parts[0])));
            return new JSONArray(new String(c.doFinal(Base64.getDecoder().decode(parts[1])), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONArray(); // the key is gone (the lock screen was reset): nothing can be read
        }
    }

    void remove(String guid) { save(without(guid)); }

    /**
     * Decrypts the current list and copies every entry whose "g" differs from guid. guid must not
     * be null here, since guid.equals is called on it.
     */
    private JSONArray without(String guid) {
        JSONArray all = list(), kept = new JSONArray();
        for (int i = 0; i < all.length(); i++)
            if (!guid.equals(all.optJSONObject(i).optString("g"))) kept.put(all.opt(i));
        return kept;
    }

    @Override
    public void onLoginSave(Autocomplete.LoginEntry login) {
        // A missing or empty guid gets a random UUID, so the login is added as new. A known guid
        // first has its old entry dropped by without, so saving it again replaces the entry
        // instead of duplicating it.
        String guid = login.guid == null || login.guid.isEmpty() ? UUID.randomUUID().toString() : login.guid;
        JSONArray all = without(guid);
        try {
            all.put(new JSONObject().put("g", guid).put("o", login.origin)
                .put("u", login.username).put("p", login.password));
        } catch (Exception ignore) {}
        // If encryption fails, save throws IllegalStateException, which leaves this method
        // uncaught.
        save(all);
    }

    @Override
    public GeckoResult<Autocomplete.LoginEntry[]> onLoginFetch(String domain) {
        JSONArray all = list();
        List<Autocomplete.LoginEntry> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.optJSONObject(i);
            String h = host(e);
            // The leading dot stops partial names from matching. For domain "example.com", hosts
            // "example.com" and "login.example.com" match, but "badexample.com" does not.
            if (h.equals(domain) || h.endsWith("." + domain))
                found.add(new Autocomplete.LoginEntry.Builder().guid(e.optString("g")).origin(e.optString("o"))
                    .username(e.optString("u")).password(e.optString("p")).build());
        }
        return GeckoResult.fromValue(found.toArray(new Autocomplete.LoginEntry[0]));
    }

    private void save(JSONArray all) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed in, so the provider makes a new one for each save. getIV reads it
            // back and it is stored before the colon.
            c.init(Cipher.ENCRYPT_MODE, key());
            byte[] sealed = c.doFinal(all.toString().getBytes(StandardCharsets.UTF_8));
            p.edit().putString("blob", Base64.getEncoder().encodeToString(c.getIV()) + ":"
                + Base64.getEncoder().encodeToString(sealed)).apply();
        } catch (Exception e) {
            throw new IllegalStateException("couldn't encrypt the saved passwords", e);
        }
    }

    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // ks.load(null) must run before the AndroidKeyStore can be queried. Keys in it have no
        // password, hence the null.
        if (ks.containsAlias(ALIAS)) return (SecretKey) ks.getKey(ALIAS, null);
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        g.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        return g.generateKey();
    }
}
