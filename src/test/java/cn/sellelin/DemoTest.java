package cn.sellelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import cn.cmgame.billing.api.GameInterface;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The demo's buttons, started as the host starts the activity. */
@RunWith(RobolectricTestRunner.class)
public class DemoTest {
    /**
     * This path is on the machine that runs the tests.
     */
    private final File folder = new File("/mnt/sdcard");
    private final File index = new File(folder, "__index__.log");
    private final File tag = new File(folder, "__tag__.log");
    /**
     * The folder's state is read when the test is built, so tearDown removes the folder only when
     * the test created it.
     */
    private final boolean folderWasThere = folder.exists();

    private static ViewGroup buttons() {
        Demo demo = Robolectric.buildActivity(Demo.class).setup().get();
        return (ViewGroup) ((ViewGroup) demo.findViewById(android.R.id.content)).getChildAt(0);
    }

    @After
    public void tearDown() {
        index.delete();
        tag.delete();
        if (!folderWasThere) {
            folder.delete();
        }
    }

    @Test
    public void eachButtonBillsTheIndexOnItsLine() throws Exception {
        folder.mkdirs();
        // Button i bills line i+1: the second button bills "002".
        Files.write(index.toPath(), "001\n002\n".getBytes("UTF-8"));
        ViewGroup buttons = buttons();
        GameInterface.calls.clear();
        buttons.getChildAt(1).performClick();
        assertEquals("doBilling true false 002 null", GameInterface.calls.get(0));
        assertEquals("购买道具：[002] 成功！", ShadowToast.getTextOfLatestToast());
        long now = System.currentTimeMillis() / 1000;
        // The tag file holds the click time in seconds, which must be within one second of now.
        assertTrue(now - Long.parseLong(new String(Files.readAllBytes(tag.toPath()), "UTF-8").trim()) <= 1);
        buttons.getChildAt(0).performClick();
        assertEquals("doBilling true false 001 null", GameInterface.calls.get(1));
        assertEquals("购买道具：[001] 成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingIndexFileBillsAnEmptyIndex() {
        folder.mkdirs();
        ViewGroup buttons = buttons();
        GameInterface.calls.clear();
        buttons.getChildAt(4).performClick();
        // With no index file the index is empty, which leaves two spaces between "false" and
        // "null".
        assertEquals("doBilling true false  null", GameInterface.calls.get(0));
        assertEquals("购买道具：[] 成功！", ShadowToast.getTextOfLatestToast());
    }
}
