package unnamed;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	volatile boolean running;
	public static final char[][] textTable;
	private static FrameFont currentScreen;
	private static int selectedIndex;
	private static byte[] buffer;
	private static boolean cacheFlag;
	private static char[] textBuffer;
	private static GameCanvas cachedCanvas;
	private static byte[] config;
	private static boolean paused;
	private static int[] offsetTable;
	private static TextBlock[] itemArray;
	private static char[][] helpText;
	private static char[] nameBuffer;
	private static char[] helpText2;
	private static short[] slotTableA;
	private static short[] dataBuffer2;
	private static Wheel clock;
	private static FrameFont cursorView;
	private static FrameFont menuBackground;
	private static Unit[] sprites;
	private static int idleTicks;
	private static int[] layoutSizes;
	private static int layoutMode;
	private static int messageCount;
	private static boolean busy2;
	private static int cellState;
	public static long[] startTimes;
	public static long[] elapsedTimes;
	public static FrameFont gameScreen;
	public static FrameFont activeFont;
	public static boolean[] claimed;
	public static int clipCount;
	public static int[] clipIds;
	static short[][] frameData;
	protected int score;
	protected int maxLevel;
	private int mode;
	private int bucketCount;
	private int comboCount2;
	private int panelHeight;
	private FrameFont smallFont;
	private FrameFont textFont;
	private int startOffset;
	private int spawnY;
	private int comboScore;
	private int comboBonus;
	private int[] dropTable;
	private int blastCount;
	private int bonusLevel;
	private long lastTime;
	private int attackCount;
	private int bufferIndex;
	private int beatCount;
	private int bonus;
	private int bodyCount2;
	private int breakCount;
	private int bellCount;
	private int bankCount;
	private boolean buttonDown;
	private int beamIndex;
	private boolean bevelFlag;
	private int cellIndex;
	private int chainIndex;
	private int crateIndex;
	private int crewIndex;
	private int crownIndex;
	private int curveIndex;
	private int cooldown;
	public int actionsLeft;
	public int gridWidth;
	public int cursorState;
	public int[] choices;
	public int enemyCount;
	public char[] hintText;
	public char[] descText;
	public byte[] dataBuffer;
	public int stage;
	public int anchorX;
	public int anchorY;
	public int gems;
	int deployLimit;
	int deployCount;
	int deployType;
	int deployIndex;
	boolean needsUpdate;
	boolean changed;
	Thread gameThread2;
	Random random2;
	boolean aimFlag;
	Object keyLock;
	byte[] bitTable;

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
			unit.setState(0);

			// adjust render layer depending on type
			int layerBase = lookupValue(kind, 10);
			// The render depth is ten times the looked-up value, so a base of 2 gives depth 20,
			// leaving room for finer depths between layers.
			int layer = 10 * layerBase;
			unit.setDepth(layer);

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
			Unit sel = (Unit) this.sprites[selectedIndex];

			if ((sel.isActive())
					&& (sel.getState() == 6)
					&& (sel.getFacing() != unit.getFacing())
			)
			{
				sel.resetState();
			}
		}

		for (int i = 0; i < this.sprites.length; i++)
		{
			Unit sprite = (Unit) this.sprites[i];

			if ((sprite.isActive())
					&& (sprite.getState() == 6)
					&& (i != unit.getFacing())
			)
			{
				sprite.resetState();
			}
		}
		unit.setCell(this.clock.getScreenX(), this.clock.getScreenY());
		unit.setAction(6);
		
		// The stored selection is the unit's facing value, which is used as its sprite index
		// elsewhere; it must stay in range for sprites.
		selectedIndex = unit.getFacing();
	}
	/**
	 * This needs selectedIndex to be a valid slot, because it is read without a -1 check. If the
	 * selected unit cannot take the deploy spot, the call falls back to selecting this unit
	 * instead.
	 */
	public final void deployUnit(Unit unit)
	{
		// A -1 selectedIndex here would throw ArrayIndexOutOfBoundsException.
		Unit sel = (Unit)this.sprites[selectedIndex];
		
		if ((sel != unit) && (sel.isIdle())&& (sel.getState() == 6))
		{
			if (deployIndex != -1)
			{
				Unit sprite = (Unit) this.sprites[deployIndex];
			
				if (sprite.isActive()) {
					sprite.resetState();
				}
			}
		
			// Only one unit may hold state 7 at the deploy cell, so other occupants are reset
			// first.
			for (int i = 0; i < this.sprites.length; i++)
			{
				Unit sprite = (Unit) this.sprites[i];
			
				if ((sprite.isActive())
						&& (sprite.getState() == 7)
						&& (i != unit.getFacing())
				)
				{
					sprite.resetState();
				}
			}
			deployType = unit.getFrameCount();
			deployIndex = unit.getFacing();
			unit.setCell(this.crewIndex, this.spawnY);
			unit.setAction(7);
		
			deployCount += 1;
		}
		else
		{
			selectUnit(unit);
			bonusLevel = -1;
		}
	}

	/**
	 * Returns true only for category 0 or 4 while deployCount is below deployLimit. Reaching the
	 * limit adds 50 to score and to breakCount, and advances chainIndex.
	 */
	public final boolean tryDeploy(Unit unit) {
		int deployMode = unit.getCategory();

		if (deployMode != 0 && deployMode != 4)
			return false;

		if (deployCount < 0)
			return false;

		if (deployCount >= deployLimit) {
			score += 50;
			breakCount += 50;
			chainIndex += 1;
			return false;
		}

		// The first deploy moves the unit to the spawn cell. If no piece of its type is left and a
		// move is pending, its type is swapped for a drawn one.
		if (deployCount == 0) {
			unit.stop();
			unit.setCell(crewIndex, spawnY);
			unit.setAction(7);

			deployIndex = unit.getFacing();

			if (!hasPieceOfType(unit.getFrameCount()) && hasPending()) {
				unit.setType(chooseDeckSlot());
			}
		}

		deployCount++;
		return true;
	}
	/**
	 * Returns a sprite index for the cursor, in this order: the idle selected unit, then the
	 * pending deploy unit moved to the cursor, then a newly spawned unit. The spawn can return -1
	 * when every slot is busy.
	 */
	public final int acquireSlot()
	{
		Unit sel = (Unit) this.sprites[selectedIndex];
		
		if ((sel.isActive())
				&& (sel.isIdle())
				&& (sel.getState() == 6)
		) {
			return sel.getFacing();
		}

		if ((deployCount != 0) && (deployIndex != -1))
		{
			int id = deployIndex;
			Unit sprite = (Unit) this.sprites[id];
			int clock = sprite.getFrameCount();
			
			if (!hasPieceOfType(clock)) {
				sprite.setType(chooseDeckSlot());
			}
			sprite.setCell(this.clock.getScreenX(), this.clock.getScreenY());
			sprite.setAction(6);
		
			// Clearing deployIndex hands the deployed unit over to the cursor so it is not reused
			// as the deploy piece.
			deployIndex = -1;
			return id;
		}
		int unitId = chooseDeckSlot();
		int state = spawnUnit(unitId, this.clock.getScreenX(), this.clock.getScreenY(), 6);

		return state;
	}

	/**
	 * Picks a piece type from dropTable. blastCount must be positive, or the modulo throws
	 * ArithmeticException.
	 */
	private int chooseDeckSlot()
	{
		boolean b = hasPendingMove() && !hasPending();

		if (!b) {
			if (buttonDown && !hasPending())
			{
				int clock = this.blastCount;
				// Math.abs of Integer.MIN_VALUE stays negative, so b1 could be negative on that
				// single value.
				int b1 = Math.abs(this.random2.nextInt()) % clock;
				int unitId = dropTable[b1];
		
				// Type 9 is redrawn until another type comes up. If the table holds only 9s, this
				// loop never ends.
				while (unitId == 9)
				{
					b1 = Math.abs(this.random2.nextInt()) % clock;
					unitId = dropTable[b1];
				}
		
				return unitId;
			}
			// Loops until it draws an entry that is not -1 and has a matching piece. It never
			// exits if no such entry exists.
			while (true)
			{
				int slot = Math.abs(this.random2.nextInt()) % this.blastCount;
				int unitId = dropTable[slot];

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
				return sel.getFrameCount();
			}
			if (deployIndex != -1)
			{
				int id = deployIndex;
				Unit sprite = (Unit) this.sprites[id];
				
				if (sprite.getState() == 7)
				{
					id = deployIndex;
					sprite = (Unit) this.sprites[id];
					
					return sprite.getFrameCount();
				}
			}
			int slot = Math.abs(this.random2.nextInt()) % this.blastCount;
			int unitId = dropTable[slot];

			return unitId;
		}
	}

	/**
	 * A group of three or more clips counts as a match. Its sprites get action 5 and are
	 * collected, while smaller groups get action 0. The clip list is always cleared afterwards.
	 */
	private boolean resolveMatches() {
		boolean flag = clipCount >= 3;

		int shade = flag ? 5 : 0;

		for (int i = 0; i < clipCount; i++) {
			sprites[clipIds[i]].setAction(shade);
			if (flag)
				collect(clipIds[i]);
		}

		if (clipCount >= 3) {
			crateIndex++;
			curveIndex = 0;
			needsUpdate = true;

			if (crateIndex >= 3) {
				int base = (crateIndex - 3);
				// From the third consecutive match onward, each match adds 100 plus 50 per extra
				// match. For example, crateIndex 5 adds 100 + 2*50 = 200.
				beamIndex += 100 + base * 50;
				comboCount2 += 100 + base * 50;

				if (crateIndex == 3)
					cellIndex++;
			}

			// Triangular bonus: n(n+1)/2 * 75. With actionsLeft 3 that is 6 * 75 = 450.
			comboCount2 += (actionsLeft * (actionsLeft + 1) >> 1) * 75;
			comboBonus += (actionsLeft * (actionsLeft + 1) >> 1) * 75;

			// The same triangular form applies with weight 50. With bodyCount2 2 that is 3 * 50 =
			// 150.
			comboCount2 += (bodyCount2 * (bodyCount2 + 1) >> 1) * 50;
			comboScore += (bodyCount2 * (bodyCount2 + 1) >> 1) * 50;

			comboCount2 += bucketCount * 100;
			bonus += bucketCount * 100;

			checkBonusAchievements();

			if (comboCount2 <= 0) {
			}
		}

		clearClips();

		return flag;
	}
	/**
	 * Queues a message box; entries are kept ordered by {@code color}.
	 * With {@code color} 0 a message of the given type is shown only once.
	 */
	public final void addMessage
	(
			char[] title,
			char[] message,
			FrameFont smallFont,
			int type, int color, int imageId
	) {
		if (null != title) {
			switch (color) {
				case (0):
					// Types start at 7, so type 7 maps to claimed[0]. Once a message is claimed,
					// repeats with color 0 are dropped. Otherwise control falls through to the
					// default case to queue it.
					if (true != claimed[type - 7]) {
						claimed[type - 7] = true;
					} else
						return;
				default:
					// messageCount must stay below itemArray.length; no bound is checked here.
					TextBlock textLayout = itemArray[messageCount];
					FrameFont smallFont2 = this.smallFont;
					FrameFont textFont = this.textFont;
					int numBoxes = layoutMode;
					textLayout.wrappedLines = wrapText(smallFont2, title, numBoxes);  // title lines
					if (message != null)
						textLayout.lines = wrapText(textFont, message, numBoxes);       // message lines
					else
						textLayout.lines = null;
					textLayout.count = numBoxes;
					textLayout.lineHeight = color;
					textLayout.maxWidth = imageId;
					textLayout.font = smallFont;
					textLayout.offset = type;
					// The timer starts only when the queue is empty and nothing has been consumed
					// yet.
					if (cellState == 0 && messageCount == 0) {
						startTimer(2);
					}
					// This is one insertion-sort pass. The new entry at messageCount bubbles down
					// while its color is smaller, and it never moves below cellState, so entries
					// already consumed keep their place.
					int i = messageCount - 1;
					while (messageCount > 0 && i >= cellState) {
						if (color < itemArray[i].lineHeight) {
							// swap
							TextBlock temp = itemArray[i];
							itemArray[i] = itemArray[i + 1];
							itemArray[i + 1] = temp;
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
		int j = getHelpCount();
		int k = 30 + j;
		int l = 121 + k;
		// The array size is 151 + 31*j: one block of 30 entries per help line after offset l, plus
		// j entries reserved near the front.
		int i1 = l + 30 * j;
		short[] ascript = new short[i1];
		ascript[7] = -1;
		initSpriteAt(ascript, 0, 2, 150, 3, 1, 2);
		int i2 = 32;
		ScriptUtil.initComponent(ascript, i2, 4, 0, 1);
		ascript[i2 + 25] = -1;
		ascript[i2 + 26] = 2 + 1;
		int j2 = i2 + 27;
		initSpriteAt(ascript, j2, 2, 151, 35, 3, 2);
		int k2 = 91;
		setEntryLink(ascript, 0, 0, i2);
		setEntryLink(ascript, 0, 1, j2);
		initSprite(ascript, k2, 3, 152, 33);
		writeString(ascript, k2, getFrameChars(65630));
		int l2 = 121;
		initSpriteAt(ascript, l2, 2, 153, 67, 2, j);
		ScriptUtil.setText(ascript, l2, getFrameChars(10), -1 - 1);
		
		if(flag)
			ScriptUtil.setLabel(ascript, l2, getFrameChars(8), 7 + 4);
		setEntryLink(ascript, 59, 0, k2);
		setEntryLink(ascript, 59, 1, l2);
		for(int i3 = 0; i3 < j; i3++)
		{
			int j3 = l + 30 * i3;
			initSprite(ascript, j3, 3, i3 + 154, 10 + 1);
			writeString(ascript, j3, helpText[i3]);
			setEntryLink(ascript, 121, i3, j3);
			ScriptUtil.setEnabled(ascript, j3, -1);
		}
		
		return ascript;
	}

	public final void advanceTimers(long elapsed, long delta)
	{
		lastTime = ScriptUtil.currentTime();
		updateAll();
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
		int bgType = stage < 45 ? lookupAt(stage, 5) : 30;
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
	public static void syncTitles()
	{
		char[] hint = (char[])cachedCanvas.hintText;
		if(hint != nameBuffer)
		{
			nameBuffer = hint;
			writeCharGrid(slotTableA, 0, new char[][] {
				hint
			});
		}
		char[] desc = (char[])cachedCanvas.descText;
		if(desc != helpText2)
		{
			helpText2 = desc;
			writeCharGrid(dataBuffer2, 0, new char[][] {
				desc
			});
		}
	}
	public final void loadMenuAssets()
	{
		if (cursorView == null)
		{
			cursorView = FrameFont.loadFont("/menu.uspac", "/menu.png", null);
		}
		menuBackground = FrameFont.loadFont("/menubg.uspac", "/menubackground.png", null);
		if (activeFont == null)
		{
			activeFont = FrameFont.loadSpriteFont("/box.uspac", "/box.png,/boxmask.png", null, 0, null);
		}
		if (gameScreen == null)
		{
			gameScreen = FrameFont.loadSpriteFont("/ribbon.uspac", "/ribbon.png", null, 0, null);
		}
		// Requests garbage collection after the large image loads to reduce the peak heap.
		System.gc();
	}
	public final void resetTurn() {
		bankCount--;
		bevelFlag = true;
		needsUpdate = true;
		cursorState = 0;
	}
	public final void incrementMoves()
	{
		this.bodyCount2 += 1;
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
		int piece = chooseDeckSlot();
				
		this.deployType = piece;
		this.deployIndex = spawnUnit(piece, this.crewIndex, this.spawnY, 7);
	}
	public final void allocateScratch()
	{
		bitTable = new byte[23];
		dataBuffer = new byte[23];
		keyLock = new Object();
	}
	public static void resetState()
	{
		finishScript();
		frameData = null;
		clearScript();
	}
	public static void requestRefresh()
	{
		busy2 = true;
		idleTicks = 0;
	}

	/**
	 * Loads control text from the current table into the title text fields.
	 */
	public static void loadTitleText()
	{
		GameCanvas canvas = GameCanvas.cachedCanvas;

		canvas.hintText = findSlotChars(0);
		canvas.descText = findSlotChars(2);
	}
	public static final int getConfigValue()
	{
		// Adds 127 to the signed byte, so stored values -128..127 map to -1..254.
		return config[0] + 127;
	}
	public static void loadTable(int idx, short[] data)
	{
		finishScript();
		startScript(idx, data);
	}
	public final void setChoices(int[] option)
	{
		choices = option;
		enemyCount = -1;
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
		aimFlag = true;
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
		if(delta == 0 || !ScriptUtil.isNode(table, index))
			return false;

		boolean result = false;

		switch(table[index])
		{
		case 2:
			// Container component attributes
			System.out.println("ContainterComponentAttributes");
			result = ScriptUtil.applyAttribute(table, index, delta);
			break;
		case 3:
		{
			// scroll the text lines, keeping the visible window inside the text
			int scroll = table[index + 15];
			int scrollLimit = table[index + 16];

			char[][] tablea = readCharGrid(table, index);
			int l = tablea.length;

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
				if((scroll + scrollLimit) < l)
				{
					result = true;
					// Clamps so the window never passes the last line: the scroll stays within
					// 0..lines-scrollLimit.
					scroll = Math.min(scroll + deltaLength, l - scrollLimit);
				}
			}
			ScriptUtil.setCount(table, index, scroll);
		}
			break;
		case 4:
			result = ScriptUtil.applyAttribute(table, index, delta);
			break;
		}

		// Refreshes the title text only when something actually scrolled or changed.
		if(result)
			loadTitleText();

		return result;
	}
}
