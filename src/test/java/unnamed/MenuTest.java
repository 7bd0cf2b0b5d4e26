/*
 * Drives the game's menus in the emulator with the key codes a player sends. It then checks the
 * outcome through the phase field, the focused node's text and the action stack, all read by
 * reflection. The helpers walk a fresh run through the language list and sound prompt to the main
 * menu. restart() closes the game and starts it again, so that what the close saved can be
 * checked. A few tests read screen pixels to see the list highlight and the font ink.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The start and the menus, driven with the keys a player uses. */
public class MenuTest extends EmulatorTest {
    /**
     * Negative key codes for the arrows, select and soft keys; digit keys are sent as their
     * characters instead.
     */
    private static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Reads a field of GameCanvas as loaded by the running MIDlet, such as phase or focusNode.
     */
    private Object game(String name) throws Exception {
        return Emulator.field(Emulator.type(midlet, "GameCanvas"), name);
    }

    private int frame() throws Exception {
        return ((Integer) game("phase")).intValue();
    }

    /**
     * Polls until the phase equals the given number and returns waitFor's answer, which every
     * caller asserts.
     */
    private boolean reaches(final int frame) throws Exception {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception { return frame() == frame; }
        });
    }

    /**
     * Fetches a text by id in the loaded language, so labels are compared without spelling out
     * their words.
     */
    private String text(int id) throws Exception {
        return new String((char[]) Emulator.call(midlet, "GameCanvas", "getText", id));
    }

    /** The text shown by the node that has the focus. */
    private String focused() throws Exception {
        // readString is static, so it is invoked on null; it decodes the string stored at the
        // focus node's offset in the active table.
        java.lang.reflect.Method read = Emulator.type(midlet, "GameCanvas").getDeclaredMethod("readString", short[].class, int.class);
        return new String((char[]) read.invoke(null, game("activeShortTable"), game("focusNode")));
    }

    private boolean soundOn() throws Exception {
        // hasFlag is an instance method, so it is made accessible and called on the canvas; flag 1
        // is the one the sound choice sets, as the sound tests show.
        java.lang.reflect.Method has = Emulator.type(midlet, "GameCanvas").getDeclaredMethod("hasFlag", int.class);
        has.setAccessible(true);
        return ((Boolean) has.invoke(canvas(), 1)).booleanValue();
    }

    /** A first run up to the sound prompt, English chosen. */
    private void toSoundPrompt() throws Exception {
        // startFresh, unlike the start used by restart(), begins at the language list, phase 30;
        // select then takes the focused first language to the sound prompt, phase 1.
        midlet = Emulator.startFresh();
        assertTrue(reaches(30));
        keys(FIRE);
        assertTrue(reaches(1));
    }

    /** A first run up to the main menu: English, no sound, past the title. */
    private void toMainMenu() throws Exception {
        toSoundPrompt();
        // Select keeps the focused answer, which leaves sound off, and phase 3 follows; the left
        // soft key then opens the main menu, phase 4.
        keys(FIRE);
        assertTrue(reaches(3));
        keys(LEFT_SOFT);
        assertTrue(reaches(4));
    }

    private void restart() throws Exception {
        // start rather than startFresh, so the new run reads back the stores that the close wrote.
        Emulator.close(midlet);
        midlet = Emulator.start();
    }

    @Test
    public void firstRunListsTheLanguagesAndLoadsTheChosenTexts() throws Exception {
        midlet = Emulator.startFresh();
        assertTrue(reaches(30));
        // One step down picks the second language: currentLocale becomes 1 and text 8 reads in
        // that language.
        keys(DOWN, FIRE);
        assertTrue(reaches(1));
        assertEquals(1, ((Integer) game("currentLocale")).intValue());
        assertEquals("Retour", text(8));
    }

    @Test
    public void theSoundChoiceIsKeptAcrossARestart() throws Exception {
        toSoundPrompt();
        // The prompt opens on node 214; up then select takes the other answer, which turns sound
        // on.
        assertEquals(214, ((Integer) game("focusNode")).intValue());
        keys(UP, FIRE);
        assertTrue(reaches(3));
        assertTrue(soundOn());
        restart();
        assertTrue(reaches(1));
        assertTrue(soundOn());
        // After the restart the prompt opens on node 184 instead, following the saved choice.
        assertEquals(184, ((Integer) game("focusNode")).intValue());
    }

    @Test
    public void theTitleLeadsToTheMainMenuWhereTheArrowsMoveAndBackReturns() throws Exception {
        toMainMenu();
        assertEquals(text(1), focused());
        keys(DOWN);
        assertEquals("New game", focused());
        // Up twice from New game passes the first item and wraps round to Exit at the bottom of
        // the list.
        keys(UP, UP);
        assertEquals("Exit", focused());
        // Five steps up from Exit land on the entry that three steps down reach in the options
        // test; the left soft key opens it as phase 11, and the right soft key returns.
        keys(UP, UP, UP, UP, UP, LEFT_SOFT);
        assertTrue(reaches(11));
        keys(RIGHT_SOFT);
        assertTrue(reaches(4));
    }

    @Test
    public void newGameTakesAMultiTapNameAndOpensTheLevelListWithLockedLevels() throws Exception {
        toMainMenu();
        keys(DOWN, FIRE);
        assertTrue(reaches(21));
        // Multi-tap: two presses of 2 give B, three of 6 give O and two of 2 give B again; the
        // left soft key confirms and opens the level list, phase 10.
        keys('2', '2', '6', '6', '6', '2', '2', LEFT_SOFT);
        assertTrue(reaches(10));
        assertEquals("BOB", new String((char[]) Emulator.field(canvas(), "playerName")));
        short[] list = (short[]) game("activeShortTable");
        // The node at 121 lists its children from offset 30, so this is the second level's node;
        // the bit of value 2 in its word at offset 2 is clear while the level is locked.
        int second = list[121 + 30 + 1];
        assertEquals(0, list[second + 2] & 2);
        assertEquals("Level 1", focused());
        // Select on the locked level keeps the list open, and its label shows the lock mark.
        keys(DOWN, FIRE);
        assertEquals("Level 2 ■", focused());
        assertEquals(10, frame());
    }

    @Test
    public void practiceShowsItsNoticeWhileNoLevelOfTheTypeIsUnlocked() throws Exception {
        toMainMenu();
        keys(DOWN, DOWN, LEFT_SOFT);
        assertTrue(reaches(5));
        // On a first run nothing is unlocked, so the second practice entry opens the notice, phase
        // 6, and the right soft key closes it.
        keys(DOWN, FIRE);
        assertTrue(reaches(6));
        keys(RIGHT_SOFT);
        assertTrue(reaches(5));
    }

    @Test
    public void continueStartsLoadingTheCurrentLevel() throws Exception {
        toMainMenu();
        keys(FIRE);
        int[] stack = (int[]) Emulator.field(canvas(), "actionStack");
        // Select on the first item leaves action 8 at the top of the action stack.
        assertEquals(8, stack[((Integer) Emulator.field(canvas(), "actionTop")).intValue()]);
    }

    @Test
    public void optionsToggleSoundAndTipsWithTheirLabelsAndKeepThemAcrossARestart() throws Exception {
        toMainMenu();
        keys(DOWN, DOWN, DOWN, LEFT_SOFT);
        // The options open on the sound toggle, labelled with text 22 while sound is off and text
        // 21 once it is on.
        assertTrue(reaches(11));
        assertEquals(text(22), focused());
        keys(FIRE);
        assertTrue(soundOn());
        assertEquals(text(21), focused());
        keys(DOWN);
        assertEquals(text(23), focused());
        // The tips entry flips from text 23 to text 24 when it is toggled off.
        keys(FIRE);
        assertEquals(text(24), focused());
        keys(DOWN);
        assertEquals("Language", focused());
        restart();
        assertTrue(reaches(1));
        assertTrue(soundOn());
        assertFalse(((Boolean) Emulator.field(canvas(), "tutorialEnabled")).booleanValue());
    }

    @Test
    public void achievementsScoresHelpAndAboutShowTheirPages() throws Exception {
        toMainMenu();
        keys(DOWN, DOWN, DOWN, DOWN, LEFT_SOFT);
        assertTrue(reaches(12));
        // The first entry of phase 12 carries the ■ mark after its text 38 label.
        assertEquals(text(38) + " ■", focused());
        keys(FIRE);
        assertTrue(reaches(9));
        keys(RIGHT_SOFT);
        assertTrue(reaches(12));
        keys(RIGHT_SOFT, RIGHT_SOFT, DOWN, DOWN, DOWN, DOWN, DOWN, LEFT_SOFT);
        assertTrue(reaches(13));
        short[] table = (short[]) game("activeShortTable");
        java.lang.reflect.Method read = Emulator.type(midlet, "GameCanvas").getDeclaredMethod("readString", short[].class, int.class);
        boolean first = false;
        for (int n = 0; n < table.length - 1; n++) {
            // Looks for records whose first two words are 3 and whose word at offset 8 is 0, and
            // reads each one's string; only the last match's answer is kept, and it must contain
            // ACE.
            if (table[n] == 3 && table[n + 1] == 3 && table[n + 8] == 0) {
                first = new String((char[]) read.invoke(null, table, n)).contains("ACE");
            }
        }
        assertTrue(first);
        keys(RIGHT_SOFT, UP, UP, UP, LEFT_SOFT);
        assertTrue(reaches(14));
        keys(RIGHT_SOFT, UP, UP, LEFT_SOFT);
        assertTrue(reaches(15));
    }

    @Test
    public void closingTheMidletSavesProgressAndSettingsAndEndsIt() throws Exception {
        toMainMenu();
        // Taken before the close, so the thread's end can be checked once the close returns.
        Thread loop = (Thread) Emulator.field(canvas(), "gameThread");
        Emulator.close(midlet);
        assertFalse(loop.isAlive());
        midlet = Emulator.start();
        assertNotNull(RecordStore.openRecordStore("a", false).getRecord(1));
        assertNotNull(RecordStore.openRecordStore("b", false).getRecord(1));
    }

    @Test
    public void aDamagedProgressRecordStartsFresh() throws Exception {
        toMainMenu();
        Emulator.close(midlet);
        RecordStore store = RecordStore.openRecordStore("a", false);
        // Record 1 of store a is overwritten with nine bytes the game must reject; the store is
        // closed before the game reopens it.
        store.setRecord(1, new byte[] {0, 3, 'B', 'O', 'B', 0, 0, 0, 9}, 0, 9);
        store.closeRecordStore();
        midlet = Emulator.start();
        assertTrue(reaches(1));
        // The rejected progress leaves no player name and the default scores, headed by ACE.
        assertEquals(0, ((char[]) Emulator.field(canvas(), "playerName")).length);
        assertEquals("ACE", new String(((char[][]) Emulator.field(canvas(), "highScoreNames"))[0]));
    }
    /** The first row of the screen's left edge in the list highlight colour, or -1. */
    private int markedRow() throws Exception {
        int[] pixels = screen();
        for (int y = 0; y < 320; y++) {
            // Reads column 30 of the 240-wide screen row by row from the top, with alpha masked
            // off.
            if ((pixels[y * 240 + 30] & 0xFFFFFF) == 0xE5EFFF) {
                return y;
            }
        }
        return -1;
    }

    @Test
    public void theFocusedItemOfAListIsMarkedAndTheMarkFollowsTheArrows() throws Exception {
        midlet = Emulator.startFresh();
        assertTrue(reaches(30));
        int first = markedRow();
        keys(DOWN);
        assertTrue(first != -1 && markedRow() > first);
    }

    /** Whether text drawn by the font's method on a blank image has the menu font's ink at x. */
    private boolean inked(Object font, String method, Object[] args, int x) throws Exception {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(60, 20);
        args[0] = image.getGraphics();
        // Each public method with this name is invoked with the same arguments, the first of which
        // is now the blank image's Graphics.
        for (java.lang.reflect.Method m : font.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.invoke(font, args);
            }
        }
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, 2, 1, 1);
        return (pixel[0] & 0xFFFFFF) == 0x1E2A44;
    }

    @Test
    public void aFontMeasuresAndDrawsTheCharactersAskedForWhereAsked() throws Exception {
        toSoundPrompt();
        Class<?> type = Emulator.type(midlet, "FrameFont");
        Object font = type.getConstructor(int.class, boolean.class).newInstance(72, false);
        char[] text = "iM".toCharArray();
        // Both measure calls take one character from offset 1, so only M is measured, 10 pixels
        // wide.
        assertEquals(10, type.getMethod("measureChars", char[].class, int.class, int.class).invoke(font, text, 1, 1));
        assertEquals(10, type.getMethod("measureString", String.class, int.class, int.class).invoke(font, "iM", 1, 1));
        // Anchor 20 is TOP plus LEFT, so M drawn at x 0 spans columns 0 to 9 and inks column 6;
        // anchor 24 is TOP plus RIGHT, so M ending at x 30 spans columns 20 to 29 and inks column
        // 25.
        assertTrue(inked(font, "drawChars", new Object[] {null, text, 1, 1, 0, 0, 20}, 6));
        assertTrue(inked(font, "drawString", new Object[] {null, "M", 30, 0, 24}, 25));
        // With id 99 registered to /nofont, the constructor throws IllegalArgumentException, which
        // reflection wraps in InvocationTargetException.
        type.getMethod("registerFont", int[].class, String.class).invoke(null, new int[] {99}, "/nofont");
        try {
            type.getConstructor(int.class, boolean.class).newInstance(99, false);
            fail();
        } catch (java.lang.reflect.InvocationTargetException e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
    }

    @Test
    public void anInterruptionOnTheSoundPromptOpensThePausedNotice() throws Exception {
        toSoundPrompt();
        // Pausing through MicroEmulator's bridge must open phase 2; startApp then resumes the
        // MIDlet.
        org.microemu.MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue(reaches(2));
        org.microemu.MIDletBridge.getMIDletAccess(midlet).startApp();
    }
}
