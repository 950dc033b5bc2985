package com.renlelio.wechatrestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.renlelio.wechatrestore.media.MediaFixture;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the launcher activity shows Home with its banner, notice area and restore entries, and draws it;
 * with native graphics, as the start command runs, the video scan decodes the thumbnail beside each video.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void launcherShowsHomeAndTheVideoScanDecodesThumbnails() throws Exception {
        File video = new File(app.getRoot(), "tencent/MicroMsg/" + MediaFixture.ACCOUNT + "/video/v.mp4");
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), new byte[8]);
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", new File(video.getParentFile(), "v.jpg"));
        Activity activity = app.launch("miui", app.getRoot());
        assertEquals(MainActivity.class, activity.getClass());
        for (String entry : new String[] {"mBanner", "mViewFlipper", "聊天记录", "好友", "图片", "视频", "语音", "文件"}) {
            assertNotNull(entry, AppDriver.find(entry));
        }
        assertTrue(AppDriver.screenshot(new File("target/screenshots/test/start.png")).length() > 1000);
        MediaFixture.INSTANCE.open("mVideoBtn");
        assertEquals("所有视频(1)", MediaFixture.INSTANCE.title());
    }
}
