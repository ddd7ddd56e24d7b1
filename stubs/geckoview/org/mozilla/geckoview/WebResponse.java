// Stand-in for GeckoView (the Gecko engine), which no registry here serves: only the public names
// that YukiWeb calls. It renders nothing; the host (Launch, the tests) does the engine's part.
package org.mozilla.geckoview;

import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

/** A response the engine hands to the app, such as a download. */
public class WebResponse {
    public final String uri;
    public final int statusCode;
    public final Map<String, String> headers;
    public final InputStream body;

    private WebResponse(Builder b) {
        uri = b.uri;
        statusCode = b.statusCode;
        headers = b.headers;
        body = b.body;
    }

    public static class Builder {
        private final String uri;
        private int statusCode = 200;
        private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private InputStream body;

        public Builder(String uri) { this.uri = uri; }

        public Builder statusCode(int code) { statusCode = code; return this; }

        public Builder addHeader(String key, String value) { headers.put(key, value); return this; }

        public Builder body(InputStream stream) { body = stream; return this; }

        public WebResponse build() { return new WebResponse(this); }
    }
}
