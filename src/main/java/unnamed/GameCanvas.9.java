package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Phase changes, script command rendering, and the drawing of the wheel path and the aiming trajectory.
public final class GameCanvas extends Canvas implements Runnable {
    volatile boolean running;
    public static final char[][] textTable;
    public static final int[] indexTable;
    public static final int[] valueTable;
    private static FrameFont menuFontSprite;
    private static int screenState;
    private static byte[] dataTableA;
    private static boolean slowMode;
    private static char[] textBuffer;
    private static char[][][] dialogLines;
    private static boolean initialized;
    private static char[][] keyLabels;
    private static char[][] digitLabels;
    private static char[] charBuffer;
    private static short[] dataBuffer2;
    private static Wheel inputState;
    private static FrameFont cursorView;
    private static Unit[] units;
    private static short[] pathPoints;
    private static int pendingValue;
    private static Unit ball;
    private static int cachedCell;
    private static int menuState;
    public static FrameFont ribbonSprite;
    public static FrameFont[] mapSprites;
    public static FrameFont activeFont;
    static byte[] resourceData;
    protected boolean[] unitFlags;
    protected int scoreHigh;
    protected int levelHeight;
    protected int progressValue;
    private Sprite splashImage;
    private int scrollOffset;
    private int phase;
    private int nextPhase;
    private FrameFont overlayFont;
    private int tickCount;
    private FrameFont smallFont;
    private Sprite logoImage;
    private char[] versionText;
    private char[] vendorText;
    private FrameFont labelFont;
    private char[] nameText;
    private int mode;
    private int bonusCounter;
    private char[] titleText;
    private int frameCounter;
    private boolean roundFlag;
    private int[] touchPoint;
    private int cooldown;
    private int[][] scriptLines;
    private int scriptPos;
    private Vector fadeList;
    private int[] tileBuffer;
    private int[] batchTable;
    private int[] bodyTable;
    private int bombCount3;
    private int[][] bankTable;
    private boolean deployed;
    private boolean alerted;
    private int cursorIndex;
    public int statusValue;
    public int keyValue;
    public int[] levelCosts;
    public char[][] levelNames;
    public int enemyCount;
    public char[] statusMessage;
    public char[] promptMessage;
    public boolean optionEnabled;
    public int animStep;
    public boolean[] achievements;
    public int hintIndex;
    public int turnMode;
    public int currentLevel;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int spawnTotal;
    public boolean showFullPath;
    public int[] selectedList;
    public int[] pathBuffer;
    public int anchorX;
    int holdValue;
    int spareValue;
    boolean gameStarted;

    private void setState(int newPhase) {
        int previous = this.phase;
        this.phase = newPhase;
        // Entry actions run only on a real change. Setting the same phase again repeats none of
        // the side effects below.
        if (this.phase != previous) {
            int current = this.phase;
            if (current != previous) {
                if (current == 11) {
                    if (this.canAdvance2() && !this.alerted
                            && (this.scrollOffset < 0 || this.scrollOffset > lookupAt(this.currentLevel, 4) - 15)) {
                        this.alerted = true;
                        if (this.gameStarted && this.deployed && this.turnMode == 2) {
                            int selected = this.selectedList[0];
                            switch (units[selected].getFrameCount()) {
                                case 13:
                                    if (!this.achievements[22]) {
                                        this.addMessage(GameCanvas.getFrameChars(131242), GameCanvas.getFrameChars(131214), null, -1, 2, 22);
                                    }
                                    break;
                                case 16:
                                    if (!this.achievements[25]) {
                                        this.hintIndex = 25;
                                        this.addMessage(GameCanvas.getFrameChars(131220 + this.hintIndex), GameCanvas.getFrameChars(131192 + this.hintIndex), null, -1, 2, this.hintIndex);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    GameCanvas.startTimer(1);
                    this.roundFlag = false;
                    for (int i = 0; i < units.length; i++) {
                        units[i].updateTurn();
                    }
                    this.mergeAdjacent();
                    // nextPhase decides how the round closes. Phase 6 and phase 5 both end the
                    // round but pass different flags to layoutResults, and any other value ends
                    // nothing.
                    if (this.nextPhase != 6) {
                        if (this.nextPhase == 5) {
                            this.endRound();
                            this.layoutResults(false);
                        }
                    } else {
                        this.endRound();
                        this.layoutResults(true);
                    }
                }
                if (current == 6) {
                    this.promptMessage = null;
                    this.stepIndex(true);
                    if (this.hasFlag(1)) {
                        this.updateAll();
                        playSound(2);
                    }
                }
                if (current == 5) {
                    this.fadeList = new Vector();
                    if (this.hasFlag(1)) {
                        this.updateAll();
                        playSound(3);
                    }
                }
                if (current == 0) {
                    this.endRound();
                }
                if (current == 98) {
                    // Phase 98 shows the current script entry, so scriptPos must index a valid row
                    // of scriptLines.
                    this.addMessage(GameCanvas.getFrameChars(this.scriptLines[this.scriptPos][0]), GameCanvas.getFrameChars(this.scriptLines[this.scriptPos][1]), GameCanvas.ribbonSprite, 0, 1, -1);
                }
            }
        }
    }

    /**
     * This fills one script record at dest[offset]; the command id is at offset+1 and the argument
     * at offset+8. Common styling is applied first, then the per-command case may override it or
     * return early.
     */
    public final void renderCommand(short[] dest, int offset) {
        short command = dest[offset + 1];
        if (ScriptUtil.checkFlag(dest, offset, 3)) {
            GameCanvas.writeFont(dest, offset, this.smallFont);
            ScriptUtil.setColor(dest, offset, -1708033, 4);
            ScriptUtil.setColor(dest, offset, -16777216, 2);
        }
        if (GameCanvas.isActionKey(command) || GameCanvas.isNineKey(command) || GameCanvas.isThreeKey(command)) {
            GameCanvas.writeFont(dest, offset, this.labelFont);
        }
        if (this.isPlaying()) {
            // storeObject is passed the slot's current value along with the object, and what it
            // returns is written back into the slot.
            dest[offset + 24] = GameCanvas.storeObject((Object) cursorView, dest[offset + 24]);
            dest[offset + 23] = GameCanvas.storeObject((Object) activeFont, dest[offset + 23]);
        } else {
            ScriptUtil.setColor(dest, offset, -16744257, 0);
        }
        switch (command) {
            case -129:
            case -128:
            case -126:
            case -125:
            case -124:
            case -123:
            case -122:
            case 0:
                if (!ScriptUtil.fixedLayout) {
                    GameCanvas.writeRef(dest, offset, this.splashImage);
                    return;
                }
                break;
            case -48:
            case 112:
                // Every case that clears titleText is paired with commands 24, 25 and 27, which
                // test whether it is empty.
                this.titleText = "".toCharArray();
                GameCanvas.writeString(dest, offset, this.titleText);
                GameCanvas.resetSpriteTimer(dest, offset, 8);
                return;
            case -47:
                this.titleText = "".toCharArray();
                GameCanvas.writeString(dest, offset, this.titleText);
                GameCanvas.resetSpriteTimer(dest, offset, 8);
                return;
            case -32:
                ScriptUtil.setBoolean(dest, offset, false);
                return;
            case -5:
                ScriptUtil.setBoolean(dest, offset, true ^ this.unitFlags[this.mode]);
                return;
            case -3:
                ScriptUtil.setBoolean(dest, offset, false);
                return;
            case -1:
            case 19:
                GameCanvas.writeString(dest, offset, GameCanvas.formatTemplate(GameCanvas.getFrameChars(1), textTable));
                if (this.isUpgraded()) {
                    ScriptUtil.setInt(dest, offset, -1);
                    return;
                }
                break;
            case 1: {
                short level = dest[offset + 8];
                char[][] values = {Integer.toString(level + 1).toCharArray()};
                String text = new String(GameCanvas.formatTemplate(GameCanvas.getFrameChars(53), values));
                // Levels past levelHeight are marked with a suffix, and bit 2 of the flags word is
                // cleared. Levels from 45 upward are disabled.
                if (level > this.levelHeight) {
                    text = new StringBuffer().append(text).append(" ■").toString();
                    dest[offset + 2] &= ~2;
                }
                GameCanvas.writeString(dest, offset, text.toCharArray());
                if (level > this.levelHeight) {
                    this.statusMessage = null;
                }
                if (level >= 45) {
                    ScriptUtil.setBoolean(dest, offset, false);
                    return;
                }
                break;
            }
            case 2: {
                short index = dest[offset + 8];
                String text = new String(GameCanvas.getFrameChars(index + 38));
                if (!this.unitFlags[index]) {
                    text = new StringBuffer().append(text).append(" ■").toString();
                }
                GameCanvas.writeString(dest, offset, text.toCharArray());
                return;
            }
            case 3: {
                short index = dest[offset + 8];
                char[][] values = {Integer.toString(index + 1).toCharArray(), this.levelNames[index], Integer.toString(this.levelCosts[index]).toCharArray()};
                char[] cArray = GameCanvas.formatTemplate(GameCanvas.getFrameChars(65649), values);
                if (menuState == 14 && this.enemyCount == index) {
                    ScriptUtil.setColor(dest, offset, -1708033, 0);
                }
                GameCanvas.writeString(dest, offset, cArray);
                return;
            }
            case 9: {
                int textId = this.hasFlag(1) ? 65623 : 65622;
                GameCanvas.writeString(dest, offset, GameCanvas.formatTemplate(GameCanvas.getFrameChars(textId), null));
                return;
            }
            case 15:
                ScriptUtil.setInt(dest, offset, this.bonusCounter);
                // The bonus counter is shown once and then zeroed, so showing it again displays 0.
                this.bonusCounter = 0;
                GameCanvas.writeString(dest, offset, GameCanvas.formatTemplate(GameCanvas.getFrameChars(1), textTable));
                return;
            case 18:
                GameCanvas.writeRef(dest, offset, this.logoImage);
                return;
            case 24:
                ScriptUtil.setBoolean(dest, offset, this.titleText.length != 0);
                return;
            case 25:
                ScriptUtil.setBoolean(dest, offset, this.titleText.length == 0);
                return;
            case 27:
                ScriptUtil.setBoolean(dest, offset, this.titleText.length != 0);
                return;
            case 54:
                GameCanvas.writeString(dest, offset, GameCanvas.getFrameChars(38 + this.mode));
                return;
            case 56: {
                int frame = this.unitFlags[this.mode] ? 0 : 1;
                FrameFont frameFont = ribbonSprite;
                int width = frameFont.getFrameWidth(frame);
                int dataIndex = 3 + frame * 7;
                int height = frameFont.getFrameHeight(frame);
                int[] pixels = new int[width * height];
                Image image = Image.createImage(width, height);
                Graphics imageGraphics = image.getGraphics();
                // The image is prefilled with magenta before the ribbon frame is drawn. The frame
                // is shifted by its stored anchor (entries 3 and 4 of each 7-value record) so it
                // lands at 0,0.
                imageGraphics.setColor(0xFF00FF);
                imageGraphics.fillRect(0, 0, width, height);
                image.getRGB(pixels, 0, width, 0, 0, width, height);
                frameFont.drawFrame(imageGraphics, frame, -1, -frameFont.getFrameData()[dataIndex], -frameFont.getFrameData()[dataIndex + 1]);
                GameCanvas.writeRef(dest, offset, new Sprite(image));
                return;
            }
            case 57:
                GameCanvas.writeString(dest, offset, GameCanvas.getFrameChars(54 + this.mode));
                return;
            case 66:
                ScriptUtil.setBoolean(dest, offset, this.isMultiPlayer());
                return;
            case 67:
            case 122: {
                int textId = this.hasFlag(1) ? 21 : 22;
                GameCanvas.writeString(dest, offset, GameCanvas.getFrameChars(textId));
                return;
            }
            case 68:
            case 123: {
                int textId = this.gameStarted ? 23 : 24;
                GameCanvas.writeString(dest, offset, GameCanvas.getFrameChars(textId));
                return;
            }
            case 69: {
                int enabled = this.isUpgraded() ? 0 : 1;
                if (enabled == 0) {
                    ScriptUtil.setBoolean(dest, offset, false);
                    return;
                }
                break;
            }
            case 96:
            case 145:
                GameCanvas.writeString(dest, offset, GameCanvas.formatTemplate(GameCanvas.getFrameChars(35), textTable));
                return;
            case 100: {
                char[][] values = {this.nameText, this.versionText, this.vendorText};
                GameCanvas.writeString(dest, offset, GameCanvas.formatTemplate(GameCanvas.getFrameChars(65631), values));
                return;
            }
            case 115:
                GameCanvas.writeString(dest, offset, GameCanvas.getFrameChars(65627));
                return;
            case 149:
                GameCanvas.writeString(dest, offset, GameCanvas.formatTemplate(GameCanvas.getFrameChars(1), textTable));
                break;
            default:
                break;
        }
    }

    private void drawPath(Graphics graphics, boolean full) {
        if (this.showFullPath) {
            full = true;
        }
        int state = units[screenState].getState2();
        // Without full mode there is nothing to draw in state 11. Returning here, before the clip
        // is changed, leaves the caller's clip untouched.
        if (state == 11 && !full) {
            return;
        }
        int dx = 0;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(this.viewX, this.viewY, this.viewWidth, this.spawnTotal);
        int dy = 0;
        if (!full) {
            int tilt = Wheel.getTilt();
            // Sine and cosine are fixed point scaled by 4096, hence >> 12. The 30-pixel arm is
            // halved, so a zero tilt gives dx = 0 and dy = 15.
            dx = -(GameCanvas.fixedSin(tilt) * 30 >> 12 >> 1);
            dy = -(-(30 * GameCanvas.fixedCos(tilt)) >> 12 >> 1);
        }
        int frameCount = units[screenState].getFrameCount();
        int innerColor = Unit.colorPairs[frameCount][1];
        int outerColor = Unit.colorPairs[frameCount][0];
        if (state == 12) {
            outerColor = 11184810;
            innerColor = 0xFFFFFF;
        }
        // The step counter advances only while there are path points. The post-increment keeps the
        // current value for this frame and then bumps it.
        int step = pendingValue <= 0 ? this.animStep : this.animStep++;
        this.animStep = step;
        for (int point = 0; point < pendingValue; ++point) {
            short kind = pathPoints[point * 3 + 2];
            short x1 = pathPoints[point * 3];
            short y1 = pathPoints[point * 3 + 1];
            // Segment i runs from point i to point i+1, so pathPoints must hold pendingValue + 1
            // triples. Each triple is x, y, kind.
            int next = (point + 1) * 3;
            short x2 = pathPoints[next];
            short y2 = pathPoints[next + 1];
            if (full) {
                // In state 11 only the first segment is drawn, then the method returns without
                // restoring the clip saved above.
                if (state == 11) {
                    drawThickLine(graphics, x1, y1, x2, y2, innerColor, outerColor);
                    return;
                }
                // In full mode the last two segments are not drawn as lines. The sprite goes at
                // the end of the second-to-last segment, and never in state 12.
                if (point >= pendingValue - 2) {
                    if (point < pendingValue - 1 && state != 12) {
                        drawSprite(graphics, x2, y2, units[screenState].getFrame());
                    }
                } else if (kind != 9) {
                    drawThickLine(graphics, x1, y1, x2, y2, innerColor, outerColor);
                }
                continue;
            }
            switch (kind) {
                case 1:
                case 5:
                    drawThickLine(graphics, x1, y1, x1 + dx, y1 + dy, innerColor, outerColor);
                    drawThickLine(graphics, x1, y1, x1 + dx, y1 - dy, innerColor, outerColor);
                    // Each bounce point flips the horizontal arm, so the next marker's chevron
                    // faces the other way. Kinds 3 and 8 flip the vertical arm instead, and kind 6
                    // flips neither.
                    dx = -dx;
                    break;
                case 2:
                case 7:
                    drawThickLine(graphics, x1, y1, x1 + dx, y1 + dy, innerColor, outerColor);
                    drawThickLine(graphics, x1, y1, x1 + dx, y1 - dy, innerColor, outerColor);
                    dx = -dx;
                    break;
                case 3:
                case 8:
                    drawThickLine(graphics, x1, y1, x1 + dx, y1 + dy, innerColor, outerColor);
                    drawThickLine(graphics, x1, y1, x1 - dx, y1 + dy, innerColor, outerColor);
                    dy = -dy;
                    break;
                case 6:
                    drawThickLine(graphics, x1, y1, x1 + dx, y1 + dy, innerColor, outerColor);
                    drawThickLine(graphics, x1, y1, x1 - dx, y1 + dy, innerColor, outerColor);
                    break;
                default:
                    break;
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void drawTargeting(Graphics graphics) {
        if (Wheel.getAngle() == 0) {
            return;
        }
        // The shared ball unit is reset and relaunched from the wheel's current output every
        // frame, so the predicted arc always follows the latest aim.
        ball.deactivate(false);
        ball.setPosition(inputState.getPosX(), inputState.getPosY());
        ball.launch(Wheel.outX, Wheel.outY, Wheel.outZ, Wheel.radius);
        ball.setAction(8);
        graphics.getClipX();
        graphics.getClipY();
        graphics.getClipWidth();
        graphics.getClipHeight();
        // The clip is set to the whole 240x320 screen, and the values read just above are not
        // restored afterwards.
        graphics.setClip(0, 0, 240, 320);
        int velX = ball.getVelX();
        int done = 0;
        int velY = ball.getVelY();
        int dotCount = 0;
        int steps = 0;
        while (done == 0) {
            ++steps;
            ball.updateMotion();
            // The previous position is rebuilt by subtracting the velocity, which holds only
            // because velX and velY are read once before the loop. The view rectangle is shifted
            // into the same 12-bit fixed point as the ball.
            boolean hitBounds = Unit.clipToBounds(ball.getPosX() - velX, ball.getPosY() - velY, velX, velY, this.viewX << 12, this.viewY << 12, this.viewWidth << 12, this.spawnTotal << 12, 10, this.bodyTable, true);
            int posX = ball.getPosX();
            int travelled = Unit.getTravelled();
            // Positions and distances are fixed point with 12 fraction bits. The dot radius is a
            // quarter of the whole-pixel distance travelled, so 40 pixels (40 << 12) gives a
            // radius of 10 before the +2 below.
            int radius = travelled >> 12 >> 2;
            int posY = ball.getPosY();
            graphics.setColor(units[screenState].getColor());
            if (travelled >= 0) {
                for (int offset = -1; offset <= 1; ++offset) {
                    // Only the steps within one of bombCount3 are recorded. That makes up to three
                    // dots per frame, so bankTable needs at least three rows.
                    if (steps == this.bombCount3 + offset) {
                        this.bankTable[dotCount][0] = posX >> 12;
                        this.bankTable[dotCount][1] = posY >> 12;
                        this.bankTable[dotCount][2] = radius + 2;
                        ++dotCount;
                    }
                }
            } else {
                done = 1;
            }
            if (hitBounds) {
                done = 1;
            }
            if (done != 0) {
                // Dots are drawn front to back while they grow, the rest back to front.
                int split = 0;
                // Dots stay in order while each radius is no smaller than the next, so the growing
                // run is drawn first and the shrinking tail is then drawn from the last dot
                // backwards. For radii 3,4,6,5,4 the split lands at index 2, and the dots are
                // drawn as 3,4, then 4,5,6.
                while (split < dotCount - 1 && this.bankTable[split][2] <= this.bankTable[split + 1][2]) {
                    graphics.setColor(units[screenState].getColor());
                    graphics.fillArc(this.bankTable[split][0] - this.bankTable[split][2], this.bankTable[split][1] - this.bankTable[split][2], this.bankTable[split][2] << 1, this.bankTable[split][2] << 1, 0, 360);
                    graphics.setColor(0);
                    graphics.drawArc(this.bankTable[split][0] - this.bankTable[split][2], this.bankTable[split][1] - this.bankTable[split][2], this.bankTable[split][2] << 1, this.bankTable[split][2] << 1, 0, 360);
                    ++split;
                }
                for (int i3 = dotCount - 1; i3 >= split; --i3) {
                    graphics.setColor(units[screenState].getColor());
                    graphics.fillArc(this.bankTable[i3][0] - this.bankTable[i3][2], this.bankTable[i3][1] - this.bankTable[i3][2], this.bankTable[i3][2] << 1, this.bankTable[i3][2] << 1, 0, 360);
                    graphics.setColor(0);
                    graphics.drawArc(this.bankTable[i3][0] - this.bankTable[i3][2], this.bankTable[i3][1] - this.bankTable[i3][2], this.bankTable[i3][2] << 1, this.bankTable[i3][2] << 1, 0, 360);
                }
                int screenX = ball.getScreenX();
                int screenY = ball.getScreenY();
                this.findCell(ball.getScreenX(), ball.getScreenY(), this.batchTable);
                int cellCol = this.batchTable[0];
                int cellRow = this.batchTable[1];
                this.touchPoint = this.batchTable;
                if (!hitBounds) {
                    this.getCellPosition(cellCol, cellRow, this.tileBuffer);
                    int cellX = this.tileBuffer[0];
                    int cellY = this.tileBuffer[1];
                    cachedCell = this.getCell(cellCol, cellRow);
                    for (int i4 = 0; i4 < units.length; ++i4) {
                        Unit unit = units[i4];
                        if (unit.getCategory() == 2 && unit.getState2() == 13) {
                            int reach = unit.getDepth() * unit.getDepth() + ball.getDepth() * ball.getDepth();
                            int diffX = cellX - unit.getScreenX();
                            int diffY = cellY - unit.getScreenY();
                            // The circles overlap when the squared centre distance is below the
                            // sum of the squared depths. No square root is needed.
                            if (reach > diffX * diffX + diffY * diffY) {
                                if (unit.canAttackTarget()) {
                                    int pairIndex = unit.pairId;
                                    GameObject gameObject = units[pairIndex];
                                    ball.setCell(gameObject.getScreenX(), gameObject.getScreenY());
                                    // moveIndex and selectedId are global hints for the redirected
                                    // simulation. They must be reset before returning, or later
                                    // updates would still see the redirect.
                                    Unit.moveIndex++;
                                    Unit.selectedId = unit.pairId;
                                    GameCanvas.requestRefresh();
                                    this.runBallPhysics(gameObject.getPosX(), gameObject.getPosY());
                                    this.drawPath(graphics, this.cooldown > 0);
                                    drawSprite(graphics, screenX, screenY, units[screenState].getFrame());
                                    this.bombCount3++;
                                    // The counter wraps at the number of simulated steps, so the
                                    // three highlighted dots march along the arc and restart once
                                    // they pass its end. With 20 steps, a value of 19 becomes 20
                                    // and wraps to 0.
                                    this.bombCount3 %= steps;
                                    Unit.moveIndex = 0;
                                    Unit.selectedId = -1;
                                    return;
                                }
                                Unit.selectedId = -1;
                            }
                        }
                    }
                    ball.moveToward(true);
                    // This assumes units holds at least 120 entries. Any unit left in state 4 by
                    // the trial move is put back to action 0.
                    for (int i5 = 0; i5 < 120; ++i5) {
                        if (units[i5].getState() == 4) {
                            units[i5].setAction(0);
                        }
                    }
                    int isolated = 1;
                    GameCanvas.clearClips();
                    int landedX = ball.getScreenX();
                    int landedY = ball.getScreenY();
                    // The landing cell counts as isolated only if all six hex neighbours are empty
                    // (-1). A single occupied neighbour ends the search.
                    for (int side = 0; side < 6; ++side) {
                        this.pathBuffer = this.neighbourCell(ball.getFrameCol(), ball.getFrameRow(), side, this.pathBuffer);
                        if (this.getCell(this.pathBuffer[0], this.pathBuffer[1]) != -1) {
                            isolated = 0;
                            break;
                        }
                    }
                    int state = units[screenState].getState2();
                    // Next to an occupied cell the ghost is drawn at the snapped landing spot.
                    // Otherwise, or in state 11, it is drawn where the flight ended.
                    if (isolated == 0 && state != 11) {
                        drawSprite(graphics, landedX, landedY, units[screenState].getFrame());
                    } else {
                        drawSprite(graphics, screenX, screenY, units[screenState].getFrame());
                    }
                }
            }
        }
        Unit.moveIndex = 0;
        Unit.selectedId = -1;
        // This is reached when the simulation ends without a paired-unit hit. It does the same
        // reset and dot advance as the early return above, so both exits leave moveIndex at 0 and
        // selectedId at -1.
        this.bombCount3++;
        this.bombCount3 %= steps;
    }

}
