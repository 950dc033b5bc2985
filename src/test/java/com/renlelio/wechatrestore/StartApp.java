package com.renlelio.wechatrestore;

import example.StubServer;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, not a test (its name matches no surefire pattern):
 * mvn -B test -Dtest=StartApp [-Dsdcard=DIR] [-Drom=miui|emui|oppo|flyme] [-Dtap=a,b,c]
 * Starts the servers' stand-in, launches the launcher activity, taps each id name or text in turn,
 * prints the shown windows' view trees and writes target/screenshots/screen.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            AppDriver.device(System.getProperty("sdcard"), System.getProperty("rom", "miui"));
            AppDriver.launch();
            for (String key : System.getProperty("tap", "").split(",")) {
                if (!key.trim().isEmpty()) AppDriver.tap(key.trim());
            }
            AppDriver.idle(1000);
            System.out.print(AppDriver.dump());
            System.out.println("screenshot: " + AppDriver.screenshot(new File("target/screenshots/screen.png")));
        } finally {
            server.stop();
        }
    }
}
