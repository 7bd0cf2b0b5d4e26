package unnamed;

import javax.microedition.lcdui.Graphics;

// Static operations on the short[] menu node tables, plus the runnable that drives the canvas
// loop. A record at offset n: +0 kind, +1 action, +2 flags (0x01 visible, 0x02 enabled, 0x04
// per-frame update, 0x08 focusable, 0x20 soft-key margin, 0x40 focus wraps, 0x100 scroll window
// active), +3..+6 x, y, w, h, +7 parent, +8 index in the parent, +9..+14 three ARGB colours,
// +15..+17 first visible, visible count, total count, +18..+21 left and right soft-key label slot
// and op, +22 int field, +23 and +24 skin slots, +25 on kind-specific (containers: +27 first visible
// child, +29 window height, +30 child offsets).
public final class ScriptUtil implements Runnable {
    // True while the pause overlay is shown: nodes are drawn with flat colours instead of skins.
    public static boolean compactLayout;
    // Set to leave out the white panel that drawPanel puts behind action and menu nodes.
    public static boolean panelHidden;

    private final GameCanvas canvas;

    public ScriptUtil(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        canvas.run();
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    // Object slots start at -1; a 0 would overwrite object 0 of the registry. +7 and +8 are left
    // alone because the parent links a child before the child's record is read.
    public static void initElement(short[] t, int n, int kind, int id, int flags) {
        // Offsets 25 and up are left as they are, for the kind's own setup.
        for (int i = 3; i < 25; i++) {
            if (i != 7 && i != 8) {
                t[n + i] = 0;
            }
        }
        t[n] = (short) kind;
        t[n + 1] = (short) id;
        t[n + 2] = (short) flags;
        t[n + 18] = -1;
        t[n + 20] = -1;
        t[n + 23] = -1;
        t[n + 24] = -1;
    }

    // The kind packs handler codes three bits apart: 25 is an input (25) and a text (3).
    public static boolean isOfType(short[] t, int n, int kind) {
        // Each pass drops the low three bits: 25 is tested as 25, then 3, then stops at 0. A kind
        // of 0 never matches.
        for (int k = t[n]; k != 0; k >>>= 3) {
            if (k == kind) {
                return true;
            }
        }
        return false;
    }

    public static boolean isVisible(short[] t, int n) {
        return (t[n + 2] & 1) != 0;
    }

    public static void setVisible(short[] t, int n, boolean visible) {
        if (visible) {
            t[n + 2] |= 1;
        } else {
            t[n + 2] &= ~1;
        }
    }

    public static void setPosition(short[] t, int n, int x, int y) {
        t[n + 3] = (short) x;
        t[n + 4] = (short) y;
    }

    public static void setSize(short[] t, int n, int w, int h) {
        t[n + 5] = (short) w;
        t[n + 6] = (short) h;
    }

    public static void setNodeBounds(short[] t, int n, int x, int y, int w, int h) {
        setPosition(t, n, x, y);
        setSize(t, n, w, h);
    }

    // Set by each layout pass: true when the content overflowed and only a window of it is shown.
    public static void setScrolling(short[] t, int n, boolean scrolling) {
        if (scrolling) {
            t[n + 2] |= 0x100;
        } else {
            t[n + 2] &= ~0x100;
        }
    }

    public static boolean isScrolling(short[] t, int n) {
        return (t[n + 2] & 0x100) != 0;
    }

    public static void setFirstVisible(short[] t, int n, int first) {
        t[n + 15] = (short) first;
    }

    public static void setVisibleCount(short[] t, int n, int count) {
        t[n + 16] = (short) count;
    }

    public static void setItemCount(short[] t, int n, int count) {
        t[n + 17] = (short) count;
    }

    public static void setLeftCommand(short[] t, int n, char[] label, int op) {
        // The slot held now is passed on; it is -1 when initElement set it and no label came
        // since.
        t[n + 18] = GameCanvas.registerObject(label, t[n + 18]);
        t[n + 19] = (short) op;
    }

    public static void setRightCommand(short[] t, int n, char[] label, int op) {
        t[n + 20] = GameCanvas.registerObject(label, t[n + 20]);
        t[n + 21] = (short) op;
    }

    public static void setInt(short[] t, int n, int value) {
        t[n + 22] = (short) value;
    }

    // Slot 0 is the background, 2 the text and 4 the highlight colour, each split over two shorts.
    public static void setColor(short[] t, int n, int argb, int slot) {
        // Example: 0xFF102030 is stored as 0xFF10 then 0x2030.
        t[n + 9 + slot] = (short) (argb >> 16);
        t[n + 10 + slot] = (short) argb;
    }

    public static int getColor(short[] t, int n, int slot) {
        // The low half is masked so its sign bit cannot fill the high half. The high half's sign
        // extension is shifted out.
        return t[n + 9 + slot] << 16 | t[n + 10 + slot] & 0xffff;
    }

    // A background with zero alpha is not drawn.
    public static void paintBackground(short[] t, int n, Graphics g, int w, int h) {
        int c = getColor(t, n, 0);
        // Alpha is the top byte, so only a colour of 0x01000000 or more is drawn.
        if (c >>> 24 != 0) {
            g.setColor(c);
            g.fillRect(0, 0, w, h);
        }
    }

    public static FrameFont getSkin(short[] t, int n) {
        return (FrameFont) GameCanvas.getObject(t[n + 24]);
    }

    public static boolean hasSkin(short[] t, int n) {
        return t[n + 24] != -1;
    }

    // The first visible, focusable node in tree order whose flags hold mask; hidden containers are
    // not searched.
    public static int findFirstNode(short[] t, int mask) {
        // Bit 0x08 is always added, so a node without the focusable flag never matches.
        return findFirst(t, 0, mask | 8);
    }

    private static int findFirst(short[] t, int n, int mask) {
        // A matching node is returned before its children are searched, so a matching container
        // wins over them.
        if ((t[n + 2] & mask) == mask) {
            return n;
        }
        // Only kind 2 has the child list at +26 (count) and +30 (indexes).
        if (isOfType(t, n, 2) && isVisible(t, n)) {
            for (int i = 0; i < t[n + 26]; i++) {
                int found = findFirst(t, t[n + 30 + i], mask);
                if (found != -1) {
                    return found;
                }
            }
        }
        return -1;
    }

    // Steps from child index from in direction dir; from -1 starts before the first child, or
    // after the last when dir is negative.
    public static int findNode(short[] t, int container, int from, int dir, int mask) {
        int count = t[container + 26];
        // Example: with 5 children, from -1 and dir -1, the first node looked at is child 4.
        int i = from == -1 && dir < 0 ? count : from;
        // No wrap here: the walk ends at either end and returns -1.
        for (i += dir; i >= 0 && i < count; i += dir) {
            int child = t[container + 30 + i];
            if ((t[child + 2] & mask) == mask) {
                return child;
            }
        }
        return -1;
    }

    // A focusable container is a viewer: up and down scroll its window instead of moving focus.
    public static boolean isScrollable(short[] t, int n) {
        return (t[n + 2] & 8) != 0;
    }

    // Returns true when the key is not consumed. Fire on an enabled, focusable node runs its
    // action.
    public static boolean handleKey(short[] t, int n, int key) {
        // Key 16 is fire. Mask 10 asks for both 0x02 enabled and 0x08 focusable.
        if (key == 16 && (t[n + 2] & 10) == 10) {
            GameCanvas.instance.handleScriptEvent(t, n);
            return false;
        }
        return true;
    }

    // An even delta moves delta / 2 items, an odd one delta windows; the window stays inside the
    // list. Returns true if it moved.
    public static boolean scrollWindow(short[] t, int n, int delta) {
        int first = t[n + 15];
        int shown = t[n + 16];
        // Example with 4 shown: delta 2 gives +1 item, -2 gives -1, 1 gives +4 and -1 gives -4.
        int step = (delta & 1) == 0 ? delta >> 1 : delta * shown;
        // Clamped to 0..total - shown, which is 0 when the list is shorter than the window.
        // Example: total 10, shown 4, first 5, step 4 gives 6.
        int to = Math.max(0, Math.min(first + step, t[n + 17] - shown));
        if (to == first) {
            return false;
        }
        t[n + 15] = (short) to;
        // This is an exact kind test, not isOfType, so packed kinds that include 2 keep their
        // window height.
        if (t[n] == 2) {
            // The window height follows the items now shown.
            int top = t[n + 30 + t[n + 27] + to];
            int last = t[n + 30 + t[n + 27] + to + shown - 1];
            t[n + 29] = (short) (t[last + 4] + t[last + 6] - t[top + 4]);
        }
        return true;
    }
}
