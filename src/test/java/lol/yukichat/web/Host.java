/*
 * Test base for the Robolectric suites. One MockWebServer per JVM acts as the hub, and its address
 * is published in the system property yukiweb.hub. Each request is recorded in asked and answered
 * by the answer function, which start resets to 404 before every test. start also calls
 * KeyStoreStandIn.install, clears static state of the app's classes, and builds a fresh
 * MainActivity. The remaining helpers act as a user: they find shown views by their text, tap or
 * hold them, work dialogs and the menu, and run the main looper.
 */
package lol.yukichat.web;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The host's part for the tests: the hub as an HTTP peer, the keystore, and a user's hands. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    /**
     * Static, so it is started once in the static block and shared by every test.
     */
    static final MockWebServer hub = new MockWebServer();
    /**
     * Volatile because the server's thread reads it while tests replace it.
     */
    static volatile Function<RecordedRequest, MockResponse> answer;
    /**
     * Guarded by synchronizing on the list itself, because the server's thread adds to it.
     */
    static final List<RecordedRequest> asked = new ArrayList<>();

    static {
        hub.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                synchronized (asked) { asked.add(r); }
                return answer.apply(r);
            }
        });
        try { hub.start(); } catch (Exception e) { throw new IllegalStateException(e); }
        // Set only after start, since the port is known only then.
        System.setProperty("yukiweb.hub", "http://127.0.0.1:" + hub.getPort());
    }

    MainActivity a;

    @Before
    public void start() {
        KeyStoreStandIn.install();
        // Clears static fields so that nothing from an earlier test carries into the new activity.
        MainActivity.runtime = null;
        MainActivity.logins = null;
        Updater.available = null;
        Ui.key = "";
        // Any request gets 404 unless a test installs its own answer.
        answer = r -> new MockResponse().setResponseCode(404);
        synchronized (asked) { asked.clear(); }
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    static MockResponse json(String body) { return new MockResponse().setBody(body).setHeader("Content-Type", "application/json"); }

    /**
     * Advances the main looper by 500 ms of fake time, running every task posted within it.
     */
    void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); }

    /** Lets background work finish and post back, until c holds. */
    void until(BooleanSupplier c) throws InterruptedException {
        // Polls up to 200 times with 25 ms real sleeps, about 5 s in all. It returns even when c
        // never holds, so callers assert afterwards.
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++) { Thread.sleep(25); idle(); }
        idle();
    }

    GeckoSession tab() { return views(GeckoView.class).get(0).getSession(); }

    EditText bar() { return views(EditText.class).get(0); }

    /** Types into the address bar and presses Go. */
    void type(String text) {
        bar().setText(text);
        bar().onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        idle();
    }

    <T extends View> List<T> views(Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        // Only shown views count, so text on hidden screens never matches. Views are collected
        // depth first in tree order.
        if (type.isInstance(v) && v.isShown()) out.add(type.cast(v));
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), type, out);
    }

    /** The topmost text on screen that is exactly s (or starts with it), or null. */
    TextView find(String s) {
        TextView hit = null;
        // Matches by prefix and keeps the last match of the depth-first walk.
        for (TextView t : views(TextView.class)) if (t.getText().toString().startsWith(s)) hit = t;
        return hit;
    }

    boolean shows(String s) { return find(s) != null; }

    /** Taps the row, button or list entry showing s. */
    void tap(String s) { touch(s, false); }

    void hold(String s) { touch(s, true); }

    private void touch(String s, boolean hold) {
        View v = find(s);
        assertNotNull("nothing shows " + s, v);
        // Climbs from the text to the first ancestor that is a list item or has a click listener,
        // and acts on that.
        for (; v != null; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView<?> list) {
                int pos = list.getPositionForView(v);
                // The position is also passed as the item's id.
                if (hold) list.getOnItemLongClickListener().onItemLongClick(list, v, pos, pos);
                else list.performItemClick(v, pos, pos);
                break;
            }
            if (v.hasOnClickListeners()) { v.performClick(); break; }
        }
        idle();
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /** Picks an item of the open dialog's list. */
    void choose(String item) {
        List<String> items = new ArrayList<>();
        for (CharSequence c : shadowOf(dialog()).getItems()) items.add(c.toString());
        int i = items.indexOf(item);
        // The error lists the items the dialog offered, to show what was available.
        if (i < 0) throw new AssertionError(item + " not in " + items);
        shadowOf(dialog()).clickOnItem(i);
        idle();
    }

    /** Presses a button of the open dialog. */
    void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /**
     * The id is the menu item's id in MainActivity: 1 is the star and 2 is settings.
     */
    void menu(int id) {
        shadowOf(a).clickMenuItem(id);
        idle();
    }
}
