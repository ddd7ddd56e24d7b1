package lol.yukichat.web;

import android.app.ActivityManager;
import android.os.Bundle;

/**
 * Opens a site saved as a home-screen app. The launch intent carries the URL as its data
 * and the app's name in {@link #EXTRA_NAME}.
 */
public class WebAppActivity extends MainActivity {

    static final String EXTRA_NAME = "yw_name";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        String name = getIntent().getStringExtra(EXTRA_NAME);
        if (name != null) {
            // Give this task a title in Recents.
            setTaskDescription(new ActivityManager.TaskDescription(name));
        }
    }

    @Override
    String appUrl() {
        // The site URL is on the launch intent; without one, open the main site.
        if (getIntent().getData() == null) return "https://chat.example";
        return getIntent().getDataString();
    }
}
