package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStartTest {

    /** Starts the MIDlet as MicroEmulator does: the canvas is shown and its loop runs the start-up loading tasks. */
    @Test
    public void startsTheLoopAndRunsTheLoadingTasks() throws Exception {
        final AppMidlet midlet = Emulator.start();
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return Emulator.current(midlet) == GameMidlet.canvas; }
        }));
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception { return ((Integer) Emulator.field(GameMidlet.canvas, "loadStep")).intValue() > 0; }
        }));
        assertSame(GameMidlet.canvas, Emulator.field(GameCanvas.class, "instance"));
    }
}
