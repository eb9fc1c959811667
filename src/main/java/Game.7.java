/*
 * Static helpers for a canvas game, sharing state through static fields. Scripted strings have
 * their /v and /i tags expanded, and the result is typed out into a paged text box. That box is
 * driven by textChars, textCursor, scrollStartLine, lineIndex, printState and scrollPending:
 * showRewardMessage fills them, drawWrappedText reveals characters, and updateTextState advances
 * pages when its flag is true. The rest covers big-endian byte codecs, 16-pixel tile movement
 * clipping, rectangle tests, framed panels, digit-tile numbers and stream readers. It also
 * rebuilds party stats from level tables and equipped actions, hands out rewards and moves
 * followers behind the player.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable, UiConstants {
	static Widget activeWidget = null;
	static int cursorX;
	static int delayTicks;
	static short flashTimer;
	static TileSet playerSprite = null;
	static TileSet currentSprites = null;
	static int pendingAction = -1;
	static Item[] itemSlots = new Item[16];
	static byte[] byteBuffer1;
	static byte[] byteBuffer2;
	static int widgetOrd = 0;
	static Random random = new Random();
	/**
	 * Script variable table indexed by the three-digit numbers after /v and /i tags, so valid tag
	 * numbers run from 000 to 125.
	 */
	static int[] variables = new int[126];
	static TileSet iconSheet = null;
	static TileSet digitFont = null;
	static TileSet[] partyMembers = null;
	static TileSet[] allUnits = null;
	static int cursor = 0;
	static int[][] actorDefs;
	static int[][][] dbFrames;
	static int[][] dbTableD;
	static int[][] actionTable;
	static int[][] abilityStats;
	static int menuKind = 0;
	static int boxX = 0;
	static int boxY = 0;
	static int boxWidth = 0;
	static int boxHeight = 0;
	static int textX = 0;
	static int textY = 0;
	static int jumpIndex = 0;
	static int textLength = 0;
	static int textPixelWidth = 0;
	static char[] textChars;
	static int textCursor = 0;
	/**
	 * drawWrappedText treats this as the number of lines per page: a page is full once this many
	 * line breaks have happened.
	 */
	static int fontSize = 2;
	static int panelWidth = 360;
	static int scrollStartLine = 0;
	static int lineIndex = 0;
	static int lastLineCount = 0;
	static boolean scrollPending = false;
	static boolean lineBreakFlag;
	static int[] iconIndices = null;
	/**
	 * Text box state as the code uses it: 2 means still revealing, 1 means the page is full and
	 * waiting, 0 means the whole text has been shown.
	 */
	static int printState = 0;
	static TileSet backgroundSprite = null;
	static Image backgroundImage4 = null;

	/**
	 * Replaces each "/v" plus exactly three decimal digits with the value of that variable; for
	 * example "gold /v012!" with variables[12] = 50 gives "gold 50!". A tag with fewer than three
	 * following characters throws from substring or parseInt.
	 */
	private static String expandVariables(String s) {
		StringBuffer stringBuffer = new StringBuffer();
		int i = 0, j, l;
		for (j = s.indexOf("/v"); j >= 0; j = s.indexOf("/v", i)) {
			stringBuffer.append(s.substring(i, j));
			l = Integer.parseInt(s.substring(j + 2, j + 5));
			stringBuffer.append(variables[l]);
			// Skips the two tag characters and the three digits.
			i = j + 2 + 3;
		}
		stringBuffer.append(s.substring(i));
		return stringBuffer.toString();
	}  // 解析含有动态参数的字符串
	/**
	 * Keeps each "/i" marker in the output but removes its digits, recording variables[n] in
	 * iconIndices in tag order so drawWrappedText can draw the icons in sequence.
	 */
	private static String expandIconTags(String s) {
		StringBuffer stringBuffer = new StringBuffer();
		// String length is a safe upper bound on the number of tags.
		iconIndices = new int[s.length()];
		int i = 0, k = 0, i1 = s.indexOf("/i");
		for (; i1 >= 0; i1 = s.indexOf("/i", i)) {
			stringBuffer.append(s.substring(i, i1));
			int l = i1 + 2;
			int i2 = Integer.parseInt(s.substring(l, l + 3));
			iconIndices[k] = variables[i2];
			// One character after the three digits is dropped too, so each tag spans six source
			// characters.
			i = l + 3 + 1;
			stringBuffer.append("/i");
			k++;
		}
		stringBuffer.append(s.substring(i));
		return stringBuffer.toString();
	}
	/**
	 * Draws the current page from scrollStartLine up to, but not including, lineIndex. While
	 * printState is 2, each call reveals one more character; a pending scroll keeps revealing in
	 * the same call until the page fills or the text ends.
	 */
	private static void drawWrappedText(Graphics g, int x, int y)  	// 解析文本
	{
		if (null == textChars)
			return;
		g.setColor(0);
		int j = x;
		int k = y;
		int l = 0, i1 = 0;
		// The whole visible page is redrawn from its start on every call.
		textCursor = scrollStartLine;
		while (true) {
			if (textCursor < lineIndex) {
				if ('/' == textChars[textCursor]) {
					textCursor++;
					// The character after '/' is a code. With an unrecognised code textCursor
					// stays on that letter, so it is then drawn as plain text.
					switch (textChars[textCursor]) {
					case 'w':{
						g.setColor(0xFFFFFF);
						textCursor++;
						continue;
					}
					case 'r':{
						g.setColor(0xFF0000);
						textCursor++;
						continue;
					}
					case 'b':{
						g.setColor(0x000000);
						textCursor++;
						continue;
					}
					case 'i': {
						// Icons sit 10 px lower than text and advance the pen by 16 px.
						drawIcon(g, 0 + iconIndices[l], j, k + 10);
						l++;
						j += 16;
						textCursor++;
						continue;
					}
					case 'n':{
						j = x;
						k += lineHeight;
						textCursor++;
						i1++;
						// A forced break that fills the page sets lineBreakFlag, so
						// updateTextState starts the next page one character later.
						if (i1 == fontSize) {
							printState = 1;
							lineBreakFlag = true;
						}
						continue;
					}
					default:{
						continue;
					}
					} // 文本颜色设定和换行
				}
				lineBreakFlag = false;
				g.drawChar(textChars[textCursor], j, k, 0);
				j += font.charWidth(textChars[textCursor]);
				textCursor++;
				if (textCursor < textLength) {
					// Wraps when the next glyph would reach the right edge x + panelWidth; e.g.
					// with x = 20, panelWidth = 320 and j = 330, a 12 px glyph gives 342, which is
					// not below 340, so it wraps.
					if (j + font.charWidth(textChars[textCursor]) < (x + panelWidth))
						continue;
					j = x;
					k += lineHeight;
					i1++;
					if (i1 != fontSize)
						continue;
					printState = 1;
				} else {
					// End of text: the cursor is parked at the end and lastLineCount keeps how
					// many lines the final page used.
					printState = 0;
					textCursor = textLength;
					lastLineCount = i1;
				}
			}
			// Only the revealing state extends lineIndex; states 0 and 1 stop after one pass.
			if (printState != 2)
				break;
			lineIndex++;
			if (!scrollPending)
				break;
		}

		// The fast-forward request is one-shot and is consumed here.
		if (scrollPending) {
			scrollPending = false;
		}
	} // 绘制并滚动文本框
	/**
	 * Only acts when flag is true. While revealing, it requests a fast-forward of the current
	 * page. On a full page, it starts the next page at lineIndex and switches back to revealing.
	 * After the end of the text, it clears the text, restores the 360 px width and returns 0 so
	 * the caller sees the box closed; otherwise the current state is returned.
	 */
	private static int updateTextState(boolean flag)   	// 判断文本框状态
	{
		if (flag) {
			if (printState == 2) {
				scrollPending = true;
			} else if (printState == 1) {
				printState = 2;
				scrollStartLine = lineBreakFlag ? lineIndex + 1 : lineIndex;
				lineBreakFlag = false;
			} else if (printState == 0) {
				textChars = null;
				textLength = 0;
				panelWidth = 360;
				textCursor = 0;
				scrollStartLine = 0;
				lineIndex = 0;
				printState = 2;
				scrollPending = false;
				return 0;
			}
		}
		return printState;
	}

	/**
	 * Sign of the step comes from the dividend; with a positive divisor, 7/2 gives 4, -7/2 gives
	 * -4 and 6/2 gives 3. A zero divisor throws ArithmeticException.
	 */
	static int divRoundUp(int i, int j)  	// 除法，余数不为零时向远离零的方向取整
	{
		int k = 0;
		int l = i > 0 ? 1 : -1;
		int i1 = i % j;
		int j1 = i / j;
		k = j1 + (i1 != 0 ? l : 0);
		return k;
	}

	/**
	 * Opcode j selects the operation. Codes 0 to 5 are comparisons returning 1 or 0, 6 returns k,
	 * and 7 to 11 are arithmetic, e.g. (5, 8, 2) gives 3. Unknown codes return i unchanged, and
	 * codes 10 and 11 throw when k is 0.
	 */
	static int applyOperation(int i, int j, int k)  	// 做判断用，用于计算
	{
		int l;
		l = i;
		switch(j) {
		case 0:
			l = (i == k) ? 1 : 0;
			break;

		case 1:
			l = (i != k) ? 1 : 0;
			break;

		case 2:
			l = (i < k) ? 1 : 0;
			break;

		case 3:
			l = (i > k) ? 1 : 0;
			break;

		case 4:
			l = (i <= k) ? 1 : 0;
			break;

		case 5:
			l = (i >= k) ? 1 : 0;
			break;

		case 6:
			l = k;
			break;

		case 7:
			l = i + k;
			break;

		case 8:
			l = i - k;
			break;

		case 9:
			l = i * k;
			break;

		case 10:
			l = i / k;
			break;

		case 11:
			l = i % k;
			break;
		}
		return l;
	}

	/**
	 * Stores j big-endian at offset i, so 0x01020304 becomes bytes 01 02 03 04; readInt reverses
	 * it.
	 */
	private static void writeInt(byte abyte0[], int i, int j) {
		for (int k = 0; k < 4; k++) {
			abyte0[(i + 4) - 1 - k] = (byte) (j & 0xff);
			j >>>= 8;
		}

	}
	private static void writeShort(byte abyte0[], int i, short j) {
		for (int k = 0; k < 2; k++) {
			abyte0[(i + 2) - 1 - k] = (byte) (j & 0xff);
			j >>>= 8;
		}

	}  // 写入数据
	/**
	 * Returns how many pixels a mover at (x, y) may advance in direction type (0 up, 1 right, 2
	 * down, 3 left) with 16 px tiles. It returns the full step unless the move enters a new tile
	 * for which tileAtPixel is non-negative; then it returns the gap to that tile's edge. For
	 * example, moving right from x = 30 by 6 into a blocking tile 2 gives 32 - 1 - 30 = 1.
	 */
	static int nextTileCoord(int x, int y, int type, int step) {
		int i = -1, nx = 0, ny = 0;
		int tx = x / 16;    // 当前瓦片 X 坐标
		int ty = y / 16;    // 当前瓦片 Y 坐标
		// 计算移动方向上的次坐标
		switch (type) {
		case 0:  // 上
			i = y; nx = x; ny = y - step;
			break;
		case 1:  // 右
			i = x; nx = x + step; ny = y;
			break;
		case 2:  // 下
			i = y; nx = x; ny = y + step;
			break;
		case 3:  // 左
			i = x; nx = x - step; ny = y;
			break;
		}
		int ntx = nx / 16;  // 次瓦片 X
		int nty = ny / 16;  // 次瓦片 Y
		if (tx == ntx && ty == nty) {
			i = step;  // 未到达下一个瓦片，继续行走
		} else if (tileAtPixel(nx,ny) >= 0) {
			switch (type) {
			case 0:
				i = y - (nty + 1) * 16; // 向上移动，卡在下一瓦片底部
				break;
			case 1:
				i = ntx * 16 - 1 - x;   // 向右移动，卡在下一瓦片左侧
				break;
			case 2:
				i = nty * 16 - 1 - y;   // 向下移动，卡在下一瓦片顶部
				break;
			case 3:
				i = x - (ntx + 1) * 16; // 向左移动，卡在下一瓦片右侧
				break;
			}
		} else {
			i = step; // 下一瓦片可通行，继续前进
		}
		return i;
	} // 判断当前瓦片以及次瓦片，用于确定角色的下一步移动距离
	/**
	 * Masking each byte with 0xff stops negative bytes from sign-extending into the higher bits.
	 */
	private static int readInt(byte abyte0[], int i) {
		int k = 0;
		for (int j = 0; j < 4; j++)
			k = k << 8 | 0xff & abyte0[i + j];
		return k;
	}
	private static short readShort(byte abyte0[], int i) {
		short word0 = 0;
		for (int j = 0; j < 2; j++)
			word0 = (short) (word0 << 8 | 0xff & abyte0[i + j]);
		return word0;
	}
	/**
	 * Only the low 16 bits of j are kept, big-endian.
	 */
	private static void writeShortFromInt(byte abyte0[], int i, int j) {
		for (int k = 0; k < 2; k++) {
			abyte0[(i + 2) - 1 - k] = (byte) (j & 0xff);
			j >>>= 8;
		}

	}
	/**
	 * Edges are inclusive: a point at rx + rw or ry + rh counts as inside.
	 */
	private static boolean isInsideRect(int x, int y, int rx, int ry, int rw, int rh)
	{
		boolean test1 = false;
		int i = 0;
		int j = 0;
		i = x - rx;
		j = y - ry;
		if (i >= 0 && i <= rw && j >= 0 && j <= rh)
			test1 = true;
		return test1;
	}
	/**
	 * Both rectangles are given as x, y, width, height, and touching edges do not count; e.g.
	 * (0,0,10,10) and (10,0,5,5) give 0 + 10 <= 10, so there is no overlap.
	 */
	static boolean rectsOverlap(int i, int j, int k, int l, int i1, int j1, int k1, int l1)
	{
		boolean test2 = false;
		boolean test3 = false;
		if (i < i1 ? i + k <= i1 : i1 + k1 <= i)
			test3 = false;
		else
			test3 = true;
		if (j < j1 ? j + l <= j1 : j1 + l1 <= j)
			test2 = false;
		else
			test2 = true;
		return test2 & test3;
	}
	/**
	 * Java division truncates toward zero, so -7/2 gives -3.
	 */
	private static int quotient(int i, int j) {
		int k = 0;
		int l = 0;
		l = i / j;
		k = l;
		return k;
	} //取整
	private static void resetClip(Graphics g) {
		g.setClip(0, 0, 360, 360);
	}
	// 用边角、横边、竖边图块绘制带边框的面板，图块号小于 0 时不绘制
	private static void drawFrame(Graphics g, int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
		int i2 = 0;
		int j2 = 0;
		int k2 = 0;
		int l2 = 0;
		if (j1 >= 0) {
			i2 = iconSheet.tileWidth(j1);
			j2 = iconSheet.tileHeight(j1);
		}
		if (k1 >= 0)
			k2 = iconSheet.tileHeight(k1);
		if (l1 >= 0)
			l2 = iconSheet.tileWidth(l1);
		// Background colour i fills the inside, inset by the edge tile sizes so the borders cover
		// its rim.
		fillRectColor(g, i, j + l2 - 1, k + k2 - 1, l - l2 * 2 + 2, i1 - k2 * 2 + 2);
		int i3 = j + i2;
		int j3 = k;
		// Clipping out the corner columns keeps the repeated edge tiles from drawing under the
		// corners.
		g.setClip(j + i2, k, l - i2 * 2, i1);
		if (k1 >= 0) {
			int l3 = iconSheet.tileWidth(k1);
			for (; i3 < l + j - l3; i3 += l3) {
				iconSheet.drawTile(g, k1, i3, j3, 0);
				iconSheet.drawTile(g, k1, i3, j3 + i1 - k2, 1);
			}
			// One extra edge tile placed against the far end covers the gap the loop leaves when
			// the length is not a multiple of the tile width.
			iconSheet.drawTile(g, k1, (l + j - l3) - 4, j3, 0);
			iconSheet.drawTile(g, k1, (l + j - l3) - 4, j3 + i1 - k2, 1);
		}
		if (l1 >= 0) {
			int i4 = j;
			int i5 = iconSheet.tileHeight(l1);
			for (int j4 = k + j2; j4 < k + i1 - i5; j4 += i5) {
				iconSheet.drawTile(g, l1, i4, j4, 0);
				iconSheet.drawTile(g, l1, i4 + l - l2, j4, 2);
			}
			iconSheet.drawTile(g, l1, i4, (k + i1 - i5) - 4, 0);
			iconSheet.drawTile(g, l1, i4 + l - l2, (k + i1 - i5) - 4, 2);
		}
		// Corners are drawn last so they sit over the edge tiles.
		if (j1 >= 0) {
			iconSheet.drawTile(g, j1, j, k, 0);
			iconSheet.drawTile(g, j1, j + l - i2, k, 2);
			iconSheet.drawTile(g, j1, j, (k + i1) - j2, 1);
			iconSheet.drawTile(g, j1, j + l - i2, (k + i1) - j2, 3);
		}
		g.setClip(0, 0, 360, 360);
	}

	/**
	 * Requires j > i; j == i divides by zero and throws.
	 */
	static int randomRange(int i, int j) {
		return Math.abs(random.nextInt()) % (j - i) + i;
	} // 返回 [i, j) 范围内的随机数
	private static void fillRectColor(Graphics g, int i, int j, int k, int l, int i1) {
		g.setColor(i);
		g.setClip(j, k, l, i1);
		g.fillRect(j, k, l, i1);
		g.setClip(0, 0, 360, 360);
	}

	/**
	 * MIDP drawRect outlines a box one pixel wider and taller than the given width and height.
	 */
	private static void drawRectColor(Graphics g, int i, int j, int k, int l, int i1) {
		g.setColor(i);
		g.setClip(0, 0, 360, 360);
		g.drawRect(j, k, l, i1);
	}
	static int squaredDistance(int i, int j, int k, int l)
	{
		return (k - i) * (k - i) + (l - j) * (l - j);    //计算两点之间距离的平方
	}
	/**
	 * Uses the same codes as nextTileCoord and returns -1 for the same point. Ties go vertical:
	 * from (0,0) to (5,-5), |dy| is not below |dx|, so the result is 0.
	 */
	static int direction(int i, int j, int k, int l) {
		int i2 = -1;
		if (i == k && j == l)
			i2 = -1;
		else {
			int l2 = l - j;
			int i3 = k - i;
			if (Math.abs(l2) < Math.abs(i3))
				i2 = i3 < 0 ? 3 : 1;
			else
				i2 = l2 < 0 ? 0 : 2;
		}
		return i2;
	} // 计算方向
	/**
	 * Digit tiles start at index i for '0', with '+' at i - 2 and '-' at i - 1, and signs are
	 * drawn only when flag is set. A non-zero l without bit 4 right-aligns the number so it ends
	 * at j; otherwise it runs rightward from j. The return value counts every character, signs
	 * included.
	 */
	private static int drawNumber(Graphics g, int i, boolean flag, int num, int j, int k, int l)
	{
		StringBuffer stringbuffer = new StringBuffer(Integer.toString(num));
		if (flag && num > 0)
			stringbuffer.insert(0, "+");
		char ac[] = stringbuffer.toString().toCharArray();
		TileSet tileset = digitFont;
		int k1 = ac.length;
		if (l != 0 && (l & 4) == 0) {
			// 从最后一位开始向左绘制
			for (int l2 = k1 - 1; l2 >= 0; l2--) {
				char c1 = ac[l2];
				int char1;
				if (c1 == '+') {
					if (!flag)
						continue;
					char1 = i - 2;
				} else if (c1 == '-') {
					if (!flag)
						continue;
					char1 = i - 1;
				} else
					char1 = (c1 - 48) + i;
				int k3 = tileset.tileWidth(char1);
				tileset.drawTile(g, char1, j - k3, k, 0);
				j -= k3;
			}
		} else {
			for (int l2 = 0; l2 < k1; l2++) {
				char c1 = ac[l2];
				int char1;
				if (c1 == '+') {
					if (!flag)
						continue;
					char1 = i - 2;
				} else if (c1 == '-') {
					if (!flag)
						continue;
					char1 = i - 1;
				} else
					char1 = (c1 - 48) + i;
				int k3 = tileset.tileWidth(char1);
				tileset.drawTile(g, char1, j, k, 0);
				j += k3;
			}
		}

		return k1;
	}

	/**
	 * Type code 0 reads a signed byte, 1 a short, 2 an int, 3 an unsigned byte and anything else
	 * an unsigned short; on an exception it prints the trace and returns 0.
	 */
	private static int readValue(DataInputStream stream, int i) {
		int j = 0;
		try {
			switch (i) {
			case 0: // '\0'
				j = stream.readByte();
				break;
			case 1: // '\001'
				j = stream.readShort();
				break;
			case 2: // '\002'
				j = stream.readInt();
				break;
			case 3: // '\003'
				j = stream.readUnsignedByte();
				break;
			default:
				j = stream.readUnsignedShort();
				break;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return j;
	}

	private static byte[] readBytes(DataInputStream datainputstream, int i) {
		byte abyte0[] = new byte[i];
		try {
			// A single read may fill fewer than i bytes; unfilled bytes stay zero.
			datainputstream.read(abyte0);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return abyte0;
	}

	private static short[] readShorts(DataInputStream datainputstream, int i) {
		short aword0[] = new short[i];
		try {
			for (int j = 0; j < i; j++)
				aword0[j] = datainputstream.readShort();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return aword0;
	}
	/**
	 * Resets the first five party members to level 0. Countdowns and counterFlags are cleared
	 * before computeLevelStats because it reads them, and stats 4 and 5 are refilled from maxima 7
	 * and 8 afterwards because that call clamps them.
	 */
	private static void initLevelStates() {
		for (int lid = 0; lid < 5; lid++) {
			TileSet tileset = partyMembers[lid];
			tileset.stats[17] = 0;
			for (int i = 0; i < tileset.countdowns.length; i++)
				tileset.countdowns[i] = -1;
			for (int j = 0; j < 9; j++)
				tileset.counterFlags[j] = 0;
			computeLevelStats(lid);
			tileset.stats[1] = 0;
			tileset.stats[4] = tileset.stats[7];
			tileset.stats[5] = tileset.stats[8];
			tileset.stats[3] = 0;
			tileset.stats[20] = 0;
			tileset.stats[27] = actorDefs[lid][5];
			tileset.stats[16] = dbFrames[lid][0][12];
			tileset.stats[31] = actorDefs[lid][7];
			activateCells(lid);
		}

	}
	/**
	 * Activates every id from level 0 up to the current level, skipping negative ones, and returns
	 * the id of the current level, which may be negative.
	 */
	private static int activateCells(int lid)  	// 激活 lid 在当前等级及以下各级对应的 id
	{
		int id = -1;
		TileSet tileset = partyMembers[lid];
		int level = tileset.stats[17];
		for (int t = 0; t <= level; t++)
		{
			id = dbFrames[lid][t][0];
			if (id >= 0 && !tileset.isActive(id))
				tileset.setActive(id, 1);
		}
		return id;
	}
	/**
	 * Each of slots 0 to 5 of countdowns holding an action id (-1 is empty) adds up to three stat
	 * and bonus pairs, from actionTable columns 1/2, 3/4 and 5/6; stat index 11 is ignored. For
	 * example, a row with column 1 = 1 and column 2 = 20 adds 20 to stats[7].
	 */
	private static void computeLevelStats(int lid)  //根据等级数据和加成计算属性
	{
		TileSet tileset = partyMembers[lid];
		int level = partyMembers[lid].stats[17];
		int[] at = new int[12];  			//存储从动作表获取的统计数据
		for (int slot = 0; slot < 6; slot++)  //slot 索引
		{
			int aid = tileset.countdowns[slot];  //lid 在slot出的动作id
			if (aid >= 0) {
				for (int k = 1; k <= 5; k += 2)
					if (actionTable[aid][k] != 11)
						at[actionTable[aid][k]] += actionTable[aid][k + 1];
			}
		}  //计算动作表中的相关统计数据

		// 根据基础数据和动作统计更新状态
		tileset.stats[0] = dbFrames[lid][level][1];
		// At the last level of the table, the next-level value falls back to the current level's.
		tileset.stats[2] = ((level + 1) < dbFrames[lid].length) ? dbFrames[lid][level + 1][1] : dbFrames[lid][level][1];
		tileset.stats[1] = Math.min(tileset.stats[1], tileset.stats[2]);
		tileset.stats[7] = dbFrames[lid][level][2] + at[1] + tileset.counterFlags[1];
		tileset.stats[8] = dbFrames[lid][level][3] + at[2] + tileset.counterFlags[2];
		tileset.stats[6] = dbFrames[lid][level][4] + at[0] + tileset.counterFlags[0];
		tileset.stats[9] = dbFrames[lid][level][5] + at[3] + tileset.counterFlags[3];
		tileset.stats[10] = dbFrames[lid][level][6] + at[4] + tileset.counterFlags[4];
		tileset.stats[11] = dbFrames[lid][level][7] + at[5] + tileset.counterFlags[5];
		tileset.stats[12] = dbFrames[lid][level][8] + at[6] + tileset.counterFlags[6];
		tileset.stats[13] = dbFrames[lid][level][9] + at[7] + tileset.counterFlags[7];
		tileset.stats[14] = dbFrames[lid][level][10] + at[8] + tileset.counterFlags[8];
		tileset.stats[25] = at[9] > 0 ? at[9] : actorDefs[lid][0];
		tileset.stats[15] = dbFrames[lid][level][11];
		// Current values are clamped to the new maxima so a lost bonus cannot leave them above the
		// limit.
		tileset.stats[4] = Math.min(tileset.stats[4], tileset.stats[7]);
		tileset.stats[5] = Math.min(tileset.stats[5], tileset.stats[8]);
		tileset.stats[3] = Math.min(tileset.stats[3], tileset.stats[6]);
	}
	private static void loadBackground() {
		if (null == backgroundImage4) {
			try {
				backgroundImage4 = Image.createImage("/png90");
			} catch (IOException ioexception) {
				ioexception.printStackTrace();
			}
			backgroundSprite = new TileSet(90, 90, -1, backgroundImage4, false);
		}
	}
	private static void releaseBackground() {
		if (null != backgroundImage4) {
			backgroundImage4 = null;
			backgroundSprite.release();
			backgroundSprite = null;
		}
	}
	/**
	 * itemEntries holds pairs of packed id and amount. Each entry becomes an Item chained after
	 * itemSlots[3], with its value read from the table that matches its kind.
	 */
	private static void showRewardItems(TileSet tileset)  // 将条目逐一加入列表并打开面板
	{
		Item lastItem = itemSlots[3];
		Item item = null;
		for (int t = 0; t < tileset.entryCount; t++) {
			item = Item.get();
			item.kind = (byte) imageGroup(tileset.itemEntries[t
			                                                  << 1] & 0xffff);
			item.id = imageOffset(tileset.itemEntries[t << 1]);
			item.amount = tileset.itemEntries[(t << 1) + 1];
			switch (item.kind) {
			case 1: // '\001'
				item.value = actionTable[item.id][19];
				break;
			case 0: // '\0'
				item.value = dbTableD[item.id][19];
				break;
			case 8: // '\b'
				item.value = abilityStats[item.id][17];
				break;
			}
			lastItem.append(item);
			lastItem = lastItem.next;
		}
		openPanel(32, 75, 60, 210, 240);
		activeWidget.allocParams(8);
		activeWidget.params[0] = 0;
	}
	/**
	 * Sums the amounts, draws k below that total, then subtracts amounts in order and takes the
	 * first entry that brings k to zero or below. With no entries the total is 0 and randomRange
	 * throws.
	 */
	private static void showRandomReward(TileSet tileset) {
		int i = 0;
		for (int j = 0; j < tileset.entryCount; j++)
			i += tileset.itemEntries[(j << 1) + 1];

		int k = randomRange(0, i);
		for (int l = 0; l < tileset.entryCount; l++) {
			if ((k -= tileset.itemEntries[(l << 1) + 1]) > 0)
				continue;
			int l1 = imageOffset(tileset.itemEntries[l << 1]);
			int i2 = imageGroup(tileset.itemEntries[l << 1]);
			int j1 = tileset.itemEntries[(l << 1) + 1];
			spawnEffect(l1, i2, j1);
			showRewardMessage(l1, i2, j1);
			break;
		}

	}

	/**
	 * Names come from getString at offset 0 for kind 0 and 134 for kind 1; other kinds without a
	 * case show only the prefix. The box is one line high and centred on (180, 180), the middle of
	 * the 360 px area.
	 */
	private static void showRewardMessage(int iid, int kind, int num) {
		String s = "获得";
		switch (kind) {
		case 2: // '\002'
			s += "金钱 " + num;
			break;
		case 0: // '\0'
			s += " " + getString(0 + iid) + "X" + num;
			break;
		case 1: // '\001'
			s += " " + getString(134 + iid) + "X" + num;
			break;
		case 9: // '\t'
			s += " 海星X" + num;
			break;
		}
		jumpIndex = 40;
		textChars = s.toCharArray();
		textLength = textChars.length;
		panelWidth = 320;
		fontSize = 1;
		textCursor = 0;
		scrollStartLine = 0;
		lineIndex = 0;
		printState = 2;
		scrollPending = false;
		textPixelWidth = 0;
		// Measures pixel width and skips the code character after each '/' so escapes add no
		// width.
		for (int j = 0; j < textChars.length; j++)
			if ('/' == textChars[j])  // 处理转义字符
				j++;
			else
				textPixelWidth += font.charWidth(textChars[j]);

		// Adds 15 px of padding on each side of the text.
		boxWidth = textPixelWidth + 30;
		boxHeight = 40;
		boxX = 180 - (boxWidth >> 1);
		boxY = 180 - (boxHeight >> 1);
		textX = 180 - (textPixelWidth >> 1);
		textY = 180 - (lineHeight >> 1);
		menuKind = 1;
		setPhase((byte) 1);
	}
	/**
	 * Each non-player unit aims at a point 24 px behind the unit before it, opposite the current
	 * direction, which starts as the player's facing.
	 */
	static void updateFollowers() {
		int dir = playerSprite.facing % 4;  // 角色当前移动方向
		int dx = 0, dy = 0;
		TileSet preTs = playerSprite; // 前一位队友，初始为主角
		// 跟随队员更新为前一位队员的移动方向
		for (int idx = 0; idx < allUnits.length; idx++) {
			TileSet curTs = allUnits[idx];
			if (curTs == playerSprite)
				continue;
			if (null == curTs)
				continue;
			switch(dir) {
			case 0:
				curTs.targetX = preTs.x; // 目标移动x坐标
				curTs.targetY = preTs.y + 24; // 目标移动y坐标
				break;
			case 1:
				curTs.targetX = preTs.x - 24;
				curTs.targetY = preTs.y;
				break;
			case 2:
				curTs.targetX = preTs.x;
				curTs.targetY = preTs.y - 24;
				break;
			case 3:
				curTs.targetX = preTs.x + 24;
				curTs.targetY = preTs.y;
				break;
			}
			preTs = curTs; // 更新要跟随的队友为当前，下一次成为上一个
			// preTs now points to curTs, so dx and dy measure from the follower's own position to
			// its target.
			dx = curTs.targetX - preTs.x; // 计算出角色坐标与目标的距离差
			dy = curTs.targetY - preTs.y; // 计算出角色坐标与目标的距离差
			int absDx = Math.abs(dx); // 取距离差的绝对值
			int absDy = Math.abs(dy);
			// Moves along the larger axis, at most 6 px per call, and passes that direction on to
			// the next follower. When both distances are equal, including at the target, a unit
			// whose animState is 4 to 7 turns to animState - 4 and is marked idle.
			if (absDx < absDy) {
				dir = (dy > 0) ? 2 : 0; // 根据距离差计算出新的移动方向
				curTs.move(dir, Math.min(6, absDy), true, false);  //根据计算出的方向和距离移动，实现跟踪效果
			} else if (absDx > absDy) {
				dir = (dx > 0) ? 1 : 3;
				curTs.move(dir, Math.min(6, absDx), true, false);
			} else if (curTs.animState >= 4 && curTs.animState <= 7) {
				curTs.turnTo(curTs.animState - 4);
				curTs.facing = curTs.animState - 4;
				curTs.idleFlag = true;
			}
		}

	}
}
