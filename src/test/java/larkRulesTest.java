import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

// The rules that the jobs rest on, each branch once.
public class larkRulesTest extends larkHarness {
    @BeforeClass
    public static void up() throws Exception {
        startlark();
    }

    // A held game whose pair stands at (x,y) facing dir, its next drop step put off.
    static void pair(int x, int y, int dir) throws Exception {
        newgame();
        lkc.nextx = x;
        lkc.nexty = y;
        lkc.nextdir = dir;
    }

    // Settles the board as after a landing, then runs until the next pair is out.
    static void settle() throws Exception {
        lkc.panelphase = 2;
        release();
        until("the next pair", () -> lkc.panelphase == 1);
        hold();
    }

    @Test
    public void movesCheckBothHalves() throws Exception {
        int left = lkc.getKeyCode(Canvas.LEFT), right = lkc.getKeyCode(Canvas.RIGHT);
        pair(1, 5, 3);                  // second half at the left wall
        press(left);
        assertEquals(1, lkc.nextx);
        pair(6, 5, 4);                  // second half at the right wall
        press(right);
        assertEquals(6, lkc.nextx);
        pair(3, 5, 3);
        lkc.panels[1][5] = 2;           // beside the second half
        press(left);
        assertEquals(3, lkc.nextx);
        pair(3, 5, 1);
        lkc.panels[2][6] = 2;           // beside the upper half
        press(left);
        assertEquals(3, lkc.nextx);
        pair(3, 5, 2);
        lkc.panels[4][4] = 2;           // beside the lower half
        press(right);
        assertEquals(3, lkc.nextx);
        release();
    }

    @Test
    public void turnsGoRoundThePivot() throws Exception {
        pair(3, 5, 4);
        int[] ccw = {1, 3, 2, 4};
        for (int dir : ccw) {
            press('1');
            assertEquals(dir, lkc.nextdir);
        }
        pair(3, 12, 3);
        press('2');        // above the spawn row
        assertEquals(3, lkc.nextdir);
        pair(0, 5, 1);
        press('1');        // left of the board
        assertEquals(1, lkc.nextdir);
        pair(7, 5, 2);
        press('1');        // right of the board
        assertEquals(2, lkc.nextdir);
        release();
    }

    @Test
    public void pairsLandOnEitherHalf() throws Exception {
        pair(3, 1, 2);                  // upright, on the floor
        lkc.dropcount = 1;
        step(1);
        assertEquals(2, lkc.panelphase);
        pair(3, 1, 4);
        lkc.panels[4][0] = 2;           // under the second half only
        lkc.dropcount = 1;
        step(1);
        assertEquals(2, lkc.panelphase);
        pair(3, 1, 3);
        lkc.panels[2][0] = 2;
        lkc.dropcount = 1;
        step(1);
        assertEquals(2, lkc.panelphase);
        step(1);                        // the first half, unsupported, falls
        assertEquals(0, lkc.panels[3][1]);
        release();
    }

    @Test
    public void dropIntervalStopsAtOne() throws Exception {
        pair(3, 12, 4);
        lkc.dropmax = 1;
        lkc.dropnum = 4;
        settle();
        assertEquals(1, lkc.dropmax);
        assertEquals(0, lkc.dropnum);
        release();
    }

    @Test
    public void linesThatDoNotBurn() throws Exception {
        pair(3, 12, 4);
        int[] row = {2, 3, 3, 1, 0, 2, 3, 4};  // a colour twice; a line no colour-1 panel touches
        for (int x = 0; x < 8; x++) lkc.panels[x][0] = row[x];
        settle();
        for (int x = 0; x < 8; x++) assertEquals(row[x], lkc.panels[x][0] & 0x0F);
        assertEquals(0, get("point"));
        release();
    }

    @Test
    public void fireSpreadsAndClearsOnTheFifthTick() throws Exception {
        pair(3, 12, 4);
        int[] row = {2, 3, 4, 1, 1};
        for (int x = 0; x < 5; x++) lkc.panels[x][0] = row[x];
        lkc.panelphase = 2;
        step(1);                        // the line and the 1 touching it burn
        assertEquals(100, get("point"));
        assertEquals(2, lkc.rensa);
        assertEquals(1, lkc.panels[4][0]);
        step(3);                        // at the third tick fire spreads to the touching 1
        assertEquals(100 + 10 * 2, get("point"));
        assertEquals(3, lkc.rensa);
        step(1);
        assertEquals(2, lkc.panels[0][0] & 0x0F);
        step(1);
        assertEquals(0, lkc.panels[0][0]);
        assertEquals(1, lkc.panels[4][0] & 0x0F);
        release();
        until("the next pair", () -> lkc.panelphase == 1);
        hold();
        assertEquals(0, lkc.panels[4][0]);
        release();
    }

    @Test
    public void glowingPanelBurnsItsColour() throws Exception {
        pair(3, 12, 4);
        int[] row = {2 | (1 << 20), 3, 4, 1, 0, 0, 2, 3};
        for (int x = 0; x < 8; x++) lkc.panels[x][0] = row[x];
        settle();
        assertEquals(100 + 10 * 2, get("point"));
        assertEquals(0, lkc.panels[6][0]);
        assertEquals(3, lkc.panels[7][0]);
        release();
    }

    @Test
    public void girlTurnsBack() throws Exception {
        pair(3, 12, 4);
        lkc.startlarkimage(1, 4, 1);
        // imgct runs on to imgctmax*2-3, so drawlarkimage shows frames 1,2,3,2,1 and then 0.
        int[] cts = {1, 2, 3, 4, 5, 0};
        for (int ct : cts) {
            step(1);
            assertEquals(ct, lkc.imgct);
        }
        release();
    }
}
