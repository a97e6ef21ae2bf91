/*
 * Checks that GameUiHelper saves and restores the account fields and settings word through the
 * "LY_Root" record, and keeps a newest-first list of per-user records, reading the stored bytes
 * back through BaseCanvas. Each test boots the harness and resets the shared statics both before
 * and after, so values written by one test or by another test class cannot leak into the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The record stores GameUiHelper keeps: LY_Root (account and settings) and the user list. */
public class RmsEngineTest {

    @Before
    public void freshStores() throws Exception {
        EngineHarness.boot();
        defaults();
    }

    @After
    public void leaveDefaults() {
        defaults();
    }

    /**
     * These are the statics that loadRootRms writes into and saveRootRms reads from;
     * Button.masterVolume is included because loading the settings word derives it.
     */
    private static void defaults() {
        GameController.userName = "";
        GameController.password = "";
        GameController.selectedServerName = "";
        GameController.selectedRoleId = "";
        GameController.rememberLogin = true;
        GameController.firstReport = 1;
        GameMenus.settingsWord = 0;
        Button.masterVolume = 100;
    }

    @Test
    public void rootRecordRoundTripsAccountAndSettings() throws Exception {
        GameUiHelper.loadRootRms(); // first launch writes the defaults
        assertTrue(GameState3.firstLaunch);
        // A newly written root record always has this fixed size.
        assertEquals(76, BaseCanvas.loadRecord("LY_Root").length);

        GameController.userName = "player01";
        GameController.password = "secret";
        GameController.selectedServerName = "abc";
        GameController.selectedRoleId = "Knight";
        GameMenus.settingsWord = 1 << 16 | 2 << 6 | 1 << 5;
        GameUiHelper.saveRootRms(); // with rememberLogin true and firstReport 1
        // The statics are set to the opposite of what was saved (rememberLogin false, firstReport
        // 0), so the asserts below can only pass if loadRootRms restores every value.
        defaults();
        GameController.rememberLogin = false;
        GameController.firstReport = 0;

        GameUiHelper.loadRootRms();
        assertFalse(GameState3.firstLaunch);
        assertEquals("player01", GameController.userName);
        assertEquals("secret", GameController.password);
        assertEquals("abc", GameController.selectedServerName);
        assertEquals("Knight", GameController.selectedRoleId);
        assertTrue(GameController.rememberLogin);
        assertEquals(1, GameController.firstReport);
        assertEquals(1 << 16 | 2 << 6 | 1 << 5, GameMenus.settingsWord);
        assertEquals(33, Button.masterVolume); // sound level 2 (bits 6..7)
    }

    @Test
    public void rootRecordOfAnotherSizeCountsAsFirstLaunch() throws Exception {
        // A 4-byte record differs from the 76-byte size, so loading treats it as first launch and
        // rewrites the defaults.
        BaseCanvas.saveRecord("LY_Root", new byte[] {1, 0, 1, 'x'});
        GameUiHelper.loadRootRms();
        assertTrue(GameState3.firstLaunch);
        assertEquals(76, BaseCanvas.loadRecord("LY_Root").length);
        assertEquals("", GameController.userName);
    }

    @Test
    public void userListKeepsTheNewestFive() throws Exception {
        for (int i = 1; i <= 6; ++i) {
            GameController.userName = "u" + i;
            GameUiHelper.loadUserRms();
        }
        byte[] list = BaseCanvas.loadRecord("LY_UserList");
        List<String> names = new ArrayList<String>();
        // Entries are length-prefixed, so the step is the name's length plus the two prefix bytes;
        // "LY_User_u6" is 10 bytes, so the next entry starts at 12.
        for (int pos = 0; pos < list.length; pos += BaseCanvas.readBytes(list, pos).length + 2) {
            names.add(new String(BaseCanvas.readBytes(list, pos), "UTF-8"));
        }
        assertEquals(Arrays.asList("LY_User_u6", "LY_User_u5", "LY_User_u4", "LY_User_u3", "LY_User_u2"), names);
        // Only five names are kept, so adding u6 removes the oldest entry, u1, and deletes its
        // record too.
        assertNull(BaseCanvas.loadRecord("LY_User_u1"));
        // A user's record starts out holding only the version byte.
        assertArrayEquals(new byte[] {BaseCanvas.rmsVersion}, BaseCanvas.loadRecord("LY_User_u2"));
        assertNotNull(BaseCanvas.loadRecord("LY_User_u6"));
    }
}
