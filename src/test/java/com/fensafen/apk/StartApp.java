/*
 * Launches through MapActivityTest's helpers, serving the files in stubs/site directly, where no
 * point files are written. Once the map appears, it draws the whole window into a bitmap and saves
 * it under target.
 */
package com.fensafen.apk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import stubs.ForecastSite;

/**
 * Starts the app as Android would, with the stand-in serving stubs/site, and saves the map screen
 * as a PNG: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server is closed when the block ends, even if a step throws.
        try (ForecastSite site = new ForecastSite(Paths.get("stubs/site"))) {
            site.useAsProxy();
            MapActivity map = MapActivityTest.launch();
            MapActivityTest.awaitMap(map);
            View window = map.getWindow().getDecorView();
            // The bitmap takes its size from the decor view, which setup has already laid out.
            Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(screen));
            File png = new File("target/map.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument has no effect.
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Map screen saved as " + png.getAbsolutePath());
        }
    }
}
