package unnamed;

import com.samsung.util.AudioClip;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    volatile boolean running;
    private static FrameFont menuFont;
    private static short[] activeShortTable;
    private static int selectedIndex;
    private static byte[] resourceData;
    private static AudioClip[] sounds;
    private static boolean paused;
    private static char[] textBuffer;
    private static int[][][] levelData;
    private static char[][][] pageTexts;
    private static boolean ready;
    private static char[][] stringTable;
    private static char[] charBuffer;
    private static short[] shortTable;
    private static Wheel clock;
    private static Unit[] sprites;
    private static int idleTicks;
    private static int lastKey;
    private static Unit ball;
    private static boolean busy2;
    private static int cachedCell;
    private static int hitCount;
    private static int messageX;
    public static FrameFont gameScreen;
    public static FrameFont frameSprites;
    public static GameCanvas instance2;
    public static int tickCount;
    protected boolean[] unitFlags;
    protected int[] unitCounts;
    protected int score;
    protected int coins;
    protected int extraCount;
    private char[][] menuItems;
    private char[][] helpLines;
    private int left;
    private char[][] cellNames;
    private int exitCount;
    private char[][][] doorText;
    private char[][] eventNames;
    private int screenState;
    private int bubbleIndex;
    private int busy3;
    private int lifeCount;
    private int currentPage;
    private int lives;
    private int cursorRow;
    private int comboCount2;
    private int stars;
    private int right;
    private int top;
    private int achievementCount;
    private int[] achievementLog;
    private FrameFont smallFont;
    private int menuTop;
    private FrameFont bannerFont;
    private FrameFont textFont;
    private int menuSpacing;
    private char[] iconNames;
    private int markerIndex;
    private int linesPerPage;
    private int badgeIndex;
    private int cellIndex;
    private boolean bonusActive;
    private boolean dirty;
    private int angleIndex;
    private int axisIndex;
    private int anchorIndex;
    private int bottom;
    private int fallDelay;
    private int[] bulletTable;
    private long lastTime;
    private int baseIndex;
    private boolean bubbleActive;
    private int blinkTimer2;
    private int[] blinkTable;
    private int[] batchTable;
    private int[] bodyTable;
    private int beamIndex;
    private int bellCount;
    private int bigBonus;
    private int bandIndex;
    private int bucketCount;
    private int entryOffset;
    private int comboCount;
    private int crateIndex;
    private int comboTotal;
    private int creditCount;
    private int chainCount;
    private int cooldown;
    private int curveIndex;
    private int clipIndex;
    public boolean fastMode;
    public int visibleRows;
    public int cursorX;
    public int bombCount;
    public int bonusCount;
    public int entryCount;
    public int coinCount;
    public int cycleCount;
    public int bounceCount;
    public int[] choices;
    public char[][] dropText;
    public int highScoreRank;
    public int flagIndex;
    public boolean hasChanged;
    public char[] hintText;
    public char[] descText;
    public int stage;
    public int ahIndex;
    public int aiIndex;
    public int ajIndex;
    public int akIndex;
    public int anchorX;
    int bonusGold;
    char[][][] entryTexts;
    boolean changed;
    int missCount;
    boolean roundEnded;
    int maxRows;

    /**
     * Traces the ball's path for the current tilt, but only while busy3 is 0 and only when the
     * tilt changed since the last trace or busy2 forces a retrace. Otherwise idleTicks is reset so
     * a later trace starts from zero.
     */
    private void runBallPhysics(int x, int y) {
        if (busy3 == 0) {
            int tilt = Wheel.getTilt();
            if (lastKey != tilt || busy2) {
                lastKey = tilt;
                busy2 = false;
                idleTicks = 0;
                // Clearing cachedCell means no box target is remembered until the trace ends on a
                // box hit, which stores the hit cell here.
                cachedCell = -1;
                ball.setMoving(false);
                ball.setPosition(x, y);
                // The path always starts with a vertex at the launch point, type 0, so the drawn
                // route begins at the ball.
                addVertex(ball.getScreenX(), ball.getScreenY(), 0);

                // The launch speed is 30 times the fixed-point sine and cosine of the tilt. Y is
                // negated because screen Y grows downward, so the ball moves up the screen at the
                // tilt angle.
                int dx = 30 * fixedSin(tilt);
                int dy = -(30 * fixedCos(tilt));

                ball.setVelocity(dx, dy);

                ball.setAction(1);
                boolean stopped = false;

                // The loop runs until a hit stops the ball or idleTicks reaches 16. Nothing in
                // this loop changes idleTicks, so ending depends on a stopping hit or on advance()
                // changing it.
                while (!stopped && idleTicks < 16) {
                    boolean isPortalHit = false;
                    boolean isBoxHit = false;

                    ball.advance();
                    boolean bounced = false;

                    // The test runs from the position before this step (position minus velocity)
                    // across the move. On a hit, bodyTable receives the hit type in [0], the
                    // contact point in [1] and [2], and the hit object's index in [3].
                    if (ball.checkMoveHit(ball.getPosX() - dx, ball.getPosY() - dy, dx, dy,
                            10, ahIndex, aiIndex, ajIndex, akIndex, bodyTable)) {
                        // When the selected unit is in state 11, a reduced rule set below applies:
                        // walls stop the ball instead of bouncing it, and portals and kind 9 are
                        // ignored.
                        if (sprites[selectedIndex].getState2() != 11) {
                            switch (bodyTable[0]) {
                                case 1:
                                case 7:
                                    // Types 1, 2, 5 and 7 flip horizontal motion, and types 3, 6
                                    // and 8 flip vertical motion. The ball is snapped to the
                                    // contact point first so the next step starts from the wall
                                    // and not from inside it.
                                    dx = -dx;
                                    ball.setPosition(bodyTable[1], bodyTable[2]);
                                    ball.setVelocity(dx, dy);
                                    bounced = true;
                                    break;
                                case 2:
                                case 5:
                                    dx = -dx;
                                    bounced = true;
                                    ball.setPosition(bodyTable[1], bodyTable[2]);
                                    ball.setVelocity(dx, dy);
                                    break;
                                case 3:
                                case 6:
                                    dy = -dy;
                                    ball.setPosition(bodyTable[1], bodyTable[2]);
                                    ball.setVelocity(dx, dy);
                                    bounced = true;
                                    break;
                                case 4:
                                    // Type 4 ends the trace as a box hit in normal state, with no
                                    // bounce.
                                    stopped = true;
                                    ball.setPosition(bodyTable[1], bodyTable[2]);
                                    isBoxHit = true;
                                    break;
                                case 8:
                                    dy = -dy;
                                    ball.setPosition(bodyTable[1], bodyTable[2]);
                                    ball.setVelocity(dx, dy);
                                    bounced = true;
                                    break;
                                case 9:
                                    ball.setPosition(bodyTable[1], bodyTable[2]);
                                    // Type 9 is a portal. isBoxHit is also set, but the portal
                                    // branch below is taken first because it checks isPortalHit
                                    // before isBoxHit.
                                    isPortalHit = true;
                                    isBoxHit = true;
                                    break;
                                case 11:
                                    ball.setPosition(bodyTable[1], bodyTable[2]);
                                    isBoxHit = true;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (bodyTable[0]) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    stopped = true;
                                    // In state 11, walls set bounced so the contact gets a plain
                                    // vertex, and stopped so the path ends there.
                                    bounced = true;
                                    break;
                                case 11:
                                    stopped = true;
                                    isBoxHit = true;
                                    ball.setPosition(bodyTable[1], bodyTable[2]);
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (!bounced) {
                            if (!isPortalHit) {
                                if (isBoxHit) {
                                    int st2 = sprites[selectedIndex].getState2();

                                    // A box hit records the contact point, then the origin of the
                                    // cell containing it. In state 11 only the contact vertex is
                                    // added.
                                    addVertex(ball.getScreenX(), ball.getScreenY(), bodyTable[0]);
                                    getCellPosition(ball.getScreenX(), ball.getScreenY(), batchTable);
                                    getCellOrigin(batchTable[0], batchTable[1], blinkTable);
                                    if (st2 != 11) {
                                        addVertex(blinkTable[0], blinkTable[1], bodyTable[0]);
                                    }
                                    stopped = true;
                                    cachedCell = bodyTable[3];
                                    // bulletTable keeps the column and row of the cell that
                                    // stopped the ball, for use after the trace.
                                    bulletTable[0] = batchTable[0];
                                    bulletTable[1] = batchTable[1];
                                }
                            } else {
                                addVertex(ball.getScreenX(), ball.getScreenY(), 0);

                                // move the ball from the hit object to its paired object
                                int ix = bodyTable[3];
                                Unit hitObjStone = sprites[ix];
                                int ix2 = hitObjStone.pairId;
                                Actor hitObjBox = sprites[ix2];

                                ball.setPosition(hitObjStone.getPosX(), hitObjStone.getPosY());
                                addVertex(ball.getScreenX(), ball.getScreenY(), bodyTable[0]);
                                ball.setPosition(hitObjBox.getPosX(), hitObjBox.getPosY());
                                addVertex(ball.getScreenX(), ball.getScreenY(), 0);

                                // moveIndex counts portal jumps during this trace, and selectedId
                                // holds the exit object's facing until a non-portal hit clears it.
                                // Both are reset after the loop.
                                Unit.moveIndex++;
                                Unit.selectedId = hitObjBox.getFacing();
                            }
                        } else {
                            addVertex(ball.getScreenX(), ball.getScreenY(), bodyTable[0]);
                        }
                        if (!isPortalHit) {
                            Unit.selectedId = -1;
                        }
                    }
                }
                Unit.moveIndex = 0;
                Unit.selectedId = -1;
            }
        } else {
            idleTicks = 0;
        }
    }

    private boolean updateSprites() {

        boolean result = false;

        for (int i = 0; i < sprites.length; i++) {
            // Only active units in state 0 that are not category 2 or 5 are processed here.
            // Category 3 units are also skipped for the collision handling below.
            if (sprites[i].isActive() && sprites[i].getState() == 0 && sprites[i].getCategory() != 2 && sprites[i].getCategory() != 5) {

                // Units without flag 2 are resolved and their cell mark is cleared. Flagged units
                // sitting on a marked cell are queued once, and isQueued prevents queuing the same
                // unit twice.
                if (!sprites[i].hasFlag(2)) {
                    if (selectedIndex != i) {
                        if (sprites[i].getCategory() != 3) {
                            Unit sp = sprites[i];
                            boolean forceRun = false;
                            result = true;
                            // States 7 to 12 and frame count 9 push the unit back from the clock's
                            // position. Every other state only switches the unit to action 2.
                            switch (sp.getState2()) {
                                case 7:
                                case 8:
                                case 9:
                                    forceRun = true;
                                    break;
                                case 10:
                                case 11:
                                case 12:
                                    forceRun = true;
                                    break;
                                default:
                                    sp.setAction(2);
                            }

                            switch (sp.getFrameCount()) {
                                case 9:
                                    forceRun = true;
                                    break;
                            }

                            if (forceRun) {
                                sp.knockBack(clock.getPosX(), clock.getPosY());
                            }

                            onSpriteCollide(sp);
                        }
                    } else {
                        // The selected unit gets a pure downward speed of 30 in 20.12 fixed point,
                        // that is 30 << 12 = 122880.
                        sprites[selectedIndex].setVelocity(0, 30 << 12);
                        sprites[selectedIndex].setAction(1);
                    }
                    markCell(sprites[i].getFrameCol(), sprites[i].getFrameRow(), -1);

                } else if (isMarked(sprites[i].getFrameCol(), sprites[i].getFrameRow()) && !isQueued(i)) {
                    addActive(i);
                }
            }

            // Occupancy counts every active unit in state 0, including the ones skipped above.
            if (sprites[i].isActive() && sprites[i].getState() == 0) {
                incOccupancy(sprites[i].getFrameCount());
            }
        }

        // cooldown below 8 scores nothing. From 8 to 11 it adds cooldown*50 to axisIndex, so 10
        // gives 500. From 12 up it adds cooldown*100 to bigBonus, so 12 gives 1200. The same
        // amount is added to comboCount2.
        if (cooldown < 12) {
            if (cooldown >= 8) {
                axisIndex += cooldown * 50;
                comboCount2 += cooldown * 50;
            }
        } else {
            bigBonus += cooldown * 100;
            comboCount2 += cooldown * 100;
        }

        // comboCount2 is not reset here, so each call adds the whole running total to score again
        // until endRound clears it.
        score += comboCount2;

        if (cooldown + lives >= 14) {
            if (!unitFlags[3] && !bubbleActive) {
                addMessage(getFrameChars(41), getFrameChars(73), gameScreen, 0, 1, -1);
                unitFlags[3] = true;
                score += 1000;
                achievementLog[achievementCount] = 3;
                achievementCount++;
            }
        }

        if (comboCount2 > 0) {
            int bonusVal = comboCount2;
            int x = sprites[selectedIndex].getScreenX();
            int y = sprites[selectedIndex].getScreenY();

            // The text "+N" is shown at the selected unit, for example "+500". It is centred on x
            // and then clamped to the play area that starts at ahIndex and has width ajIndex.
            textBuffer = "+".concat(String.valueOf(bonusVal)).toCharArray();
            paused = true;

            int textWidth = smallFont.measureChars(textBuffer, 0, textBuffer.length);

            // keep the bonus text inside the play area
            messageX = x - textWidth / 2;
            if (messageX < instance2.ahIndex) {
                messageX = instance2.ahIndex;
            }
            if (messageX + textWidth > instance2.ahIndex + instance2.ajIndex) {
                // This shifts the text left by exactly its overflow past the right edge. Text
                // wider than the area will therefore cross the left edge again.
                messageX -= messageX + textWidth - (instance2.ahIndex + instance2.ajIndex);
            }

            startTimer(3);
            hitCount = y;
        }

        return result;
    }

    /**
     * Each achievement is granted once, guarded by its unitFlags slot, and never while
     * bubbleActive is set. Its id is appended to achievementLog, which must have room for every id
     * that can be granted.
     */
    private void checkBonusAchievements() {
        if (curveIndex > 0) {
            if (!unitFlags[2] && !bubbleActive) {
                addMessage(getFrameChars(40), getFrameChars(72), gameScreen, 0, 1, -1);
                unitFlags[2] = true;
                score += 2000;
                achievementLog[achievementCount] = 2;
                achievementCount++;
            }
        }
        if (stars > 0) {
            if (!unitFlags[6] && !bubbleActive) {
                addMessage(getFrameChars(44), getFrameChars(76), gameScreen, 0, 1, -1);
                unitFlags[6] = true;
                score += 5000;
                achievementLog[achievementCount] = 6;
                achievementCount++;
            }
        }
        if (bucketCount >= 7) {
            if (!unitFlags[0] && !bubbleActive) {
                addMessage(getFrameChars(38), getFrameChars(70), gameScreen, 0, 1, -1);
                unitFlags[0] = true;
                score += 500;
                achievementLog[achievementCount] = 0;
                achievementCount++;
            }
        }
        if (coinCount + beamIndex >= 5) {
            if (!unitFlags[5] && !bubbleActive) {
                addMessage(getFrameChars(43), getFrameChars(75), gameScreen, 0, 1, -1);
                unitFlags[5] = true;
                score += 1000;
                achievementLog[achievementCount] = 5;
                achievementCount++;
            }
        }
    }

    /**
     * endRound first checks the round-based achievements and then folds the per-round counters
     * into their running totals before zeroing them. That order matters, because the checks read
     * the values that are cleared afterwards.
     */
    public final void endRound() {
        if (comboCount >= 5) {
            if (!unitFlags[1] && !bubbleActive) {
                addMessage(getFrameChars(39), getFrameChars(71), gameScreen, 0, 1, -1);
                unitFlags[1] = true;
                score += 2500;
                achievementLog[achievementCount] = 1;
                achievementCount++;
            }
        }
        // Achievement 4 is flagged and shown but gives no points and is not added to
        // achievementLog.
        if (bandIndex + score >= 150000) {
            if (!unitFlags[4] && !bubbleActive) {
                addMessage(getFrameChars(42), getFrameChars(74), gameScreen, 0, 1, -1);
                unitFlags[4] = true;
            }
        }
        if (score >= 15000) {
            if (!unitFlags[10] && !bubbleActive) {
                addMessage(getFrameChars(48), getFrameChars(80), gameScreen, 0, 1, -1);
                unitFlags[10] = true;
                achievementLog[achievementCount] = 10;
                achievementCount++;
            }
        }
        if (roundEnded && missCount == 0) {
            if (!unitFlags[7] && !bubbleActive) {
                addMessage(getFrameChars(45), getFrameChars(77), gameScreen, 0, 1, -1);
                unitFlags[7] = true;
                achievementLog[achievementCount] = 7;
                achievementCount++;
                score += 2500;
            }
        }
        coinCount = 0;
        beamIndex = 0;
        cursorRow = 0;
        cellIndex += cooldown;
        fallDelay += lives;
        creditCount += stars;
        comboTotal += badgeIndex;
        badgeIndex = 0;
        cooldown = 0;
        comboCount2 = 0;
        stars = 0;
        bucketCount = 0;
        lives = 0;
        // Outside bonus rounds, a round without changed resets curveIndex and crateIndex and
        // extends the cycleCount streak, while a round with changed breaks the streak. Achievement
        // 14 needs a streak of 5.
        if (!bonusActive) {
            if (!changed) {
                curveIndex = 0;
                crateIndex = 0;
                cycleCount++;
            } else {
                cycleCount = 0;
            }
        }
        bonusActive = false;
        if (cycleCount >= 5) {
            if (!unitFlags[14] && !bubbleActive) {
                addMessage(getFrameChars(52), getFrameChars(84), gameScreen, 0, 1, -1);
                unitFlags[14] = true;
                achievementLog[achievementCount] = 14;
                achievementCount++;
            }
        }
        if (chainCount >= 10) {
            if (!unitFlags[12] && !bubbleActive) {
                addMessage(getFrameChars(50), getFrameChars(82), gameScreen, 0, 1, -1);
                unitFlags[12] = true;
                achievementLog[achievementCount] = 12;
                achievementCount++;
            }
        }
        changed = false;
        if (bellCount >= 3) {
            if (!unitFlags[8] && !bubbleActive) {
                addMessage(getFrameChars(46), getFrameChars(78), gameScreen, 0, 1, -1);
                unitFlags[8] = true;
                score += 1500;
                achievementLog[achievementCount] = 8;
                achievementCount++;
            }
        }
        bellCount = 0;
        if (bounceCount >= 4) {
            if (!unitFlags[11] && !bubbleActive) {
                addMessage(getFrameChars(49), getFrameChars(81), gameScreen, 0, 1, -1);
                unitFlags[11] = true;
                score += 2500;
                achievementLog[achievementCount] = 11;
                achievementCount++;
            }
        }
    }

    public final void layoutResults(boolean showLevel) {
        if (showLevel) {
            // A level result other than 1, 3 or 4 pays 500 per row in maxRows, so 4 rows give
            // 2000. Results 1, 3 and 4 zero maxRows, so its summary line shows 0.
            int levelResult = lookupAt(angleIndex, 2);
            if (levelResult != 1 && levelResult != 3 && levelResult != 4) {
                anchorIndex = maxRows * 500;
                score += anchorIndex;
            } else {
                maxRows = 0;
            }
            switch (getSelectedLevel()) {
                case 13:
                    score += 2500;
                    break;
                case 14:
                    score += 10000;
                    break;
                case 15:
                    score += 4500;
                    break;
                case 16:
                    score += 7000;
                    break;
                default:
                    break;
            }
        }
        if (showLevel && dirty && bonusGold == 0) {
            int levelResult = lookupAt(angleIndex, 2);
            if (levelResult == 1 || levelResult == 3) {
                if (!unitFlags[13] && !bubbleActive) {
                    addMessage(getFrameChars(51), getFrameChars(83), gameScreen, 0, 1, -1);
                    unitFlags[13] = true;
                    achievementLog[achievementCount] = 13;
                    achievementCount++;
                    score += 5000;
                }
            }
        }
        // The best score for the level is stored only outside bubble mode and only when this score
        // beats it.
        if (!bubbleActive && score > unitCounts[angleIndex]) {
            unitCounts[angleIndex] = score;
            recalcTotal();
        }
        entryOffset = 0;
        entryCount = 0;
        visibleRows = 0;
        cursorX = 0;
        bombCount = 0;
        bonusCount = 0;
        entryTexts = new char[10][][];
        cellNames = new char[10][];
        int lineGap = smallFont.getCellWidth() / 2;
        left = 2;
        right = 238;
        top = 2 + bannerFont.getCellWidth();
        bottom = 318 - bannerFont.getCellWidth();
        // textHeight is the space between the banners minus one small-font line with half-line gap
        // and one text line. Lines of wrapped heading text are then subtracted to leave vLen for
        // the entry rows.
        int textHeight = bottom - top - (smallFont.getCellWidth() + lineGap) - (textFont.getCellWidth() + 2);
        // The labels wrap to the screen width of 240 minus the width of a seven-digit sample value
        // and 2-pixel margins on both sides, so the score figures fit beside them.
        int fontWidth = 240 - textFont.measureString(" 9999999", 0, " 9999999".length()) - 2 - 2;

        int pgNum = 2;
        // Bubble mode shows only the score heading, so both arrays hold one entry instead of two.
        if (bubbleActive) {
            pgNum = 1;
        }

        doorText = new char[pgNum][][];

        int pgTxtNum = 2;
        if (bubbleActive) {
            pgTxtNum = 1;
        }
        eventNames = new char[pgTxtNum][];

        doorText[0] = wrapText(textFont, getFrameChars(131317), fontWidth);
        eventNames[0] = Integer.toString(score).toCharArray();
        int vLen = textHeight - (2 + textFont.getCellWidth()) * doorText[0].length;

        if (!bubbleActive) {
            doorText[1] = wrapText(textFont, getFrameChars(131318), fontWidth);
            eventNames[1] = Integer.toString(coins).toCharArray();
            vLen -= (2 + textFont.getCellWidth()) * doorText[1].length;
        }

        visibleRows = vLen / (textFont.getCellWidth() + 2);

        // Entry values are right-aligned to start where a " 99x999" sample would fit, 4 pixels
        // from the edge.
        int rtStart = 240 - textFont.measureString(" 99x999", 0, " 99x999".length()) - 4;

        addEntry(-1, 131320, rtStart, 50, fallDelay);
        addEntry(-1, 131328, rtStart, 500, maxRows);
        // An entry with -1 throughout appears to act as a spacer row.
        addEntry(-1, -1, rtStart, -1, -1);

        if (creditCount > 0) {
            addEntry(-1, 131319, rtStart, 100, creditCount);
        }
        if (comboTotal > 0) {
            addEntry(-1, 131321, rtStart, 200, comboTotal);
        }
        if (blinkTimer2 > 0) {
            addEntry(-1, 131322, rtStart, blinkTimer2, -1);
        }

        // more entries than fit on screen
        fastMode = entryCount > visibleRows;
        visibleRows = !fastMode ? entryCount : visibleRows;
    }

    public final void setScreenState(int screenState) {
        this.screenState = screenState;
        switch (this.screenState) {
            case 1: {
                currentPage = 0;
                if (stage != 0 && stage != 45) {
                    menuTop = 189;
                    // Regular stages take their pages from levelData. Stage 0 and stage 45 use a
                    // single wrapped text instead, paged by linesPerPage. baseIndex is the last
                    // page index, so 25 lines at 10 per page gives 2.
                    char[] iDesc = getFrameChars(levelData[stage][currentPage][1]);
                    menuItems = wrapText(textFont, iDesc, menuTop - 20);
                } else {
                    menuSpacing = 10;
                    lifeCount = 10 + frameSprites.getFrameHeight(10) / 2;
                    exitCount = 220;
                    markerIndex = 270;
                    int pageHeight = markerIndex - 20;
                    char[] iDesc = null;
                    if (stage != 0) {
                        if (stage == 45) {
                            iDesc = getFrameChars(131316);
                        }
                    } else {
                        iDesc = getFrameChars(131248);
                    }
                    // iDesc is only set for stage 0 or 45, which is the only way this branch is
                    // reached.
                    menuItems = wrapText(textFont, iDesc, exitCount - 20);
                    linesPerPage = pageHeight / (textFont.getCellWidth() + 2);
                    baseIndex = (menuItems.length - 1) / linesPerPage;
                }
                hintText = getFrameChars(7);
                int lastPage = (stage != 0 && stage != 45) ? levelData[stage].length - 1 : baseIndex;
                // The "next" hint appears only when there is more than one page.
                descText = 0 != lastPage ? getFrameChars(20) : null;
                syncTitles();
                return;
            }

            case 2:
                hintText = null;
                descText = getFrameChars(11);
                syncTitles();
                return;

            case 3:
                hintText = getFrameChars(7);
                descText = stage < 45 ? getFrameChars(16) : null;
                syncTitles();
                return;

            case 4:
                hintText = getFrameChars(7);
                descText = getFrameChars(16);
                syncTitles();
                break;

            case 5:
                hintText = getFrameChars(7);
                descText = null;

                syncTitles();

                if (!bubbleActive) {
                    char name[] = iconNames;
                    int value = coins;

                    // An empty or null player name is replaced with "DEFAULT" before it is
                    // entered.
                    if (name == null || name.length == 0) {
                        name = "DEFAULT".toCharArray();
                    }

                    int[] scores = choices;
                    char[][] names = dropText;

                    int pos = -1;

                    // The table is kept in descending order, so the first slot the score reaches
                    // or ties is its rank, and ties go above older entries. With no qualifying
                    // slot, pos stays -1 and nothing is written.
                    for (int i = 0; i < scores.length; i++) {
                        if (value >= scores[i]) {
                            pos = i;
                            break;
                        }
                    }

                    int cursorState;
                    if (pos != -1) {
                        cursorState = flagIndex;
                        if (cursorState == -1) {
                            // A flagIndex of -1 places the new entry in the last slot. Otherwise
                            // it overwrites the slot it already holds, then swaps upward to pos.
                            cursorState = names.length - 1;
                        }

                        names[cursorState] = name;
                        scores[cursorState] = value;

                        // bubble the new entry up to its rank
                        if (cursorState > pos) {
                            for (; cursorState > pos; cursorState--) {
                                int previous = cursorState - 1;

                                char tmp[] = names[cursorState];
                                names[cursorState] = names[previous];
                                names[previous] = tmp;

                                int tmv = scores[cursorState];
                                scores[cursorState] = scores[previous];
                                scores[previous] = tmv;
                            }
                            cursorState = pos;
                            flagIndex = pos;
                        }
                    } else {
                        cursorState = pos;
                        flagIndex = pos;
                    }

                    highScoreRank = cursorState;

                    // The table is saved only when the score ranked.
                    if (highScoreRank != -1) {
                        saveGame(-1);
                        return;
                    }
                }
                break;

            case 7: {
                hasChanged = true;
                menuSpacing = 10;
                lifeCount = 10 + frameSprites.getFrameHeight(10) / 2;
                exitCount = 220;
                markerIndex = 270;
                int pageHeight = markerIndex - 20;
                char[] iDesc = getFrameChars(69);
                menuItems = wrapText(textFont, iDesc, exitCount - 20);
                linesPerPage = pageHeight / (textFont.getCellWidth() + 2);
                baseIndex = (menuItems.length - 1) / linesPerPage;
                hintText = getFrameChars(7);
                syncTitles();
                return;
            }

            default:
                break;
        }
    }
}
