import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// One test a job of the game, as a player drives it.
public class larkPlayTest extends larkHarness {
    static int left, right, down, fire;

    @BeforeClass
    public static void up() throws Exception {
        startlark();
        left = lkc.getKeyCode(Canvas.LEFT);
        right = lkc.getKeyCode(Canvas.RIGHT);
        down = lkc.getKeyCode(Canvas.DOWN);
        fire = lkc.getKeyCode(Canvas.FIRE);
    }

    @Test
    public void startAGame() throws Exception {
        command("comstart");
        hold();
        assertEquals(2, get("phase"));
        assertTrue(empty());
        assertEquals(3, lkc.nextx);
        assertEquals(12, lkc.nexty);
        assertEquals(4, lkc.nextdir);
        for (int[] pair : lkc.nextpanels) {
            for (int p : pair) assertTrue((p & 0x0F) >= 1 && (p & 0x0F) <= 4);
        }
        assertEquals(0, get("point"));
        set("point", 1200);   // as after a game that scored
        release();
        command("comstart");
        hold();
        assertEquals(0, get("point"));
        release();
    }

    @Test
    public void move() throws Exception {
        newgame();
        press(left);
        assertEquals(2, lkc.nextx);
        press(right);
        assertEquals(3, lkc.nextx);
        press(down);
        assertEquals(11, lkc.nexty);
        lkc.nextx = 0;
        press(left);          // the wall
        assertEquals(0, lkc.nextx);
        lkc.nextx = 3;
        lkc.panels[5][11] = 2;
        press(right);         // a taken cell
        assertEquals(3, lkc.nextx);
        lkc.panels[5][11] = 0;
        lkc.nextx = 2;
        release();
        // Held, the key moves once at once, then again only after 300 ms, up to the wall.
        long t0 = System.currentTimeMillis();
        keydown(left);
        until("the first step", () -> lkc.nextx == 1);
        until("the repeat", () -> lkc.nextx == 0);
        assertTrue(System.currentTimeMillis() - t0 >= 300);
        keyup(left);
    }

    @Test
    public void turn() throws Exception {
        newgame();
        lkc.nexty = 5;
        press(fire);          // clockwise: right to below
        assertEquals(2, lkc.nextdir);
        press('2');           // clockwise: below to left
        assertEquals(3, lkc.nextdir);
        press('1');           // counter-clockwise: left to below
        assertEquals(2, lkc.nextdir);
        lkc.nextdir = 4;
        lkc.nexty = 0;
        press(fire);          // below the board
        assertEquals(4, lkc.nextdir);
        lkc.nexty = 5;
        lkc.panels[3][4] = 2;
        press(fire);          // onto a taken cell
        assertEquals(4, lkc.nextdir);
        release();
    }

    @Test
    public void dropAndLand() throws Exception {
        command("comstart");
        hold();
        lkc.dropmax = 3;
        lkc.dropcount = 3;
        step(2);
        assertEquals(12, lkc.nexty);
        step(1);
        assertEquals(11, lkc.nexty);
        step(3);
        assertEquals(10, lkc.nexty);
        // The pair lands on a panel under its first half; the second half falls a cell a tick.
        for (int y = 0; y < 8; y++) lkc.panels[3][y] = 1;
        lkc.nexty = 8;
        lkc.nextpanels[0][0] = 2;
        lkc.nextpanels[0][1] = 3;
        int next = lkc.nextpanels[1][0] & 0x0F;
        lkc.dropnum = 4;
        step(2);
        assertEquals(8, lkc.nexty);
        step(1);
        assertEquals(2, lkc.panels[3][8]);
        assertEquals(3, lkc.panels[4][8]);
        for (int y = 7; y >= 0; y--) {
            step(1);
            assertEquals(3, lkc.panels[4][y]);
            assertEquals(0, lkc.panels[4][y + 1]);
        }
        step(1);
        assertEquals(1, lkc.panelphase);
        assertEquals(next, lkc.nextpanels[0][0] & 0x0F);
        assertEquals(12, lkc.nexty);
        assertEquals(2, lkc.dropmax);     // the fifth pair
        release();
    }

    @Test
    public void burnChainAndScore() throws Exception {
        newgame();
        // The pair's 4 completes the column 2,3,4 that the colour-1 panel at (1,0) touches. Once it
        // burns, the 2 and 3 above fall into a row with the 4 at (2,0), which the 1 at (3,0) touches.
        lkc.panels[0][0] = 2;
        lkc.panels[0][1] = 3;
        lkc.panels[1][0] = 1;
        lkc.panels[1][1] = 3;
        lkc.panels[2][0] = 4;
        lkc.panels[3][0] = 1;
        lkc.nextpanels[0][0] = 4;
        lkc.nextpanels[0][1] = 2;
        lkc.nextx = 0;
        lkc.nexty = 2;
        lkc.nextdir = 1;
        press(down);
        release();
        until("the first fire", () -> get("point") == 100);
        until("the chain", () -> lkc.panelphase == 1 && empty());
        assertEquals(100 + 200, get("point"));
    }

    @Test
    public void gameOver() throws Exception {
        newgame();
        for (int y = 0; y < 12; y++) lkc.panels[3][y] = 2;
        lkc.nextpanels[0][0] = 2;
        lkc.nextpanels[0][1] = 2;
        press(down);
        release();
        until("game over", () -> get("phase") == 10);
        int banner = lkc.democt;
        until("the banner", () -> lkc.democt == lkc.getHeight() / 2 - 20);
        assertTrue(banner < lkc.democt);
        key(fire);
        until("the title", () -> get("phase") == 0);
        command("comstart");
        hold();
        assertEquals(2, get("phase"));
        assertTrue(empty());
        release();
    }
}
