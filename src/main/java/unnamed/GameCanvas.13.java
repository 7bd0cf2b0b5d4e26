package unnamed;

import com.samsung.util.AudioClip;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    volatile boolean running;
    public static final int[] KEYS_UP;
    public static final char[][] TEXT_TABLE;
    public static final int[] KEYS_FIRE;
    public static final int[] KEYS_LEFT;
    public static final int[] KEYS_RIGHT;
    public static final int[] KEYS_DOWN;
    protected static SpriteSheet diveBarSprites;
    protected static SpriteSheet hudSprites;
    protected static Animation hudAnimation;
    protected static SpriteSheet shroudSprites;
    private static SpriteSheet spareSprites;
    private static int resourceCount;
    private static char[] languageCodes;
    private static GameCanvas instance;
    private static short[] menuGraph;
    private static int activeBubble;
    private static int[] loadTasks;
    private static byte[] typeTable;
    private static AudioClip[] audioClips;
    private static Vector miscItems;
    private static boolean messageVisible;
    private static char[] messageText;
    private static boolean hintStarted;
    private static GameCanvas keyCanvas;
    private static byte[] levelData;
    private static int[][][] levelStories;
    private static int[] soundLevels;
    private static GameCanvas softKeyCanvas;
    private static char[][][] cachedPages;
    private static int[] soundRepeats;
    private static boolean statusFlag;
    private static char[][] keypadChars;
    private static GameCanvas textCanvas;
    private static Hint[] hints;
    private static char[][] digitChars;
    private static SpriteSheet softKeyFont;
    private static char[][] languageNames;
    private static char[] scratchText;
    private static char[] labelText;
    private static short[] menuData;
    private static Aimer aimer;
    private static SpriteSheet introSprites;
    private static Bubble[] bubbles;
    private static int aimTimer;
    private static int tickCount;
    private static boolean aimReset;
    private static int hintIndex;
    private static int markerSide;
    private static int softKeyState;
    private static int softKeyHeight;
    private static int menuFocus;
    private static int menuAnimState;
    private static int lastKeypadKey;
    private static int loadStep;
    private static int savedSetting = -1;
    public static long[] timerStarts;
    public static SpriteSheet ribbonSprites;
    public static SpriteSheet arrowSprites;
    public static SpriteSheet bubbleSprites;
    public static SpriteSheet[] objectSprites;
    public static SpriteSheet reticuleSprites;
    public static boolean[] hintPending;
    public static SpriteSheet dangerZoneSprites;
    public static int matchCount;
    public static int[] matchedBubbles;
    static short[][] shortTables;
    static byte[] levelTable;
    protected boolean[] achievements;
    protected int[] records;
    protected int score;
    protected int achievementCounter;
    protected int progressFirst;
    protected int progressSecond;
    private boolean scrollFinished;
    private char[][] storyLines;
    private char[][] infoLines;
    private int infoScroll;
    private int bossState;
    private int playState;
    private Picture introPicture;
    private int scrollRow;
    private int turnPhase;
    private int pendingResult;
    private int auxCounter;
    private int auxValue;
    private int storyPage;
    private SpriteSheet menuFont;
    private int shotsSinceRow;
    private int waitFrames;
    private int queuedValue;
    private int specialCount;
    private int turnScore;
    private int depth;
    private int newAchievementCount;
    private int[] newAchievements;
    private SpriteSheet titleFont;
    private int textWidth;
    private Picture splashPicture;
    private SpriteSheet digitFont;
    private int gridOffsetX;
    private char[] versionText;
    private SpriteSheet softKeyFontSheet;
    private int gridOffsetY;
    private char[] vendorText;
    private SpriteSheet smallFont;
    private char[] nameText;
    private Image logoImage;
    private char[] playerName;
    private boolean specialFired;
    private boolean touchingTarget;
    private int clearCount;
    private int dropScore;
    private int popScore;
    private int[] rotated;
    private boolean hintShown;
    private boolean hasFired;
    private boolean hintBlinkOn;
    private int[] hintCell;
    private int guideShots;
    private int cooldown;
    private int[] usedTypes;
    private int usedTypeCount;
    private int[][] tutorialPages;
    private int tutorialPage;
    private int tutorialTipCount;
    private int tutorialIntroCount;
    private int tutorialCount;
    private boolean shroudDone;
    private int shroudStep;
    private Vector shroudQueue;
    private boolean rowParity;
    private boolean waiting;
    private boolean autoAdvance;
    private int nextShooter;
    private long musicDelayStart;
    private int introPageCount;
    private boolean practiceMode;
    private boolean storyEnabled;
    private int busyCount;
    private int[] rowBuffer;
    private int[] spawnBuffer;
    private int spawnBufferCount;
    private int[] cellPosition;
    private int specialScore;
    private int droppedCount;
    private int chainScore;
    private int[] landedCells;
    private int bossSpeed;
    private boolean bossActive;
    private boolean landingHandled;
    private int spinDirection;
    private int spinStep;
    private int spinFrames;
    private int[] spinCenter;
    private int doubleChains;
    private int missStreak;
    private int chain;
    private int reserveCount;
    public boolean saveLoaded;
    public boolean textScrollable;
    public int visibleLineCount;
    public int currentPage;
    public int currentLine;
    public int scrollOffset;
    public int totalLineCount;
    public int poppedCount;
    public int selectedIndex;
    public int shooterCount;
    public int[] highScores;
    public char[][] highScoreNames;
    public boolean settingsLoaded;
    public int savedTotal;
    public boolean introSeen;
    public char[] leftSoftKey;
    public char[] rightSoftKey;
    public boolean exitToMenu;
    public boolean exitToSelect;
    public boolean[] spritesNeeded;
    public Particles particles;
    public int shotX;
    public int shotY;
    public int shotZ;
    public boolean[] hintsSeen;
    public int menuIndex;
    public char[] recordHolder;
    public int recordScore;
    public boolean demoMode;
    public int gameMode;
    public int currentLevel;
    public int activeCount;
    public int[] bossParts;
    public int bossPartCount;
    public int[] neighbour;
    public int bonusValue;
    int targetCount;
    int queuedShooters;
    int targetIndex;
    int linkedBubble;
    char[][][] textPages;
    boolean matchedThisTurn;
    int queueLength;
    boolean refreshRequested;
    Thread gameThread;
    boolean tutorialEnabled;

    private synchronized void updateFrame(int step) {
        if (loadTasks != null) {
            if (loadStep < loadTasks.length) {
                // runs queued loading tasks for up to 100 ms per frame
                long started = Clock.now();
                do {
                    // Every task works on the shared instance, not on this, so the tasks behave
                    // the same whichever canvas drives the loop.
                    GameCanvas canvas = instance;
                    int task = loadTasks[loadStep];
                    switch (task) {
                        case 0:
                            loadText(0, "/text_.utf8");
                            break;
                        case 1:
                            new Random();
                            canvas.setSoundEnabled(false);
                            canvas.loadString("#3000");
                            canvas.loadString("#6736");
                            // The index is the keypad digit and each entry lists the characters
                            // that repeated presses cycle through. Entry 10 has no characters.
                            keypadChars = new char[][]{"0".toCharArray(), "1".toCharArray(), "ABC2".toCharArray(),
                                    "DEF3".toCharArray(), "GHI4".toCharArray(), "JKL5".toCharArray(),
                                    "MNO6".toCharArray(), "PQRS7".toCharArray(), "TUV8".toCharArray(),
                                    "WXYZ9".toCharArray(), null, "_".toCharArray()};
                            digitChars = new char[10][];
                            for (int digit = 0; digit <= 9; digit++) {
                                // 48 is the character code of '0', so digit 7 becomes '7'.
                                digitChars[digit] = new char[]{(char) (digit + 48)};
                            }
                            lastKeypadKey = -1;
                            canvas.resetTextInput();
                            break;
                        case 2:
                            {
                                // pairs of resource path and MIME type, one pair per sound
                                String[] sounds = new String[44];
                                sounds[0] = "/main.mid";
                                sounds[1] = "audio/midi";
                                sounds[2] = "";
                                sounds[3] = "audio/midi";
                                sounds[4] = "/win.mid";
                                sounds[5] = "audio/midi";
                                sounds[6] = "/lose.mid";
                                sounds[7] = "audio/midi";
                                sounds[8] = "";
                                sounds[9] = "audio/x-wav";
                                sounds[10] = "/match.mid";
                                sounds[11] = "audio/midi";
                                sounds[12] = "";
                                sounds[13] = "audio/x-wav";
                                sounds[14] = "";
                                sounds[15] = "audio/x-wav";
                                sounds[16] = "";
                                sounds[17] = "audio/x-wav";
                                sounds[18] = "";
                                sounds[19] = "audio/x-wav";
                                sounds[20] = "";
                                sounds[21] = "audio/x-wav";
                                sounds[22] = "";
                                sounds[23] = "audio/x-wav";
                                sounds[24] = "";
                                sounds[25] = "audio/x-wav";
                                sounds[26] = "";
                                sounds[27] = "audio/x-wav";
                                sounds[28] = "";
                                sounds[29] = "audio/midi";
                                sounds[30] = "";
                                sounds[31] = "audio/midi";
                                sounds[32] = "/envspace.mid";
                                sounds[33] = "audio/midi";
                                sounds[34] = "/match.mid";
                                sounds[35] = "audio/midi";
                                sounds[36] = ".wav";
                                sounds[37] = "audio/x-wav";
                                sounds[38] = ".wav";
                                sounds[39] = "audio/x-wav";
                                sounds[40] = ".wav";
                                sounds[41] = "audio/x-wav";
                                sounds[42] = ".mid";
                                sounds[43] = "audio/midi";
                                // 44 entries give 22 clips, and clip n reads its path from entry
                                // 2n and its MIME type from entry 2n+1.
                                int clipCount = sounds.length / 2;
                                audioClips = new AudioClip[clipCount];
                                soundLevels = new int[clipCount];
                                soundRepeats = new int[clipCount];
                                for (int clip = 0; clip < clipCount; clip++) {
                                    soundLevels[clip] = 5;
                                    soundRepeats[clip] = 1;
                                }
                                for (int entry = 0; entry < sounds.length; entry += 2) {
                                    // A clip whose path is empty, or whose sound is turned off,
                                    // stays null in audioClips. Code that plays clips has to allow
                                    // for null entries.
                                    if (sounds[entry] != "" && !isSoundDisabled(entry / 2)) {
                                        String path = sounds[entry];
                                        String mimeType = sounds[entry + 1];
                                        int clip = entry / 2;
                                        try {
                                            int format = 1;
                                            // A MIME type that contains "mid" after its first
                                            // character maps to format 3. "audio/midi" matches at
                                            // index 6. A type containing "mp3" maps to format 2,
                                            // and anything else, such as "audio/x-wav", to format
                                            // 1.
                                            if (mimeType.indexOf("mid") <= 0) {
                                                if (mimeType.indexOf("mp3") > 0) {
                                                    format = 2;
                                                }
                                            } else {
                                                format = 3;
                                            }
                                            audioClips[clip] = new AudioClip(format, path);
                                        } catch (IllegalArgumentException | NullPointerException | IOException ex) {
                                            // a clip that cannot be loaded stays silent
                                        }
                                    }
                                }
                                break;
                            }
                        case 3:
                            loadText(1, "/text_.utf8");
                            break;
                        case 4:
                            // -1 means no setting has been stored, and then the main menu is not
                            // prepared here.
                            if (savedSetting != -1) {
                                prepareMenu(1);
                                loadMenuGraph("/MainMenuGraph.twe");
                            }
                            break;
                        case 6:
                            loadText(2, "/text_.utf8");
                            break;
                        case 8:
                            {
                                canvas.resetProgress(-1);
                                break;
                            }
                        case 9:
                            {
                                boolean demo;
                                if (((MIDlet) GameMidlet.instance).getAppProperty("UNITYDEMOMODE") == null) {
                                    demo = false;
                                } else {
                                    demo = true;
                                }
                                canvas.demoMode = demo;
                                break;
                            }
                        case 10:
                            {
                                // The fields below are read in a fixed order. A writer of record
                                // "a" must write them in exactly this order and with the same
                                // array lengths, or every later field shifts.
                                byte[] record = readRecord("a");
                                if (record != null) {
                                    ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                                    DataInputStream in = new DataInputStream(bytes);
                                    try {
                                        // When skipSaveLoad says so, the record is opened and
                                        // closed but none of its fields are taken.
                                        if (!canvas.skipSaveLoad()) {
                                            canvas.playerName = in.readUTF().toCharArray();
                                            int nameCount = in.readInt();
                                            canvas.highScoreNames = new char[nameCount][];
                                            canvas.setHighScores(new int[nameCount]);
                                            for (int entry = 0; entry < nameCount; entry++) {
                                                canvas.highScoreNames[entry] = in.readUTF().toCharArray();
                                                canvas.highScores[entry] = in.readInt();
                                            }
                                            canvas.recordHolder = in.readUTF().toCharArray();
                                            canvas.recordScore = in.readInt();
                                            canvas.savedTotal = in.readInt();
                                            canvas.currentLevel = in.readInt();
                                            // A stored level of 45 starts the player again from
                                            // level 0.
                                            if (canvas.currentLevel == 45) {
                                                canvas.currentLevel = 0;
                                            }
                                            canvas.progressFirst = in.readInt();
                                            canvas.progressSecond = in.readInt();
                                            // The number of flags and counters read depends on the
                                            // current array lengths, not on anything stored in the
                                            // record. A record written with other lengths
                                            // therefore misreads every field that follows.
                                            for (int entry = 0; entry < canvas.hintsSeen.length; entry++) {
                                                canvas.hintsSeen[entry] = in.readBoolean();
                                            }
                                            for (int entry = 0; entry < canvas.records.length; entry++) {
                                                canvas.records[entry] = in.readInt();
                                            }
                                            for (int entry = 0; entry < canvas.achievements.length; entry++) {
                                                canvas.achievements[entry] = in.readBoolean();
                                            }
                                            canvas.achievementCounter = in.readInt();
                                            canvas.introSeen = in.readBoolean();
                                        }
                                    } catch (Exception ignored) {
                                        // a damaged record keeps what was read so far
                                    } finally {
                                        try {
                                            in.close();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }
                                // This is set even when no record exists or reading stopped
                                // partway.
                                canvas.saveLoaded = true;
                                break;
                            }
                        case 11:
                            {
                                byte[] record = readRecord("b");
                                if (record != null) {
                                    ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                                    DataInputStream in = new DataInputStream(bytes);
                                    try {
                                        canvas.setSoundEnabled(in.readBoolean());
                                        canvas.tutorialEnabled = in.readBoolean();
                                        // The fields of record "b" are read in order: sound,
                                        // tutorial, then the saved setting. A failure keeps the
                                        // earlier ones.
                                        savedSetting = in.readInt();
                                    } catch (Exception ignored) {
                                        // a damaged record keeps what was read so far
                                    } finally {
                                        try {
                                            in.close();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }
                                canvas.settingsLoaded = true;
                                break;
                            }
                        case 12:
                            {
                                DataInputStream in;
                                try {
                                    in = openResource("/langs.utf8");
                                } catch (Exception ex) {
                                    break;
                                }
                                try {
                                    // The header gives the total number of code characters, two
                                    // per language. For example, 8 gives 4 names and 8 code
                                    // characters, and language n fills codeLength[2n] and [2n+1].
                                    short codeLength = in.readShort();
                                    languageNames = new char[codeLength / 2][];
                                    languageCodes = new char[codeLength];
                                    for (int language = 0; language < languageNames.length; language++) {
                                        languageNames[language] = in.readUTF().toCharArray();
                                        // Only the first two characters of each code string are
                                        // kept. A code shorter than two characters throws, which
                                        // ends the list at that language.
                                        System.arraycopy(in.readUTF().toCharArray(), 0, languageCodes, language << 1, 2);
                                    }
                                } catch (Exception ignored) {
                                    // languages read so far stay available
                                } finally {
                                    try {
                                        in.close();
                                    } catch (Exception ignored) {
                                    }
                                }
                                break;
                            }
                        case 13:
                            SpriteSheet.loadFont(new int[]{72}, "/menufont");
                            SpriteSheet.loadFont(new int[]{73}, "/DIGITS");
                            SpriteSheet.loadFont(new int[]{74}, "/skfont");
                            SpriteSheet.loadFont(new int[]{40}, "/smallfont");
                            // Menu and title text share the font loaded under id 72.
                            canvas.menuFont = new SpriteSheet(72, false);
                            canvas.titleFont = new SpriteSheet(72, false);
                            canvas.softKeyFontSheet = new SpriteSheet(74, false);
                            canvas.digitFont = new SpriteSheet(73, false);
                            canvas.smallFont = new SpriteSheet(40, false);
                            break;
                        case 14:
                            canvas.logoImage = loadImage("/iplay.png");
                            canvas.prepareLayout();
                            break;
                        case 15:
                            if (!canvas.hasSavedSetting()) {
                                savedSetting = 0;
                            }
                            break;
                        case 16:
                        case 21:
                            break;
                        case 17:
                            {
                                DataInputStream in = openResource("/data.bin");
                                try {
                                    in.readShort();
                                    // The header holds three shorts. The second one bounds how far
                                    // the skip loop below reads before the level table.
                                    short tableEnd = in.readShort();
                                    in.readShort();
                                    int offset = 3;
                                    if (typeTable == null) {
                                        // The row count is stored as a byte offset by -127. A
                                        // stored -127 means 0 rows, and a stored 3 means 130 rows.
                                        int rows = in.readByte() + 127;
                                        byte columns = in.readByte();
                                        // Two leading bytes hold the dimensions, so cell (r, c) is
                                        // at 2 + r*columns + c.
                                        typeTable = new byte[rows * columns + 2];
                                        typeTable[0] = (byte) rows;
                                        typeTable[1] = (byte) columns;
                                        int read = 2;
                                        for (int cell = 0; cell < rows * columns; cell++) {
                                            read++;
                                            typeTable[cell + 2] = in.readByte();
                                        }
                                        // Only when the type table is read here does offset move
                                        // past it. If the table was already loaded, offset stays
                                        // at 3, and the skip loop then reads from the start of the
                                        // table up to tableEnd.
                                        offset = 3 + read;
                                    }
                                    while (offset < tableEnd) {
                                        offset++;
                                        in.readByte();
                                    }
                                    // The level table is read only on first load. Its entry 0 is
                                    // compared with currentLevel elsewhere as a level count.
                                    if (levelTable == null) {
                                        int cell = 0;
                                        int rows = in.readByte() + 127;
                                        byte columns = in.readByte();
                                        levelTable = new byte[rows * columns + 2];
                                        levelTable[0] = (byte) rows;
                                        levelTable[1] = (byte) columns;
                                        for (; cell < rows * columns; cell++) {
                                            levelTable[cell + 2] = in.readByte();
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                } finally {
                                    try {
                                        in.close();
                                    } catch (Exception ignored) {
                                    }
                                }
                                break;
                            }
                        case 18:
                            {
                                canvas.loadString("#7973");
                                canvas.loadString("#7971");
                                canvas.loadString("#9466");
                                canvas.loadString("#9400");
                                canvas.loadString("#7972");
                                canvas.loadString("#7978");
                                canvas.loadString("#7976");
                                canvas.loadString("#7974");
                                canvas.loadString("#7977");
                                canvas.loadString("#7267");
                                canvas.loadString("#6679");
                                for (int entry = 0; entry < 9; entry++) {
                                    canvas.loadString(new StringBuffer().append("#7268").append(entry).toString());
                                }
                                // 31 sheets. The index here is the same index used by
                                // spritesNeeded and by the sheet property of a type.
                                objectSprites = new SpriteSheet[31];
                                // both lists hold one entry per sprite set, each ending with '-'
                                int layoutStart = 0;
                                int imageStart = 0;
                                // Each pass takes the text up to the next '-' (character 45) in
                                // both lists, so both lists must keep the same order and count as
                                // objectSprites. An image entry may name several files separated
                                // by commas.
                                for (int sheet = 0; sheet < objectSprites.length; sheet++) {
                                    int layoutEnd = "/borbred.uspac-/borbgreen.uspac-/borbdarkgreen.uspac-/borbblue.uspac-/borbwhite.uspac-/borbgray.uspac-/borbfire.uspac-/borbpink.uspac-/borbbrainy.uspac-/borbwild.uspac-/bosssandy.uspac-/bossgeneral.uspac-/bosscyberlump.uspac-/bossempress.uspac-/lump.uspac-/rubberlubber.uspac-/chest.uspac-/cavein.uspac-/caveout.uspac-/whirlpool.uspac-/jellyfish.uspac-/woodencrate.uspac-/mine.uspac-/satellite.uspac-/wormhole.uspac-/pop.uspac-/explosionland.uspac-/explosion.uspac-/bgland.uspac-/bgwater.uspac-/bgspace.uspac-"
                                            .indexOf(45, layoutStart);
                                    String layoutPath = "/borbred.uspac-/borbgreen.uspac-/borbdarkgreen.uspac-/borbblue.uspac-/borbwhite.uspac-/borbgray.uspac-/borbfire.uspac-/borbpink.uspac-/borbbrainy.uspac-/borbwild.uspac-/bosssandy.uspac-/bossgeneral.uspac-/bosscyberlump.uspac-/bossempress.uspac-/lump.uspac-/rubberlubber.uspac-/chest.uspac-/cavein.uspac-/caveout.uspac-/whirlpool.uspac-/jellyfish.uspac-/woodencrate.uspac-/mine.uspac-/satellite.uspac-/wormhole.uspac-/pop.uspac-/explosionland.uspac-/explosion.uspac-/bgland.uspac-/bgwater.uspac-/bgspace.uspac-"
                                            .substring(layoutStart, layoutEnd);
                                    layoutStart = layoutEnd + 1;
                                    int imageEnd = "/borbred.png-/borbgreen.png-/borbdarkgreen.png-/borbblue.png-/borbwhite.png-/borbgray.png-/borbfire.png-/borbpink.png-/borbbrainy.png-/borbwild.png-/bosssandy.png-/bossgeneral.png-/bosscyberlump.png-/bossempress.png-/lump.png-/rubberlubber.png-/chest.png-/cave.png-/cave.png-/whirlpool.png,/whirlpoolmask.png-/jellyfish.png,/jellyfishmask.png-/woodencrate.png-/mine.png-/satellite.png-/wormhole.png,/wormholemask.png-/pop.png-/explosionland.png,/explosionmask.png-/explosion.png,/explosionmask.png-/bgland.png-/bgwater.png-/bgspace.png-"
                                            .indexOf(45, imageStart);
                                    String imagePaths = "/borbred.png-/borbgreen.png-/borbdarkgreen.png-/borbblue.png-/borbwhite.png-/borbgray.png-/borbfire.png-/borbpink.png-/borbbrainy.png-/borbwild.png-/bosssandy.png-/bossgeneral.png-/bosscyberlump.png-/bossempress.png-/lump.png-/rubberlubber.png-/chest.png-/cave.png-/cave.png-/whirlpool.png,/whirlpoolmask.png-/jellyfish.png,/jellyfishmask.png-/woodencrate.png-/mine.png-/satellite.png-/wormhole.png,/wormholemask.png-/pop.png-/explosionland.png,/explosionmask.png-/explosion.png,/explosionmask.png-/bgland.png-/bgwater.png-/bgspace.png-"
                                            .substring(imageStart, imageEnd);
                                    imageStart = imageEnd + 1;
                                    // Only sheets marked by the level setup in task 20 are loaded.
                                    // If task 20 has not run, spritesNeeded may not yet exist.
                                    if (canvas.spritesNeeded[sheet]) {
                                        objectSprites[sheet] = SpriteSheet.load(layoutPath, imagePaths, null);
                                        System.gc();
                                    }
                                }
                                reticuleSprites = SpriteSheet.loadSheet("/reticule.uspac", "/reticule.png,/reticuleshadows.png", null, 0, null);
                                dangerZoneSprites = SpriteSheet.loadSheet("/dangerzone.uspac", "/dangerzone.png,/dangerzonehexagon.png", null, 0, null);
                                diveBarSprites = SpriteSheet.loadSheet("/divebar.uspac", "/divebar.png", null, 0, null);
                                hudSprites = SpriteSheet.loadSheet("/hud.uspac", "/hud.png", null, 0, null);
                                hudAnimation = new Animation(hudSprites, 0, true);
                                shroudSprites = SpriteSheet.loadSheet("/shroud.uspac", "/shroud.png", null, 0, null);
                                arrowSprites = SpriteSheet.loadSheet("/arrows.uspac", "/arrows.png", null, 0, null);
                                // The ribbon sheet survives reloads and is loaded only once.
                                if (ribbonSprites == null) {
                                    ribbonSprites = SpriteSheet.loadSheet("/ribbon.uspac", "/ribbon.png", null, 0, null);
                                }
                                bubbleSprites = SpriteSheet.loadSheet("/bubble.uspac", "/bubble.png", null, 0, null);
                                Particles.sheet = null;
                                Particles.sheet = SpriteSheet.loadSheet("/particles.uspac", "/particles.png", null, 0, null);
                                break;
                            }
                        case 19:
                            prepareMenu(10);
                            break;
                        case 20:
                            {
                                int level = canvas.currentLevel;
                                DataInputStream in = openResource("/data.bin");
                                try {
                                    in.readShort();
                                    in.readShort();
                                    // The third header short marks where level data starts. Bytes
                                    // are read one at a time until it is reached.
                                    short levelsStart = in.readShort();
                                    int offset = 3;
                                    while (offset < levelsStart) {
                                        offset++;
                                        in.readByte();
                                    }
                                    // skip the levels before the current one
                                    for (int skipped = 0; skipped < level; skipped++) {
                                        int rows = in.readByte() + 127;
                                        byte columns = in.readByte();
                                        for (int row = 0; row < rows; row++) {
                                            int column = 0;
                                            while (column < columns) {
                                                column++;
                                                in.readByte();
                                            }
                                        }
                                    }
                                    int rows = in.readByte() + 127;
                                    byte columns = in.readByte();
                                    levelData = new byte[rows * columns + 2];
                                    // levelData keeps the row byte as stored, not the decoded
                                    // count. For example, 130 rows are stored back as 3.
                                    levelData[0] = (byte) (rows - 127);
                                    levelData[1] = (byte) columns;
                                    for (int row = 0; row < rows; row++) {
                                        for (int column = 0; column < columns; column++) {
                                            levelData[row * columns + column + 2] = in.readByte();
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                } finally {
                                    try {
                                        in.close();
                                    } catch (Exception ignored) {
                                    }
                                }
                                // This runs after the level bytes are read, so a level that failed
                                // to read still resets the sprite and type lists.
                                canvas.spritesNeeded = new boolean[31];
                                canvas.usedTypes = new int[10];
                                canvas.usedTypeCount = 0;
                                canvas.bossParts = null;
                                canvas.bossPartCount = 0;
                                int objects = objectCount();
                                for (int entry = 0; entry < objects; entry++) {
                                    int type = levelObject(entry, 0);
                                    int sheet = typeProperty(type, 2);
                                    canvas.spritesNeeded[sheet] = true;
                                    // Sheet 25 is requested whenever the level has at least one
                                    // object.
                                    canvas.spritesNeeded[25] = true;
                                    // Only types 0 to 8 are registered here. Type 9 is always
                                    // registered afterwards.
                                    if (type < 9) {
                                        canvas.registerType(type);
                                    }
                                }
                                if (canvas.currentLevel != 0) {
                                    // Each story page names, as its first element, the sprite
                                    // sheet it shows, so those sheets must be loaded with the
                                    // level.
                                    if (levelStories[canvas.currentLevel] != null) {
                                        if (levelStories[canvas.currentLevel].length > 0) {
                                            for (int page = 0; page < levelStories[canvas.currentLevel].length; page++) {
                                                canvas.spritesNeeded[levelStories[canvas.currentLevel][page][0]] = true;
                                            }
                                        }
                                    }
                                }
                                canvas.registerType(9);
                                canvas.spritesNeeded[9] = true;
                                // The sheet of type 11 is always loaded, because any shot can turn
                                // into colour 11 through the shroud.
                                int sheet = typeProperty(11, 2);
                                canvas.spritesNeeded[sheet] = true;
                                break;
                            }
                        // Task numbers with no case of their own end here. A number that none of
                        // the inner switches handles does nothing and is simply stepped past.
                        default:
                            switch (task) {
                                case 6:
                                    {
                                        loadText(2, "/text_.utf8");
                                        String title = new String(text(131188));
                                        wrapText(canvas.titleFont, title.toCharArray(), 240);
                                        break;
                                    }
                                case 7:
                                    loadMenuGraph("/PauseMenuGraph.twe");
                                    break;
                                default:
                                    break;
                            }
                            switch (task) {
                                case 5:
                                    {
                                        if (canvas.hasIntro()) {
                                            System.gc();
                                            canvas.introPicture = createPicture(introSprites, 0);
                                            introSprites = null;
                                            System.gc();
                                        }
                                        canvas.splashPicture = new Picture(loadImage("/splash.png"));
                                        System.gc();
                                        String version = ((MIDlet) GameMidlet.instance).getAppProperty("MIDlet-Version");
                                        if (version == null) {
                                            version = "?.?.?";
                                        }
                                        canvas.versionText = version.toCharArray();
                                        String vendor = ((MIDlet) GameMidlet.instance).getAppProperty("MIDlet-Vendor");
                                        if (vendor == null) {
                                            vendor = "??";
                                        }
                                        canvas.vendorText = vendor.toCharArray();
                                        String name = ((MIDlet) GameMidlet.instance).getAppProperty("MIDlet-Name");
                                        if (name == null) {
                                            name = "??";
                                        }
                                        canvas.nameText = name.toCharArray();
                                        SpriteSheet softKeys = canvas.softKeyFontSheet;
                                        keyCanvas = canvas;
                                        softKeyCanvas = canvas;
                                        textCanvas = canvas;
                                        softKeyFont = softKeys;
                                        softKeyHeight = softKeys.height();
                                        softKeyState = 1;
                                        initSoftKeys();
                                        // A continue inside this do-while goes to the loop
                                        // condition, so loadStep still advances past this task
                                        // just as a break would.
                                        continue;
                                    }
                                case 22:
                                    canvas.prepareLayout();
                                    canvas.introPicture = createPicture(introSprites, 0);
                                    introSprites = null;
                                    System.gc();
                                    continue;
                                default:
                                    continue;
                            }
                    }
                } while (++loadStep < loadTasks.length && Clock.now() - started < 100);
            } else {
                loadTasks = null;
            }
        }
        // Music starts more than 500 ms after the request, and only if the menu is showing and not
        // animating. The request is cleared either way, so a missed start is not retried.
        if (musicDelayStart != -1 && Clock.now() - musicDelayStart > 500) {
            if (getState() == 4 && menuAnimState != 3 && menuAnimState != 2) {
                playSound(0);
            }
            musicDelayStart = -1;
        }
        // -4096 marks a finished screen transition
        switch (getState()) {
            case 0:
                setState(1);
                break;
            case 1:
            case 2:
            case 9:
                if (transitionValue() == -4096) {
                    setState(4);
                    return;
                }
                break;
            case 3:
                if (transitionValue() == -4096) {
                    setState(4);
                    return;
                }
                break;
            case 4:
            case 6:
                if (menuGraph != null) {
                    boolean keepGoing = true;
                    if (menuFocus != -1) {
                        // Key handlers return false to consume input. Once one does, no later key
                        // is handled this frame, so the order of these checks sets priority:
                        // digits first, then the fire key, then directions, then soft keys.
                        for (int key = 0; keepGoing && key <= 9; key++) {
                            if (keyCanvas.isKeyPressed(key)) {
                                keepGoing = handleMenuKey(key);
                            }
                        }
                        if (keepGoing && keyCanvas.isKeyPressed(10)) {
                            keepGoing = handleMenuKey(10);
                        }
                        if (keepGoing && keyCanvas.isKeyPressed(11)) {
                            keepGoing = handleMenuKey(11);
                        }
                        if (keepGoing && keyCanvas.isAnyKeyPressed(KEYS_FIRE)) {
                            keepGoing = handleMenuKey(16);
                        }
                        if (keepGoing && keyCanvas.isAnyKeyPressed(KEYS_LEFT)) {
                            keepGoing = handleMenuKey(12);
                        }
                        if (keepGoing && keyCanvas.isAnyKeyPressed(KEYS_RIGHT)) {
                            keepGoing = handleMenuKey(14);
                        }
                        if (keepGoing && keyCanvas.isAnyKeyPressed(KEYS_UP)) {
                            keepGoing = handleMenuKey(13);
                        }
                        if (keepGoing && keyCanvas.isAnyKeyPressed(KEYS_DOWN)) {
                            keepGoing = handleMenuKey(15);
                        }
                        if (keepGoing && keyCanvas.isKeyPressed(21)) {
                            keepGoing = handleSoftKey(0);
                        }
                        if (keepGoing && keyCanvas.isKeyPressed(20)) {
                            keepGoing = handleSoftKey(2);
                        }
                        // Key 19 first acts as the right soft key, and only if that does not
                        // consume it is it passed to the menu as key 17.
                        if (keepGoing && keyCanvas.isKeyPressed(19)) {
                            keepGoing = handleSoftKey(2);
                            if (keepGoing) {
                                keepGoing = handleMenuKey(17);
                            }
                        }
                        if (keepGoing && keyCanvas.isKeyPressed(22)) {
                            handleSoftKey(2);
                        }
                    }
                }
                if (menuGraph != null) {
                    updateMenu(menuGraph, 0);
                }
                updateSoftKeys();
                return;
            case 7:
                switch (playState) {
                    case 0:
                        setupLevel();
                        // The story runs only outside practice, with stories enabled, and when
                        // this level has one. The first ever run of level 0 shows page 7 first.
                        if (this.currentLevel < levelStories.length && levelStories[this.currentLevel] != null && !practiceMode && storyEnabled) {
                            if (!introSeen && this.currentLevel == 0) {
                                setPlayState(7);
                                return;
                            }
                            setPlayState(1);
                            return;
                        }
                        if (tutorialEnabled) {
                            showLevelTip(this.currentLevel);
                        }
                        setPlayState(2);
                        return;
                    case 1:
                        {
                            if (isKeyPressed(21) || isAnyKeyPressed(KEYS_FIRE)) {
                                // Levels 0 and 45 page through the intro, counted by
                                // introPageCount. Other levels page through their own story
                                // entries, where element 1 of each page is its text id.
                                if (this.currentLevel != 0 && this.currentLevel != 45) {
                                    if (this.storyPage < levelStories[this.currentLevel].length - 1) {
                                        this.storyPage++;
                                        // On the last page the soft keys change to a single left
                                        // label.
                                        if (this.storyPage == levelStories[this.currentLevel].length - 1) {
                                            leftSoftKey = text(7);
                                            rightSoftKey = null;
                                            updateSoftKeys();
                                        }
                                        textWidth = 169;
                                        char[] page = text(levelStories[this.currentLevel][this.storyPage][1]);
                                        storyLines = wrapText(smallFont, page, textWidth);
                                    } else {
                                        this.storyPage = 0;
                                        if (tutorialEnabled) {
                                            showLevelTip(this.currentLevel);
                                        }
                                        setPlayState(2);
                                    }
                                } else if (this.storyPage >= introPageCount) {
                                    this.storyPage = 0;
                                    if (this.currentLevel != 0) {
                                        int level;
                                        // Any level at or beyond the level count in levelTable[0]
                                        // wraps to 0.
                                        if (this.currentLevel < levelTable[0]) {
                                            level = this.currentLevel;
                                        } else {
                                            level = 0;
                                        }
                                        this.currentLevel = level;
                                        setState(2);
                                    } else {
                                        if (tutorialEnabled) {
                                            showLevelTip(this.currentLevel);
                                        }
                                        setPlayState(2);
                                    }
                                } else {
                                    this.storyPage++;
                                    if (this.storyPage == introPageCount) {
                                        leftSoftKey = text(7);
                                        rightSoftKey = null;
                                        updateSoftKeys();
                                    }
                                }
                            }
                            if (!isKeyPressed(22) && !isKeyPressed(20)) {
                                if (isKeyPressed(19)) {
                                    setState(2);
                                    if (!practiceMode) {
                                        exitToMenu = true;
                                        return;
                                    }
                                }
                                break;
                            }
                            int page = this.storyPage;
                            int lastPage;
                            if (this.currentLevel != 0 && this.currentLevel != 45) {
                                lastPage = levelStories[this.currentLevel].length - 1;
                            } else {
                                lastPage = introPageCount;
                            }
                            // Skipping from a page other than the last goes straight to play. At
                            // level 45 it leaves the level instead.
                            if (page != lastPage) {
                                this.storyPage = 0;
                                if (this.currentLevel != 45) {
                                    if (tutorialEnabled) {
                                        showLevelTip(this.currentLevel);
                                    }
                                    setPlayState(2);
                                    return;
                                }
                                int level;
                                if (this.currentLevel >= levelTable[0]) {
                                    level = 0;
                                } else {
                                    level = this.currentLevel;
                                }
                                this.currentLevel = level;
                                setState(2);
                                if (!practiceMode) {
                                    exitToMenu = true;
                                    return;
                                }
                            }
                            break;
                        }
                    case 2:
                        // A back or menu key press, or command state 2, opens the pause menu.
                        // Phase 6 keeps play running even then.
                        if (!isKeyPressed(22) && !isKeyPressed(20) && !isKeyPressed(19) && commandState() != 2 || turnPhase == 6) {
                            if (this.particles != null) {
                                // velocities are slowed towards zero but never reversed
                                Particles system = this.particles;
                                for (int p = 0; p < 100; p++) {
                                    // Particle data uses element 9 as remaining life and 10 as
                                    // start delay. Elements 3 to 5 are velocity, 6 to 8
                                    // acceleration, and 0 to 2 position. Elements 12 to 15 are the
                                    // frame, the frame timer, the frame length and the frame
                                    // count.
                                    if (system.data[p][9] > 0) {
                                        if (system.data[p][10] <= 0) {
                                            int signX;
                                            if (system.data[p][3] != 0) {
                                                if (system.data[p][3] > 0) {
                                                    signX = 1;
                                                } else {
                                                    signX = -1;
                                                }
                                            } else {
                                                signX = 0;
                                            }
                                            // The first pass adds acceleration and zeroes any axis
                                            // whose sign flipped or that was already zero. So
                                            // acceleration never starts a particle from rest.
                                            system.data[p][3] += system.data[p][6];
                                            if (signX != 0) {
                                                int newSignX;
                                                if (system.data[p][3] <= 0) {
                                                    newSignX = -1;
                                                } else {
                                                    newSignX = 1;
                                                }
                                                if (signX != newSignX) {
                                                    system.data[p][3] = 0;
                                                }
                                            } else {
                                                system.data[p][3] = 0;
                                            }
                                            int signY;
                                            if (system.data[p][4] != 0) {
                                                if (system.data[p][4] <= 0) {
                                                    signY = -1;
                                                } else {
                                                    signY = 1;
                                                }
                                            } else {
                                                signY = 0;
                                            }
                                            system.data[p][4] += system.data[p][7];
                                            if (signY != 0) {
                                                int newSignY;
                                                if (system.data[p][4] <= 0) {
                                                    newSignY = -1;
                                                } else {
                                                    newSignY = 1;
                                                }
                                                if (signY != newSignY) {
                                                    system.data[p][4] = 0;
                                                }
                                            } else {
                                                system.data[p][4] = 0;
                                            }
                                            int signZ;
                                            if (system.data[p][5] != 0) {
                                                if (system.data[p][5] <= 0) {
                                                    signZ = -1;
                                                } else {
                                                    signZ = 1;
                                                }
                                            } else {
                                                signZ = 0;
                                            }
                                            system.data[p][5] += system.data[p][8];
                                            if (signZ != 0) {
                                                int newSignZ;
                                                if (system.data[p][5] <= 0) {
                                                    newSignZ = -1;
                                                } else {
                                                    newSignZ = 1;
                                                }
                                                if (signZ != newSignZ) {
                                                    system.data[p][5] = 0;
                                                }
                                            } else {
                                                system.data[p][5] = 0;
                                            }
                                            // Acceleration is then added a second time without the
                                            // clamp, so a velocity zeroed above can pick up the
                                            // acceleration's sign.
                                            system.data[p][3] += system.data[p][6];
                                            system.data[p][4] += system.data[p][7];
                                            system.data[p][5] += system.data[p][8];
                                            system.data[p][0] += system.data[p][3];
                                            system.data[p][1] += system.data[p][4];
                                            system.data[p][2] += system.data[p][5];
                                            // The animation stops on its last frame instead of
                                            // looping. For example, with 4 frames it stops at
                                            // frame 3.
                                            if (system.data[p][15] > 0 && system.data[p][12] < system.data[p][15] - 1) {
                                                system.data[p][13]++;
                                                if (system.data[p][13] >= system.data[p][14]) {
                                                    system.data[p][13] = 0;
                                                    system.data[p][12]++;
                                                }
                                            }
                                            system.data[p][9]--;
                                        } else {
                                            system.data[p][10]--;
                                        }
                                    }
                                }
                            }
                            if (messageVisible && elapsed(3) > 1000) {
                                messageVisible = false;
                                messageText = null;
                            }
                            boolean hintConsumed;
                            // While hints are queued, type 1 and type 2 hints take all input. Type
                            // 0 hints only pass control on to the next hint.
                            if (!hintsClear()) {
                                if (!hintStarted) {
                                    nextHint();
                                }
                                switch (hints[hintIndex].type) {
                                    case 0:
                                        if (elapsed(2) > 1000) {
                                            // Hint ids start at 7 in hintPending, so id 7 clears
                                            // slot 0.
                                            hintPending[hints[hintIndex].id - 7] = false;
                                            hintConsumed = nextHint();
                                            break;
                                        }
                                        hintConsumed = false;
                                        break;
                                    case 1:
                                        if (elapsed(5) > 500) {
                                            if (markerSide == 0) {
                                                // The marker alternates between two positions every
                                                // 500 ms until 3 s have passed or the left soft key
                                                // is pressed.
                                                placeMarker(0, 0, 60, 80);
                                                markerSide = 1;
                                            } else {
                                                placeMarker(0, 1, 180, 80);
                                                markerSide = 0;
                                            }
                                            resetTimer(5);
                                        }
                                        if (elapsed(2) > 3000 || isKeyPressed(21)) {
                                            nextHint();
                                        }
                                        hintConsumed = true;
                                        break;
                                    case 2:
                                        if (isKeyPressed(21)) {
                                            if (turnPhase != 98) {
                                                // Phase 98 is the tutorial walk-through, whose hints
                                                // are not recorded as seen.
                                                hintsSeen[hints[hintIndex].seenIndex] = true;
                                            }
                                            nextHint();
                                        }
                                        hintConsumed = true;
                                        break;
                                    default:
                                        hintConsumed = false;
                                        break;
                                }
                            } else {
                                hintConsumed = false;
                            }
                            if (!hintConsumed) {
                                if (isAnyKeyHeld(KEYS_RIGHT)) {
                                    aimer.turnRight();
                                    resetTimer(1);
                                    updateAim();
                                }
                                if (isAnyKeyHeld(KEYS_LEFT)) {
                                    aimer.turnLeft();
                                    resetTimer(1);
                                    updateAim();
                                }
                                // Raising or lowering the aim works only while guide shots remain.
                                if (isAnyKeyHeld(KEYS_UP) && guideShots > 0) {
                                    aimer.raise();
                                    resetTimer(1);
                                    updateAim();
                                }
                                if (isAnyKeyHeld(KEYS_DOWN) && guideShots > 0) {
                                    aimer.lower();
                                    resetTimer(1);
                                    updateAim();
                                }
                                if (Aimer.locked) {
                                    if (hudAnimation != null) {
                                        if (hudAnimation.state() == 1) {
                                            hudAnimation.update(50);
                                        } else {
                                            hudAnimation.play(0, 1, 0, true);
                                        }
                                    }
                                } else if (hudAnimation != null && hudAnimation.state() != -1) {
                                    hudAnimation.play(0, -1, 0, true);
                                }
                                // A shot may be fired only while waiting for input and when no
                                // bubble is still animating.
                                if (turnPhase == 0 && isAnyKeyPressed(KEYS_FIRE) && busyCount == 0) {
                                    // A locked target flies the bubble to a fixed point, phase 2.
                                    // Otherwise it is launched at speed 30 along the aim angle,
                                    // phase 1. The vertical speed is negated so that angle 0 goes
                                    // up the screen.
                                    if (Aimer.mode() != 0) {
                                        bubbles[activeBubble].setPosition(aimer.originX(), aimer.originY());
                                        bubbles[activeBubble].setTarget(Aimer.lockX, Aimer.lockY, Aimer.lockZ, Aimer.lockTime);
                                        bubbles[activeBubble].setMotion(8);
                                        setTurnPhase(2);
                                        shotX = Aimer.lockX;
                                        shotY = Aimer.lockY;
                                        shotZ = Aimer.lockZ;
                                    } else {
                                        int angle = Aimer.angle();
                                        int velocityX = 30 * sin(angle);
                                        int velocityY = -(30 * cos(angle));
                                        bubbles[activeBubble].setVelocity(velocityX, velocityY);
                                        bubbles[activeBubble].setMotion(1);
                                        shotX = velocityX;
                                        shotY = velocityY;
                                        shotZ = 0;
                                        setTurnPhase(1);
                                    }
                                    int shooter = activeBubble;
                                    int shotColour = bubbles[activeBubble].colour();
                                    Bubble.shotFrame = 0;
                                    aimer.reset();
                                    // The shot is followed by the next shooter straight away only
                                    // when shooters are queued or the mode is 2. Colour 12 never
                                    // is. Otherwise advancing waits until the turn ends.
                                    if (queuedShooters == 0 && gameMode != 2 || shotColour == 12) {
                                        autoAdvance = true;
                                    } else {
                                        autoAdvance = false;
                                        advanceShooter();
                                        this.nextShooter = activeBubble;
                                        // advanceShooter changes activeBubble, so the next shooter
                                        // is remembered and the fired bubble is restored as
                                        // active.
                                        activeBubble = shooter;
                                    }
                                    Bubble shot = bubbles[activeBubble];
                                    if (shot.colour() == 11) {
                                        specialFired = true;
                                    }
                                    // does any landed cell touch a plain bubble or a type 9 object?
                                    int cell = 0;
                                    boolean touching;
                                    search: while (true) {
                                        // landedCells ends at the first -1 or at the array's end.
                                        // Each entry is row*11 + column, so 25 is column 3, row 2.
                                        if (cell >= landedCells.length || landedCells[cell] == -1) {
                                            touching = false;
                                            break;
                                        }
                                        int column = landedCells[cell] % 11;
                                        int row = landedCells[cell] / 11;
                                        for (int side = 0; side < 6; side++) {
                                            neighbour = neighbourCell(column, row, side, neighbour);
                                            if (neighbour[0] != -1 && neighbour[1] != -1) {
                                                int found = bubbleAt(neighbour[0], neighbour[1]);
                                                if (found != -1 && (bubbles[found].category() == 0 || bubbles[found].typeId() == 9)) {
                                                    touching = true;
                                                    break search;
                                                }
                                            }
                                        }
                                        cell++;
                                    }
                                    touchingTarget = touching;
                                    if (shot.typeId() == 1 && !practiceMode) {
                                        achievementCounter++;
                                    }
                                    // Achievement 9 fires once, after 100 shots of type 1 outside
                                    // practice, and adds 3000 points.
                                    if (achievementCounter >= 100 && !achievements[9] && !practiceMode) {
                                        showMessage(text(47), text(79), ribbonSprites, 0, 1, -1);
                                        achievements[9] = true;
                                        score += 3000;
                                        newAchievements[newAchievementCount] = 9;
                                        newAchievementCount++;
                                    }
                                    if (cooldown > 0) {
                                        cooldown--;
                                    }
                                    if (guideShots > 0) {
                                        guideShots--;
                                    }
                                    // When guide shots run out the guide is turned off. This also
                                    // applies when none were given.
                                    if (guideShots == 0) {
                                        aimer.setGuide(0);
                                    }
                                    updateAim();
                                    hasFired = true;
                                }
                                switch (turnPhase) {
                                    case 0:
                                        if (!hintShown && !hasFired && elapsed(1) > 3000 && hintCell[0] != -1 && hintCell[1] != -1) {
                                            highlightCell(hintCell[0], hintCell[1], 2);
                                            hintShown = true;
                                            hintBlinkOn = false;
                                            resetTimer(4);
                                        }
                                        if (hintShown) {
                                            if (!hintBlinkOn && elapsed(4) > 3000) {
                                                for (int idx = 0; idx < bubbles.length; idx++) {
                                                    if (bubbles[idx].marked) {
                                                        bubbles[idx].highlighted = true;
                                                    }
                                                }
                                                hintBlinkOn = true;
                                                resetTimer(4);
                                            }
                                            if (hintBlinkOn && elapsed(4) > 3000) {
                                                for (int idx = 0; idx < bubbles.length; idx++) {
                                                    if (bubbles[idx].marked) {
                                                        bubbles[idx].highlighted = false;
                                                    }
                                                }
                                                hintBlinkOn = false;
                                                resetTimer(4);
                                            }
                                        }
                                        break;
                                    case 1:
                                        {
                                            int status = bubbles[activeBubble].status();
                                            // Statuses 1 and 8 mean the shot is still moving. Any
                                            // other status ends the flight.
                                            if (status != 1 && status != 8) {
                                                if (!landingHandled && bubbles[activeBubble].status() == 3) {
                                                    handleLanding(bubbles[activeBubble]);
                                                }
                                                if (!findMatches()) {
                                                    if (isLevelLost()) {
                                                        pendingResult = 5;
                                                        setTurnPhase(11);
                                                        break;
                                                    }
                                                    setTurnPhase(3);
                                                    break;
                                                }
                                                playSound(5);
                                                setTurnPhase(3);
                                            }
                                            break;
                                        }
                                    case 2:
                                        {
                                            int status = bubbles[activeBubble].status();
                                            if (status != 1 && status != 8 && status != 16 && status != 10 && status != 17 && status != 12) {
                                                if (!landingHandled && bubbles[activeBubble].status() == 3) {
                                                    handleLanding(bubbles[activeBubble]);
                                                }
                                                // A locked shot that stopped without anchoring, and
                                                // not in status 3, is dropped straight down at 30 in
                                                // fixed point. It then finishes as a free shot in
                                                // phase 1.
                                                if (bubbles[activeBubble].isAlive() && !bubbles[activeBubble].isAnchored() && status != 3) {
                                                    detach(activeBubble);
                                                    bubbles[activeBubble].setVelocity(0, 30 << 12);
                                                    bubbles[activeBubble].setMotion(1);
                                                    bubbles[activeBubble].setFlags(64);
                                                    setTurnPhase(1);
                                                    break;
                                                }
                                                boolean popped;
                                                if (matchCount > 0) {
                                                    // Fewer than three matched bubbles only get their
                                                    // motion reset to 0, and the match is then cleared
                                                    // without scoring.
                                                    if (matchCount >= 3) {
                                                        popped = true;
                                                    } else {
                                                        popped = false;
                                                    }
                                                    int motion;
                                                    if (!popped) {
                                                        motion = 0;
                                                    } else {
                                                        motion = 5;
                                                    }
                                                    for (int idx = 0; idx < matchCount; idx++) {
                                                        if (bubbles[matchedBubbles[idx]].status() == 4) {
                                                            bubbles[matchedBubbles[idx]].setMotion(motion);
                                                        }
                                                        if (popped) {
                                                            popBubble(matchedBubbles[idx]);
                                                        }
                                                    }
                                                    if (matchCount >= 3) {
                                                        chain++;
                                                        clearCount++;
                                                        missStreak = 0;
                                                        matchedThisTurn = true;
                                                        if (chain >= 2) {
                                                            // The chain bonus starts at the second consecutive
                                                            // clear: 300 for chain 2, 400 for chain 3, and 100
                                                            // more for each further clear.
                                                            chainScore += 300 + (chain - 2) * 100;
                                                            turnScore += 300 + (chain - 2) * 100;
                                                            if (chain == 2) {
                                                                doubleChains++;
                                                            }
                                                        }
                                                        // Pops score triangularly. For example, 4 popped
                                                        // give 4*5/2 = 10, times 75 = 750. Dropped bubbles
                                                        // use 50, so 3 dropped give 6*50 = 300.
                                                        turnScore += (poppedCount * (poppedCount + 1) >> 1) * 75;
                                                        popScore += (poppedCount * (poppedCount + 1) >> 1) * 75;
                                                        turnScore += (droppedCount * (droppedCount + 1) >> 1) * 50;
                                                        dropScore += (droppedCount * (droppedCount + 1) >> 1) * 50;
                                                        turnScore += this.specialCount * 100;
                                                        specialScore += this.specialCount * 100;
                                                        applyTurnScore();
                                                        if (turnScore <= 0) {}
                                                    }
                                                    resetMatch();
                                                } else {
                                                    popped = false;
                                                }
                                                if (!popped) {
                                                    if (isLevelLost()) {
                                                        pendingResult = 5;
                                                        setTurnPhase(11);
                                                        break;
                                                    }
                                                    setTurnPhase(3);
                                                    break;
                                                }
                                                playSound(5);
                                                setTurnPhase(3);
                                            }
                                            break;
                                        }
                                    case 3:
                                        settleBubbles();
                                        // Falling bubbles and win checks are settled in phase 4.
                                        // Phase 3 only checks for a win early when nothing is
                                        // falling.
                                        if (!hasFalling()) {
                                            if (isLevelWon()) {
                                                pendingResult = 6;
                                                setTurnPhase(11);
                                                break;
                                            }
                                            setTurnPhase(4);
                                            break;
                                        }
                                        setTurnPhase(4);
                                        break;
                                    case 4:
                                        if (busyCount == 0) {
                                            if (!isLevelWon()) {
                                                if (!isLevelLost()) {
                                                    boolean advanced = false;
                                                    switch (gameMode) {
                                                        case 0:
                                                            // When the next shooter was already prepared at
                                                            // firing, it becomes active only if it is still
                                                            // alive.
                                                            if (!autoAdvance) {
                                                                if (this.nextShooter != -1) {
                                                                    int next = this.nextShooter;
                                                                    if (bubbles[next].isAlive()) {
                                                                        activeBubble = this.nextShooter;
                                                                    }
                                                                }
                                                            } else {
                                                                advanced = advanceShooter();
                                                            }
                                                            if (advanced) {
                                                                refreshGrid();
                                                                checkDanger();
                                                                setTurnPhase(9);
                                                                break;
                                                            }
                                                            setTurnPhase(11);
                                                            break;
                                                        case 1:
                                                            {
                                                                boolean spin;
                                                                // Status 6 ends the turn without a spin. Any other
                                                                // status advances the shooter and starts the spin in
                                                                // phase 7.
                                                                if (bubbles[activeBubble].status() == 6) {
                                                                    spin = false;
                                                                } else {
                                                                    spin = true;
                                                                }
                                                                if (spin) {
                                                                    if (!autoAdvance) {
                                                                        if (this.nextShooter != -1) {
                                                                            int next = this.nextShooter;
                                                                            if (bubbles[next].isAlive()) {
                                                                                activeBubble = this.nextShooter;
                                                                            }
                                                                        }
                                                                    } else {
                                                                        advanced = advanceShooter();
                                                                    }
                                                                    if (advanced) {
                                                                        checkDanger();
                                                                    }
                                                                    if (bossActive && bubbles[bossParts[0]].typeId() == 14) {
                                                                        // Boss type 14 swaps spin direction after two
                                                                        // clockwise steps or one counter-clockwise step.
                                                                        if (spinDirection == 1 && spinStep == 2 || spinDirection == -1 && spinStep == 1) {
                                                                            spinStep = 0;
                                                                            spinDirection = -spinDirection;
                                                                        }
                                                                        spinStep++;
                                                                    }
                                                                    setTurnPhase(7);
                                                                    break;
                                                                }
                                                                setTurnPhase(0);
                                                                break;
                                                            }
                                                        case 2:
                                                            {
                                                                shotsSinceRow++;
                                                                boolean scrolled;
                                                                // Mode 2 adds a new row every third shot, or earlier
                                                                // when shouldAddRow asks.
                                                                if (shotsSinceRow < 3 && !shouldAddRow()) {
                                                                    scrolled = false;
                                                                    setTurnPhase(11);
                                                                } else {
                                                                    // Rows can be added only while scrollRow is within
                                                                    // the level's height minus the 15 visible rows.
                                                                    // After that scrollRow becomes -1 and scrolling
                                                                    // stops.
                                                                    if (scrollRow >= 0 && scrollRow <= levelProperty(this.currentLevel, 4) - 15) {
                                                                        boolean parity;
                                                                        if (!rowParity) {
                                                                            parity = true;
                                                                        } else {
                                                                            parity = false;
                                                                        }
                                                                        rowParity = parity;
                                                                        rowBuffer = new int[11];
                                                                        spawnBuffer = new int[16];
                                                                        spawnBufferCount = 0;
                                                                        for (int column = 0; column < 11; column++) {
                                                                            rowBuffer[column] = column;
                                                                        }
                                                                        shiftGrid(gridOffsetX, gridOffsetY);
                                                                        // move every settled bubble one row down
                                                                        for (int idx = 0; idx < bubbles.length; idx++) {
                                                                            Bubble bubble = bubbles[idx];
                                                                            // Settled bubbles of categories 0, 1, 3 and 4 move
                                                                            // down one row. Category 3 is moved but not entered
                                                                            // in the grid, and its linked partner follows with
                                                                            // no cell.
                                                                            if ((bubble.category() == 0 || bubble.category() == 1 || bubble.category() == 4
                                                                                    || bubble.category() == 3) && bubble.status() == 0) {
                                                                                int column = bubble.column();
                                                                                int row = bubble.row() + 1;
                                                                                cellToPixel(column, row, cellPosition);
                                                                                if (bubble.hasLink()) {
                                                                                    bubbles[bubble.linkIndex()].setPosition(cellPosition[0], cellPosition[1]);
                                                                                    bubbles[bubble.linkIndex()].setCell(-1, -1);
                                                                                }
                                                                                bubble.setPosition(cellPosition[0], cellPosition[1]);
                                                                                bubble.setCell(column, row);
                                                                                if (bubble.category() != 3) {
                                                                                    placeInGrid(column, row, idx);
                                                                                }
                                                                            }
                                                                        }
                                                                        // spawn the level's objects of the new top row
                                                                        int previous = 0;
                                                                        // Level objects are tagged with negative row ids, so
                                                                        // scroll step n spawns the objects whose row is -n.
                                                                        int rowId = -scrollRow;
                                                                        int objects = objectCount();
                                                                        for (int idx = 0; idx < objects; idx++) {
                                                                            int type = levelObject(idx, 0);
                                                                            int variant = levelObject(idx, 1);
                                                                            int column = levelObject(idx, 2);
                                                                            if (levelObject(idx, 3) == rowId) {
                                                                                cellToPixel(column, 0, cellPosition);
                                                                                int spawned = spawnBubble(type, cellPosition[0], cellPosition[1], 0);
                                                                                bubbles[spawned].setVariant(variant);
                                                                                bubbles[spawned].resetState();
                                                                                bubbles[spawned].setCell(column, 0);
                                                                                // Category 5 objects are not placed. Each is linked
                                                                                // both ways to the object spawned just before it in
                                                                                // this row, and it is fixed with no cell.
                                                                                if (bubbles[spawned].category() != 5) {
                                                                                    if (typeProperty(type, 1) != 3) {
                                                                                        placeInGrid(column, 0, spawned);
                                                                                    }
                                                                                    if (isAnchorCell(column, 0)) {
                                                                                        fixBubble(spawned);
                                                                                    }
                                                                                    // Type property 1 equal to 3 marks a boss part. Up
                                                                                    // to 10 parts are recorded, and all are fixed in
                                                                                    // place.
                                                                                    if (typeProperty(type, 1) == 3) {
                                                                                        if (bossParts == null) {
                                                                                            bossParts = new int[10];
                                                                                        }
                                                                                        bossActive = true;
                                                                                        bossParts[bossPartCount] = spawned;
                                                                                        bossPartCount++;
                                                                                        fixBubble(spawned);
                                                                                    }
                                                                                } else {
                                                                                    bubbles[spawned].setLink(previous);
                                                                                    bubbles[previous].setLink(spawned);
                                                                                    bubbles[spawned].setCell(-1, -1);
                                                                                    fixBubble(spawned);
                                                                                    bubbles[spawned].setMode(3);
                                                                                }
                                                                                previous = spawned;
                                                                                countType(type);
                                                                            }
                                                                        }
                                                                        if (bossActive) {
                                                                            this.bossSpeed = typeProperty(bubbles[bossParts[0]].typeId(), 4);
                                                                        }
                                                                        shotsSinceRow = 0;
                                                                        updateLayout();
                                                                        settleBubbles();
                                                                        // fill the gap in the top row beside each second-row bubble
                                                                        for (int idx = 0; idx < 120; idx++) {
                                                                            // This loop checks the first 120 slots, so bubbles
                                                                            // must hold at least 120 entries.
                                                                            Piece piece = bubbles[idx];
                                                                            if (piece.status() == 0 && piece.isAlive() && !piece.hasFlag(2)
                                                                                    && piece.row() == 1) {
                                                                                neighbourCell(piece.column(), 1, 1, neighbour);
                                                                                int firstColumn = neighbour[0];
                                                                                neighbourCell(piece.column(), 1, 2, neighbour);
                                                                                int secondColumn = neighbour[0];
                                                                                int gap = 1;
                                                                                // Starting from a second-row bubble's two upper
                                                                                // neighbours, the loop widens by one column each
                                                                                // pass. It fills the empty top-row run on whichever
                                                                                // side first meets an occupied cell. A run that
                                                                                // meets nothing within 11 columns is left empty.
                                                                                while (gap < 11) {
                                                                                    if (bubbleAt(firstColumn - gap, 0) == -1) {
                                                                                        if (bubbleAt(secondColumn + gap, 0) == -1) {
                                                                                            gap++;
                                                                                            continue;
                                                                                        }
                                                                                        for (int column = secondColumn; column < secondColumn + gap; column++) {
                                                                                            int spawned = spawnBubble(piece.typeId(), 0, 0, 0);
                                                                                            bubbles[spawned].setCell(column, 0);
                                                                                            bubbles[spawned].setPosition(cellX(column, 0), cellY(0));
                                                                                            placeInGrid(column, 0, spawned);
                                                                                            if (!isSupported(spawned)) {
                                                                                                fixBubble(spawned);
                                                                                            }
                                                                                        }
                                                                                        break;
                                                                                    }
                                                                                    for (int column = firstColumn - gap + 1; column <= firstColumn; column++) {
                                                                                        int spawned = spawnBubble(piece.typeId(), 0, 0, 0);
                                                                                        bubbles[spawned].setCell(column, 0);
                                                                                        bubbles[spawned].setPosition(cellX(column, 0), cellY(0));
                                                                                        placeInGrid(column, 0, spawned);
                                                                                        if (!isSupported(spawned)) {
                                                                                            fixBubble(spawned);
                                                                                        }
                                                                                    }
                                                                                    break;
                                                                                }
                                                                            }
                                                                        }
                                                                        scrollRow++;
                                                                    } else {
                                                                        scrollRow = -1;
                                                                    }
                                                                    settleBubbles();
                                                                    if (hasFalling()) {
                                                                        setTurnPhase(4);
                                                                    }
                                                                    shotsSinceRow = 0;
                                                                    if (!bossActive || bossState != 0) {
                                                                        refreshGrid();
                                                                        checkDanger();
                                                                    }
                                                                    scrolled = true;
                                                                    setTurnPhase(10);
                                                                }
                                                                if (!autoAdvance) {
                                                                    if (this.nextShooter != -1) {
                                                                        int next = this.nextShooter;
                                                                        if (bubbles[next].isAlive()) {
                                                                            activeBubble = this.nextShooter;
                                                                        }
                                                                    }
                                                                } else {
                                                                    advanceShooter();
                                                                }
                                                                if (!scrolled) {
                                                                    setTurnPhase(11);
                                                                    break;
                                                                }
                                                                setTurnPhase(10);
                                                                break;
                                                            }
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                                pendingResult = 5;
                                                setTurnPhase(11);
                                                break;
                                            }
                                            pendingResult = 6;
                                            setTurnPhase(11);
                                        }
                                        break;
                                    case 5:
                                        // shroud the plain bubbles one by one
                                        if (shroudStep != 0) {
                                            if (shroudQueue.size() != 0) {
                                                // Each frame covers one random plain bubble, one
                                                // whose type property 1 is 0. Step 0 only fills the
                                                // queue, and an empty queue finishes the shroud.
                                                int pick = randomIndex(shroudQueue.size() - 1);
                                                Bubble covered = (Bubble) shroudQueue.elementAt(pick);
                                                shroudQueue.removeElementAt(pick);
                                                covered.setColour(11);
                                                covered.setVariant(0);
                                                covered.overlay = new Animation(shroudSprites, 2, true);
                                                covered.overlay.play(2, 0, 0, true);
                                                shroudStep++;
                                            } else {
                                                shroudDone = true;
                                                shroudStep = 0;
                                                shroudQueue = null;
                                            }
                                        } else {
                                            for (int idx = 0; idx < bubbles.length; idx++) {
                                                Piece piece = bubbles[idx];
                                                if (piece.isAlive() && typeProperty(piece.typeId(), 1) == 0) {
                                                    // shroudQueue must already exist when phase 5
                                                    // starts, because it is not created here.
                                                    shroudQueue.addElement(piece);
                                                }
                                            }
                                            shroudStep++;
                                        }
                                        if (shroudDone) {
                                            setPlayState(4);
                                        }
                                        break;
                                    case 6:
                                        if (busyCount == 0) {
                                            setPlayState(3);
                                        }
                                        break;
                                    case 7:
                                        if (!isLevelLost()) {
                                            if (spinFrames < 5) {
                                                // turn the field around its centre, a sixth of a turn over five frames
                                                int angle = div(spinDirection * 12867, 15 << 12);
                                                for (int idx = 0; idx < bubbles.length; idx++) {
                                                    if (bubbles[idx].isAlive() && bubbles[idx].status() == 0 && bubbles[idx].category() != 2
                                                            && bubbles[idx].category() != 3) {
                                                        this.rotated[0] = bubbles[idx].pixelX();
                                                        this.rotated[1] = bubbles[idx].pixelY();
                                                        this.rotated[2] = 0;
                                                        this.rotated[0] -= spinCenter[0];
                                                        this.rotated[1] -= spinCenter[1];
                                                        int[] source = this.rotated;
                                                        int[] target = this.rotated;
                                                        int sine = sin(angle);
                                                        int cosine = cos(angle);
                                                        int rotatedX = mul(source[0], cosine) - mul(source[1], sine);
                                                        target[1] = mul(source[0], sine) + mul(source[1], cosine);
                                                        target[0] = rotatedX;
                                                        target[2] = source[2];
                                                        this.rotated[0] += spinCenter[0];
                                                        this.rotated[1] += spinCenter[1];
                                                        bubbles[idx].moveTo(this.rotated[0], this.rotated[1]);
                                                    }
                                                }
                                                spinFrames++;
                                                break;
                                            }
                                            spinFrames = 0;
                                            updateLayout();
                                            setTurnPhase(11);
                                            break;
                                        }
                                        pendingResult = 5;
                                        setTurnPhase(11);
                                        break;
                                    case 9:
                                        waitFrames--;
                                        if (waitFrames <= 0) {
                                            waitFrames = 0;
                                            waiting = false;
                                            if (!isLevelLost()) {
                                                setTurnPhase(11);
                                                break;
                                            }
                                            pendingResult = 5;
                                            setTurnPhase(11);
                                        }
                                        break;
                                    case 10:
                                        waitFrames--;
                                        if (waitFrames <= 0) {
                                            waitFrames = 0;
                                            if (!isLevelLost()) {
                                                setTurnPhase(11);
                                                if (scrollRow >= 0 && scrollRow <= levelProperty(this.currentLevel, 4) - 15 || !bossActive) {
                                                    break;
                                                }
                                                if (tutorialEnabled && !hintsSeen[23]) {
                                                    showMessage(text(131243), text(131215), null, -1, 2, 23);
                                                }
                                                scrollFinished = true;
                                                break;
                                            }
                                            pendingResult = 5;
                                            setTurnPhase(11);
                                        }
                                        break;
                                    case 11:
                                        if (busyCount == 0) {
                                            if (!findMatches()) {
                                                // Result 6 is a win and result 5 a loss. Either one
                                                // waits until every hint is dismissed before going
                                                // to phase 6 or 5.
                                                if (pendingResult != 6) {
                                                    if (pendingResult != 5) {
                                                        landingHandled = false;
                                                        int current = activeBubble;
                                                        Bubble shooter = bubbles[current];
                                                        // Special types and types 9, 11 and 12 keep their
                                                        // colour when the next shot is prepared.
                                                        if (!isSpecialType(shooter.typeId()) && recolourEnabled() && shooter.typeId() != 9 && shooter.typeId() != 11
                                                                && shooter.typeId() != 12) {
                                                            shooter.setColour(nextColour());
                                                        }
                                                        int linked = linkedBubble;
                                                        if (linked != -1) {
                                                            Bubble partner = bubbles[linked];
                                                            if (!isSpecialType(partner.typeId()) && recolourEnabled() && partner.typeId() != 9 && partner.typeId() != 11
                                                                    && partner.typeId() != 12) {
                                                                partner.setColour(nextColour());
                                                            }
                                                        }
                                                        Bubble.shotFrame = 0;
                                                        Bubble.dirty = true;
                                                        Bubble.lastHit = -1;
                                                        prepareShot();
                                                        setTurnPhase(0);
                                                        break;
                                                    }
                                                    if (messageVisible) {
                                                        messageVisible = false;
                                                    }
                                                    if (hintsClear()) {
                                                        setTurnPhase(5);
                                                    }
                                                    break;
                                                }
                                                if (messageVisible) {
                                                    messageVisible = false;
                                                }
                                                if (hintsClear()) {
                                                    setTurnPhase(6);
                                                }
                                                break;
                                            }
                                            playSound(5);
                                            setTurnPhase(3);
                                        }
                                        break;
                                    case 98:
                                        if (isAnyKeyPressed(KEYS_FIRE)) {
                                            tutorialPage++;
                                            if (tutorialPage < tutorialCount) {
                                                // Tutorial pages come in order: intro pages with a
                                                // ribbon, then tips with a title and body, then the
                                                // remaining single-text pages.
                                                if (tutorialPage >= tutorialIntroCount) {
                                                    if (tutorialPage < tutorialIntroCount + tutorialTipCount) {
                                                        showMessage(text(tutorialPages[tutorialPage][0]), text(tutorialPages[tutorialPage][1]), null, -1, 2, -1);
                                                        break;
                                                    }
                                                    showMessage(text(tutorialPages[tutorialPage][0]), null, null, 9, 0, -1);
                                                    break;
                                                }
                                                showMessage(text(tutorialPages[tutorialPage][0]), text(tutorialPages[tutorialPage][1]), ribbonSprites, 0, 1, -1);
                                                break;
                                            }
                                            setTurnPhase(0);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                aimer.update();
                                if (Aimer.mode() == 0) {
                                    updateTrajectory(aimer.targetX(), aimer.targetY());
                                } else {
                                    aimTimer = 0;
                                    aimReset = true;
                                }
                                // The active bubble is ticked last, after the others, so this
                                // frame's busy count includes its state from before its own tick.
                                busyCount = 0;
                                for (int idx = 0; idx < bubbles.length; idx++) {
                                    if (idx != activeBubble) {
                                        bubbles[idx].tick(50);
                                    }
                                    if (idx != activeBubble && bubbles[idx].isBusy()) {
                                        busyCount++;
                                    }
                                }
                                if (bubbles[activeBubble].isBusy()) {
                                    busyCount++;
                                }
                                bubbles[activeBubble].tick(50);
                                return;
                            }
                            break;
                        }
                        openMenu(6);
                        return;
                    case 3:
                        if (!isKeyPressed(21) && !isAnyKeyPressed(KEYS_FIRE) && !isButtonTapped(0)) {
                            if (!isKeyPressed(22) && !isKeyPressed(20) && !isKeyPressed(19)) {
                                break;
                            }
                            leaveLevel();
                            // From level 45 onward, only key 19 leaves, and the other keys do
                            // nothing.
                            if (this.currentLevel >= 45) {
                                if (isKeyPressed(19)) {
                                    if (!practiceMode) {
                                        exitToMenu = true;
                                        setState(2);
                                        return;
                                    }
                                    exitToSelect = true;
                                    setState(2);
                                    return;
                                }
                                break;
                            }
                            if (practiceMode) {
                                exitToSelect = true;
                                setState(2);
                                return;
                            }
                            setState(2);
                            if (!practiceMode) {
                                exitToMenu = true;
                                return;
                            }
                            break;
                        }
                        setPlayState(5);
                        return;
                    case 4:
                        if (!isKeyPressed(21) && !isAnyKeyPressed(KEYS_FIRE)) {
                            if (!isKeyPressed(22) && !isKeyPressed(20) && !isKeyPressed(19) && !isButtonTapped(2)) {
                                break;
                            }
                            leaveLevel();
                            if (!practiceMode) {
                                setState(2);
                                if (!practiceMode) {
                                    exitToMenu = true;
                                    return;
                                }
                                break;
                            }
                            exitToSelect = true;
                            setState(2);
                            return;
                        }
                        setupLevel();
                        setPlayState(2);
                        return;
                    case 5:
                        if (isKeyPressed(21) || isAnyKeyPressed(KEYS_FIRE) || isKeyPressed(19) || commandState() == 0) {
                            if (!practiceMode) {
                                if (this.currentLevel == 45) {
                                    if (isKeyPressed(19)) {
                                        setState(2);
                                    } else {
                                        setPlayState(1);
                                    }
                                } else {
                                    setState(2);
                                    if (!practiceMode) {
                                        exitToMenu = true;
                                    }
                                }
                            } else {
                                exitToSelect = true;
                                setState(2);
                            }
                        }
                        if (textScrollable) {
                            if (!isAnyKeyPressed(KEYS_UP)) {
                                if (isAnyKeyPressed(KEYS_DOWN) && scrollOffset + visibleLineCount < totalLineCount) {
                                    scrollOffset++;
                                    currentLine++;
                                    // The line position moves to the next page when the current
                                    // one is null or used up. The last page is never left, even
                                    // past its end.
                                    if (textPages[currentPage] == null || currentLine >= textPages[currentPage].length && currentPage < textPages.length - 1) {
                                        currentLine = 0;
                                        currentPage++;
                                        return;
                                    }
                                }
                            } else if (scrollOffset > 0) {
                                scrollOffset--;
                                currentLine--;
                                if (currentLine < 0 && currentPage > 0) {
                                    currentPage--;
                                    if (textPages[currentPage] != null) {
                                        currentLine = textPages[currentPage].length - 1;
                                        return;
                                    }
                                    currentLine = 0;
                                    return;
                                }
                            }
                        }
                        break;
                    case 7:
                        if (!isKeyPressed(21) && !isAnyKeyPressed(KEYS_FIRE)) {
                            break;
                        }
                        setPlayState(1);
                        return;
                    default:
                        break;
                }
                break;
            case 8:
                if (transitionValue() == -4096) {
                    // When the transition ends, play starts unless another screen is waiting. In
                    // that case the pause menu opens on item 29.
                    if (!hasNextScreen()) {
                        setState(7);
                        return;
                    }
                    openMenu(6);
                    selectMenuItem(29);
                    return;
                }
                break;
            case 10:
                if (transitionValue() == -4096) {
                    setState(4);
                    return;
                }
                break;
            case 11:
                if (transitionValue() == -4096) {
                    setState(12);
                    return;
                }
                break;
            default:
                break;
        }
    }
}
