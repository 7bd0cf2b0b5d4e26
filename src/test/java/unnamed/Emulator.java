package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Boots the MicroEmulator core in-process, without a window, and starts the game's MIDlet in it the
 * way the emulator does: its classes come from the emulator's own class loader, so the test reaches
 * them by reflection.
 */
final class Emulator {
    private static Common common;

    static synchronized MIDlet start() throws Exception {
        // The emulator core is booted once per JVM; later starts only load the MIDlet again.
        if (common == null) {
            final DisplayComponent display = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final FontManager fonts = new J2SEFontManager();
            EmulatorContext context = new EmulatorContext() {
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            };
            common = new Common(context);
            DeviceEntry device = new DeviceEntry("Large", null, "org/microemu/device/large/device.xml", true, false);
            // The in-memory record store keeps saved data off the disk.
            common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")), device, J2SEDevice.class);
        }
        // The last argument names the MIDlet class to start.
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "unnamed.AppMidlet"));
        common.initParams(args, null, J2SEDevice.class);
        common.initMIDlet(true);
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet again with no saved data, as on a first run. */
    static MIDlet startFresh() throws Exception {
        if (common != null) {
            // Clears the in-memory stores left by earlier runs in this JVM.
            common.getRecordStoreManager().deleteStores();
        }
        return start();
    }

    /** Closes the MIDlet as the emulator does on exit, and waits for its loop to end. */
    static void close(MIDlet midlet) throws Exception {
        // Taken before destroyApp so that the thread can be joined afterwards.
        final Thread loop = (Thread) field(field(type(midlet, "GameMidlet"), "canvas"), "gameThread");
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        // Bounded so that a loop that never ends cannot hang the test run.
        loop.join(10000);
    }

    /** Presses and releases a key, then gives the loop a few frames to act on it. */
    static void key(MIDlet midlet, int code) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        // The pause between press and release lets the loop see the key as held for a few frames.
        Thread.sleep(120);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
        Thread.sleep(200);
    }

    /** Holds a key down for the given time, as a player holds an arrow. */
    static void keyHeld(MIDlet midlet, int code, int millis) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
        Thread.sleep(200);
    }

    /** Calls a static method of the game's class that takes int arguments. */
    static Object call(MIDlet midlet, String type, String method, int arg) throws Exception {
        // Only a method with a single int parameter is found.
        java.lang.reflect.Method m = type(midlet, type).getDeclaredMethod(method, new Class[] {int.class});
        m.setAccessible(true);
        return m.invoke(null, new Object[] {Integer.valueOf(arg)});
    }

    static Displayable current(MIDlet midlet) {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
    }

    /** The game's class of that name, as the emulator loaded it. */
    static Class<?> type(MIDlet midlet, String name) throws Exception {
        // Loaded through the MIDlet's loader. The same name from the test's loader would be a
        // different class.
        return midlet.getClass().getClassLoader().loadClass("unnamed." + name);
    }

    /** A field of the object, or a static field when the owner is a class. */
    static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        // For a class owner the walk stops at once. Otherwise it climbs to the first class that
        // declares the name. If none does, it ends at Object and getDeclaredField throws.
        while (!owner.equals(type) && type.getSuperclass() != null && !hasField(type, name)) {
            type = type.getSuperclass();
        }
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        // A static field is read with a null receiver.
        return f.get(owner instanceof Class ? null : owner);
    }

    private static boolean hasField(Class<?> type, String name) {
        for (Field f : type.getDeclaredFields()) {
            if (f.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Waits up to ten seconds for the condition to hold. */
    static boolean waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        // One last check at the deadline.
        return condition.holds();
    }

    interface Condition {
        boolean holds() throws Exception;
    }
}
