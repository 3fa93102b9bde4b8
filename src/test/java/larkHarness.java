import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

import static org.junit.Assert.fail;

// Starts lark in MicroEmulator's in-process host, as the tests' phone, and reaches into its state.
class larkHarness {
    static lark midlet;
    static larkCanvas lkc;
    static Thread game;                // larkCanvas' own thread
    static EventDispatcher events;     // the emulator's event thread: keys, commands, paints
    static Field painting;             // its paint event still to come, if any
    static CountDownLatch held;        // while set, the event thread is held

    interface cond { boolean ok() throws Exception; }

    // Bounded polling on state. The game ticks every 100 ms; the demo picks its animations at
    // random, so the bound is wide.
    static void until(String what, cond c) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(1);
        }
    }

    static void startlark() throws Exception {
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
                "--appclassloader", "system", "lark"});
        midlet = (lark) MIDletBridge.getCurrentMIDlet();
        until("the canvas", () -> Display.getDisplay(midlet).getCurrent() != null);
        lkc = (larkCanvas) Display.getDisplay(midlet).getCurrent();
        until("the demo", () -> lkc.panels != null && lkc.imgctmax > 0);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("larkCanvas") && e.getMethodName().equals("run")) game = t;
            }
        }
        events = (EventDispatcher) field(Display.class, "eventDispatcher").get(Display.getDisplay(midlet));
        painting = field(EventDispatcher.class, "scheduledPaintEvent");
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int get(String name) throws Exception {
        return field(larkCanvas.class, name).getInt(lkc);
    }

    static void set(String name, int v) throws Exception {
        field(larkCanvas.class, name).setInt(lkc, v);
    }

    // Holds the event thread, so the game thread stops in flushGraphics at the end of its next
    // tick. Called while held, it lets exactly one more tick run.
    static void hold() throws Exception {
        CountDownLatch in = new CountDownLatch(1), out = new CountDownLatch(1);
        events.put(() -> {
            in.countDown();
            try { out.await(); } catch (InterruptedException e) { }
        });
        if (held != null) held.countDown();
        held = out;
        until("the event thread", () -> in.getCount() == 0);
        until("the end of a tick", () -> painting.get(events) != null
                && game.getState() == Thread.State.WAITING);
    }

    static void step(int ticks) throws Exception {
        for (int i = 0; i < ticks; i++) hold();
    }

    static void release() {
        held.countDown();
        held = null;
    }

    // Keys as the emulator delivers them; hold() after one waits for keyPressed.
    static void keydown(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
    }

    static void keyup(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
    }

    static void key(int keyCode) {
        keydown(keyCode);
        keyup(keyCode);
    }

    // 開始 (comstart) or 終了 (comexit), with the MIDlet's own Command, while the game thread is held.
    static void command(String com) throws Exception {
        hold();
        midlet.commandAction((javax.microedition.lcdui.Command) field(lark.class, com).get(midlet), lkc);
        release();
    }

    // 開始, then held with the pair's next drop step put off, so that only keys move it.
    static void newgame() throws Exception {
        command("comstart");
        hold();
        lkc.dropcount = 100000;
    }

    // A key while held: the game runs on until keyPressed is through and the tick after it ends.
    static void press(int keyCode) throws Exception {
        release();
        key(keyCode);
        hold();
    }

    static boolean empty() {
        for (int[] column : lkc.panels) {
            for (int p : column) if (p != 0) return false;
        }
        return true;
    }
}
