// Stand-in for GeckoView (the Gecko engine), which no registry here serves: only the public names
// that YukiWeb calls. It renders nothing; the host (Launch, the tests) does the engine's part.
package org.mozilla.geckoview;

import android.content.Context;

public class GeckoRuntime {
    private final StorageController storage = new StorageController();
    private Autocomplete.StorageDelegate autocomplete;

    public static GeckoRuntime create(Context context) { return new GeckoRuntime(); }

    public StorageController getStorageController() { return storage; }

    public void setAutocompleteStorageDelegate(Autocomplete.StorageDelegate delegate) { autocomplete = delegate; }

    public Autocomplete.StorageDelegate getAutocompleteStorageDelegate() { return autocomplete; }
}
