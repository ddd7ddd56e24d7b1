// Stand-in for GeckoView (the Gecko engine), which no registry here serves: only the public names
// that YukiWeb calls. It renders nothing; the host (Launch, the tests) does the engine's part.
package org.mozilla.geckoview;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission;

/** Keeps the engine's permission records in memory. */
public final class StorageController {
    /** What to clear, as Gecko numbers it. */
    public static final class ClearFlags {
        public static final long ALL_CACHES = 6;
        public static final long PERMISSIONS = 64;
        public static final long SITE_DATA = 471;
        public static final long ALL = 512;
    }

    private final List<ContentPermission> permissions = new ArrayList<>();

    public synchronized GeckoResult<List<ContentPermission>> getAllPermissions() {
        return GeckoResult.fromValue(new ArrayList<>(permissions));
    }

    /** Records a new decision, or changes the one for the same site, mode and permission. */
    public synchronized void setPermission(ContentPermission perm, int value) {
        permissions.removeIf(p -> same(p, perm));
        permissions.add(new ContentPermission(perm.uri, perm.privateMode, perm.permission, value));
    }

    public GeckoResult<Void> clearData(long flags) { return clearDataFromHost(null, flags); }

    /** Drops the permission records of host (every host when null) when flags ask for them. */
    public synchronized GeckoResult<Void> clearDataFromHost(String host, long flags) {
        if ((flags & (ClearFlags.PERMISSIONS | ClearFlags.ALL)) != 0)
            permissions.removeIf(p -> host == null || host.equals(Uri.parse(p.uri).getHost()));
        return GeckoResult.fromValue(null);
    }

    private static boolean same(ContentPermission a, ContentPermission b) {
        return a.uri.equals(b.uri) && a.privateMode == b.privateMode && a.permission == b.permission;
    }
}
