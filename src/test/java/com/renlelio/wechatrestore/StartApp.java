package com.renlelio.wechatrestore;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.widget.Toast;
import example.StubServer;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command, not a test (its name matches no surefire pattern):
 * mvn -B test -Dtest=StartApp [-Dsdcard=DIR] [-Drom=miui|emui|oppo|flyme] [-Dtap=a,b,c]
 * Starts the servers' stand-in, launches the launcher activity, taps each id name or text in turn,
 * prints the shown windows' view trees, then each toast shown and each other app's activity started, in order,
 * and writes target/screenshots/screen.png.
 * As a phone's media decoders do, an existing audio file plays for its length and a video file gives a plain frame.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = StartApp.PhoneMediaRetriever.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            AppDriver.device(System.getProperty("sdcard"), System.getProperty("rom", "miui"));
            ShadowMediaPlayer.setMediaInfoProvider(StartApp::audioInfo);
            AppDriver.launch();
            for (String key : System.getProperty("tap", "").split(",")) {
                if (!key.trim().isEmpty()) AppDriver.tap(key.trim());
            }
            AppDriver.idle(1000);
            System.out.print(AppDriver.dump());
            for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
                System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
            }
            for (Intent intent : AppDriver.otherApps()) {
                StringBuilder line = new StringBuilder("started:");
                for (Object part : new Object[] {intent.getAction(), intent.getComponent() == null ? null
                        : intent.getComponent().flattenToShortString(), intent.getData(), intent.getType()}) {
                    if (part != null) line.append(' ').append(part);
                }
                System.out.println(line);
            }
            System.out.println("screenshot: " + AppDriver.screenshot(new File("target/screenshots/screen.png")));
        } finally {
            server.stop();
        }
    }

    /** An existing audio file's length, AMR frames being 20 ms each (other audio: one second); null for no file. */
    private static ShadowMediaPlayer.MediaInfo audioInfo(DataSource source) {
        File file = new File(ReflectionHelpers.<String>getField(source, "dataSource"));
        if (!file.isFile()) return null;
        try {
            byte[] b = Files.readAllBytes(file.toPath());
            if (!new String(b, 0, Math.min(6, b.length), "ISO-8859-1").equals("#!AMR\n")) return new ShadowMediaPlayer.MediaInfo(1000, 0);
            int[] frameBytes = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};
            int ms = 0;
            for (int i = 6; i < b.length; i += frameBytes[(b[i] >> 3) & 15]) ms += 20;
            return new ShadowMediaPlayer.MediaInfo(ms, 0);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** A video file's frames: one plain grey picture at any time, unless a frame was given for it. */
    @Implements(MediaMetadataRetriever.class)
    public static class PhoneMediaRetriever extends ShadowMediaMetadataRetriever {
        private String path;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            this.path = path;
            super.setDataSource(path);
        }

        @Implementation
        @Override
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            Bitmap frame = super.getFrameAtTime(timeUs, option);
            if (frame != null || path == null || !new File(path).isFile()) return frame;
            frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.GRAY);
            return frame;
        }
    }
}
