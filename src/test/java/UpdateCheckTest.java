import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * The version check (5000) before the first gateway request, against a stand-in whose current
 * version is newer than the JAD's: the client offers the optional update (dialog 26), and
 * declining it sends the stored request (here the one-key registration, 5020).
 */
public class UpdateCheckTest {

    @Test(timeout = 60000)
    public void anOptionalUpdateIsOfferedAndDecliningItGoesOn() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // Newer than the JAD's 1.0.0, so the update is offered as optional.
        System.setProperty("standin.version", "1.0.1");
        standin.Main server = new standin.Main(0, 0);
        try {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
            Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/resizable/device.xml",
                    "--resizableDevice", "240", "320", "cMIDlet", "--propertiesjad", new File("target/game-client.jad").getPath()});
            LoginTest.waitFor(4);
            LoginTest.press(-5); // first-launch question 814
            LoginTest.choose(137); // one-key registration: 5000 first
            // Up to 500 × 10 ms = 5 s for dialog 26.
            for (int i = 0; i < 500 && GuiController.screenId != 26; ++i) {
                Thread.sleep(10);
            }
            assertEquals(26, GuiController.screenId);
            assertEquals(2, GameController.mode);
            // the version the client sent in 5000 (the JAD's) and the stand-in's
            assertTrue(GuiController.messageText, GuiController.messageText.startsWith(GameUiHelper.getText(21) + "1.0.0\n"));
            assertTrue(GuiController.messageText, GuiController.messageText.contains("1.0.1"));
            LoginTest.press(-4); // the second choice: not now
            LoginTest.press(-5);
            // The user name stays empty until the stored registration is sent and answered. The
            // loop waits up to 5 s.
            for (int i = 0; i < 500 && "".equals(GameController.userName); ++i) {
                Thread.sleep(10);
            }
            assertTrue(GameController.retryPending);
            assertTrue(GameController.userName, GameController.userName.length() > 0);
        } finally {
            // Stopped even when an assertion fails.
            server.stop();
        }
    }
}
