package unnamed;

import com.samsung.util.AudioClip;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    volatile boolean running;
    public static final int[] constantTable;
    public static final char[][] textTable;
    protected static FrameFont primaryFont;
    private static FrameFont secondaryFont;
    private static short[] nodeData;
    private static int selectedIndex;
    private static byte[] dataBuffer;
    private static AudioClip[] sounds;
    private static boolean initialized;
    private static char[] textChars;
    private static boolean dirty4;
    private static GameCanvas instance;
    private static byte[] byteBuffer;
    private static int[] clipVolume;
    private static GameCanvas instance3;
    private static boolean active;
    private static int[] intBuffer;
    private static Step[] steps;
    private static boolean stepFlag;
    private static char[][] lines;
    private static char[] nameBuffer;
    private static char[] helpText2;
    private static short[] slotTableA;
    private static short[] dataBuffer2;
    private static Wheel wheel;
    private static Unit[] sprites;
    private static int messageCount;
    private static int cellState;
    private static int pauseCounter;
    private static int nodeHead;
    public static long[] startTimes;
    public static long[] elapsedTimes;
    public static FrameFont titleFont;
    public static FrameFont[] images;
    public static GameCanvas instance2;
    public static boolean[] flags;
    static byte[] saveBuffer;
    protected int[] stats;
    protected int score;
    protected int maxLevel;
    protected int combo;
    private int[] actionStack;
    private char[][] labels;
    private int cursor;
    private int doorCount;
    private Random random;
    private int gameState;
    private int inputState;
    private int stepCount;
    private int lineCount;
    private int bonusOffset;
    private int offsetTotal;
    private int coinCount3;
    private int bonus;
    private int slotCount;
    private int stars;
    private int gridCols;
    private int gridRows;
    private int badgeIndex;
    private int bonusRemaining;
    private int blinkTimer;
    private int[] blastTable;
    private int blastCount;
    private boolean bonusDone;
    private long lastTime;
    private boolean bubbleActive;
    private int bubbleCount;
    private int blinkTimer2;
    private int[] blinkTable;
    private int actionTop;
    private int[] batchTable;
    private int[] bounceTable;
    private int backtrackDepth;
    private int bankCount;
    private boolean buttonDown;
    private int clipCount2;
    private int creditCount;
    private int checkIndex;
    public int originX;
    public int originY;
    public int areaWidth;
    public int areaHeight;
    public int selection;
    public int mode;
    public char[] hintText;
    public char[] descText;
    public boolean[] achieved2;
    public int achievementId;
    public int adIndex;
    public int stage;
    public int aiIndex;
    public int jobIndex;
    public int levelIndex;
    public int[] neighbourTable;
    int attackCount;
    int bonusGold;
    int turnCount;
    int lives;
    boolean ready;
    int maxRows;
    boolean rect;
    int achievementIcon;
    FrameFont achievementScreen;

    // Walks the node list and returns the text of the first node whose entry at the given offset is set.
    private static char[] findLabel(int offset) {
        int node = GameCanvas.nodeHead;
        short[] nodes = GameCanvas.nodeData;
        // The list ends when a node's next link (the entry at node + 7) is -1. An empty list
        // (nodeHead == -1) returns null straight away.
        for (; node != -1; node = nodes[node + 7]) {
            short value = nodes[node + (offset + 19)];
            // A value of -5 is conditional. It counts only while the node is active and the sum of
            // entries 15 and 16 is still below entry 17. Otherwise it is treated as 0 and the node
            // is skipped.
            if (value == -5 && (!Nodes.isActive(nodes, node) || nodes[node + 15] + nodes[node + 16] >= nodes[node + 17])) {
                value = 0;
            }
            if (value != 0) {
                // The text resource id sits one slot before the value that was tested: node +
                // offset + 18 against node + offset + 19.
                return (char[]) getResource(nodes[node + (offset + 18)]);
            }
        }
        return null;
    }

    /**
     * Moves the current stage one step forward or back and saves with slot -1. While bubbleActive
     * is set the stage is left unchanged, but the clamps and the save still run.
     */
    public final void stepIndex(boolean forward) {
        if (!this.bubbleActive) {
            this.stage = forward ? (this.stage + 1) : (this.stage - 1);
            this.combo = this.stage;
        }
        // saveBuffer[0] acts as the stage limit here. Reaching it clears combo.
        if (this.stage >= GameCanvas.saveBuffer[0]) {
            this.combo = 0;
        }
        // maxLevel only grows, and it never records the limit stage itself. For example, with
        // limit 10 and stage 10, maxLevel stays unchanged.
        if (this.stage > this.maxLevel && this.stage != GameCanvas.saveBuffer[0]) {
            this.maxLevel = this.stage;
        }
        this.saveGame(-1);
    }

    public final void setPauseFlag(boolean on) {
        if (on) {
            // Bit 0 of bubbleCount is the pause flag. Clearing it with -2 (every bit except bit 0)
            // leaves the other bits intact.
            this.bubbleCount |= 1;
        } else {
            this.bubbleCount &= -2;
        }
        this.updateAll();
    }

    /**
     * Pushes state 6 onto the action stack and enters it. The code argument is not used. The stack
     * has no bounds check, so pushing past the end of actionStack throws.
     */
    public final void pushAction(int code) {
        final int previous = this.actionStack[this.actionTop];
        this.actionTop++;
        this.actionStack[this.actionTop] = 6;
        switch (previous) {
            case 7:
                this.updateAll();
                // When state 7 is left, the time is recorded only if no start is pending (0). A
                // later push therefore does not overwrite an earlier start.
                if (GameCanvas.elapsedTimes != null && GameCanvas.elapsedTimes[0] == 0L) {
                    GameCanvas.elapsedTimes[0] = this.currentTime();
                }
                break;
        }
        this.enterState(6);
    }

    /**
     * Pops the top state and returns the state under it. onAction sees the old top and the new top
     * in that order. Popping when actionTop is 0 makes the index -1 and throws.
     */
    public final int popAction(final boolean b) {
        final int top = this.actionStack[this.actionTop];
        final int n = this.actionStack[--this.actionTop];
        this.onAction(top, n);
        if (b) {
            switch (n) {
                case 7:
                    switch (this.gameState) {
                        case 2:
                            this.hintText = null;
                            this.descText = getFrameChars(11);
                            syncTitles();
                            if (!isPaused()) {
                                switch (GameCanvas.steps[GameCanvas.cellState].type) {
                                    case 1:
                                        this.hintText = getFrameChars(7);
                                        syncTitles();
                                        break;
                                    case 2:
                                        this.hintText = getFrameChars(7);
                                        syncTitles();
                                        break;
                                }
                            }
                            break;
                    }
                    this.updateAll();
                    // On returning to state 7, the time spent above it is added to startTimes[0]
                    // and the start is cleared. This pairs with the recording done in pushAction.
                    if (GameCanvas.elapsedTimes != null && GameCanvas.elapsedTimes[0] != 0L) {
                        final long elapsed = this.currentTime() - GameCanvas.elapsedTimes[0];
                        final long[] totals = GameCanvas.startTimes;
                        totals[0] += elapsed;
                        GameCanvas.elapsedTimes[0] = 0L;
                    }
                    break;
            }
        }
        return n;
    }

    /**
     * Steps through the message sequence. The first call only arms it through dirty4 and shows the
     * current step. Later calls advance cellState. When cellState reaches messageCount the
     * sequence resets and the method returns false. It returns true only for step types 1 and 2,
     * which set the hint text.
     */
    private boolean advanceSequence() {
        if (!GameCanvas.dirty4) {
            GameCanvas.dirty4 = true;
        } else if (++GameCanvas.cellState == GameCanvas.messageCount) {
            GameCanvas.cellState = 0;
            GameCanvas.messageCount = 0;
            GameCanvas.dirty4 = false;
            this.descText = getFrameChars(0xb);
            this.hintText = null;
            syncTitles();
            return false;
        }
        switch (GameCanvas.steps[GameCanvas.cellState].type) {
            case 0:
                startTimer(2);
                break;
            case 1:
                startTimer(2);
                GameCanvas.pauseCounter = 0;
                this.hintText = getFrameChars(7);
                syncTitles();
                return true;
            case 2:
                this.hintText = getFrameChars(7);
                syncTitles();
                return true;
        }
        return false;
    }

    /**
     * Acts only once the selected sprite is not in state 6. bonusGold counts the remaining picks.
     * When it reaches exactly 0 it is refilled from attackCount and the method returns true,
     * marking the end of a round. A negative bonusGold just takes a slot each tick.
     */
    public final boolean tickTimer() {
        final int current = GameCanvas.selectedIndex;
        if (GameCanvas.sprites[current].getState() != 6) {
            if (this.bonusGold > 0) {
                GameCanvas.selectedIndex = this.acquireSlot();
                --this.bonusGold;
                if (this.bonusGold > 0) {
                    this.beginTurn();
                    return false;
                }
            } else {
                if (this.bonusGold == 0) {
                    this.bonusGold = this.attackCount;
                    GameCanvas.selectedIndex = this.acquireSlot();
                    this.beginTurn();
                    return true;
                }
                GameCanvas.selectedIndex = this.acquireSlot();
                this.beginTurn();
            }
        }
        return false;
    }

    private void stepBack() {
        // The depth is kept unless mode 2 is active with inputState >= 0. backtrackDepth and
        // maxRows always end up equal.
        if (this.adIndex != 2 || this.adIndex == 2 && this.inputState < 0) {
            this.backtrackDepth = this.maxRows = --this.backtrackDepth;
        }
        this.buildLayout();
    }

    public final void onSpriteCollide(final Unit unit) {
        switch (unit.getCategory()) {
            case 0:
                this.score += 100;
                ++this.checkIndex;
                break;
            case 1:
                if (unit.getFrameCount() == 11) {
                    this.score += 50;
                    ++this.bonus;
                    --this.lives;
                } else if (unit.getFrameCount() == 12) {
                    ++this.badgeIndex;
                    this.score += 200;
                }
                break;
            case 5:
                this.score  += 400;
                this.blinkTimer2 += 400;
                break;
        }
    }

    public final void countMiss(final Unit unit) {
        // A miss is counted unless the unit has state 11 and checkIndex is already positive.
        if (unit.getState2() != 11 || this.checkIndex <= 0) {
            ++this.creditCount;
        }
    }

    public static void drawLayers(final Graphics graphics) {
        if (GameCanvas.nameBuffer != null) {
            // Each layer is drawn only while its text buffer is non-null. The buffer acts as the
            // visibility switch for its shape table.
            drawShape(graphics, GameCanvas.slotTableA);
        }
        if (GameCanvas.helpText2 != null) {
            drawShape(graphics, GameCanvas.dataBuffer2);
        }
    }

    public final void updateAll() {
        if (GameCanvas.clipVolume != null) {
            for (int j = 0; j < GameCanvas.clipVolume.length; ++j) {
                stopClip(j);
            }
        }
    }

    /**
     * Recursive walk. The node is rendered before its children. When flag 2 is set, the child
     * count is at n + 26 and the child indices follow from n + 30 onward.
     */
    private static void walkTree(final short[] array, final int n) {
        GameCanvas.instance3.renderCommand(array, n);
        if (Nodes.hasFlag(array, n, 2)) {
            int n2 = n + 30 + array[n + 26];
            int n3 = n + 30;
            while (n3 < n2) {
                walkTree(array, array[n3++]);
            }
        }
    }

    /**
     * Shifts a column down by one row, starting at row j. Each cell receives the previous cell's
     * occupant, starting with -1, until an empty cell is reached. The grid must hold an empty cell
     * below, or the loop runs off the grid.
     */
    public final void fillPath(int i, int j) {
        int k = -1;
        while (true) {
            int l = this.getCell(i, j);
            this.setGridCell(i, j, k);
            if (l == -1) {
                return;
            }
            k = l;
            this.getCellPosition(i, j + 0x1, this.blinkTable);
            GameCanvas.sprites[l].setCell(this.blinkTable[0x0], this.blinkTable[0x1]);
            GameCanvas.sprites[l].setFrame(i, j + 0x1);
            j++;
        }
    }

    public final int spawnAt(int i, int j) {
        // Picks a random entry from blastTable and retries while it is 9. Math.abs of
        // Integer.MIN_VALUE stays negative and would give a negative index. blastCount must be at
        // least 1, and blastTable must hold a value other than 9, or the loop never ends.
        int k = Math.abs(this.random.nextInt()) % this.blastCount;
        int l = this.blastTable[k];
        while (l == 9) {
            k = Math.abs(this.random.nextInt()) % this.blastCount;
            l = this.blastTable[k];
        }
        this.getCellPosition(i, j, this.blinkTable);
        final int node = this.spawnUnit(l, this.blinkTable[0x0], this.blinkTable[0x1], 0x0);
        GameCanvas.sprites[node].setFrame(i, j);
        this.setGridCell(i, j, node);
        return node;
    }

    public final int addNodeAt(final int n, final int n2, final int n3) {
        this.getCellPosition(n2, n3, this.blinkTable);
        final int node = this.spawnUnit(0, this.blinkTable[0x0], this.blinkTable[0x1], 0x0);
        GameCanvas.sprites[node].setFrame(n2, n3);
        this.setGridCell(n2, n3, node);
        return node;
    }

    public final void removeAt(final int node) {
        final int col = GameCanvas.sprites[node].getFrameCol();
        final int row = GameCanvas.sprites[node].getFrameRow();
        // The grid cell is cleared only if it still points at this node, so a cell already reused
        // by another unit is left alone.
        if (this.getCell(col, row) == node) {
            this.setGridCell(col, row, -1);
            if (this.isQueued(node)) {
                this.removeActive(node);
            }
        }
    }

    private void addToBucket(final int n) {
        if (!this.isListed(n)) {
            // Appends n only if it is not already listed. No capacity check is made.
            this.blastTable[this.blastCount++] = n;
        }
    }

    public final void decOccupancy(final int n) {
        // Out-of-range ids are ignored, and the count never drops below 0.
        if (n < this.bounceTable.length && this.bounceTable[n] > 0) {
            this.bounceTable[n] -= 1;
        }
    }

    public final void incOccupancy(final int n) {
        if (n < this.bounceTable.length) {
            ++this.bounceTable[n];
        }
    }

    /**
     * Finds the free cell nearest to the pixel point (n, n2). The six neighbours of the nearest
     * cell are tried first, then the whole grid. Distances are squared pixels, and anything under
     * 10 is accepted at once. If no cell is free, array is left unchanged.
     */
    public final void findNearestFree(final int n, final int n2, final int[] array) {
        this.findNearestCell(n, n2, this.batchTable);
        int n3 = Integer.MAX_VALUE;
        for (int i = 0; i < 6; ++i) {
            this.neighbourTable = this.neighbourCell(this.batchTable[0], this.batchTable[1], i, this.neighbourTable);
            if (this.neighbourTable[0] != -1 && this.neighbourTable[1] != -1) {
                final int n4 = this.neighbourTable[0];
                final int n5 = this.neighbourTable[1];
                if (this.getCell(n4, n5) == -1) {
                    this.getCellPosition(n4, n5, this.blinkTable);
                    final int n6 = this.blinkTable[0];
                    final int n7 = this.blinkTable[1];
                    final int n8 = (n - n6) * (n - n6) + (n2 - n7) * (n2 - n7);
                    if (n8 < n3) {
                        array[0] = n4;
                        array[1] = n5;
                        if (n8 < 10) {
                            return;
                        }
                        n3 = n8;
                    }
                }
            }
        }
        for (int j = 0; j < this.gridRows; ++j) {
            for (int k = 0; k < this.gridCols; ++k) {
                this.getCellPosition(k, j, this.blinkTable);
                final int n9 = this.blinkTable[0];
                final int n10 = this.blinkTable[1];
                if (this.getCell(k, j) == -1) {
                    final int n11 = (n - n9) * (n - n9) + (n2 - n10) * (n2 - n10);
                    if (n11 < n3) {
                        array[0] = k;
                        array[1] = j;
                        if (n11 < 10) {
                            return;
                        }
                        n3 = n11;
                    }
                }
            }
        }
    }

    private void placeDroppables() {
        // The grid is rebuilt from scratch. Each resting unit (state 0) outside categories 2 and 5
        // is snapped to its nearest cell, and its pixel position is aligned to that cell.
        this.resetGrid(this.gridCols, this.gridRows);
        for (int n = 0; n < GameCanvas.sprites.length; ++n) {
            final Unit unit = GameCanvas.sprites[n];
            if (unit.isActive() && unit.getState() == 0 && unit.getCategory() != 2 && unit.getCategory() != 5) {
                this.findNearestCell(unit.getScreenX(), unit.getScreenY(), this.batchTable);
                unit.setFrame(this.batchTable[0], this.batchTable[1]);
                this.setGridCell(this.batchTable[0], this.batchTable[1], n);
                this.getCellPosition(this.batchTable[0], this.batchTable[1], this.blinkTable);
                unit.setCell(this.blinkTable[0], this.blinkTable[1]);
            }
        }
    }

    /**
     * doorCount counts up from a negative start. While it is negative, coinCount3 is set to 17 and
     * nothing moves. At 0 the rows shift down by bonusOffset; after that they shift by 17 per
     * turn, except when buttonDown is set. The shift moves units by bonusOffset pixels and keeps
     * aiIndex in step with it.
     */
    private void advanceTurn() {
        int bonusOffset = 0;
        ++this.doorCount;
        if (this.doorCount >= 0) {
            if (this.doorCount == 0) {
                if (this.buttonDown) {
                    this.coinCount3 = 17;
                } else {
                    this.coinCount3 = 17 + this.bonusOffset;
                    this.aiIndex += this.bonusOffset;
                    bonusOffset = this.bonusOffset;
                }
                this.bonusDone = true;
            } else if (!this.buttonDown) {
                this.aiIndex += 17;
                this.coinCount3 = 17;
                this.bonusDone = true;
                bonusOffset = 17;
            }
            if (this.bonusDone) {
                for (int n = 0; n < GameCanvas.sprites.length; ++n) {
                    final Unit unit = GameCanvas.sprites[n];
                    if (unit.isActive() && unit.getState() == 0 && unit.getCategory() != 2) {
                        unit.setCell(unit.getScreenX(), unit.getScreenY() + bonusOffset);
                    }
                }
            }
        } else {
            this.coinCount3 = 17;
            this.bonusDone = true;
        }
    }

    private boolean canAdvance() {
        if (this.buttonDown) {
            if (this.bankCount == 0) {
                if (getSelectedLevel() != 13 && getSelectedLevel() != 16) {
                    return true;
                }
                for (int n = 0; n < GameCanvas.sprites.length; ++n) {
                    final Unit unit = GameCanvas.sprites[n];
                    final int n2 = unit.getState();
                    // (n2 != 6 || n2 != 7) is always true, so the state does not filter here.
                    if (unit.isActive() && (n2 != 6 || n2 != 7) && unit.getCategory() != 2 && unit.getCategory() != 5 && unit.getCategory() != 3) {
                        unit.setPhase(2);
                        unit.setAction(2);
                    }
                }
                return true;
            }
        } else if ((this.adIndex != 2 || this.inputState < 0 || (this.inputState > this.lookupAt(this.stage, 4) - 15))
                && !hasPendingMove() && !this.hasPending()) {
            return true;
        }
        return false;
    }

    /**
     * Any two neighbouring resting units (state2 0) that have the same frame count are both marked
     * state 1, in both directions.
     */
    private void mergeAdjacent() {
        for (int n = 0; n < GameCanvas.sprites.length; ++n) {
            final Unit unit = GameCanvas.sprites[n];
            if (unit.isActive() && unit.getCategory() == 0 && unit.getState2() == 0) {
                for (int n2 = 0; n2 < 6; ++n2) {
                    this.neighbourTable = this.neighbourCell(unit.getFrameCol(), unit.getFrameRow(), n2, this.neighbourTable);
                    if (this.neighbourTable[0] != -1 && this.neighbourTable[1] != -1) {
                        final int n7 = this.getCell(this.neighbourTable[0], this.neighbourTable[1]);
                        if (n7 != -1) {
                            final Unit unit2 = GameCanvas.sprites[n7];
                            if (unit2.getFrameCount() == unit.getFrameCount()
                                    && unit2.getState2() == 0) {
                                unit2.setState(1);
                                unit.setState(1);
                            }
                        }
                    }
                }
            }
        }
    }

    private void collect(int node) {
        Unit unit = GameCanvas.sprites[node];
        boolean b = false;
        switch (unit.getCategory()) {
            case 0:
                this.score += 10;
                ++this.clipCount2;
                break;
            case 1:
                this.score += 100;
                ++this.stars;
                --this.lives;
                break;
        }
        switch (unit.getState2()) {
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
                b = true;
                break;
            case 9:
                // State 9 clears all six neighbours, except those in category 3, before removing
                // the unit itself.
                for (int n = 0; n < 6; ++n) {
                    this.neighbourTable = this.neighbourCell(unit.getFrameCol(), unit.getFrameRow(), n, this.neighbourTable);
                    int n2 = this.getCell(this.neighbourTable[0], this.neighbourTable[1]);
                    if (n2 != -1) {
                        Unit unit2 = GameCanvas.sprites[n2];
                        if (unit2.getCategory() != 3) {
                            this.removeAt(n2);
                            unit2.finishTurn();
                        }
                    }
                }
                break;
        }
        this.removeAt(node);

        // The knock-back runs after removal from the grid and is aimed from the wheel's position.
        if (b) {
            unit.knockBack(GameCanvas.wheel.getX(), GameCanvas.wheel.getY());
        }
    }

    public final void handleTile(Unit unit) {
        boolean assign = false;
        if (this.rect) {
            this.achievementScreen = GameCanvas.images[lookupC(unit.getFrameCount(), 2)];
            switch (unit.getState2()) {
                case 7:
                    this.achievementId = 2;
                    this.achievementIcon  = 10;
                    break;
                case 8:
                    this.achievementId  = 6;
                    this.achievementIcon  = 11;
                    break;
                case 9:
                    this.achievementId  = 7;
                    this.achievementIcon  = 12;
                    break;
                case 10:
                    this.achievementId  = 3;
                    this.achievementIcon  = 13;
                    break;
                case 11:
                    this.achievementId  = 1;
                    this.achievementIcon  = 14;
                    break;
                case 12:
                    this.achievementId  = 4;
                    this.achievementIcon  = 15;
                    break;
                default: {
                    if (unit.getFrameCount() == 9) {
                        this.achievementId  = 5;
                        this.achievementScreen  = GameCanvas.images[lookupC(9, 2)];
                        this.achievementIcon  = 0;
                    }
                    break;
                }
            }

            // The achievement popup appears only the first time. When it appears, the generic
            // per-state message below is suppressed by assign.
            assign = !this.achieved2[this.achievementId];
            if (assign) {
                // The title and description ids are 131220 + id and 131192 + id.
                this.addMessage(getFrameChars(131220 + this.achievementId), getFrameChars(131192 + this.achievementId),
                        this.achievementScreen, this.achievementIcon, 2, this.achievementId);
            }
        }
        if (GameCanvas.instance2.hasFlag(1)) {
            GameCanvas.instance2.playSound(21);
        }
        switch (unit.getState2()) {
            case 0:
                if (unit.getFrameCount() != 9) {
                    this.selectUnit(unit);
                }
                break;

            case 7:
                if (!assign) {
                    this.addMessage(getFrameChars(131222), null, null, 7, 0, -1);
                }
                this.blinkTimer += 3;
                unit.resetState();
                break;

            case 8:
                if (!assign) {
                    this.addMessage(getFrameChars(131226), null, null, 8, 0, -1);
                }
                this.bonusRemaining += 3;

                if (Wheel.getAngle() == 0) {
                    // Only when the wheel angle is 0 is it tilted down ten steps.
                    for (int n = 0; n < 10; ++n) {
                        GameCanvas.wheel.tiltDown();
                    }
                }
                unit.resetState();
                break;

            case 9:
                this.deployUnit(unit);
                if (!assign) {
                    this.addMessage(getFrameChars(131227), null, null, 9, 0, -1);
                }
                break;

            case 10:
                this.deployUnit(unit);
                if (!assign) {
                    this.addMessage(getFrameChars(131223), null, null, 10, 0, -1);
                }
                break;

            case 11:
                this.deployUnit(unit);
                if (!assign) {
                    this.addMessage(getFrameChars(131221), null, null, 11, 0, -1);
                }
                break;

            case 12:
                if (!assign) {
                    this.addMessage(getFrameChars(131224), null, null, 12, 0, -1);
                }
                this.deployUnit(unit);
                break;
        }
        switch (unit.getFrameCount()) {
            case 9:
                this.deployUnit(unit);
                if (!assign) {
                    this.addMessage(getFrameChars(131225), null, null, 13, 0, -1);
                }
                break;
        }
    }

    /**
     * Grants the first unearned achievement whose condition holds, shows it, and returns true. At
     * most one is granted per call. Index 27 is excluded by the outer check, so case 27 never
     * runs. Ids without a case never trigger.
     */
    public final boolean unlockFeature(final int achievementId_e) {
        for (int meetId = 0; meetId < 28; ++meetId) {
            if (meetId != 27 && !this.achieved2[meetId]) {
                final int choseScore = getConfigValue();
                boolean b = false;
                switch (meetId) {
                    case 0:
                        if (achievementId_e == 0) {
                            b = true;
                        }
                        break;
                    case 8:
                        if (this.lookupAt(achievementId_e, 2) != 1 && this.lookupAt(achievementId_e, 2) != 3) {
                            break;
                        }
                        b = true;
                        break;
                    case 9:
                        if (this.lookupAt(achievementId_e, 2) != 2 && this.lookupAt(achievementId_e, 2) != 4) {
                            break;
                        }
                        b = true;
                        break;
                    case 10:
                        // The loops cover configuration entries 0 to getConfigValue() - 1. Column
                        // 0 holds the type and column 1 the kind.
                        for (int n4 = 0; n4 < choseScore; ++n4) {
                            if (this.lookupD(n4, 1) == 11) {
                                b = true;
                                break;
                            }
                        }
                        break;
                    case 11:
                        for (int n5 = 0; n5 < choseScore; ++n5) {
                            final int type = this.lookupD(n5, 0);
                            if (this.lookupD(n5, 1) == 2 && !Unit.isSpecial(type)) {
                                b = true;
                                break;
                            }
                        }
                        break;
                    case 12:
                        for (int n6 = 0; n6 < choseScore; ++n6) {
                            final int type = this.lookupD(n6, 0);
                            if (this.lookupD(n6, 1) == 6 && !Unit.isSpecial(type)) {
                                b = true;
                                break;
                            }
                        }
                        break;
                    case 13:
                        for (int n7 = 0; n7 < choseScore; ++n7) {
                            if (this.lookupD(n7, 0) == 10) {
                                b = true;
                                break;
                            }
                        }
                        break;
                    case 14:
                        for (int n8 = 0; n8 < choseScore; ++n8) {
                            final int type = this.lookupD(n8, 0);
                            if (this.lookupD(n8, 1) == 5 && !Unit.isSpecial(type)) {
                                b = true;
                                break;
                            }
                        }
                        break;
                    case 15:
                        for (int n9 = 0; n9 < choseScore; ++n9) {
                            if (this.lookupD(n9, 0) == 22) {
                                b = true;
                                break;
                            }
                        }
                        break;
                    case 16:
                        for (int n10 = 0; n10 < choseScore; ++n10) {
                            if (this.lookupD(n10, 0) == 18) {
                                b = true;
                                break;
                            }
                        }
                        break;
                    case 17:
                        for (int n11 = 0; n11 < choseScore; ++n11) {
                            if (this.lookupD(n11, 0) == 23) {
                                b = true;
                                break;
                            }
                        }
                        break;
                    case 18:
                        for (int n12 = 0; n12 < choseScore; ++n12) {
                            if (this.lookupD(n12, 0) == 17) {
                                b = true;
                                break;
                            }
                        }
                        break;
                    case 19:
                        for (int n13 = 0; n13 < choseScore; ++n13) {
                            if (this.lookupD(n13, 0) == 20) {
                                b = true;
                                break;
                            }
                        }
                        break;
                    case 20:
                        for (int n14 = 0; n14 < choseScore; ++n14) {
                            if (this.lookupD(n14, 0) == 24) {
                                b = true;
                                break;
                            }
                        }
                        break;
                    case 21:
                        for (int n15 = 0; n15 < choseScore; ++n15) {
                            if (this.lookupD(n15, 0) == 25) {
                                b = true;
                                break;
                            }
                        }
                        break;
                    case 24:
                        for (int n16 = 0; n16 < choseScore; ++n16) {
                            if (this.lookupD(n16, 0) == 15) {
                                b = true;
                                break;
                            }
                        }
                        break;
                    case 26:
                        for (int n17 = 0; n17 < choseScore; ++n17) {
                            if (this.lookupD(n17, 0) == 14) {
                                b = true;
                                break;
                            }
                        }
                        break;
                    case 27:
                        if (achievementId_e == 0) {
                            b = true;
                        }
                        break;
                }
                if (b) {
                    this.achievementId  = meetId;
                    this.achievementId  = this.achievementId;
                    this.addMessage(getFrameChars(131220 + this.achievementId), getFrameChars(131192 + this.achievementId),
                            null, -1, 2, this.achievementId);
                    return true;
                }
            }
        }
        return false;
    }
}
