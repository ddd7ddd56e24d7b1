// Stand-in for GeckoView (the Gecko engine), which no registry here serves: only the public names
// that YukiWeb calls. It renders nothing; the host (Launch, the tests) does the engine's part.
package org.mozilla.geckoview;

public class Autocomplete {
    public static class LoginEntry {
        public final String guid;
        public final String origin;
        public final String username;
        public final String password;

        private LoginEntry(Builder b) {
            guid = b.guid;
            origin = b.origin;
            username = b.username;
            password = b.password;
        }

        public static class Builder {
            private String guid, origin, username, password;

            public Builder guid(String v) { guid = v; return this; }

            public Builder origin(String v) { origin = v; return this; }

            public Builder username(String v) { username = v; return this; }

            public Builder password(String v) { password = v; return this; }

            public LoginEntry build() { return new LoginEntry(this); }
        }
    }

    /** Where the engine keeps the logins it fills in and offers to save. */
    public interface StorageDelegate {
        default GeckoResult<LoginEntry[]> onLoginFetch(String domain) { return null; }

        default void onLoginSave(LoginEntry login) {}
    }
}
