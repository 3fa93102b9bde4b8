/*
 * Checks that the exit command destroys the lark MIDlet and returns the emulator to its launcher.
 */
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.assertTrue;

public class larkExitTest extends larkHarness {
    @Test
    public void exitDestroysTheMIDlet() throws Exception {
        startlark();
        command("comexit");
        // The destroyed flag is read by reflection, as a declared field of MIDlet itself.
        assertTrue(field(MIDlet.class, "destroyed").getBoolean(midlet));
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
