package lol.yukichat.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: `mvn -q test -Dtest=Launch` runs the app in Robolectric, its host here. It does the
 * host's part only: registers the keystore stand-in, starts MainActivity (or WebAppActivity with
 * -Dlaunch.url=… and -Dlaunch.name=…), lets it run, saves the window as target/launch.png and
 * prints the address the tab loaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        KeyStoreStandIn.install();
        String url = System.getProperty("launch.url");
        MainActivity a = url == null
            ? Robolectric.buildActivity(MainActivity.class).setup().get()
            : Robolectric.buildActivity(WebAppActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .putExtra(WebAppActivity.EXTRA_NAME, System.getProperty("launch.name"))).setup().get();
        for (int i = 0; i < 20; i++) { Thread.sleep(100); ShadowLooper.idleMainLooper(); }

        View root = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("YukiWeb started; the tab loaded " + a.url() + "; picture: target/launch.png");
    }
}
