package unnamed;

import javax.microedition.midlet.MIDlet;

import org.junit.After;

/** What the menu and play tests share: the running MIDlet, its canvas and the keys. */
abstract class EmulatorTest {
    protected MIDlet midlet;

    /**
     * Each test stops its loop, so the next start does not find two loops running.
     */
    @After
    public void close() throws Exception {
        if (midlet != null) {
            Emulator.close(midlet);
        }
    }

    protected Object canvas() throws Exception {
        // GameMidlet keeps the canvas in a static field.
        return Emulator.field(Emulator.type(midlet, "GameMidlet"), "canvas");
    }

    /** The canvas painted as it is now, 240 x 320 pixels in rows. */
    protected int[] screen() throws Exception {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        // Called by reflection, since the canvas class comes from the emulator's loader.
        canvas().getClass().getMethod("paint", javax.microedition.lcdui.Graphics.class).invoke(canvas(), image.getGraphics());
        int[] pixels = new int[240 * 320];
        // Scan length 240: pixel (x, y) is at y * 240 + x.
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    protected void keys(int... codes) throws Exception {
        for (int code : codes) {
            Emulator.key(midlet, code);
        }
    }
}
