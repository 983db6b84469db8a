package com.peldedex.android.videos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.peldedex.android.videos.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command, `mvn test -Dtest=Start`: launches MainActivity with the tests'
 * settings and the online-service stand-in, prints what the screen shows and draws the window to
 * target/start.png. It is not part of the test run.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity main = Screens.launch();
        View home = main.findViewById(R.id.content_frame);
        Screens.waitFor("the home page's cards", () -> !Screens.texts(home, R.id.tuvitu_title).isEmpty());
        View drawer = main.findViewById(R.id.flyout);
        Screens.waitFor("the drawer's categories", () -> Screens.texts(drawer, R.id.title).size() > 3);

        View bar = main.getSupportActionBar().getCustomView();
        System.out.println("Title: " + ((TextView) bar.findViewById(R.id.title)).getText());
        System.out.println("Drawer: " + Screens.texts(drawer, R.id.flyout_recent_label)
                + Screens.texts(drawer, R.id.flyout_alldownloads_label)
                + Screens.texts(drawer, R.id.flyout_recommended_label) + " " + Screens.texts(drawer, R.id.title));
        System.out.println("Home cards: " + Screens.texts(home, R.id.tuvitu_title));
        System.out.println("Card previews: " + Screens.texts(home, R.id.item_title));

        View window = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window drawn to target/start.png");
    }
}
