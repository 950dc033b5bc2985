package com.renlelio.wechatrestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

/** The start: the launcher activity shows Home with its banner, notice area and restore entries, and draws it. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void launcherShowsHome() throws Exception {
        Activity activity = app.launch();
        assertEquals(MainActivity.class, activity.getClass());
        for (String entry : new String[] {"mBanner", "mViewFlipper", "聊天记录", "好友", "图片", "视频", "语音", "文件"}) {
            assertNotNull(entry, AppDriver.find(entry));
        }
        assertTrue(AppDriver.screenshot(new File("target/screenshots/test/start.png")).length() > 1000);
    }
}
