/*
 * Starts the game's MIDlet in the headless emulator. It then waits up to ten seconds each for the
 * canvas to become the current screen and for its loop to raise loadStep above zero. Last, it
 * checks that GameCanvas.instance is that same canvas.
 */
package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class GameStartTest {

    /** Starts the MIDlet as MicroEmulator does: the canvas is shown and its loop runs the start-up loading tasks. */
    @Test
    public void startsTheLoopAndRunsTheLoadingTasks() throws Exception {
        final MIDlet midlet = Emulator.start();
        // Read by reflection, since the emulator's class loader, not the test's, loads the game's
        // classes.
        final Object canvas = Emulator.field(Emulator.type(midlet, "GameMidlet"), "canvas");
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return Emulator.current(midlet) == canvas; }
        }));
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception { return ((Integer) Emulator.field(canvas, "loadStep")).intValue() > 0; }
        }));
        assertSame(canvas, Emulator.field(Emulator.type(midlet, "GameCanvas"), "instance"));
    }
}
