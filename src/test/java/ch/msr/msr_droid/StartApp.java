/*
 * Runs the app for a look by hand and asserts nothing: a CloudServer writes into target/cloud and
 * one Logger with two channels advertises, then the host idles for start.seconds seconds.
 * Afterwards it prints the action bar title and the texts found under the content frame, and draws
 * the window's decor view into target/start.png, which needs the native graphics mode set on the
 * class.
 */
package ch.msr.msr_droid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.CloudServer;
import standin.Logger;

/**
 * Starts the app as its host would, with the cloud server stand-in and one stand-in logger advertising, and keeps it running for a few seconds, then prints the screen's
 * texts and writes target/start.png. Run by name: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        CloudServer server = new CloudServer(new File("target/cloud"));
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        Logger logger = new Logger("00:80:25:00:30:39", "MSR145", 12345);
        logger.channels.add(new Logger.Channel("Temperature", "C", 215, 1));
        logger.channels.add(new Logger.Channel("Humidity", "%rH", 40, 0));
        logger.advertise();
        // Long.getLong reads the system property start.seconds, e.g. -Dstart.seconds=10, and falls
        // back to 5; the seconds are multiplied by 1000 because AppHost.idle is given milliseconds
        // throughout these tests.
        AppHost.idle(Long.getLong("start.seconds", 5) * 1000);

        List<String> texts = new ArrayList<>();
        texts.add(String.valueOf(activity.getActionBar().getTitle()));
        View decor = activity.getWindow().getDecorView();
        AppHost.texts(activity.findViewById(R.id.content_frame), texts);
        System.out.println("=== Screen ===");
        for (String text : texts) System.out.println(text);

        // The bitmap takes the decor view's laid-out size, so the image includes the action bar as
        // well as the content frame.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Screenshot: target/start.png; uploads go to target/cloud ===");
        server.close();
    }
}
