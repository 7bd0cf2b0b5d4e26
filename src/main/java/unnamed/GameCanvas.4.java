package unnamed;

import com.samsung.util.AudioClip;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
*main game class: input processing, saving, particles, rendering text, setting canvas...
*/
public final class GameCanvas extends Canvas implements Runnable {

	Thread gameThread;

	public static final char[][] textTable;

	public static final int[] buttonIdsLeft;

	public static final int[] buttonIdsRight;

	public static final int[] colorTable;

	public static final int[] colorTable2;

	//keys
	private static final int NUM_KEYS = 23;

	/** Key state flag added to every key that is still down. */
	private static final int KEYFLAG_HELD = 0x02;

	public boolean loaded;

	private static GameCanvas cachedCanvas;

	private static GameCanvas instance;
	private static GameCanvas instance3;
	
	volatile boolean running;

	private static int currentLocale = -1;

	private static int screenState;
	private static boolean paused;

	public static long[] startTimes;
	public static long[] elapsedTimes;
	
	private static byte[] config;

	private static FrameFont currentScreen2;
	protected static FrameFont currentScreen;

	public static FrameFont[] mapSprites;
	public static FrameFont activeFont;
	private static int currentClip;
	private static AudioClip[] sounds;
	private static int[] clipVolume;
	private static int[] clipPitch;
	private static short[] dataBuffer2;
	private static short[] shortTable;
	public static int clipCount;

	private static int[] angleTable;

	private static int[] layoutSizes;
	public boolean[] achieved2;
	protected boolean[] achieved;
	public char[] audioNames;
	protected int[] bestScores;

	protected int score;

	protected int animTick;

	protected int combo;

	int axisValue;
	
	public int[] auTable;

	private static boolean paused2;

	private static boolean dirty4;

	private static boolean busy2;

	private static char[] textBuffer;
	private static byte[] dataBuffer;

	public int flagIndex;
	public int stage;
	public boolean hasChanged;

	protected int maxLevel;
	public int[] choices;
	public char[][] dropText;

	public int indexI;
	public int offsetJ;

	public int accentIndex;
	public int angleValue;
	
	public int cursorY;

	private int maxWidth;
	private char[][] cellNames;

	private Vector itemList;
	private int clipIndex;

	private FrameFont activeSprite;
	
	private int descriptionX;
	private int achievementCount;
	private FrameFont smallFont;
	private FrameFont textFont;

	private char[] iconNames;
	private int[] blastTable;
	private int blastCount;

	public int achievementId;
	private int busy3;

	private int bonus;
	private int[] beatTable;
	private int[] activeList;
	private int activeCount2;
	private int bankCount;
	private boolean alerted;
	private static int clipIndex2;

	private static char[][] menuLabels;
	public int audioIndex;
	private int[] actionStack;
	private int actionTop;
	private boolean edgeFlag;
	public int aiIndex;
	private int[] bounceTable;
	public SpriteList cameraRef;
	private static Wheel clock;
	protected int coins;

	private static Unit[] sprites;
	private static char[] localeSuffix;
	private static char[] nameBuffer;

	static byte[] saveBuffer;
	public int cycleCount;
	private int kClick;
	private int lClick;
	public int nivelAtual;
	public boolean enemyFlag;
	boolean gameStarted;
	int gravityDir;
	public byte[] audioData;
	Object keyLock;
	byte[] bitTable;

	private static int pendingCount;
	private static int counter;
	private static int cameraX;
	private static int pointerX;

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
		values[index + 29] = storeObject((Object) instance, values[index + 29]);
	}

	/** This will store a <code>Sprite</code> object's reference into an object slot. */
	public static void writeRef(short values[], int index, Sprite instance) {
		values[index + 25] = storeObject(instance, values[index + 25]);
	}

	/** This will store a <code>char[][]</code> object's reference into an object slot. */
	protected static void writeCharGrid(short values[], int index, char[][] instance) {
		values[index + 25] = storeObject(instance, values[index + 25]);
	}

	/** This will store a <code>char[]</code> object's reference into an object slot. */
	public static void writeString(short values[], int index, char[] instance) {
		values[index + 26] = storeObject((Object) instance, values[index + 26]);
	}

	public final boolean isReady() {
		return alerted;
	}

	public final void resumeGame()
	{
		resumeGame2();
	}
	
	public final void showNotify()
	{
		resumeGame2();
	}
	
	public final void hideNotify()
	{
		pauseGame();
	}  
	
	public final void suspendGame()
	{
		pauseGame();
	}
	

	public static void setBusy(boolean value) {
		busy2 = true;
	}
	
	public final void setMode(int mode)
	{
		screenState = mode;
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
			return ScriptUtil.getTime();
		}

		return lapTime;
	}

	/**
	 * The string holds a length char at indx and then one char per value. Chars above 0x7FFF hold
	 * negatives: 0x8000 decodes to -1 and 0xFFFF to -32768.
	 */
	public static int[] parseIntArray(int indx, String str) {
		char lenchar = str.charAt(indx);
		int[] parsed = new int[lenchar];
		int strpos = indx + 1;

		for (int i = 0; i < lenchar; i++) {
			int value = str.charAt(strpos++);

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
		itemList.addElement(text);
		clipIndex = Math.max(text.length(), clipIndex);
	}
	
	/**
	 * The value at the top of the action stack is replaced rather than pushed. onAction sees the
	 * old and new values before enterState runs for the new one.
	 */
	public final void setSlot(int value)
	{
		int previous = actionStack[actionTop];
		actionStack[actionTop] = value;
		onAction(previous, value);
		enterState(value);
	}
	
	public final int getSlot() {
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
		boolean flag = paused2;
		paused2 = false;
		return flag;
	}

	/**
	 * Replacing the table resets the read position and clears the pending flag, so nothing from
	 * the previous table is seen.
	 */
	public static void setTable(int[] data) {
		angleTable = data;
		pointerX = 0;
		paused2 = false;
	}

	public static void initTimers(int numTimers) {
		startTimes = new long[numTimers];
		elapsedTimes = new long[numTimers];
	}

	public final int getMode() {
		return screenState;
	}
	
	public final Wheel getScene() {
		return clock;
	}

	public final Unit[] getSprites() {
		return sprites;
	}

	public static FrameFont getFont() {
		return currentScreen;
	}

	public static GameCanvas getInstance() {
		return instance3;
	}

	public static int[] getBuffer() {
		return layoutSizes;
	}

	public static int getCount() {
		return pendingCount;
	}

	public static int getCounter() {
		return counter;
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

					sounds[ index ].play(clipPitch[ index ], clipVolume[ index ]);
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

		resumeGame2();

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
	private static boolean saveRecord(byte[] flag, String s) {
		RecordStore recordstore;

		try {
			try {
				RecordStore.deleteRecordStore(s);
			} catch (Exception _ex) { }

			recordstore = RecordStore.openRecordStore(s, true);
		} catch (Exception exception) {
			return false;
		}

		try {
			try {
				if (recordstore.getNumRecords() == 0) {
					recordstore.addRecord(flag, 0, flag.length);
				} else {
					recordstore.setRecord(1, flag, 0, flag.length);
				}
			} finally {
				recordstore.closeRecordStore();
			}

			return true;
		} catch (Exception _ex) { }

		return false;
	}

	/**
	 * Writes only when enemyFlag is set. The stored layout is the sound flag, gameStarted, and the
	 * locale as an int, in that order, and the loader must read them in that same order.
	 */
	public final boolean saveSettings(int index) {
		boolean success = false;

		if (enemyFlag) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(buffer);

			try {
				dos.writeBoolean(hasFlag(0x1));
				dos.writeBoolean(gameStarted);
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
	 * Field order here is the save format. A reader must match it exactly: the icon string, the
	 * choice count, each label and choice, the audio names, five ints, the three arrays, then
	 * animTick and hasChanged. Array lengths are not stored, so they must not change between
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
					dos.writeUTF(new String(iconNames));
					dos.writeInt(choices != null ? choices.length : 0);

					for (int i = 0; i < (choices != null ? choices.length : 0); i++) {
						dos.writeUTF(new String(dropText[i]));
						dos.writeInt(choices[i]);
					}

					// writeUTF cannot take null, so an absent name list is saved as an empty
					// string.
					if (audioNames == null) {
						audioNames = new char[0];
					}

					dos.writeUTF(new String(audioNames));
					dos.writeInt(audioIndex);
					dos.writeInt(flagIndex);
					dos.writeInt(stage);
					dos.writeInt(maxLevel);
					dos.writeInt(combo);

					for (int i = 0; i < achieved2.length; i++) {
						dos.writeBoolean(achieved2[i]);
					}

					for (int i = 0; i < bestScores.length; i++) {
						dos.writeInt(bestScores[i]);
					}

					for (int i = 0; i < achieved.length; i++) {
						dos.writeBoolean(achieved[i]);
					}

					dos.writeInt(animTick);
					dos.writeBoolean(hasChanged);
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
	public final void spawnParticles(int effectType, int baseColor, int cenX, int cenY) {
		int spawnCount;
		int free;

		switch (effectType) {
			case 0:
				for (spawnCount = 0; spawnCount < 10; spawnCount++) {
					free = cameraRef.findFreeRow();

					if (free != -1) {
						cameraRef.rows[ free ][ 16 ] = 0;

						int signX = randomBelow(2) == 0 ? -1 : 1;
						int signY = randomBelow(2) == 0 ? -1 : 1;
						randomBelow(2);
						cameraRef.rows[ free ][ 0 ] = cenX + signX * randomBelow(2);
						cameraRef.rows[ free ][ 1 ] = cenY + signY * randomBelow(2);
						cameraRef.rows[ free ][ 3 ] = signX * randomBelow(5);
						// Adding -7 gives an upward bias, so the vertical speed falls in -11..-3.
						cameraRef.rows[ free ][ 4 ] = (signY * randomBelow(5)) - 7;
						cameraRef.rows[ free ][ 6 ] = 0;
						cameraRef.rows[ free ][ 7 ] = 1;
						cameraRef.rows[ free ][ 9 ] = 7 + randomBelow(7);
						cameraRef.rows[ free ][ 10 ] = 0;
						cameraRef.rows[ free ][ 11 ] = baseColor;
						cameraRef.rows[ free ][ 15 ] = 4;
						// Column 12 holds the colour index shifted left by 2, that is times 4, so
						// index 3 gives 12.
						cameraRef.rows[ free ][ 12 ] = baseColor << 2;
						cameraRef.rows[ free ][ 13 ] = 0;
						cameraRef.rows[ free ][ 14 ] = 2;
					}
				}
				break;

			case 1:
				for (spawnCount = 0; spawnCount < 70; spawnCount++) {
					free = cameraRef.findFreeRow();

					if (free != -1) {
						int y = randomBelow(8); // Color index
						cameraRef.rows[ free ][ 16 ] = 0;

						int signX = randomBelow(2) != 0 ? 1 : -1;
						int signY = randomBelow(2) != 0 ? 1 : -1;
						randomBelow(2);
						cameraRef.rows[ free ][ 0 ] = cenX + signX * randomBelow(40);
						cameraRef.rows[ free ][ 1 ] = cenY + signY * randomBelow(40);
						cameraRef.rows[ free ][ 3 ] = signX * randomBelow(5);
						cameraRef.rows[ free ][ 4 ] = (signY * randomBelow(5)) - 5;
						cameraRef.rows[ free ][ 6 ] = 0;
						cameraRef.rows[ free ][ 7 ] = 1;
						cameraRef.rows[ free ][ 9 ] = 15 + randomBelow(7);
						cameraRef.rows[ free ][ 10 ] = randomBelow(5);
						cameraRef.rows[ free ][ 11 ] = y;
						cameraRef.rows[ free ][ 15 ] = 4;
						cameraRef.rows[ free ][ 12 ] = y << 2;
						cameraRef.rows[ free ][ 13 ] = 0;
						cameraRef.rows[ free ][ 14 ] = 2;
					}
				}
				break;
		}
	}

	/** Propagates a flood-fill selection from one cell to neighboring valid cells. */
	private void propagate(int col, int row, int blockFlags)
	{
		if (blockFlags == 0)
		{
			return;
		}

		// There are six neighbours per cell, a hex-style grid. Depth falls by one on each
		// recursive step, so blockFlags caps the recursion. Cells already highlighted may be
		// visited again.
		for (int dir = 0; dir < 6; dir++)
		{
			auTable = neighbourCell(col, row, dir, auTable);

			// neighbourCell writes -1 into a coordinate that falls off the board.
			if (auTable[0] != -1 && auTable[1] != -1)
			{
				int neighbor = getCell(auTable[0], auTable[1]);

				if (neighbor != -1)
				{
					Unit tile = getTile(neighbor);

					if (!tile.wandering && tile.getCategory() != 2 && tile.getCategory() != 3)
					{
						tile.markHighlighted();
						propagate(auTable[0], auTable[1], blockFlags - 1);
					}
				}
			}
		}
	}

	/** Maps a key code to its slot in the key state table and updates that slot. */
	private void setKeyState(int keyCode, int flags) {
		int keyIndex;

		if (keyCode >= 48 && keyCode <= 57) {
			keyIndex = keyCode - 48;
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

				case 35:
					keyIndex = 11;
					break;

				case 42:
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
					if (bitTable[keyIndex] != 0) {
						bitTable[keyIndex] |= flags;
					}
				} else {
					bitTable[keyIndex] = (byte) flags;
				}
			}
		}
	}

	public final void updateKeys() {
		for (int i = 0; i < NUM_KEYS; i++) {
			if (bitTable[i] != 0) {
				// Every key still down gets the held bit, so a press is seen as new for only one
				// update. updateKeys does not take keyLock.
				bitTable[i] |= KEYFLAG_HELD;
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
		combo = 0;

		for (int i = 0; i < achieved2.length; i++) {
			achieved2[i] = false;
		}

		for (int i = 0; i < bestScores.length; i++) {
			bestScores[i] = 0;
		}

		flagIndex = -1;
		hasChanged = false;
	}

	private void clearFlags() {
		for (int i = 0; i < achieved.length; i++) {
			achieved[i] = false;
		}

		animTick = 0;
	}

	/** Resets the flags of each {@link Unit} once edgeFlag is set. */
	private void refreshSprites() {
		if (edgeFlag) {
			for (int i = 0; i < sprites.length; i++) {
				sprites[i].resetFlags();
			}

			edgeFlag = false;
		}
	}

	private void syncSprites() {
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i].isActive() && !isQueued(i)) {
				sprites[i].setState(2);
			}
		}

		for (int i = 0; i < bounceTable.length; i++) {
			bounceTable[i] = 0;
		}

		for (int i = 0; i < activeCount2; i++) {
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

	private boolean isListed(int index) {
		for (int i = 0; i < blastCount; i++) {
			if (blastTable[i] == index) {
				return true;
			}
		}

		return false;
	}

	private boolean isQueued(int index) {
		for (int i = 0; i < activeCount2; i++) {
			if (activeList[i] == index) {
				return true;
			}
		}

		return false;
	}

	private boolean isMarked(int col, int row) {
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

	/** Checks if any cell of the given array has flag 4 or flag 1 set without being of value 7. */
	public final boolean hasBlockingTile(int[] blockageIDs) {
		for (int i = 0; i < blockageIDs.length; i++) {
			int index = blockageIDs[ i ];
			// A tile blocks when bit 4 or bit 1 is set, unless its whole value is exactly 7.
			boolean isStoneOrExplosive = audioData[index] != 7 && ((audioData[index] & 4) != 0 || (audioData[index] & 1) != 0);

			if (isStoneOrExplosive) {
				return true;
			}
		}

		return false;
	}

	private int measureItem(TextBlock block) {
		int padding = smallFont.getCellWidth() / 2;
		int totalWidth = 0;

		if (block.lineHeight == 1) {
			totalWidth += textFont.getCellWidth() + padding;
		}

		if (block.font != null) {
			totalWidth += block.font.getFrameHeight(block.offset) + padding;
		}

		if (block.wrappedLines != null) {
			// The line heights carry a gap of 2 between lines but not after the last one, so n
			// lines take n*(h+2)-2.
			totalWidth += block.wrappedLines.length * (smallFont.getCellWidth() + 2) - 2 + padding;
		}

		if (block.lines != null) {
			totalWidth += block.lines.length * (textFont.getCellWidth() + 2);
		}

		return totalWidth + 4;
	}

	private int drawEntry(Graphics g, char[][] upperText, char[] lowerText, int y, int lowerY) {
		int height = textFont.getCellWidth() + 2;

		if (upperText != null) {
			height = drawLines(g, upperText, 0, upperText.length, textFont, maxWidth, y, 2, Graphics.LEFT);
		}

		if (lowerText != null) {
			textFont.drawChars(g, lowerText, 0, lowerText.length, descriptionX, y, Graphics.RIGHT);
		}

		return height;
	}

	private void drawDialog(Graphics g, boolean isUpdated) {
		drawGameView(g);

		char[] message = getFrameChars(isUpdated ? 131331 : 131332);
		// The text width plus 20 of padding is capped at 172, then another 20 is added for the
		// frame, so the box is at most 192 wide. This assumes a 240x320 screen.
		int boxWidth = Math.min(172, smallFont.measureChars(message, 0, message.length) + 10 + 10) + 10 + 10;

		char[][] wrapped = wrapText(smallFont, message, boxWidth - 10 - 10);
		int boxX = (240 - boxWidth) / 2;
		int boxHeight = wrapped.length * (smallFont.getCellWidth() + 2) - 2 + 10 + 10;
		int boxY = (320 - boxHeight) / 2;

		drawCenteredRect(g, boxX, boxY, boxWidth, boxHeight, 0);
		drawLines(g, wrapped, 0, wrapped.length, smallFont, 120, boxY + boxHeight / 2, 2, Graphics.HCENTER | Graphics.VCENTER);
		cameraRef.paint(g);
		drawLayers(g);
	}

	public static final void drawThickLine(Graphics g, int x1, int y1, int x2, int y2, int color1, int color2) {
		g.setColor(color1);
		g.drawLine(x1, y1, x2, y2);

		int dx = Math.abs(x1 - x2);
		int dy = Math.abs(y1 - y2);

		int offsetX = dx > dy ? 0 : -1;
		int offsetY = dx > dy ? -1 : 0;

		g.setColor(color2);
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
		int lineHeight = font.getCellWidth() + lineSpacing;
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

}
