/*
 * Runs the app once under Robolectric. It connects RoundService so the app's binds reach it, then
 * launches through LauAct and LauService to PrefAct, draws PrefAct's decor view into a bitmap and
 * writes it as a PNG. The service has to be connected before the launch so that binds made during
 * the launch are answered.
 */
package com.c4x.roundcorner.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.c4x.roundcorner.ser.RoundService;
import com.c4x.roundcorner.ui.PrefAct;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as its host (mvn -q test-compile exec:exec): launches LauAct,
 * connects the binds to RoundService and saves PrefAct's window as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        RoundService service = Host.connectRoundService();
        System.out.println("started RoundService, binds answered by it");
        PrefAct act = Host.launch().get();
        System.out.println("launched LauAct -> LauService -> " + act.getClass().getSimpleName());
        View root = act.getWindow().getDecorView();
        // The decor view has already been measured and laid out by setup, so its size is the
        // screen size in pixels set by the qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        // The path is relative to the working directory. FileOutputStream throws if target does
        // not exist.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("corners running: " + service.isRunning());
        System.out.println("saved " + png.getAbsolutePath());
    }
}
