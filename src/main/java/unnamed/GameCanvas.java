package unnamed;

import com.samsung.util.AudioClip;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] KEYS_UP;
    public static final char[][] textTable;
    public static final int[] KEYS_FIRE;
    public static final int[] KEYS_LEFT;
    public static final int[] KEYS_RIGHT;
    public static final int[] KEYS_DOWN;
    private static boolean bonusTextShown;
    private static int[][][] levelStories;
    private static boolean active;
    private static short[] rightSoftKeyNode;
    private static int currentClip;
    private static short[] flagTable;
    volatile boolean running;
    volatile int pauseState;
    private static short[] activeShortTable;
    private static byte[] dataBuffer;
    private static AudioClip[] sounds;
    private static Vector registeredObjects;
    private static char[] bonusText;
    public static GameCanvas instance;
    private static char[][] altLabels;
    private static TextBlock[] messageQueue;
    private static char[][] menuLabels;
    private static FrameFont softKeyFont;
    private static char[] shownLeftSoftKey;
    private static int focusNode;
    private static int phase;
    private static int editState;
    private static int editKey;
    private static int charPos;
    private static int editBlinkTimer;
    private static int currentLocale = -1;
    public static long[] elapsedTimes;
    public static FrameFont[] screens;
    static byte[] saveBuffer;
    protected int maxLevel;
    protected int lastStage;
    private char[][] debugLines;
    private long lastFrameTime;
    private int turnPhase;
    private Vector items;
    private int bonus;
    private int specialScore;
    private int bucketCount;
    private Sprite dialog;
    public int mode;
    private int currentState;
    private char[] playerName;
    private boolean quickPlay;
    private boolean showStory;
    private int beatCount;
    private int buttonIndex;
    private int cooldown;
    public long lapTime;
    public byte[] frameKeys;
    public char[] audioNames;
    public int stage;
     int chosenId;
     byte[] pauseLock;
     boolean aimFlag;
     Object keyLock;
     byte[] keyStates;
    protected static FrameFont currentScreen;
    private static int cellSize;
    public static int selectedIndex;
    private static int[] loadTasks;
    private static FrameFont cursorView;
    private static long lcgSeed;
    private static int barLayout;
    private static int softKeyHeight;
    private char[][] storyLines;
    private int exitCount;
    private int lifeCount;
    private int currentPage;
    private FrameFont textFont;
    private int menuSpacing;
    private int markerIndex;
    private int linesPerPage;
     Thread gameThread;
    //keys
    private static final int NUM_KEYS = 23;
    /** Key state flag added to every key that is still down. */
    private static final int KEYFLAG_HELD = 0x02;
    public boolean loaded;
    private int playState;
    public static long[] startTimes;
    private static byte[] config;
    protected static FrameFont currentScreen2;
    public static FrameFont activeFont;
    private static int[] clipVolume;
    private static int[] soundRepeats;
    public static int matchCount;
    private static int[] layoutSizes;
    public boolean[] hintsSeen;
    protected boolean[] achievements;
    protected int[] bestScores;
    protected int score;
    protected int achievementCounter;
    public int[] neighbourTable = new int[2];
    private static boolean pausePending;
    private static boolean messageStarted;
    private static boolean pathDirty;
    public int playerRank;
    public boolean introSeen;
    public int[] highScores;
    public char[][] highScoreNames;
    private char[][] cellNames;
    private int clipIndex;
    private int achievementCount;
    private FrameFont smallFont;
    private int[] usedTypes;
    private int usedTypeCount;
    public int achievementId;
    private int[] beatTable;
    private int[] activeList;
    private int activeCount;
    private int bossHitsLeft;
    private boolean alerted;
    public int audioIndex;
    private int[] actionStack;
    private int actionTop;
    private boolean hintShown;
    public int boardY;
    private int[] bounceTable;
    public SpriteList particles;
    private static Wheel wheel;
    protected int coins;
    private static Unit[] sprites;
    private static char[] localeSuffix;
    public int cycleCount;
    public boolean settingsLoaded;
     boolean tutorialEnabled;
    private static int pendingCount;
    private static int cameraX = -1;
    private static int loadStep;
    private static byte[] buffer;
    private static int[] offsetTable;
    private static char[][] languageNames;
    private static char[] shownRightSoftKey;
    private static short[] leftSoftKeyNode;
    private static FrameFont introSprites;
    private static int vertexCount;
    private static int layoutMode;
    private static int messageCount;
    private static int messageIndex;
    public static FrameFont ribbonSprites;
    public static boolean[] claimed;
    public static int[] matchedBubbles;
    static short[][] frameData;
    private int shotPoints;
    private int panelHeight;
    private int startOffset;
    private int spawnY;
    private int dropScore;
    private int popScore;
    private int bonusLevel;
    private long musicDelayStart;
     int attackCount;
    private int bufferIndex;
    private int droppedCount;
    private int breakCount;
    private int bellCount;
    private boolean bossActive;
    private int chainScore;
    private boolean bevelFlag;
    private int cellIndex;
    private int chainIndex;
    private int chain;
    private int crewIndex;
    private int crownIndex;
    private int curveIndex;
    public int poppedCount;
    public int gridWidth;
    public int cursorState;
    public char[] leftSoftKey;
    public char[] rightSoftKey;
    public int gems;
     int deployType;
     int deployIndex;
     boolean matchedThisTurn;
     Random pieceRandom;
    protected static FrameFont backdropSprite;
    protected static FrameFont hudSprites;
    protected static Animation hudAnimation;
    private static char[][][] textPages;
    private Random random;
    private Sprite introPicture;
    private int pendingResult;
    private int pendingShift;
    private int gridCols;
    private Image splashImage;
    private int lobShots;
    private int guideShots;
    private int[][] tutorialPages;
    private int tutorialPage;
    private int bossCount;
    private int tutorialTipCount;
    private int tutorialIntroCount;
    private int tutorialCount;
    private int extraPoints;
    private int[] cellPosition;
    public static FrameFont frameSprites;
    public static FrameFont gameSprite;
    public static FrameFont buttonSprites;
    static int frameBase;
    public int animStep;
    public int boardX;
    public boolean showFullPath;
    private char[] titleText;
    private static short[] eventQueue;
    private static int eventCount;
    private static int turnTotal;
    static int turnCount;
    private static int editIndex;
    private static int pendingTarget = -1;
    private static int editMode;
    protected int roundScore;
    private StringBuffer logBuffer;
    private int level;
    private int gridRows;
    private int[][] grid;
    // game field, indexed [column][row]
    private boolean bonusReady;
    private int soundFlags;
    private int[][] pathDots;
    private int dangerDepth;
    private int[] dangerCells;
    public int entryCount;
    public int entryLines;
    public boolean audioOn;
    public boolean hintActive;
    public int[] selection;
    private static char[][] lines;
    public FrameFont titleFont;
    private FrameFont menuFont;
    public static FrameFont[] objectSprites;
    public static boolean[] flags;
    private int cursor;
    private int rowShifts;
    private int scrollRow;
    private int bonusOffset;
    private int stars;
    private int badgeIndex;
    private boolean bonusDone;
    private int[] nearestCell;
    private int popCount;
    private int starTotal;
    private int dropCount;
    public int adIndex;
     int shotsLeft;
     int lives;
     int maxRows;
     int achievementIcon;
     FrameFont achievementScreen;
    private static short[] pathPoints = new short[3 * 19];
    private static Unit ball;
    private static int cachedCell;
    private static int menuState;
    protected int levelHeight;
    private Sprite splashPicture;
    private Sprite logoImage;
    private char[] versionText;
    private char[] vendorText;
    private FrameFont labelFont;
    private char[] nameText;
    private int bonusCounter;
    private int[] touchPoint;
    private Vector fadeList;
    private int[] tileBuffer = new int[2];
    private int[] hitInfo;
    private int dotStep;
    public int[] levelCosts;
    public char[][] levelNames;
    public char[] statusMessage;
    public char[] promptMessage;
    public int hintIndex;
    public int boardWidth;
    public int boardHeight;
    private static int lastTilt;
    private static int messageY;
    private static int messageX;
    private int left;
    private char[][][] totalLabels;
    private char[][] totalValues;
    private int cursorRow;
    private int right;
    private int top;
    private int[] achievementLog;
    private int menuTop;
    private FrameFont bannerFont;
    private boolean bonusActive;
    private int axisIndex;
    private int anchorIndex;
    private int bottom;
    private int bonusTotal;
    private int[] bulletTable;
    private int introPageCount;
    private int bigBonus;
    private int comboCount;
    private int comboTotal;
    private int chainCount;
    public int visibleRows;
    public int coinCount;
    public int bounceCount;
    public int highScoreRank;
     char[][][] entryTexts;
    protected static FrameFont lineSprite;
    private static FrameFont speakerSprite;
    private static boolean enabled;
    private static int popupTimer;
    public static FrameFont scrollArrows;
    public static FrameFont frameSprite;
    public static FrameFont backgroundSprite;
    private int topMargin;
    private int hudY;
    private FrameFont numberFont;
    private FrameFont headerFont;
    private boolean clipBelowTop;
    private int secondUnit = -1;
    private int[] pointBuffer = new int[4];
    private int[] tileCells;
    private int[] tileFrames;
    public boolean scrollable;
    public int firstGroup;
    public int currentLine;
    public int scrollOffset;
    public int boardMode;
    public int[] bossParts;
    public int bossPartCount;
     int bonusPoints;
     char[][][] rowTexts;
    private static int[] assistUnits;
    private static int assistCount;
    private static int innerWidth;
    public static int hudTop;
    private int gridHeight;
    private int banIndex;
    private int recordStage;
    private int arcIndex;
    private int[] borderTable;
    private int[] beamTable;
    private int bankIndex;
    private int[] dangerFrames;
    private int bevelIndex;
    private int recordGap;
    private int[] spinPivot;
    public int[] spareCoords;
    public int firstIconX;
    public int secondIconX;
    public int iconY;
     boolean hasLives;
    protected static FrameFont diveBarSprites;
    protected static FrameFont shroudSprites;
    private static byte[] typeTable;
    private static byte[] levelData;
    private static char[][] keypadChars;
    private static char[][] digitChars;
    private static int markerSide;
    public static FrameFont arrowSprites;
    public static FrameFont bubbleSprites;
    public static FrameFont reticuleSprites;
    public static FrameFont dangerZoneSprites;
    static byte[] levelTable;
    private boolean scrollFinished;
    private int shotsSinceRow;
    private int depth;
    private int textWidth;
    private FrameFont softKeyFontSheet;
    private boolean touchingTarget;
    private int clearCount;
    private int[] rotated;
    private boolean hasFired;
    private boolean hintBlinkOn;
    private int[] hintCell;
    private boolean shroudDone;
    private int shroudStep;
    private Vector shroudQueue;
    private boolean rowParity;
    private boolean waiting;
    private boolean autoAdvance;
    private int nextShooter;
    private int busyCount;
    private int[] rowBuffer;
    private int[] spawnBuffer;
    private int spawnBufferCount;
    private int[] landedCells;
    private boolean landingHandled;
    private int spinDirection;
    private int spinStep;
    private int spinFrames;
    private int[] spinCenter;
    public boolean exitToMenu;
    public boolean exitToSelect;
    public boolean[] spritesNeeded;
    public int shotX;
    public int shotY;
    public int shotZ;
    public boolean demoMode;


    static {
        active = true;
        currentClip = -1;
        KEYS_FIRE = new int[]{14, 5};
        KEYS_LEFT = new int[]{17, 4};
        KEYS_RIGHT = new int[]{18, 6};
        KEYS_UP = new int[]{15, 2};
        KEYS_DOWN = new int[]{16, 8};
        bonusTextShown = false;
        flagTable = new short[150];
        levelStories = new int[][][]{new int[0][], null, null, null, null, {{6, 131259, 0}, {3, 131260, 3}}, {{3, 131261, 0}, {6, 131262, 3}}, null, {{1, 131263, 0}, {6, 131264, 3}}, null, null, null, null, {{2, 131274, 0}, {8, 131275, 3}}, {{6, 131276, 0}, {3, 131277, 3}}, null, null, null, {{6, 131287, 0}, {3, 131288, 3}}, {{2, 131289, 0}, {4, 131290, 3}}, null, null, null, null, null, null, null, null, {{4, 131297, 0}}, null, null, null, null, null, null, {{6, 131305, 0}}, null, {{3, 131306, 0}, {8, 131307, 3}}, null, {{4, 131308, 0}, {8, 131309, 3}}, null, null, null, {{7, 131310, 0}, {3, 131311, 3}}, null};
        String[] playerNames = {"Player", "Jouer", "Giocatore", "Spieler", "Jugador"};
        String[] emptyStrings = {"", "", "", "", "", "", "", "", "", "", "", ""};
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_".toCharArray();
        textTable = new char[][]{"".toCharArray(), "".toCharArray(), "".toCharArray(), "".toCharArray(), "".toCharArray(),
                "".toCharArray(), "".toCharArray(), "".toCharArray(), "".toCharArray(), "".toCharArray(),
                "".toCharArray(), "".toCharArray()};
    }

   public static void finishScript() {
      if(activeShortTable != null) {
         setCurrentNode(-1);
         // phase and activeShortTable are cleared before any exit actions run, so a nested call
         // sees no active script and returns at once.
         int oldPhase = phase;
         short[] table = activeShortTable;
         phase = 0;
         activeShortTable = null;
         GameCanvas canvas = instance;
         boolean changed = oldPhase != canvas.currentState;
         switch(oldPhase) {
         case -26:
         case -25:
            canvas.playSound(0);
            return;
         case 1:
            if(changed) {
               // Leaving phase 1 with a changed state loads frame 22 if saving the settings fails,
               // or frame 3 if it succeeds.
               if(!canvas.saveSettings(-1)) {
                  loadFrame(22);
                  return;
               }
               loadFrame(3);
               return;
            }
            break;
         case 3:
            if(changed) {
               canvas.dialog = null;
               writeRef(table, 63, null);
            }
            break;
         default:
            break;
         }
      }
   }

   private static void startScript(int newPhase, short[] table) {
      int previousCount = instance.bucketCount;
      if(newPhase == 1 || newPhase == 3) {
         // Phases 1 and 3 restart timer 0 before the layout is measured.
         startTimer(0);
      }

      activeShortTable = table;
      phase = newPhase;
      walkTree(table, 0);
      focusNode = -1;
      // The tree is laid out against 240 by 320 before a node gets focus, because setCurrentNode
      // reads the item positions.
      measureNode(table, 0, 240, 320, 320);
      GameCanvas canvas = instance;
      int count = canvas.bucketCount;
      int node;
      switch(newPhase) {
      case 1:
         if(canvas.hasFlag(1)) {
            node = 184;
         } else {
            node = 214;
         }
         break;
      case 3:
         node = 90;
         break;
      case 4:
         node = ScriptUtil.findFirstNode(table, 3);
         if(canvas.hasFlag(1)) {
            canvas.playSound(0);
         }
         break;
      case 10:
         // The search starts at node 121 and selects the entry for the last stage played, minus 1.
         node = ScriptUtil.findNode(table, 121, canvas.lastStage - 1, 1, 3);
         canvas.quickPlay = false;
         break;
      default:
         node = ScriptUtil.findFirstNode(table, 3);
         break;
      }

      setCurrentNode(node);
   }

   public final void resumeLoop() {
      // pauseState codes: 0 running, 1 pause requested, 2 paused and waiting, 3 resumed before the
      // pause took effect. A resume during 1 becomes 3 so the loop never waits.
      synchronized(this.pauseLock) {
         if(this.pauseState != 1) {
            if(this.pauseState != 3) {
               this.pauseState = 0;
               this.pauseLock.notifyAll();
            }
         } else {
            this.pauseState = 3;
         }
      }
   }

   public final void pauseGame() {
      synchronized(this.pauseLock) {
         // The pause start time is recorded only once. A value of -1 means no pause is open, so a
         // repeated pause keeps the first time.
         if(this.lapTime == -1L) {
            this.lapTime = ScriptUtil.now();
         }

         if(currentClip != -1) {
            // pause() on a clip that is not playing may throw IllegalStateException, and that is
            // ignored.
            try {
               sounds[currentClip].pause();
            } catch (IllegalStateException ignored) {
            }
         }

         if(this.running && this.pauseState != 2) {
            this.pauseState = 1;
         }
      }
   }

   public final void run() {
      this.allocateScratch();
      this.lastFrameTime = ScriptUtil.now();
      long lastSecond = ScriptUtil.now();
      int frames = 0;

      while(this.running) {
         if(this.cooldown != -1) {
            if(this.cooldown == 0) {
               char[][] lines = this.debugLines;
               char[] text;
               if(this.debugLines[0] == null) {
                  text = "N/A".toCharArray();
               } else {
                  text = null;
               }

               lines[0] = text;
            } else if(this.cooldown == 2) {
               char[][] lines = this.debugLines;
               char[] text;
               if(this.debugLines[2] == null) {
                  text = "N/A".toCharArray();
               } else {
                  text = null;
               }

               lines[1] = text;
               lines[2] = text;
            } else {
               String command = (String)this.items.elementAt(this.cooldown);
               if(command.equals("#3000")) {
                  this.audioNames = null;
                  this.saveGame(-1);
               } else if(!command.equals("#4796") && !command.equals("#1111")) {
                  // "#4796" and "#1111" are ignored
                  if(command.equals("#6736")
                        || command.equals("#7973")
                        || command.equals("#7971")
                        || command.equals("#7972")
                        || command.equals("#7978")
                        || command.equals("#7976")
                        || command.equals("#7974")
                        || command.equals("#7977")
                        || command.equals("#9466")
                        || command.equals("#9400")
                        || command.equals("#7267")
                        || command.equals("#6679")
                        || command.startsWith("#7268")) {
                     this.handleCommand(command);
                  }
               }
            }

            this.cooldown = -1;
         }

         // Key bits are copied for this frame under keyLock. Values 3 and 7 are cleared. Other
         // nonzero values get bit 4, which marks a key held over from an earlier frame.
         synchronized(this.keyLock) {
            System.arraycopy(this.keyStates, 0, this.frameKeys, 0, NUM_KEYS);
            for(int key = 0; key < NUM_KEYS; ++key) {
               if(this.keyStates[key] != 7 && this.keyStates[key] != 3) {
                  if(this.keyStates[key] != 0) {
                     this.keyStates[key] |= 4;
                  }
               } else {
                  this.keyStates[key] = 0;
               }
            }
         }

         this.updateFrame(50);
         this.repaint();
         this.serviceRepaints();
         ++this.buttonIndex;
         boolean firstWait;
         synchronized(this.pauseLock) {
            ++frames;
            // The wait happens here, after a frame, so the thread blocks between frames. Timers
            // are then moved forward by the time spent paused before play resumes.
            if(this.pauseState == 1) {
               this.updateKeys();
               this.pauseState = 2;
               this.updateState();

               try {
                  this.pauseLock.wait();
               } catch (Exception ignored) {
               }

               this.advanceTimers(this.lapTime, ScriptUtil.now() - this.lapTime);
               this.lapTime = -1L;
               this.resumeClip();
            } else if(this.pauseState == 3) {
               this.updateKeys();
               this.updateState();
               this.advanceTimers(this.lapTime, ScriptUtil.now() - this.lapTime);
               this.lapTime = -1L;
               this.resumeClip();
               this.pauseState = 0;
            }

            firstWait = true;
         }

         // keeps a frame time of 50 ms
         while(true) {
            long now = ScriptUtil.now();
            // The delay that fills the frame up to 50 ms; after a 30 ms frame it is 20.
            int delay = (int)(50L - (now - this.lastFrameTime));
            if(firstWait) {
               // The first pass sleeps at least 1 ms even if the frame overran, so other threads
               // get to run.
               delay = Math.max(1, delay);
               firstWait = false;
            }

            if(delay <= 0) {
               this.lastFrameTime = now;
               char[][] lines = this.debugLines;
               // The frame count is published about once a second, and only while line 0 is shown.
               if(now - lastSecond > 1000L) {
                  if(lines[0] != null) {
                     lines[0] = Integer.toString(frames).toCharArray();
                  }

                  lastSecond = now;
                  frames = 0;
               }

               if(lines[2] != null) {
                  lines[2] = Integer.toString((int)Runtime.getRuntime().totalMemory()).toCharArray();
                  lines[1] = Integer.toString((int)Runtime.getRuntime().freeMemory()).toCharArray();
               }
               break;
            }

            try {
               Thread.sleep((long)delay);
            } catch (Exception ignored) {
            }
         }
      }

      // State is saved when the loop ends, before the MIDlet is destroyed.
      this.stopAllClips();
      this.saveSettings(-1);
      this.saveGame(-1);
      if(GameMidlet.instance != null) {
         GameMidlet.instance.notifyDestroyed();
      }
   }

   public final void handleScriptEvent(short[] table, int node) {
      short action = table[node + 1];
      // Actions 19 and -1 fall to setState(8) at the end.
      if(action != 19 && action != -1) {
         if(action == 149) {
            this.popAction(true);
            return;
         }

         switch(action) {
         case 1:
            short level = table[node + 8];
            // A level above maxLevel is ignored.
            if(level <= this.maxLevel) {
               this.stage = level;
               this.lastStage = this.stage;
               this.showStory = true;
               this.setState(8);
               return;
            }
            break;
         case 2:
            this.mode = table[node + 8];
            loadFrame(9);
            break;
         case 8:
            this.setSoundEnabled(focusNode == 184);
            finishScript();
            return;
         case 24:
            loadFrame(10);
            return;
         case 25:
         case 27:
            if(this.playerName.length != 0) {
               loadFrame(20);
               return;
            }

            loadFrame(21);
            return;
         case 37:
            this.collectSlotsByState(0);
            return;
         case 38:
            this.collectSlotsByState(1);
            return;
         case 39:
            this.collectSlotsByState(2);
            return;
         case 66:
            loadTable(31, buildLayout(true));
            return;
         case 67:
         case 122:
            this.setSoundEnabled(!this.hasFlag(1));
            this.saveSettings(-1);
            if(action == 122) {
               if(this.hasFlag(1)) {
                  this.playSound(5);
               }
            } else if(this.hasFlag(1)) {
               this.playSound(0);
            }

            this.renderCommand(table, node);
            measureNode(table, 0, 240, 320, 320);
            return;
         case 68:
         case 123:
            this.tutorialEnabled = !this.tutorialEnabled;
            this.saveSettings(-1);
            this.renderCommand(table, node);
            measureNode(table, 0, 240, 320, 320);
            return;
         case 115:
            loadFrame(3);
            return;
         case 120:
            this.popAction(true);
            return;
         default:
            if(phase != 30) {
               if(phase == 31) {
                  // In phases 30 and 31 any other action is a locale choice counted from 154;
                  // action 156 gives locale 2.
                  currentLocale = action - 154;
                  this.saveSettings(-1);
                  this.setState(9);
                  return;
               }
               break;
            }

            currentLocale = action - 154;
            this.saveSettings(-1);
            this.setState(10);
            return;
         }
         return;
      }

      this.setState(8);
   }

   private static boolean handleSoftKey(int side) {
      boolean proceed = true;
      short[] table = activeShortTable;
      int node = focusNode;

      do {
         // Each node stores one op per side at offset 19 + side. Op 0 follows node + 7, -3 ends,
         // -1 runs the node's action, and any other value loads that frame.
         short op = table[node + (side + 19)];
         switch(op) {
         case -5:
            if(applySpriteResize(table, focusNode, 1)) {
               proceed = false;
               loadTitleText();
               break;
            }
            // falls through to the next node
         case 0:
            node = table[node + 7];
            break;
         case -3:
            node = -1;
            break;
         case -2:
            proceed = false;
            handleMenuKey(16);
            break;
         case -1:
            proceed = false;
            GameCanvas canvas = instance;
            char[] label;
            // The label comes from offset 20 for a nonzero side and from 18 for side 0.
            if(side != 0) {
               label = (char[])getObject(table[node + 20]);
            } else {
               label = (char[])getObject(table[node + 18]);
            }

            int count = canvas.bucketCount;
            short action = table[node + 1];
            if(action == 119) {
               canvas.popAction(true);
            } else if(action == 12) {
               handleMenuKey(16);
            } else if(action == 16 || action == 115 || action == 8) {
               canvas.stopThread(false);
            } else if(action == 104) {
               canvas.stopThread(false);
            } else if(action == 73) {
               canvas.resetProgress();
               loadFrame(4);
            } else if(action == -37) {
               loadFrame(11);
            } else if(action == 107) {
               loadFrame(21);
               canvas.reset();
               canvas.saveGame(-1);
            } else if(action == 131) {
               canvas.popAction(false);
               canvas.setState(2);
            } else if(action == 128) {
               if(canvas.turnPhase == 6) {
                  canvas.stepStage(false);
               }

               canvas.popAction(false);
               canvas.setState(7);
               canvas.showStory = false;
            } else if(action == 2) {
               canvas.mode = table[node + 8];
               loadFrame(9);
            } else if(action == 1) {
               short level = table[node + 8];
               if(level <= canvas.maxLevel) {
                  canvas.stage = level;
                  canvas.lastStage = canvas.stage;
                  canvas.showStory = true;
                  canvas.setState(8);
               }
            } else if(action == 112) {
               // The strings are compared by reference, so only the exact array from
               // getText(10) counts as a match.
               if(label == getText(10)) {
                  canvas.playerName = readString(table, node);
                  loadFrame(10);
               } else {
                  handleTextInput(table, node, 17);
               }
            }
            break;
         default:
            proceed = false;
            loadFrame(op);
            break;
         }
      } while(node != -1 && proceed);

      return proceed;
   }

   public static boolean handleMenuKey(int key) {
      short[] table = activeShortTable;
      int previous = -1;
      int next = focusNode;

      while(true) {
         int node = next;
         int kinds = table[node];
         boolean passOn;
         // the node kind packs several handlers, three bits each
         do {
            switch(kinds) {
            case 2:
               passOn = ScriptUtil.handleKey(table, node, key);
               if(passOn && (key == 15 || key == 13)) {
                  // Only keys 13 and 15 move the focus: 15 gives a direction of +1 and 13 gives
                  // -1.
                  int direction = key - 14;
                  if(ScriptUtil.isScrollable(table, node)) {
                     if(ScriptUtil.isScrolling(table, node)) {
                        short firstVisible = table[node + 15];
                        short visibleCount = table[node + 16];
                        short firstItem = table[node + 27];
                        int itemCount = table[node + 28] - firstItem + 1;
                        // Scrolling happens only if the window stays inside the list; otherwise
                        // focus moves to a neighbouring node.
                        if(firstVisible + direction >= 0 && firstVisible + direction + visibleCount <= itemCount) {
                           int start = firstVisible + firstItem;
                           short height = table[node + 6];
                           int offset = 0;
                           int shown;
                           if(direction == 1) {
                              int end = start + visibleCount - 1;
                              int slot;
                              // Items that cannot be selected are skipped in the direction of
                              // travel before the window is refitted.
                              do {
                                 ++end;
                                 slot = getSpriteSlot(table, node, end);
                              } while(!ScriptUtil.isVisible(table, slot));

                              int bottom = table[slot + 4] + table[slot + 6];
                              int index = end;
                              // This walks back from the new last item while the span from the
                              // item's top to the last item's bottom still fits the node height at
                              // node + 6. The first item that overflows ends the window.
                              while(true) {
                                 short top = table[getSpriteSlot(table, node, index) + 4];
                                 if(bottom - top > height) {
                                    break;
                                 }

                                 offset = bottom - top;
                                 --index;
                              }

                              start = index + 1;
                              shown = end - start + 1;
                           } else {
                              int slot;
                              do {
                                 --start;
                                 slot = getSpriteSlot(table, node, start);
                              } while(!ScriptUtil.isVisible(table, slot));

                              int index = start;
                              short top = table[slot + 4];
                              while(true) {
                                 int indexSlot = getSpriteSlot(table, node, index);
                                 int bottom = table[indexSlot + 4] + table[indexSlot + 6];
                                 if(bottom - top > height) {
                                    break;
                                 }

                                 ++index;
                                 offset = bottom - top;
                              }

                              shown = index - start;
                           }

                           table[node + 29] = (short)offset;
                           ScriptUtil.setFirstVisible(table, node, start - firstItem);
                           passOn = false;
                           ScriptUtil.setVisibleCount(table, node, shown);
                        }
                     }
                     break;
                  }

                  // Bit 0x40 at node + 2 makes the search wrap: if nothing is found from the
                  // previous selection, it starts again from -1.
                  int target = ScriptUtil.findNode(table, node, table[previous + 8], direction, 9);
                  if(target == -1) {
                     if((table[node + 2] & 0x40) != 0) {
                        target = ScriptUtil.findNode(table, node, -1, direction, 9);
                     }
                  }

                  if(target != -1) {
                     setCurrentNode(target);
                     passOn = false;
                  }
               }
               break;
            case 3:
               passOn = isSpriteBlocked(table, node, key);
               break;
            case 4:
               passOn = ScriptUtil.handleKey(table, node, key);
               break;
            case 25:
               passOn = handleTextInput(table, node, key);
               if(passOn) {
                  passOn = isSpriteBlocked(table, node, key);
               }
               break;
            default:
               passOn = false;
               break;
            }

            kinds >>>= 3;
         } while(kinds != 0 && passOn);

         next = table[node + 7];
         // A key stops at the first node that consumes it; otherwise it goes down the chain at
         // node + 7 until -1.
         if(!passOn || next == -1) {
            return passOn;
         }

         previous = node;
      }
   }

   public static void setCurrentNode(int node) {
      short[] table = activeShortTable;
      int oldNode = focusNode;
      // When focus leaves a text-input node (type 25), its cursor state is cleared. The frame is
      // redrawn only if it was in the blinking state 3.
      if(oldNode != -1 && ScriptUtil.isOfType(table, oldNode, 25)) {
         int oldInputState = editState;
         editState = -1;
         if(oldInputState == 3) {
            updateSpriteFrame(table, oldNode);
         }
      }

      if(editState == -1 && node != -1 && ScriptUtil.isOfType(table, node, 25)) {
         editKey = -1;
         // A new text-input node starts in the blinking insert state 3 only if its text is shorter
         // than the limit at node + 32; a full field starts in state 0.
         if(readString(table, node).length < table[node + 32]) {
            editState = 3;
            editBlinkTimer = 500;
            updateSpriteFrame(table, node);
         } else {
            editState = 0;
         }
      }

      GameCanvas canvas = instance;
      short[] current = activeShortTable;
      int count = canvas.bucketCount;
      if(node != -1) {
         ScriptUtil.setFirstVisible(current, node, 0);
      }

      // This reads current[node + 1] even when node is -1, and then gets index 0.
      switch(current[node + 1]) {
      case 1:
         if(current[node + 8] > canvas.maxLevel) {
            ScriptUtil.setLeftCommand(current, node, null, 0);
            loadTitleText();
         }
         break;
      default:
         break;
      }

      focusNode = node;
      if(node != -1) {
         short[] nodes = activeShortTable;
         int child;
         if(!ScriptUtil.isOfType(nodes, node, 2)) {
            child = nodes[node + 7];
         } else {
            child = node;
            node = 0;
         }

         while(child != -1) {
            if(ScriptUtil.isScrolling(nodes, child)) {
               short selected = nodes[node + 8];
               short itemCount = nodes[child + 26];
               short height = nodes[child + 6];
               // The loop must reach the farther end of the list, so it runs to the larger of the
               // distances to either end.
               int maxDistance = Math.max(itemCount - selected, selected);
               short top = nodes[node + 4];
               int first = selected;
               int last = selected;
               int bottom = top + nodes[node + 6];
               // visits the offsets 1, -1, 2, -2, ... around the selected item
               for(int step = 1; step <= maxDistance; step = -step + (step >>> 31)) {
                  int index = selected + step;
                  if(index >= 0 && index < itemCount) {
                     int slot = getSpriteSlot(nodes, child, index);
                     short slotTop = nodes[slot + 4];
                     if(step > 0) {
                        short slotHeight = nodes[slot + 6];
                        if(slotTop + slotHeight - top <= height) {
                           bottom = slotTop + slotHeight;
                           last = index;
                        }
                     } else if(bottom - slotTop <= height) {
                        first = index;
                        top = slotTop;
                     }
                  }
               }

               // Offset 29 gets the pixel height of the visible window. Offsets 15 and 16 get the
               // first visible item and the item count.
               nodes[child + 29] = (short)(bottom - top);
               ScriptUtil.setFirstVisible(nodes, child, first);
               ScriptUtil.setVisibleCount(nodes, child, last - first + 1);
               ScriptUtil.setItemCount(nodes, child, itemCount);
            }

            node = child;
            child = nodes[child + 7];
         }
      }

      loadTitleText();
   }

   public static boolean handleTextInput(short[] table, int node, int key) {
      boolean changed = false;
      boolean passOn = true;
      char[] text = readString(table, node);
      char[][] keyChars;
      // A value of 1 at node + 30 selects keypadChars as the per-key character lists; any other
      // value selects digitChars.
      if(table[node + 30] == 1) {
         keyChars = keypadChars;
      } else {
         keyChars = digitChars;
      }

      if(key != 10) {
         if(key != 17) {
            if(key >= 0 && key <= 11) {
               // A repeat only cycles while state 1 is active, which is set after a key whose list
               // has more than one character.
               if(editKey == key && editState == 1) {
                  // same key again: cycle the last character
                  changed = true;
                  // Each repeat of the same key steps through that key's character list and wraps;
                  // with three characters the positions go 0, 1, 2, 0.
                  charPos = (charPos + 1) % keyChars[key].length;
                  char next = keyChars[key][charPos];
                  text[text.length - 1] = next;
                  editBlinkTimer = 1000;
                  passOn = false;
               } else if(text.length < table[node + 32]) {
                  changed = true;
                  passOn = false;
                  editKey = key;
                  charPos = 0;
                  text = growChars(text, 1);
                  char next = keyChars[key][charPos];
                  text[text.length - 1] = next;
                  // A key with a single character commits at once: the cursor goes to state 3 if
                  // the text is still below the limit at node + 32, else to 0.
                  if(keyChars[key].length <= 1) {
                     if(text.length < table[node + 32]) {
                        editState = 3;
                        editBlinkTimer = 500;
                     } else {
                        editState = 0;
                     }
                  } else {
                     editState = 1;
                     editBlinkTimer = 1000;
                  }
               } else {
                  // The text is already at the length limit at node + 32, so the key only sets the
                  // cursor to state 0 and is still passed on.
                  editState = 0;
               }
            }
         } else if(text.length > 0) {
            // delete the last character
            text = growChars(text, -1);
            // Deleting always leaves room for one more character, so the cursor returns to the
            // blinking insert state with a 500 ms blink.
            editState = 3;
            editBlinkTimer = 500;
            changed = true;
            passOn = false;
         }
      } else {
         // Key 10 is consumed; if a character is still being cycled, the current choice is written
         // back before the flag flips.
         passOn = false;
         active = !active;
         if(editState == 1) {
            changed = true;
            char next = keyChars[editKey][charPos];
            text[text.length - 1] = next;
         }
      }

      // The text is written back on every call, even when nothing changed, because growChars may
      // have returned a new array.
      writeString(table, node, text);
      if(changed) {
         updateSpriteFrame(table, node);
      }

      return passOn;
   }

	private static void updateNode(short[] components, int startIndex) {
		if (ScriptUtil.isVisible(components, startIndex)) {
			boolean enabled = (components[startIndex + 2] & 4) != 0;
			if (enabled) {
				if (ScriptUtil.isOfType(components, startIndex, 25) && focusNode == startIndex) {
					// Only the focused input node (counter holds its start index) advances the
					// cursor blink, in 50-unit ticks; when the timer goes below zero the state
					// changes and the timer is reset to 500.
					if (editState > 0 && (editBlinkTimer -= 50) < 0) {
						if (editState == 3 || editState == 4) {
							// XOR with 7 swaps states 3 and 4, toggling the two blink phases.
							editState ^= 7;
							editBlinkTimer = 500;
						} else {
							// Any other nonzero state ends blinking once the text reaches the
							// length limit held at offset 32; otherwise it re-enters phase 3.
							if ( readString(components, startIndex).length >= components[startIndex + 32]) {
								editState = 0;
							} else {
								editState = 3;
								editBlinkTimer = 500;
							}
						}
						updateSpriteFrame(components, startIndex);
					}
				}
				// Read from the shared instance.
				int k = instance.bucketCount;
				
				switch (components[startIndex + 1]) {
					case 16:
					{
						long elapsed = getElapsed(0);
						// For the first 10000 units of elapsed time node 90 blinks; after that the
						// script condition is checked on every update.
						if (elapsed < 10000) {
							// blink node 90 every half second
							ScriptUtil.setVisible(components, 90, elapsed % 1000 < 500);
						} else {
							handleMenuKey(16);
						}
						break;
					}
					case 112: {
						boolean hasText = readString(components, startIndex).length != 0;
						// Soft-key commands are shown only while the field holds text, and cleared
						// when it is empty.
						ScriptUtil.setLeftCommand(components, startIndex,  hasText ? getText(10) : null, hasText ? -1 : 0);
						ScriptUtil.setRightCommand(components, startIndex,  hasText ? getText(9) : null, hasText ? -1 : 0);
						loadTitleText();
						break;
					}
					case -47: {
						boolean nonEmpty = readString(components, startIndex).length != 0;
						ScriptUtil.setLeftCommand(components, startIndex,  nonEmpty ? getText(10) : null, nonEmpty ? -1 : 0);
						ScriptUtil.setRightCommand(components, startIndex,  nonEmpty ? getText(9) : null, nonEmpty ? -1 : 0);
						loadTitleText();
						break;
					}
				}
			}
			if (ScriptUtil.isOfType(components, startIndex, 2)) {
				// Offset 26 holds the child count and the child start indices follow from offset
				// 30, so containers recurse depth first.
				int endIndex = startIndex + 30 + components[startIndex + 26];
				for (int k = startIndex + 30; k < endIndex; k++) {
					updateNode(components, components[k]);
				}
			}
		}
	}
	public static int measureNode(short[] components, int startIndex, int width, int minSize, int maxSize) {
		int nodeType = components[startIndex];
		switch (nodeType) {
			case 2:
				int lineWidth = minSize;
				// Bit 1 of barLayout reserves one spacing on the right, bit 2 reserves one on
				// the left and moves the node right by that amount.
				if (barLayout != 0x00 && (components[startIndex + 2] & 32) != 0) {
					int topOffset = 0;
					int spacing = softKeyHeight;
					if ((barLayout & 1) != 0) {
						maxSize -= spacing;
					}
					if ((barLayout & 2) != 0) {
						topOffset += spacing;
						maxSize -= spacing;
					}
					ScriptUtil.setPosition(components, startIndex,0x00, topOffset);
					lineWidth = maxSize >= minSize ? minSize : maxSize;
				}
				GameCanvas canvasRef = instance;
				int point = canvasRef.bucketCount;
				
				try {
					switch (components[startIndex + 25]) {
						case 1: {
							for (int k = 0, count = components[startIndex + 26]; k < count; ++k) {
								measureNode(components, getSpriteSlot(components, startIndex, k), width, maxSize, maxSize);
							}
							break;
						}
						case 3:
						case 4: {
							// Types 3 and 4 split two children: the first measured child gets its
							// natural size, the other the remainder. In type 4 the measured child
							// (index 1) is placed at maxSize - measuredSize; in type 3 the second child
							// is placed after measuredSize.
							int measuredIndex = components[startIndex + 25] - 3;
							int target = getSpriteSlot(components, startIndex, measuredIndex);
							int measuredSize = measureNode(components, target, width, 0x00, maxSize);
							int other = getSpriteSlot(components, startIndex, measuredIndex ^ 0x01);
							measureNode(components, other, width, maxSize - measuredSize, maxSize - measuredSize);
							if (measuredIndex == 0x00) {
								target = other;
							}
							ScriptUtil.setPosition(components, target, 0x00, measuredIndex != 0x00 ? maxSize - measuredSize : measuredSize);
							break;
						}
						default: {
							maxSize = canvasRef.layoutLine(components, startIndex, width, lineWidth, maxSize, false);
						}
					}
					ScriptUtil.setSize(components, startIndex, width, maxSize);
				} catch (RuntimeException e) {
					e.printStackTrace();
					throw e;
				}
				int childCount = components[startIndex + 26];
				// Offsets 27 and 28 record the first and last visible child; they keep their old
				// values when no child is visible.
				for (int i = 0x00; i < childCount; ++i) {
					if (ScriptUtil.isVisible(components, getSpriteSlot(components, startIndex, i))) {
						components[startIndex + 27] = (short) i;
						break;
					}
				}
				for (int i = childCount - 0x01; i >= 0x00; --i) {
					if (ScriptUtil.isVisible(components, getSpriteSlot(components, startIndex, i))) {
						components[startIndex + 28] = (short) i;
						break;
					}
				}
				break;
			case 3:
				maxSize = layoutText(components, startIndex, minSize, maxSize, width, false, readString(components, startIndex));
				break;
			case 4: {
				Sprite sprRef = readRef(components, startIndex);
				// A missing sprite measures 0 and is then raised to minSize.
				maxSize = ((sprRef == null) ? 0x00 : sprRef.image.getHeight());
				if (maxSize < minSize) {
					maxSize = minSize;
				}
				ScriptUtil.setSize(components, startIndex, width, maxSize);
				break;
			}
			case 25: {
				maxSize = layoutSprite(components, startIndex, width, minSize, maxSize);
				break;
			}
			default: {
				maxSize = 0x00;
			}
		}
		return maxSize;
	}
	protected static int layoutText(short[] components, int startIndex, int minHeight, int maxHeight, int width, boolean scrolling, char[] string) {
		int type = components[startIndex + 1];
		ScriptUtil.setScrolling(components, startIndex, scrolling);
		ScriptUtil.setFirstVisible(components, startIndex, 0x00);
		if (!ScriptUtil.isVisible(components, startIndex)) {
			return 0x00;
		}
		// Action and nine-key text leaves 20 pixels for the frame, and action text loses 20 more
		// in height below.
		int wrapWidth = (isActionKey(type) ||isListedCode(type) ? width - 20 : width);
		char[][] wrappedLines = wrapText(readFont(components, startIndex), string, wrapWidth);
		writeCharGrid(components, startIndex, wrappedLines);
		int gap = components[startIndex + 28];
		int lineHeight = !ScriptUtil.compactLayout && !isActionKey(type)
				? ScriptUtil.getSkin(components, startIndex).getFrameHeight(0x0B)
				: readFont(components, startIndex).getLineHeight();
		lineHeight = !ScriptUtil.compactLayout && isListedCode(type) ? ScriptUtil.getSkin(components, startIndex).getFrameHeight(11) / 2
				: lineHeight;
		lineHeight = isSpecialKey(type) ? readFont(components, startIndex).getLineHeight() : lineHeight;
		// n lines take n heights plus n-1 gaps: three lines of 12 with gap 2 give 40.
		int result = (lineHeight + gap) * wrappedLines.length - gap;
		if (isActionKey(type) && !scrolling) {
			maxHeight -= 20;
		}
		if (result > maxHeight) {
			// The second pass is made with scrolling true, so it clamps rather than recursing again;
			// the scroll-bar width comes off the wrap width.
			if (scrolling) {
				result = maxHeight;
				// The visible line count uses the font cell size plus gap, which may differ from
				// the skin line height used above.
				ScriptUtil.setVisibleCount(components, startIndex, (maxHeight + gap)
						/ (readFont(components, startIndex).getLineHeight() + gap));
				ScriptUtil.setItemCount(components, startIndex, wrappedLines.length);
			} else {
				// too tall: lay out again with room for the scroll bar
				result = layoutText(
						components, startIndex, minHeight, maxHeight, width - instance.getScrollBarWidth(), true, string);
			}
		}
		result = result < minHeight ? minHeight : result;
		ScriptUtil.setSize(components, startIndex, width, result);
		if (!ScriptUtil.compactLayout) {
			if ((components[startIndex + 27] & 128) != 0 || type == 152) {
				components[startIndex + 6] = (short) ScriptUtil.getSkin(components, startIndex).getFrameHeight(10);
			}
			if (ScriptUtil.hasSkin(components, startIndex)) {
				ScriptUtil.getSkin(components, startIndex);
			}
		}
		return result;
	}
	public static void paintNode(short[] components, int startIndex, Graphics graphics, int width, int height) {
		int type = components[startIndex + 1];
		if (ScriptUtil.compactLayout) {
			if (type == 19 || type == -1) {
				;
			} else {
				ScriptUtil.paintBackground(components, startIndex, graphics, width, height);
			}
		}
		// The focused item of a list (a parent with more than one focusable node) is marked with
		// the highlight colour that renderCommand sets in slot 4.
		int parent = components[startIndex + 7];
		if (startIndex == focusNode
				&& ScriptUtil.findNode(components, parent, -1, 1, 8) != ScriptUtil.findNode(components, parent, -1, -1, 8)) {
			graphics.setColor(ScriptUtil.getColor(components, startIndex, 4));
			graphics.fillRect(0, 0, width, height);
		}
		int styleFlags = components[startIndex + 27];
		// Alignment bits in the low nibble pick x: 4 means left (0), 1 means centre (width / 2),
		// else right edge. Bits 0x10, 0x02 and 0x20 do the same for y.
		int x = ((styleFlags & 0xD) != 4) ? (width) : 0;
		x = (((styleFlags & 0xD) != 1) ? x : (x / 2));

		int y = (styleFlags & 0x32) != 0x10 ? (height) : 0;
		y = (((styleFlags & 0x32) != 0x02) ? y : (y / 2));
		graphics.setColor(ScriptUtil.getColor(components, startIndex,2));
		FrameFont  font = readFont(components, startIndex);
		int gap = components[startIndex + 28];
		char[][] textLines = readCharGrid(components, startIndex);
		int visibleCount;
		int firstVisible;
		if (ScriptUtil.isScrolling(components, startIndex)) {
			firstVisible = components[startIndex + 15];
			visibleCount = components[startIndex + 16];
		} else {
			firstVisible = 0x00;
			visibleCount = textLines.length;
		}
		boolean invert = (styleFlags & 0x80) != 0;
		boolean focused = false;
		if (ScriptUtil.isOfType(components, startIndex, 25)) {
			focused = startIndex == focusNode;
			if (!ScriptUtil.compactLayout) {
				FrameFont skin = ScriptUtil.getSkin(components, startIndex);
				int visibleEnd = firstVisible + visibleCount;
				int visibleStart = firstVisible;
				if (textLines != null && skin != null) {
					int tileWidth = skin.getFrameWidth(4);
					int tileHeight = skin.getFrameHeight(4);
					// Total height of the visible rows only, used for vertical centring or bottom
					// anchoring of the box.
					int totalHeight = (visibleEnd - visibleStart) * (tileHeight + gap) - gap;
					int lastY;
					lastY = (styleFlags & 0x32) != 0x20 ? ((styleFlags & 0x32) != 2 ? y : (y - totalHeight / 2)) : y - totalHeight;
					for (int i = 0; i < textLines.length; ++i) {
						int trackWidth = components[startIndex + 5] - 22 - 10 - skin.getFrameWidth(3) - skin.getFrameWidth(1);
						if (focused) {
							skin.drawFrame(graphics, 3, -1, 22 + skin.getFrameWidth(3), lastY);
						} else {
							skin.drawFrame(graphics, 0, -1, 22 + skin.getFrameWidth(3), lastY);
						}
						int k = 0;
						int oldClipX = graphics.getClipX();
						int oldClipY = graphics.getClipY();
						int oldClipWidth = graphics.getClipWidth();
						int oldClipHeight = graphics.getClipHeight();
						// The repeated track tile is clipped to the track width so the last tile
						// does not spill past the right cap; the caller's clip is restored after.
						graphics.setClip(22 + skin.getFrameWidth(3), lastY, trackWidth, totalHeight);
						while (k < trackWidth) {
							if (!focused) {
								skin.drawFrame(graphics, 5, -1, 22 + skin.getFrameWidth(3) + k, lastY);
							} else {
								skin.drawFrame(graphics, 4, -1, 22 + skin.getFrameWidth(3) + k, lastY);
							}
							k += tileWidth;
						}
						graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
						if (!focused) {
							skin.drawFrame(graphics, 2, -1, 22 + skin.getFrameWidth(3) + trackWidth, lastY);
						} else {
							skin.drawFrame(graphics, 1, -1, 22 + skin.getFrameWidth(3) + trackWidth, lastY);
						}
						lastY += tileHeight + gap;
					}
				}
			}
		} else if (invert || type == 152) {
			if (!ScriptUtil.compactLayout) {
				// Clears bits 0x80 to 0x200 before the text pass.
				styleFlags &= ~0x380;
				ScriptUtil.getSkin(components, startIndex).drawFrame(graphics, 10, -1, width / 2, 0);
			}
		}
		if (isActionKey(type)) {
			drawPanel(graphics, width, height);
		}
		drawLines(graphics, textLines, firstVisible, firstVisible + visibleCount, font, x, y, gap, styleFlags);
	}
	static void paintChildren(short[] components, int startIndex, Graphics graphics) {
		if (ScriptUtil.isVisible(components, startIndex)) {
			int nodeX = components[startIndex + 3];
			int nodeY = components[startIndex + 4];
			graphics.translate(nodeX, nodeY);
			int width = components[startIndex + 5], height = components[startIndex + 6];
			int oldClipX = graphics.getClipX(), oldClipY = graphics.getClipY(), oldClipWidth = graphics.getClipWidth(), oldClipHeight = graphics.getClipHeight();
			// Children draw in the node's local coordinates; clip and translation are restored at
			// the end so siblings are unaffected.
			graphics.clipRect(0,0, width, height);
			int type = components[startIndex + 1];
			
			if (ScriptUtil.compactLayout || !isActionKey(type) && !isMenuKey(type)) {
				if (!ScriptUtil.compactLayout) {
					width -= instance.getScrollBarWidth();
					graphics.translate(width / 2, 0x00);
				}
				boolean showBar = type == 23 || type == 51 || type == 65 || type == 85 || type == 36 || type == 111 || type == 61 || type == 119 || type == 135 || type == 153;
				if (showBar && instance.isPlaying()) {
					int barHeight = components[startIndex + 6];
					int barWidth = cursorView.getFrameWidth(7);
					int barTop = cursorView.getFrameHeight(6) / 2;
					int bx = graphics.getClipX();
					int by = graphics.getClipY();
					int bcx = graphics.getClipWidth();
					int bcy = graphics.getClipHeight();
					int trackHeight = barHeight - 2 * barTop;
					// The clip keeps bar tiles between the top and bottom caps.
					graphics.setClip(-barWidth, barTop, 2 * barWidth, trackHeight);
					for (int y = cursorView.getFrameHeight(13); y < trackHeight; y += cursorView.getFrameHeight(12)) {
						cursorView.drawFrame(graphics, 12, -1, 0, barTop + y);
					}
					cursorView.drawFrame(graphics, 13, -1, 0, barTop);
					cursorView.drawFrame(graphics, 14, -1, 0, barTop + trackHeight);
					graphics.setClip(bx, by, bcx, bcy);
				}
				if (ScriptUtil.isScrolling(components, startIndex)) {
					if (ScriptUtil.compactLayout) {
						width -= instance.getScrollBarWidth();
						graphics.translate(width, 0x00);
					}
					instance.drawScrollBar(components, startIndex, graphics, components[startIndex + 15], components[startIndex + 16], components[startIndex + 17], true);
					if (ScriptUtil.compactLayout) {
						graphics.translate(-width, 0x00);
					}
				}
				if (!ScriptUtil.compactLayout) {
					graphics.translate(-width / 2, 0x00);
				}
			}
			switch (components[startIndex + 0x00]) {
				case 0x02: {
					ScriptUtil.paintBackground(components, startIndex, graphics, width, height);
					int offset;
					int firstChild;
					int childCount;
					if (ScriptUtil.isScrolling(components, startIndex)) {
						int freeSpace = height - components[startIndex + 29];
						// The scroll index counts from the first visible child (offset 27).
						firstChild = components[startIndex + 15] + components[startIndex + 27];
						childCount = components[startIndex + 16];
						offset = freeSpace / 2 - components[getSpriteSlot(components, startIndex, firstChild) + 4];
					} else {
						offset = 0;
						childCount = components[startIndex + 26];
						firstChild = 0;
					}
					boolean tipInfo = (components[startIndex + 1] == 55);
					if (!tipInfo) {
						if ((isMenuKey(components[startIndex + 1]))) {
							if (ScriptUtil.isScrolling(components, startIndex)) {
								int skinHeight = ScriptUtil.getSkin(components, startIndex).getFrameHeight(6);
								offset += skinHeight;
								drawPanel(graphics, width, height + (2 * skinHeight));
							} else {
								drawPanel(graphics, width, height);
							}
						}
					} else {
						drawPanel(graphics, width, height);
					}
					graphics.translate(0x00, offset);
					for (int i = firstChild; i < firstChild + childCount; ++i) {
						paintChildren(components, getSpriteSlot(components, startIndex, i), graphics);
					}

					graphics.translate(0x00, -offset);
					if (!ScriptUtil.compactLayout && isMenuKey(type) && ScriptUtil.isScrolling(components, startIndex)) {
						int scrollWidth = width - instance.getScrollBarWidth();
						int shift = !ScriptUtil.compactLayout ? scrollWidth / 2 : scrollWidth;
						graphics.translate(shift, 0x00);
						instance.drawScrollBar(components, startIndex, graphics, components[startIndex + 15], components[startIndex + 16], components[startIndex + 17], false);
						shift = !ScriptUtil.compactLayout ? -scrollWidth / 2 : -scrollWidth;
						graphics.translate(shift, 0x00);
					}
					break;
				}
				case 25: {
					paintNode(components, startIndex, graphics, width, height);
					break;
				}
				case 0x03: {
					paintNode(components, startIndex, graphics, width, height);
					if (!ScriptUtil.compactLayout && isActionKey(type) && ScriptUtil.isScrolling(components, startIndex)) {
						int scrollWidth = width - instance.getScrollBarWidth();
						int shift = !ScriptUtil.compactLayout ? scrollWidth / 2 : scrollWidth;
						graphics.translate(shift, 0x00);
						instance.drawScrollBar(components, startIndex, graphics, components[startIndex + 15], components[startIndex + 16], components[startIndex + 17], false);
						shift = !ScriptUtil.compactLayout ? -scrollWidth / 2 : -scrollWidth;
						graphics.translate(shift, 0x00);
					}
					break;
				}
				case 0x04: {
					ScriptUtil.paintBackground(components, startIndex, graphics, width, height);
					Sprite sprRef = readRef(components, startIndex);
					// A missing sprite paints only the background, as it measures 0.
					if (sprRef == null) {
						break;
					}
					int imageFlags = components[startIndex + 26];
					int x = 0;
					int alignBits = imageFlags & 0xD;
					
					if (alignBits != 4) {
						x = width - sprRef.image.getWidth();
						if (alignBits == 1) {
							x /= 2;
						}
					}
					int y = 0;
					alignBits = imageFlags & 0x32;
					if (alignBits != 0x10) {
						y += height - sprRef.image.getHeight();
						if (alignBits == 2) {
							y /= 2;
						}
					}
					// bit 0x100 tiles horizontally, bit 0x200 vertically
					boolean tileAcross = (imageFlags & 0x100) != 0;

					if (tileAcross) {
						boolean gapLeft;
						// Tiling first moves the start left or up until it is at or before the
						// edge, so the pattern covers the area from the first pixel.
						for(gapLeft = x > 0; gapLeft; gapLeft = x > 0) {
							x -= sprRef.image.getWidth();
						}
					}
					boolean tileDown = (imageFlags & 0x200) != 0;

					if (tileDown) {
						for(boolean gapAbove = y > 0; gapAbove; gapAbove = y > 0) {
							y -= sprRef.image.getHeight();
						}
					}
					
					Image image = sprRef.image;
					int startX = x;
					// Draws at least once; with no tiling bits set only one image is drawn.
					do {
						graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
						if (tileAcross) {
							x += sprRef.image.getWidth();
							if (x < width) {
								continue;
							}
						}
						if (!tileDown) {
							break;
						}
						y += sprRef.image.getHeight();
						if (y >= height) {
							break;
						}
						x = startX;
					} 
					while (true);
					break;
				}
			}
			graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
			graphics.translate(-nodeX, -nodeY);
		}
	}
	public static Image loadImage(String filename) {
		try {
			return Image.createImage(filename);
		} catch (Exception ex) {
			return null;
		}
	}
	public static final short readValue(DataInputStream dis, int dataFlag) {
		try {
			int res = 0;

			switch (dataFlag) {
				case 0x00:
					// Flag 0 and 1 read unsigned values, but the cast to short wraps an unsigned
					// short above 32767 into a negative number; flag 2 and 3 are sign-extended.
					// Any other flag consumes nothing and returns 0.
					res = (short) (dis.readUnsignedByte());
					break;
				case 0x01:
					res = (short) dis.readUnsignedShort();
					break;
				case 0x02:
					res = (short) dis.readByte();
					break;
				case 0x03:
					res = dis.readShort();
					break;
			}
			return (short) res;
		} catch (Throwable e) {
			// Every failure, including end of stream, leaves through rethrow so callers need not
			// declare IOException.
			throw rethrow(e);
		}
	}
	public static int fixedSquareRoot(int val) {
		int k = 0;
		// Newton iteration on a 20.12 fixed-point value (4096 is 1.0); the first guess is (val +
		// 1.0) / 2, and eight fixed rounds follow regardless of convergence. For val 16384 (4.0)
		// the guess starts at 10240 (2.5) and settles near 8192 (2.0).
		int x = (val + 4096) >> 1;
		while (k < 8) {
			++k;
			x = (x + fixedDivide(val, x)) >> 1;
		}
		return x;
	}
	public static int roundToWhole(int val) {
		int res;
		// Rounds a 20.12 fixed-point value to the nearest whole unit, halves away from zero.
		// Negatives are mirrored first so the arithmetic shift does not pull them toward minus
		// infinity: 6144 (1.5) gives 8192, -6144 gives -8192, 5120 (1.25) gives 4096.
		if (val <= 0) {
			res = -val;
			res = (((res & 2048) == 0) ? ((res >> 12) << 12) : (((res + 4096) >> 12) << 12));
			return (-res);
		} else {
			res = (((val & 2048) == 0) ? ((val >> 12) << 12) : (((val + 4096) >> 12) << 12));
		}
		return res;
	}
	private static int nextRandom(int bits) {
		// 48-bit linear congruential step: multiply by 25214903917, add 11, keep the low 48 bits
		// (mask 2^48-1), then return the top 31 bits by shifting right 17. The bits argument is
		// ignored, so every call yields a value in 0..2^31-1 and callers must reduce it
		// themselves.
		return (int) ((lcgSeed = (lcgSeed * 25214903917L + 11) & 281474976710655L) >>> 17);
	}
	private void paintPages(Graphics graphics) {
		drawCenteredRect(graphics, menuSpacing, lifeCount, exitCount, markerIndex, 0);
		// Shows one page of linesPerPage items; the last page shows only what remains.
		drawLines(graphics, storyLines, currentPage * linesPerPage, currentPage * linesPerPage
				+ Math.min(linesPerPage, storyLines.length - currentPage * linesPerPage), textFont, 120,
				lifeCount + markerIndex / 2, 2, 0x03);
	}
	public final void sizeChanged(int width, int height) {}
	public GameCanvas(boolean exp, boolean frame_intr, boolean fullscr, boolean gunz, boolean sndOn,
		boolean music, boolean sndArr, boolean unmute, boolean close, boolean deadMisSnd,
		boolean dashSnd, boolean dead, boolean run, boolean obj, boolean itemsSnd, boolean ngsSnd,
		boolean enterFP, boolean reload, boolean specialist, boolean lottery, boolean red, boolean lotteryTest,
		boolean perfectReload, boolean rain) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false);
	}
	public GameCanvas(boolean flag) {
		this(false, false, false);
	}

	public GameCanvas(boolean flag1, boolean flag2) {
		this(false);
	}

	protected GameCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19) {
		this.setFullScreenMode(true);
	}

	public final long getTimeout() {
		return 3000;
	}

	/**
	 * Converts an integer to 20.12 fixed point by shifting it left 12 bits, so 3 becomes 12288.
	 * Values above 524287 overflow an int.
	 */
	public static int toFixed(int value) {
		return value << 12;
	}

	/**
	 * Drops the 12 fraction bits with an arithmetic shift, which rounds toward negative infinity:
	 * 12288 gives 3, 6144 gives 1, and -6144 gives -2.
	 */
	public static int fromFixed(int value) {
		return value >> 12;
	}

	/** This will recover a <code>char[][]</code> object's reference. */
	private static char[][] readCharGrid(short values[], int index) {
		// Each reader or writer pairs with an offset into the same slot array: 25 for grids and
		// sprites, 26 for strings, 29 for fonts. A reader and writer must use the same offset, or
		// a slot holding one type is cast to another.
		return (char[][]) getObject(values[index + 25]);
	}

	/** This will recover a <code>char[]</code> object's reference. */
	public static char[] readString(short values[], int index) {
		return (char[]) getObject(values[index + 26]);
	}

	/** This will recover a <code>Sprite</code> object's reference. */
	public static Sprite readRef(short values[], int index) {
		return (Sprite) getObject(values[index + 25]);
	}

	/** This will recover a <code>FrameFont</code> object's reference. */
	private static FrameFont readFont(short values[], int index) {
		return (FrameFont) getObject(values[index + 29]);
	}

	/** This will store a <code>FrameFont</code> object's reference into an object slot. */
	public static void writeFont(short values[], int index, FrameFont instance) {
		values[index + 29] = registerObject(instance, values[index + 29]);
	}

	/** This will store a <code>Sprite</code> object's reference into an object slot. */
	public static void writeRef(short values[], int index, Sprite instance) {
		values[index + 25] = registerObject(instance, values[index + 25]);
	}

	/** This will store a <code>char[][]</code> object's reference into an object slot. */
	protected static void writeCharGrid(short values[], int index, char[][] instance) {
		values[index + 25] = registerObject(instance, values[index + 25]);
	}

	/** This will store a <code>char[]</code> object's reference into an object slot. */
	public static void writeString(short values[], int index, char[] instance) {
		values[index + 26] = registerObject(instance, values[index + 26]);
	}

	public final boolean isReady() {
		return alerted;
	}

	public final void resumeGame()
	{
		resumeLoop();
	}
	
	public final void showNotify()
	{
		resumeLoop();
	}
	
	public final void hideNotify()
	{
		pauseGame();
	}  
	
	public final void suspendGame()
	{
		pauseGame();
	}
	

	public static void setPathDirty(boolean value) {
		pathDirty = value;
	}
	
	public final void setMode(int mode)
	{
		playState = mode;
	}

	public static final void startTimer(int index) {
		startTimes[index] = currentTime();
		elapsedTimes[index] = 0L;
	}

	/**
	 * A zero in elapsedTimes means the timer is still running, so time is measured up to now. Any
	 * other value is treated as a recorded stop time.
	 */
	public static final long getElapsed(int index) {
		if (elapsedTimes[index] == 0L) {
			return currentTime() - startTimes[index];
		}

		return elapsedTimes[index] - startTimes[index];
	}

	public static long currentTime() {
		// A lapTime of -1 means no frozen time is set, so the live script clock is used. Any other
		// value pins every timer reading to that moment.
		long lapTime = GameMidlet.canvas.lapTime;

		if (lapTime == -1) {
			return ScriptUtil.now();
		}

		return lapTime;
	}

	/**
	 * The string holds a length char at index and then one char per value. Chars above 0x7FFF hold
	 * negatives: 0x8000 decodes to -1 and 0xFFFF to -32768.
	 */
	public static int[] parseIntArray(int index, String str) {
		char length = str.charAt(index);
		int[] parsed = new int[length];
		int position = index + 1;

		for (int i = 0; i < length; i++) {
			int value = str.charAt(position++);

			if (value > 0x7FFF) {
				value = 32767 - value;
			}

			parsed[ i ] = value;
		}

		return parsed;
	}

	public GameCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
	}

	public final void addItem(String text) {
		items.addElement(text);
		clipIndex = Math.max(text.length(), clipIndex);
	}
	
	/**
	 * The value at the top of the action stack is replaced rather than pushed. onAction sees the
	 * old and new values before enterState runs for the new one.
	 */
	public final void setState(int value)
	{
		int previous = actionStack[actionTop];
		actionStack[actionTop] = value;
		onAction(previous, value);
		enterState(value);
	}
	
	public final int getState() {
		return actionStack[actionTop];
	}

	/**
	 * Reads the pending value once and leaves -1 behind, so a second call returns -1 until a new
	 * value is set.
	 */
	public static int consumePending() {
		int value = cameraX;
		cameraX = -1;
		return value;
	}

	/**
	 * Reads the flag once and clears it, so each set is reported only once.
	 */
	public static boolean consumeFlag() {
		boolean flag = pausePending;
		pausePending = false;
		return flag;
	}

	/**
	 * Replacing the table resets the read position and clears the pending flag, so nothing from
	 * the previous table is seen.
	 */
	public static void setTable(int[] data) {
		loadTasks = data;
		loadStep = 0;
		pausePending = false;
	}

	public static void initTimers(int numTimers) {
		startTimes = new long[numTimers];
		elapsedTimes = new long[numTimers];
	}

	public final int getMode() {
		return playState;
	}
	
	public final Wheel getScene() {
		return wheel;
	}

	public final Unit[] getSprites() {
		return sprites;
	}

	public static FrameFont getFont() {
		return currentScreen;
	}

	public static GameCanvas getInstance() {
		return instance;
	}

	public static int[] getBuffer() {
		return layoutSizes;
	}

	public static int getCount() {
		return pendingCount;
	}

	public static int getCounter() {
		return focusNode;
	}

	public final void playSound(int index) {
		// Sound plays only when config flag 0x1 is set and the clip exists. A clip already playing
		// is stopped first, so only one clip sounds at a time. Errors from the audio API are
		// swallowed and the sound is simply not played.
		if (hasFlag(0x1) && hasClip(index)) {
			try {
				if (hasClip(index)) {
					if (currentClip != -1) {
						stopClip(currentClip);
					}

					sounds[ index ].play(soundRepeats[ index ], clipVolume[ index ]);
					currentClip = index;
				}
			} catch (IllegalArgumentException illegalargumentexception) {} catch (IllegalStateException illegalstateexception) {} catch (IOException ioexception) {}
		}
	}

	/**
	 * Clears running and then wakes the loop, so a paused thread can see the flag and exit. It
	 * does not join when called from the game thread itself, since a thread waiting on itself
	 * would never return.
	 */
	public final void stopThread(boolean flag) {
		running = false;

		resumeLoop();

		if (Thread.currentThread() == gameThread) {
			return;
		}

		try {
			gameThread.join();
		} catch (Exception exception) {}
	}

	/**
	 * Settings and saves live in record 1 of a named store. A missing store or any read error
	 * gives null. The store is closed even when the read fails.
	 */
	public static byte[] loadRecord(String name) {
		RecordStore rs;

		try {
			rs = RecordStore.openRecordStore(name, false);
		} catch (Exception e) {
			return null;
		}

		try {
			try {
				return rs.getRecord(1);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) { }

		return null;
	}

	/**
	 * The old store is deleted first, so the new one starts empty and addRecord puts the data in
	 * record 1. The setRecord branch covers a store that could not be deleted. Returns false on
	 * any failure.
	 */
	private static boolean saveRecord(byte[] data, String name) {
		RecordStore recordstore;

		try {
			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception _ex) { }

			recordstore = RecordStore.openRecordStore(name, true);
		} catch (Exception exception) {
			return false;
		}

		try {
			try {
				if (recordstore.getNumRecords() == 0) {
					recordstore.addRecord(data, 0, data.length);
				} else {
					recordstore.setRecord(1, data, 0, data.length);
				}
			} finally {
				recordstore.closeRecordStore();
			}

			return true;
		} catch (Exception _ex) { }

		return false;
	}

	/**
	 * Writes only when settingsLoaded is set. The stored layout is the sound flag, tutorialEnabled, and the
	 * locale as an int, in that order, and the loader must read them in that same order.
	 */
	public final boolean saveSettings(int index) {
		boolean success = false;

		if (settingsLoaded) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(buffer);

			try {
				dos.writeBoolean(hasFlag(0x1));
				dos.writeBoolean(tutorialEnabled);
				dos.writeInt(currentLocale);

				dos.flush();

				success = saveRecord(buffer.toByteArray(), "b");
			} catch (Exception exception) { } finally {
				try {
					dos.close();
				} catch (Exception _ex) { }

			}
		}

		return success;
	}

	/**
	 * Field order here is the save format. A reader must match it exactly: the player name, the
	 * high-score count, each high-score name and score, the audio names, five ints, the three arrays, then
	 * achievementCounter and introSeen. Array lengths are not stored, so they must not change between
	 * saving and loading. Nothing is written when isUpgraded() is true.
	 */
	public final boolean saveGame(int index) {
		boolean success = false;

		if (loaded) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(buffer);

			try {
				boolean saveData = false;

				if (!isUpgraded()) {
					saveData = true;
					dos.writeUTF(new String(playerName));
					dos.writeInt(highScores != null ? highScores.length : 0);

					for (int i = 0; i < (highScores != null ? highScores.length : 0); i++) {
						dos.writeUTF(new String(highScoreNames[i]));
						dos.writeInt(highScores[i]);
					}

					// writeUTF cannot take null, so an absent name list is saved as an empty
					// string.
					if (audioNames == null) {
						audioNames = new char[0];
					}

					dos.writeUTF(new String(audioNames));
					dos.writeInt(audioIndex);
					dos.writeInt(playerRank);
					dos.writeInt(stage);
					dos.writeInt(maxLevel);
					dos.writeInt(lastStage);

					for (int i = 0; i < hintsSeen.length; i++) {
						dos.writeBoolean(hintsSeen[i]);
					}

					for (int i = 0; i < bestScores.length; i++) {
						dos.writeInt(bestScores[i]);
					}

					for (int i = 0; i < achievements.length; i++) {
						dos.writeBoolean(achievements[i]);
					}

					dos.writeInt(achievementCounter);
					dos.writeBoolean(introSeen);
				}

				if (saveData) {
					dos.flush();

					success = saveRecord(buffer.toByteArray(), "a");
				}
			} catch (Exception _ex) { } finally {
				try {
					dos.close();
				} catch (Exception _ex) { }
			}
		}

		return success;
	}

	/**
	 * Type 0 is a small burst of 10 particles within 1 pixel of the centre. Type 1 is 70 particles
	 * spread up to 39 pixels, each with a random colour index 0..7. Every row gets the same full
	 * column layout. A full pool returns -1 and that particle is skipped. The unused
	 * randomBelow(2) call keeps the random sequence in step.
	 */
	public final void spawnParticles(int effectType, int baseColor, int centerX, int centerY) {
		int spawnCount;
		int free;

		switch (effectType) {
			case 0:
				for (spawnCount = 0; spawnCount < 10; spawnCount++) {
					free = particles.findFreeRow();

					if (free != -1) {
						particles.rows[ free ][ 16 ] = 0;

						int signX = randomBelow(2) == 0 ? -1 : 1;
						int signY = randomBelow(2) == 0 ? -1 : 1;
						randomBelow(2);
						particles.rows[ free ][ 0 ] = centerX + signX * randomBelow(2);
						particles.rows[ free ][ 1 ] = centerY + signY * randomBelow(2);
						particles.rows[ free ][ 3 ] = signX * randomBelow(5);
						// Adding -7 gives an upward bias, so the vertical speed falls in -11..-3.
						particles.rows[ free ][ 4 ] = (signY * randomBelow(5)) - 7;
						particles.rows[ free ][ 6 ] = 0;
						particles.rows[ free ][ 7 ] = 1;
						particles.rows[ free ][ 9 ] = 7 + randomBelow(7);
						particles.rows[ free ][ 10 ] = 0;
						particles.rows[ free ][ 11 ] = baseColor;
						particles.rows[ free ][ 15 ] = 4;
						// Column 12 holds the colour index shifted left by 2, that is times 4, so
						// index 3 gives 12.
						particles.rows[ free ][ 12 ] = baseColor << 2;
						particles.rows[ free ][ 13 ] = 0;
						particles.rows[ free ][ 14 ] = 2;
					}
				}
				break;

			case 1:
				for (spawnCount = 0; spawnCount < 70; spawnCount++) {
					free = particles.findFreeRow();

					if (free != -1) {
						int colorIndex = randomBelow(8); // Color index
						particles.rows[ free ][ 16 ] = 0;

						int signX = randomBelow(2) != 0 ? 1 : -1;
						int signY = randomBelow(2) != 0 ? 1 : -1;
						randomBelow(2);
						particles.rows[ free ][ 0 ] = centerX + signX * randomBelow(40);
						particles.rows[ free ][ 1 ] = centerY + signY * randomBelow(40);
						particles.rows[ free ][ 3 ] = signX * randomBelow(5);
						particles.rows[ free ][ 4 ] = (signY * randomBelow(5)) - 5;
						particles.rows[ free ][ 6 ] = 0;
						particles.rows[ free ][ 7 ] = 1;
						particles.rows[ free ][ 9 ] = 15 + randomBelow(7);
						particles.rows[ free ][ 10 ] = randomBelow(5);
						particles.rows[ free ][ 11 ] = colorIndex;
						particles.rows[ free ][ 15 ] = 4;
						particles.rows[ free ][ 12 ] = colorIndex << 2;
						particles.rows[ free ][ 13 ] = 0;
						particles.rows[ free ][ 14 ] = 2;
					}
				}
				break;
		}
	}

	/** Propagates a flood-fill selection from one cell to neighboring valid cells. */
	private void propagate(int col, int row, int depthLeft)
	{
		if (depthLeft == 0)
		{
			return;
		}

		// There are six neighbours per cell, a hex-style grid. Depth falls by one on each
		// recursive step, so depthLeft caps the recursion. Cells already highlighted may be
		// visited again.
		for (int dir = 0; dir < 6; dir++)
		{
			neighbourTable = neighbourCell(col, row, dir, neighbourTable);

			// neighbourCell writes -1 into a coordinate that falls off the board.
			if (neighbourTable[0] != -1 && neighbourTable[1] != -1)
			{
				int neighbor = getCell(neighbourTable[0], neighbourTable[1]);

				if (neighbor != -1)
				{
					Unit tile = getTile(neighbor);

					if (!tile.moving && tile.getCategory() != 2 && tile.getCategory() != 3)
					{
						tile.mark();
						propagate(neighbourTable[0], neighbourTable[1], depthLeft - 1);
					}
				}
			}
		}
	}

	/** Maps a key code to its slot in the key state table and updates that slot. */
	private void setKeyState(int keyCode, int flags) {
		int keyIndex;

		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			keyIndex = keyCode - KEY_NUM0;
		} else {
			switch (keyCode) {
				case -98:
					keyIndex = 19;
					break;

				case -11:
					keyIndex = 20;
					break;

				case -7:
					keyIndex = 22;
					break;

				case -6:
					keyIndex = 21;
					break;

				case -5:
					keyIndex = 14;
					break;

				case -4:
					keyIndex = 18;
					break;

				case -3:
					keyIndex = 17;
					break;

				case -2:
					keyIndex = 16;
					break;

				case -1:
					keyIndex = 15;
					break;

				case KEY_POUND:
					keyIndex = 11;
					break;

				case KEY_STAR:
					keyIndex = 10;
					break;

				default:
					keyIndex = -1;
					break;
			}
		}

		// Key events arrive on the UI thread while updateKeys runs on the game thread, so both
		// share keyLock. Flag 1 is a fresh press and overwrites the slot. Other flags are only
		// OR-ed into keys that are already down.
		synchronized (keyLock) {
			if (keyIndex != -1) {
				if (flags != 1) {
					if (keyStates[keyIndex] != 0) {
						keyStates[keyIndex] |= flags;
					}
				} else {
					keyStates[keyIndex] = (byte) flags;
				}
			}
		}
	}

	public final void updateKeys() {
		synchronized (keyLock) {
			for (int i = 0; i < NUM_KEYS; i++) {
				if (keyStates[i] != 0) {
					// Every key still down gets the held bit, so a press is seen as new for only
					// one update.
					keyStates[i] |= KEYFLAG_HELD;
				}
			}
		}
	}

	private void recalcTotal() {
		coins = 0;

		for (int i = 0; i < bestScores.length; i++) {
			coins += bestScores[i];
		}
	}

	public final void reset() {
		stage = 0;
		maxLevel = 0;
		lastStage = 0;

		for (int i = 0; i < hintsSeen.length; i++) {
			hintsSeen[i] = false;
		}

		for (int i = 0; i < bestScores.length; i++) {
			bestScores[i] = 0;
		}

		playerRank = -1;
		introSeen = false;
	}

	private void clearFlags() {
		for (int i = 0; i < achievements.length; i++) {
			achievements[i] = false;
		}

		achievementCounter = 0;
	}

	/** Resets the flags of each {@link Unit} once hintShown is set. */
	private void refreshSprites() {
		if (hintShown) {
			for (int i = 0; i < sprites.length; i++) {
				sprites[i].clearMarks();
			}

			hintShown = false;
		}
	}

	private void syncSprites() {
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i].isActive() && !isQueued(i)) {
				sprites[i].clearFlag(2);
			}
		}

		for (int i = 0; i < bounceTable.length; i++) {
			bounceTable[i] = 0;
		}

		for (int i = 0; i < activeCount; i++) {
			int index = activeList[i];

			Unit tile = getTile(index);
			tile.propagateFlag();
		}
	}

	public final boolean hasPending() {
		for (int i = 0; i < bounceTable.length; i++) {
			if (bounceTable[i] > 0) {
				return true;
			}
		}

		return false;
	}

	public final Unit getTile(int index) {
		return sprites[index];
	}

	private boolean isListed(int type) {
		for (int i = 0; i < usedTypeCount; i++) {
			if (usedTypes[i] == type) {
				return true;
			}
		}

		return false;
	}

	private boolean isQueued(int index) {
		for (int i = 0; i < activeCount; i++) {
			if (activeList[i] == index) {
				return true;
			}
		}

		return false;
	}

	private boolean isAnchorCell(int col, int row) {
		// Cells are encoded as row * 11 + col, so the board is 11 columns wide. Column 3 of row 2
		// gives 25.
		int value = row * 11 + col;

		for (int i = 0; i < beatTable.length; i++) {
			if (beatTable[i] == value) {
				return true;
			}
		}

		return false;
	}

	/** Checks if any key of the given array has flag 4 or flag 1 set without being of value 7. */
	public final boolean isAnyKeyDown(int[] keys) {
		for (int i = 0; i < keys.length; i++) {
			int key = keys[ i ];
			// A key is down when bit 4 or bit 1 is set, unless its whole value is exactly 7.
			boolean isDown = frameKeys[key] != 7 && ((frameKeys[key] & 4) != 0 || (frameKeys[key] & 1) != 0);

			if (isDown) {
				return true;
			}
		}

		return false;
	}

	private int measureItem(TextBlock block) {
		int padding = titleFont.getLineHeight() / 2;
		int totalHeight = 0;

		if (block.layout == 1) {
			totalHeight += textFont.getLineHeight() + padding;
		}

		if (block.font != null) {
			totalHeight += block.font.getFrameHeight(block.iconFrame) + padding;
		}

		if (block.titleLines != null) {
			// The line heights carry a gap of 2 between lines but not after the last one, so n
			// lines take n*(h+2)-2.
			totalHeight += block.titleLines.length * (titleFont.getLineHeight() + 2) - 2 + padding;
		}

		if (block.lines != null) {
			totalHeight += block.lines.length * (textFont.getLineHeight() + 2);
		}

		return totalHeight + 4;
	}

	private int drawEntry(Graphics g, char[][] upperText, char[] lowerText, int y, int lowerY) {
		int height = textFont.getLineHeight() + 2;

		if (upperText != null) {
			height = drawLines(g, upperText, 0, upperText.length, textFont, left, y, 2, Graphics.LEFT);
		}

		if (lowerText != null) {
			textFont.drawChars(g, lowerText, 0, lowerText.length, right, y, Graphics.RIGHT);
		}

		return height;
	}

	private void drawDialog(Graphics g, boolean isUpdated) {
		drawGameView(g);

		char[] message = getText(isUpdated ? 131331 : 131332);
		// The text width plus 20 of padding is capped at 172, then another 20 is added for the
		// frame, so the box is at most 192 wide. This assumes a 240x320 screen.
		int boxWidth = Math.min(172, titleFont.measureChars(message, 0, message.length) + 10 + 10) + 10 + 10;

		char[][] wrapped = wrapText(titleFont, message, boxWidth - 10 - 10);
		int boxX = (240 - boxWidth) / 2;
		int boxHeight = wrapped.length * (titleFont.getLineHeight() + 2) - 2 + 10 + 10;
		int boxY = (320 - boxHeight) / 2;

		drawCenteredRect(g, boxX, boxY, boxWidth, boxHeight, 0);
		drawLines(g, wrapped, 0, wrapped.length, titleFont, 120, boxY + boxHeight / 2, 2, Graphics.HCENTER | Graphics.VCENTER);
		particles.paint(g);
		drawLayers(g);
	}

	public static final void drawThickLine(Graphics g, int x1, int y1, int x2, int y2, int innerColor, int outerColor) {
		g.setColor(innerColor);
		g.drawLine(x1, y1, x2, y2);

		int dx = Math.abs(x1 - x2);
		int dy = Math.abs(y1 - y2);

		int offsetX = dx > dy ? 0 : -1;
		int offsetY = dx > dy ? -1 : 0;

		g.setColor(outerColor);
		g.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
		g.drawLine(x1 - offsetX, y1 - offsetY, x2 - offsetX, y2 - offsetY);
	}

	public static int drawLines(Graphics g, char[][] lines, int startLine, int endLine, FrameFont font, int x, int y, int lineSpacing, int flags) {
		if (endLine > lines.length) {
			endLine = lines.length;
		}

		// Vertical anchoring is done here by moving y, so each line is then drawn top-anchored
		// with only the horizontal flags.
		int alignFlags = flags & ~(Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER);
		int anchorFlags = flags & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER);
		int lineHeight = font.getLineHeight() + lineSpacing;
		// With 3 lines, cell height 10 and spacing 2, the total is 3*12-2 = 34. VCENTER moves y up
		// by 17.
		int totalHeight = (endLine - startLine) * lineHeight - lineSpacing;

		if (anchorFlags == Graphics.BOTTOM) {
			y -= totalHeight;
		} else if (anchorFlags == Graphics.VCENTER) {
			y -= totalHeight / 2;
		}

		for (int i = startLine; i < endLine; i++) {
			font.drawChars(g, lines[i], 0, lines[i].length, x, y, alignFlags | Graphics.TOP);
			y += lineHeight;
		}

		return totalHeight;
	}

	public final int spawnUnit(int kind, int x, int y, int state) {
		// Stays -1 when every sprite slot is active; nothing is spawned in that case and callers
		// receive -1, which is not a valid index into sprites.
		int index = -1;

		// find a free sprite slot
		for (int i = 0; i < sprites.length; i++) {
			if (!sprites[i].isActive()) {
				index = i;
				break;
			}
		}

		if (index != -1) {
			Unit unit = sprites[index];

			// initialize sprite
			unit.resetState();
			// Positions are stored in fixed point with 12 fractional bits, so a pixel coordinate
			// of 3 becomes 3 << 12 = 12288.
			unit.spawn(kind, x << 12, y << 12, state, index);
			unit.resetSprite();
			unit.setVariant(0);

			// the radius depends on the type
			int radiusBase = lookupType(kind, 10);
			// The radius is ten times the looked-up value, so a base of 2 gives a radius of 20
			// pixels.
			int radius = 10 * radiusBase;
			unit.setDepth(radius);

			if (unit.getState() == 7) {
				unit.shakeTime = 5;
			}
		}

		return index;
	}
	/**
	 * Only one unit may be in state 6 at a time. Any other unit already in that state is reset
	 * before this one takes the cursor cell.
	 */
	public final void selectUnit(Unit unit)
	{
		if (selectedIndex != -1)
		{
			Unit sel = this.sprites[selectedIndex];

			if ((sel.isActive())
					&& (sel.getState() == 6)
					&& (sel.getId() != unit.getId())
			)
			{
				sel.resetState();
			}
		}

		for (int i = 0; i < this.sprites.length; i++)
		{
			Unit sprite = this.sprites[i];

			if ((sprite.isActive())
					&& (sprite.getState() == 6)
					&& (i != unit.getId())
			)
			{
				sprite.resetState();
			}
		}
		unit.setCell(this.wheel.getScreenX(), this.wheel.getScreenY());
		unit.setAction(6);
		
		// The stored selection is the unit's id, which is used as its sprite index
		// elsewhere; it must stay in range for sprites.
		selectedIndex = unit.getId();
	}
	/**
	 * This needs selectedIndex to be a valid slot, because it is read without a -1 check. If the
	 * selected unit cannot take the deploy spot, the call falls back to selecting this unit
	 * instead.
	 */
	public final void deployUnit(Unit unit)
	{
		// A -1 selectedIndex here would throw ArrayIndexOutOfBoundsException.
		Unit sel = this.sprites[selectedIndex];
		
		if ((sel != unit) && (sel.isIdle())&& (sel.getState() == 6))
		{
			if (deployIndex != -1)
			{
				Unit sprite = this.sprites[deployIndex];
			
				if (sprite.isActive()) {
					sprite.resetState();
				}
			}
		
			// Only one unit may hold state 7 at the deploy cell, so other occupants are reset
			// first.
			for (int i = 0; i < this.sprites.length; i++)
			{
				Unit sprite = this.sprites[i];
			
				if ((sprite.isActive())
						&& (sprite.getState() == 7)
						&& (i != unit.getId())
				)
				{
					sprite.resetState();
				}
			}
			deployType = unit.getType();
			deployIndex = unit.getId();
			unit.setCell(this.crewIndex, this.spawnY);
			unit.setAction(7);
		
			shotsLeft += 1;
		}
		else
		{
			selectUnit(unit);
			bonusLevel = -1;
		}
	}

	/**
	 * Returns true only for category 0 or 4 while shotsLeft is below attackCount. Reaching the
	 * limit adds 50 to score and to breakCount, and advances chainIndex.
	 */
	public final boolean tryDeploy(Unit unit) {
		int deployMode = unit.getCategory();

		if (deployMode != 0 && deployMode != 4)
			return false;

		if (shotsLeft < 0)
			return false;

		if (shotsLeft >= attackCount) {
			score += 50;
			breakCount += 50;
			chainIndex += 1;
			return false;
		}

		// The first deploy moves the unit to the spawn cell. If no piece of its type is left and a
		// move is pending, its type is swapped for a drawn one.
		if (shotsLeft == 0) {
			unit.stop();
			unit.setCell(crewIndex, spawnY);
			unit.setAction(7);

			deployIndex = unit.getId();

			if (!hasPieceOfType(unit.getType()) && hasPending()) {
				unit.setType(choosePieceType());
			}
		}

		shotsLeft++;
		return true;
	}
	/**
	 * Returns a sprite index for the cursor, in this order: the idle selected unit, then the
	 * pending deploy unit moved to the cursor, then a newly spawned unit. The spawn can return -1
	 * when every slot is busy.
	 */
	public final int acquireSlot()
	{
		Unit sel = this.sprites[selectedIndex];
		
		if ((sel.isActive())
				&& (sel.isIdle())
				&& (sel.getState() == 6)
		) {
			return sel.getId();
		}

		if ((shotsLeft != 0) && (deployIndex != -1))
		{
			int id = deployIndex;
			Unit sprite = this.sprites[id];
			int pieceType = sprite.getType();
			
			if (!hasPieceOfType(pieceType)) {
				sprite.setType(choosePieceType());
			}
			sprite.setCell(this.wheel.getScreenX(), this.wheel.getScreenY());
			sprite.setAction(6);
		
			// Clearing deployIndex hands the deployed unit over to the cursor so it is not reused
			// as the deploy piece.
			deployIndex = -1;
			return id;
		}
		int unitId = choosePieceType();
		int index = spawnUnit(unitId, this.wheel.getScreenX(), this.wheel.getScreenY(), 6);

		return index;
	}

	/**
	 * Picks a piece type from usedTypes. usedTypeCount must be positive, or the modulo throws
	 * ArithmeticException.
	 */
	private int choosePieceType()
	{
		boolean onlyMovePending = hasPendingMove() && !hasPending();

		if (!onlyMovePending) {
			if (bossActive && !hasPending())
			{
				int tableSize = this.usedTypeCount;
				int pick = Math.abs(this.pieceRandom.nextInt() % tableSize);
				int unitId = usedTypes[pick];
		
				// Type 9 is redrawn until another type comes up. If the table holds only 9s, this
				// loop never ends.
				while (unitId == 9)
				{
					pick = Math.abs(this.pieceRandom.nextInt() % tableSize);
					unitId = usedTypes[pick];
				}
		
				return unitId;
			}
			// Loops until it draws an entry that is not -1 and has a matching piece. It never
			// exits if no such entry exists.
			while (true)
			{
				int slot = Math.abs(this.pieceRandom.nextInt() % this.usedTypeCount);
				int unitId = usedTypes[slot];

				if ((unitId != -1) && (hasPieceOfType(unitId)))
				{
					return unitId;
				}
			}
		}
		else
		{
			Unit sel = sprites[selectedIndex];
			int state = sel.getState();
			
			if (state == 6)
			{
				return sel.getType();
			}
			if (deployIndex != -1)
			{
				int id = deployIndex;
				Unit sprite = this.sprites[id];
				
				if (sprite.getState() == 7)
				{
					id = deployIndex;
					sprite = this.sprites[id];
					
					return sprite.getType();
				}
			}
			int slot = Math.abs(this.pieceRandom.nextInt() % this.usedTypeCount);
			int unitId = usedTypes[slot];

			return unitId;
		}
	}

	/**
	 * A group of three or more clips counts as a match. Its sprites get action 5 and are
	 * collected, while smaller groups get action 0. The clip list is always cleared afterwards.
	 */
	private boolean resolveMatches() {
		boolean matched = matchCount >= 3;

		int action = matched ? 5 : 0;

		for (int i = 0; i < matchCount; i++) {
			sprites[matchedBubbles[i]].setAction(action);
			if (matched)
				collect(matchedBubbles[i]);
		}

		if (matchCount >= 3) {
			chain++;
			curveIndex = 0;
			matchedThisTurn = true;

			if (chain >= 3) {
				int base = (chain - 3);
				// From the third consecutive match onward, each match adds 100 plus 50 per extra
				// match. For example, chain 5 adds 100 + 2*50 = 200.
				chainScore += 100 + base * 50;
				shotPoints += 100 + base * 50;

				if (chain == 3)
					cellIndex++;
			}

			// Triangular bonus: n(n+1)/2 * 75. With poppedCount 3 that is 6 * 75 = 450.
			shotPoints += (poppedCount * (poppedCount + 1) >> 1) * 75;
			popScore += (poppedCount * (poppedCount + 1) >> 1) * 75;

			// The same triangular form applies with weight 50. With droppedCount 2 that is 3 * 50 =
			// 150.
			shotPoints += (droppedCount * (droppedCount + 1) >> 1) * 50;
			dropScore += (droppedCount * (droppedCount + 1) >> 1) * 50;

			shotPoints += bucketCount * 100;
			specialScore += bucketCount * 100;

			checkBonusAchievements();

		}

		resetMatch();

		return matched;
	}
	/**
	 * Queues a message box; entries are kept ordered by {@code layout}.
	 * With {@code layout} 0 a message of the given type is shown only once.
	 */
	public final void addMessage
	(
			char[] title,
			char[] message,
			FrameFont iconFont,
			int type, int layout, int imageId
	) {
		if (null != title) {
			switch (layout) {
				case (0):
					// Types start at 7, so type 7 maps to claimed[0]. Once a message is claimed,
					// repeats with layout 0 are dropped. Otherwise control falls through to the
					// default case to queue it.
					if (true != claimed[type - 7]) {
						claimed[type - 7] = true;
					} else
						return;
				default:
					// messageCount must stay below messageQueue.length; no bound is checked here.
					TextBlock textLayout = messageQueue[messageCount];
					int wrapWidth = innerWidth;
					textLayout.titleLines = wrapText(titleFont, title, wrapWidth);  // title lines
					if (message != null)
						textLayout.lines = wrapText(textFont, message, wrapWidth);       // message lines
					else
						textLayout.lines = null;
					textLayout.width = wrapWidth;
					textLayout.layout = layout;
					textLayout.maxWidth = imageId;
					textLayout.font = iconFont;
					textLayout.iconFrame = type;
					// The timer starts only when the queue is empty and nothing has been consumed
					// yet.
					if (messageIndex == 0 && messageCount == 0) {
						startTimer(2);
					}
					// This is one insertion-sort pass. The new entry at messageCount bubbles down
					// while its layout is smaller, and it never moves below messageIndex, so entries
					// already consumed keep their place.
					int i = messageCount - 1;
					while (messageCount > 0 && i >= messageIndex) {
						if (layout < messageQueue[i].layout) {
							// swap
							TextBlock temp = messageQueue[i];
							messageQueue[i] = messageQueue[i + 1];
							messageQueue[i + 1] = temp;
						}
						i--;
					}
					messageCount++;
			}
		}
	}

	protected static short[] buildLayout(boolean flag)
	{
		initTimers(1);
		int languageCount = getLanguageCount();
		int k = 30 + languageCount;
		int firstEntry = 121 + k;
		// The array size is 151 + 31*languageCount: one block of 30 entries per language after offset firstEntry, plus
		// languageCount entries reserved near the front.
		int size = firstEntry + 30 * languageCount;
		short[] script = new short[size];
		script[7] = -1;
		initSpriteAt(script, 0, 2, 150, 3, 1, 2);
		int picture = 32;
		ScriptUtil.initElement(script, picture, 4, 0, 1);
		script[picture + 25] = -1;
		script[picture + 26] = 2 + 1;
		int panel = picture + 27;
		initSpriteAt(script, panel, 2, 151, 35, 3, 2);
		int label = 91;
		setEntryLink(script, 0, 0, picture);
		setEntryLink(script, 0, 1, panel);
		initSprite(script, label, 3, 152, 33);
		writeString(script, label, getText(65630));
		int list = 121;
		initSpriteAt(script, list, 2, 153, 67, 2, languageCount);
		ScriptUtil.setLeftCommand(script, list, getText(10), -1 - 1);
		
		if(flag)
			ScriptUtil.setRightCommand(script, list, getText(8), 7 + 4);
		setEntryLink(script, 59, 0, label);
		setEntryLink(script, 59, 1, list);
		for(int i = 0; i < languageCount; i++)
		{
			int entry = firstEntry + 30 * i;
			initSprite(script, entry, 3, i + 154, 10 + 1);
			writeString(script, entry, languageNames[i]);
			setEntryLink(script, 121, i, entry);
			ScriptUtil.setInt(script, entry, -1);
		}
		
		return script;
	}

	public final void advanceTimers(long elapsed, long delta)
	{
		musicDelayStart = ScriptUtil.now();
		stopAllClips();
		if(startTimes != null)
		{
			for(int i = 0; i < startTimes.length; i++)
			{
				startTimes[i] += delta;
				// Timers with an elapsed value of 0 are treated as unset and only have their start
				// shifted.
				if(elapsedTimes[i] != 0L)
					if(elapsed < elapsedTimes[i])
						elapsedTimes[i] = elapsed + delta;
					else
						elapsedTimes[i] += delta;
			}
		}
	}

	public final void paintBackdrop(Graphics graphics)
	{
		// Stages 45 and above always use background 30. Types other than 28 to 30 leave the
		// current colour unchanged.
		int bgType = stage < 45 ? lookupLevel(stage, 5) : 30;
		switch (bgType)
		{
			case 28:
				graphics.setColor(732417);
				break;
			case 29:
				graphics.setColor(6953);
				break;
			case 30:
				graphics.setColor(1179948);
				break;
		}
		// The fill covers a fixed 240x320 area whatever the actual canvas size.
		graphics.fillRect(0, 0, 240, 320);
	}
	/**
	 * Grids are rewritten only when the array reference changes. Editing the same array in place
	 * is not noticed.
	 */
	public static void updateSoftKeys()
	{
		char[] left = instance.leftSoftKey;
		if(left != shownLeftSoftKey)
		{
			shownLeftSoftKey = left;
			writeCharGrid(leftSoftKeyNode, 0, new char[][] {
				left
			});
		}
		char[] right = instance.rightSoftKey;
		if(right != shownRightSoftKey)
		{
			shownRightSoftKey = right;
			writeCharGrid(rightSoftKeyNode, 0, new char[][] {
				right
			});
		}
	}
	public final void loadMenuAssets()
	{
		if (cursorView == null)
		{
			cursorView = FrameFont.loadFont("/menu.uspac", "/menu.png", null);
		}
		introSprites = FrameFont.loadFont("/menubg.uspac", "/menubackground.png", null);
		if (activeFont == null)
		{
			activeFont = FrameFont.loadSpriteFont("/box.uspac", "/box.png,/boxmask.png", null, 0, null);
		}
		if (ribbonSprites == null)
		{
			ribbonSprites = FrameFont.loadSpriteFont("/ribbon.uspac", "/ribbon.png", null, 0, null);
		}
		// Requests garbage collection after the large image loads to reduce the peak heap.
		System.gc();
	}
	public final void resetTurn() {
		bossHitsLeft--;
		bevelFlag = true;
		matchedThisTurn = true;
		cursorState = 0;
	}
	public final void incrementMoves()
	{
		this.droppedCount += 1;
	}
	public final void incrementUndo()
	{
		this.bellCount += 1;
	}
	public final void incrementStep()
	{
		this.bucketCount += 1;
	}
	
	public final void spawnNextPiece()
	{
		int piece = choosePieceType();
				
		this.deployType = piece;
		this.deployIndex = spawnUnit(piece, this.crewIndex, this.spawnY, 7);
	}
	public final void allocateScratch()
	{
		keyStates = new byte[NUM_KEYS];
		frameKeys = new byte[NUM_KEYS];
		keyLock = new Object();
	}
	public static void resetState()
	{
		finishScript();
		frameData = null;
		initSoftKeys();
	}
	public static void requestRefresh()
	{
		pathDirty = true;
		vertexCount = 0;
	}

	/**
	 * Loads control text from the current table into the title text fields.
	 */
	public static void loadTitleText()
	{
		GameCanvas canvas = GameCanvas.instance;

		canvas.leftSoftKey = findLabel(0);
		canvas.rightSoftKey = findLabel(2);
	}
	public static final int getObjectCount()
	{
		// Adds 127 to the signed byte, so stored values -128..127 map to -1..254.
		return levelData[0] + 127;
	}
	public static void loadTable(int idx, short[] data)
	{
		finishScript();
		startScript(idx, data);
	}
	public final void setHighScores(int[] option)
	{
		highScores = option;
		highScoreRank = -1;
	}
	/**
	 * These boolean-only constructors just chain to one another; the parameter count picks the
	 * chain. Some steps along the way set aimFlag, layout offsets or startOffset.
	 */
	public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
					  boolean flag6)
	{
		this(false, false, false, false, false, false);
	}
	public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
					  boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13,
					  boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20,
					  boolean flag21, boolean flag22, boolean flag23, boolean flag24, boolean flag25)
	{
		this(false, false, false, false, false, false, false, false, false, false, false);
	}
	public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
					  boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13,
					  boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20,
					  boolean flag21, boolean flag22)
	{
		this(false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false);
	}
	public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
					  boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13,
					  boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20,
					  boolean flag21, boolean flag22, boolean flag23, boolean flag24)
	{
		this(false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false);
	}
	public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
					  boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13,
					  boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19)
	{
		this(false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false,
				false);
	}
	public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
					  boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13,
					  boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20)
	{
		this(false, false, false, false, false, false, false, false, false, false,
				false, false);
		tutorialEnabled = true;
	}
	public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
					  boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11)
	{
		this(false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false);
		panelHeight = 20 + 1;
		bufferIndex = 150 + 1;
		// With panelHeight 21 this gives crownIndex 298, crewIndex 161 and spawnY 308.
		crownIndex = -1 + (320 - panelHeight);
		crewIndex = 10 + bufferIndex;
		spawnY = 10 + crownIndex;
	}
	public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
					  boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13,
					  boolean flag14, boolean flag15, boolean flag16, boolean flag17)
	{
		this(false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false);
	}
	public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3)
	{this(false, false, false, false, false, false, false, false);}
	public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
					  boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10)
	{
		this(false, false, false, false, false, false, false, false, false, false);
	}
	public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
					  boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13,
					  boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20,
					  boolean flag21, boolean flag22, boolean flag23, boolean flag24, boolean flag25, boolean flag26)
	{
		this(false, false, false, false, false, false, false, false, false);
	}
	public GameCanvas(boolean flag, boolean flag1, boolean flag2)
	{
		this(false, false, false, false);
		startOffset = 0;
	}

	/**
	 * Splits text into lines no wider than W. Spaces break lines first, then soft breaks (0x82,
	 * 0x200B, 0xAD), and as a last resort the split is made by character. Newline forces a break.
	 * Empty text yields a single empty line.
	 */
	public static char[][] wrapText(FrameFont f, char [] text, int W)
	{
		int len = text.length;
		Vector paragraphs = new Vector();
		if(len == 0) paragraphs.addElement(text);
		else
		{
			StringBuffer paragraph = new StringBuffer();
			int start = 0;
			int lastBreak = 0;
			int paragBreakLen = 0;
			for(int i = 0; i < len; i++)
			{
				boolean newLine = false;
				char c = text[i];
				if(c != '\n' && c != 0x82 && c != 0x200B && c != 0x00AD)
					paragraph.append(c);
				if(c == ' ' || i == len -1 || c == '\n')
				{
					int paSize = paragraph.length();
					// The trailing space is not measured, so a word ending exactly at W still
					// fits.
					if (c == ' ')
						--paSize;
					char[] para = new char [paSize];
					if(paSize != 0)
						paragraph.getChars(0, paSize, para, 0);
					if(f.measureChars(para, 0, paSize) > W)
					{
						//if width of the paragraph is greater than the box width
						if(lastBreak == 0)
						{
							//there are no breaks on this paragraph
							//try hyphenating first
							boolean found = false;
							int numRemoved = 0;
							for(int j = i; j >= start; --j)
							{
								//traverse backward, trying to find a
								//soft hyphen or line break to replace with a hyphen
								if(text[j] == 0x82 || text[j] == 0x200B
										|| text[j] == 0x00AD)
								{
									//found an invisible break opportunity, replace with
									//a hyphen
									boolean visibleHyphen = (text[j] == 0x00AD);
									int lineWidth = W;
									// Only a soft hyphen (0xAD) shows a '-', so its width is
									// reserved; the other break marks stay invisible.
									if(visibleHyphen)
									{
										char [] HYPHEN = new char[] {'-'};
										lineWidth -= f.measureChars(HYPHEN, 0, HYPHEN.length);
									}
									//try measuring remaining paragraph
									if(f.measureChars(para, 0, paragraph.length() - numRemoved) <= lineWidth)
									{
										//yes, the remaining paragraph will fit in the
										//available space, use this invisible break opportunity
										paragraph.setLength(paragraph.length() - numRemoved);
										if(visibleHyphen)
										{
											//need to add hyphen explicitly
											paragraph.append('-');
										}
										//replace the index for the next paragraph with this
										i = j;
										found = true;
										break;
									}
								}
								else
								{
									//not a breaking opportunity, keep going
									numRemoved++;
								}
							}
							if(!found)
							{
								// Scanning continues to the end, so the last over-width index
								// decides the cut.
								for(int j = 2; j <= paragraph.length(); ++j)
								{
									//we'll have to find a splitting point charwise
									if(f.measureChars(para, 0, j) > W)
									{
										//found the first letter that passes the width
										//limit, so the paragraph should be splitted after it
										paragraph.setLength(j-1);
										i = start+(j-1) - 1;
									}
								}
							}
						}
						else
						{
							// use last white space break
							i = lastBreak;
							paragraph.setLength(paragBreakLen);
						}
						newLine = true;
					}
					else
					{
						if (i != len - 1 && c != '\n')
						{
							//not the end of the paragraph, store the current index
							//as a breaking opportunity, and the current length
							//before adding the current character
							paragBreakLen = paragraph.length() - 1;
							lastBreak = i;
						}
						else
							newLine = true;
					}
				}

				if(newLine)
				{//append the new segment to the paragraph
					int size = paragraph.length();
					char[] a = new char[size];
					if(size != 0)
						paragraph.getChars(0, size, a, 0);
					paragraph = new StringBuffer();
					paragBreakLen = 0;
					start = i + 1;
					paragraphs.addElement(a);
					lastBreak = 0;
				}
			}
		}
		//convert the vector to an array
		char [][]result = new char [paragraphs.size()][];
		for(int i = 0; i <result.length;++i)
		{
			result[i] = (char[]) paragraphs.elementAt(i);
		}
		return result;
	}
	/**
	 * Replaces "$n", with n a single digit 0-9, by srcs[n]; "$$" yields a literal '$'. The
	 * template is returned unchanged when nothing was substituted. A digit beyond srcs.length
	 * throws.
	 */
	public static char[] formatTemplate(char[] tmpl, char[][] srcs) {
		if(srcs != null && srcs.length > 0) {
			int len = tmpl.length;
			StringBuffer cp = new StringBuffer();
			boolean isParam = false;
			int read = 0;
			for (int i = 0; i < len; ++i) {
				char c = tmpl[i];
				if (c == '$') {
					if(isParam) {
						int segLen = i - read;
						if(segLen != 0)
							cp.append(tmpl, read, segLen);
						read = i + 1;
					}
					isParam = !isParam;
				}
				else
				{
					if (!isParam || c < '0' || c > '9')
						isParam = false;
					else {
						int segLen = i - 1 - read;
						if(segLen != 0)
							cp.append(tmpl, read, segLen);
						read = i;
						++read;
						cp.append(srcs[c - '0']);
						isParam = false;
					}
				}
			}

			if(read != 0) {
				int segLen = len - read;
				if(segLen != 0)
					cp.append(tmpl, read, len - read);
				tmpl = new char[cp.length()];
				cp.getChars(0, cp.length(), tmpl, 0);
			}
		}
		return tmpl;
	}

	public static boolean applySpriteResize(short[] table,
			int index, int delta)
	{
		if(delta == 0 || !ScriptUtil.isScrolling(table, index))
			return false;

		boolean result = false;

		switch(table[index])
		{
		case 2:
			// Container component attributes
			System.out.println("ContainterComponentAttributes");
			result = ScriptUtil.scrollWindow(table, index, delta);
			break;
		case 3:
		{
			// scroll the text lines, keeping the visible window inside the text
			int scroll = table[index + 15];
			int scrollLimit = table[index + 16];

			char[][] textLines = readCharGrid(table, index);
			int lineCount = textLines.length;

			result = false;

			int deltaLength = delta;

			// An even delta scrolls by delta/2 lines, and an odd delta by delta pages. For
			// example, -3 with a four-line window scrolls by -12.
			if((delta & 0x1) == 0)
				deltaLength >>= 1;
			else
				deltaLength = deltaLength * scrollLimit;
			if(deltaLength <= 0)
			{
				if(scroll > 0)
				{
					result = true;
					scroll = Math.max(scroll + deltaLength, 0);
				}
			}
			else
			{
				if((scroll + scrollLimit) < lineCount)
				{
					result = true;
					// Clamps so the window never passes the last line: the scroll stays within
					// 0..lines-scrollLimit.
					scroll = Math.min(scroll + deltaLength, lineCount - scrollLimit);
				}
			}
			ScriptUtil.setFirstVisible(table, index, scroll);
		}
			break;
		case 4:
			result = ScriptUtil.scrollWindow(table, index, delta);
			break;
		}

		// Refreshes the title text only when something actually scrolled or changed.
		if(result)
			loadTitleText();

		return result;
	}

	/**
	 * Lays out one row of child nodes, returning its width; a row that fits is centred inside at
	 * least minWidth, one that overflows starts at zero.
	 */
	private int layoutLine(final short[] ss, int index, int x, int minWidth, int maxWidth, boolean scrolling) {
		ScriptUtil.setScrolling(ss, index, scrolling);
		final int itemCount = ss[index + 26];
		int width = 0;
		for (int i = 0; i < itemCount; ++i) {
			width += measureNode(ss, getSpriteSlot(ss, index, i), x, 0, maxWidth);
		}
		int marginX = 0;
		if (cursorView != null) {
			marginX = cursorView.getFrameHeight(6);
		}
		int availableWidth;
		if (!isMenuKey(ss[index + 1])) {
			availableWidth = maxWidth;
		} else {
			availableWidth = maxWidth - marginX * 2;
		}
		int actualWidth;
		int cursor;
		// On overflow the row is laid out again with scrolling set, narrowed by the scroll bar width,
		// so the recursion stops after one level.
		if (width > availableWidth) {
			if (scrolling) {
				if (isMenuKey(ss[index + 1])) {
					actualWidth = maxWidth - marginX * 2;
				} else {
					actualWidth = maxWidth;
				}
			} else {
				actualWidth = this.layoutLine(ss, index,
						x - instance.getScrollBarWidth(), minWidth, maxWidth,
						true);
			}
			cursor = 0;
		} else {
			actualWidth = Math.max(minWidth, width);
			// Example: items 80 wide in a 120 minimum start at 20, centring the row.
			cursor = (actualWidth - width) / 2;
		}
		for (int i = 0; i < itemCount; ++i) {
			final int slot = getSpriteSlot(ss, index, i);
			ScriptUtil.setPosition(ss, slot, 0, cursor);
			cursor += ss[slot + 6];
		}
		return actualWidth;
	}

	public final void drawScrollBar(final short[] array, final int index, final Graphics graphics, final int first,
									final int visibleCount, final int itemCount, final boolean forceCaps) {
		if (this.isPlaying()) {
			int barHeight = array[index + 6];
			if (isMenuKey(array[index + 1])) {
				barHeight += 2 * cursorView.getFrameHeight(6);
			}
			// The thumb spans a proportional slice: with barHeight = 200, first = 50, visibleCount = 100 and
			// itemCount = 400 it covers 25 to 75.
			final int thumbTop = first * barHeight / itemCount;
			final int thumbBottom = (first + visibleCount) * barHeight / itemCount;
			// End caps are drawn only when the thumb leaves that end clear, unless forceCaps forces both.
			if (thumbTop != 0 || forceCaps) {
				cursorView.drawFrame(graphics, 6, -1, 0, 0);
			}
			if (thumbBottom != barHeight || forceCaps) {
				cursorView.drawFrame(graphics, 7, -1, 0, barHeight);
			}
		} else {
			final int height = array[index + 6];
			final int barWidth = this.getScrollBarWidth();
			graphics.setColor(-16777216);
			graphics.fillRoundRect(0, 0, barWidth, height, 8, 8);
			graphics.setColor(-1);
			final int thumbY = first * height / itemCount;
			graphics.fillRoundRect(0, thumbY, barWidth, (first + visibleCount) * height / itemCount - thumbY, 8, 8);
		}
	}

	protected final void resetProgress() {
		this.highScoreNames = new char[][]{"ACE".toCharArray(), "BIX".toCharArray(), "CORA".toCharArray(),
				"DEX".toCharArray(), "EMRY".toCharArray(), "FAY".toCharArray(), "GUS".toCharArray(),
				"HALO".toCharArray(), "IVO".toCharArray(), "JINX".toCharArray()};
		this.setHighScores(new int[]{250000, 200000, 170000, 150000, 120000, 100000, 80000, 50000, 30000, 25000});
		this.playerName = new char[0];
		this.reset();
		this.clearFlags();
		this.saveGame(-1);
	}

	public final void enterState(final int state) {
		switch (state) {
			case 1: {
				instance = this;
				this.setTable(new int[]{14, 12, 13, 9, 1, 11, 10, 15, 0, 5, 2, 3, 4, 17});
				return;
			}
			case 2:
			case 3: {
				this.leftSoftKey = null;
				this.rightSoftKey = null;
				this.setTable(new int[]{22, 3, 4});
				return;
			}
			case 4: {
				if (this.isUpgraded()) {
					this.reset();
					this.clearFlags();
				}
				if (this.exitToMenu) {
					loadFrame(10);
				}
				if (this.exitToSelect) {
					loadFrame(5);
					return;
				}
				break;
			}
			case 6: {
				ScriptUtil.compactLayout = true;
				loadFrame(23);
				return;
			}
			case 7: {
				this.setPlayState(0);
				return;
			}
			case 8: {
				this.setTable(new int[]{8, 6, 7, 20, 18, 21, 16});
				return;
			}
			case 9:
			case 10: {
				unloadPage(0);
				this.setTable(new int[]{0, 22, 3, 4});
				return;
			}
			case 11: {
				this.setTable(new int[]{19, 16});
				return;
			}
			case 12: {
				this.leftSoftKey = getText(7);
				this.rightSoftKey = getText(8);
				updateSoftKeys();
				break;
			}
			default:
				break;
		}
	}

	public final void onAction(int previous, final int next) {
		switch (previous) {
			case 1: {
				if (currentLocale == -1) {
					loadTable(30, buildLayout(false));
				} else {
					loadFrame(1);
				}
				this.splashImage = null;
				if (consumeFlag()) {
					advancePhase();
					return;
				}
				break;
			}
			case 2: {
				loadFrame(4);
				this.quickPlay = false;
				return;
			}
			case 3: {
				loadFrame(4);
				playSound(0);
				return;
			}
			case 4: {
				resetState();
				unloadPage(1);
				this.introPicture = null;
				cursorView = null;
				// Images and sprites are dropped before the collector runs so their memory can be
				// reclaimed.
				System.gc();
				this.exitToMenu = false;
				this.exitToSelect = false;
				if (next != 9) {
					stopAllClips();
					return;
				}
				break;
			}
			case 6: {
				finishScript();
				ScriptUtil.compactLayout = false;
				return;
			}
			case 7: {
				if (next != 7) {
					sprites = null;
					screens = null;
					gameSprite = null;
					backdropSprite = null;
					buttonSprites = null;
					hudSprites = null;
					hudAnimation = null;
					currentScreen2 = null;
					frameSprite = null;
					// The ribbon font is reloaded after every other font is dropped, so it stays
					// available.
					ribbonSprites = FrameFont.loadSpriteFont("/ribbon.uspac", "/ribbon.png", null, 0, null);
					resetState();
					unloadPage(2);
					stopAllClips();
					System.gc();
				}
				break;
			}
			case 9: {
				playSound(0);
				loadFrame(11);
				return;
			}
			case 10: {
				loadFrame(1);
				return;
			}
			case 12: {
				System.gc();
				return;
			}
			default:
				break;
		}
	}

	// Handles the '#'-prefixed key codes entered by the player.
	public final void handleCommand(final String s) {
		if (!s.equals("#7973")) {
			if (!s.equals("#7971")) {
				if (!s.equals("#7972")) {
					if (!s.equals("#7978")) {
						if (!s.equals("#7976")) {
							if (!s.equals("#7974")) {
								if (!s.equals("#7977")) {
									if (s.equals("#9466")) {
										this.pendingResult = 6;
										this.setTurnPhase(11);
										return;
									}
									if (s.equals("#9400")) {
										this.pendingResult = 5;
										this.setTurnPhase(11);
										return;
									}
									if (s.equals("#6736")) {
										this.maxLevel = levelTable[0] - 1;
										return;
									}
									if (s.equals("#7267")) {
										this.score += 10000;
										return;
									}
									if (!s.equals("#1111")) {
										if (s.equals("#6679")) {
											this.tutorialPage = 0;
											if (this.tutorialPages == null) {
												this.tutorialIntroCount = 15;
												this.tutorialTipCount = 27;
												this.bossCount = 7;
												this.tutorialCount = this.tutorialIntroCount + this.tutorialTipCount + this.bossCount;
												// The grid holds tutorialIntroCount + tutorialTipCount + bossCount
												// rows, but the first loop writes rows 0 to 26, so
												// rows 15 to 26 are overwritten by the second loop.
												this.tutorialPages = new int[this.tutorialCount][2];
												for (int i = 0; i < this.tutorialTipCount; ++i) {
													this.tutorialPages[i][0] = i + 38;
													this.tutorialPages[i][1] = i + 70;
												}
												for (int j = 0; j < this.tutorialTipCount; ++j) {
													this.tutorialPages[this.tutorialIntroCount + j][0] = j + 131220;
													this.tutorialPages[this.tutorialIntroCount + j][1] = j + 131192;
												}
												for (int k = 0; k < this.bossCount; ++k) {
													this.tutorialPages[this.tutorialIntroCount + this.tutorialTipCount + k][0] = k + 131221;
												}
											}
											this.setTurnPhase(98);
											return;
										}
										if (s.startsWith("#7268")) {
											// Only the single digit right after the prefix is
											// read; a code with nothing after the prefix throws an
											// out-of-range error.
											final int pieceType = s.charAt("#7268".length()) - '0';
											if (this.isListed(pieceType)) {
												sprites[selectedIndex].setType(pieceType);
												return;
											}
										}
									}
								} else if (this.turnPhase == 0 && selectedIndex != -1 && sprites[selectedIndex].getState() == 6) {
									sprites[selectedIndex].setVariant(0);
									sprites[selectedIndex].setType(9);
									return;
								}
							} else if (this.turnPhase == 0 && selectedIndex != -1 && sprites[selectedIndex].getState() == 6 && sprites[selectedIndex].getVariant() == 0) {
								sprites[selectedIndex].setVariant(12);
								return;
							}
						} else if (this.turnPhase == 0 && selectedIndex != -1 && sprites[selectedIndex].getState() == 6 && sprites[selectedIndex].getVariant() == 0) {
							sprites[selectedIndex].setVariant(11);
							return;
						}
					} else if (this.turnPhase == 0 && selectedIndex != -1 && sprites[selectedIndex].getState() == 6 && sprites[selectedIndex].getVariant() == 0) {
						sprites[selectedIndex].setVariant(10);
						return;
					}
				} else if (this.turnPhase == 0 && selectedIndex != -1 && sprites[selectedIndex].getState() == 6 && sprites[selectedIndex].getVariant() == 0) {
					sprites[selectedIndex].setVariant(9);
					return;
				}
			} else {
				this.lobShots = 3;
				return;
			}
		} else {
			this.showFullPath = !this.showFullPath;
			this.guideShots = 3;
		}
	}

	/**
	 * Bits of barLayout pick the corners: bit 1 places the bars along the bottom edge, bit 2
	 * along the top, bit 4 and bit 8 choose which of the two bars moves.
	 */
	static void initSoftKeys() {
		int leftY = 0;
		GameCanvas.registeredObjects = new Vector();
		GameCanvas.shownLeftSoftKey = null;
		GameCanvas.shownRightSoftKey = null;
		initSprite(GameCanvas.leftSoftKeyNode = new short[30], 0, 3, 0, 3);
		writeFont(leftSoftKeyNode, 0, softKeyFont);
		initSprite(GameCanvas.rightSoftKeyNode = new short[30], 0, 3, 0, 3);
		writeFont(rightSoftKeyNode, 0, softKeyFont);
		int leftX = 0;
		int rightY = 0;
		final int barHeight = softKeyHeight;
		int rightX = 0;
		if ((barLayout & 0x1) != 0x0) {
			if ((barLayout & 0x4) == 0x0) {
				if ((barLayout & 0x8) != 0x0) {
					leftX = 120;
					leftY = 320 - barHeight;
				} else {
					rightX = 120;
					leftX = 0;
					leftY = 320 - barHeight;
					rightY = 320 - barHeight;
				}
			} else {
				rightX = 0;
				rightY = 320 - barHeight;
			}
		}
		if ((barLayout & 0x2) != 0x0) {
			if ((barLayout & 0x4) == 0x0) {
				if ((barLayout & 0x8) != 0x0) {
					rightY = 0;
					rightX = 120;
				} else {
					leftY = 0;
					rightY = 0;
					rightX = 120;
					leftX = 0;
				}
			} else {
				leftX = 0;
				leftY = 0;
			}
		}
		ScriptUtil.setNodeBounds(leftSoftKeyNode, 0, leftX, leftY, 120, barHeight);
		int leftAnchor;
		// A bar on the right half of the 240-wide screen uses anchor 8, the left one anchor 4.
		if (leftX != 0) {
			leftAnchor = 8;
		} else {
			leftAnchor = 4;
		}
		setSpriteLayer(leftSoftKeyNode, 0, leftAnchor | 2);
		ScriptUtil.setNodeBounds(rightSoftKeyNode, 0, rightX, rightY, 120, barHeight);
		int rightAnchor;
		if (rightX == 0) {
			rightAnchor = 4;
		} else {
			rightAnchor = 8;
		}
		setSpriteLayer(rightSoftKeyNode, 0, rightAnchor | 2);
	}

	public static void loadMenuGraph(final String s) {
		try {
			final DataInputStream dis = openResource(s);
			try {
				GameCanvas.frameBase = dis.read();
				final int frameCount = dis.read();
				GameCanvas.frameData = new short[frameCount][];
				for (int i = 0; i < frameCount; ++i) {
					dis.readShort();
					final short[] frame = GameCanvas.frameData[i] = new short[dis.readShort()];
					frame[7] = -1;
					int offset = 0;
					// Each node record has a variable length; the group handlers below set how far
					// to advance, defaulting to 25 shorts when no group changes it.
					do {
						final short type = dis.readShort();
						ScriptUtil.initElement(frame, offset, type, dis.readShort(), (short) dis.read());
						frame[offset + 22] = (short) dis.readByte();
						final byte leftOp = dis.readByte();
						char[] leftLabel = null;
						if (leftOp != 0 && leftOp != -3) {
							leftLabel = getText(dis.readInt());
						}
						ScriptUtil.setLeftCommand(frame, offset, leftLabel, leftOp);
						final byte rightOp = dis.readByte();
						char[] rightLabel = null;
						if (rightOp != 0 && rightOp != -3) {
							rightLabel = getText(dis.readInt());
						}
						int recordLength = 25;
						int shift = 0;
						ScriptUtil.setRightCommand(frame, offset, rightLabel, rightOp);
						// find the highest 3-bit group of the type, then walk the groups downwards
						for (; type >>> shift != 0; shift += 3) {
						}
						shift -= 3;
						do {
							switch (type >>> shift) {
								case 1: {
									recordLength = dis.readShort();
									break;
								}
								case 2: {
									frame[offset + 25] = (short) dis.read();
									final int childCount = dis.read();
									frame[offset + 26] = (short) childCount;
									for (int k = 0; k < childCount; ++k) {
										setEntryLink(frame, offset, k, dis.readShort());
									}
									// A list node takes 30 shorts of header plus one link slot per
									// child.
									recordLength = childCount + 30;
									break;
								}
								case 3: {
									frame[offset + 29] = -1;
									frame[offset + 25] = -1;
									frame[offset + 26] = -1;
									writeString(frame, offset, getText(dis.readInt()));
									setSpriteLayer(frame, offset, dis.readShort());
									recordLength = 30;
									break;
								}
								case 4: {
									// The count is stored low byte first, unlike the big-endian
									// shorts read elsewhere in the stream.
									frame[offset + 26] = (short) (dis.read() | dis.read() << 8);
									frame[offset + 25] = -1;
									recordLength = 27;
									break;
								}
								case 25: {
									frame[offset + 30] = (short) dis.read();
									recordLength = 33;
									break;
								}
								default:
									break;
							}
							shift -= 3;
						} while (shift >= 0);
						// The loop ends only when the offset reaches or passes the array length
						// read from the stream, so record sizes must add up exactly to that
						// length.
						offset += recordLength;
					} while (offset < frame.length);
				}
			} finally {
				dis.close();
			}
		} catch (Exception ex) {
		}
	}

	public static void loadStringTable(final int page, String s) {
		char[][] lines = null;
		if (GameCanvas.localeSuffix != null) {
			// With no locale chosen yet, the first suffix pair is used.
			final int locale = (GameCanvas.currentLocale == -1) ? 0 : GameCanvas.currentLocale;
			final StringBuffer sb = new StringBuffer(s);
			final int dotIndex = s.lastIndexOf(46);
			char[] suffix = null;
			if (GameCanvas.localeSuffix != null) {
				suffix = new char[]{GameCanvas.localeSuffix[locale << 1], GameCanvas.localeSuffix[(locale << 1) + 1]};
			}
			// the two-letter locale code goes in front of the file extension
			s = sb.insert(dotIndex, suffix).toString();
		}
		try {
			final DataInputStream dis = openResource(s);
			try {
				int total = 0;
				final int pageCount = dis.readUnsignedByte();
				// Entry i + 1 holds the running total of line counts, so the table of that page spans lines
				// offsetTable[page] up to but not including offsetTable[page + 1].
				GameCanvas.offsetTable = new int[pageCount + 1];
				for (int i = 0; i < pageCount; ++i) {
					total += dis.readShort();
					GameCanvas.offsetTable[i + 1] = total;
				}
				final int firstLine = GameCanvas.offsetTable[page];
				final int endLine = GameCanvas.offsetTable[page + 1];
				lines = new char[endLine - firstLine][];
				int lineIndex = 0;
				// Lines before the wanted table are still read, because readUTF cannot skip ahead
				// without decoding each string.
				for (int j = 0; j < endLine; ++j) {
					final String utf = dis.readUTF();
					if (utf == null) {
						break;
					}
					if (j >= firstLine) {
						lines[lineIndex] = utf.toCharArray();
						++lineIndex;
					}
				}
			} finally {
				dis.close();
			}
		} catch (Exception ex) {
		}
		// The table array is sized once from the first file loaded, so later files must not hold
		// more tables than the first.
		if (GameCanvas.textPages == null) {
			GameCanvas.textPages = new char[(GameCanvas.offsetTable != null) ? (GameCanvas.offsetTable.length - 1) : 0][][];
		}
		GameCanvas.textPages[page] = lines;
	}

	private void collectSlotsByState(final int kind) {
		this.quickPlay = true;
		// Candidate indices are gathered, then one is chosen at random; if none match, case 2 and
		// case 1 fall back to their own frames and case 0 does nothing.
		final int[] candidates = new int[this.maxLevel + 1];
		int candidateCount = 0;
		switch (kind) {
			case 0: {
				for (int i = 0; i <= this.maxLevel; ++i) {
					if (this.lookupLevel(i, 2) == 0) {
						candidates[candidateCount] = i;
						++candidateCount;
					}
				}
				break;
			}
			case 1: {
				for (int j = 0; j <= this.maxLevel; ++j) {
					int nextCount = candidateCount;
					if (this.lookupLevel(j, 2) == 1) {
						candidates[candidateCount] = j;
						nextCount = candidateCount + 1;
					}
					candidateCount = nextCount;
				}
				break;
			}
			case 2: {
				for (int k = 0; k <= this.maxLevel; ++k) {
					int updatedCount = candidateCount;
					if (this.lookupLevel(k, 2) == 2) {
						candidates[candidateCount] = k;
						updatedCount = candidateCount + 1;
					}
					candidateCount = updatedCount;
				}
				break;
			}
		}
		if (candidateCount > 0) {
			this.stage = candidates[randomBelow(candidateCount)];
			setState(8);
			return;
		}
		if (kind == 2) {
			loadFrame(7);
			return;
		}
		if (kind == 1) {
			loadFrame(6);
		}
	}

	// Neighbour of a cell on the 11 x 15 hex grid; directions 0..5 run clockwise from the left.
	public final int[] neighbourCell(int col, final int row, int direction, final int[] array) {
		// Rows alternate their horizontal offset, so diagonal neighbours shift by one column on
		// one kind of row.
		int shift;
		if (isSecondary(row)) {
			shift = 0;
		} else {
			shift = 1;
		}
		switch (direction) {
			case 0: {
				array[0] = col - 1;
				array[1] = row;
				break;
			}
			case 1: {
				array[0] = col - 1 + shift;
				array[1] = row - 1;
				break;
			}
			case 2: {
				array[0] = col + shift;
				array[1] = row - 1;
				break;
			}
			case 3: {
				array[0] = col + 1;
				array[1] = row;
				break;
			}
			case 4: {
				array[0] = col + shift;
				array[1] = row + 1;
				break;
			}
			case 5: {
				array[0] = col - 1 + shift;
				array[1] = row + 1;
				break;
			}
		}
		// Off-grid coordinates are set to -1 independently, so a caller must check both entries.
		if (array[0] < 0 || array[0] >= 11) {
			direction = -1;
			array[0] = direction;
		}
		if (array[1] < 0 || array[1] >= 15) {
			direction = -1;
			array[1] = direction;
		}
		return array;
	}

	public final void findNearestCell(final int x, final int y, final int[] array) {
		// Cells are 21 pixels wide and 17 pixels apart vertically, with alternate rows shifted 10
		// pixels.
		int row = (y - this.boardY - 10) / 17;
		int shift;
		if (isSecondary(row)) {
			shift = 0;
		} else {
			shift = 10;
		}
		int col = (x - this.boardX - shift) / 21;
		// The right edge of a shifted row can round to one column past the grid, so it is clamped
		// back.
		if (col == this.gridCols) {
			col = this.gridCols - 1;
		}
		this.getCellPosition(col, row, this.cellPosition);
		final int centreX = this.cellPosition[0];
		final int centreY = this.cellPosition[1];
		// The guessed cell is then refined by comparing squared distances to the centres of its
		// six neighbours, since the division only gives the enclosing rectangle.
		int bestDistance = (x - centreX) * (x - centreX) + (y - centreY) * (y - centreY);
		for (int i = 0; i < 6; ++i) {
			this.neighbourTable = this.neighbourCell(col, row, i, this.neighbourTable);
			final int neighbourCol = this.neighbourTable[0];
			final int neighbourRow = this.neighbourTable[1];
			if (neighbourCol != -1 && neighbourRow != -1) {
				this.getCellPosition(neighbourCol, neighbourRow, this.cellPosition);
				final int neighbourX = this.cellPosition[0];
				final int neighbourY = this.cellPosition[1];
				final int distance = (x - neighbourX) * (x - neighbourX) + (y - neighbourY) * (y - neighbourY);
				if (distance < bestDistance) {
					row = neighbourRow;
					bestDistance = distance;
					col = neighbourCol;
				}
			}
		}
		array[0] = col;
		array[1] = row;
	}

	public final int getSelectionIndex() {
		return this.bossHitsLeft;
	}

	public final int getBlinkTimer() {
		return this.guideShots;
	}

	public final int getCoinCount() {
		return this.pendingShift;
	}

	public final int getTurnPhase() {
		return this.turnPhase;
	}

	public final Random getRandom() {
		return this.random;
	}

	public static final DataInputStream openStream(final String s) {
		return openResource(s);
	}

	public static final DataInputStream openResource(final String s) {
		return new DataInputStream(s.getClass().getResourceAsStream(s));
	}

	private static Sprite renderSpriteToImage(final FrameFont font, final int n) {
		final Image image = Image.createImage(240, 320);
		font.drawFrame(image.getGraphics(), 0, -1, 0, 0);
		return new Sprite(image);
	}

	private static void drawSprite(final Graphics graphics, final int x, final int y, final int frame) {
		gameSprite.drawFrame(graphics, frame, -1, x, y);
	}

	private static void drawShape(final Graphics graphics, final short[] array) {
		final short x = array[3];
		final short y = array[4];
		graphics.translate(x, y);
		// The translation is undone with the negated offsets so the graphics origin is restored
		// for the caller.
		paintNode(array, 0, graphics, array[5], array[6]);
		graphics.translate(-x, -y);
	}

	/**
	 * Links both ways: the parent keeps the child offset in its slot list, and the child records
	 * its parent offset and its position in that list.
	 */
	public static void setEntryLink(final short[] array, final int parent, final int position, final int child) {
		array[parent + 30 + position] = (short)child;
		array[child + 7] = (short)parent;
		array[child + 8] = (short)position;
	}

    public static int getSpriteSlot(short[] s, int n, int i) {
        return s[n + 0x1e + i];
    }

    public static void resetSpriteTimer(short[] s, int n, int i) {
        s[n + 32] = 8;
    }

    public static void setSpriteLayer(short[] s, int n, int i) {
        s[n + 27] = (short) i;
    }

    public static void initSprite(short[] s, int n, int kind, int id, int nodeFlags) {
        ScriptUtil.initElement(s, n, kind, id, nodeFlags);
        s[n + 25] = (short) -1;
        s[n + 26] = (short) -1;
        s[n + 27] = (short) 3;
        s[n + 29] = -1;
    }

    public static void initSpriteAt(short[] s, int n, int kind, int id, int nodeFlags, int i, int childCount) {
        ScriptUtil.initElement(s, n, 2, id, nodeFlags);
        s[n + 25] = (short) i;
        s[n + 26] = (short) childCount;
    }

    private static void updateSpriteFrame(short[] s, int n) {
        int height = s[n + 6];
        int width = s[n + 5];
        layoutSprite(s, n, width, height, height);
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
        pauseLock = new byte[0];
        lapTime = -1;
        pauseState = 0;
    }

    public GameCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false);
        cooldown = -1;
        clipIndex = 0;
        items = new Vector<>();
        debugLines = new char[3][];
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
        pathDots = new int[3][3];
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

    public final int getGroupType() {
        if (bossActive) {
            return sprites[bossParts[0]].getType();
        }
        return -1;
    }

    public static int layoutSprite(short[] s, int n, int width, int minHeight, int maxHeight) {
        char[] c = readString(s, n);
        // While this element is being edited in mode 3, a '*' is shown after the text as a cursor.
        if (focusNode == n && editState == 3) {
            // Append cursor character
            c = growChars(c, 1);
            c[c.length - 1] = '*';
        }
        return layoutText(s, n, minHeight, maxHeight, width, false, c);
    }

    public static boolean isSpriteBlocked(short[] s, int n, int key) {
        boolean block = ScriptUtil.handleKey(s, n, key);
        if (block && (key == 15 || key == 13)) {
            // Operator precedence makes this (key - 14) << 1, which is 2 for key = 15 and -2 for key =
            // 13.
            if (!applySpriteResize(s, n, key - 14 << 1)) {
                return true;
            }
            return false;
        } else {
            return block;
        }
    }

    private boolean nothingPending() {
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
        int i = getState();
        return i != 6;
    }

    public final boolean hasLanguageChoice() {
        return getLanguageCount() > 1 && 0 != 2;
    }

    public final boolean hasFlag(int i) {
        return (soundFlags & 1) > 0;
    }

    public static boolean isTurnOver() {
        return turnCount == turnTotal;
    }

    public static int getLanguageCount() {
        return languageNames != null ? languageNames.length : 1;
    }

    public final int getScrollBarWidth() {
        return isPlaying() ? 0 : 8;
    }

    // Loading progress as a 12-bit fixed-point fraction.
    public static int getLoadProgress() {
        if (loadTasks != null) {
            return (loadStep << 12) / loadTasks.length;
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
        int from = activeCount;
        // When i is in the list, the count drops and later entries shift one place down to close
        // the gap.
        for (int j = 0; j < activeCount; j++) {
            if (activeList[j] == i) {
                activeCount--;
                sprites[i].clearFlag(2);
                from = j;
                break;
            }
        }

        for (; from < activeCount; from++)
            activeList[from] = activeList[from + 1];
    }

    /**
     * No bounds check: the caller must keep activeCount below activeList.length.
     */
    private void addActive(int i) {
        sprites[i].setFlag(2);
        activeList[activeCount] = i;
        activeCount++;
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

    public static void resetMatch() {
        for (int i = 0; i < matchCount; i++) {
            matchedBubbles[i] = -1;
        }
        matchCount = 0;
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
        soundFlags = 0;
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
    public static char[] getText(int id) {
        if (id >= 0) {
            int page = id >>> 16;
            int line = (id & 65535) - offsetTable[page];
            char[][] lines = textPages[page];
            if (line >= 0 && line < lines.length)
                return lines[line];
        }
        return null;
    }

    public static Object getObject(int index) {
        return index != -1 ? registeredObjects.elementAt(index) : null;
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
        if ((anchor & Graphics.HCENTER) != 0)
            x -= width / 2;
        if ((anchor & Graphics.RIGHT) != 0)
            x -= width;
        if ((anchor & Graphics.VCENTER) != 0)
            y -= height / 2;
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= height;

        g.setColor(0xffffff);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.drawRect(x, y, width, height);
    }

    private void addEntry(int cellId, int textId, int pageNum, int cost, int kind) {
        if (textId != -1) {
            char[] text = getText(textId);
            rowTexts[entryCount] = wrapText(textFont, text, pageNum);
            // Labels read "<kind>X<cost>" when a kind is given, otherwise "+<cost>".
            if (kind > -1)
                cellNames[entryCount] = (new StringBuffer()).append(kind).append("X").append(cost).toString().toCharArray();
            else
                cellNames[entryCount] = (new StringBuffer()).append("+").append(cost).toString().toCharArray();
        } else {
            rowTexts[entryCount] = null;
            cellNames[entryCount] = null;
        }
        // An entry without text still counts as one line in entryLines.
        entryLines += rowTexts[entryCount] == null ? 1 : rowTexts[entryCount].length;
        entryCount++;
    }

    public final void keyPressed(int keyCode) {
        // '#' starts a new typed code; a code found in items is remembered by its index
        if (keyCode == KEY_POUND)
            logBuffer = new StringBuffer();

        // Digits are appended only while the buffer is shorter than clipIndex, and '*' and '#' are
        // always appended. Any other key abandons the code.
        if (logBuffer != null) {
            if (logBuffer.length() < clipIndex && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9
                    || keyCode == KEY_STAR || keyCode == KEY_POUND) {
                logBuffer.append((char) keyCode);
                int codeIndex = items.indexOf(logBuffer.toString());
                if (codeIndex != -1) {
                    logBuffer = null;
                    // cooldown holds the index of the matched code in items, following the order
                    // of addItem calls.
                    cooldown = codeIndex;
                }
            } else {
                logBuffer = null;
            }
        }
        setKeyState(keyCode, 1);
    }

    // Bit 0x8000000 selects the second flag table, which also marks the flag as seen.
    public final boolean isKeyPressed(int flag) {
        boolean secondary = (flag & 0x8000000) != 0;
        flag = flag & 0xf7ffffff;
        byte[] flags = secondary == false ? this.frameKeys : this.keyStates;

        // A secondary check first tries the same index in the primary table and returns true at
        // once if that holds, so bit 0x02 is only set when the primary table does not already
        // answer.
        if (secondary && isKeyPressed(flag)) {
            return true;
        }

        boolean isSet = (flags[flag] & 0x01) != 0 && (flags[flag] & 0x04) == 0;
        if (secondary && isSet) {
            keyStates[flag] |= 0x02;
        }

        return isSet;
    }

    public final boolean isSecondary(int row) {
        boolean even = (row & 1) == 0;
        if (bonusReady) {
            if (even) {
                return false;
            } else {
                return true;
            }
        }
        return even;
    }

    public final void advancePhase() {
        // Only frames 3 and 1 (the title and the sound prompt) are kept; each opens frame 2.
        int i = phase;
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
        stopAllClips();

        int slot = getState();
        if (slot == 8 || slot == 1) {
            pausePending = true;
        } else if (slot != 7) {
            advancePhase();
        } else if (playState == 2 && turnPhase != 6) {
            pushAction(6);
        }
    }

    // Stores the object at the given slot, or in a free slot when index is -1; returns the slot or -1.
    public static short registerObject(Object o, short index) {
        if (index == -1) {
            if (o == null) {
                return -1;
            }
            index = (short) registeredObjects.indexOf(null);
            if (index == -1) {
                index = (short) registeredObjects.size();
                registeredObjects.addElement(o);
                return index;
            }
        }
        registeredObjects.setElementAt(o, index);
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
        Unit sprite = sprites[index];
        // Kind-12 sprites in a non-zero state are drawn as a white circle of their radius instead
        // of their own paint.
        if (sprite.getType() == 12 && sprite.getState() != 0) {
            int radius = sprite.getRadius();
            g.setColor(0xffffff);
            g.drawArc(sprite.getCenterX() - radius, sprite.getCenterY() - radius, radius * 2, radius * 2, 0, 360);
            return;
        }
        sprite.draw(g);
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
        musicDelayStart = -1;
        hintsSeen = new boolean[28];
        bestScores = new int[45];
        achievements = new boolean[15];
        if (gameThread == null) {
            ScriptUtil scriptUtil = new ScriptUtil(this);
            gameThread = new Thread(scriptUtil);
            // 10 equals Thread.MAX_PRIORITY. The thread runs a ScriptUtil bound to this canvas and
            // starts from the constructor.
            gameThread.setPriority(Thread.MAX_PRIORITY);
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

    public static boolean isMenuKey(int type) {
        return type == 77;
    }

    public static boolean isActionKey(int type) {
        return type == 57;
    }

    public static boolean isSpecialKey(int type) {
        if (type != 3 && type != 3 && type != 3 && type != 3 && type != 3 && type != 3 && type != 3 && type != 3 && type != 3 && type != 3) {
            return false;
        }
        return true;
    }

    public static boolean isListedCode(int type) {
        if (type != 96 && type != 100 && type != 92 && type != -42 && type != 141 && type != -127 && type != 145 && type != 104 && type != 107
                && type != 73 && type != -41 && type != 128 && type != 131) {
            return false;
        }
        return true;
    }

    public static boolean hasClip(int clip) {
        return sounds[clip] != null;
    }

    public final boolean isWaiting() {
        return boardMode == 2;
    }

    private boolean isLevelLost() {
        // dangerCells entries encode a cell as row * 11 + column, and -1 ends the list early.
        for (int i = 0; i < dangerCells.length && dangerCells[i] != -1; i++) {
            int occupant = getCell(dangerCells[i] % 11, dangerCells[i] / 11);
            if (occupant != -1) {
                if (sprites[occupant].getCategory() == 0
                        || sprites[occupant].getType() == 9) {
                    return true;
                } else {
                    // Cells holding other pieces are set to action 2 and removed while scanning
                    // continues.
                    sprites[occupant].setAction(2);
                    removeAt(occupant);
                }
            }
        }

        if (boardMode == 1
                && bossActive
                && dangerDepth == 2) {
            return true;
        }

        return false;
    }

    private static boolean hasPendingMove() {
        for (int i = 0; i < sprites.length; i++) {
            Unit unit = sprites[i];
            if (unit.getType() == 9 && unit.isActive() && unit.getState() == 0)
                return true;
        }

        return false;
    }

    public final boolean hasPieceOfType(int type) {
        if (type < 9)
            for (int j = 0; j < sprites.length; j++) {
                Unit unit = sprites[j];
                if (!unit.isActive()
                        || unit.getType() != type
                        || unit.getState() != 0)
                    continue;
                return true;
            }

        return false;
    }

    public final boolean isAnyKeyPressed(int[] flags) {
        for (int i = 0; i < flags.length; i++) {
            if (isKeyPressed(flags[i])) {
                return true;
            }
        }
        return false;
    }

    private int getCellX(int col, int row) {
        return boardX + 10 + col * 21 + (isSecondary(row) ? 0 : 10);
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

    private int getRowY(int row) {
        return boardY + 10 + (row * cellSize >> 12);
    }

    // The tables below hold their row length at index 1 and the data from index 2.
    public static final int lookupLevel(int row, int column) {
        int index = 2 + levelTable[1] * row + column;
        return levelTable[index];
    }

    public static final int lookupType(int row, int column) {
        return typeTable[2 + typeTable[1] * row + column];
    }

    public static final int lookupEntry(int row, int column) {
        return levelData[2 + levelData[1] * row + column];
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
    public static int fixedDivide(int dividend, int divisor) {
        return (int) (((long) dividend << 24) / divisor >> 12);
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
    public static int fixedSin(int angle) {
        int p = fixedModulo(angle, 25734);
        int sign = 1;
        if (p > 6433 && p <= 12867) {
            p = 12867 - p;
        } else if (p > 12867 && p <= 19300) {
            p -= 12867;
            sign = -1;
        } else if (p > 19300) {
            p = 25734 - p;
            sign = -1;
        }
        return sign * fixedMultiply(fixedMultiply(fixedMultiply(31, fixedMultiply(p, p)) - 680, fixedMultiply(p, p)) + 4096, p);
    }

    /**
     * Folds the angle into 0..π/2 like fixedSin. The result is an even polynomial in p, where 4096
     * stands for 1.0.
     */
    public static int fixedCos(int angle) {
        int p = fixedModulo(angle, 25734);
        int sign = 1;
        if (p > 6433 && p <= 12867) {
            p = 12867 - p;
            sign = -1;
        } else if (p > 6433 && p <= 19300) {
            p -= 12867;
            sign = -1;
        } else if (p > 19300) {
            p = 25734 - p;
        }
        return (fixedMultiply(fixedMultiply(145, fixedMultiply(p, p)) - 2034, fixedMultiply(p, p)) + 4096) * sign;
    }

    // Walks the node list and returns the text of the first node whose entry at the given offset is set.
    private static char[] findLabel(int offset) {
        int node = GameCanvas.focusNode;
        short[] nodes = GameCanvas.activeShortTable;
        // The list ends when a node's next link (the entry at node + 7) is -1. An empty list
        // (focusNode == -1) returns null straight away.
        for (; node != -1; node = nodes[node + 7]) {
            short value = nodes[node + (offset + 19)];
            // A value of -5 is conditional. It counts only while the node is active and the sum of
            // entries 15 and 16 is still below entry 17. Otherwise it is treated as 0 and the node
            // is skipped.
            if (value == -5 && (!ScriptUtil.isScrolling(nodes, node) || nodes[node + 15] + nodes[node + 16] >= nodes[node + 17])) {
                value = 0;
            }
            if (value != 0) {
                // The text resource id sits one slot before the value that was tested: node +
                // offset + 18 against node + offset + 19.
                return (char[]) getObject(nodes[node + (offset + 18)]);
            }
        }
        return null;
    }

    /**
     * Moves the current stage one step forward or back and saves with slot -1. While quickPlay
     * is set the stage is left unchanged, but the clamps and the save still run.
     */
    public final void stepStage(boolean forward) {
        if (!this.quickPlay) {
            this.stage = forward ? (this.stage + 1) : (this.stage - 1);
            this.lastStage = this.stage;
        }
        // saveBuffer[0] acts as the stage limit here. Reaching it clears the last stage played.
        if (this.stage >= GameCanvas.levelTable[0]) {
            this.lastStage = 0;
        }
        // maxLevel only grows, and it never records the limit stage itself. For example, with
        // limit 10 and stage 10, maxLevel stays unchanged.
        if (this.stage > this.maxLevel && this.stage != GameCanvas.levelTable[0]) {
            this.maxLevel = this.stage;
        }
        this.saveGame(-1);
    }

    public final void setSoundEnabled(boolean on) {
        if (on) {
            // Bit 0 of soundFlags is the sound flag. Clearing it with -2 (every bit except bit 0)
            // leaves the other bits intact.
            this.soundFlags |= 1;
        } else {
            this.soundFlags &= -2;
        }
        this.stopAllClips();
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
                this.stopAllClips();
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
    public final int popAction(final boolean resume) {
        final int top = this.actionStack[this.actionTop];
        final int newTop = this.actionStack[--this.actionTop];
        this.onAction(top, newTop);
        if (resume) {
            switch (newTop) {
                case 7:
                    switch (this.playState) {
                        case 2:
                            this.leftSoftKey = null;
                            this.rightSoftKey = getText(11);
                            updateSoftKeys();
                            if (!hintsClear()) {
                                switch (GameCanvas.messageQueue[GameCanvas.messageIndex].layout) {
                                    case 1:
                                        this.leftSoftKey = getText(7);
                                        updateSoftKeys();
                                        break;
                                    case 2:
                                        this.leftSoftKey = getText(7);
                                        updateSoftKeys();
                                        break;
                                }
                            }
                            break;
                    }
                    this.stopAllClips();
                    // On returning to state 7, the time spent above it is added to startTimes[0]
                    // and the start is cleared. This pairs with the recording done in pushAction.
                    if (GameCanvas.elapsedTimes != null && GameCanvas.elapsedTimes[0] != 0L) {
                        final long elapsed = this.currentTime() - GameCanvas.elapsedTimes[0];
                        GameCanvas.startTimes[0] += elapsed;
                        GameCanvas.elapsedTimes[0] = 0L;
                    }
                    break;
            }
        }
        return newTop;
    }

    /**
     * Steps through the message sequence. The first call only arms it through messageStarted and shows the
     * current step. Later calls advance messageIndex. When messageIndex reaches messageCount the
     * sequence resets and the method returns false. It returns true only for step types 1 and 2,
     * which set the hint text.
     */
    private boolean advanceSequence() {
        if (!GameCanvas.messageStarted) {
            GameCanvas.messageStarted = true;
        } else if (++GameCanvas.messageIndex == GameCanvas.messageCount) {
            GameCanvas.messageIndex = 0;
            GameCanvas.messageCount = 0;
            GameCanvas.messageStarted = false;
            this.rightSoftKey = getText(0xb);
            this.leftSoftKey = null;
            updateSoftKeys();
            return false;
        }
        switch (GameCanvas.messageQueue[GameCanvas.messageIndex].layout) {
            case 0:
                startTimer(2);
                break;
            case 1:
                startTimer(2);
                GameCanvas.markerSide = 0;
                this.leftSoftKey = getText(7);
                updateSoftKeys();
                return true;
            case 2:
                this.leftSoftKey = getText(7);
                updateSoftKeys();
                return true;
        }
        return false;
    }

    /**
     * Acts only once the selected sprite is not in state 6. shotsLeft counts the remaining picks.
     * When it reaches exactly 0 it is refilled from attackCount and the method returns true,
     * marking the end of a round. A negative shotsLeft just takes a slot each tick.
     */
    public final boolean advanceShooter() {
        if (GameCanvas.sprites[GameCanvas.selectedIndex].getState() != 6) {
            if (this.shotsLeft > 0) {
                GameCanvas.selectedIndex = this.acquireSlot();
                --this.shotsLeft;
                if (this.shotsLeft > 0) {
                    this.beginTurn();
                    return false;
                }
            } else {
                if (this.shotsLeft == 0) {
                    this.shotsLeft = this.attackCount;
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
        // The depth is kept unless mode 2 is active with scrollRow >= 0. dangerDepth and
        // maxRows always end up equal.
        if (this.boardMode != 2 || this.boardMode == 2 && this.scrollRow < 0) {
            this.dangerDepth = this.maxRows = --this.dangerDepth;
        }
        this.buildLayout();
    }

    public final void onSpriteCollide(final Unit unit) {
        switch (unit.getCategory()) {
            case 0:
                this.score += 100;
                ++this.dropCount;
                break;
            case 1:
                if (unit.getType() == 11) {
                    this.score += 50;
                    ++this.bonus;
                    --this.lives;
                } else if (unit.getType() == 12) {
                    ++this.badgeIndex;
                    this.score += 200;
                }
                break;
            case 5:
                this.score  += 400;
                this.extraPoints += 400;
                break;
        }
    }

    public final void countMiss(final Unit unit) {
        // A miss is counted unless the unit has state 11 and dropCount is already positive.
        if (unit.getVariant() != 11 || this.dropCount <= 0) {
            ++this.chainCount;
        }
    }

    public static void drawLayers(final Graphics graphics) {
        if (GameCanvas.shownLeftSoftKey != null) {
            // Each layer is drawn only while its text buffer is non-null. The buffer acts as the
            // visibility switch for its shape table.
            drawShape(graphics, GameCanvas.leftSoftKeyNode);
        }
        if (GameCanvas.shownRightSoftKey != null) {
            drawShape(graphics, GameCanvas.rightSoftKeyNode);
        }
    }

    public final void stopAllClips() {
        if (GameCanvas.clipVolume != null) {
            for (int j = 0; j < GameCanvas.clipVolume.length; ++j) {
                stopClip(j);
            }
        }
    }

    /**
     * Recursive walk. The node is rendered before its children. When flag 2 is set, the child
     * count is at node + 26 and the child indices follow from node + 30 onward.
     */
    private static void walkTree(final short[] nodes, final int node) {
        GameCanvas.instance.renderCommand(nodes, node);
        if (ScriptUtil.isOfType(nodes, node, 2)) {
            int childEnd = node + 30 + nodes[node + 26];
            int childSlot = node + 30;
            while (childSlot < childEnd) {
                walkTree(nodes, nodes[childSlot++]);
            }
        }
    }

    /**
     * Shifts a column down by one row, starting at row j. Each cell receives the previous cell's
     * occupant, starting with -1, until an empty cell is reached. The grid must hold an empty cell
     * below, or the loop runs off the grid.
     */
    public final void shiftColumn(int col, int row) {
        int carried = -1;
        while (true) {
            int occupant = this.getCell(col, row);
            this.setGridCell(col, row, carried);
            if (occupant == -1) {
                return;
            }
            carried = occupant;
            this.getCellPosition(col, row + 0x1, this.cellPosition);
            GameCanvas.sprites[occupant].setCell(this.cellPosition[0x0], this.cellPosition[0x1]);
            GameCanvas.sprites[occupant].setFrame(col, row + 0x1);
            row++;
        }
    }

    public final int spawnAt(int col, int row) {
        // Picks a random entry from usedTypes and retries while it is 9. usedTypeCount must be at
        // least 1, and usedTypes must hold a value other than 9, or the loop never ends.
        int pick = Math.abs(this.random.nextInt() % this.usedTypeCount);
        int kind = this.usedTypes[pick];
        while (kind == 9) {
            pick = Math.abs(this.random.nextInt() % this.usedTypeCount);
            kind = this.usedTypes[pick];
        }
        this.getCellPosition(col, row, this.cellPosition);
        final int node = this.spawnUnit(kind, this.cellPosition[0x0], this.cellPosition[0x1], 0x0);
        GameCanvas.sprites[node].setFrame(col, row);
        this.setGridCell(col, row, node);
        return node;
    }

    public final int addNodeAt(final int n, final int col, final int row) {
        this.getCellPosition(col, row, this.cellPosition);
        final int node = this.spawnUnit(0, this.cellPosition[0x0], this.cellPosition[0x1], 0x0);
        GameCanvas.sprites[node].setFrame(col, row);
        this.setGridCell(col, row, node);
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

    private void registerType(final int type) {
        if (!this.isListed(type)) {
            // Appends n only if it is not already listed. No capacity check is made.
            this.usedTypes[this.usedTypeCount++] = type;
        }
    }

    public final void decOccupancy(final int type) {
        // Out-of-range ids are ignored, and the count never drops below 0.
        if (type < this.bounceTable.length && this.bounceTable[type] > 0) {
            this.bounceTable[type] -= 1;
        }
    }

    public final void incOccupancy(final int type) {
        if (type < this.bounceTable.length) {
            ++this.bounceTable[type];
        }
    }

    /**
     * Finds the free cell nearest to the pixel point (x, y). The six neighbours of the nearest
     * cell are tried first, then the whole grid. Distances are squared pixels, and anything under
     * 10 is accepted at once. If no cell is free, out is left unchanged.
     */
    public final void findNearestFree(final int x, final int y, final int[] out) {
        this.findNearestCell(x, y, this.nearestCell);
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < 6; ++i) {
            this.neighbourTable = this.neighbourCell(this.nearestCell[0], this.nearestCell[1], i, this.neighbourTable);
            if (this.neighbourTable[0] != -1 && this.neighbourTable[1] != -1) {
                final int col = this.neighbourTable[0];
                final int row = this.neighbourTable[1];
                if (this.getCell(col, row) == -1) {
                    this.getCellPosition(col, row, this.cellPosition);
                    final int neighbourX = this.cellPosition[0];
                    final int neighbourY = this.cellPosition[1];
                    final int neighbourDistance = (x - neighbourX) * (x - neighbourX) + (y - neighbourY) * (y - neighbourY);
                    if (neighbourDistance < bestDistance) {
                        out[0] = col;
                        out[1] = row;
                        if (neighbourDistance < 10) {
                            return;
                        }
                        bestDistance = neighbourDistance;
                    }
                }
            }
        }
        for (int j = 0; j < this.gridRows; ++j) {
            for (int k = 0; k < this.gridCols; ++k) {
                this.getCellPosition(k, j, this.cellPosition);
                final int cellX = this.cellPosition[0];
                final int cellY = this.cellPosition[1];
                if (this.getCell(k, j) == -1) {
                    final int distance = (x - cellX) * (x - cellX) + (y - cellY) * (y - cellY);
                    if (distance < bestDistance) {
                        out[0] = k;
                        out[1] = j;
                        if (distance < 10) {
                            return;
                        }
                        bestDistance = distance;
                    }
                }
            }
        }
    }

    private void refreshGrid() {
        // The grid is rebuilt from scratch. Each resting unit (state 0) outside categories 2 and 5
        // is snapped to its nearest cell, and its pixel position is aligned to that cell.
        this.resetGrid(this.gridCols, this.gridRows);
        for (int n = 0; n < GameCanvas.sprites.length; ++n) {
            final Unit unit = GameCanvas.sprites[n];
            if (unit.isActive() && unit.getState() == 0 && unit.getCategory() != 2 && unit.getCategory() != 5) {
                this.findNearestCell(unit.getScreenX(), unit.getScreenY(), this.nearestCell);
                unit.setFrame(this.nearestCell[0], this.nearestCell[1]);
                this.setGridCell(this.nearestCell[0], this.nearestCell[1], n);
                this.getCellPosition(this.nearestCell[0], this.nearestCell[1], this.cellPosition);
                unit.setCell(this.cellPosition[0], this.cellPosition[1]);
            }
        }
    }

    /**
     * rowShifts counts up from a negative start. While it is negative, pendingShift is set to 17 and
     * nothing moves. At 0 the rows shift down by shift; after that they shift by 17 per
     * turn, except when bossActive is set. The shift moves units by shift pixels and keeps
     * boardY in step with it.
     */
    private void advanceTurn() {
        int shift = 0;
        ++this.rowShifts;
        if (this.rowShifts >= 0) {
            if (this.rowShifts == 0) {
                if (this.bossActive) {
                    this.pendingShift = 17;
                } else {
                    this.pendingShift = 17 + this.bonusOffset;
                    this.boardY += this.bonusOffset;
                    shift = this.bonusOffset;
                }
                this.bonusDone = true;
            } else if (!this.bossActive) {
                this.boardY += 17;
                this.pendingShift = 17;
                this.bonusDone = true;
                shift = 17;
            }
            if (this.bonusDone) {
                for (int n = 0; n < GameCanvas.sprites.length; ++n) {
                    final Unit unit = GameCanvas.sprites[n];
                    if (unit.isActive() && unit.getState() == 0 && unit.getCategory() != 2) {
                        unit.setCell(unit.getScreenX(), unit.getScreenY() + shift);
                    }
                }
            }
        } else {
            this.pendingShift = 17;
            this.bonusDone = true;
        }
    }

    private boolean isLevelWon() {
        if (this.bossActive) {
            if (this.bossHitsLeft == 0) {
                if (getGroupType() != 13 && getGroupType() != 16) {
                    return true;
                }
                for (int n = 0; n < GameCanvas.sprites.length; ++n) {
                    final Unit unit = GameCanvas.sprites[n];
                    final int state = unit.getState();
                    // (state != 6 || state != 7) is always true, so the state does not filter here.
                    if (unit.isActive() && (state != 6 || state != 7) && unit.getCategory() != 2 && unit.getCategory() != 5 && unit.getCategory() != 3) {
                        unit.setVariant(2);
                        unit.setAction(2);
                    }
                }
                return true;
            }
        } else if ((this.boardMode != 2 || this.scrollRow < 0 || (this.scrollRow > this.lookupLevel(this.stage, 4) - 15))
                && !hasPendingMove() && !this.hasPending()) {
            return true;
        }
        return false;
    }

    /**
     * Any two neighbouring resting units (variant 0) that have the same type are both marked
     * state 1, in both directions.
     */
    private void mergeAdjacent() {
        for (int n = 0; n < GameCanvas.sprites.length; ++n) {
            final Unit unit = GameCanvas.sprites[n];
            if (unit.isActive() && unit.getCategory() == 0 && unit.getVariant() == 0) {
                for (int side = 0; side < 6; ++side) {
                    this.neighbourTable = this.neighbourCell(unit.getFrameCol(), unit.getFrameRow(), side, this.neighbourTable);
                    if (this.neighbourTable[0] != -1 && this.neighbourTable[1] != -1) {
                        final int neighbourIndex = this.getCell(this.neighbourTable[0], this.neighbourTable[1]);
                        if (neighbourIndex != -1) {
                            final Unit neighbour = GameCanvas.sprites[neighbourIndex];
                            if (neighbour.getType() == unit.getType()
                                    && neighbour.getVariant() == 0) {
                                neighbour.setVariant(1);
                                unit.setVariant(1);
                            }
                        }
                    }
                }
            }
        }
    }

    private void collect(int node) {
        Unit unit = GameCanvas.sprites[node];
        boolean knockBack = false;
        switch (unit.getCategory()) {
            case 0:
                this.score += 10;
                ++this.popCount;
                break;
            case 1:
                this.score += 100;
                ++this.stars;
                --this.lives;
                break;
        }
        switch (unit.getVariant()) {
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
                knockBack = true;
                break;
            case 9:
                // State 9 clears all six neighbours, except those in category 3, before removing
                // the unit itself.
                for (int side = 0; side < 6; ++side) {
                    this.neighbourTable = this.neighbourCell(unit.getFrameCol(), unit.getFrameRow(), side, this.neighbourTable);
                    int neighbourIndex = this.getCell(this.neighbourTable[0], this.neighbourTable[1]);
                    if (neighbourIndex != -1) {
                        Unit neighbour = GameCanvas.sprites[neighbourIndex];
                        if (neighbour.getCategory() != 3) {
                            this.removeAt(neighbourIndex);
                            neighbour.startPop();
                        }
                    }
                }
                break;
        }
        this.removeAt(node);

        // The knock-back runs after removal from the grid and is aimed from the wheel's position.
        if (knockBack) {
            unit.flyTo(GameCanvas.wheel.getPosX(), GameCanvas.wheel.getPosY());
        }
    }

    public final void handleLanding(Unit unit) {
        boolean popupShown = false;
        if (this.tutorialEnabled) {
            this.achievementScreen = GameCanvas.objectSprites[lookupType(unit.getType(), 2)];
            switch (unit.getVariant()) {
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
                    if (unit.getType() == 9) {
                        this.achievementId  = 5;
                        this.achievementScreen  = GameCanvas.objectSprites[lookupType(9, 2)];
                        this.achievementIcon  = 0;
                    }
                    break;
                }
            }

            // The tip popup appears only the first time. When it appears, the generic
            // per-state message below is suppressed by popupShown.
            popupShown = !this.hintsSeen[this.achievementId];
            if (popupShown) {
                // The title and description ids are 131220 + id and 131192 + id.
                this.addMessage(getText(131220 + this.achievementId), getText(131192 + this.achievementId),
                        this.achievementScreen, this.achievementIcon, 2, this.achievementId);
            }
        }
        if (GameCanvas.instance.hasFlag(1)) {
            GameCanvas.instance.playSound(21);
        }
        switch (unit.getVariant()) {
            case 0:
                if (unit.getType() != 9) {
                    this.selectUnit(unit);
                }
                break;

            case 7:
                if (!popupShown) {
                    this.addMessage(getText(131222), null, null, 7, 0, -1);
                }
                this.guideShots += 3;
                unit.resetState();
                break;

            case 8:
                if (!popupShown) {
                    this.addMessage(getText(131226), null, null, 8, 0, -1);
                }
                this.lobShots += 3;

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
                if (!popupShown) {
                    this.addMessage(getText(131227), null, null, 9, 0, -1);
                }
                break;

            case 10:
                this.deployUnit(unit);
                if (!popupShown) {
                    this.addMessage(getText(131223), null, null, 10, 0, -1);
                }
                break;

            case 11:
                this.deployUnit(unit);
                if (!popupShown) {
                    this.addMessage(getText(131221), null, null, 11, 0, -1);
                }
                break;

            case 12:
                if (!popupShown) {
                    this.addMessage(getText(131224), null, null, 12, 0, -1);
                }
                this.deployUnit(unit);
                break;
        }
        switch (unit.getType()) {
            case 9:
                this.deployUnit(unit);
                if (!popupShown) {
                    this.addMessage(getText(131225), null, null, 13, 0, -1);
                }
                break;
        }
    }

    /**
     * Queues the first unseen level tip whose condition holds, shows it, and returns true. At
     * most one is queued per call. Index 27 is excluded by the outer check, so case 27 never
     * runs. Ids without a case never trigger.
     */
    public final boolean showLevelTip(final int level) {
        for (int meetId = 0; meetId < 28; ++meetId) {
            if (meetId != 27 && !this.hintsSeen[meetId]) {
                final int objectCount = getObjectCount();
                boolean met = false;
                switch (meetId) {
                    case 0:
                        if (level == 0) {
                            met = true;
                        }
                        break;
                    case 8:
                        if (this.lookupLevel(level, 2) != 1 && this.lookupLevel(level, 2) != 3) {
                            break;
                        }
                        met = true;
                        break;
                    case 9:
                        if (this.lookupLevel(level, 2) != 2 && this.lookupLevel(level, 2) != 4) {
                            break;
                        }
                        met = true;
                        break;
                    case 10:
                        // The loops cover configuration entries 0 to getObjectCount() - 1. Column
                        // 0 holds the type and column 1 the kind.
                        for (int entry = 0; entry < objectCount; ++entry) {
                            if (this.lookupEntry(entry, 1) == 11) {
                                met = true;
                                break;
                            }
                        }
                        break;
                    case 11:
                        for (int entry = 0; entry < objectCount; ++entry) {
                            final int type = this.lookupEntry(entry, 0);
                            if (this.lookupEntry(entry, 1) == 2 && !Unit.isSpecial(type)) {
                                met = true;
                                break;
                            }
                        }
                        break;
                    case 12:
                        for (int entry = 0; entry < objectCount; ++entry) {
                            final int type = this.lookupEntry(entry, 0);
                            if (this.lookupEntry(entry, 1) == 6 && !Unit.isSpecial(type)) {
                                met = true;
                                break;
                            }
                        }
                        break;
                    case 13:
                        for (int entry = 0; entry < objectCount; ++entry) {
                            if (this.lookupEntry(entry, 0) == 10) {
                                met = true;
                                break;
                            }
                        }
                        break;
                    case 14:
                        for (int entry = 0; entry < objectCount; ++entry) {
                            final int type = this.lookupEntry(entry, 0);
                            if (this.lookupEntry(entry, 1) == 5 && !Unit.isSpecial(type)) {
                                met = true;
                                break;
                            }
                        }
                        break;
                    case 15:
                        for (int entry = 0; entry < objectCount; ++entry) {
                            if (this.lookupEntry(entry, 0) == 22) {
                                met = true;
                                break;
                            }
                        }
                        break;
                    case 16:
                        for (int entry = 0; entry < objectCount; ++entry) {
                            if (this.lookupEntry(entry, 0) == 18) {
                                met = true;
                                break;
                            }
                        }
                        break;
                    case 17:
                        for (int entry = 0; entry < objectCount; ++entry) {
                            if (this.lookupEntry(entry, 0) == 23) {
                                met = true;
                                break;
                            }
                        }
                        break;
                    case 18:
                        for (int entry = 0; entry < objectCount; ++entry) {
                            if (this.lookupEntry(entry, 0) == 17) {
                                met = true;
                                break;
                            }
                        }
                        break;
                    case 19:
                        for (int entry = 0; entry < objectCount; ++entry) {
                            if (this.lookupEntry(entry, 0) == 20) {
                                met = true;
                                break;
                            }
                        }
                        break;
                    case 20:
                        for (int entry = 0; entry < objectCount; ++entry) {
                            if (this.lookupEntry(entry, 0) == 24) {
                                met = true;
                                break;
                            }
                        }
                        break;
                    case 21:
                        for (int entry = 0; entry < objectCount; ++entry) {
                            if (this.lookupEntry(entry, 0) == 25) {
                                met = true;
                                break;
                            }
                        }
                        break;
                    case 24:
                        for (int entry = 0; entry < objectCount; ++entry) {
                            if (this.lookupEntry(entry, 0) == 15) {
                                met = true;
                                break;
                            }
                        }
                        break;
                    case 26:
                        for (int entry = 0; entry < objectCount; ++entry) {
                            if (this.lookupEntry(entry, 0) == 14) {
                                met = true;
                                break;
                            }
                        }
                        break;
                    case 27:
                        if (level == 0) {
                            met = true;
                        }
                        break;
                }
                if (met) {
                    this.achievementId  = meetId;
                    this.addMessage(getText(131220 + this.achievementId), getText(131192 + this.achievementId),
                            null, -1, 2, this.achievementId);
                    return true;
                }
            }
        }
        return false;
    }

    private void setTurnPhase(int newPhase) {
        int previous = this.turnPhase;
        this.turnPhase = newPhase;
        // Entry actions run only on a real change. Setting the same phase again repeats none of
        // the side effects below.
        if (this.turnPhase != previous) {
            int current = this.turnPhase;
            if (current != previous) {
                if (current == 11) {
                    if (this.nothingPending() && !this.alerted
                            && (this.scrollRow < 0 || this.scrollRow > lookupLevel(this.stage, 4) - 15)) {
                        this.alerted = true;
                        if (this.tutorialEnabled && this.bossActive && this.boardMode == 2) {
                            int selected = this.bossParts[0];
                            switch (sprites[selected].getType()) {
                                case 13:
                                    if (!this.hintsSeen[22]) {
                                        this.addMessage(GameCanvas.getText(131242), GameCanvas.getText(131214), null, -1, 2, 22);
                                    }
                                    break;
                                case 16:
                                    if (!this.hintsSeen[25]) {
                                        this.hintIndex = 25;
                                        this.addMessage(GameCanvas.getText(131220 + this.hintIndex), GameCanvas.getText(131192 + this.hintIndex), null, -1, 2, this.hintIndex);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    GameCanvas.startTimer(1);
                    this.hasFired = false;
                    for (int i = 0; i < sprites.length; i++) {
                        sprites[i].clearPairMark();
                    }
                    this.mergeAdjacent();
                    // pendingResult decides how the round closes. Phase 6 and phase 5 both end the
                    // round but pass different flags to layoutResults, and any other value ends
                    // nothing.
                    if (this.pendingResult != 6) {
                        if (this.pendingResult == 5) {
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
                    this.stepStage(true);
                    if (this.hasFlag(1)) {
                        this.stopAllClips();
                        playSound(2);
                    }
                }
                if (current == 5) {
                    this.shroudQueue = new Vector();
                    if (this.hasFlag(1)) {
                        this.stopAllClips();
                        playSound(3);
                    }
                }
                if (current == 0) {
                    this.endRound();
                }
                if (current == 98) {
                    // Phase 98 shows the current script entry, so tutorialPage must index a valid row
                    // of tutorialPages.
                    this.addMessage(GameCanvas.getText(this.tutorialPages[this.tutorialPage][0]), GameCanvas.getText(this.tutorialPages[this.tutorialPage][1]), GameCanvas.ribbonSprites, 0, 1, -1);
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
        if (ScriptUtil.isOfType(dest, offset, 3)) {
            GameCanvas.writeFont(dest, offset, this.menuFont);
            ScriptUtil.setColor(dest, offset, -1708033, 4);
            ScriptUtil.setColor(dest, offset, -16777216, 2);
        }
        if (GameCanvas.isActionKey(command) || GameCanvas.isListedCode(command) || GameCanvas.isSpecialKey(command)) {
            GameCanvas.writeFont(dest, offset, this.textFont);
        }
        if (this.isPlaying()) {
            // registerObject is passed the slot's current value along with the object, and what it
            // returns is written back into the slot.
            dest[offset + 24] = GameCanvas.registerObject(cursorView, dest[offset + 24]);
            dest[offset + 23] = GameCanvas.registerObject(activeFont, dest[offset + 23]);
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
                if (!ScriptUtil.compactLayout) {
                    GameCanvas.writeRef(dest, offset, this.introPicture);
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
                ScriptUtil.setVisible(dest, offset, false);
                return;
            case -5:
                ScriptUtil.setVisible(dest, offset, true ^ this.achievements[this.mode]);
                return;
            case -3:
                ScriptUtil.setVisible(dest, offset, false);
                return;
            case -1:
            case 19:
                GameCanvas.writeString(dest, offset, GameCanvas.formatTemplate(GameCanvas.getText(1), textTable));
                if (this.isUpgraded()) {
                    ScriptUtil.setInt(dest, offset, -1);
                    return;
                }
                break;
            case 1: {
                short level = dest[offset + 8];
                char[][] values = {Integer.toString(level + 1).toCharArray()};
                String text = new String(GameCanvas.formatTemplate(GameCanvas.getText(53), values));
                // Levels past maxLevel are marked with a suffix, and bit 2 of the flags word is
                // cleared. Levels from 45 upward are disabled.
                if (level > this.maxLevel) {
                    text = new StringBuffer().append(text).append(" ■").toString();
                    dest[offset + 2] &= ~2;
                }
                GameCanvas.writeString(dest, offset, text.toCharArray());
                if (level > this.maxLevel) {
                    this.statusMessage = null;
                }
                if (level >= 45) {
                    ScriptUtil.setVisible(dest, offset, false);
                    return;
                }
                break;
            }
            case 2: {
                short index = dest[offset + 8];
                String text = new String(GameCanvas.getText(index + 38));
                if (!this.achievements[index]) {
                    text = new StringBuffer().append(text).append(" ■").toString();
                }
                GameCanvas.writeString(dest, offset, text.toCharArray());
                return;
            }
            case 3: {
                short index = dest[offset + 8];
                char[][] values = {Integer.toString(index + 1).toCharArray(), this.highScoreNames[index], Integer.toString(this.highScores[index]).toCharArray()};
                char[] entryText = GameCanvas.formatTemplate(GameCanvas.getText(65649), values);
                if (menuState == 14 && this.highScoreRank == index) {
                    ScriptUtil.setColor(dest, offset, -1708033, 0);
                }
                GameCanvas.writeString(dest, offset, entryText);
                return;
            }
            case 9: {
                int textId = this.hasFlag(1) ? 65623 : 65622;
                GameCanvas.writeString(dest, offset, GameCanvas.formatTemplate(GameCanvas.getText(textId), null));
                return;
            }
            case 15:
                ScriptUtil.setInt(dest, offset, this.bonusCounter);
                // The bonus counter is shown once and then zeroed, so showing it again displays 0.
                this.bonusCounter = 0;
                GameCanvas.writeString(dest, offset, GameCanvas.formatTemplate(GameCanvas.getText(1), textTable));
                return;
            case 18:
                GameCanvas.writeRef(dest, offset, this.splashPicture);
                return;
            case 24:
                ScriptUtil.setVisible(dest, offset, this.playerName.length != 0);
                return;
            case 25:
                ScriptUtil.setVisible(dest, offset, this.playerName.length == 0);
                return;
            case 27:
                ScriptUtil.setVisible(dest, offset, this.playerName.length != 0);
                return;
            case 54:
                GameCanvas.writeString(dest, offset, GameCanvas.getText(38 + this.mode));
                return;
            case 56: {
                int frame = this.achievements[this.mode] ? 0 : 1;
                FrameFont frameFont = ribbonSprites;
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
                GameCanvas.writeString(dest, offset, GameCanvas.getText(54 + this.mode));
                return;
            case 66:
                ScriptUtil.setVisible(dest, offset, this.hasLanguageChoice());
                return;
            case 67:
            case 122: {
                int textId = this.hasFlag(1) ? 21 : 22;
                GameCanvas.writeString(dest, offset, GameCanvas.getText(textId));
                return;
            }
            case 68:
            case 123: {
                int textId = this.tutorialEnabled ? 23 : 24;
                GameCanvas.writeString(dest, offset, GameCanvas.getText(textId));
                return;
            }
            case 69: {
                int enabled = this.isUpgraded() ? 0 : 1;
                if (enabled == 0) {
                    ScriptUtil.setVisible(dest, offset, false);
                    return;
                }
                break;
            }
            case 96:
            case 145:
                GameCanvas.writeString(dest, offset, GameCanvas.formatTemplate(GameCanvas.getText(35), textTable));
                return;
            case 100: {
                char[][] values = {this.nameText, this.versionText, this.vendorText};
                GameCanvas.writeString(dest, offset, GameCanvas.formatTemplate(GameCanvas.getText(65631), values));
                return;
            }
            case 115:
                GameCanvas.writeString(dest, offset, GameCanvas.getText(65627));
                return;
            case 149:
                GameCanvas.writeString(dest, offset, GameCanvas.formatTemplate(GameCanvas.getText(1), textTable));
                break;
            default:
                break;
        }
    }

    private void drawPath(Graphics graphics, boolean full) {
        if (this.showFullPath) {
            full = true;
        }
        int variant = sprites[selectedIndex].getVariant();
        // Without full mode there is nothing to draw in variant 11. Returning here, before the clip
        // is changed, leaves the caller's clip untouched.
        if (variant == 11 && !full) {
            return;
        }
        int dx = 0;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(this.boardX, this.boardY, this.boardWidth, this.boardHeight);
        int dy = 0;
        if (!full) {
            int tilt = Wheel.getTilt();
            // Sine and cosine are fixed point scaled by 4096, hence >> 12. The 30-pixel arm is
            // halved, so a zero tilt gives dx = 0 and dy = 15.
            dx = -(GameCanvas.fixedSin(tilt) * 30 >> 12 >> 1);
            dy = -(-(30 * GameCanvas.fixedCos(tilt)) >> 12 >> 1);
        }
        int frameCount = sprites[selectedIndex].getType();
        int innerColor = Unit.colorPairs[frameCount][1];
        int outerColor = Unit.colorPairs[frameCount][0];
        if (variant == 12) {
            outerColor = 11184810;
            innerColor = 0xFFFFFF;
        }
        // The step counter advances only while there are path points; step keeps the current value
        // for this frame.
        int step = this.animStep;
        this.animStep = vertexCount <= 0 ? step : step + 1;
        for (int point = 0; point < vertexCount; ++point) {
            short kind = pathPoints[point * 3 + 2];
            short x1 = pathPoints[point * 3];
            short y1 = pathPoints[point * 3 + 1];
            // Segment i runs from point i to point i+1, so pathPoints must hold vertexCount + 1
            // triples. Each triple is x, y, kind.
            int next = (point + 1) * 3;
            short x2 = pathPoints[next];
            short y2 = pathPoints[next + 1];
            if (full) {
                // In variant 11 only the first segment is drawn, then the method returns without
                // restoring the clip saved above.
                if (variant == 11) {
                    drawThickLine(graphics, x1, y1, x2, y2, innerColor, outerColor);
                    return;
                }
                // In full mode the last two segments are not drawn as lines. The sprite goes at
                // the end of the second-to-last segment, and never in variant 12.
                if (point >= vertexCount - 2) {
                    if (point < vertexCount - 1 && variant != 12) {
                        drawSprite(graphics, x2, y2, sprites[selectedIndex].getFrame());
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
        ball.setPosition(wheel.getPosX(), wheel.getPosY());
        ball.launch(Wheel.outX, Wheel.outY, Wheel.outZ, Wheel.gravity);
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
            boolean hitBounds = Unit.clipToBounds(ball.getPosX() - velX, ball.getPosY() - velY, velX, velY, this.boardX << 12, this.boardY << 12, this.boardWidth << 12, this.boardHeight << 12, 10, this.hitInfo, true);
            int posX = ball.getPosX();
            int travelled = Unit.getLobHeight();
            // Positions and distances are fixed point with 12 fraction bits. The dot radius is a
            // quarter of the whole-pixel distance travelled, so 40 pixels (40 << 12) gives a
            // radius of 10 before the +2 below.
            int radius = travelled >> 12 >> 2;
            int posY = ball.getPosY();
            graphics.setColor(sprites[selectedIndex].getColor());
            if (travelled >= 0) {
                for (int offset = -1; offset <= 1; ++offset) {
                    // Only the steps within one of dotStep are recorded. That makes up to three
                    // dots per frame, so pathDots needs at least three rows.
                    if (steps == this.dotStep + offset) {
                        this.pathDots[dotCount][0] = posX >> 12;
                        this.pathDots[dotCount][1] = posY >> 12;
                        this.pathDots[dotCount][2] = radius + 2;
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
                while (split < dotCount - 1 && this.pathDots[split][2] <= this.pathDots[split + 1][2]) {
                    graphics.setColor(sprites[selectedIndex].getColor());
                    graphics.fillArc(this.pathDots[split][0] - this.pathDots[split][2], this.pathDots[split][1] - this.pathDots[split][2], this.pathDots[split][2] << 1, this.pathDots[split][2] << 1, 0, 360);
                    graphics.setColor(0);
                    graphics.drawArc(this.pathDots[split][0] - this.pathDots[split][2], this.pathDots[split][1] - this.pathDots[split][2], this.pathDots[split][2] << 1, this.pathDots[split][2] << 1, 0, 360);
                    ++split;
                }
                for (int dot = dotCount - 1; dot >= split; --dot) {
                    graphics.setColor(sprites[selectedIndex].getColor());
                    graphics.fillArc(this.pathDots[dot][0] - this.pathDots[dot][2], this.pathDots[dot][1] - this.pathDots[dot][2], this.pathDots[dot][2] << 1, this.pathDots[dot][2] << 1, 0, 360);
                    graphics.setColor(0);
                    graphics.drawArc(this.pathDots[dot][0] - this.pathDots[dot][2], this.pathDots[dot][1] - this.pathDots[dot][2], this.pathDots[dot][2] << 1, this.pathDots[dot][2] << 1, 0, 360);
                }
                int screenX = ball.getScreenX();
                int screenY = ball.getScreenY();
                this.findNearestCell(ball.getScreenX(), ball.getScreenY(), this.nearestCell);
                int cellCol = this.nearestCell[0];
                int cellRow = this.nearestCell[1];
                this.touchPoint = this.nearestCell;
                if (!hitBounds) {
                    this.getCellPosition(cellCol, cellRow, this.tileBuffer);
                    int cellX = this.tileBuffer[0];
                    int cellY = this.tileBuffer[1];
                    cachedCell = this.getCell(cellCol, cellRow);
                    for (int i = 0; i < sprites.length; ++i) {
                        Unit unit = sprites[i];
                        if (unit.getCategory() == 2 && unit.getVariant() == 13) {
                            int reach = unit.getDepth() * unit.getDepth() + ball.getDepth() * ball.getDepth();
                            int diffX = cellX - unit.getScreenX();
                            int diffY = cellY - unit.getScreenY();
                            // The circles overlap when the squared centre distance is below the
                            // sum of the squared depths. No square root is needed.
                            if (reach > diffX * diffX + diffY * diffY) {
                                if (unit.isPairActive()) {
                                    int pairIndex = unit.pairId;
                                    GameObject gameObject = sprites[pairIndex];
                                    ball.setCell(gameObject.getScreenX(), gameObject.getScreenY());
                                    // portalJumps and exitId are global hints for the redirected
                                    // simulation. They must be reset before returning, or later
                                    // updates would still see the redirect.
                                    Unit.portalJumps++;
                                    Unit.exitId = unit.pairId;
                                    GameCanvas.requestRefresh();
                                    this.updateTrajectory(gameObject.getPosX(), gameObject.getPosY());
                                    this.drawPath(graphics, this.guideShots > 0);
                                    drawSprite(graphics, screenX, screenY, sprites[selectedIndex].getFrame());
                                    this.dotStep++;
                                    // The counter wraps at the number of simulated steps, so the
                                    // three highlighted dots march along the arc and restart once
                                    // they pass its end. With 20 steps, a value of 19 becomes 20
                                    // and wraps to 0.
                                    this.dotStep %= steps;
                                    Unit.portalJumps = 0;
                                    Unit.exitId = -1;
                                    return;
                                }
                                Unit.exitId = -1;
                            }
                        }
                    }
                    ball.snapToCell(true);
                    // This assumes units holds at least 120 entries. Any unit left in state 4 by
                    // the trial move is put back to action 0.
                    for (int index = 0; index < 120; ++index) {
                        if (sprites[index].getState() == 4) {
                            sprites[index].setAction(0);
                        }
                    }
                    int isolated = 1;
                    GameCanvas.resetMatch();
                    int landedX = ball.getScreenX();
                    int landedY = ball.getScreenY();
                    // The landing cell counts as isolated only if all six hex neighbours are empty
                    // (-1). A single occupied neighbour ends the search.
                    for (int side = 0; side < 6; ++side) {
                        this.neighbourTable = this.neighbourCell(ball.getFrameCol(), ball.getFrameRow(), side, this.neighbourTable);
                        if (this.getCell(this.neighbourTable[0], this.neighbourTable[1]) != -1) {
                            isolated = 0;
                            break;
                        }
                    }
                    int variant = sprites[selectedIndex].getVariant();
                    // Next to an occupied cell the ghost is drawn at the snapped landing spot.
                    // Otherwise, or in variant 11, it is drawn where the flight ended.
                    if (isolated == 0 && variant != 11) {
                        drawSprite(graphics, landedX, landedY, sprites[selectedIndex].getFrame());
                    } else {
                        drawSprite(graphics, screenX, screenY, sprites[selectedIndex].getFrame());
                    }
                }
            }
        }
        Unit.portalJumps = 0;
        Unit.exitId = -1;
        // This is reached when the simulation ends without a paired-unit hit. It does the same
        // reset and dot advance as the early return above, so both exits leave portalJumps at 0 and
        // exitId at -1.
        this.dotStep++;
        this.dotStep %= steps;
    }

    /**
     * Traces the ball's path for the current tilt, but only while turnPhase is 0 and only when the
     * tilt changed since the last trace or pathDirty forces a retrace. Otherwise vertexCount is reset so
     * a later trace starts from zero.
     */
    private void updateTrajectory(int x, int y) {
        if (turnPhase == 0) {
            int tilt = Wheel.getTilt();
            if (lastTilt != tilt || pathDirty) {
                lastTilt = tilt;
                pathDirty = false;
                vertexCount = 0;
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

                // The loop runs until a hit stops the ball or vertexCount reaches 16. Nothing in
                // this loop changes vertexCount, so ending depends on a stopping hit or on advance()
                // changing it.
                while (!stopped && vertexCount < 16) {
                    boolean isPortalHit = false;
                    boolean isBoxHit = false;

                    ball.advance();
                    boolean bounced = false;

                    // The test runs from the position before this step (position minus velocity)
                    // across the move. On a hit, hitInfo receives the hit type in [0], the
                    // contact point in [1] and [2], and the hit object's index in [3].
                    if (ball.checkMoveHit(ball.getPosX() - dx, ball.getPosY() - dy, dx, dy,
                            10, boardX, boardY, boardWidth, boardHeight, hitInfo)) {
                        // When the selected unit is variant 11, a reduced rule set below applies:
                        // walls stop the ball instead of bouncing it, and portals and kind 9 are
                        // ignored.
                        if (sprites[selectedIndex].getVariant() != 11) {
                            switch (hitInfo[0]) {
                                case 1:
                                case 7:
                                    // Types 1, 2, 5 and 7 flip horizontal motion, and types 3, 6
                                    // and 8 flip vertical motion. The ball is snapped to the
                                    // contact point first so the next step starts from the wall
                                    // and not from inside it.
                                    dx = -dx;
                                    ball.setPosition(hitInfo[1], hitInfo[2]);
                                    ball.setVelocity(dx, dy);
                                    bounced = true;
                                    break;
                                case 2:
                                case 5:
                                    dx = -dx;
                                    bounced = true;
                                    ball.setPosition(hitInfo[1], hitInfo[2]);
                                    ball.setVelocity(dx, dy);
                                    break;
                                case 3:
                                case 6:
                                    dy = -dy;
                                    ball.setPosition(hitInfo[1], hitInfo[2]);
                                    ball.setVelocity(dx, dy);
                                    bounced = true;
                                    break;
                                case 4:
                                    // Type 4 ends the trace as a box hit in normal state, with no
                                    // bounce.
                                    stopped = true;
                                    ball.setPosition(hitInfo[1], hitInfo[2]);
                                    isBoxHit = true;
                                    break;
                                case 8:
                                    dy = -dy;
                                    ball.setPosition(hitInfo[1], hitInfo[2]);
                                    ball.setVelocity(dx, dy);
                                    bounced = true;
                                    break;
                                case 9:
                                    ball.setPosition(hitInfo[1], hitInfo[2]);
                                    // Type 9 is a portal. isBoxHit is also set, but the portal
                                    // branch below is taken first because it checks isPortalHit
                                    // before isBoxHit.
                                    isPortalHit = true;
                                    isBoxHit = true;
                                    break;
                                case 11:
                                    ball.setPosition(hitInfo[1], hitInfo[2]);
                                    isBoxHit = true;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (hitInfo[0]) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    stopped = true;
                                    // In variant 11, walls set bounced so the contact gets a plain
                                    // vertex, and stopped so the path ends there.
                                    bounced = true;
                                    break;
                                case 11:
                                    stopped = true;
                                    isBoxHit = true;
                                    ball.setPosition(hitInfo[1], hitInfo[2]);
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (!bounced) {
                            if (!isPortalHit) {
                                if (isBoxHit) {
                                    int variant = sprites[selectedIndex].getVariant();

                                    // A box hit records the contact point, then the origin of the
                                    // cell containing it. In variant 11 only the contact vertex is
                                    // added.
                                    addVertex(ball.getScreenX(), ball.getScreenY(), hitInfo[0]);
                                    findNearestCell(ball.getScreenX(), ball.getScreenY(), nearestCell);
                                    getCellPosition(nearestCell[0], nearestCell[1], cellPosition);
                                    if (variant != 11) {
                                        addVertex(cellPosition[0], cellPosition[1], hitInfo[0]);
                                    }
                                    stopped = true;
                                    cachedCell = hitInfo[3];
                                    // bulletTable keeps the column and row of the cell that
                                    // stopped the ball, for use after the trace.
                                    bulletTable[0] = nearestCell[0];
                                    bulletTable[1] = nearestCell[1];
                                }
                            } else {
                                addVertex(ball.getScreenX(), ball.getScreenY(), 0);

                                // move the ball from the hit object to its paired object
                                Unit portal = sprites[hitInfo[3]];
                                GameObject exitObject = sprites[portal.pairId];

                                ball.setPosition(portal.getPosX(), portal.getPosY());
                                addVertex(ball.getScreenX(), ball.getScreenY(), hitInfo[0]);
                                ball.setPosition(exitObject.getPosX(), exitObject.getPosY());
                                addVertex(ball.getScreenX(), ball.getScreenY(), 0);

                                // portalJumps counts portal jumps during this trace, and exitId
                                // holds the exit object's id until a non-portal hit clears it.
                                // Both are reset after the loop.
                                Unit.portalJumps++;
                                Unit.exitId = exitObject.getId();
                            }
                        } else {
                            addVertex(ball.getScreenX(), ball.getScreenY(), hitInfo[0]);
                        }
                        if (!isPortalHit) {
                            Unit.exitId = -1;
                        }
                    }
                }
                Unit.portalJumps = 0;
                Unit.exitId = -1;
            }
        } else {
            vertexCount = 0;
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
                            Unit unit = sprites[i];
                            boolean knockBack = false;
                            result = true;
                            // States 7 to 12 and type 9 push the unit back from the wheel's
                            // position. Every other state only switches the unit to action 2.
                            switch (unit.getVariant()) {
                                case 7:
                                case 8:
                                case 9:
                                    knockBack = true;
                                    break;
                                case 10:
                                case 11:
                                case 12:
                                    knockBack = true;
                                    break;
                                default:
                                    unit.setAction(2);
                            }

                            switch (unit.getType()) {
                                case 9:
                                    knockBack = true;
                                    break;
                            }

                            if (knockBack) {
                                unit.flyTo(wheel.getPosX(), wheel.getPosY());
                            }

                            onSpriteCollide(unit);
                        }
                    } else {
                        // The selected unit gets a pure downward speed of 30 in 20.12 fixed point,
                        // that is 30 << 12 = 122880.
                        sprites[selectedIndex].setVelocity(0, 30 << 12);
                        sprites[selectedIndex].setAction(1);
                        sprites[selectedIndex].setFlag(64);
                    }
                    setGridCell(sprites[i].getFrameCol(), sprites[i].getFrameRow(), -1);

                } else if (isAnchorCell(sprites[i].getFrameCol(), sprites[i].getFrameRow()) && !isQueued(i)) {
                    addActive(i);
                }
            }

            // Occupancy counts every active unit in state 0, including the ones skipped above.
            if (sprites[i].isActive() && sprites[i].getState() == 0) {
                incOccupancy(sprites[i].getType());
            }
        }

        // dropCount below 8 scores nothing. From 8 to 11 it adds dropCount*50 to axisIndex, so 10
        // gives 500. From 12 up it adds dropCount*100 to bigBonus, so 12 gives 1200. The same
        // amount is added to shotPoints.
        if (dropCount < 12) {
            if (dropCount >= 8) {
                axisIndex += dropCount * 50;
                shotPoints += dropCount * 50;
            }
        } else {
            bigBonus += dropCount * 100;
            shotPoints += dropCount * 100;
        }

        // shotPoints is not reset here, so each call adds the whole running total to score again
        // until endRound clears it.
        score += shotPoints;

        if (dropCount + bonus >= 14) {
            if (!achievements[3] && !quickPlay) {
                addMessage(getText(41), getText(73), ribbonSprites, 0, 1, -1);
                achievements[3] = true;
                score += 1000;
                achievementLog[achievementCount] = 3;
                achievementCount++;
            }
        }

        if (shotPoints > 0) {
            int x = sprites[selectedIndex].getScreenX();
            int y = sprites[selectedIndex].getScreenY();

            // The text "+N" is shown at the selected unit, for example "+500". It is centred on x
            // and then clamped to the play area that starts at boardX and has width boardWidth.
            bonusText = "+".concat(String.valueOf(shotPoints)).toCharArray();
            bonusTextShown = true;

            int textWidth = titleFont.measureChars(bonusText, 0, bonusText.length);

            // keep the bonus text inside the play area
            messageX = x - textWidth / 2;
            if (messageX < instance.boardX) {
                messageX = instance.boardX;
            }
            if (messageX + textWidth > instance.boardX + instance.boardWidth) {
                // This shifts the text left by exactly its overflow past the right edge. Text
                // wider than the area will therefore cross the left edge again.
                messageX -= messageX + textWidth - (instance.boardX + instance.boardWidth);
            }

            startTimer(3);
            messageY = y;
        }

        return result;
    }

    /**
     * Each achievement is granted once, guarded by its achievements slot, and never while
     * quickPlay is set. Its id is appended to achievementLog, which must have room for every id
     * that can be granted.
     */
    private void checkBonusAchievements() {
        if (curveIndex > 0) {
            if (!achievements[2] && !quickPlay) {
                addMessage(getText(40), getText(72), ribbonSprites, 0, 1, -1);
                achievements[2] = true;
                score += 2000;
                achievementLog[achievementCount] = 2;
                achievementCount++;
            }
        }
        if (stars > 0) {
            if (!achievements[6] && !quickPlay) {
                addMessage(getText(44), getText(76), ribbonSprites, 0, 1, -1);
                achievements[6] = true;
                score += 5000;
                achievementLog[achievementCount] = 6;
                achievementCount++;
            }
        }
        if (popCount >= 7) {
            if (!achievements[0] && !quickPlay) {
                addMessage(getText(38), getText(70), ribbonSprites, 0, 1, -1);
                achievements[0] = true;
                score += 500;
                achievementLog[achievementCount] = 0;
                achievementCount++;
            }
        }
        if (coinCount + chainScore >= 5) {
            if (!achievements[5] && !quickPlay) {
                addMessage(getText(43), getText(75), ribbonSprites, 0, 1, -1);
                achievements[5] = true;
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
            if (!achievements[1] && !quickPlay) {
                addMessage(getText(39), getText(71), ribbonSprites, 0, 1, -1);
                achievements[1] = true;
                score += 2500;
                achievementLog[achievementCount] = 1;
                achievementCount++;
            }
        }
        // Achievement 4 is flagged and shown but gives no points and is not added to
        // achievementLog.
        if (recordGap + score >= 150000) {
            if (!achievements[4] && !quickPlay) {
                addMessage(getText(42), getText(74), ribbonSprites, 0, 1, -1);
                achievements[4] = true;
            }
        }
        if (score >= 15000) {
            if (!achievements[10] && !quickPlay) {
                addMessage(getText(48), getText(80), ribbonSprites, 0, 1, -1);
                achievements[10] = true;
                achievementLog[achievementCount] = 10;
                achievementCount++;
            }
        }
        if (hasLives && lives == 0) {
            if (!achievements[7] && !quickPlay) {
                addMessage(getText(45), getText(77), ribbonSprites, 0, 1, -1);
                achievements[7] = true;
                achievementLog[achievementCount] = 7;
                achievementCount++;
                score += 2500;
            }
        }
        coinCount = 0;
        chainScore = 0;
        cursorRow = 0;
        cellIndex += dropCount;
        bonusTotal += bonus;
        starTotal += stars;
        comboTotal += badgeIndex;
        badgeIndex = 0;
        dropCount = 0;
        shotPoints = 0;
        stars = 0;
        popCount = 0;
        bonus = 0;
        // Outside bonus rounds, a round without a match (matchedThisTurn) resets curveIndex and
        // chain and extends the cycleCount streak, while a round with one breaks the streak.
        // Achievement 14 needs a streak of 5.
        if (!bonusActive) {
            if (!matchedThisTurn) {
                curveIndex = 0;
                chain = 0;
                cycleCount++;
            } else {
                cycleCount = 0;
            }
        }
        bonusActive = false;
        if (cycleCount >= 5) {
            if (!achievements[14] && !quickPlay) {
                addMessage(getText(52), getText(84), ribbonSprites, 0, 1, -1);
                achievements[14] = true;
                achievementLog[achievementCount] = 14;
                achievementCount++;
            }
        }
        if (chainCount >= 10) {
            if (!achievements[12] && !quickPlay) {
                addMessage(getText(50), getText(82), ribbonSprites, 0, 1, -1);
                achievements[12] = true;
                achievementLog[achievementCount] = 12;
                achievementCount++;
            }
        }
        matchedThisTurn = false;
        if (bellCount >= 3) {
            if (!achievements[8] && !quickPlay) {
                addMessage(getText(46), getText(78), ribbonSprites, 0, 1, -1);
                achievements[8] = true;
                score += 1500;
                achievementLog[achievementCount] = 8;
                achievementCount++;
            }
        }
        bellCount = 0;
        if (bounceCount >= 4) {
            if (!achievements[11] && !quickPlay) {
                addMessage(getText(49), getText(81), ribbonSprites, 0, 1, -1);
                achievements[11] = true;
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
            int levelResult = lookupLevel(stage, 2);
            if (levelResult != 1 && levelResult != 3 && levelResult != 4) {
                anchorIndex = maxRows * 500;
                score += anchorIndex;
            } else {
                maxRows = 0;
            }
            switch (getGroupType()) {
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
        if (showLevel && touchingTarget && shotsLeft == 0) {
            int levelResult = lookupLevel(stage, 2);
            if (levelResult == 1 || levelResult == 3) {
                if (!achievements[13] && !quickPlay) {
                    addMessage(getText(51), getText(83), ribbonSprites, 0, 1, -1);
                    achievements[13] = true;
                    achievementLog[achievementCount] = 13;
                    achievementCount++;
                    score += 5000;
                }
            }
        }
        // The best score for the level is stored only outside bubble mode and only when this score
        // beats it.
        if (!quickPlay && score > bestScores[stage]) {
            bestScores[stage] = score;
            recalcTotal();
        }
        entryLines = 0;
        entryCount = 0;
        visibleRows = 0;
        firstGroup = 0;
        currentLine = 0;
        scrollOffset = 0;
        rowTexts = new char[10][][];
        cellNames = new char[10][];
        int lineGap = titleFont.getLineHeight() / 2;
        left = 2;
        right = 238;
        top = 2 + softKeyFontSheet.getLineHeight();
        bottom = 318 - softKeyFontSheet.getLineHeight();
        // textHeight is the space between the banners minus one small-font line with half-line gap
        // and one text line. Lines of wrapped heading text are then subtracted to leave listHeight for
        // the entry rows.
        int textHeight = bottom - top - (titleFont.getLineHeight() + lineGap) - (textFont.getLineHeight() + 2);
        // The labels wrap to the screen width of 240 minus the width of a seven-digit sample value
        // and 2-pixel margins on both sides, so the score figures fit beside them.
        int wrapWidth = 240 - textFont.measureString(" 9999999", 0, " 9999999".length()) - 2 - 2;

        int headingCount = 2;
        // Quick play shows only the score heading, so both arrays hold one entry instead of two.
        if (quickPlay) {
            headingCount = 1;
        }

        totalLabels = new char[headingCount][][];

        int valueCount = 2;
        if (quickPlay) {
            valueCount = 1;
        }
        totalValues = new char[valueCount][];

        totalLabels[0] = wrapText(textFont, getText(131317), wrapWidth);
        totalValues[0] = Integer.toString(score).toCharArray();
        int listHeight = textHeight - (2 + textFont.getLineHeight()) * totalLabels[0].length;

        if (!quickPlay) {
            totalLabels[1] = wrapText(textFont, getText(131318), wrapWidth);
            totalValues[1] = Integer.toString(coins).toCharArray();
            listHeight -= (2 + textFont.getLineHeight()) * totalLabels[1].length;
        }

        visibleRows = listHeight / (textFont.getLineHeight() + 2);

        // Entry values are right-aligned to start where a " 99x999" sample would fit, 4 pixels
        // from the edge.
        int valueX = 240 - textFont.measureString(" 99x999", 0, " 99x999".length()) - 4;

        addEntry(-1, 131320, valueX, 50, bonusTotal);
        addEntry(-1, 131328, valueX, 500, maxRows);
        // An entry with -1 throughout appears to act as a spacer row.
        addEntry(-1, -1, valueX, -1, -1);

        if (starTotal > 0) {
            addEntry(-1, 131319, valueX, 100, starTotal);
        }
        if (comboTotal > 0) {
            addEntry(-1, 131321, valueX, 200, comboTotal);
        }
        if (extraPoints > 0) {
            addEntry(-1, 131322, valueX, extraPoints, -1);
        }

        // more entries than fit on screen
        scrollable = entryLines > visibleRows;
        visibleRows = !scrollable ? entryLines : visibleRows;
    }

    public final void setPlayState(int playState) {
        this.playState = playState;
        switch (this.playState) {
            case 1: {
                currentPage = 0;
                if (stage != 0 && stage != 45) {
                    menuTop = 189;
                    // Regular stages take their pages from levelData. Stage 0 and stage 45 use a
                    // single wrapped text instead, paged by linesPerPage. introPageCount is the last
                    // page index, so 25 lines at 10 per page gives 2.
                    char[] text = getText(levelStories[stage][currentPage][1]);
                    storyLines = wrapText(textFont, text, menuTop - 20);
                } else {
                    menuSpacing = 10;
                    lifeCount = 10 + frameSprite.getFrameHeight(10) / 2;
                    exitCount = 220;
                    markerIndex = 270;
                    int pageHeight = markerIndex - 20;
                    char[] text = null;
                    if (stage != 0) {
                        if (stage == 45) {
                            text = getText(131316);
                        }
                    } else {
                        text = getText(131248);
                    }
                    // text is only set for stage 0 or 45, which is the only way this branch is
                    // reached.
                    storyLines = wrapText(textFont, text, exitCount - 20);
                    linesPerPage = pageHeight / (textFont.getLineHeight() + 2);
                    introPageCount = (storyLines.length - 1) / linesPerPage;
                }
                leftSoftKey = getText(7);
                int lastPage = (stage != 0 && stage != 45) ? levelStories[stage].length - 1 : introPageCount;
                // The "next" hint appears only when there is more than one page.
                rightSoftKey = 0 != lastPage ? getText(20) : null;
                updateSoftKeys();
                return;
            }

            case 2:
                leftSoftKey = null;
                rightSoftKey = getText(11);
                updateSoftKeys();
                return;

            case 3:
                leftSoftKey = getText(7);
                rightSoftKey = stage < 45 ? getText(16) : null;
                updateSoftKeys();
                return;

            case 4:
                leftSoftKey = getText(7);
                rightSoftKey = getText(16);
                updateSoftKeys();
                break;

            case 5:
                leftSoftKey = getText(7);
                rightSoftKey = null;

                updateSoftKeys();

                if (!quickPlay) {
                    char name[] = playerName;
                    int value = coins;

                    // An empty or null player name is replaced with "DEFAULT" before it is
                    // entered.
                    if (name == null || name.length == 0) {
                        name = "DEFAULT".toCharArray();
                    }

                    int[] scores = highScores;
                    char[][] names = highScoreNames;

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

                    int rank;
                    if (pos != -1) {
                        rank = playerRank;
                        if (rank == -1) {
                            // A playerRank of -1 places the new entry in the last slot. Otherwise
                            // it overwrites the slot it already holds, then swaps upward to pos.
                            rank = names.length - 1;
                        }

                        names[rank] = name;
                        scores[rank] = value;

                        // bubble the new entry up to its rank
                        if (rank > pos) {
                            for (; rank > pos; rank--) {
                                int previous = rank - 1;

                                char swapName[] = names[rank];
                                names[rank] = names[previous];
                                names[previous] = swapName;

                                int swapScore = scores[rank];
                                scores[rank] = scores[previous];
                                scores[previous] = swapScore;
                            }
                            rank = pos;
                            playerRank = pos;
                        }
                    } else {
                        rank = pos;
                        playerRank = pos;
                    }

                    highScoreRank = rank;

                    // The table is saved only when the score ranked.
                    if (highScoreRank != -1) {
                        saveGame(-1);
                        return;
                    }
                }
                break;

            case 7: {
                introSeen = true;
                menuSpacing = 10;
                lifeCount = 10 + frameSprite.getFrameHeight(10) / 2;
                exitCount = 220;
                markerIndex = 270;
                int pageHeight = markerIndex - 20;
                char[] text = getText(69);
                storyLines = wrapText(textFont, text, exitCount - 20);
                linesPerPage = pageHeight / (textFont.getLineHeight() + 2);
                introPageCount = (storyLines.length - 1) / linesPerPage;
                leftSoftKey = getText(7);
                updateSoftKeys();
                return;
            }

            default:
                break;
        }
    }

    public final synchronized void paint(Graphics graphics) {
        int screen = getState();
        switch (screen) {
            case 1:
            case 2:
            case 3:
            case 8:
            case 9:
            case 10:
            case 11:
                {
                    // Loading screen with progress bar
                    if (screen == 1) {
                        // The splash screen clears to white and centres the splash image (anchor
                        // 3), if one is loaded, at the screen midpoint 120,160.
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 240, 320);
                        if (splashImage != null) {
                            graphics.drawImage(splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    } else {
                        graphics.setColor(32959);
                        graphics.fillRect(0, 0, 240, 320);
                    }
                    int progress = getLoadProgress();
                    // -4096 from getLoadProgress means no progress is known, so neither the
                    // caption nor the bar is drawn.
                    if (progress != -4096) {
                        // The caption is drawn on the coloured loading screens, never on the
                        // splash screen (slot 1).
                        if (screen != 1 && isPageLoaded(0)) {
                            char[] text = getText(0);
                            graphics.setColor(0);
                            titleFont.drawChars(graphics, text, 0,
                                    text.length, 120 -
                                    titleFont.measureChars(text, 0, text.length) /
                                    2, 272 - titleFont.getLineHeight(), Graphics.TOP | Graphics.LEFT);
                        }
                        graphics.setColor(0);
                        // The bar outline spans 168 pixels, and the fill starts two pixels inside
                        // it at x 38.
                        graphics.drawRect(36, 273, 168, 12);
                        graphics.setColor(11206665);
                        graphics.fillRect(38, 275,
                                fixedMultiply(675840, progress) >> 12, 9);
                    }
                    break;
                }
            case 4:
            case 6:
                paintChildren(activeShortTable, 0, graphics);
                drawLayers(graphics);
                break;
            case 7:
                switch (playState) {
                    case 1:
                    case 7:
                        paintBackdrop(graphics);
                        if (stage != 0) {
                            // Tutorial id 45 is not drawn as a bubble; it falls through to the
                            // paged view, like id 0.
                            if (stage != 45) {
                                // Tutorial bubble placed in one of the four screen corners
                                int speakerType = levelStories[stage][currentPage][0];
                                speakerSprite = objectSprites[lookupType(speakerType, 2)];
                                int corner = levelStories[stage][currentPage][2];
                                int portraitX = 0;
                                int portraitY = 0;
                                switch (corner) {
                                    case 0:
                                        portraitX = 30;
                                        portraitY = 30;
                                        break;
                                    case 1:
                                        portraitY = 30;
                                        portraitX = 210;
                                        break;
                                    case 2:
                                        portraitY = 260;
                                        portraitX = 30;
                                        break;
                                    case 3:
                                        portraitY = 260;
                                        portraitX = 210;
                                        break;
                                    default:
                                        break;
                                }
                                // The box height is one text row plus 2 pixels of spacing per
                                // line, minus the spacing after the last line. For example, 3
                                // lines at cell 10 give 3*12-2 = 34.
                                int boxHeight = (textFont.getLineHeight() + 2)
                                        * storyLines.length - 2;
                                int boxY;
                                int boxCenter;
                                // Top-corner bubbles start at y 20. Bottom-corner bubbles end at
                                // the portrait's y, so they grow upward from it.
                                if (corner == 1 || corner == 0) {
                                    boxY = 20;
                                    boxCenter = boxY + (boxHeight / 2);
                                } else {
                                    boxY = portraitY - boxHeight;
                                    boxCenter = boxY + (boxHeight / 2);
                                }
                                int frameHeight = frameSprite.getFrameHeight(10) + boxHeight;
                                // The frame starts half a top-border frame above the text, so the
                                // border straddles the first text row.
                                int frameTop = boxY - frameSprite.getFrameHeight(10) / 2;
                                frameSprite.drawFrame(graphics, 6, -1, 10, frameTop);
                                frameSprite.drawFrame(graphics, 7, -1, 230, frameTop);
                                frameSprite.drawFrame(graphics, 8, -1, 10, frameTop + frameHeight);
                                frameSprite.drawFrame(graphics, 9, -1, 230, frameTop + frameHeight);
                                int innerX = 10 + frameSprite.getFrameWidth(12);
                                int spanWidth = 220 - frameSprite.getFrameWidth(13)
                                        - frameSprite.getFrameWidth(12);
                                int tileX = innerX;
                                // Each edge loop overshoots with whole tiles, so the clip trims
                                // the last tile to the span between the corner pieces.
                                graphics.setClip(innerX, 0, spanWidth, 320);
                                for (; tileX < innerX + spanWidth;
                                tileX += frameSprite.getFrameWidth(10)) {
                                    frameSprite.drawFrame(graphics, 10, -1, tileX, frameTop);
                                    frameSprite.drawFrame(graphics, 11, -1, tileX,
                                            frameTop + frameHeight);
                                }
                                int innerY = frameTop + frameSprite.getFrameHeight(10);
                                int tileY = innerY;
                                int spanHeight = frameHeight - frameSprite.getFrameHeight(10)
                                        - frameSprite.getFrameHeight(11);
                                graphics.setClip(0, innerY, 240, spanHeight);
                                for (; tileY < innerY + spanHeight;
                                tileY += frameSprite.getFrameHeight(12)) {
                                    frameSprite.drawFrame(graphics, 12, -1, 10, tileY);
                                    frameSprite.drawFrame(graphics, 13, -1, 230, tileY);
                                }
                                int fillX = innerX;
                                graphics.setClip(innerX, innerY, spanWidth, spanHeight);
                                for (; fillX < innerX + spanWidth;
                                fillX += frameSprite.getFrameWidth(14)) {
                                    for (int fillY = innerY; fillY
                                                < innerY + spanHeight;
                                    fillY += frameSprite.getFrameHeight(14)) {
                                        frameSprite.drawFrame(graphics, 14, -1,
                                        fillX, fillY);
                                    }
                                }
                                // The clip must be reset before the portrait and text are drawn,
                                // or they would be cut to the fill area.
                                graphics.setClip(0, 0, 240, 320);
                                speakerSprite.drawFrame(graphics, 0, -1, portraitX, boxCenter);
                                // With a left-side portrait (codes 0 and 2) the text is centred at
                                // x 140, otherwise at x 100, so it sits beside the portrait.
                                if (corner == 0 || corner == 2) {
                                    drawLines(graphics, storyLines, 0,
                                            storyLines.length, textFont, 140, boxY,
                                            2, Graphics.HCENTER);
                                } else {
                                    drawLines(graphics, storyLines, 0,
                                            storyLines.length, textFont, 100, boxY,
                                            2, Graphics.HCENTER);
                                }
                            } else {
                                paintPages(graphics);
                            }
                        } else {
                            paintPages(graphics);
                        }
                        drawLayers(graphics);
                        break;
                    case 2:
                        drawGameView(graphics);
                        drawLayers(graphics);
                        break;
                    case 3:
                        drawDialog(graphics, true);
                        break;
                    case 4:
                        drawDialog(graphics, false);
                        break;
                    case 5:
                        {
                            paintBackdrop(graphics);
                            drawCenteredRect(graphics, 0, softKeyFontSheet.getLineHeight(), 240,
                                    320 - (2 * softKeyFontSheet.getLineHeight()), 0);
                            int gap = titleFont.getLineHeight() / 2;
                            int lineY = top;
                            char[] caption = getText(131330);
                            titleFont.drawChars(graphics, caption, 0,
                                    caption.length, 120, lineY, Graphics.HCENTER);
                            lineY += titleFont.getLineHeight() + gap;
                            // The up arrow is shown only when rows are scrolled off the top. The
                            // down arrow below is shown only when rows remain past the last
                            // visible one.
                            if (scrollable && scrollOffset > 0) {
                                scrollArrows.drawFrame(graphics, 0, -1, 120, lineY - 2);
                            }
                            int group = firstGroup;
                            int line = currentLine;
                            // rowTexts is indexed by group and then by wrapped line. firstGroup
                            // and currentLine give the top visible line, and a group's value text is
                            // drawn only on its last line. A null group takes up a blank row slot.
                            for (int m = 0; m < visibleRows; m++) {
                                if (rowTexts[group] != null) {
                                    char[] text = rowTexts[group]
                                            [line];
                                    textFont.drawChars(graphics, text, 0, text.length,
                                            left, lineY, Graphics.LEFT);
                                    if (line == rowTexts[group].length - 1) {
                                        textFont.drawChars(graphics,
                                                cellNames[group], 0,
                                                cellNames[group].length,
                                                right, lineY, Graphics.RIGHT);
                                    }
                                    line++;
                                    if (line >= rowTexts[group].length) {
                                        line = 0;
                                        group++;
                                    }
                                } else {
                                    group++;
                                }
                                lineY += textFont.getLineHeight() + 2;
                            }
                            if (scrollable && scrollOffset + visibleRows < entryLines) {
                                scrollArrows.drawFrame(graphics, 1, -1, 120, lineY);
                            }
                            int optionsY;
                            // The options are stacked upward from bottom. Entry 1 goes
                            // lowest, unless there is only one option, and entry 0 sits just above
                            // it.
                            if (!quickPlay) {
                                int secondY = bottom - totalLabels[1].length
                                        * (textFont.getLineHeight() + 2);
                                drawEntry(graphics, totalLabels[1], totalValues[1], secondY, 2);
                                optionsY = secondY - totalLabels[0].length
                                        * (textFont.getLineHeight() + 2);
                            } else {
                                optionsY = bottom - totalLabels[0].length
                                        * (textFont.getLineHeight() + 2);
                            }
                            drawEntry(graphics, totalLabels[0], totalValues[0], optionsY, 2);
                            drawLayers(graphics);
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
        if ((debugLines[0] != null
                || debugLines[2] != null) && menuFont != null) {
            int row = 0;
            graphics.setClip(0, 0, 240, 320);
            int rowHeight = menuFont.getLineHeight() + 1;
            int rowY = 0;
            for (; row < 3; row++) {
                char[] text = debugLines[row];
                if (text == null) {
                    rowY += rowHeight;
                } else {
                    int hintWidth = menuFont
                            .measureChars(text, 0, text.length);
                    graphics.setColor(16711935);
                    graphics.fillRect(0, rowY, hintWidth, rowHeight);
                    graphics.setColor(0);
                    menuFont.drawChars(graphics, text, 0, text.length, 0, rowY, Graphics.TOP | Graphics.LEFT);
                    rowY += rowHeight;
                }
            }
        }
    }

    public final void drawGameView(Graphics graphics) {
        paintBackdrop(graphics);
        switch (boardMode) {
            case 0:
            case 2:
                {
                    int oldX = graphics.getClipX();
                    int oldY = graphics.getClipY();
                    int oldWidth = graphics.getClipWidth();
                    int oldHeight = graphics.getClipHeight();
                    // Clipping to the board keeps the tall background frame from spilling outside
                    // the board rectangle. The previous clip is restored afterwards.
                    graphics.setClip(boardX, boardY,
                            boardWidth, boardHeight);
                    backgroundSprite.drawFrame(graphics, 0, -1,
                            boardX, 221
                            + topMargin + 10);
                    graphics.setClip(oldX, oldY, oldWidth, oldHeight);
                    break;
                }
            case 1:
                // dangerCells encodes each cell as row*11+column and ends at the first -1. For
                // example, 25 is column 3 of row 2.
                for (int i = 0; i < dangerCells.length; i++) {
                    if (dangerCells[i] == -1) {
                        break;
                    }
                    int col = dangerCells[i] % 11;
                    int row = dangerCells[i] / 11;
                    backgroundSprite.drawFrame(graphics, dangerFrames[i],
                            -1, getCellX(col, row),
                            getRowY(row));
                }
                break;
            default:
                break;
        }
        // Draw order sets layering. Category 2 goes under the path and targeting, then the
        // ordinary units, then states 2 and 9, then category 5. The selected and second units are
        // skipped here so they can be drawn above the HUD or below it, depending on state 6.
        for (int i = 0; i < 120; i++) {
            if (sprites[i].getCategory() == 2) {
                sprites[i].draw(graphics);
            }
        }

        // The aiming path and targeting are hidden while a shot is under way (turnPhase) or units
        // still move (busyCount). When the wheel mode is not 0, targeting is drawn later, above
        // the units.
        if (turnPhase == 0 && busyCount == 0
                && Wheel.getAngle() == 0) {
            drawPath(graphics, guideShots > 0);
        }
        if (Wheel.getAngle() == 0 && turnPhase == 0 && busyCount == 0) {
            drawTargeting(graphics);
        }
        if (!clipBelowTop) {
            graphics.setClip(0, 0, 240, 320);
        } else {
            graphics.setClip(0, topMargin, 240, 320 - topMargin);
        }

        for (int i = 0; i < 120; i++) {
            int cat = sprites[i].getCategory();
            int state = sprites[i].getState();
            if (sprites[i].isActive() && cat != 2 && cat != 3
                    && cat != 5
                    && state != 7
                    && state != 2
                    && state != 9
                    && state != 15
                    && i != selectedIndex && i != secondUnit) {
                sprites[i].draw(graphics);
            }
        }

        for (int i = 0; i < 120; i++) {
            int state = sprites[i].getState();
            if (sprites[i].isActive() && i != selectedIndex && i != secondUnit
                    && (state == 2
                            || state == 9)) {
                sprites[i].draw(graphics);
            }
        }

        for (int i = 0; i < 120; i++) {
            if (sprites[i].getCategory() == 5) {
                sprites[i].draw(graphics);
            }
        }

        // The matching unit of the group is drawn last, on top of the others
        if (bossActive) {
            switch (sprites[bossParts[0]].getType()) {
                case 13:
                    int noSmall = -1;
                    for (int i = 0; i < bossPartCount; i++) {
                        int variant = sprites[bossParts[i]].getVariant();
                        if (variant != 0
                                && variant != 1 && variant != 2
                                && variant != 3 && variant != 4) {
                            sprites[bossParts[i]].draw(graphics);
                        } else {
                            noSmall = i;
                        }
                    }
                    if (noSmall != -1) {
                        sprites[bossParts[noSmall]].draw(graphics);
                    }
                    break;
                case 14:
                    int noBig = -1;
                    for (int i = 0; i < bossPartCount; i++) {
                        int variant = sprites[bossParts[i]].getVariant();
                        if (variant != 6
                                && variant != 7 && variant != 8
                                && variant != 9 && variant != 10
                                && variant != 11 && variant != 12) {
                            sprites[bossParts[i]].draw(graphics);
                        } else {
                            noBig = i;
                        }
                    }
                    if (noBig != -1) {
                        sprites[bossParts[noBig]].draw(graphics);
                    }
                    break;
                case 15:
                    int noPoison = -1;
                    for (int i = 0; i < bossPartCount; i++) {
                        int variant = sprites[bossParts[i]].getVariant();
                        if (variant != 0
                                && variant != 1 && variant != 2) {
                            sprites[bossParts[i]].draw(graphics);
                        } else {
                            noPoison = i;
                        }
                    }
                    if (noPoison != -1) {
                        sprites[bossParts[noPoison]].draw(graphics);
                    }
                    break;
                // For type 16, units with variant above 15 are not drawn at all.
                case 16:
                    for (int i = 0; i < bossPartCount; i++) {
                        Unit bearItem = sprites[bossParts[i]];
                        if (bearItem.getVariant() <= 15) {
                            bearItem.draw(graphics);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        if ((boardMode == 0 || boardMode == 2)
                && !bossActive) {
            graphics.setClip(boardX,
                    topMargin, boardWidth, boardHeight);
            int spacing = backdropSprite.getFrameHeight(0);
            // The rope hangs from the top margin, 17 pixels per segment, less pendingShift. Tiles
            // are stacked upward from its end, and one extra tile covers the gap left by the loop;
            // the board clip hides any overshoot. For example, 3 segments and offset 5 with margin
            // 20 put the end at 66.
            int ropeEnd = topMargin + rowShifts * 17 - pendingShift;
            int tY;
            for (tY = 0; tY <= ropeEnd - topMargin; tY += spacing) {
                backdropSprite.drawFrame(graphics, 0, -1, 120,
                        ropeEnd - tY);
            }
            backdropSprite.drawFrame(graphics, 0, -1, 120,
                    ropeEnd - tY);
            backdropSprite.drawFrame(graphics, 1, -1, 120, ropeEnd);
        }

        if (Wheel.getAngle() != 0
                && turnPhase == 0 && busyCount == 0) {
            drawTargeting(graphics);
        }

        boolean flash = false;
        if (guideShots > 0) {
            flash = true;
        }
        if (showFullPath || Wheel.getAngle() != 0) {
            flash = true;
        }
        // The white ring around the target shows only while aiming, shooting or forced targeting,
        // when the selected unit's variant is 12 and a target exists.
        if (flash && sprites[selectedIndex].getVariant() == 12
                && cachedCell != -1) {
            int pX = sprites[cachedCell].getScreenX() - 10;
            int pY = sprites[cachedCell].getScreenY() - 10;
            graphics.setColor(16777215);
            graphics.drawArc(pX, pY, 21, 21, 0, 360);
        }

        graphics.setClip(0, 0, 240, 320);
        if (sprites[selectedIndex].getState() != 6) {
            drawSprite(graphics, selectedIndex);
        }
        if (secondUnit != -1
                && sprites[secondUnit].getState() != 6) {
            drawSprite(graphics, secondUnit);
        }
        graphics.setClip(0, 0, 240, 320);

        int numberHeight = numberFont.getLineHeight();
        int sX = wheel.getScreenX();
        int sY = this.hudY;

        if (boardMode != 2) {
            hudSprites.drawFrame(graphics, 3, -1, sX, sY);
        } else {
            hudSprites.drawFrame(graphics, 2, -1, sX, sY);
        }

        String scoreString = Integer.toString(score);
        int scoreWidth = numberFont.measureString(scoreString, 0,
                scoreString.length());
        // findCharInfo fills pointBuffer with the anchor point that HUD frame 3 stores for the
        // given id. Every HUD number is centred on such a point.
        hudSprites.findCharInfo(pointBuffer, 3, 21);
        numberFont.drawString(graphics, scoreString,
                sX + pointBuffer[0] - scoreWidth / 2,
                sY + pointBuffer[1] - (numberHeight / 2), 0);

        // A positive guideShots replaces the shot counter with the lock frame and count. With no
        // shots left, frame 4 is shown with no number.
        if (lobShots <= 0) {
            if (guideShots > 0) {
                hudSprites.drawFrame(graphics, 5, -1, sX, sY);
                String lockString = Integer.toString(guideShots);
                int lockWidth = textFont.measureString(lockString, 0,
                        lockString.length()) / 2;
                hudSprites.findCharInfo(pointBuffer, 3, 19);
                textFont.drawString(graphics, lockString,
                        sX + pointBuffer[0] - lockWidth,
                        sY + pointBuffer[1] - (numberHeight / 2), 0);
            } else {
                hudSprites.drawFrame(graphics, 4, -1, sX, sY);
            }
        } else {
            hudSprites.drawFrame(graphics, 6, -1, sX, sY);
            hudSprites.findCharInfo(pointBuffer, 3, 19);
            String shotString = Integer.toString(lobShots);
            int shotWidth = textFont.measureString(shotString, 0,
                    shotString.length()) / 2;
            textFont.drawString(graphics, shotString,
                    sX + pointBuffer[0] - shotWidth,
                    sY + pointBuffer[1] - (numberHeight / 2), 0);
        }

        if (deployIndex != -1) {
            hudSprites.findCharInfo(pointBuffer, 3, 24);
            // The held unit is moved to the HUD slot anchor each frame before it is drawn.
            sprites[deployIndex].setCell(sX +
                    pointBuffer[0], sY + pointBuffer[1]);
            sprites[deployIndex].draw(graphics);
        }

        if (boardMode != 2) {
            // Negative bonusPoints hides the bonus label.
            if (bonusPoints >= 0) {
                graphics.setClip(0, 0, 240, 320);
                String bonusString = "+" + Integer.toString(bonusPoints);
                int bonusWidth = numberFont.measureString(bonusString, 0,
                        bonusString.length()) / 2;
                hudSprites.findCharInfo(pointBuffer, 3, 22);
                numberFont.drawString(graphics, bonusString,
                        sX + pointBuffer[0] - bonusWidth,
                        sY + pointBuffer[1] - (numberHeight / 2), 0);
            }
        } else {
            if (!scrollFinished) {
                graphics.setClip(0, 0, 240, 320);
                // In board mode 2 the HUD shows the attempts left out of 3, anchored in frame 2,
                // not frame 3.
                String attemptString = Integer.toString(3 - shotsSinceRow);
                int attemptWidth = numberFont.measureString(attemptString, 0,
                        attemptString.length()) / 2;
                hudSprites.findCharInfo(pointBuffer, 2, 23);
                numberFont.drawString(graphics, attemptString,
                        sX + pointBuffer[0] - attemptWidth,
                        sY + pointBuffer[1] - (numberHeight / 2), 0);
            }
        }

        hudAnimation.draw(graphics, wheel.getScreenX(), wheel.getScreenY() + 15);
        for (int i = 0; i < 120; i++) {
            int state = sprites[i].getState();
            if (sprites[i].isActive() && state == 15) {
                sprites[i].draw(graphics);
            }
        }

        // Units in state 6 are drawn after the HUD, so they appear above it.
        if (sprites[selectedIndex].getState() == 6) {
            drawSprite(graphics, selectedIndex);
        }
        if (secondUnit != -1 && sprites[secondUnit].getState() == 6) {
            drawSprite(graphics, secondUnit);
        }

        wheel.paint(graphics);

        graphics.setClip(0, 0, 240, 320);
        if (bonusTextShown && bonusText != null) {
            titleFont.drawChars(graphics, bonusText, 0,
                    bonusText.length, messageX, messageY, 0);
        }

        if (messageCount != 0) {
            // The popup layout is chosen by layout. Type 0 is bare text centred near
            // mid-screen. Type 1 shows a caption, then the icon, then the wrapped text. Type 2
            // shows the text first and puts the icon last. Both boxed types are sized by
            // measureItem and are message.width+4 wide.
            switch (messageQueue[messageIndex].layout) {
                case 0:
                    {
                        TextBlock message = messageQueue[messageIndex];
                        int textY = 160
                                - this.textFont.getLineHeight() / 2;
                        drawLines(graphics, message.titleLines, 0,
                                message.titleLines.length, this.textFont,
                                120, textY, 0, Graphics.HCENTER);
                        break;
                    }
                case 1:
                    {
                        TextBlock message = messageQueue[messageIndex];
                        int gap = titleFont.getLineHeight() / 2;
                        int popupHeight = measureItem(message);
                        drawCenteredRect(graphics, 120, 160,
                                message.width + 4, popupHeight, Graphics.HCENTER | Graphics.VCENTER);
                        char[] caption = getText(85);
                        int lineY = 160
                                - popupHeight / 2 + 2;
                        this.textFont.drawChars(graphics, caption, 0, caption.length, 120,
                                lineY, Graphics.HCENTER);
                        lineY += this.textFont.getLineHeight() + gap;
                        if (message.font != null) {
                            message.font.drawFrame(graphics, message.iconFrame,
                                    -1, 120,
                                    lineY);
                            lineY += message.font.getFrameHeight(
                                    message.iconFrame)
                                    + gap;
                        }
                        if (message.titleLines != null) {
                            lineY += drawLines(graphics,
                                    message.titleLines, 0,
                                    message.titleLines.length, titleFont,
                                    120, lineY, 2, Graphics.HCENTER) + gap;
                        }
                        if (message.lines != null) {
                            drawLines(graphics, message.lines, 0,
                                    message.lines.length, this.textFont, 120,
                                    lineY, 2, Graphics.HCENTER);
                        }
                        break;
                    }
                case 2:
                    {
                        TextBlock message = messageQueue[messageIndex];
                        int gap = titleFont.getLineHeight() / 2;
                        int popupHeight = measureItem(message);
                        int lineY = 160
                                - popupHeight / 2 + 2;
                        drawCenteredRect(graphics, 120, 160,
                                message.width + 4, popupHeight, Graphics.HCENTER | Graphics.VCENTER);
                        if (message.titleLines != null) {
                            lineY += drawLines(graphics,
                                    message.titleLines, 0,
                                    message.titleLines.length, titleFont,
                                    120, lineY, 2, Graphics.HCENTER) + gap;
                        }
                        if (message.lines != null) {
                            lineY += drawLines(graphics, message.lines, 0,
                                    message.lines.length, this.textFont, 120,
                                    lineY, 2, Graphics.HCENTER) + gap;
                        }
                        if (message.font != null) {
                            int fontTop = lineY
                                    + message.font.getFrameHeight(message.iconFrame);
                            message.font.drawFrame(graphics, message.iconFrame,
                                    -1, 120, fontTop - message.font.getFrameHeight(message.iconFrame) / 2);
                        }
                        break;
                    }
                default:
                    break;
            }
        }

        // The sprite list is painted last, so it covers everything, including popups.
        particles.paint(graphics);
    }

    // Fills the cell and frame tables that describe the board layout for the current mode.
    private void buildLayout()
    {
        switch(boardMode)
        {
        case 0: // '\0'
        case 2: // '\002'
            // Modes 0 and 2 use only the first 11 slots, which hold row dangerDepth of an
            // 11-column grid: cell index = col + 11 * row.
            for(int col = 0; col < 11; col++)
                dangerCells[col] = col + 11 * dangerDepth;

            break;

        case 1: // '\001'
            for(int slot = 0; slot < dangerCells.length; slot++)
            {
                dangerCells[slot] = -1;
                dangerFrames[slot] = -1;
            }

            for(int col = 0; col < 11; col++)
                dangerCells[col] = col + 11 * dangerDepth;

            // In mode 1 the centre row 5 is drawn as two end caps at 60 - depth and 60 + depth,
            // where 60 is cell (5, 5), and then as paired rings above and below it.
            dangerCells[0] = 60 - dangerDepth;
            dangerFrames[0] = 6;
            dangerCells[1] = 60 + dangerDepth;
            int next = 2;
            dangerFrames[1] = 7;
            for(int ring = 1; ring <= dangerDepth; ring++)
            {
                // Each ring narrows the span by half a column per step. For depth 5 and ring 1,
                // the columns run from 1 to 10 on rows 6 and 4.
                int leftCol = (ring + 1) / 2 + (5 - dangerDepth);
                int rightCol = 5 + dangerDepth - ring / 2;
                int lowerRow = ring + 5;
                int upperRow = 5 - ring;
                // The outermost ring also fills the cells between its ends, with depth-1 cells on
                // both the lower and upper row, before placing its four corner brushes.
                if(ring == dangerDepth)
                {
                    for(int step = 0; step < dangerDepth - 1; step++)
                    {
                        dangerCells[next] = lowerRow * 11 + leftCol + step + 1;
                        dangerFrames[next] = 12;
                        int slot = next + 1;
                        next = slot + 1;
                        dangerCells[slot] = upperRow * 11 + leftCol + step + 1;
                        dangerFrames[slot] = 3;
                    }

                    dangerCells[next] = lowerRow * 11 + leftCol;
                    dangerFrames[next] = 10;
                    next++;
                    dangerCells[next] = lowerRow * 11 + rightCol;
                    dangerFrames[next] = 11;
                    next++;
                    dangerCells[next] = upperRow * 11 + leftCol;
                    dangerFrames[next] = 1;
                    int slot = next + 1;
                    next = slot + 1;
                    dangerCells[slot] = upperRow * 11 + rightCol;
                    dangerFrames[slot] = 2;
                } else
                {
                    dangerCells[next] = lowerRow * 11 + leftCol;
                    dangerFrames[next] = 8;
                    int second = next + 1;
                    dangerCells[second] = lowerRow * 11 + rightCol;
                    dangerFrames[second] = 9;
                    int third = second + 1;
                    dangerCells[third] = upperRow * 11 + leftCol;
                    dangerFrames[third] = 4;
                    int fourth = third + 1;
                    dangerCells[fourth] = upperRow * 11 + rightCol;
                    dangerFrames[fourth] = 5;
                    next = fourth + 1;
                }
            }

            break;
        }
    }

    private void setupLevel()
    {
        initTimers(10);
        startTimer(0);
        cellSize = fixedMultiply(fixedSquareRoot(3 << 12), 10 << 12);
        particles = new SpriteList();
        hitInfo = new int[4];
        shroudDone = false;
        shroudStep = 0;
        pendingResult = 0;
        claimed = new boolean[7];
        random = new Random();
        // The seed mixes the current time with the 48-bit LCG multiplier constant and is masked to
        // 48 bits, so it stays inside the range a 48-bit linear congruential generator uses.
        lcgSeed = (ScriptUtil.now() ^ 0x5deece66dL) & 0xffffffffffffL;
        if(cellPosition == null)
            cellPosition = new int[2];
        nearestCell = new int[2];
        spareCoords = new int[2];
        bulletTable = new int[2];
        bulletTable[0] = -1;
        bulletTable[1] = -1;
        scrollFinished = false;
        switch(lookupLevel(stage, 2))
        {
        case 0: // '\0'
            boardMode = 0;
            break;

        // Case 3 falls through into case 1: it marks the stage as having specials and then uses
        // board mode 1.
        case 3: // '\003'
            bossActive = true;

        case 1: // '\001'
            boardMode = 1;
            break;

        // Case 4 falls through into case 2 in the same way, setting specials and then board mode
        // 2.
        case 4: // '\004'
            bossActive = true;

        case 2: // '\002'
            boardMode = 2;
            break;
        }
        gridHeight = backdropSprite.getFrameHeight(1);
        beamTable = new int[4];
        hudSprites.findCharInfo(beamTable, 3, 18);
        int iconHeight = beamTable[3];
        // The width is clamped to the 240-pixel screen, so boardX works out to 0 here; for
        // example, 241 becomes 240 and (240 - 240) / 2 = 0.
        boardWidth = 241;
        if(boardWidth > 240)
            boardWidth = 240;
        boardX = (240 - boardWidth) / 2;
        boardHeight = 276;
        // With a 320-pixel screen, content that fits is centred vertically. For example,
        // gridHeight 20, boardHeight 276 and icon height 14 give 310, so topMargin is 5 and hudY
        // is 301. Otherwise the HUD is pinned to the bottom edge.
        int contentHeight = 0 + gridHeight + boardHeight + iconHeight;
        if(contentHeight <= 320)
        {
            topMargin = (320 - contentHeight) / 2;
            hudY = topMargin + gridHeight + boardHeight;
        } else
        {
            topMargin = 0;
            hudY = 320 - iconHeight;
        }
        boardY = topMargin;
        hudSprites.findCharInfo(beamTable, 3, 16);
        firstIconX = boardX + (boardWidth >> 1) + beamTable[0];
        hudSprites.findCharInfo(beamTable, 3, 17);
        secondIconX = boardX + (boardWidth >> 1) + beamTable[0];
        iconY = hudY + beamTable[1];
        hudTop = hudY - 16;
        gridCols = 11;
        gridRows = 16;
        resetGrid(gridCols, gridRows);
        bossParts = null;
        bossPartCount = 0;
        bossHitsLeft = 0;
        // This clears the bossActive value set by the stage switch above, so after this point
        // only the spawn loop can set it, when it finds a unit of attribute 1 equal to 3.
        bossActive = false;
        alerted = false;
        wheel = new Wheel(this);
        int wheelX = boardX + (boardWidth >> 1);
        int wheelY = boardY + 276;
        // If the wheel centre would come within 10 pixels of the bottom edge, it is moved up to 16
        // pixels above the edge.
        if(wheelY + 10 > 320)
            wheelY = 320 - 16;
        wheel.setCell(wheelX, wheelY);
        wheel.init();
        requestRefresh();
        pieceRandom = new Random();
        attackCount = -1;
        deployIndex = -1;
        chosenId = -1;
        ball = new Unit();
        Unit.setGame(this);
        ball.setRadius(10);
        ball.clearId(-1);
        lobShots = 0;
        guideShots = 0;
        beatCount = 0;
        bonusReady = false;
        matchedBubbles = new int[30];
        matchCount = 0;
        // The layout tables have 36 slots, with -1 marking an empty slot. buildLayout in mode 1
        // with depth 5 fills 2 + 4*4 + (4*2 + 4) = 30 slots, so these sizes must grow if the depth
        // does.
        dangerCells = new int[36];
        dangerFrames = new int[36];
        for(int slot = 0; slot < dangerCells.length; slot++)
        {
            dangerCells[slot] = -1;
            dangerFrames[slot] = -1;
        }

        if(boardMode != 2)
        {
            int attacks = lookupLevel(stage, 3);
            // A stage value of zero or less falls back to 2 attacks. Mode 2 has no attack limit,
            // which is shown by -1.
            if(attacks <= 0)
                attacks = 2;
            attackCount = attacks;
            shotsLeft = attacks;
        } else
        {
            attackCount = -1;
            shotsLeft = -1;
        }
        switch(boardMode)
        {
        case 0: // '\0'
        case 2: // '\002'
            dangerDepth = 13;
            break;

        case 1: // '\001'
            dangerDepth = 5;
            break;
        }
        // buildLayout reads dangerDepth and fills both tables, so it must run after the depth
        // switch and after the tables are allocated.
        buildLayout();
        if(backdropSprite != null)
            bonusOffset = backdropSprite.getFrameHeight(1);
        else
            bonusOffset = 2;
        switch(boardMode)
        {
        case 0: // '\0'
            rowShifts = 0;
            boardY += bonusOffset;
            break;

        case 1: // '\001'
            rowShifts = -1;
            break;

        case 2: // '\002'
            // In mode 2 the row shift count starts at 15 minus the stage value. A stage value above 15 makes
            // it negative, and -1 is also used for mode 1.
            rowShifts = 15 - lookupLevel(stage, 4);
            break;
        }
        bounceTable = new int[9];
        cellPosition = new int[2];
        sprites = new Unit[120];
        for(int slot = 0; slot < sprites.length; slot++)
        {
            sprites[slot] = new Unit();
            Unit.setGame(this);
            sprites[slot].deactivate(false);
        }

        switch(boardMode)
        {
        case 0: // '\0'
        case 2: // '\002'
            beatTable = new int[11];
            activeList = new int[16];
            activeCount = 0;
            for(int col = 0; col < 11; col++)
                beatTable[col] = col;

            break;

        case 1: // '\001'
            beatTable = new int[10];
            activeList = new int[10];
            activeCount = 0;
            beatTable[0] = 60;
            // beatTable[0] is assigned twice; the other nine entries stay 0.
            beatTable[0] = 60;
            break;
        }
        bossParts = null;
        bossPartCount = 0;
        assistUnits = new int[5];
        assistCount = 0;
        // Spawn one unit per level entry; entries on the same cell as the previous one
        // only retarget that unit, and linked entries are chained to the previous unit.
        int lastRow = -1;
        int entry = 0;
        int unit = -1;
        int lastCol = -1;
        int pairB = -1;
        int lifeCount = 0;
        int pairA = -1;
        int entryCount = getObjectCount();
        int pairFound = 0;
        // This loop walks the level entries in order. Because previous holds the unit from the
        // last iteration, an entry on the same cell as the last spawned unit only retargets that
        // unit. This does not apply to category 5.
        do
        {
            int previous = unit;
            if(entry >= entryCount)
                break;
            int unitType = lookupEntry(entry, 0);
            int unitState = lookupEntry(entry, 1);
            int cellX = lookupEntry(entry, 2);
            int cellY = lookupEntry(entry, 3);
            int category = lookupType(unitType, 1);
            if(unitType == 11)
                lifeCount++;
            // A negative cellY skips the entry but keeps previous, so a following linked entry
            // still chains to the last real unit.
            if(cellY >= 0)
            {
                if(unitState < 0)
                    unitState = 0;
                if(cellX == lastCol && cellY == lastRow && category != 5)
                {
                    unit = previous;
                    sprites[previous].setTarget(unitType, unitState);
                } else
                {
                    getCellPosition(cellX, cellY, cellPosition);
                    unit = spawnUnit(unitType, cellPosition[0], cellPosition[1], 0);
                    sprites[unit].setVariant(unitState);
                    sprites[unit].resetAnimation();
                    sprites[unit].setFrame(cellX, cellY);
                    sprites[unit].setTarget(-1, -1);
                    if(lookupType(unitType, 1) == 3)
                    {
                        // There is room for 10 special units and 5 assist units, with no bounds
                        // check. A level with more of either would overflow these arrays.
                        if(bossParts == null)
                            bossParts = new int[10];
                        bossActive = true;
                        bossParts[bossPartCount] = unit;
                        bossPartCount++;
                        addActive(unit);
                    }
                    if(category == 2)
                    {
                        assistUnits[assistCount] = unit;
                        assistCount++;
                    }
                    if(category != 2 && category != 5)
                        setGridCell(cellX, cellY, unit);
                    if(isAnchorCell(cellX, cellY))
                        addActive(unit);
                    incOccupancy(unitType);
                    if(lookupType(unitType, 7) != 1)
                    {
                        if(lookupType(unitType, 7) == 2)
                        {
                            pairFound = 1;
                            pairB = unit;
                        }
                    } else
                    {
                        pairFound = 1;
                        pairA = unit;
                    }
                    // Category 5 units are linked to the unit before them in both directions and
                    // are taken off the grid. If the first spawned entry is category 5, previous
                    // is -1 and indexing fails.
                    if(category == 5)
                    {
                        sprites[unit].setLinkedId(previous);
                        lastRow = cellY;
                        sprites[previous].setLinkedId(unit);
                        sprites[unit].setFrame(-1, -1);
                        addActive(unit);
                        sprites[unit].shake(3);
                        lastCol = cellX;
                    } else
                    {
                        sprites[unit].setLinkedId(-1);
                        lastRow = cellY;
                        lastCol = cellX;
                    }
                }
            } else
            {
                unit = previous;
            }
            entry++;
        } while(true);
        if(bossActive)
            bossHitsLeft = lookupType(sprites[bossParts[0]].getType(), 4);
        // pairA and pairB both stay -1 unless entries of attribute 7 equal to 1 and 2 are both
        // present. If only one of them appears, indexing with -1 throws.
        if(pairFound != 0)
        {
            sprites[pairA].pairId = pairB;
            sprites[pairB].pairId = pairA;
        }
        for(int slot = 0; slot < assistCount; slot++)
            sprites[assistUnits[slot]].openPortal();

        lives = lifeCount;
        if(lives > 0)
            hasLives = true;
        else
            hasLives = false;
        // acquireSlot and beginTurn run only after every unit has spawned, because they depend
        // on the full grid.
        selectedIndex = acquireSlot();
        beginTurn();
        if(boardMode == 1)
        {
            // In mode 1 the spin is centred on the unit at grid cell (5, 5), which must be
            // occupied by then; otherwise getCell's result indexes sprites directly.
            GameObject centre = sprites[getCell(5, 5)];
            spinPivot = new int[3];
            spinPivot[0] = centre.getPosX();
            spinPivot[1] = centre.getPosY();
            spinPivot[2] = 0;
            rotated = new int[3];
            spinFrames = 0;
            spinDirection = 1;
            spinStep = 0;
        }
        setTurnPhase(0);
        cursorRow = 0;
        scrollRow = 1;
        // The static instance is published here, before recalcTotal and the innerWidth computation
        // that reads instance.boardWidth.
        instance = this;
        recalcTotal();
        achievementLog = new int[15];
        achievementCount = 0;
        matchedThisTurn = false;
        bonusActive = false;
        score = 0;
        chainScore = 0;
        bucketCount = 0;
        gems = 0;
        curveIndex = 0;
        chain = 0;
        dropCount = 0;
        cellIndex = 0;
        shotPoints = 0;
        banIndex = 0;
        arcIndex = 0;
        stars = 0;
        popCount = 0;
        bonus = 0;
        bonusTotal = 0;
        gridWidth = 0;
        comboTotal = 0;
        badgeIndex = 0;
        chainIndex = 0;
        comboCount = 0;
        starTotal = 0;
        cursorState = 0;
        bellCount = 0;
        cycleCount = 0;
        axisIndex = 0;
        bigBonus = 0;
        bankIndex = 0;
        bevelIndex = 0;
        popScore = 0;
        dropScore = 0;
        droppedCount = 0;
        breakCount = 0;
        extraPoints = 0;
        recordStage = stage;
        // The record gap is coins minus the best score for this stage, so stage must index within
        // bestScores.
        recordGap = coins - bestScores[recordStage];
        anchorIndex = 0;
        maxRows = dangerDepth;
        bonusTextShown = false;
        bonusText = null;
        messageIndex = 0;
        messageCount = 0;
        messageQueue = new TextBlock[10];
        messageStarted = false;
        for(int slot = 0; slot < messageQueue.length; slot++)
            messageQueue[slot] = new TextBlock();

        // The inner text width is the board width minus a 4-pixel border and 20 pixels of padding,
        // for example 240 - 24 = 216.
        innerWidth = instance.boardWidth - 4 - 20;
        mergeAdjacent();
    }

    private synchronized void updateFrame(int step) {
        if (loadTasks != null) {
            if (loadStep < loadTasks.length) {
                // runs queued loading tasks for up to 100 ms per frame
                long started = ScriptUtil.now();
                do {
                    // Every task works on the shared instance, not on this, so the tasks behave
                    // the same whichever canvas drives the loop.
                    GameCanvas canvas = instance;
                    int task = loadTasks[loadStep];
                    switch (task) {
                        case 0:
                            loadStringTable(0, "/text_.utf8");
                            break;
                        case 1:
                            new Random();
                            canvas.setSoundEnabled(false);
                            canvas.addItem("#3000");
                            canvas.addItem("#6736");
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
                            editKey = -1;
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
                                GameCanvas.sounds = new AudioClip[clipCount];
                                clipVolume = new int[clipCount];
                                soundRepeats = new int[clipCount];
                                for (int clip = 0; clip < clipCount; clip++) {
                                    clipVolume[clip] = 5;
                                    soundRepeats[clip] = 1;
                                }
                                for (int entry = 0; entry < sounds.length; entry += 2) {
                                    // A clip whose path is empty, or whose sound is turned off,
                                    // stays null in GameCanvas.sounds. Code that plays clips has to allow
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
                                            GameCanvas.sounds[clip] = new AudioClip(format, path);
                                        } catch (IllegalArgumentException | NullPointerException | IOException ex) {
                                            // a clip that cannot be loaded stays silent
                                        }
                                    }
                                }
                                break;
                            }
                        case 3:
                            loadStringTable(1, "/text_.utf8");
                            break;
                        case 4:
                            // -1 means no setting has been stored, and then the main menu is not
                            // prepared here.
                            if (currentLocale != -1) {
                                initTimers(1);
                                loadMenuGraph("/MainMenuGraph.twe");
                            }
                            break;
                        case 6:
                            loadStringTable(2, "/text_.utf8");
                            break;
                        case 8:
                            {
                                canvas.saveGame(-1);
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
                                byte[] record = loadRecord("a");
                                if (record != null) {
                                    ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                                    DataInputStream in = new DataInputStream(bytes);
                                    try {
                                        // When isUpgraded() says so, the record is opened and
                                        // closed but none of its fields are taken.
                                        if (!canvas.isUpgraded()) {
                                            canvas.playerName = in.readUTF().toCharArray();
                                            int nameCount = in.readInt();
                                            canvas.highScoreNames = new char[nameCount][];
                                            canvas.setHighScores(new int[nameCount]);
                                            for (int entry = 0; entry < nameCount; entry++) {
                                                canvas.highScoreNames[entry] = in.readUTF().toCharArray();
                                                canvas.highScores[entry] = in.readInt();
                                            }
                                            canvas.audioNames = in.readUTF().toCharArray();
                                            canvas.audioIndex = in.readInt();
                                            canvas.playerRank = in.readInt();
                                            canvas.stage = in.readInt();
                                            // A stored level of 45 starts the player again from
                                            // level 0.
                                            if (canvas.stage == 45) {
                                                canvas.stage = 0;
                                            }
                                            canvas.maxLevel = in.readInt();
                                            canvas.lastStage = in.readInt();
                                            // The number of flags and counters read depends on the
                                            // current array lengths, not on anything stored in the
                                            // record. A record written with other lengths
                                            // therefore misreads every field that follows.
                                            for (int entry = 0; entry < canvas.hintsSeen.length; entry++) {
                                                canvas.hintsSeen[entry] = in.readBoolean();
                                            }
                                            for (int entry = 0; entry < canvas.bestScores.length; entry++) {
                                                canvas.bestScores[entry] = in.readInt();
                                            }
                                            for (int entry = 0; entry < canvas.achievements.length; entry++) {
                                                canvas.achievements[entry] = in.readBoolean();
                                            }
                                            canvas.achievementCounter = in.readInt();
                                            canvas.introSeen = in.readBoolean();
                                        }
                                    } catch (Exception ignored) {
                                        canvas.resetProgress();
                                    } finally {
                                        try {
                                            in.close();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                } else {
                                    canvas.resetProgress();
                                }
                                // This is set even when no record exists or reading stopped
                                // partway.
                                canvas.loaded = true;
                                break;
                            }
                        case 11:
                            {
                                byte[] record = loadRecord("b");
                                if (record != null) {
                                    ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                                    DataInputStream in = new DataInputStream(bytes);
                                    try {
                                        canvas.setSoundEnabled(in.readBoolean());
                                        canvas.tutorialEnabled = in.readBoolean();
                                        // The fields of record "b" are read in order: sound,
                                        // tutorial, then the saved setting. A failure keeps the
                                        // earlier ones.
                                        currentLocale = in.readInt();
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
                                    // characters, and language n fills localeSuffix[2n] and [2n+1].
                                    short codeLength = in.readShort();
                                    languageNames = new char[codeLength / 2][];
                                    localeSuffix = new char[codeLength];
                                    for (int language = 0; language < languageNames.length; language++) {
                                        languageNames[language] = in.readUTF().toCharArray();
                                        // Only the first two characters of each code string are
                                        // kept. A code shorter than two characters throws, which
                                        // ends the list at that language.
                                        System.arraycopy(in.readUTF().toCharArray(), 0, localeSuffix, language << 1, 2);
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
                            FrameFont.registerFont(new int[]{72}, "/menufont");
                            FrameFont.registerFont(new int[]{73}, "/DIGITS");
                            FrameFont.registerFont(new int[]{74}, "/skfont");
                            FrameFont.registerFont(new int[]{40}, "/smallfont");
                            // Menu and title text share the font loaded under id 72.
                            canvas.menuFont = new FrameFont(72, false);
                            canvas.titleFont = new FrameFont(72, false);
                            canvas.softKeyFontSheet = new FrameFont(74, false);
                            canvas.numberFont = new FrameFont(73, false);
                            canvas.textFont = new FrameFont(40, false);
                            break;
                        case 14:
                            canvas.splashImage = loadImage("/iplay.png");
                            canvas.loadMenuAssets();
                            break;
                        case 15:
                            if (!canvas.hasLanguageChoice()) {
                                currentLocale = 0;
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
                                        typeTable[1] = columns;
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
                                    // compared with stage elsewhere as a level count.
                                    if (levelTable == null) {
                                        int cell = 0;
                                        int rows = in.readByte() + 127;
                                        byte columns = in.readByte();
                                        levelTable = new byte[rows * columns + 2];
                                        levelTable[0] = (byte) rows;
                                        levelTable[1] = columns;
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
                                canvas.addItem("#7973");
                                canvas.addItem("#7971");
                                canvas.addItem("#9466");
                                canvas.addItem("#9400");
                                canvas.addItem("#7972");
                                canvas.addItem("#7978");
                                canvas.addItem("#7976");
                                canvas.addItem("#7974");
                                canvas.addItem("#7977");
                                canvas.addItem("#7267");
                                canvas.addItem("#6679");
                                for (int entry = 0; entry < 9; entry++) {
                                    canvas.addItem(new StringBuffer().append("#7268").append(entry).toString());
                                }
                                // 31 sheets. The index here is the same index used by
                                // spritesNeeded and by the sheet property of a type.
                                objectSprites = new FrameFont[31];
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
                                        objectSprites[sheet] = FrameFont.loadFont(layoutPath, imagePaths, null);
                                        System.gc();
                                    }
                                }
                                gameSprite = FrameFont.loadSpriteFont("/reticule.uspac", "/reticule.png,/reticuleshadows.png", null, 0, null);
                                backgroundSprite = FrameFont.loadSpriteFont("/dangerzone.uspac", "/dangerzone.png,/dangerzonehexagon.png", null, 0, null);
                                backdropSprite = FrameFont.loadSpriteFont("/divebar.uspac", "/divebar.png", null, 0, null);
                                hudSprites = FrameFont.loadSpriteFont("/hud.uspac", "/hud.png", null, 0, null);
                                hudAnimation = new Animation(hudSprites, 0, true);
                                shroudSprites = FrameFont.loadSpriteFont("/shroud.uspac", "/shroud.png", null, 0, null);
                                scrollArrows = FrameFont.loadSpriteFont("/arrows.uspac", "/arrows.png", null, 0, null);
                                // The ribbon sheet survives reloads and is loaded only once.
                                if (ribbonSprites == null) {
                                    ribbonSprites = FrameFont.loadSpriteFont("/ribbon.uspac", "/ribbon.png", null, 0, null);
                                }
                                frameSprite = FrameFont.loadSpriteFont("/bubble.uspac", "/bubble.png", null, 0, null);
                                SpriteList.sheet = null;
                                SpriteList.sheet = FrameFont.loadSpriteFont("/particles.uspac", "/particles.png", null, 0, null);
                                break;
                            }
                        case 19:
                            initTimers(10);
                            break;
                        case 20:
                            {
                                int level = canvas.stage;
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
                                    levelData[1] = columns;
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
                                int objects = getObjectCount();
                                for (int entry = 0; entry < objects; entry++) {
                                    int type = lookupEntry(entry, 0);
                                    int sheet = lookupType(type, 2);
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
                                if (canvas.stage != 0) {
                                    // Each story page names, as its first element, the sprite
                                    // sheet it shows, so those sheets must be loaded with the
                                    // level.
                                    if (levelStories[canvas.stage] != null) {
                                        if (levelStories[canvas.stage].length > 0) {
                                            for (int page = 0; page < levelStories[canvas.stage].length; page++) {
                                                canvas.spritesNeeded[levelStories[canvas.stage][page][0]] = true;
                                            }
                                        }
                                    }
                                }
                                canvas.registerType(9);
                                canvas.spritesNeeded[9] = true;
                                // The sheet of type 11 is always loaded, because any shot can turn
                                // into colour 11 through the shroud.
                                int sheet = lookupType(11, 2);
                                canvas.spritesNeeded[sheet] = true;
                                break;
                            }
                        // Task numbers with no case of their own end here. A number that none of
                        // the inner switches handles does nothing and is simply stepped past.
                        default:
                            switch (task) {
                                case 6:
                                    {
                                        loadStringTable(2, "/text_.utf8");
                                        String title = new String(getText(131188));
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
                                            canvas.introPicture = renderSpriteToImage(introSprites, 0);
                                            introSprites = null;
                                            System.gc();
                                        }
                                        canvas.splashPicture = new Sprite(loadImage("/splash.png"));
                                        System.gc();
                                        String version = GameMidlet.instance.getAppProperty("MIDlet-Version");
                                        if (version == null) {
                                            version = "?.?.?";
                                        }
                                        canvas.versionText = version.toCharArray();
                                        String vendor = GameMidlet.instance.getAppProperty("MIDlet-Vendor");
                                        if (vendor == null) {
                                            vendor = "??";
                                        }
                                        canvas.vendorText = vendor.toCharArray();
                                        String name = GameMidlet.instance.getAppProperty("MIDlet-Name");
                                        if (name == null) {
                                            name = "??";
                                        }
                                        canvas.nameText = name.toCharArray();
                                        FrameFont softKeys = canvas.softKeyFontSheet;
                                        instance = canvas;
                                        softKeyFont = softKeys;
                                        softKeyHeight = softKeys.getLineHeight();
                                        barLayout = 1;
                                        initSoftKeys();
                                        // A continue inside this do-while goes to the loop
                                        // condition, so loadStep still advances past this task
                                        // just as a break would.
                                        continue;
                                    }
                                case 22:
                                    canvas.loadMenuAssets();
                                    canvas.introPicture = renderSpriteToImage(introSprites, 0);
                                    introSprites = null;
                                    System.gc();
                                    continue;
                                default:
                                    continue;
                            }
                    }
                } while (++loadStep < loadTasks.length && ScriptUtil.now() - started < 100);
            } else {
                loadTasks = null;
            }
        }
        // Music starts more than 500 ms after a resume, and only if the menu is showing and not the
        // title or notice frame. The request is cleared either way, so a missed start is not
        // retried.
        if (musicDelayStart != -1 && ScriptUtil.now() - musicDelayStart > 500) {
            if (getState() == 4 && phase != 3 && phase != 2) {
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
                if (getLoadProgress() == -4096) {
                    setState(4);
                    return;
                }
                break;
            case 3:
                if (getLoadProgress() == -4096) {
                    setState(4);
                    return;
                }
                break;
            case 4:
            case 6:
                if (activeShortTable != null) {
                    boolean keepGoing = true;
                    if (focusNode != -1) {
                        // Key handlers return false to consume input. Once one does, no later key
                        // is handled this frame, so the order of these checks sets priority:
                        // digits first, then the fire key, then directions, then soft keys.
                        for (int key = 0; keepGoing && key <= 9; key++) {
                            if (instance.isKeyPressed(key)) {
                                keepGoing = handleMenuKey(key);
                            }
                        }
                        if (keepGoing && instance.isKeyPressed(10)) {
                            keepGoing = handleMenuKey(10);
                        }
                        if (keepGoing && instance.isKeyPressed(11)) {
                            keepGoing = handleMenuKey(11);
                        }
                        if (keepGoing && instance.isAnyKeyPressed(KEYS_FIRE)) {
                            keepGoing = handleMenuKey(16);
                        }
                        if (keepGoing && instance.isAnyKeyPressed(KEYS_LEFT)) {
                            keepGoing = handleMenuKey(12);
                        }
                        if (keepGoing && instance.isAnyKeyPressed(KEYS_RIGHT)) {
                            keepGoing = handleMenuKey(14);
                        }
                        if (keepGoing && instance.isAnyKeyPressed(KEYS_UP)) {
                            keepGoing = handleMenuKey(13);
                        }
                        if (keepGoing && instance.isAnyKeyPressed(KEYS_DOWN)) {
                            keepGoing = handleMenuKey(15);
                        }
                        if (keepGoing && instance.isKeyPressed(21)) {
                            keepGoing = handleSoftKey(0);
                        }
                        if (keepGoing && instance.isKeyPressed(20)) {
                            keepGoing = handleSoftKey(2);
                        }
                        // Key 19 first acts as the right soft key, and only if that does not
                        // consume it is it passed to the menu as key 17.
                        if (keepGoing && instance.isKeyPressed(19)) {
                            keepGoing = handleSoftKey(2);
                            if (keepGoing) {
                                keepGoing = handleMenuKey(17);
                            }
                        }
                        if (keepGoing && instance.isKeyPressed(22)) {
                            handleSoftKey(2);
                        }
                    }
                }
                if (activeShortTable != null) {
                    updateNode(activeShortTable, 0);
                }
                updateSoftKeys();
                return;
            case 7:
                switch (playState) {
                    case 0:
                        setupLevel();
                        // The story runs only outside practice, with stories enabled, and when
                        // this level has one. The first ever run of level 0 shows page 7 first.
                        if (this.stage < levelStories.length && levelStories[this.stage] != null && !quickPlay && showStory) {
                            if (!introSeen && this.stage == 0) {
                                setPlayState(7);
                                return;
                            }
                            setPlayState(1);
                            return;
                        }
                        if (tutorialEnabled) {
                            showLevelTip(this.stage);
                        }
                        setPlayState(2);
                        return;
                    case 1:
                        {
                            if (isKeyPressed(21) || isAnyKeyPressed(KEYS_FIRE)) {
                                // Levels 0 and 45 page through the intro, counted by
                                // introPageCount. Other levels page through their own story
                                // entries, where element 1 of each page is its text id.
                                if (this.stage != 0 && this.stage != 45) {
                                    if (this.currentPage < levelStories[this.stage].length - 1) {
                                        this.currentPage++;
                                        // On the last page the soft keys change to a single left
                                        // label.
                                        if (this.currentPage == levelStories[this.stage].length - 1) {
                                            leftSoftKey = getText(7);
                                            rightSoftKey = null;
                                            updateSoftKeys();
                                        }
                                        textWidth = 169;
                                        char[] page = getText(levelStories[this.stage][this.currentPage][1]);
                                        storyLines = wrapText(textFont, page, textWidth);
                                    } else {
                                        this.currentPage = 0;
                                        if (tutorialEnabled) {
                                            showLevelTip(this.stage);
                                        }
                                        setPlayState(2);
                                    }
                                } else if (this.currentPage >= introPageCount) {
                                    this.currentPage = 0;
                                    if (this.stage != 0) {
                                        int level;
                                        // Any level at or beyond the level count in levelTable[0]
                                        // wraps to 0.
                                        if (this.stage < levelTable[0]) {
                                            level = this.stage;
                                        } else {
                                            level = 0;
                                        }
                                        this.stage = level;
                                        setState(2);
                                    } else {
                                        if (tutorialEnabled) {
                                            showLevelTip(this.stage);
                                        }
                                        setPlayState(2);
                                    }
                                } else {
                                    this.currentPage++;
                                    if (this.currentPage == introPageCount) {
                                        leftSoftKey = getText(7);
                                        rightSoftKey = null;
                                        updateSoftKeys();
                                    }
                                }
                            }
                            if (!isKeyPressed(22) && !isKeyPressed(20)) {
                                if (isKeyPressed(19)) {
                                    setState(2);
                                    if (!quickPlay) {
                                        exitToMenu = true;
                                        return;
                                    }
                                }
                                break;
                            }
                            int lastPage;
                            if (this.stage != 0 && this.stage != 45) {
                                lastPage = levelStories[this.stage].length - 1;
                            } else {
                                lastPage = introPageCount;
                            }
                            // Skipping from a page other than the last goes straight to play. At
                            // level 45 it leaves the level instead.
                            if (this.currentPage != lastPage) {
                                this.currentPage = 0;
                                if (this.stage != 45) {
                                    if (tutorialEnabled) {
                                        showLevelTip(this.stage);
                                    }
                                    setPlayState(2);
                                    return;
                                }
                                int level;
                                if (this.stage >= levelTable[0]) {
                                    level = 0;
                                } else {
                                    level = this.stage;
                                }
                                this.stage = level;
                                setState(2);
                                if (!quickPlay) {
                                    exitToMenu = true;
                                    return;
                                }
                            }
                            break;
                        }
                    case 2:
                        // A back or menu key press, or command state 2, opens the pause menu.
                        // Phase 6 keeps play running even then.
                        if (!isKeyPressed(22) && !isKeyPressed(20) && !isKeyPressed(19) && consumePending() != 2 || turnPhase == 6) {
                            if (this.particles != null) {
                                // velocities are slowed towards zero but never reversed
                                SpriteList system = this.particles;
                                for (int p = 0; p < 100; p++) {
                                    // Particle data uses element 9 as remaining life and 10 as
                                    // start delay. Elements 3 to 5 are velocity, 6 to 8
                                    // acceleration, and 0 to 2 position. Elements 12 to 15 are the
                                    // frame, the frame timer, the frame length and the frame
                                    // count.
                                    if (system.rows[p][9] > 0) {
                                        if (system.rows[p][10] <= 0) {
                                            int signX;
                                            if (system.rows[p][3] != 0) {
                                                if (system.rows[p][3] > 0) {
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
                                            system.rows[p][3] += system.rows[p][6];
                                            if (signX != 0) {
                                                int newSignX;
                                                if (system.rows[p][3] <= 0) {
                                                    newSignX = -1;
                                                } else {
                                                    newSignX = 1;
                                                }
                                                if (signX != newSignX) {
                                                    system.rows[p][3] = 0;
                                                }
                                            } else {
                                                system.rows[p][3] = 0;
                                            }
                                            int signY;
                                            if (system.rows[p][4] != 0) {
                                                if (system.rows[p][4] <= 0) {
                                                    signY = -1;
                                                } else {
                                                    signY = 1;
                                                }
                                            } else {
                                                signY = 0;
                                            }
                                            system.rows[p][4] += system.rows[p][7];
                                            if (signY != 0) {
                                                int newSignY;
                                                if (system.rows[p][4] <= 0) {
                                                    newSignY = -1;
                                                } else {
                                                    newSignY = 1;
                                                }
                                                if (signY != newSignY) {
                                                    system.rows[p][4] = 0;
                                                }
                                            } else {
                                                system.rows[p][4] = 0;
                                            }
                                            int signZ;
                                            if (system.rows[p][5] != 0) {
                                                if (system.rows[p][5] <= 0) {
                                                    signZ = -1;
                                                } else {
                                                    signZ = 1;
                                                }
                                            } else {
                                                signZ = 0;
                                            }
                                            system.rows[p][5] += system.rows[p][8];
                                            if (signZ != 0) {
                                                int newSignZ;
                                                if (system.rows[p][5] <= 0) {
                                                    newSignZ = -1;
                                                } else {
                                                    newSignZ = 1;
                                                }
                                                if (signZ != newSignZ) {
                                                    system.rows[p][5] = 0;
                                                }
                                            } else {
                                                system.rows[p][5] = 0;
                                            }
                                            // Acceleration is then added a second time without the
                                            // clamp, so a velocity zeroed above can pick up the
                                            // acceleration's sign.
                                            system.rows[p][3] += system.rows[p][6];
                                            system.rows[p][4] += system.rows[p][7];
                                            system.rows[p][5] += system.rows[p][8];
                                            system.rows[p][0] += system.rows[p][3];
                                            system.rows[p][1] += system.rows[p][4];
                                            system.rows[p][2] += system.rows[p][5];
                                            // The animation stops on its last frame instead of
                                            // looping. For example, with 4 frames it stops at
                                            // frame 3.
                                            if (system.rows[p][15] > 0 && system.rows[p][12] < system.rows[p][15] - 1) {
                                                system.rows[p][13]++;
                                                if (system.rows[p][13] >= system.rows[p][14]) {
                                                    system.rows[p][13] = 0;
                                                    system.rows[p][12]++;
                                                }
                                            }
                                            system.rows[p][9]--;
                                        } else {
                                            system.rows[p][10]--;
                                        }
                                    }
                                }
                            }
                            if (bonusTextShown && getElapsed(3) > 1000) {
                                bonusTextShown = false;
                                bonusText = null;
                            }
                            boolean hintConsumed;
                            // While hints are queued, type 1 and type 2 hints take all input. Type
                            // 0 hints only pass control on to the next hint.
                            if (!hintsClear()) {
                                if (!messageStarted) {
                                    advanceSequence();
                                }
                                switch (messageQueue[messageIndex].layout) {
                                    case 0:
                                        if (getElapsed(2) > 1000) {
                                            // Hint ids start at 7 in claimed, so id 7 clears
                                            // slot 0.
                                            claimed[messageQueue[messageIndex].iconFrame - 7] = false;
                                            hintConsumed = advanceSequence();
                                            break;
                                        }
                                        hintConsumed = false;
                                        break;
                                    case 1:
                                        if (getElapsed(5) > 500) {
                                            if (markerSide == 0) {
                                                // The marker alternates between two positions every
                                                // 500 ms until 3 s have passed or the left soft key
                                                // is pressed.
                                                spawnParticles(0, 0, 60, 80);
                                                markerSide = 1;
                                            } else {
                                                spawnParticles(0, 1, 180, 80);
                                                markerSide = 0;
                                            }
                                            startTimer(5);
                                        }
                                        if (getElapsed(2) > 3000 || isKeyPressed(21)) {
                                            advanceSequence();
                                        }
                                        hintConsumed = true;
                                        break;
                                    case 2:
                                        if (isKeyPressed(21)) {
                                            if (turnPhase != 98) {
                                                // Phase 98 is the tutorial walk-through, whose hints
                                                // are not recorded as seen.
                                                hintsSeen[messageQueue[messageIndex].maxWidth] = true;
                                            }
                                            advanceSequence();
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
                                if (isAnyKeyDown(KEYS_RIGHT)) {
                                    wheel.turnRight();
                                    startTimer(1);
                                    requestRefresh();
                                }
                                if (isAnyKeyDown(KEYS_LEFT)) {
                                    wheel.turnLeft();
                                    startTimer(1);
                                    requestRefresh();
                                }
                                // Raising or lowering the aim works only while lob shots remain.
                                if (isAnyKeyDown(KEYS_UP) && lobShots > 0) {
                                    wheel.tiltDown();
                                    startTimer(1);
                                    requestRefresh();
                                }
                                if (isAnyKeyDown(KEYS_DOWN) && lobShots > 0) {
                                    wheel.tiltUp();
                                    startTimer(1);
                                    requestRefresh();
                                }
                                if (Wheel.turning) {
                                    if (hudAnimation != null) {
                                        if (hudAnimation.getMode() == 1) {
                                            hudAnimation.advance(50);
                                        } else {
                                            hudAnimation.play(0, 1, 0, true);
                                        }
                                    }
                                } else if (hudAnimation != null && hudAnimation.getMode() != -1) {
                                    hudAnimation.play(0, -1, 0, true);
                                }
                                // A shot may be fired only while waiting for input and when no
                                // bubble is still animating.
                                if (turnPhase == 0 && isAnyKeyPressed(KEYS_FIRE) && busyCount == 0) {
                                    // A locked target flies the bubble to a fixed point, phase 2.
                                    // Otherwise it is launched at speed 30 along the aim angle,
                                    // phase 1. The vertical speed is negated so that angle 0 goes
                                    // up the screen.
                                    if (Wheel.getAngle() != 0) {
                                        sprites[selectedIndex].setCell(wheel.getScreenX(), wheel.getScreenY());
                                        sprites[selectedIndex].launch(Wheel.outX, Wheel.outY, Wheel.outZ, Wheel.gravity);
                                        sprites[selectedIndex].setAction(8);
                                        setTurnPhase(2);
                                        shotX = Wheel.outX;
                                        shotY = Wheel.outY;
                                        shotZ = Wheel.outZ;
                                    } else {
                                        int angle = Wheel.getTilt();
                                        int velocityX = 30 * fixedSin(angle);
                                        int velocityY = -(30 * fixedCos(angle));
                                        sprites[selectedIndex].setVelocity(velocityX, velocityY);
                                        sprites[selectedIndex].setAction(1);
                                        shotX = velocityX;
                                        shotY = velocityY;
                                        shotZ = 0;
                                        setTurnPhase(1);
                                    }
                                    int shooter = selectedIndex;
                                    int shotColour = sprites[selectedIndex].getType();
                                    Unit.portalJumps = 0;
                                    wheel.startDrop();
                                    // The shot is followed by the next shooter straight away only
                                    // while shots of the allowance are left (shotsLeft) or the
                                    // mode is 2. Colour 12 never is. Otherwise advancing waits
                                    // until the turn ends.
                                    if (shotsLeft == 0 && boardMode != 2 || shotColour == 12) {
                                        autoAdvance = true;
                                    } else {
                                        autoAdvance = false;
                                        advanceShooter();
                                        this.nextShooter = selectedIndex;
                                        // advanceShooter changes selectedIndex, so the next shooter
                                        // is remembered and the fired bubble is restored as
                                        // active.
                                        selectedIndex = shooter;
                                    }
                                    Unit shot = sprites[selectedIndex];
                                    if (shot.getType() == 11) {
                                        bonusActive = true;
                                    }
                                    // does any landed cell touch a plain bubble or a type 9 object?
                                    int cell = 0;
                                    boolean touching;
                                    search: while (true) {
                                        // landedCells ends at the first -1 or at the array's end.
                                        // Each entry is row*11 + column, so 25 is column 3, row 2.
                                        if (cell >= dangerCells.length || dangerCells[cell] == -1) {
                                            touching = false;
                                            break;
                                        }
                                        int column = dangerCells[cell] % 11;
                                        int row = dangerCells[cell] / 11;
                                        for (int side = 0; side < 6; side++) {
                                            neighbourTable = neighbourCell(column, row, side, neighbourTable);
                                            if (neighbourTable[0] != -1 && neighbourTable[1] != -1) {
                                                int found = getCell(neighbourTable[0], neighbourTable[1]);
                                                if (found != -1 && (sprites[found].getCategory() == 0 || sprites[found].getType() == 9)) {
                                                    touching = true;
                                                    break search;
                                                }
                                            }
                                        }
                                        cell++;
                                    }
                                    touchingTarget = touching;
                                    if (shot.getType() == 1 && !quickPlay) {
                                        achievementCounter++;
                                    }
                                    // Achievement 9 fires once, after 100 shots of type 1 outside
                                    // practice, and adds 3000 points.
                                    if (achievementCounter >= 100 && !achievements[9] && !quickPlay) {
                                        addMessage(getText(47), getText(79), ribbonSprites, 0, 1, -1);
                                        achievements[9] = true;
                                        score += 3000;
                                        achievementLog[achievementCount] = 9;
                                        achievementCount++;
                                    }
                                    if (guideShots > 0) {
                                        guideShots--;
                                    }
                                    if (lobShots > 0) {
                                        lobShots--;
                                    }
                                    // When lob shots run out the aim tilt is reset. This also
                                    // applies when none were given.
                                    if (lobShots == 0) {
                                        wheel.resetAngle(0);
                                    }
                                    requestRefresh();
                                    hasFired = true;
                                }
                                switch (turnPhase) {
                                    case 0:
                                        if (!hintShown && !hasFired && getElapsed(1) > 3000 && bulletTable[0] != -1 && bulletTable[1] != -1) {
                                            propagate(bulletTable[0], bulletTable[1], 2);
                                            hintShown = true;
                                            hintBlinkOn = false;
                                            startTimer(4);
                                        }
                                        if (hintShown) {
                                            if (!hintBlinkOn && getElapsed(4) > 3000) {
                                                for (int idx = 0; idx < sprites.length; idx++) {
                                                    if (sprites[idx].marked) {
                                                        sprites[idx].highlighted = true;
                                                    }
                                                }
                                                hintBlinkOn = true;
                                                startTimer(4);
                                            }
                                            if (hintBlinkOn && getElapsed(4) > 3000) {
                                                for (int idx = 0; idx < sprites.length; idx++) {
                                                    if (sprites[idx].marked) {
                                                        sprites[idx].highlighted = false;
                                                    }
                                                }
                                                hintBlinkOn = false;
                                                startTimer(4);
                                            }
                                        }
                                        break;
                                    case 1:
                                        {
                                            int status = sprites[selectedIndex].getState();
                                            // Statuses 1 and 8 mean the shot is still moving. Any
                                            // other status ends the flight.
                                            if (status != 1 && status != 8) {
                                                if (!landingHandled && sprites[selectedIndex].getState() == 3) {
                                                    handleLanding(sprites[selectedIndex]);
                                                }
                                                if (!resolveMatches()) {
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
                                            int status = sprites[selectedIndex].getState();
                                            if (status != 1 && status != 8 && status != 16 && status != 10 && status != 17 && status != 12) {
                                                if (!landingHandled && sprites[selectedIndex].getState() == 3) {
                                                    handleLanding(sprites[selectedIndex]);
                                                }
                                                // A locked shot that stopped without anchoring, and
                                                // not in status 3, is dropped straight down at 30 in
                                                // fixed point. It then finishes as a free shot in
                                                // phase 1.
                                                if (sprites[selectedIndex].isActive() && !sprites[selectedIndex].hasFlag(2) && status != 3) {
                                                    removeActive(selectedIndex);
                                                    sprites[selectedIndex].setVelocity(0, 30 << 12);
                                                    sprites[selectedIndex].setAction(1);
                                                    sprites[selectedIndex].setFlag(64);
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
                                                        if (sprites[matchedBubbles[idx]].getState() == 4) {
                                                            sprites[matchedBubbles[idx]].setAction(motion);
                                                        }
                                                        if (popped) {
                                                            collect(matchedBubbles[idx]);
                                                        }
                                                    }
                                                    if (matchCount >= 3) {
                                                        chain++;
                                                        clearCount++;
                                                        curveIndex = 0;
                                                        matchedThisTurn = true;
                                                        if (chain >= 2) {
                                                            // The chain bonus starts at the second consecutive
                                                            // clear: 300 for chain 2, 400 for chain 3, and 100
                                                            // more for each further clear.
                                                            chainScore += 300 + (chain - 2) * 100;
                                                            shotPoints += 300 + (chain - 2) * 100;
                                                            if (chain == 2) {
                                                                cellIndex++;
                                                            }
                                                        }
                                                        // Pops score triangularly. For example, 4 popped
                                                        // give 4*5/2 = 10, times 75 = 750. Dropped bubbles
                                                        // use 50, so 3 dropped give 6*50 = 300.
                                                        shotPoints += (poppedCount * (poppedCount + 1) >> 1) * 75;
                                                        popScore += (poppedCount * (poppedCount + 1) >> 1) * 75;
                                                        shotPoints += (droppedCount * (droppedCount + 1) >> 1) * 50;
                                                        dropScore += (droppedCount * (droppedCount + 1) >> 1) * 50;
                                                        shotPoints += this.bucketCount * 100;
                                                        specialScore += this.bucketCount * 100;
                                                        checkBonusAchievements();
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
                                        syncSprites();
                                        // Falling bubbles and win checks are settled in phase 4.
                                        // Phase 3 only checks for a win early when nothing is
                                        // falling.
                                        if (!updateSprites()) {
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
                                                    switch (boardMode) {
                                                        case 0:
                                                            // When the next shooter was already prepared at
                                                            // firing, it becomes active only if it is still
                                                            // alive.
                                                            if (!autoAdvance) {
                                                                if (this.nextShooter != -1) {
                                                                    if (sprites[this.nextShooter].isActive()) {
                                                                        selectedIndex = this.nextShooter;
                                                                    }
                                                                }
                                                            } else {
                                                                advanced = advanceShooter();
                                                            }
                                                            if (advanced) {
                                                                refreshGrid();
                                                                advanceTurn();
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
                                                                if (sprites[selectedIndex].getState() == 6) {
                                                                    spin = false;
                                                                } else {
                                                                    spin = true;
                                                                }
                                                                if (spin) {
                                                                    if (!autoAdvance) {
                                                                        if (this.nextShooter != -1) {
                                                                            if (sprites[this.nextShooter].isActive()) {
                                                                                selectedIndex = this.nextShooter;
                                                                            }
                                                                        }
                                                                    } else {
                                                                        advanced = advanceShooter();
                                                                    }
                                                                    if (advanced) {
                                                                        advanceTurn();
                                                                    }
                                                                    if (bossActive && sprites[bossParts[0]].getType() == 14) {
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
                                                                // Mode 2 adds a new row every third shot.
                                                                if (shotsSinceRow < 3) {
                                                                    scrolled = false;
                                                                    setTurnPhase(11);
                                                                } else {
                                                                    // Rows can be added only while scrollRow is within
                                                                    // the level's height minus the 15 visible rows.
                                                                    // After that scrollRow becomes -1 and scrolling
                                                                    // stops.
                                                                    if (scrollRow >= 0 && scrollRow <= lookupLevel(this.stage, 4) - 15) {
                                                                        boolean parity;
                                                                        if (!bonusReady) {
                                                                            parity = true;
                                                                        } else {
                                                                            parity = false;
                                                                        }
                                                                        bonusReady = parity;
                                                                        rowBuffer = new int[11];
                                                                        spawnBuffer = new int[16];
                                                                        spawnBufferCount = 0;
                                                                        for (int column = 0; column < 11; column++) {
                                                                            rowBuffer[column] = column;
                                                                        }
                                                                        resetGrid(gridCols, gridRows);
                                                                        activeCount = 0;
                                                                        // move every settled bubble one row down
                                                                        for (int idx = 0; idx < sprites.length; idx++) {
                                                                            Unit bubble = sprites[idx];
                                                                            // Settled bubbles of categories 0, 1, 3 and 4 move
                                                                            // down one row. Category 3 is moved but not entered
                                                                            // in the grid, and its linked partner follows with
                                                                            // no cell.
                                                                            if ((bubble.getCategory() == 0 || bubble.getCategory() == 1 || bubble.getCategory() == 4
                                                                                    || bubble.getCategory() == 3) && bubble.getState() == 0) {
                                                                                int column = bubble.getFrameCol();
                                                                                int row = bubble.getFrameRow() + 1;
                                                                                getCellPosition(column, row, cellPosition);
                                                                                if (bubble.getLinkedId() != -1) {
                                                                                    sprites[bubble.getLinkedId()].setCell(cellPosition[0], cellPosition[1]);
                                                                                    sprites[bubble.getLinkedId()].setFrame(-1, -1);
                                                                                }
                                                                                bubble.setCell(cellPosition[0], cellPosition[1]);
                                                                                bubble.setFrame(column, row);
                                                                                if (bubble.getCategory() != 3) {
                                                                                    setGridCell(column, row, idx);
                                                                                }
                                                                            }
                                                                        }
                                                                        // spawn the level's objects of the new top row
                                                                        int previous = 0;
                                                                        // Level objects are tagged with negative row ids, so
                                                                        // scroll step n spawns the objects whose row is -n.
                                                                        int rowId = -scrollRow;
                                                                        int objects = getObjectCount();
                                                                        for (int idx = 0; idx < objects; idx++) {
                                                                            int type = lookupEntry(idx, 0);
                                                                            int variant = lookupEntry(idx, 1);
                                                                            int column = lookupEntry(idx, 2);
                                                                            if (lookupEntry(idx, 3) == rowId) {
                                                                                getCellPosition(column, 0, cellPosition);
                                                                                int spawned = spawnUnit(type, cellPosition[0], cellPosition[1], 0);
                                                                                sprites[spawned].setVariant(variant);
                                                                                sprites[spawned].resetAnimation();
                                                                                sprites[spawned].setFrame(column, 0);
                                                                                // Category 5 objects are not placed. Each is linked
                                                                                // both ways to the object spawned just before it in
                                                                                // this row, and it is fixed with no cell.
                                                                                if (sprites[spawned].getCategory() != 5) {
                                                                                    if (lookupType(type, 1) != 3) {
                                                                                        setGridCell(column, 0, spawned);
                                                                                    }
                                                                                    if (isAnchorCell(column, 0)) {
                                                                                        addActive(spawned);
                                                                                    }
                                                                                    // Type property 1 equal to 3 marks a boss part. Up
                                                                                    // to 10 parts are recorded, and all are fixed in
                                                                                    // place.
                                                                                    if (lookupType(type, 1) == 3) {
                                                                                        if (bossParts == null) {
                                                                                            bossParts = new int[10];
                                                                                        }
                                                                                        bossActive = true;
                                                                                        bossParts[bossPartCount] = spawned;
                                                                                        bossPartCount++;
                                                                                        addActive(spawned);
                                                                                    }
                                                                                } else {
                                                                                    sprites[spawned].setLinkedId(previous);
                                                                                    sprites[previous].setLinkedId(spawned);
                                                                                    sprites[spawned].setFrame(-1, -1);
                                                                                    addActive(spawned);
                                                                                    sprites[spawned].shake(3);
                                                                                }
                                                                                previous = spawned;
                                                                                incOccupancy(type);
                                                                            }
                                                                        }
                                                                        if (bossActive) {
                                                                            this.bossHitsLeft = lookupType(sprites[bossParts[0]].getType(), 4);
                                                                        }
                                                                        shotsSinceRow = 0;
                                                                        mergeAdjacent();
                                                                        syncSprites();
                                                                        // fill the gap in the top row beside each second-row bubble
                                                                        for (int idx = 0; idx < 120; idx++) {
                                                                            // This loop checks the first 120 slots, so bubbles
                                                                            // must hold at least 120 entries.
                                                                            Unit piece = sprites[idx];
                                                                            if (piece.getState() == 0 && piece.isActive() && !piece.hasFlag(2)
                                                                                    && piece.getFrameRow() == 1) {
                                                                                neighbourCell(piece.getFrameCol(), 1, 1, neighbourTable);
                                                                                int firstColumn = neighbourTable[0];
                                                                                neighbourCell(piece.getFrameCol(), 1, 2, neighbourTable);
                                                                                int secondColumn = neighbourTable[0];
                                                                                int gap = 1;
                                                                                // Starting from a second-row bubble's two upper
                                                                                // neighbours, the loop widens by one column each
                                                                                // pass. It fills the empty top-row run on whichever
                                                                                // side first meets an occupied cell. A run that
                                                                                // meets nothing within 11 columns is left empty.
                                                                                while (gap < 11) {
                                                                                    if (getCell(firstColumn - gap, 0) == -1) {
                                                                                        if (getCell(secondColumn + gap, 0) == -1) {
                                                                                            gap++;
                                                                                            continue;
                                                                                        }
                                                                                        for (int column = secondColumn; column < secondColumn + gap; column++) {
                                                                                            int spawned = spawnUnit(piece.getType(), 0, 0, 0);
                                                                                            sprites[spawned].setFrame(column, 0);
                                                                                            sprites[spawned].setCell(getCellX(column, 0), getRowY(0));
                                                                                            setGridCell(column, 0, spawned);
                                                                                            if (!isQueued(spawned)) {
                                                                                                addActive(spawned);
                                                                                            }
                                                                                        }
                                                                                        break;
                                                                                    }
                                                                                    for (int column = firstColumn - gap + 1; column <= firstColumn; column++) {
                                                                                        int spawned = spawnUnit(piece.getType(), 0, 0, 0);
                                                                                        sprites[spawned].setFrame(column, 0);
                                                                                        sprites[spawned].setCell(getCellX(column, 0), getRowY(0));
                                                                                        setGridCell(column, 0, spawned);
                                                                                        if (!isQueued(spawned)) {
                                                                                            addActive(spawned);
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
                                                                    syncSprites();
                                                                    if (updateSprites()) {
                                                                        setTurnPhase(4);
                                                                    }
                                                                    shotsSinceRow = 0;
                                                                    if (!bossActive || rowShifts != 0) {
                                                                        refreshGrid();
                                                                        advanceTurn();
                                                                    }
                                                                    scrolled = true;
                                                                    setTurnPhase(10);
                                                                }
                                                                if (!autoAdvance) {
                                                                    if (this.nextShooter != -1) {
                                                                        if (sprites[this.nextShooter].isActive()) {
                                                                            selectedIndex = this.nextShooter;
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
                                                int pick = randomBelow(shroudQueue.size() - 1);
                                                Unit covered = (Unit) shroudQueue.elementAt(pick);
                                                shroudQueue.removeElementAt(pick);
                                                covered.setType(11);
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
                                            for (int idx = 0; idx < sprites.length; idx++) {
                                                Unit piece = sprites[idx];
                                                if (piece.isActive() && lookupType(piece.getType(), 1) == 0) {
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
                                                int angle = fixedDivide(spinDirection * 12867, 15 << 12);
                                                for (int idx = 0; idx < sprites.length; idx++) {
                                                    if (sprites[idx].isActive() && sprites[idx].getState() == 0 && sprites[idx].getCategory() != 2
                                                            && sprites[idx].getCategory() != 3) {
                                                        this.rotated[0] = sprites[idx].getPosX();
                                                        this.rotated[1] = sprites[idx].getPosY();
                                                        this.rotated[2] = 0;
                                                        this.rotated[0] -= spinPivot[0];
                                                        this.rotated[1] -= spinPivot[1];
                                                        int sine = fixedSin(angle);
                                                        int cosine = fixedCos(angle);
                                                        int rotatedX = fixedMultiply(this.rotated[0], cosine) - fixedMultiply(this.rotated[1], sine);
                                                        this.rotated[1] = fixedMultiply(this.rotated[0], sine) + fixedMultiply(this.rotated[1], cosine);
                                                        this.rotated[0] = rotatedX;
                                                        this.rotated[0] += spinPivot[0];
                                                        this.rotated[1] += spinPivot[1];
                                                        sprites[idx].setPosition(this.rotated[0], this.rotated[1]);
                                                    }
                                                }
                                                spinFrames++;
                                                break;
                                            }
                                            spinFrames = 0;
                                            mergeAdjacent();
                                            setTurnPhase(11);
                                            break;
                                        }
                                        pendingResult = 5;
                                        setTurnPhase(11);
                                        break;
                                    case 9:
                                        pendingShift--;
                                        if (pendingShift <= 0) {
                                            pendingShift = 0;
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
                                        pendingShift--;
                                        if (pendingShift <= 0) {
                                            pendingShift = 0;
                                            if (!isLevelLost()) {
                                                setTurnPhase(11);
                                                if (scrollRow >= 0 && scrollRow <= lookupLevel(this.stage, 4) - 15 || !bossActive) {
                                                    break;
                                                }
                                                if (tutorialEnabled && !hintsSeen[23]) {
                                                    addMessage(getText(131243), getText(131215), null, -1, 2, 23);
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
                                            if (!resolveMatches()) {
                                                // Result 6 is a win and result 5 a loss. Either one
                                                // waits until every hint is dismissed before going
                                                // to phase 6 or 5.
                                                if (pendingResult != 6) {
                                                    if (pendingResult != 5) {
                                                        landingHandled = false;
                                                        Unit shooter = sprites[selectedIndex];
                                                        // Special types and types 9, 11 and 12 keep their
                                                        // colour when the next shot is prepared.
                                                        if (!Unit.isSpecial(shooter.getType()) && hasPending() && shooter.getType() != 9 && shooter.getType() != 11
                                                                && shooter.getType() != 12) {
                                                            shooter.setType(choosePieceType());
                                                        }
                                                        int linked = deployIndex;
                                                        if (linked != -1) {
                                                            Unit partner = sprites[linked];
                                                            if (!Unit.isSpecial(partner.getType()) && hasPending() && partner.getType() != 9 && partner.getType() != 11
                                                                    && partner.getType() != 12) {
                                                                partner.setType(choosePieceType());
                                                            }
                                                        }
                                                        Unit.portalJumps = 0;
                                                        requestRefresh();
                                                        Unit.exitId = -1;
                                                        refreshSprites();
                                                        setTurnPhase(0);
                                                        break;
                                                    }
                                                    if (bonusTextShown) {
                                                        bonusTextShown = false;
                                                    }
                                                    if (hintsClear()) {
                                                        setTurnPhase(5);
                                                    }
                                                    break;
                                                }
                                                if (bonusTextShown) {
                                                    bonusTextShown = false;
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
                                                        addMessage(getText(tutorialPages[tutorialPage][0]), getText(tutorialPages[tutorialPage][1]), null, -1, 2, -1);
                                                        break;
                                                    }
                                                    addMessage(getText(tutorialPages[tutorialPage][0]), null, null, 9, 0, -1);
                                                    break;
                                                }
                                                addMessage(getText(tutorialPages[tutorialPage][0]), getText(tutorialPages[tutorialPage][1]), ribbonSprites, 0, 1, -1);
                                                break;
                                            }
                                            setTurnPhase(0);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                wheel.update();
                                if (Wheel.getAngle() == 0) {
                                    updateTrajectory(wheel.getPosX(), wheel.getPosY());
                                } else {
                                    vertexCount = 0;
                                    pathDirty = true;
                                }
                                // The active bubble is ticked last, after the others, so this
                                // frame's busy count includes its state from before its own tick.
                                busyCount = 0;
                                for (int idx = 0; idx < sprites.length; idx++) {
                                    if (idx != selectedIndex) {
                                        sprites[idx].tick(50);
                                    }
                                    if (idx != selectedIndex && sprites[idx].isIdle() == false) {
                                        busyCount++;
                                    }
                                }
                                if (sprites[selectedIndex].isIdle() == false) {
                                    busyCount++;
                                }
                                sprites[selectedIndex].tick(50);
                                return;
                            }
                            break;
                        }
                        pushAction(6);
                        return;
                    case 3:
                        if (!isKeyPressed(21) && !isAnyKeyPressed(KEYS_FIRE) && !matchPendingTarget(0)) {
                            if (!isKeyPressed(22) && !isKeyPressed(20) && !isKeyPressed(19)) {
                                break;
                            }
                            stopAllClips();
                            // From level 45 onward, only key 19 leaves, and the other keys do
                            // nothing.
                            if (this.stage >= 45) {
                                if (isKeyPressed(19)) {
                                    if (!quickPlay) {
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
                            if (quickPlay) {
                                exitToSelect = true;
                                setState(2);
                                return;
                            }
                            setState(2);
                            if (!quickPlay) {
                                exitToMenu = true;
                                return;
                            }
                            break;
                        }
                        setPlayState(5);
                        return;
                    case 4:
                        if (!isKeyPressed(21) && !isAnyKeyPressed(KEYS_FIRE)) {
                            if (!isKeyPressed(22) && !isKeyPressed(20) && !isKeyPressed(19) && !matchPendingTarget(2)) {
                                break;
                            }
                            stopAllClips();
                            if (!quickPlay) {
                                setState(2);
                                if (!quickPlay) {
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
                        if (isKeyPressed(21) || isAnyKeyPressed(KEYS_FIRE) || isKeyPressed(19) || consumePending() == 0) {
                            if (!quickPlay) {
                                if (this.stage == 45) {
                                    if (isKeyPressed(19)) {
                                        setState(2);
                                    } else {
                                        setPlayState(1);
                                    }
                                } else {
                                    setState(2);
                                    if (!quickPlay) {
                                        exitToMenu = true;
                                    }
                                }
                            } else {
                                exitToSelect = true;
                                setState(2);
                            }
                        }
                        if (scrollable) {
                            if (!isAnyKeyPressed(KEYS_UP)) {
                                if (isAnyKeyPressed(KEYS_DOWN) && scrollOffset + visibleRows < entryLines) {
                                    scrollOffset++;
                                    currentLine++;
                                    // The line position moves to the next page when the current
                                    // one is null or used up. The last page is never left, even
                                    // past its end.
                                    if (rowTexts[firstGroup] == null || currentLine >= rowTexts[firstGroup].length && firstGroup < rowTexts.length - 1) {
                                        currentLine = 0;
                                        firstGroup++;
                                        return;
                                    }
                                }
                            } else if (scrollOffset > 0) {
                                scrollOffset--;
                                currentLine--;
                                if (currentLine < 0 && firstGroup > 0) {
                                    firstGroup--;
                                    if (rowTexts[firstGroup] != null) {
                                        currentLine = rowTexts[firstGroup].length - 1;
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
                if (getLoadProgress() == -4096) {
                    // When the transition ends, play starts unless another screen is waiting. In
                    // that case the pause menu opens on item 29.
                    if (!consumeFlag()) {
                        setState(7);
                        return;
                    }
                    pushAction(6);
                    setCurrentNode(29);
                    return;
                }
                break;
            case 10:
                if (getLoadProgress() == -4096) {
                    setState(4);
                    return;
                }
                break;
            case 11:
                if (getLoadProgress() == -4096) {
                    setState(12);
                    return;
                }
                break;
            default:
                break;
        }
    }
    public static boolean hintsClear() {
        return messageCount == 0;
    }

    public final void resetTextInput() {
        editState = -1;
        editKey = -1;
        charPos = 0;
        editBlinkTimer = 0;
    }

    private static boolean isSoundDisabled(int clip) {
        return false;
    }

    public static RuntimeException rethrow(Throwable e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        return new RuntimeException(e.toString());
    }

    // One vertex of the aim path: x, y and the hit kind; vertexCount counts the vertices.
    private static void addVertex(int x, int y, int kind) {
        int i = vertexCount * 3;
        pathPoints[i] = (short) x;
        pathPoints[i + 1] = (short) y;
        pathPoints[i + 2] = (short) kind;
        vertexCount++;
    }

    private void clearCodes() {
        logBuffer = null;
    }

    public final boolean hasIntro() {
        return introSprites != null;
    }

    // A new shooter is loaded: the guide is traced again for it and the idle-hint clock restarts.
    private void beginTurn() {
        requestRefresh();
        startTimer(1);
    }

}
