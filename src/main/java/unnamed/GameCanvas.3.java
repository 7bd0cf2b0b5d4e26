package unnamed;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static final char[][] textTable;
	public static final int[] colorTable;
	private static FrameFont currentScreen;
	private static int cellSize;
	private static int selectedIndex;
	private static int[] angleTable;
	private static byte[] dataBuffer;
	private static boolean paused;
	private static char[] textBuffer;
	private static GameCanvas instance3;
	private static GameCanvas activeCanvas;
	private static char[][] menuLabels;
	private static char[][] helpText;
	private static short[] dataBuffer2;
	private static FrameFont cursorView;
	private static long lcgSeed;
	private static int[] byteBuffer;
	private static int columnCount;
	private static int layoutSpacing;
	private static int counter;
	private static int cursorX2;
	private static int blinkTimer3;
	public static FrameFont[] screens;
	static byte[] saveBuffer;
	private char[][] menuItems;
	private int exitCount;
	private int lifeCount;
	private int currentPage;
	private int bucketCount;
	private FrameFont textFont;
	private int menuSpacing;
	private int markerIndex;
	private int linesPerPage;
	private int cooldown;
	public boolean audioEnabled;
	public boolean fullScreen;

	private static void updateNode(short[] components, int startIndex) {
		if (RecordUtil.isVisible(components, startIndex)) {
			boolean enabled = (components[startIndex + 2] & 4) != 0;
			if (enabled) {
				if (RecordUtil.isType(components, startIndex, 25) && counter == startIndex) {
					// Only the focused input node (counter holds its start index) advances the
					// cursor blink, in 50-unit ticks; when the timer goes below zero the state
					// changes and the timer is reset to 500.
					if (cursorX2 > 0 && (blinkTimer3 -= 50) < 0) {
						if (cursorX2 == 3 || cursorX2 == 4) {
							// XOR with 7 swaps states 3 and 4, toggling the two blink phases.
							cursorX2 ^= 7;
							blinkTimer3 = 500;
						} else {
							// Any other nonzero state ends blinking once the text reaches the
							// length limit held at offset 32; otherwise it re-enters phase 3.
							if ( readString(components, startIndex).length >= components[startIndex + 32]) {
								cursorX2 = 0;
							} else {
								cursorX2 = 3;
								blinkTimer3 = 500;
							}
						}
						updateSpriteFrame(components, startIndex);
					}
				}
				// Read from the shared instance; a null instance3 throws here for every enabled
				// node.
				int k = instance3.bucketCount;
				
				switch (components[startIndex + 1]) {
					case 16:
					{
						long nTime = getElapsed(0);
						// For the first 10000 units of elapsed time node 90 blinks; after that the
						// script condition is checked on every update.
						if (nTime < 10000) {
							// blink node 90 every half second
							RecordUtil.setVisible(components, 90, nTime % 1000 < 500);
						} else {
							checkScriptCondition(16);
						}
						break;
					}
					case 112: {
						boolean flag2 = readString(components, startIndex).length != 0;
						// Soft-key commands are shown only while the field holds text, and cleared
						// when it is empty.
						RecordUtil.setLeftCommand(components, startIndex,  flag2 ? getFrameChars(10) : null, flag2 ? -1 : 0);
						RecordUtil.setRightCommand(components, startIndex,  flag2 ? getFrameChars(9) : null, flag2 ? -1 : 0);
						loadTitleText();
						break;
					}
					case -47: {
						boolean flag2 = readString(components, startIndex).length != 0;
						RecordUtil.setLeftCommand(components, startIndex,  flag2 ? getFrameChars(10) : null, flag2 ? -1 : 0);
						RecordUtil.setRightCommand(components, startIndex,  flag2 ? getFrameChars(9) : null, flag2 ? -1 : 0);
						loadTitleText();
						break;
					}
				}
			}
			if (RecordUtil.isType(components, startIndex, 2)) {
				// Offset 26 holds the child count and the child start indices follow from offset
				// 30, so containers recurse depth first.
				int endIndex = startIndex + 30 + components[startIndex + 26];
				for (int k = startIndex + 30; k < endIndex; k++) {
					updateNode(components, components[k]);
				}
			}
		}
	}
	public static int measureNode(short[] components, int startIndex, int style, int minSize, int maxSize) {
		int nodeType = components[startIndex];
		switch (nodeType) {
			case 2:
				int lineWidth = minSize;
				// Bit 1 of columnCount reserves one spacing on the right, bit 2 reserves one on
				// the left and moves the node right by that amount.
				if (columnCount != 0x00 && (components[startIndex + 2] & 32) != 0) {
					int k = 0;
					int dist = layoutSpacing;
					if ((columnCount & 1) != 0) {
						maxSize -= dist;
					}
					if ((columnCount & 2) != 0) {
						k += dist;
						maxSize -= dist;
					}
					RecordUtil.setPosition(components, startIndex,0x00, k);
					lineWidth = maxSize >= minSize ? minSize : maxSize;
				}
				GameCanvas canvasRef = instance3;
				int point = canvasRef.bucketCount;
				
				try {
					switch (components[startIndex + 25]) {
						case 1: {
							for (int k = 0, count = components[startIndex + 26]; k < count; ++k) {
								measureNode(components, getSpriteSlot(components, startIndex, k), style, maxSize, maxSize);
							}
							break;
						}
						case 3:
						case 4: {
							// Types 3 and 4 split two children: the first measured child gets its
							// natural size, the other the remainder. In type 4 the measured child
							// (index 1) is placed at maxSize - size1; in type 3 the second child
							// is placed after size1.
							int _k = components[startIndex + 25] - 3;
							int target = getSpriteSlot(components, startIndex, _k);
							int size1 = measureNode(components, target, style, 0x00, maxSize);
							int other = getSpriteSlot(components, startIndex, _k ^ 0x01);
							measureNode(components, other, style, maxSize - size1, maxSize - size1);
							if (_k == 0x00) {
								target = other;
							}
							RecordUtil.setPosition(components, target, 0x00, _k != 0x00 ? maxSize - size1 : size1);
							break;
						}
						default: {
							maxSize = canvasRef.layoutLine(components, startIndex, style, lineWidth, maxSize, false);
						}
					}
					RecordUtil.setSize(components, startIndex, style, maxSize);
				} catch (RuntimeException e) {
					e.printStackTrace();
					throw e;
				}
				int j = components[startIndex + 26];
				// Offsets 27 and 28 record the first and last visible child; they keep their old
				// values when no child is visible.
				for (int i = 0x00; i < j; ++i) {
					if (RecordUtil.isVisible(components, getSpriteSlot(components, startIndex, i))) {
						components[startIndex + 27] = (short) i;
						break;
					}
				}
				for (int i = j - 0x01; i >= 0x00; --i) {
					if (RecordUtil.isVisible(components, getSpriteSlot(components, startIndex, i))) {
						components[startIndex + 28] = (short) i;
						break;
					}
				}
				break;
			case 3:
				maxSize = layoutText(components, startIndex, minSize, maxSize, style, false, readString(components, startIndex));
				break;
			case 4: {
				Sprite sprRef = readRef(components, startIndex);
				// A missing sprite measures 0 and is then raised to minSize.
				maxSize = ((sprRef == null) ? 0x00 : sprRef.image.getHeight());
				if (maxSize < minSize) {
					maxSize = minSize;
				}
				RecordUtil.setSize(components, startIndex, style, maxSize);
				break;
			}
			case 25: {
				maxSize = layoutSprite(components, startIndex, style, minSize, maxSize);
				break;
			}
			default: {
				maxSize = 0x00;
			}
		}
		return maxSize;
	}
	protected static int layoutText(short[] components, int startIndex, int minHeight, int maxHeight, int width, boolean safe, char[] string) {
		int _type = components[startIndex + 1];
		RecordUtil.setScrolling(components, startIndex, safe);
		RecordUtil.setScrollPosition(components, startIndex, 0x00);
		if (!RecordUtil.isVisible(components, startIndex)) {
			return 0x00;
		}
		// Action and nine-key text leaves 20 pixels for the frame, and action text loses 20 more
		// in height below.
		int wrapWidth = (isActionKey(_type) ||isNineKey(_type) ? width - 20 : width);
		char[][] charsPre = wrapText(readFont(components, startIndex), string, wrapWidth);
		writeCharGrid(components, startIndex, charsPre);
		int gap = components[startIndex + 28];
		int lineHeight = !RecordUtil.compactLayout && !isActionKey(_type)
				? RecordUtil.getSkin(components, startIndex).getFrameHeight(0x0B)
				: readFont(components, startIndex).getCellWidth();
		lineHeight = isNineKey(_type) ? RecordUtil.getSkin(components, startIndex).getFrameHeight(11) / 2
				: lineHeight;
		lineHeight = isThreeKey(_type) ? readFont(components, startIndex).getCellWidth() : lineHeight;
		// n lines take n heights plus n-1 gaps: three lines of 12 with gap 2 give 40.
		int result = (lineHeight + gap) * charsPre.length - gap;
		if (isActionKey(_type)) {
			maxHeight -= 20;
		}
		if (result > maxHeight) {
			// The second pass is made with safe true, so it clamps rather than recursing again;
			// the scroll-bar width comes off the wrap width.
			if (safe) {
				result = maxHeight;
				// The visible line count uses the font cell size plus gap, which may differ from
				// the skin line height used above.
				RecordUtil.setScrollVisibleCount(components, startIndex, (maxHeight + gap)
						/ (readFont(components, startIndex).getCellWidth() + gap));
				RecordUtil.setScrollTotalCount(components, startIndex, charsPre.length);
			} else {
				// too tall: lay out again with room for the scroll bar
				result = layoutText(
						components, startIndex, minHeight, maxHeight, width - activeCanvas.getBonusOffset(), true, string);
			}
		}
		result = result < minHeight ? minHeight : result;
		RecordUtil.setSize(components, startIndex, width, result);
		if (!RecordUtil.compactLayout) {
			if ((components[startIndex + 27] & 128) != 0 || _type == 152) {
				components[startIndex + 6] = (short) RecordUtil.getSkin(components, startIndex).getFrameHeight(10);
			}
			if (RecordUtil.hasSkin(components, startIndex)) {
				RecordUtil.getSkin(components, startIndex);
			}
		}
		return result;
	}
	public static void paintNode(short[] components, int startIndex, Graphics graphics, int width, int height) {
		int _type = components[startIndex + 1];
		if (RecordUtil.compactLayout) {
			if (_type == 19 || _type == -1) {
				;
			} else {
				RecordUtil.paintBackground(components, startIndex, graphics, width, height);
			}
		}
		int _styleOverride = components[startIndex + 27];
		// Alignment bits in the low nibble pick x: 4 means left (0), 1 means centre (width / 2),
		// else right edge. Bits 0x10, 0x02 and 0x20 do the same for y.
		int x = ((_styleOverride & 0xD) != 4) ? (width) : 0;
		x = (((_styleOverride & 0xD) != 1) ? x : (x / 2));

		int y = (_styleOverride & 0x32) != 0x10 ? (height) : 0;
		y = (((_styleOverride & 0x32) != 0x02) ? y : (y / 2));
		graphics.setColor(RecordUtil.getColor(components, startIndex,2));
		FrameFont  frame_font = readFont(components, startIndex);
		int gap = components[startIndex + 28];
		char[][] t_string = readCharGrid(components, startIndex);
		int cbSize1;
		int cbOffset;
		if (RecordUtil.isScrolling(components, startIndex)) {
			cbOffset = components[startIndex + 15];
			cbSize1 = components[startIndex + 16];
		} else {
			cbOffset = 0x00;
			cbSize1 = t_string.length;
		}
		boolean invert = (_styleOverride & 0x80) != 0;
		boolean flag2 = false;
		if (RecordUtil.isInputBox(components, startIndex)) {
			flag2 = startIndex == counter;
			if (!RecordUtil.compactLayout) {
				FrameFont frame = RecordUtil.getSkin(components, startIndex);
				int visible_end = cbOffset + cbSize1;
				int visible_start = cbOffset;
				if (t_string != null && frame != null) {
					int cb_width = frame.getFrameWidth(4);
					int cb_height = frame.getFrameHeight(4);
					// Total height of the visible rows only, used for vertical centring or bottom
					// anchoring of the box.
					int totalHeight = (visible_end - visible_start) * (cb_height + gap) - gap;
					int lastY;
					lastY = (_styleOverride & 0x32) != 0x20 ? ((_styleOverride & 0x32) != 2 ? y : (y - totalHeight / 2)) : y - totalHeight;
					for (int i = 0; i < t_string.length; ++i) {
						int trackW = components[startIndex + 5] - 22 - 10 - frame.getFrameWidth(3) - frame.getFrameWidth(1);
						if (flag2) {
							frame.drawFrame(graphics, 3, -1, 22 + frame.getFrameWidth(3), lastY);
						} else {
							frame.drawFrame(graphics, 0, -1, 22 + frame.getFrameWidth(3), lastY);
						}
						int k = 0;
						int ox = graphics.getClipX();
						int oy = graphics.getClipY();
						int ocx = graphics.getClipWidth();
						int ocy = graphics.getClipHeight();
						// The repeated track tile is clipped to the track width so the last tile
						// does not spill past the right cap; the caller's clip is restored after.
						graphics.setClip(22 + frame.getFrameWidth(3), lastY, trackW, totalHeight);
						while (k < trackW) {
							if (!flag2) {
								frame.drawFrame(graphics, 5, -1, 22 + frame.getFrameWidth(3) + k, lastY);
							} else {
								frame.drawFrame(graphics, 4, -1, 22 + frame.getFrameWidth(3) + k, lastY);
							}
							k += cb_width;
						}
						graphics.setClip(ox, oy, ocx, ocy);
						if (!flag2) {
							frame.drawFrame(graphics, 2, -1, 22 + frame.getFrameWidth(3) + trackW, lastY);
						} else {
							frame.drawFrame(graphics, 1, -1, 22 + frame.getFrameWidth(3) + trackW, lastY);
						}
						lastY += cb_height + gap;
					}
				}
			}
		} else if (invert || _type == 152) {
			if (!RecordUtil.compactLayout) {
				// Clears bits 0x80 to 0x200 before the text pass.
				_styleOverride &= ~0x380;
				RecordUtil.getSkin(components, startIndex).drawFrame(graphics, 10, -1, width / 2, 0);
			}
		}
		if (isActionKey(_type)) {
			drawFrame(graphics, width, height);
		}
		drawLines(graphics, t_string, cbOffset, cbOffset + cbSize1, frame_font, x, y, gap, _styleOverride);
	}
	static void paintChildren(short[] components, int startIndex, Graphics graphics) {
		if (RecordUtil.isVisible(components, startIndex)) {
			int _x = components[startIndex + 3];
			int _y = components[startIndex + 4];
			graphics.translate(_x, _y);
			int clipWO = components[startIndex + 5], clipHO = components[startIndex + 6];
			int ox = graphics.getClipX(), oy = graphics.getClipY(), ocx = graphics.getClipWidth(), ocy = graphics.getClipHeight();
			// Children draw in the node's local coordinates; clip and translation are restored at
			// the end so siblings are unaffected.
			graphics.clipRect(0,0, clipWO, clipHO);
			int type = components[startIndex + 1];
			
			if (RecordUtil.compactLayout || !isActionKey(type) && !isMenuKey(type)) {
				if (!RecordUtil.compactLayout) {
					clipWO -= activeCanvas.getBonusOffset();
					graphics.translate(clipWO / 2, 0x00);
				}
				boolean updateIdx = type == 23 || type == 51 || type == 65 || type == 85 || type == 36 || type == 111 || type == 61 || type == 119 || type == 135 || type == 153;
				if (updateIdx && activeCanvas.isPlaying()) {
					int barHeight = components[startIndex + 6];
					int barW = cursorView.getFrameWidth(7);
					int barTop = cursorView.getFrameHeight(6) / 2;
					int bx = graphics.getClipX();
					int by = graphics.getClipY();
					int bcx = graphics.getClipWidth();
					int bcy = graphics.getClipHeight();
					int trackH = barHeight - 2 * barTop;
					// The clip keeps bar tiles between the top and bottom caps.
					graphics.setClip(-barW, barTop, 2 * barW, trackH);
					for (int y = cursorView.getFrameHeight(13); y < trackH; y += cursorView.getFrameHeight(12)) {
						cursorView.drawFrame(graphics, 12, -1, 0, barTop + y);
					}
					cursorView.drawFrame(graphics, 13, -1, 0, barTop);
					cursorView.drawFrame(graphics, 14, -1, 0, barTop + trackH);
					graphics.setClip(bx, by, bcx, bcy);
				}
				if (RecordUtil.isScrolling(components, startIndex)) {
					if (RecordUtil.compactLayout) {
						clipWO -= activeCanvas.getBonusOffset();
						graphics.translate(clipWO, 0x00);
					}
					int orig_scroll_index = components[startIndex + 15];
					int scroll_data_max_count = components[startIndex + 16];
					int scrollContentSize = components[startIndex + 17];
					activeCanvas.drawScrollBar(components, startIndex, graphics, orig_scroll_index, scroll_data_max_count, scrollContentSize, true);
					if (RecordUtil.compactLayout) {
						graphics.translate(-clipWO, 0x00);
					}
				}
				if (!RecordUtil.compactLayout) {
					graphics.translate(-clipWO / 2, 0x00);
				}
			}
			switch (components[startIndex + 0x00]) {
				case 0x02: {
					RecordUtil.paintBackground(components, startIndex, graphics, clipWO, clipHO);
					int offset;
					int loop_start;
					int loop_span;
					if (RecordUtil.isScrolling(components, startIndex)) {
						int freeSpace = clipHO - components[startIndex + 29];
						// The scroll index is offset by components[27], read absolutely rather
						// than from startIndex.
						loop_start = components[startIndex + 15] + components[27];
						loop_span = components[startIndex + 16];
						offset = freeSpace / 2 - components[getSpriteSlot(components, startIndex, loop_start) + 4];
					} else {
						offset = 0;
						loop_span = components[startIndex + 26];
						loop_start = 0;
					}
					int sel_menu_type_local = components[startIndex + 1];
					boolean tip_info = (sel_menu_type_local == 55);
					if (!tip_info) {
						if ((isMenuKey(components[startIndex + 1]))) {
							if (RecordUtil.isScrolling(components, startIndex)) {
								int _height = RecordUtil.getSkin(components, startIndex).getFrameHeight(6);
								offset += _height;
								drawFrame(graphics, clipWO, clipHO + (2 * _height));
							} else {
								drawFrame(graphics, clipWO, clipHO);
							}
						}
					} else {
						drawFrame(graphics, clipWO, clipHO);
					}
					graphics.translate(0x00, offset);
					for (int i = loop_start; i < loop_start + loop_span; ++i) {
						paintChildren(components, getSpriteSlot(components, startIndex, i), graphics);
					}

					graphics.translate(0x00, -offset);
					if (!RecordUtil.compactLayout && isMenuKey(type) && RecordUtil.isScrolling(components, startIndex)) {
						int scrollWidth = clipWO - activeCanvas.getBonusOffset();
						int shift = !RecordUtil.compactLayout ? scrollWidth / 2 : scrollWidth;
						graphics.translate(shift, 0x00);
						int orig_scroll_index = components[startIndex + 15];
						int scroll_data_max_count = components[startIndex + 16];
						int scroll_menu_max_count = components[startIndex + 17];
						activeCanvas.drawScrollBar(components, startIndex, graphics, orig_scroll_index, scroll_data_max_count, scroll_menu_max_count, false);
						shift = !RecordUtil.compactLayout ? -scrollWidth / 2 : -scrollWidth;
						graphics.translate(shift, 0x00);
					}
					break;
				}
				case 25: {
					paintNode(components, startIndex, graphics, clipWO, clipHO);
					break;
				}
				case 0x03: {
					paintNode(components, startIndex, graphics, clipWO, clipHO);
					if (!RecordUtil.compactLayout && isActionKey(type) && RecordUtil.isScrolling(components, startIndex)) {
						int scrollWidth = clipWO - activeCanvas.getBonusOffset();
						int shift = !RecordUtil.compactLayout ? scrollWidth / 2 : scrollWidth;
						graphics.translate(shift, 0x00);
						int orig_scroll_index = components[startIndex + 15];
						int scroll_data_max_count = components[startIndex + 16];
						int scroll_menu_max_count = components[startIndex + 17];
						activeCanvas.drawScrollBar(components, startIndex, graphics, orig_scroll_index, scroll_data_max_count, scroll_menu_max_count, false);
						shift = !RecordUtil.compactLayout ? -scrollWidth / 2 : -scrollWidth;
						graphics.translate(shift, 0x00);
					}
					break;
				}
				case 0x04: {
					RecordUtil.paintBackground(components, startIndex, graphics, clipWO, clipHO);
					Sprite sprRef = readRef(components, startIndex);
					int scroll_data_max_count = components[startIndex + 26];
					int x = 0;
					int smf_num_flags = scroll_data_max_count & 0xD;
					
					if (smf_num_flags != 4) {
						x = clipWO - sprRef.image.getWidth();
						if (smf_num_flags == 1) {
							x /= 2;
						}
					}
					int y = 0;
					smf_num_flags = scroll_data_max_count & 0x32;
					if (smf_num_flags != 0x10) {
						y += clipHO - sprRef.image.getHeight();
						if (smf_num_flags == 2) {
							y /= 2;
						}
					}
					// bit 0x100 tiles horizontally, bit 0x200 vertically
					boolean flag1 = (scroll_data_max_count & 0x100) != 0;

					if (flag1) {
						boolean flag2;
						// Tiling first moves the start left or up until it is at or before the
						// edge, so the pattern covers the area from the first pixel.
						for(flag2 = x > 0; flag2; flag2 = x > 0) {
							x -= sprRef.image.getWidth();
						}
					}
					boolean flag3 = (scroll_data_max_count & 0x200) != 0;

					if (flag3) {
						for(boolean flag2 = y > 0; flag2; flag2 = y > 0) {
							y -= sprRef.image.getHeight();
						}
					}
					
					Image image = sprRef.image;
					int startX = x;
					// Draws at least once; with no tiling bits set only one image is drawn.
					do {
						graphics.drawImage(image, x, y, 20);
						if (flag1) {
							x += sprRef.image.getWidth();
							if (x < clipWO) {
								continue;
							}
						}
						if (!flag3) {
							break;
						}
						y += sprRef.image.getHeight();
						if (y >= clipHO) {
							break;
						}
						x = startX;
					} 
					while (true);
					break;
				}
			}
			graphics.setClip(ox, oy, ocx, ocy);
			graphics.translate(-_x, -_y);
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
					res = (short) dis.readShort();
					break;
			}
			return (short) res;
		} catch (Throwable e) {
			// Every failure, including end of stream, leaves through rethrow so callers need not
			// declare IOException.
			throw rethrow(e);
		}
	}
	public static int refineValue(int val) {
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
		drawLines(graphics, menuItems, currentPage * linesPerPage, currentPage * linesPerPage
				+ Math.min(linesPerPage, menuItems.length - currentPage * linesPerPage), textFont, 120,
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
}
