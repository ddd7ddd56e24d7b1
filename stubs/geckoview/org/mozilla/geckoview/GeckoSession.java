// Stand-in for GeckoView (the Gecko engine), which no registry here serves: only the public names
// that YukiWeb calls. It renders nothing; the host (Launch, the tests) does the engine's part.
package org.mozilla.geckoview;

import java.util.Collections;
import java.util.List;

public class GeckoSession {
    private final GeckoSessionSettings settings;
    private NavigationDelegate navigation;
    private ContentDelegate content;

    public GeckoSession() { this(new GeckoSessionSettings.Builder().build()); }

    public GeckoSession(GeckoSessionSettings settings) { this.settings = settings; }

    public void open(GeckoRuntime runtime) {}

    public void close() {}

    public GeckoSessionSettings getSettings() { return settings; }

    /** Asks the navigation delegate; when it allows (or there is none) the session is on uri. */
    public void loadUri(String uri) {
        GeckoResult<AllowOrDeny> answer = navigation == null ? null
            : navigation.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri));
        if (answer == null) answer = GeckoResult.ALLOW;
        answer.accept(a -> {
            if (a == AllowOrDeny.ALLOW && navigation != null)
                navigation.onLocationChange(this, uri, Collections.emptyList(), false);
        });
    }

    public void setNavigationDelegate(NavigationDelegate delegate) { navigation = delegate; }

    public NavigationDelegate getNavigationDelegate() { return navigation; }

    public void setContentDelegate(ContentDelegate delegate) { content = delegate; }

    public ContentDelegate getContentDelegate() { return content; }

    public interface NavigationDelegate {
        default void onLocationChange(GeckoSession session, String url,
                List<PermissionDelegate.ContentPermission> perms, Boolean hasUserGesture) {}

        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) { return null; }

        class LoadRequest {
            public final String uri;

            public LoadRequest(String uri) { this.uri = uri; }
        }
    }

    public interface ContentDelegate {
        default void onExternalResponse(GeckoSession session, WebResponse response) {}
    }

    public interface PermissionDelegate {
        int PERMISSION_GEOLOCATION = 0;
        int PERMISSION_DESKTOP_NOTIFICATION = 1;
        int PERMISSION_XR = 3;
        int PERMISSION_STORAGE_ACCESS = 8;

        /** A site's decision on one permission, as the engine records it. */
        class ContentPermission {
            public static final int VALUE_ALLOW = 1;
            public static final int VALUE_DENY = 2;
            public static final int VALUE_PROMPT = 3;

            public final String uri;
            public final boolean privateMode;
            public final int permission;
            public final int value;

            public ContentPermission(String uri, boolean privateMode, int permission, int value) {
                this.uri = uri;
                this.privateMode = privateMode;
                this.permission = permission;
                this.value = value;
            }
        }
    }
}
