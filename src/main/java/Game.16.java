/*
 * Draws, measures and loads text for a Canvas, using a shared string table filled from a data
 * stream. initStrings must run first: it allocates the table and zeroes loadOffset and
 * stringIndex. Each loadStrings call then appends its strings at stringIndex, and resetStringIndex
 * moves that write position back to loadOffset. The index-based draw helpers look a string up in
 * stringTable and pass it on to the wrapped, aligned or outlined drawing routines. measureText and
 * countTextLines derive sizes from the fixed per-character fontWidth and lineHeight.
 */
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable, UiConstants {

  static byte[] effectTypes = new byte[64];
  static short[] effectValues = new short[64];
  static int stateCounter = 0;
  static byte[] saveBuf = new byte[10240], loadBuf = new byte[10240];
  static int loadOffset = 0, stringIndex = 0;
  static String[] stringTable;

  // --------------------------------------------------------------
  private static void drawWrappedText(Graphics g, String str, int pivotX, int pivotY, int anchor,
                                      int fgColor, int outlineColor, int charsPerLine,
                                      int startChar, int maxLines) {
    int strLen = str.length();
    int lines;
    if (maxLines > 0) {
      lines = maxLines;
    } else {
      // When maxLines is zero or less, the line count covers the whole string from the start. For
      // example, 25 characters at 10 per line gives 25/10+1 = 3 lines. An exact multiple asks for
      // one extra line, which the startChar check below ends early.
      lines = strLen / charsPerLine + 1;
    }

    for (int i = 0; i < lines; i++) {
      if (startChar >= strLen) {
        return;
      }
      // the last line only takes the characters that are left
      if (startChar + charsPerLine >= strLen) {
        charsPerLine = strLen - startChar;
      }
      // When the two colours differ, the text is first drawn shifted one pixel left, right, up and
      // down in outlineColor. The foreground pass on top then leaves a one-pixel border.
      if (fgColor != outlineColor) {
        g.setColor(outlineColor);
        g.drawSubstring(str, startChar, charsPerLine, pivotX - 1, pivotY + i * lineHeight, anchor);
        g.drawSubstring(str, startChar, charsPerLine, pivotX + 1, pivotY + i * lineHeight, anchor);
        g.drawSubstring(str, startChar, charsPerLine, pivotX, (pivotY + i * lineHeight) - 1, anchor);
        g.drawSubstring(str, startChar, charsPerLine, pivotX, pivotY + i * lineHeight + 1, anchor);
      }

      g.setColor(fgColor);
      g.drawSubstring(str, startChar, charsPerLine, pivotX, pivotY + i * lineHeight, anchor);
      startChar += charsPerLine;
    }
  }

  // --------------------------------------------------------------
  private static void drawAlignedText(Graphics g, String str, int left, int top, int width, int height,
                                      int anchor, int fgColor, int outlineColor, int mode, int baseX) {
    g.setClip(left, top, width, height);
    int pivotX;
    int pivotY;
    // Bits 8, 1, 32 and 2 are the MIDP Graphics RIGHT, HCENTER, BOTTOM and VCENTER anchors, so the
    // pivot moves to the edge or centre they name. For example, left 10 and width 100 with HCENTER
    // gives pivotX 60.
    if ((anchor & 8) != 0) {
      pivotX = left + width;
    } else if ((anchor & 1) != 0) {
      pivotX = left + (width >> 1);
    } else {
      pivotX = left;
    }

    if ((anchor & 32) != 0) {
      pivotY = top + height;
    } else if ((anchor & 2) != 0) {
      pivotY = top + (height >> 1);
    } else {
      pivotY = top;
    }

    // Mode 0 draws one line moved left by baseX. Mode 1 wraps at width/fontWidth characters per
    // line and moves the text up by baseX. Other modes draw nothing but still set and reset the
    // clip.
    switch (mode) {
      case 0:
        drawOutlinedText(g, str, pivotX - baseX, pivotY, anchor, fgColor, outlineColor);
        break;
      case 1:
        drawWrappedText(g, str, pivotX, pivotY - baseX, anchor, fgColor, outlineColor, width / fontWidth, 0, 0);
        break;
      default:
        break;
    }

    // The clip is reset to a fixed 360 by 360 area, so later drawing is no longer confined to this
    // box.
    g.setClip(0, 0, 360, 360);
  }

  // --------------------------------------------------------------
  static int measureText(String str, int maxWidth, int mode) {
    int strLen = str.length();
    int width = 0;
    switch (mode) {
      case 0:
        // Mode 0 returns a single-line width. Mode 1 returns a wrapped height: the line count
        // rounded up, times lineHeight. For example, 25 characters at 10 per line gives 3 lines.
        width = strLen * fontWidth;
        break;
      case 1: {
        int charsPerLine = maxWidth / fontWidth;
        width = (strLen / charsPerLine + (strLen % charsPerLine == 0 ? 0 : 1)) * lineHeight;
        break;
      }
      default:
        break;
    }

    return width;
  }

  // --------------------------------------------------------------
  private static int countTextLines(String str, int maxWidth, int maxHeight) {
    int charsPerLine = maxWidth / fontWidth;
    int linesPerPage = maxHeight / lineHeight;
    int strLen = str.length();
    int charsPerPage = charsPerLine * linesPerPage;
    // Pages are rounded up. For example, 45 characters at 10 per line and 4 lines per page gives
    // 40 per page, so 45/40+1 = 2 pages. An empty string gives 0.
    return strLen / charsPerPage + (strLen % charsPerPage == 0 ? 0 : 1);
  }

  // --------------------------------------------------------------
  private static void advanceAnimation(Widget w, int stripHeight, int duration) {
    // blinkCount counts up until it passes duration. After that, if textId exceeds stripHeight,
    // pressCount climbs by one per call up to textId and then jumps back to -stripHeight, so the
    // cycle repeats.
    if (w.blinkCount <= duration) {
      w.blinkCount++;
      return;
    }
    if (w.textId > stripHeight) {
      if (w.pressCount < w.textId) {
        w.pressCount++;
        return;
      }
      w.pressCount = -stripHeight;
    }
  }

  // --------------------------------------------------------------
  private static void resetStringIndex() {
    // The next loadStrings call overwrites the entries from loadOffset onward.
    stringIndex = loadOffset;
  }

  // --------------------------------------------------------------
  private static void loadStrings(DataInputStream in) {
    try {
      // The stream holds a short count, then one short length per string, then the string bytes.
      // Lengths go into saveBuf and bytes into loadBuf, so each string fits in 10240 bytes.
      short strCount = in.readShort();
      // table of string byte lengths, one short each
      in.read(saveBuf, 0, strCount * 2);
      for (int i = 0; i < strCount; i++) {
        short strLen = getShort(saveBuf, i << 1);
        in.read(loadBuf, 0, strLen);
        // Entries are placed at stringIndex rather than at a fixed base, so successive calls
        // append after one another.
        stringTable[stringIndex] = new String(loadBuf, 0, strLen, "UTF-8");
        stringIndex++;
      }
    } catch (IOException e) {
      // An IOException ends the loop, and the strings already stored stay in the table.
      e.printStackTrace();
    }
  }

  // --------------------------------------------------------------
  private static void initStrings() {
    // Any lookup before this call finds stringTable unset.
    stringTable = new String[10240];
    loadOffset = 0;
    stringIndex = 0;
  }

  // --------------------------------------------------------------
  static String getString(int index) {
    String temp = "";
    // A negative index returns an empty string instead of reading the table.
    if (index >= 0) {
      temp = stringTable[index];
    }

    return temp;
  }

  // --------------------------------------------------------------
  private static void drawIndexedString(Graphics g, int index, int pivotX, int pivotY, int anchor,
                                        int fgColor, int outlineColor) {
    drawOutlinedText(g, stringTable[index], pivotX, pivotY, anchor, fgColor, outlineColor);
  }

  // --------------------------------------------------------------
  private static void drawIndexedWrapped(Graphics g, int index, int pivotX, int pivotY, int anchor,
                                         int fgColor, int outlineColor, int charsPerLine,
                                         int readY, int maxLines) {
    drawWrappedText(g, stringTable[index], pivotX, pivotY, anchor, fgColor, outlineColor, charsPerLine, readY, maxLines);
  }

  // --------------------------------------------------------------
  private static void drawIndexedAligned(Graphics g, int index, int left, int top, int width, int height,
                                         int anchor, int fgColor, int outlineColor, int mode, int baseX) {
    drawAlignedText(g, stringTable[index], left, top, width, height, anchor, fgColor, outlineColor, mode, baseX);
  }

  // --------------------------------------------------------------
  private static int getStringWidth(int index) {
    char[] chars = stringTable[index].toCharArray();
    int totalWidth = 0;

    // For example, "a/bc" measures only the widths of a and c.
    for (int i = 0; i < chars.length; i++) {
      // '/' and the character after it are not measured
      if (chars[i] == '/') {
        i++;
      } else {
        totalWidth += font.charWidth(chars[i]);
      }
    }

    return totalWidth;
  }
}
