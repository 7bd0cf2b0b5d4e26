package unnamed;

import com.samsung.util.AudioClip;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
        implements Runnable {

    volatile boolean running;
    volatile int mode2;
    public static final int[] keyMaskMove;
    public static final char[][] textTable;
    public static final int[] buttonIdsLeft;
    public static final int[] buttonIdsRight;
    public static final int[] colorTable;
    protected static FrameFont currentScreen2;
    private static FrameFont menuFontSprite;
    private static int cellSize;
    private static int phase;
    private static int[] loadSteps;
    private static byte[] dataBuffer;
    private static AudioClip[] sounds;
    private static Vector commands;
    private static boolean paused;
    private static char[] nameBuffer;
    private static byte[] config;
    private static GameCanvas instance;
    private static char[][][] textPages;
    private static boolean initialized;
    private static char[][] menuLabels;
    private static int[] offsetTable;
    private static char[][] helpText;
    private static char[][] altLabels;
    private static char[] helpText2;
    private static char[] titleText;
    private static short[] flagTable;
    private static GameObject[] sprites;
    private static int currentClip;
    private static short[] eventQueue;
    private static int eventCount;
    private static int turnTotal;
    private static int turnCount;
    private static int editIndex;
    private static int pendingTarget;
    private static int pendingState;
    private static int editMode;
    private static int loadedCount;
    public static FrameFont gameScreen;
    public static FrameFont frameSprites;
    public static FrameFont[] fontSprites;
    public static int clipCount;
    public static int[] clipIds;
    static short[][] frameData;
    static byte[] saveBuffer;
    static int frameBase;
    protected boolean[] achieved;
    protected int[] bestScores;
    protected int maxLevel;
    protected int score;
    protected int roundScore;
    private int[] actionStack;
    private char[][] helpLines;
    private char[][] menuItems;
    private char[][] cellNames;
    private int menuSubState;
    private StringBuffer logBuffer;
    private int busy3;
    private int level;
    private Vector items;
    private int counter;
    private int gridCols;
    private int gridRows;
    private FrameFont textFont;
    private int currentState;
    private int[][] grid;  // game field, indexed [column][row]
    private boolean bonusReady;
    private long lastTime;
    private int bubbleCount;
    private Thread gameThread;
    private int menuSelection;
    private int[] activeList;
    private int activeCount2;
    private int actionTop;
    private int beatCount;
    private int[][] bankTable;
    private int backtrackDepth;
    private int[] bellTable;
    private boolean buttonDown;
    private int clipIndex;
    private int entryCount;
    private int cooldown;
    public boolean fullScreen;
    public int offsetG;
    public int sectionH;
    public int indexI;
    public int limitK;
    public long lapTime;
    public boolean dirty2;
    public boolean audioEnabled;
    public boolean[] achieved2;
    public int achievementId;
    public byte[] audioData;
    public boolean audioOn;
    public int playMode;
    public int stage;
    public int boardX;
    public int boardY;
    public boolean hintActive;
    public int[] selection;
    public int anchorX;
    int scrollX;
    int scrollY;
    int scrollSpeed;
    char[][][] frames;
    byte[] keyData;
    boolean aimFlag2;
    byte[] bitTable;

    public static int getSpriteSlot(short[] s, int n, int i) {
        return s[n + 0x1e + i];
    }

    public static void resetSpriteTimer(short[] s, int n, int i) {
        s[n + 32] = 8;
    }

    public static void setSpriteLayer(short[] s, int n, int i) {
        s[n + 27] = (short) i;
    }

    public static void initSprite(short[] s, int n, int fgType, int alignment, int frameDuration) {
        ScriptUtil.initElement(s, n, fgType, alignment, frameDuration);
        s[n + 25] = (short) -1;
        s[n + 26] = (short) -1;
        s[n + 27] = (short) 3;
        s[n + 29] = -1;
    }

    public static void initSpriteAt(short[] s, int n, int fgType, int alignment, int frameDuration, int i, int j) {
        ScriptUtil.initElement(s, n, 2, alignment, frameDuration);
        s[n + 25] = (short) i;
        s[n + 26] = (short) j;
    }

    private static void updateSpriteFrame(short[] s, int n) {
        int fgType = s[n + 6];
        int alignment = s[n + 5];
        layoutSprite(s, n, alignment, fgType, fgType);
    }

    // The constructor overloads only chain into each other, each one setting up part of the fields.
    protected GameCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13,
            boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19,
            boolean flag20, boolean flag21, boolean flag22) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    protected GameCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13,
            boolean flag14) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false);
    }

    protected GameCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13,
            boolean flag14, boolean flag15, boolean flag16, boolean flag17) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        keyData = new byte[0];
        lapTime = -1;
        mode2 = 0;
    }

    public GameCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false);
        cooldown = -1;
        clipIndex = 0;
        items = new Vector<>();
        menuItems = new char[3][];
        clearCodes();
        addItem("#7377");
        addItem("#3767");
        addItem("#2006");
        running = true;
    }

    public GameCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false);
        stage = 0;
        roundScore = 0;
        beatCount = 0;
        bankTable = new int[3][3];
        hintActive = false;
        bonusReady = false;
    }

    /**
     * Coordinates outside the grid read as -1, the same value resetGrid stores for an empty cell.
     */
    public final int getCell(int x, int y) {
        if (x >= 0 && x < gridCols && y >= 0 && y < gridRows) {
            return grid[x][y];
        }
        return -1;
    }

    public final int getSelectedLevel() {
        if (buttonDown) {
            return sprites[selection[0]].getFrameCount();
        }
        return -1;
    }

    public static int layoutSprite(short[] s, int n, int alignment, int wrapWidth, int linePos) {
        char[] c = readString(s, n);
        // While this element is being edited in mode 3, a '*' is shown after the text as a cursor.
        if (editIndex == n && editMode == 3) {
            // Append cursor character
            c = growChars(c, 1);
            c[c.length - 1] = '*';
        }
        return layoutText(s, n, wrapWidth, linePos, alignment, false, c);
    }

    public static boolean isSpriteBlocked(short[] s, int n, int i) {
        boolean block = ScriptUtil.isBlocked(s, n, i);
        if (block && (i == 15 || i == 13)) {
            // Operator precedence makes this (i - 14) << 1, which is 2 for i = 15 and -2 for i =
            // 13.
            if (!isOptionSet(s, n, i - 14 << 1)) {
                return true;
            }
            return false;
        } else {
            return block;
        }
    }

    private boolean canAdvance2() {
        return !hasPending() && !hasPendingMove();
    }

    public final boolean isUpgraded() {
        if (audioOn) {
            "bce_isUpgraded".length();
            return true;
        }
        return false;
    }

    public final boolean isPlaying() {
        int i = getSlot();
        return i != 6;
    }

    public final boolean isMultiPlayer() {
        return getLayerCount() > 1 && 0 != 2;
    }

    public final boolean hasFlag(int i) {
        return (bubbleCount & 1) > 0;
    }

    public static boolean isTurnOver() {
        return turnCount == turnTotal;
    }

    public static int getLayerCount() {
        return altLabels != null ? altLabels.length : 1;
    }

    public final int getBonusOffset() {
        return isPlaying() ? 0 : 8;
    }

    // Loading progress as a 12-bit fixed-point fraction.
    public static int getLoadProgress() {
        if (loadSteps != null) {
            return (loadedCount << 12) / loadSteps.length;
        }
        return -4096;
    }

    private void resetGrid(int cols, int rows) {
        grid = new int[cols][rows];
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++)
                grid[j][i] = -1;
    }

    public final void removeActive(int i) {
        int from = 0;
        // When i is in the list, the count drops and later entries shift one place down to close
        // the gap.
        for (int j = 0; j < activeCount2; j++) {
            if (activeList[j] == i) {
                activeCount2--;
                sprites[i].clearFlag(2);
                from = j;
                break;
            }
        }

        for (; from < activeCount2; from++)
            activeList[from] = activeList[from + 1];
    }

    /**
     * No bounds check: the caller must keep activeCount2 below activeList.length.
     */
    private void addActive(int i) {
        sprites[i].setFlag(2);
        activeList[activeCount2] = i;
        activeCount2++;
    }

    public final void keyReleased(int keyCode) {
        setKeyState(keyCode, 2);
    }

    public GameCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {
        this(false, false);
    }

    public GameCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8) {
        this(false, false, false, false, false, false, false);
    }

    public static void clearClips() {
        for (int i = 0; i < clipCount; i++) {
            clipIds[i] = -1;
        }
        clipCount = 0;
    }

    public GameCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13,
            boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19,
            boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24, boolean flag25,
            boolean flag26, boolean flag27, boolean flag28) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false);
        score = 0;
    }

    public GameCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false);
    }

    public GameCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13,
            boolean flag14, boolean flag15) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false);
        bubbleCount = 0;
    }

    public GameCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false);
        actionStack = new int[10];
        actionTop = 0;
    }

    // Queues up to 16 events of three values each.
    private static void queueEvent(int type, int arg1, int arg2) {
        if (eventCount < 16) {
            eventQueue[eventCount * 3] = (short) type;
            eventQueue[eventCount * 3 + 1] = (short) arg1;
            eventQueue[eventCount * 3 + 2] = (short) arg2;
            eventCount++;
        }
    }

    // The high 16 bits select the text page, the low 16 bits the line id on it.
    public static char[] getFrameChars(int i) {
        if (i >= 0) {
            int page = i >>> 16;
            int k = (i & 65535) - offsetTable[page];
            char[][] lines = textPages[page];
            if (k >= 0 && k < lines.length)
                return lines[k];
        }
        return null;
    }

    public static Object getObject(int index) {
        return index != -1 ? commands.elementAt(index) : null;
    }

    public static void unloadPage(int page) {
        if (isPageLoaded(page)) {
            textPages[page] = null;
        }
    }

    /**
     * This is a one-shot match: a hit clears pendingTarget to -1, so the next call with the same
     * value fails.
     */
    public static boolean matchPendingTarget(int i) {
        int j = pendingTarget;
        if (i == j)
            pendingTarget = -1;

        return i == j;
    }

    /**
     * A negative extra shortens the array, and only the chars that fit are copied.
     */
    private static char[] growChars(char[] chars, int extra) {
        char[] grown = new char[chars.length + extra];
        int length;
        if (extra >= 0) {
            length = chars.length;
        } else {
            length = grown.length;
        }
        System.arraycopy(chars, 0, grown, 0, length);
        return grown;
    }

    public static void loadFrame(int i) {
        finishScript();
        short[] script = frameData[i - frameBase];
        short[] copy = new short[script.length];
        // Frame 4 runs on a private copy, so changes the script makes do not alter the shared
        // frameData entry.
        if (i == 4) {
            System.arraycopy(script, 0, copy, 0, script.length);
            script = copy;
        }
        startScript(i, script);
    }

    /**
     * Writes outside the grid are ignored.
     */
    public final void setGridCell(int x, int y, int p) {
        if (x >= 0 && x < gridCols && y >= 0 && y < gridRows)
            grid[x][y] = p;
    }

    /**
     * The anchor bits follow Graphics: 1 centres horizontally, 8 right-aligns, 2 centres
     * vertically and 0x20 bottom-aligns.
     */
    public final void drawCenteredRect(Graphics g, int x, int y, int width, int height, int anchor) {
        if ((anchor & 1) != 0)
            x -= width / 2;
        if ((anchor & 8) != 0)
            x -= width;
        if ((anchor & 2) != 0)
            y -= height / 2;
        if ((anchor & 0x20) != 0)
            y -= height;

        g.setColor(0xffffff);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.drawRect(x, y, width, height);
    }

    private void addEntry(int cellId, int textId, int pageNum, int cost, int kind) {
        if (textId != -1) {
            char[] text = getFrameChars(textId);
            frames[entryCount] = wrapText(textFont, text, pageNum);
            // Labels read "<kind>X<cost>" when a kind is given, otherwise "+<cost>".
            if (kind > -1)
                cellNames[entryCount] = (new StringBuffer()).append(kind).append("X").append(cost).toString().toCharArray();
            else
                cellNames[entryCount] = (new StringBuffer()).append("+").append(cost).toString().toCharArray();
        } else {
            frames[entryCount] = null;
            cellNames[entryCount] = null;
        }
        // An entry without text still counts as one line in limitK.
        limitK += frames[entryCount] == null ? 1 : frames[entryCount].length;
        entryCount++;
    }

    public final void keyPressed(int i) {
        // '#' starts a new typed code; a code found in items is remembered by its index
        if (i == KEY_POUND)
            logBuffer = new StringBuffer();

        // Digits are appended only while the buffer is shorter than clipIndex, and '*' and '#' are
        // always appended. Any other key abandons the code.
        if (logBuffer != null) {
            if (logBuffer.length() < clipIndex && i >= KEY_NUM0 && i <= KEY_NUM9
                    || i == KEY_STAR || i == KEY_POUND) {
                logBuffer.append((char) i);
                int j = items.indexOf(logBuffer.toString());
                if (j != -1) {
                    logBuffer = null;
                    // cooldown holds the index of the matched code in items, following the order
                    // of addItem calls.
                    cooldown = j;
                }
            } else {
                logBuffer = null;
            }
        }

        ScriptUtil.notifyKey();
        setKeyState(i, 1);
    }

    // Bit 0x8000000 selects the second flag table, which also marks the flag as seen.
    public final boolean checkFlag(int flag) {
        boolean secondary = (flag & 0x8000000) != 0;
        flag = flag & 0xf7ffffff;
        byte[] flags = secondary == false ? this.audioData : this.bitTable;

        // A secondary check first tries the same index in the primary table and returns true at
        // once if that holds, so bit 0x02 is only set when the primary table does not already
        // answer.
        if (secondary && checkFlag(flag)) {
            return true;
        }

        boolean b = (flags[flag] & 0x01) != 0 && (flags[flag] & 0x04) == 0;
        if (secondary && b) {
            bitTable[flag] |= 0x02;
        }

        return b;
    }

    public final boolean isSecondary(int i) {
        boolean flag = (i & 1) == 0;
        if (bonusReady) {
            if (flag) {
                return false;
            } else {
                return true;
            }
        }
        return flag;
    }

    public final void advancePhase() {
        // Only pending states 3 and 1 are applied; each loads frame 2.
        int i = pendingState;
        if (i == 3 || i == 1) {
            currentState = i;
            loadFrame(2);
        }
    }

    /**
     * Slots 8 and 1 mark the canvas initialized. Slot 7 may push action 6, and any other slot
     * tries advancePhase.
     */
    public final void updateState() {
        updateAll();

        int i = getSlot();
        if (i == 8 || i == 1) {
            initialized = true;
        } else if (i != 7) {
            advancePhase();
        } else if (menuSubState == 2 && busy3 != 6) {
            pushAction(6);
        }
    }

    // Stores the object at the given slot, or in a free slot when index is -1; returns the slot or -1.
    public static short registerObject(Object o, short index) {
        if (index == -1) {
            if (o == null) {
                return -1;
            }
            index = (short) commands.indexOf(null);
            if (index == -1) {
                index = (short) commands.size();
                commands.addElement(o);
                return index;
            }
        }
        commands.setElementAt(o, index);
        if (o != null) {
            return index;
        }
        return -1;
    }

    /**
     * Only the clip currently marked as playing is stopped. An IllegalStateException raised by the
     * audio call is swallowed, so callers never see it.
     */
    private static void stopClip(int clip) {
        try {
            if (clip == currentClip) {
                if (sounds != null && sounds[clip] != null && clip < sounds.length) {
                    sounds[clip].stop();
                }
                currentClip = -1;
            }
            return;
        } catch (IllegalStateException e) {
            return;
        }
    }

    private static void drawSprite(Graphics g, int index) {
        GameObject sprite = sprites[index];
        // Kind-12 sprites in a non-zero state are drawn as a white circle of their radius instead
        // of their own paint.
        if (sprite.getKind() == 12 && sprite.getState() != 0) {
            int radius = sprite.getRadius();
            g.setColor(0xffffff);
            g.drawArc(sprite.getCenterX() - radius, sprite.getCenterY() - radius, radius * 2, radius * 2, 0, 360);
            return;
        }
        sprite.paint(g);
    }

    public static void drawPanel(Graphics g, int width, int height) {
        if (!ScriptUtil.panelHidden) {
            g.setColor(0xffffff);
            g.fillRect(10, 10, width - 20, height - 20);
            g.setColor(0);
            g.drawRect(10, 10, width - 20, height - 20);
        }
    }

    public GameCanvas() {
        this(false, false, false, false, false);
        lastTime = -1;
        achieved2 = new boolean[28];
        bestScores = new int[45];
        achieved = new boolean[15];
        if (gameThread == null) {
            ScriptUtil scriptUtil = new ScriptUtil(this);
            gameThread = new Thread(scriptUtil);
            // 10 equals Thread.MAX_PRIORITY. The thread runs a ScriptUtil bound to this canvas and
            // starts from the constructor.
            gameThread.setPriority(10);
            gameThread.start();
        }
    }

    public final void resumeClip() {
        if (currentClip != -1) {
            sounds[currentClip].resume();
        }
    }

    public static boolean isPageLoaded(int page) {
        return textPages != null && textPages[page] != null;
    }

    public static boolean isMenuKey(int i) {
        return i == 77;
    }

    public static boolean isActionKey(int i) {
        return i == 57;
    }

    public static boolean isSpecialKey(int i) {
        if (i != 3 && i != 3 && i != 3 && i != 3 && i != 3 && i != 3 && i != 3 && i != 3 && i != 3 && i != 3) {
            return false;
        }
        return true;
    }

    public static boolean isListedCode(int i) {
        if (i != 96 && i != 100 && i != 92 && i != -42 && i != 141 && i != -127 && i != 145 && i != 104 && i != 107
                && i != 73 && i != -41 && i != 128 && i != 131) {
            return false;
        }
        return true;
    }

    public static boolean hasClip(int i) {
        return sounds[i] != null;
    }

    public final boolean isWaiting() {
        return playMode == 2;
    }

    private boolean checkHints() {
        // bellTable entries encode a cell as row * 11 + column, and -1 ends the list early.
        for (int i = 0; i < bellTable.length && bellTable[i] != -1; i++) {
            int j = getCell(bellTable[i] % 11, bellTable[i] / 11);
            if (j != -1) {
                if (sprites[j].getCategory() == 0
                        || sprites[j].getFrameCount() == 9) {
                    return true;
                } else {
                    // Cells holding other pieces are set to action 2 and removed while scanning
                    // continues.
                    sprites[j].setAction(2);
                    removeAt(j);
                }
            }
        }

        if (playMode == 1
                && buttonDown
                && backtrackDepth == 2) {
            return true;
        }

        return false;
    }

    private static boolean hasPendingMove() {
        for (int i = 0; i < sprites.length; i++) {
            Unit gc = sprites[i];
            if (gc.getFrameCount() == 9 && gc.isActive() && gc.getState() == 0)
                return true;
        }

        return false;
    }

    public final boolean hasPieceOfType(int i) {
        if (i < 9)
            for (int j = 0; j < sprites.length; j++) {
                Unit gc = sprites[j];
                if (!gc.isActive()
                        || gc.getFrameCount() != i
                        || gc.getState() != 0)
                    continue;
                return true;
            }

        return false;
    }

    public final boolean checkAnyFlag(int[] flags) {
        for (int i = 0; i < flags.length; i++) {
            if (checkFlag(flags[i])) {
                return true;
            }
        }
        return false;
    }

    private int getCellX(int i, int j) {
        return boardX + 10 + i * 21 + (isSecondary(j) ? 0 : 10);
    }

    /**
     * Rows alternate horizontally by 10 pixels, depending on isSecondary, and columns are 21
     * pixels apart. cellSize is a 12-bit fixed-point row height, so the row offset is row *
     * cellSize >> 12.
     */
    public final void getCellPosition(int col, int row, int[] out) {
        int shift;
        if (!isSecondary(row)) {
            shift = 10;
        } else {
            shift = 0;
        }
        out[0] = boardX + 10 + col * 21 + shift;
        out[1] = boardY + 10 + (row * cellSize >> 12);
    }

    private int getRowY(int i) {
        return boardY + 10 + (i * cellSize >> 12);
    }

    // The tables below hold their row length at index 1 and the data from index 2.
    public static final int lookupAt(int i, int j) {
        int index = 2 + saveBuffer[1] * i + j;
        return saveBuffer[index];
    }

    public static final int lookupC(int i, int j) {
        return dataBuffer[2 + dataBuffer[1] * i + j];
    }

    public static final int lookupD(int i, int j) {
        return config[2 + config[1] * i + j];
    }

    /**
     * Subtracts whole turns of 25734, about 2π in 12-bit fixed point: the quotient is truncated to
     * an integer multiple of 4096 before multiplying back.
     */
    private static int fixedModulo(int i, int j) {
        i -= fixedMultiply(fixedDivide(i, 25734) >> 12 << 12, 25734);
        return i;
    }

    /**
     * The 64-bit shift keeps the 12-bit fraction without overflow. Example: fixedDivide(12288,
     * 8192) = 6144, which is 3 / 2 = 1.5.
     */
    public static int fixedDivide(int i, int j) {
        return (int) (((long) i << 24) / j >> 12);
    }

    /**
     * The 64-bit product avoids overflow before the shift. Example: 8192 * 6144 >> 12 = 12288,
     * which is 2 * 1.5 = 3.
     */
    public static int fixedMultiply(int i, int k) {
        return (int) (((long) i * (long) k) >> 12);
    }

    /**
     * Powers of two take the high bits of a 31-bit draw, e.g. i = 8 maps the draw into 0..7 by
     * multiplying and shifting right 31.
     */
    public static int randomBelow(int i) {
        if ((i & -i) == i)  // i is power of 2
            return (int) ((i * (long) nextRandom(31)) >> 31);

        int bits, val;
        // Draws near the top of the 31-bit range are rejected. Otherwise the last partial block of
        // size i would favour small results. The sum overflows below zero exactly for those draws.
        do {
            bits = nextRandom(31);
            val = bits % i;
        } while (bits - val + (i - 1) < 0);

        return val;
    }

    /**
     * Angles are 12-bit fixed point: 25734 is about 2π * 4096, 12867 about π, 6433 about π/2 and
     * 19300 about 3π/2. The angle is folded into 0..π/2 with a sign, then an odd polynomial in p
     * is applied.
     */
    public static int fixedSin(int i) {
        int p = fixedModulo(i, 25734);
        int s = 1;
        if (p > 6433 && p <= 12867) {
            p = 12867 - p;
        } else if (p > 12867 && p <= 19300) {
            p -= 12867;
            s = -1;
        } else if (p > 19300) {
            p = 25734 - p;
            s = -1;
        }
        return s * fixedMultiply(fixedMultiply(fixedMultiply(31, fixedMultiply(p, p)) - 680, fixedMultiply(p, p)) + 4096, p);
    }

    /**
     * Folds the angle into 0..π/2 like fixedSin. The result is an even polynomial in p, where 4096
     * stands for 1.0.
     */
    public static int fixedCos(int i) {
        int p = fixedModulo(i, 25734);
        int s = 1;
        if (p > 6433 && p <= 12867) {
            p = 12867 - p;
            s = -1;
        } else if (p > 6433 && p <= 19300) {
            p -= 12867;
            s = -1;
        } else if (p > 19300) {
            p = 25734 - p;
        }
        return (fixedMultiply(fixedMultiply(145, fixedMultiply(p, p)) - 2034, fixedMultiply(p, p)) + 4096) * s;
    }

}
