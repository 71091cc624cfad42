package com.tortator.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example: Robolectric is the Android host and this class plays the engine's part,
 * calling bindOutput and latchFrame as its JNI does. Run it as
 * {@code mvn -q test -Dtest=PlaybackExample -Dmedia=/path/clip.mp4} (or an https URL).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackExample {
    @Test
    public void play() throws Exception {
        String media = System.getProperty("media");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JianMobileVideo video = new JianMobileVideo(activity);
        System.out.println("native handle: " + video.getNativeHandle());
        Method bindOutput = JianMobileVideo.class.getDeclaredMethod("bindOutput", int.class, int.class);
        Method latchFrame = JianMobileVideo.class.getDeclaredMethod("latchFrame", int.class, float[].class);
        bindOutput.setAccessible(true);
        latchFrame.setAccessible(true);

        video.begin(1);
        System.out.println("bindOutput: " + bindOutput.invoke(video, 1, 1));
        boolean local = !media.contains("://");
        String url = media;
        if (local) {
            // validatedUri accepts only this one file in the app's external files directory.
            File target = new File(activity.getExternalFilesDir(null), "mobile-4k-sample.mp4");
            Files.copy(Paths.get(media), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            url = Uri.fromFile(target).toString();
        }
        video.open(1, url, local, false, false, false, 0L);
        video.setPlaying(1, true);

        float[] matrix = new float[16];
        String last = "";
        // One step is 50 ms of Robolectric's clock; the bound is 120 s of it.
        for (int step = 0; step < 2_400; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
            if ((Boolean) latchFrame.invoke(video, 1, matrix)) {
                System.out.println("frame latched");
            }
            String snapshot = video.snapshot();
            if (!snapshot.equals(last)) {
                System.out.println(snapshot);
                last = snapshot;
            }
            if (snapshot.contains("\"state\":4")
                || !snapshot.isEmpty() && !snapshot.contains("\"error\":\"\"")) {
                break;
            }
        }
        video.close();
    }
}
