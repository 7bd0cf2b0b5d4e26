package unnamed;

import com.samsung.util.AudioClip;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

   volatile boolean running;
   volatile int mode2;
   public static final char[][] textTable;
   public static final int[] colorTable;
   public static final int[] buttonIdsLeft;
   public static final int[] buttonIdsRight;
   private static FrameFont menuFontSprite;
   private static short[] activeShortTable;
   private static int layoutX;
   private static byte[] dataBuffer;
   private static AudioClip[] sounds;
   private static Vector commands;
   private static boolean dirty;
   private static char[] textBuffer;
   private static boolean dirty2;
   private static GameCanvas instance3;
   private static boolean paused3;
   private static char[][] altLabels;
   private static TextBlock[] itemArray;
   private static boolean active;
   private static char[][] menuLabels;
   private static FrameFont bannerLayer;
   private static char[][] helpText;
   private static char[] nameBuffer;
   private static short[] dataBuffer2;
   private static int currentClip;
   private static int[] registry;
   private static int counter;
   private static int phase;
   private static int cursorX2;
   private static int cursorY2;
   private static int charPos;
   private static int blinkTimer3;
   private static int currentLocale = -1;
   public static long[] elapsedTimes;
   public static FrameFont[] screens;
   static byte[] saveBuffer;
   protected int maxLevel;
   protected int combo;
   private char[][] labelRows;
   private char[][] helpLines;
   private char[][] infoRows;
   private long lastFrameTime;
   private int busy3;
   private Vector items;
   private int leftMargin;
   private int bonus;
   private int bucketCount;
   private Sprite dialog;
   private int mode;
   private int currentState;
   private char[] iconNames;
   private boolean bubbleActive;
   private boolean dirty3;
   private int beatCount;
   private int buttonIndex;
   private int cooldown;
   public int cursorY;
   public long lapTime;
   public byte[] audioData;
   public char[] audioNames;
   public int stage;
   int chosenId;
   byte[] keyData;
   boolean aimFlag;
   Object keyLock;
   byte[] bitTable;

   public static void finishScript() {
      if(activeShortTable != null) {
         setCurrentNode(-1);
         // phase and activeShortTable are cleared before any exit actions run, so a nested call
         // sees no active script and returns at once.
         int oldPhase = phase;
         short[] table = activeShortTable;
         phase = 0;
         activeShortTable = null;
         GameCanvas canvas = instance3;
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
               writeRef(table, 63, (Sprite)null);
            }
            break;
         default:
            break;
         }
      }
   }

   private static void startScript(int newPhase, short[] table) {
      int previousCount = instance3.bucketCount;
      if(newPhase == 1 || newPhase == 3) {
         // Phases 1 and 3 restart timer 0 before the layout is measured.
         resetTimer(0);
      }

      activeShortTable = table;
      phase = newPhase;
      walkTree(table, 0);
      counter = -1;
      // The tree is laid out against 240 by 320 before a node gets focus, because setCurrentNode
      // reads the item positions.
      measureNode(table, 0, 240, 320, 320);
      GameCanvas canvas = instance3;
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
         // The search starts at node 121 and selects the entry for combo - 1.
         node = ScriptUtil.findNode(table, 121, canvas.combo - 1, 1, 3);
         canvas.bubbleActive = false;
         break;
      default:
         node = ScriptUtil.findFirstNode(table, 3);
         break;
      }

      setCurrentNode(node);
   }

   public final void resumeGame2() {
      // mode2 codes: 0 running, 1 pause requested, 2 paused and waiting, 3 resumed before the
      // pause took effect. A resume during 1 becomes 3 so the loop never waits.
      synchronized(this.keyData) {
         if(this.mode2 != 1) {
            if(this.mode2 != 3) {
               this.mode2 = 0;
               this.keyData.notifyAll();
            }
         } else {
            this.mode2 = 3;
         }
      }
   }

   public final void pauseGame() {
      synchronized(this.keyData) {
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

         if(this.running && this.mode2 != 2) {
            this.mode2 = 1;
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
               char[][] lines = this.helpLines;
               char[] text;
               if(this.helpLines[0] == null) {
                  text = "N/A".toCharArray();
               } else {
                  text = null;
               }

               lines[0] = text;
            } else if(this.cooldown == 2) {
               char[][] lines = this.helpLines;
               char[] text;
               if(this.helpLines[2] == null) {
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
            System.arraycopy(this.bitTable, 0, this.audioData, 0, 23);
            for(int key = 0; key < 23; ++key) {
               if(this.bitTable[key] != 7 && this.bitTable[key] != 3) {
                  if(this.bitTable[key] != 0) {
                     this.bitTable[key] |= 4;
                  }
               } else {
                  this.bitTable[key] = 0;
               }
            }
         }

         this.tick(50);
         this.repaint();
         this.serviceRepaints();
         ++this.buttonIndex;
         boolean firstWait;
         synchronized(this.keyData) {
            ++frames;
            // The wait happens here, after a frame, so the thread blocks between frames. Timers
            // are then moved forward by the time spent paused before play resumes.
            if(this.mode2 == 1) {
               this.updateKeys();
               this.mode2 = 2;
               this.updateState();

               try {
                  this.keyData.wait();
               } catch (Exception ignored) {
               }

               this.advanceTimers(this.lapTime, ScriptUtil.now() - this.lapTime);
               this.lapTime = -1L;
               this.resumeClip();
            } else if(this.mode2 == 3) {
               this.updateKeys();
               this.updateState();
               this.advanceTimers(this.lapTime, ScriptUtil.now() - this.lapTime);
               this.lapTime = -1L;
               this.resumeClip();
               this.mode2 = 0;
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
               char[][] lines = this.helpLines;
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
      this.updateAll();
      this.saveSettings(-1);
      this.saveGame(-1);
      if(GameMidlet.instance != null) {
         ((MIDlet)GameMidlet.instance).notifyDestroyed();
      }
   }

   public final void handleScriptEvent(short[] table, int node) {
      short action = table[node + 1];
      // Actions 19 and -1 fall to setSlot(8) at the end.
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
               this.combo = this.stage;
               this.dirty3 = true;
               this.setSlot(8);
               return;
            }
            break;
         case 2:
            this.mode = table[node + 8];
            loadFrame(9);
            break;
         case 8:
            this.setPauseFlag(counter == 184);
            finishScript();
            return;
         case 24:
            loadFrame(10);
            return;
         case 25:
         case 27:
            if(this.iconNames.length != 0) {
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
            this.setPauseFlag(!this.hasFlag(1));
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
            this.aimFlag = !this.aimFlag;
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
                  this.setSlot(9);
                  return;
               }
               break;
            }

            currentLocale = action - 154;
            this.saveSettings(-1);
            this.setSlot(10);
            return;
         }
         return;
      }

      this.setSlot(8);
   }

   private static boolean runScriptOps(int side) {
      boolean proceed = true;
      short[] table = activeShortTable;
      int node = counter;

      do {
         // Each node stores one op per side at offset 19 + side. Op 0 follows node + 7, -3 ends,
         // -1 runs the node's action, and any other value loads that frame.
         short op = table[node + (side + 19)];
         switch(op) {
         case -5:
            if(applySpriteResize(table, counter, 1)) {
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
            checkScriptCondition(16);
            break;
         case -1:
            proceed = false;
            GameCanvas canvas = instance3;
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
               checkScriptCondition(16);
            } else if(action == 16 || action == 115 || action == 8) {
               canvas.exitMenu(false);
            } else if(action == 104) {
               canvas.exitMenu(false);
            } else if(action == 73) {
               canvas.prepareFrame();
               loadFrame(4);
            } else if(action == -37) {
               loadFrame(11);
            } else if(action == 107) {
               loadFrame(21);
               canvas.reset();
               canvas.saveGame(-1);
            } else if(action == 131) {
               canvas.popAction(false);
               canvas.setSlot(2);
            } else if(action == 128) {
               if(canvas.busy3 == 6) {
                  canvas.stepIndex(false);
               }

               canvas.popAction(false);
               canvas.setSlot(7);
               canvas.dirty3 = false;
            } else if(action == 2) {
               canvas.mode = table[node + 8];
               loadFrame(9);
            } else if(action == 1) {
               short level = table[node + 8];
               if(level <= canvas.maxLevel) {
                  canvas.stage = level;
                  canvas.combo = canvas.stage;
                  canvas.dirty3 = true;
                  canvas.setSlot(8);
               }
            } else if(action == 112) {
               // The strings are compared by reference, so only the exact array from
               // getFrameChars(10) counts as a match.
               if(label == getFrameChars(10)) {
                  canvas.iconNames = readString(table, node);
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

   public static boolean checkScriptCondition(int key) {
      short[] table = activeShortTable;
      int previous = -1;
      int next = counter;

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
                     if(ScriptUtil.needsScroll(table, node)) {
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
                              } while(!ScriptUtil.isSelectable(table, slot));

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
                              } while(!ScriptUtil.isSelectable(table, slot));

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
      int oldNode = counter;
      // When focus leaves a text-input node (type 25), its cursor state is cleared. The frame is
      // redrawn only if it was in the blinking state 3.
      if(oldNode != -1 && ScriptUtil.isOfType(table, oldNode, 25)) {
         int oldInputState = cursorX2;
         cursorX2 = -1;
         if(oldInputState == 3) {
            updateSpriteFrame(table, oldNode);
         }
      }

      if(cursorX2 == -1 && node != -1 && ScriptUtil.isOfType(table, node, 25)) {
         cursorY2 = -1;
         // A new text-input node starts in the blinking insert state 3 only if its text is shorter
         // than the limit at node + 32; a full field starts in state 0.
         if(readString(table, node).length < table[node + 32]) {
            cursorX2 = 3;
            blinkTimer3 = 500;
            updateSpriteFrame(table, node);
         } else {
            cursorX2 = 0;
         }
      }

      GameCanvas canvas = instance3;
      short[] current = activeShortTable;
      int count = canvas.bucketCount;
      if(node != -1) {
         ScriptUtil.setFirstVisible(current, node, 0);
      }

      // This reads current[node + 1] even when node is -1, and then gets index 0.
      switch(current[node + 1]) {
      case 1:
         if(current[node + 8] > canvas.maxLevel) {
            ScriptUtil.setContent(current, node, null, 0);
            loadTitleText();
         }
         break;
      default:
         break;
      }

      counter = node;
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
            if(ScriptUtil.needsScroll(nodes, child)) {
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
      // A value of 1 at node + 30 selects menuLabels as the per-key character lists; any other
      // value selects altLabels.
      if(table[node + 30] == 1) {
         keyChars = menuLabels;
      } else {
         keyChars = altLabels;
      }

      if(key != 10) {
         if(key != 17) {
            if(key >= 0 && key <= 11) {
               // A repeat only cycles while state 1 is active, which is set after a key whose list
               // has more than one character.
               if(cursorY2 == key && cursorX2 == 1) {
                  // same key again: cycle the last character
                  changed = true;
                  // Each repeat of the same key steps through that key's character list and wraps;
                  // with three characters the positions go 0, 1, 2, 0.
                  charPos = (charPos + 1) % keyChars[key].length;
                  char next = keyChars[key][charPos];
                  text[text.length - 1] = next;
                  blinkTimer3 = 1000;
                  passOn = false;
               } else if(text.length < table[node + 32]) {
                  changed = true;
                  passOn = false;
                  cursorY2 = key;
                  charPos = 0;
                  text = growChars(text, 1);
                  char next = keyChars[key][charPos];
                  text[text.length - 1] = next;
                  // A key with a single character commits at once: the cursor goes to state 3 if
                  // the text is still below the limit at node + 32, else to 0.
                  if(keyChars[key].length <= 1) {
                     if(text.length < table[node + 32]) {
                        cursorX2 = 3;
                        blinkTimer3 = 500;
                     } else {
                        cursorX2 = 0;
                     }
                  } else {
                     cursorX2 = 1;
                     blinkTimer3 = 1000;
                  }
               } else {
                  // The text is already at the length limit at node + 32, so the key only sets the
                  // cursor to state 0 and is still passed on.
                  cursorX2 = 0;
               }
            }
         } else if(text.length > 0) {
            // delete the last character
            text = growChars(text, -1);
            // Deleting always leaves room for one more character, so the cursor returns to the
            // blinking insert state with a 500 ms blink.
            cursorX2 = 3;
            blinkTimer3 = 500;
            changed = true;
            passOn = false;
         }
      } else {
         // Key 10 is consumed; if a character is still being cycled, the current choice is written
         // back before the flag flips.
         passOn = false;
         active = !active;
         if(cursorX2 == 1) {
            changed = true;
            char next = keyChars[cursorY2][charPos];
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
}
