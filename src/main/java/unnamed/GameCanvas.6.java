package unnamed;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends javax.microedition.lcdui.Canvas implements Runnable {
	volatile boolean running;
	public static final int[] buttonIdsLeft;
	public static final int[] buttonIdsRight;
	protected static FrameFont backdropSprite;
	protected static FrameFont hudSprites;
	protected static Animation fontData;
	protected static FrameFont currentScreen2;
	private static FrameFont currentScreen;
	private static int cellSize;
	private static char[] localeSuffix;
	private static GameCanvas instance;
	private static short[] activeShortTable;
	private static int selectedIndex;
	private static byte[] dataBuffer;
	private static Vector commands;
	private static boolean paused;
	private static char[] textBuffer;
	private static boolean dirty4;
	private static GameCanvas cachedCanvas;
	private static byte[] config;
	private static char[][][] dialogText;
	private static int[] offsetTable;
	private static GameCanvas gameCanvas;
	private static TextBlock[] itemArray;
	private static FrameFont bannerLayer;
	private static char[] nameBuffer;
	private static char[] helpText2;
	private static short[] slotTableA;
	private static short[] dataBuffer2;
	private static FrameFont cursorView;
	private static Unit[] sprites;
	private static int layoutMode;
	private static int columnCount;
	private static int layoutSpacing;
	protected int score;
	protected int maxLevel;
	private boolean hintShown;
	private int[] actionStack;
	private char[][] menuItems;
	private Random random;
	private Sprite cachedImage;
	private int busy3;
	private int menuState;
	private FrameFont activeSprite;
	private int coinCount3;
	private int gridCols;
	private Image splashImage;
	private char[] iconNames;
	private int bonusRemaining;
	private int blinkTimer;
	private int[][] blastGrid;
	private int bossIndex;
	private int bossCount;
	private int bodyCount;
	private int bossHealth;
	private int bossStage;
	private long lastTime;
	private boolean bubbleActive;
	private int beatCount;
	private int blinkTimer2;
	private int[] blinkTable;
	private int bankCount;
	private int cooldown;
	private static int currentLocale = -1;
	public static long[] startTimes;
	public static FrameFont gameScreen;
	public static FrameFont frameSprites;
	public static FrameFont[] screens;
	public static FrameFont gameSprite;
	public static FrameFont activeFont;
	public static FrameFont buttonSprites;
	public static int[] clipIds;
	static short[][] frameData;
	static byte[] saveBuffer;
	static int frameBase;
	public int cursorX;
	public char[][] dropText;
	public char[] hintText;
	public char[] descText;
	public boolean fullScreen;
	public boolean audioEnabled;
	public int animStep;
	public int achievementId;
	public int stage;
	public int gridOriginX;
	public int gridOriginY;
	public boolean toggleFlag;
	public int[] neighbourBuffer;
	public int slotIndex;
	int chosenId;
	int cellCount;
	char[][][] frames;

	/**
	 * Lays out one row of child nodes, returning its width; a row that fits is centred inside at
	 * least minWidth, one that overflows starts at zero.
	 */
	private int layoutLine(final short[] ss, int index, int x, int minWidth, int maxWidth, boolean flag) {
		AppMidlet.prepareNode(ss, index, flag);
		final int itemCount = ss[index + 26];
		int width = 0;
		for (int i = 0; i < itemCount; ++i) {
			width += measureNode(ss, getSpriteSlot(ss, index, i), x, 0, maxWidth);
		}
		int marginX = 0;
		if (cursorView != null) {
			marginX = cursorView.getFrameHeight(6);
		}
		int maxWidth2;
		if (!isMenuKey(ss[index + 1])) {
			maxWidth2 = maxWidth;
		} else {
			maxWidth2 = maxWidth - marginX * 2;
		}
		int actualWidth;
		int cursor;
		// On overflow the row is laid out again with flag set, narrowed by the scroll bar width,
		// so the recursion stops after one level.
		if (width > maxWidth2) {
			if (flag) {
				if (isMenuKey(ss[index + 1])) {
					actualWidth = maxWidth - marginX * 2;
				} else {
					actualWidth = maxWidth;
				}
			} else {
				actualWidth = this.layoutLine(ss, index,
						x - gameCanvas.getBonusOffset(), minWidth, maxWidth,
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
			AppMidlet.setNodeOffset(ss, slot, 0, cursor);
			cursor += ss[slot + 6];
		}
		return actualWidth;
	}

	public final void drawScrollBar(final short[] array, final int n, final Graphics graphics, final int n2,
									final int n3, final int n4, final boolean b) {
		if (this.isPlaying()) {
			int n5 = array[n + 6];
			if (isMenuKey(array[n + 1])) {
				n5 += 2 * cursorView.getFrameHeight(6);
			}
			// The thumb spans a proportional slice: with n5 = 200, n2 = 50, n3 = 100 and n4 = 400
			// it covers 25 to 75.
			final int a = n2 * n5 / n4;
			final int n6 = (n2 + n3) * n5 / n4;
			// End caps are drawn only when the thumb leaves that end clear, unless b forces both.
			if (a != 0 || b) {
				cursorView.drawFrame(graphics, 6, -1, 0, 0);
			}
			if (n6 != n5 || b) {
				cursorView.drawFrame(graphics, 7, -1, 0, n5);
			}
		} else {
			final int n7 = array[n + 6];
			final int bonusOffset = this.getBonusOffset();
			graphics.setColor(-16777216);
			graphics.fillRoundRect(0, 0, bonusOffset, n7, 8, 8);
			graphics.setColor(-1);
			final int n8 = n2 * n7 / n4;
			graphics.fillRoundRect(0, n8, bonusOffset, (n2 + n3) * n7 / n4 - n8, 8, 8);
		}
	}

	protected final void initHighScores() {
		this.dropText = new char[][]{"ACE".toCharArray(), "BIX".toCharArray(), "CORA".toCharArray(),
				"DEX".toCharArray(), "EMRY".toCharArray(), "FAY".toCharArray(), "GUS".toCharArray(),
				"HALO".toCharArray(), "IVO".toCharArray(), "JINX".toCharArray()};
		this.setChoices(new int[]{250000, 200000, 170000, 150000, 120000, 100000, 80000, 50000, 30000, 25000});
		this.iconNames = new char[0];
		this.reset();
		this.clearFlags();
		this.saveGame(-1);
	}

	public final void enterState(final int n) {
		switch (n) {
			case 1: {
				instance = this;
				this.setTable(new int[]{14, 12, 13, 9, 1, 11, 10, 15, 0, 5, 2, 3, 4, 17});
				return;
			}
			case 2:
			case 3: {
				this.hintText = null;
				this.descText = null;
				this.setTable(new int[]{22, 3, 4});
				return;
			}
			case 4: {
				if (this.isUpgraded()) {
					this.reset();
					this.clearFlags();
				}
				if (this.fullScreen) {
					loadFrame(10);
				}
				if (this.audioEnabled) {
					loadFrame(5);
					return;
				}
				break;
			}
			case 6: {
				AppMidlet.overlayActive = true;
				loadFrame(23);
				return;
			}
			case 7: {
				this.setScreenState(0);
				return;
			}
			case 8: {
				this.setTable(new int[]{8, 6, 7, 20, 18, 21, 16});
				return;
			}
			case 9:
			case 10: {
				releaseImage(0);
				this.setTable(new int[]{0, 22, 3, 4});
				return;
			}
			case 11: {
				this.setTable(new int[]{19, 16});
				return;
			}
			case 12: {
				this.hintText = getFrameChars(7);
				this.descText = getFrameChars(8);
				syncTitles();
				break;
			}
			default:
				break;
		}
	}

	public final void onAction(int n, final int n2) {
		switch (n) {
			case 1: {
				if (currentLocale == -1) {
					showLayout(30, buildLayout(false));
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
				this.bubbleActive = false;
				return;
			}
			case 3: {
				loadFrame(4);
				playSound(0);
				return;
			}
			case 4: {
				resetState();
				releaseImage(1);
				this.cachedImage = null;
				cursorView = null;
				// Images and sprites are dropped before the collector runs so their memory can be
				// reclaimed.
				System.gc();
				this.fullScreen = false;
				this.audioEnabled = false;
				if (n2 != 9) {
					updateAll();
					return;
				}
				break;
			}
			case 6: {
				finishScript();
				AppMidlet.overlayActive = false;
				return;
			}
			case 7: {
				if (n2 != 7) {
					sprites = null;
					screens = null;
					gameSprite = null;
					backdropSprite = null;
					buttonSprites = null;
					hudSprites = null;
					fontData = null;
					currentScreen2 = null;
					frameSprites = null;
					// The ribbon font is reloaded after every other font is dropped, so it stays
					// available.
					gameScreen = FrameFont.loadSpriteFont("/ribbon.uspac", "/ribbon.png", null, 0, null);
					resetState();
					releaseImage(2);
					updateAll();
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
										this.menuState = 6;
										this.setState(11);
										return;
									}
									if (s.equals("#9400")) {
										this.menuState = 5;
										this.setState(11);
										return;
									}
									if (s.equals("#6736")) {
										this.maxLevel = saveBuffer[0] - 1;
										return;
									}
									if (s.equals("#7267")) {
										this.score += 10000;
										return;
									}
									if (!s.equals("#1111")) {
										if (s.equals("#6679")) {
											this.bossIndex = 0;
											if (this.blastGrid == null) {
												this.bossHealth = 15;
												this.bodyCount = 27;
												this.bossCount = 7;
												this.bossStage = this.bossHealth + this.bodyCount + this.bossCount;
												// The grid holds bossHealth + bodyCount + bossCount
												// rows, but the first loop writes rows 0 to 26, so
												// rows 15 to 26 are overwritten by the second loop.
												this.blastGrid = new int[this.bossStage][2];
												for (int i = 0; i < this.bodyCount; ++i) {
													this.blastGrid[i][0] = i + 38;
													this.blastGrid[i][1] = i + 70;
												}
												for (int j = 0; j < this.bodyCount; ++j) {
													this.blastGrid[this.bossHealth + j][0] = j + 131220;
													this.blastGrid[this.bossHealth + j][1] = j + 131192;
												}
												for (int k = 0; k < this.bossCount; ++k) {
													this.blastGrid[this.bossHealth + this.bodyCount + k][0] = k + 131221;
												}
											}
											this.setState(98);
											return;
										}
										if (s.startsWith("#7268")) {
											// Only the single digit right after the prefix is
											// read; a code with nothing after the prefix throws an
											// out-of-range error.
											final int charAt = s.charAt("#7268".length()) - '0';
											if (this.isListed(charAt)) {
												sprites[selectedIndex].setType(charAt);
												return;
											}
										}
									}
								} else if (this.busy3 == 0 && selectedIndex != -1 && sprites[selectedIndex].getState() == 6) {
									sprites[selectedIndex].setState(0);
									sprites[selectedIndex].setType(9);
									return;
								}
							} else if (this.busy3 == 0 && selectedIndex != -1 && sprites[selectedIndex].getState() == 6 && sprites[selectedIndex].getSubState() == 0) {
								sprites[selectedIndex].setState(12);
								return;
							}
						} else if (this.busy3 == 0 && selectedIndex != -1 && sprites[selectedIndex].getState() == 6 && sprites[selectedIndex].getSubState() == 0) {
							sprites[selectedIndex].setState(11);
							return;
						}
					} else if (this.busy3 == 0 && selectedIndex != -1 && sprites[selectedIndex].getState() == 6 && sprites[selectedIndex].getSubState() == 0) {
						sprites[selectedIndex].setState(10);
						return;
					}
				} else if (this.busy3 == 0 && selectedIndex != -1 && sprites[selectedIndex].getState() == 6 && sprites[selectedIndex].getSubState() == 0) {
					sprites[selectedIndex].setState(9);
					return;
				}
			} else {
				this.bonusRemaining = 3;
				return;
			}
		} else {
			this.toggleFlag = !this.toggleFlag;
			this.blinkTimer = 3;
		}
	}

	/**
	 * Bits of columnCount pick the corners: bit 1 places the bars along the bottom edge, bit 2
	 * along the top, bit 4 and bit 8 choose which of the two bars moves.
	 */
	static void buildSlotLayout() {
		int leftY = 0;
		GameCanvas.commands = new Vector();
		GameCanvas.nameBuffer = null;
		GameCanvas.helpText2 = null;
		initSprite(GameCanvas.slotTableA = new short[30], 0, 3, 0, 3);
		writeFont(slotTableA, 0, bannerLayer);
		initSprite(GameCanvas.dataBuffer2 = new short[30], 0, 3, 0, 3);
		writeFont(dataBuffer2, 0, bannerLayer);
		int leftX = 0;
		int rightY = 0;
		final int n4 = layoutSpacing;
		int rightX = 0;
		if ((columnCount & 0x1) != 0x0) {
			if ((columnCount & 0x4) == 0x0) {
				if ((columnCount & 0x8) != 0x0) {
					leftX = 120;
					leftY = 320 - n4;
				} else {
					rightX = 120;
					leftX = 0;
					leftY = 320 - n4;
					rightY = 320 - n4;
				}
			} else {
				rightX = 0;
				rightY = 320 - n4;
			}
		}
		if ((columnCount & 0x2) != 0x0) {
			if ((columnCount & 0x4) == 0x0) {
				if ((columnCount & 0x8) != 0x0) {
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
		AppMidlet.setNodeBounds(slotTableA, 0, leftX, leftY, 120, n4);
		int z;
		// A bar on the right half of the 240-wide screen uses anchor 8, the left one anchor 4.
		if (leftX != 0) {
			z = 8;
		} else {
			z = 4;
		}
		setSpriteLayer(slotTableA, 0, z | 2);
		AppMidlet.setNodeBounds(dataBuffer2, 0, rightX, rightY, 120, n4);
		int z2;
		if (rightX == 0) {
			z2 = 4;
		} else {
			z2 = 8;
		}
		setSpriteLayer(dataBuffer2, 0, z2 | 2);
	}

	public static void loadRibbonFile(final String s) {
		try {
			final DataInputStream openStream = openResource(s);
			try {
				GameCanvas.frameBase = openStream.read();
				final int read = openStream.read();
				GameCanvas.frameData = new short[read][];
				for (int i = 0; i < read; ++i) {
					openStream.readShort();
					final short[] array = GameCanvas.frameData[i] = new short[openStream.readShort()];
					array[7] = -1;
					int n = 0;
					// Each node record has a variable length; the group handlers below set how far
					// to advance, defaulting to 25 shorts when no group changes it.
					do {
						final short type = openStream.readShort();
						AppMidlet.initNode(array, n, type, openStream.readShort(), (short) openStream.read());
						array[n + 22] = (short) openStream.readByte();
						final byte byte1 = openStream.readByte();
						char[] n2 = null;
						if (byte1 != 0 && byte1 != -3) {
							n2 = getFrameChars(openStream.readInt());
						}
						AppMidlet.setNodeText(array, n, n2, byte1);
						final byte byte2 = openStream.readByte();
						char[] n3 = null;
						if (byte2 != 0 && byte2 != -3) {
							n3 = getFrameChars(openStream.readInt());
						}
						int n8 = 25;
						int n6 = 0;
						AppMidlet.setNodeAltText(array, n, n3, byte2);
						// find the highest 3-bit group of the type, then walk the groups downwards
						for (; type >>> n6 != 0; n6 += 3) {
						}
						n6 -= 3;
						do {
							switch (type >>> n6) {
								case 1: {
									n8 = openStream.readShort();
									break;
								}
								case 2: {
									array[n + 25] = (short) openStream.read();
									final int n9 = openStream.read();
									array[n + 26] = (short) n9;
									for (int k = 0; k < n9; ++k) {
										setEntryLink(array, n, k, openStream.readShort());
									}
									// A list node takes 30 shorts of header plus one link slot per
									// child.
									n8 = n9 + 30;
									break;
								}
								case 3: {
									array[n + 29] = -1;
									array[n + 25] = -1;
									array[n + 26] = -1;
									writeString(array, n, getFrameChars(openStream.readInt()));
									setSpriteLayer(array, n, openStream.readShort());
									n8 = 30;
									break;
								}
								case 4: {
									// The count is stored low byte first, unlike the big-endian
									// shorts read elsewhere in the stream.
									array[n + 26] = (short) (openStream.read() | openStream.read() << 8);
									array[n + 25] = -1;
									n8 = 27;
									break;
								}
								case 25: {
									array[n + 30] = (short) openStream.read();
									n8 = 33;
									break;
								}
								default:
									break;
							}
							n6 -= 3;
						} while (n6 >= 0);
						// The loop ends only when the offset reaches or passes the array length
						// read from the stream, so record sizes must add up exactly to that
						// length.
						n += n8;
					} while (n < array.length);
				}
			} finally {
				openStream.close();
			}
		} catch (Exception ex) {
		}
	}

	public static void loadStringTable(final int n, String s) {
		char[][] lines = null;
		if (GameCanvas.localeSuffix != null) {
			// With no locale chosen yet, the first suffix pair is used.
			final int n2 = (GameCanvas.currentLocale == -1) ? 0 : GameCanvas.currentLocale;
			final StringBuffer sb = new StringBuffer(s);
			final int lastIndex2 = s.lastIndexOf(46);
			char[] array = null;
			if (GameCanvas.localeSuffix != null) {
				array = new char[]{GameCanvas.localeSuffix[n2 << 1], GameCanvas.localeSuffix[(n2 << 1) + 1]};
			}
			// the two-letter locale code goes in front of the file extension
			s = sb.insert(lastIndex2, array).toString();
		}
		try {
			final DataInputStream openStream = openResource(s);
			try {
				int n5 = 0;
				final int unsignedByte = openStream.readUnsignedByte();
				// Entry i + 1 holds the running total of line counts, so table n spans lines
				// offsetTable[n] up to but not including offsetTable[n + 1].
				GameCanvas.offsetTable = new int[unsignedByte + 1];
				for (int i = 0; i < unsignedByte; ++i) {
					n5 += openStream.readShort();
					GameCanvas.offsetTable[i + 1] = n5;
				}
				final int n6 = GameCanvas.offsetTable[n];
				final int n7 = GameCanvas.offsetTable[n + 1];
				lines = new char[n7 - n6][];
				int n8 = 0;
				// Lines before the wanted table are still read, because readUTF cannot skip ahead
				// without decoding each string.
				for (int j = 0; j < n7; ++j) {
					final String utf = openStream.readUTF();
					if (utf == null) {
						break;
					}
					if (j >= n6) {
						lines[n8] = utf.toCharArray();
						++n8;
					}
				}
			} finally {
				openStream.close();
			}
		} catch (Exception ex) {
		}
		// The table array is sized once from the first file loaded, so later files must not hold
		// more tables than the first.
		if (GameCanvas.dialogText == null) {
			GameCanvas.dialogText = new char[(GameCanvas.offsetTable != null) ? (GameCanvas.offsetTable.length - 1) : 0][][];
		}
		GameCanvas.dialogText[n] = lines;
	}

	private void collectSlotsByState(final int n) {
		this.bubbleActive = true;
		// Candidate indices are gathered, then one is chosen at random; if none match, case 2 and
		// case 1 fall back to their own frames and case 0 does nothing.
		final int[] array = new int[this.maxLevel + 1];
		int n2 = 0;
		switch (n) {
			case 0: {
				for (int i = 0; i <= this.maxLevel; ++i) {
					if (this.lookupAt(i, 2) == 0) {
						array[n2] = i;
						++n2;
					}
				}
				break;
			}
			case 1: {
				for (int j = 0; j <= this.maxLevel; ++j) {
					int n3 = n2;
					if (this.lookupAt(j, 2) == 1) {
						array[n2] = j;
						n3 = n2 + 1;
					}
					n2 = n3;
				}
				break;
			}
			case 2: {
				for (int k = 0; k <= this.maxLevel; ++k) {
					int n4 = n2;
					if (this.lookupAt(k, 2) == 2) {
						array[n2] = k;
						n4 = n2 + 1;
					}
					n2 = n4;
				}
				break;
			}
		}
		if (n2 > 0) {
			this.stage = array[randomBelow(n2)];
			setSlot(8);
			return;
		}
		if (n == 2) {
			loadFrame(7);
			return;
		}
		if (n == 1) {
			loadFrame(6);
		}
	}

	// Neighbour of a cell on the 11 x 15 hex grid; directions 0..5 run clockwise from the left.
	public final int[] neighbourCell(int n, final int n2, int n3, final int[] array) {
		// Rows alternate their horizontal offset, so diagonal neighbours shift by one column on
		// one kind of row.
		int n4;
		if (isSecondary(n2)) {
			n4 = 0;
		} else {
			n4 = 1;
		}
		switch (n3) {
			case 0: {
				array[0] = n - 1;
				array[1] = n2;
				break;
			}
			case 1: {
				array[0] = n - 1 + n4;
				array[1] = n2 - 1;
				break;
			}
			case 2: {
				array[0] = n + n4;
				array[1] = n2 - 1;
				break;
			}
			case 3: {
				array[0] = n + 1;
				array[1] = n2;
				break;
			}
			case 4: {
				array[0] = n + n4;
				array[1] = n2 + 1;
				break;
			}
			case 5: {
				array[0] = n - 1 + n4;
				array[1] = n2 + 1;
				break;
			}
		}
		// Off-grid coordinates are set to -1 independently, so a caller must check both entries.
		if (array[0] < 0 || array[0] >= 11) {
			n3 = -1;
			array[0] = n3;
		}
		if (array[1] < 0 || array[1] >= 15) {
			n3 = -1;
			array[1] = n3;
		}
		return array;
	}

	public final void findNearestCell(final int n, final int n2, final int[] array) {
		// Cells are 21 pixels wide and 17 pixels apart vertically, with alternate rows shifted 10
		// pixels.
		int n3 = (n2 - this.gridOriginY - 10) / 17;
		int n4;
		if (isSecondary(n3)) {
			n4 = 0;
		} else {
			n4 = 10;
		}
		int n6 = (n - this.gridOriginX - n4) / 21;
		// The right edge of a shifted row can round to one column past the grid, so it is clamped
		// back.
		if (n6 == this.gridCols) {
			n6 = this.gridCols - 1;
		}
		this.getCellPosition(n6, n3, this.blinkTable);
		final int n8 = this.blinkTable[0];
		final int n9 = this.blinkTable[1];
		// The guessed cell is then refined by comparing squared distances to the centres of its
		// six neighbours, since the division only gives the enclosing rectangle.
		int n10 = (n - n8) * (n - n8) + (n2 - n9) * (n2 - n9);
		for (int i = 0; i < 6; ++i) {
			this.neighbourBuffer = this.neighbourCell(n6, n3, i, this.neighbourBuffer);
			final int n13 = this.neighbourBuffer[0];
			final int n14 = this.neighbourBuffer[1];
			if (n13 != -1 && n14 != -1) {
				this.getCellPosition(n13, n14, this.blinkTable);
				final int n15 = this.blinkTable[0];
				final int n16 = this.blinkTable[1];
				final int n17 = (n - n15) * (n - n15) + (n2 - n16) * (n2 - n16);
				if (n17 < n10) {
					n3 = n14;
					n10 = n17;
					n6 = n13;
				}
			}
		}
		array[0] = n6;
		array[1] = n3;
	}

	public final int getSelectionIndex() {
		return this.bankCount;
	}

	public final int getBlinkTimer() {
		return this.blinkTimer;
	}

	public final int getCoinCount() {
		return this.coinCount3;
	}

	public final int getCurrentPlayer() {
		return this.busy3;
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

	private static void drawSprite(final Graphics graphics, final int n, final int n2, final int n3) {
		gameSprite.drawFrame(graphics, n3, -1, n, n2);
	}

	private static void drawShape(final Graphics graphics, final short[] array) {
		final short n = array[3];
		final short n2 = array[4];
		graphics.translate((int)n, (int)n2);
		// The translation is undone with the negated offsets so the graphics origin is restored
		// for the caller.
		final int n3 = -n2;
		paintNode(array, 0, graphics, (int)(short)array[5], (int)(short)array[6]);
		graphics.translate(-(int)n, n3);
	}

	/**
	 * Links both ways: the parent keeps the child offset in its slot list, and the child records
	 * its parent offset and its position in that list.
	 */
	public static void setEntryLink(final short[] array, final int n, final int n2, final int n3) {
		array[n + 30 + n2] = (short)n3;
		array[n3 + 7] = (short)n;
		array[n3 + 8] = (short)n2;
	}
}
