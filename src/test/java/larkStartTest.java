/*
 * Checks the first screen after launch: the canvas is current at the large device's 240 by 266
 * size, the game is in phase 0, and the title demo moves from one tick to the next.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

public class larkStartTest extends larkHarness {
    @Test
    public void startsOnTheTitleDemo() throws Exception {
        startlark();
        assertSame(lkc, javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent());
        assertEquals(240, lkc.getWidth());
        assertEquals(266, lkc.getHeight());
        assertEquals(56, lkc.imginit);
        assertEquals(0, get("phase"));
        // The blocks and the title move while the girl comes to gather (type 0).
        until("the gathering girl", () -> lkc.imgtype == 0);
        // Holding at the end of a tick lets a single step compare two consecutive frames.
        hold();
        int x = lkc.panels[1][0], title = lkc.democt;
        step(1);
        assertNotEquals(x, lkc.panels[1][0]);
        assertNotEquals(title, lkc.democt);
        release();
    }
}
