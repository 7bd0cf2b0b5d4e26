/*
 * Calls the game's static helpers directly, without the emulator. It covers template filling,
 * 12-bit fixed-point arithmetic and trigonometry, ScriptUtil's node-table queries and Unit's swept
 * wall test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the menus and play rest on: texts, fixed-point maths, the node table and the walls. */
public class RulesTest {

    @Test
    public void templatesFillTheirPlaceholdersAndKeepADoubledDollar() {
        char[][] args = {"3".toCharArray(), "Ann".toCharArray()};
        assertEquals("Level 3", new String(GameCanvas.formatTemplate("Level $0".toCharArray(), args)));
        // $1 gives Ann, $$ gives a single $, and the $0 after it gives 3; with no arguments, $0
        // stays as written.
        assertEquals("Ann: $3", new String(GameCanvas.formatTemplate("$1: $$$0".toCharArray(), args)));
        assertEquals("Level $0", new String(GameCanvas.formatTemplate("Level $0".toCharArray(), new char[0][])));
    }

    @Test
    public void fixedPointMathsWorksInTwelveFractionBits() {
        // One is 4096 here, so 2 times 3 gives 6 << 12; 6434 is about pi/2 times 4096, where sine
        // peaks at 4096, checked within 16.
        assertEquals(6 << 12, GameCanvas.fixedMultiply(2 << 12, 3 << 12));
        assertEquals(2 << 12, GameCanvas.fixedDivide(6 << 12, 3 << 12));
        assertEquals(0, GameCanvas.fixedSin(0));
        assertEquals(4096, GameCanvas.fixedSin(6434), 16);
        assertEquals(4096, GameCanvas.fixedCos(0), 16);
    }

    /** A root list (kind 2) of three children: a text, a hidden text and an input (25 = input over text). */
    private static short[] table() {
        short[] t = new short[200];
        ScriptUtil.initElement(t, 0, 2, 77, 0x41);
        // The child count sits at word 26 and the child offsets from word 30, the same layout
        // MenuTest reads in the level list.
        t[26] = 3;
        t[30] = 40;
        t[31] = 80;
        t[32] = 120;
        ScriptUtil.initElement(t, 40, 3, 10, 0x0B);
        ScriptUtil.initElement(t, 80, 3, 10, 0x0A);
        ScriptUtil.initElement(t, 120, 25, 112, 0x0F);
        return t;
    }

    @Test
    public void nodeKindsFocusSearchAndScrollingFollowTheRecordLayout() {
        short[] t = table();
        assertTrue(ScriptUtil.isOfType(t, 120, 25));
        // Kind 25 also answers as kind 3. findNode stepping forward from child 0 skips the hidden
        // node at 80, and stepping back from -1 also finds 120; going forward from the last child
        // finds none.
        assertTrue(ScriptUtil.isOfType(t, 120, 3));
        assertFalse(ScriptUtil.isOfType(t, 40, 2));
        assertEquals(40, ScriptUtil.findFirstNode(t, 3));
        assertEquals(120, ScriptUtil.findNode(t, 0, 0, 1, 9));
        assertEquals(120, ScriptUtil.findNode(t, 0, -1, -1, 9));
        assertEquals(-1, ScriptUtil.findNode(t, 0, 2, 1, 9));
        // Words 15 to 17 of node 40 are set by hand; two scrolls move the first to 1 and then to
        // 3, and a third reports no move.
        t[55] = 0;
        t[56] = 2;
        t[57] = 5;
        assertTrue(ScriptUtil.scrollWindow(t, 40, 2));
        assertEquals(1, t[55]);
        assertTrue(ScriptUtil.scrollWindow(t, 40, 1));
        assertEquals(3, t[55]);
        assertFalse(ScriptUtil.scrollWindow(t, 40, 1));
    }

    @Test
    public void aSweptBallStopsAtTheWallItCrossesFirst() {
        int[] out = new int[4];
        // A box starting at x 10 and y 20, 200 wide and 280 high, and a ball of radius 10, all in
        // 12-bit fixed point.
        int left = 10 << 12, top = 20 << 12, width = 200 << 12, height = 280 << 12;
        // Moving 40 left from x 30, the ball meets the left wall, code 1, at x 20, the wall plus
        // the radius.
        assertTrue(Unit.clipToBounds(30 << 12, 150 << 12, -40 << 12, 0, left, top, width, height, 10, out, true));
        assertEquals(1, out[0]);
        assertEquals(20 << 12, out[1]);
        // Moving up from y 40 hits the top wall, code 4.
        assertTrue(Unit.clipToBounds(100 << 12, 40 << 12, 0, -40 << 12, left, top, width, height, 10, out, true));
        assertEquals(4, out[0]);
        // At y 290 the ball already touches the bottom at 300; moving down reports no hit when the
        // last argument is false, and wall 3 when it is true.
        assertFalse(Unit.clipToBounds(100 << 12, 290 << 12, 0, 20 << 12, left, top, width, height, 10, out, false));
        assertTrue(Unit.clipToBounds(100 << 12, 290 << 12, 0, 20 << 12, left, top, width, height, 10, out, true));
        assertEquals(3, out[0]);
    }
}
