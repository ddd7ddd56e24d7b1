// Stand-in for GeckoView (the Gecko engine), which no registry here serves: only the public names
// that YukiWeb calls. It renders nothing; the host (Launch, the tests) does the engine's part.
package org.mozilla.geckoview;

public final class GeckoSessionSettings {
    private final boolean privateMode;

    private GeckoSessionSettings(boolean privateMode) { this.privateMode = privateMode; }

    public boolean getUsePrivateMode() { return privateMode; }

    public static final class Builder {
        private boolean privateMode;

        public Builder usePrivateMode(boolean flag) { privateMode = flag; return this; }

        public GeckoSessionSettings build() { return new GeckoSessionSettings(privateMode); }
    }
}
