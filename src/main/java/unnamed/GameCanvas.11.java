package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    volatile boolean running;
    public static final char[][] strings;
    protected static FrameFont lineSprite;
    protected static FrameFont hudSprite;
    protected static Animation hudAnimation;
    private static FrameFont speakerSprite;
    private static short[] menuData;
    private static int selectedUnit;
    private static boolean showMessage;
    private static char[] messageText;
    private static int[][][] tutorialSteps;
    private static boolean enabled;
    private static TextBlock[] popups;
    private static char[][] textLines;
    private static char[] textBuffer;
    private static short[] layoutData;
    private static Wheel wheel;
    private static Unit[] units;
    private static int popupTimer;
    private static int popupIndex;
    private static int targetUnit;
    private static int messageY;
    private static int messageX;
    public static FrameFont scrollArrows;
    public static FrameFont frameSprite;
    public static FrameFont[] portraits;
    public static FrameFont backgroundSprite;
    protected int score;
    private boolean countdownHidden;
    private char[][] tutorialLines;
    private char[][] debugLines;
    private int labelX;
    private char[][] valueTexts;
    private char[][][] optionLines;
    private int ropeSegments;
    private char[][] optionTitles;
    private int subState;
    private int animationTimer;
    private int tutorialStep;
    private FrameFont debugFont;
    private int attempts;
    private int ropeOffset;
    private int topMargin;
    private int hudY;
    private int valueX;
    private int listTop;
    private FrameFont titleFont;
    private FrameFont numberFont;
    private FrameFont headerFont;
    private FrameFont textFont;
    private Image splashImage;
    private int optionsBottom;
    private int lockCount;
    private int shotCount;
    private boolean clipBelowTop;
    private int secondUnit;
    private boolean singleOption;
    private int transitionTimer;
    private int[] pointBuffer;
    private int[] tileCells;
    private int[] tileFrames;
    private boolean groupVisible;
    private int counter;
    public boolean scrollable;
    public int visibleRows;
    public int firstGroup;
    public int firstRow;
    public int scrollOffset;
    public int totalRows;
    public SpriteList spriteList;
    public int boardMode;
    public int tutorialId;
    public int boardX;
    public int boardY;
    public int boardWidth;
    public int boardHeight;
    public boolean forceTarget;
    public int[] groupUnits;
    public int groupSize;
    int bonusPoints;
    int heldUnit;
    char[][][] rowTexts;

    public final synchronized void paint(Graphics canvas) {
        int bb = getSlot();
        switch (bb) {
            case 1:
            case 2:
            case 3:
            case 8:
            case 9:
            case 10:
            case 11:
                {
                    // Loading screen with progress bar
                    if (bb == 1) {
                        // The splash screen clears to white and centres the splash image (anchor
                        // 3), if one is loaded, at the screen midpoint 120,160.
                        canvas.setColor(16777215);
                        canvas.fillRect(0, 0, 240, 320);
                        if (splashImage != null) {
                            canvas.drawImage(splashImage, 120, 160, 3);
                        }
                    } else {
                        canvas.setColor(32959);
                        canvas.fillRect(0, 0, 240, 320);
                    }
                    int b1 = getAverageWeight();
                    // -4096 from getAverageWeight means no progress is known, so neither the
                    // caption nor the bar is drawn.
                    if (b1 != -4096) {
                        // The caption is drawn on the coloured loading screens, never on the
                        // splash screen (slot 1).
                        if (bb != 1 && hasImage(0)) {
                            char[] text = getFrameChars(0);
                            canvas.setColor(0);
                            titleFont.drawChars(canvas, text, 0,
                                    text.length, 120 -
                                    titleFont.measureChars(text, 0, text.length) /
                                    2, 272 - titleFont.getCellWidth(), 20);
                        }
                        canvas.setColor(0);
                        // The bar outline spans 168 pixels, and the fill starts two pixels inside
                        // it at x 38.
                        canvas.drawRect(36, 273, 168, 12);
                        canvas.setColor(11206665);
                        canvas.fillRect(38, 275,
                                fixedMultiply(675840, b1) >> 12, 9);
                    }
                    break;
                }
            case 4:
            case 6:
                paintChildren(menuData, 0, canvas);
                drawLayers(canvas);
                break;
            case 7:
                switch (subState) {
                    case 1:
                    case 7:
                        paintBackdrop(canvas);
                        if (tutorialId != 0) {
                            // Tutorial id 45 is not drawn as a bubble; it falls through to the
                            // paged view, like id 0.
                            if (tutorialId != 45) {
                                // Tutorial bubble placed in one of the four screen corners
                                int i = tutorialSteps[tutorialId][tutorialStep][0];
                                speakerSprite = portraits[lookupC(i, 2)];
                                int j = tutorialSteps[tutorialId][tutorialStep][2];
                                int X = 0;
                                int Y = 0;
                                switch (j) {
                                    case 0:
                                        X = 30;
                                        Y = 30;
                                        break;
                                    case 1:
                                        Y = 30;
                                        X = 210;
                                        break;
                                    case 2:
                                        Y = 260;
                                        X = 30;
                                        break;
                                    case 3:
                                        Y = 260;
                                        X = 210;
                                        break;
                                    default:
                                        break;
                                }
                                // The box height is one text row plus 2 pixels of spacing per
                                // line, minus the spacing after the last line. For example, 3
                                // lines at cell 10 give 3*12-2 = 34.
                                int boxHeight = (textFont.getCellWidth() + 2)
                                        * tutorialLines.length - 2;
                                int boxY;
                                int boxCenter;
                                // Top-corner bubbles start at y 20. Bottom-corner bubbles end at
                                // the portrait's y, so they grow upward from it.
                                if (j == 1 || j == 0) {
                                    boxY = 20;
                                    boxCenter = boxY + (boxHeight / 2);
                                } else {
                                    boxY = Y - boxHeight;
                                    boxCenter = boxY + (boxHeight / 2);
                                }
                                int frameHeight = frameSprite.getFrameHeight(10) + boxHeight;
                                // The frame starts half a top-border frame above the text, so the
                                // border straddles the first text row.
                                int frameTop = boxY - frameSprite.getFrameHeight(10) / 2;
                                frameSprite.drawFrame(canvas, 6, -1, 10, frameTop);
                                frameSprite.drawFrame(canvas, 7, -1, 230, frameTop);
                                frameSprite.drawFrame(canvas, 8, -1, 10, frameTop + frameHeight);
                                frameSprite.drawFrame(canvas, 9, -1, 230, frameTop + frameHeight);
                                int iX = 10 + frameSprite.getFrameWidth(12);
                                int vY = 220 - frameSprite.getFrameWidth(13)
                                        - frameSprite.getFrameWidth(12);
                                int vXloc = iX;
                                // Each edge loop overshoots with whole tiles, so the clip trims
                                // the last tile to the span between the corner pieces.
                                canvas.setClip(iX, 0, vY, 320);
                                for (; vXloc < iX + vY;
                                vXloc += frameSprite.getFrameWidth(10)) {
                                    frameSprite.drawFrame(canvas, 10, -1, vXloc, frameTop);
                                    frameSprite.drawFrame(canvas, 11, -1, vXloc,
                                            frameTop + frameHeight);
                                }
                                int vYloc = frameTop + frameSprite.getFrameHeight(10);
                                int mYloc = vYloc;
                                int mY = frameHeight - frameSprite.getFrameHeight(10)
                                        - frameSprite.getFrameHeight(11);
                                canvas.setClip(0, vYloc, 240, mY);
                                for (; mYloc < vYloc + mY;
                                mYloc += frameSprite.getFrameHeight(12)) {
                                    frameSprite.drawFrame(canvas, 12, -1, 10, mYloc);
                                    frameSprite.drawFrame(canvas, 13, -1, 230, mYloc);
                                }
                                int hXloc = iX;
                                canvas.setClip(iX, vYloc, vY, mY);
                                for (; hXloc < iX + vY;
                                hXloc += frameSprite.getFrameWidth(14)) {
                                    for (int hYloc = vYloc; hYloc
                                                < vYloc + mY;
                                    hYloc += frameSprite.getFrameHeight(14)) {
                                        frameSprite.drawFrame(canvas, 14, -1,
                                        hXloc, hYloc);
                                    }
                                }
                                // The clip must be reset before the portrait and text are drawn,
                                // or they would be cut to the fill area.
                                canvas.setClip(0, 0, 240, 320);
                                speakerSprite.drawFrame(canvas, 0, -1, X, boxCenter);
                                // With a left-side portrait (codes 0 and 2) the text is centred at
                                // x 140, otherwise at x 100, so it sits beside the portrait.
                                if (j == 0 || j == 2) {
                                    drawLines(canvas, tutorialLines, 0,
                                            tutorialLines.length, textFont, 140, boxY,
                                            2, 1);
                                } else {
                                    drawLines(canvas, tutorialLines, 0,
                                            tutorialLines.length, textFont, 100, boxY,
                                            2, 1);
                                }
                            } else {
                                paintPages(canvas);
                            }
                        } else {
                            paintPages(canvas);
                        }
                        drawLayers(canvas);
                        break;
                    case 2:
                        drawGameView(canvas);
                        drawLayers(canvas);
                        break;
                    case 3:
                        drawDialog(canvas, true);
                        break;
                    case 4:
                        drawDialog(canvas, false);
                        break;
                    case 5:
                        {
                            paintBackdrop(canvas);
                            drawCenteredRect(canvas, 0, headerFont.getCellWidth(), 240,
                                    320 - (2 * headerFont.getCellWidth()), 0);
                            int saveY = titleFont.getCellWidth() / 2;
                            int YOffset = listTop;
                            char[] caption = getFrameChars(131330);
                            titleFont.drawChars(canvas, caption, 0,
                                    caption.length, 120, YOffset, 1);
                            YOffset += titleFont.getCellWidth() + saveY;
                            // The up arrow is shown only when rows are scrolled off the top. The
                            // down arrow below is shown only when rows remain past the last
                            // visible one.
                            if (scrollable && scrollOffset > 0) {
                                scrollArrows.drawFrame(canvas, 0, -1, 120, YOffset - 2);
                            }
                            int startIndex = firstGroup;
                            int branchIndex = firstRow;
                            // rowTexts is indexed by group and then by wrapped line. firstGroup
                            // and firstRow give the top visible line, and a group's value text is
                            // drawn only on its last line. A null group takes up a blank row slot.
                            for (int m = 0; m < visibleRows; m++) {
                                if (rowTexts[startIndex] != null) {
                                    char[] text = rowTexts[startIndex]
                                            [branchIndex];
                                    textFont.drawChars(canvas, text, 0, text.length,
                                            labelX, YOffset, 4);
                                    if (branchIndex == rowTexts[startIndex].length - 1) {
                                        textFont.drawChars(canvas,
                                                valueTexts[startIndex], 0,
                                                valueTexts[startIndex].length,
                                                valueX, YOffset, 8);
                                    }
                                    branchIndex++;
                                    if (branchIndex >= rowTexts[startIndex].length) {
                                        branchIndex = 0;
                                        startIndex++;
                                    }
                                } else {
                                    startIndex++;
                                }
                                YOffset += textFont.getCellWidth() + 2;
                            }
                            if (scrollable && scrollOffset + visibleRows < totalRows) {
                                scrollArrows.drawFrame(canvas, 1, -1, 120, YOffset);
                            }
                            int optionsY;
                            // The options are stacked upward from optionsBottom. Entry 1 goes
                            // lowest, unless there is only one option, and entry 0 sits just above
                            // it.
                            if (!singleOption) {
                                int secondY = optionsBottom - optionLines[1].length
                                        * (textFont.getCellWidth() + 2);
                                drawEntry(canvas, optionLines[1], optionTitles[1], secondY, 2);
                                optionsY = secondY - optionLines[0].length
                                        * (textFont.getCellWidth() + 2);
                            } else {
                                optionsY = optionsBottom - optionLines[0].length
                                        * (textFont.getCellWidth() + 2);
                            }
                            drawEntry(canvas, optionLines[0], optionTitles[0], optionsY, 2);
                            drawLayers(canvas);
                            break;
                        }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Debug text overlay in the top-left corner
        if (debugLines[0] != null
                || debugLines[2] != null && debugFont != null) {
            int H = 0;
            canvas.setClip(0, 0, 240, 320);
            int nextY = debugFont.getCellWidth() + 1;
            int TY = 0;
            for (; H < 3; H++) {
                char[] text = debugLines[H];
                if (text == null) {
                    TY += nextY;
                } else {
                    int hintWidth = debugFont
                            .measureChars(text, 0, text.length);
                    canvas.setColor(16711935);
                    canvas.fillRect(0, TY, hintWidth, nextY);
                    canvas.setColor(0);
                    debugFont.drawChars(canvas, text, 0, text.length, 0, TY, 20);
                    TY += nextY;
                }
            }
        }
    }

    public final void drawGameView(Graphics canvas) {
        paintBackdrop(canvas);
        switch (boardMode) {
            case 0:
            case 2:
                {
                    int oldX = canvas.getClipX();
                    int oldY = canvas.getClipY();
                    int oldWidth = canvas.getClipWidth();
                    int oldHeight = canvas.getClipHeight();
                    // Clipping to the board keeps the tall background frame from spilling outside
                    // the board rectangle. The previous clip is restored afterwards.
                    canvas.setClip(boardX, boardY,
                            boardWidth, boardHeight);
                    backgroundSprite.drawFrame(canvas, 0, -1,
                            boardX, 221
                            + topMargin + 10);
                    canvas.setClip(oldX, oldY, oldWidth, oldHeight);
                    break;
                }
            case 1:
                // tileCells encodes each cell as row*11+column and ends at the first -1. For
                // example, 25 is column 3 of row 2.
                for (int i = 0; i < tileCells.length; i++) {
                    if (tileCells[i] == -1) {
                        break;
                    }
                    int num = tileCells[i] % 11;
                    int y = tileCells[i] / 11;
                    backgroundSprite.drawFrame(canvas, tileFrames[i],
                            -1, X(num, y),
                            Y(y));
                }
                break;
            default:
                break;
        }
        // Draw order sets layering. Category 2 goes under the path and targeting, then the
        // ordinary units, then states 2 and 9, then category 5. The selected and second units are
        // skipped here so they can be drawn above the HUD or below it, depending on state 6.
        for (int i = 0; i < 120; i++) {
            if (units[i].getCategory() == 2) {
                units[i].draw(canvas);
            }
        }

        // The aiming path and targeting are hidden while any animation or transition timer runs.
        // When the wheel mode is not 0, targeting is drawn later, above the units.
        if (animationTimer == 0 && transitionTimer == 0
                && Wheel.getMode() == 0) {
            drawPath(canvas, shotCount > 0);
        }
        if (Wheel.getMode() == 0 && animationTimer == 0 && transitionTimer == 0) {
            drawTargeting(canvas);
        }
        if (!clipBelowTop) {
            canvas.setClip(0, 0, 240, 320);
        } else {
            canvas.setClip(0, topMargin, 240, 320 - topMargin);
        }

        for (int i = 0; i < 120; i++) {
            int cat = units[i].getCategory();
            int state = units[i].getState();
            if (units[i].isActive() && cat != 2 && cat != 3
                    && cat != 5
                    && state != 7
                    && state != 2
                    && state != 9
                    && state != 15
                    && i != selectedUnit && i != secondUnit) {
                units[i].draw(canvas);
            }
        }

        for (int i = 0; i < 120; i++) {
            int state = units[i].getState();
            if (units[i].isActive() && i != selectedUnit && i != secondUnit
                    && (state == 2
                            || state == 9)) {
                units[i].draw(canvas);
            }
        }

        for (int i = 0; i < 120; i++) {
            if (units[i].getCategory() == 5) {
                units[i].draw(canvas);
            }
        }

        // The matching unit of the group is drawn last, on top of the others
        if (groupVisible) {
            switch (units[groupUnits[0]].getFrameCount()) {
                case 13:
                    int noSmall = -1;
                    for (int i = 0; i < groupSize; i++) {
                        int state = units[groupUnits[i]].getState2();
                        if (state != 0
                                && state != 1 && state != 2
                                && state != 3 && state != 4) {
                            units[groupUnits[i]].draw(canvas);
                        } else {
                            noSmall = i;
                        }
                    }
                    if (noSmall != -1) {
                        units[groupUnits[noSmall]].draw(canvas);
                    }
                    break;
                case 14:
                    int noBig = -1;
                    for (int i = 0; i < groupSize; i++) {
                        int state = units[groupUnits[i]].getState2();
                        if (state != 6
                                && state != 7 && state != 8
                                && state != 9 && state != 10
                                && state != 11 && state != 12) {
                            units[groupUnits[i]].draw(canvas);
                        } else {
                            noBig = i;
                        }
                    }
                    if (noBig != -1) {
                        units[groupUnits[noBig]].draw(canvas);
                    }
                    break;
                case 15:
                    int noPoison = -1;
                    for (int i = 0; i < groupSize; i++) {
                        int state2 = units[groupUnits[i]].getState2();
                        if (state2 != 0
                                && state2 != 1 && state2 != 2) {
                            units[groupUnits[i]].draw(canvas);
                        } else {
                            noPoison = i;
                        }
                    }
                    if (noPoison != -1) {
                        units[groupUnits[noPoison]].draw(canvas);
                    }
                    break;
                // For frame count 16, units with state2 above 15 are not drawn at all.
                case 16:
                    for (int i = 0; i < groupSize; i++) {
                        Unit bearItem = units[groupUnits[i]];
                        if (bearItem.getState2() <= 15) {
                            bearItem.draw(canvas);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        if ((boardMode == 0 || boardMode == 2)
                && !groupVisible) {
            canvas.setClip(boardX,
                    topMargin, boardWidth, boardHeight);
            int spacing = lineSprite.getFrameHeight(0);
            // The rope hangs from the top margin, 17 pixels per segment, less ropeOffset. Tiles
            // are stacked upward from its end, and one extra tile covers the gap left by the loop;
            // the board clip hides any overshoot. For example, 3 segments and offset 5 with margin
            // 20 put the end at 66.
            int adder = topMargin + ropeSegments * 17 - ropeOffset;
            int tY;
            for (tY = 0; tY <= adder - topMargin; tY += spacing) {
                lineSprite.drawFrame(canvas, 0, -1, 120,
                        adder - tY);
            }
            lineSprite.drawFrame(canvas, 0, -1, 120,
                    adder - tY);
            lineSprite.drawFrame(canvas, 1, -1, 120, adder);
        }

        if (Wheel.getMode() != 0
                && animationTimer == 0 && transitionTimer == 0) {
            drawTargeting(canvas);
        }

        boolean flash = false;
        if (shotCount > 0) {
            flash = true;
        }
        if (forceTarget || Wheel.getMode() != 0) {
            flash = true;
        }
        // The white ring around the target shows only while aiming, shooting or forced targeting,
        // when the selected unit's state2 is 12 and a target exists.
        if (flash && units[selectedUnit].getState2() == 12
                && targetUnit != -1) {
            int pX = units[targetUnit].getScreenX() - 10;
            int pY = units[targetUnit].getScreenY() - 10;
            canvas.setColor(16777215);
            canvas.drawArc(pX, pY, 21, 21, 0, 360);
        }

        canvas.setClip(0, 0, 240, 320);
        if (units[selectedUnit].getState() != 6) {
            drawSprite(canvas, selectedUnit);
        }
        if (secondUnit != -1
                && units[secondUnit].getState() != 6) {
            drawSprite(canvas, secondUnit);
        }
        canvas.setClip(0, 0, 240, 320);

        FrameFont numberFont = this.numberFont;
        FrameFont textFont = this.textFont;
        int tw = numberFont.getCellWidth();
        int sX = wheel.getScreenX();
        int sY = this.hudY;

        if (boardMode != 2) {
            hudSprite.drawFrame(canvas, 3, -1, sX, sY);
        } else {
            hudSprite.drawFrame(canvas, 2, -1, sX, sY);
        }

        String timerString = Integer.toString(score);
        int timerWid = numberFont.measureString(timerString, 0,
                timerString.length());
        // findCharInfo fills pointBuffer with the anchor point that HUD frame 3 stores for the
        // given id. Every HUD number is centred on such a point.
        hudSprite.findCharInfo(pointBuffer, 3, 21);
        numberFont.drawString(canvas, timerString,
                sX + pointBuffer[0] - timerWid / 2,
                sY + pointBuffer[1] - (tw / 2), 0);

        // A positive lockCount replaces the shot counter with the lock frame and count. With no
        // shots left, frame 4 is shown with no number.
        if (lockCount <= 0) {
            if (shotCount > 0) {
                hudSprite.drawFrame(canvas, 5, -1, sX, sY);
                String plString = Integer.toString(shotCount);
                int plWid = textFont.measureString(plString, 0,
                        plString.length()) / 2;
                hudSprite.findCharInfo(pointBuffer, 3, 19);
                textFont.drawString(canvas, plString,
                        sX + pointBuffer[0] - plWid,
                        sY + pointBuffer[1] - (tw / 2), 0);
            } else {
                hudSprite.drawFrame(canvas, 4, -1, sX, sY);
            }
        } else {
            hudSprite.drawFrame(canvas, 6, -1, sX, sY);
            hudSprite.findCharInfo(pointBuffer, 3, 19);
            String clString = Integer.toString(lockCount);
            int clWid = textFont.measureString(clString, 0,
                    clString.length()) / 2;
            textFont.drawString(canvas, clString,
                    sX + pointBuffer[0] - clWid,
                    sY + pointBuffer[1] - (tw / 2), 0);
        }

        if (heldUnit != -1) {
            hudSprite.findCharInfo(pointBuffer, 3, 24);
            // The held unit is moved to the HUD slot anchor each frame before it is drawn.
            units[heldUnit].setCell(sX +
                    pointBuffer[0], sY + pointBuffer[1]);
            units[heldUnit].draw(canvas);
        }

        if (boardMode != 2) {
            // Negative bonusPoints hides the bonus label.
            if (bonusPoints >= 0) {
                canvas.setClip(0, 0, 240, 320);
                String tcString = "+" + Integer.toString(bonusPoints);
                int tcWid = numberFont.measureString(tcString, 0,
                        tcString.length()) / 2;
                hudSprite.findCharInfo(pointBuffer, 3, 22);
                numberFont.drawString(canvas, tcString,
                        sX + pointBuffer[0] - tcWid,
                        sY + pointBuffer[1] - (tw / 2), 0);
            }
        } else {
            if (!countdownHidden) {
                canvas.setClip(0, 0, 240, 320);
                // In board mode 2 the HUD shows the attempts left out of 3, anchored in frame 2,
                // not frame 3.
                String hintString = Integer.toString(3 - attempts);
                int hintWid = numberFont.measureString(hintString, 0,
                        hintString.length()) / 2;
                hudSprite.findCharInfo(pointBuffer, 2, 23);
                numberFont.drawString(canvas, hintString,
                        sX + pointBuffer[0] - hintWid,
                        sY + pointBuffer[1] - (tw / 2), 0);
            }
        }

        hudAnimation.draw(canvas, wheel.getScreenX(), wheel.getScreenY() + 15);
        for (int i = 0; i < 120; i++) {
            int state = units[i].getState();
            if (units[i].isActive() && state == 15) {
                units[i].draw(canvas);
            }
        }

        // Units in state 6 are drawn after the HUD, so they appear above it.
        if (units[selectedUnit].getState() == 6) {
            drawSprite(canvas, selectedUnit);
        }
        if (secondUnit != -1 && units[secondUnit].getState() == 6) {
            drawSprite(canvas, secondUnit);
        }

        wheel.draw(canvas);

        canvas.setClip(0, 0, 240, 320);
        if (showMessage && messageText != null) {
            titleFont.drawChars(canvas, messageText, 0,
                    messageText.length, messageX, messageY, 0);
        }

        if (popupTimer != 0) {
            // The popup layout is chosen by lineHeight. Type 0 is bare text centred near
            // mid-screen. Type 1 shows a caption, then the icon, then the wrapped text. Type 2
            // shows the text first and puts the icon last. Both boxed types are sized by
            // measureItem and are kind.count+4 wide.
            switch (popups[popupIndex].lineHeight) {
                case 0:
                    {
                        TextBlock kind = popups[popupIndex];
                        int centerText = 160
                                - this.textFont.getCellWidth() / 2;
                        drawLines(canvas, kind.wrappedLines, 0,
                                kind.wrappedLines.length, this.textFont,
                                120, centerText, 0, 1);
                        break;
                    }
                case 1:
                    {
                        TextBlock kind = popups[popupIndex];
                        int saveY = titleFont.getCellWidth() / 2;
                        int popupHeight = measureItem(kind);
                        drawCenteredRect(canvas, 120, 160,
                                kind.count + 4, popupHeight, 3);
                        char[] caption = getFrameChars(85);
                        int YOffset = 160
                                - popupHeight / 2 + 2;
                        this.textFont.drawChars(canvas, caption, 0, caption.length, 120,
                                YOffset, 1);
                        YOffset += this.textFont.getCellWidth() + saveY;
                        if (kind.font != null) {
                            kind.font.drawFrame(canvas, kind.offset,
                                    -1, 120,
                                    YOffset);
                            YOffset += kind.font.getFrameHeight(
                                    kind.offset)
                                    + saveY;
                        }
                        if (kind.wrappedLines != null) {
                            YOffset += drawLines(canvas,
                                    kind.wrappedLines, 0,
                                    kind.wrappedLines.length, titleFont,
                                    120, YOffset, 2, 1) + saveY;
                        }
                        if (kind.lines != null) {
                            drawLines(canvas, kind.lines, 0,
                                    kind.lines.length, this.textFont, 120,
                                    YOffset, 2, 1);
                        }
                        break;
                    }
                case 2:
                    {
                        TextBlock kind = popups[popupIndex];
                        int saveY = titleFont.getCellWidth() / 2;
                        int popupHeight = measureItem(kind);
                        int YOffset = 160
                                - popupHeight / 2 + 2;
                        drawCenteredRect(canvas, 120, 160,
                                kind.count + 4, popupHeight, 3);
                        if (kind.wrappedLines != null) {
                            YOffset += drawLines(canvas,
                                    kind.wrappedLines, 0,
                                    kind.wrappedLines.length, titleFont,
                                    120, YOffset, 2, 1) + saveY;
                        }
                        if (kind.lines != null) {
                            YOffset += drawLines(canvas, kind.lines, 0,
                                    kind.lines.length, this.textFont, 120,
                                    YOffset, 2, 1) + saveY;
                        }
                        if (kind.font != null) {
                            int fontTop = YOffset
                                    + kind.font.getFrameHeight(kind.offset);
                            kind.font.drawFrame(canvas, kind.offset,
                                    -1, 120, fontTop - kind.font.getFrameHeight(kind.offset) / 2);
                        }
                        break;
                    }
                default:
                    break;
            }
        }

        // The sprite list is painted last, so it covers everything, including popups.
        spriteList.paint(canvas);
    }

}
