package unnamed;

import javax.microedition.midlet.MIDlet;

import org.junit.After;

/** What the menu and play tests share: the running MIDlet, its canvas and the keys. */
abstract class EmulatorTest {
    protected MIDlet midlet;

    @After
    public void close() throws Exception {
        if (midlet != null) {
            Emulator.close(midlet);
        }
    }

    protected Object canvas() throws Exception {
        return Emulator.field(Emulator.type(midlet, "GameMidlet"), "canvas");
    }

    protected void keys(int... codes) throws Exception {
        for (int code : codes) {
            Emulator.key(midlet, code);
        }
    }
}
