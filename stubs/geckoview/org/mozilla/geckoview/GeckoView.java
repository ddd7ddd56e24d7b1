// Stand-in for GeckoView (the Gecko engine), which no registry here serves: only the public names
// that YukiWeb calls. It renders nothing; the host (Launch, the tests) does the engine's part.
package org.mozilla.geckoview;

import android.content.Context;
import android.widget.FrameLayout;

/** Shows a session; the stand-in draws nothing of the page. */
public class GeckoView extends FrameLayout {
    private GeckoSession session;

    public GeckoView(Context context) { super(context); }

    public void setSession(GeckoSession session) { this.session = session; }

    public GeckoSession getSession() { return session; }
}
