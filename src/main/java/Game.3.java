/*
 * Canvas-based game core that keeps all of its state in static fields: scene objects, key and
 * pointer input, sprite draw lists, script command tables and a reader for one packed resource
 * file. Key callbacks write a per-key counter into byteBuffer2, and updateKeys copies it each tick
 * into byteBuffer1, which isAnyHeld and isAnyPressed read. Actors are collected by addSprite into
 * sortedActors and ordered by sortSprites before drawing. openResource reads a size index once,
 * then readResource seeks forward or reopens the stream to go back. reset and releaseImages drop
 * sprite and image references and then force garbage collection.
 */
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable, UiConstants
{

  static Stage currentStage;
  static Widget activeWidget = null;
  static int cursorFrame;
  static int cursorX;
  static int delayTicks;
  static int actionCode;
  static int backColor;
  static int itemCount;
  static int delayLimit;
  static int pendingAction2;
  static TileSet selectedUnit = null; // 当前点击选择的对象
  static TileSet playerSprite = null;
  static int pendingAction = -1;
  /**
   * Snapshot of byteBuffer2 taken by updateKeys; the isAny queries read only this copy.
   */
  static byte[] byteBuffer1;
  /**
   * Live counter per key slot: positive means held for that many ticks (capped at 126), negative
   * means released and not yet seen by updateKeys, zero means idle.
   */
  static byte[] byteBuffer2;
  static Graphics screenGraphics = null;
  static int[] countdowns = new int[16];
  static int[] counterValues = new int[16];
  static byte[] counterFlags = new byte[16];
  static int[] cmdPos = null;
  static int[] cmdStatus = null;
  static int[] cmdValue = null;
  static int[] cmdExtra = null;
  static int[] cmdHasExtra = null;
  static int[] cmdOffsets = null;
  static short[] cmdTypes = null;
  static int level = 0;
  static int currentMap = -1;
  static int[] variables = new int[126];
  static TileSet[] spriteList = null;
  static Image[] images = null;
  static boolean[] flags = new boolean[103];
  static TileSet iconSheet = null;
  static int cursorIndex = -1;
  static int columnX = 0;
  static int backCount = 0;
  /**
   * Slots 0 to 127 hold sprites with attrs[15] == 0, counted by columnX; slots from 128 up hold
   * the rest, counted by backCount.
   */
  static TileSet[] sortedActors = new TileSet[192];
  static TileSet[] partyMembers = null;
  static TileSet[] portraitSprites = null;
  static int pointerX = -1;
  static int lastIndex = -1;
  static String dataPath;
  /**
   * Entry 0 is the header length in bytes and entry k+1 is the size of resource k, so resource k
   * starts at the sum of entries 0 through k.
   */
  static int[] resourceOffsets;
  static int portraitCount;
  static DataInputStream loadReader;
  /**
   * Bytes consumed so far from loadReader, which lets seekResource work out how far to skip.
   */
  static long resourcePosition = 0L;
  static TileSet pendingDialog;
  static TileSet hoverSprite;
  static int[][] levelSet; // 关卡表
  static boolean scrollable2 = false;
  static int[] scrollTo = new int[39];
  static int eventCount = 0;

  /**
   * Clears attrs[4] on the selected unit before dropping it. Expects portraitSprites to be set,
   * because it is walked without a null check.
   */
  private static void reset() {
    if (selectedUnit != null) {
      selectedUnit.attrs[4] = 0;
      selectedUnit = null; // 释放选择对象
    }
    columnX = backCount = 0;
    pendingDialog = hoverSprite = null;
    for (int i = 0; i < sortedActors.length; i++) {
      sortedActors[i] = null;
    }
    removeMarkedFighters();
    if (null != spriteList) {
      for (int i = 0; i < spriteList.length; i++) {
        if (null != spriteList[i]) {
          spriteList[i].release();
          spriteList[i] = null;
        }
      }
      spriteList = null;
    }
    for (int i = 0; i < portraitSprites.length; i++) {
      if (portraitSprites[i] != null) {
        portraitSprites[i].release();
        portraitSprites[i] = null;
      }
    }
    if (activeWidget != null) {
      activeWidget.recycle();
      activeWidget = null;
    }
    System.gc(); // run garbage collection
  }

  /**
   * Assumes images and partyMembers each have at least five entries.
   */
  private static void releaseImages() {
    for (int i = 0; i < 5; i++) {
      images[i] = null;
      partyMembers[i].image = null;
    }
    System.gc(); // run garbage collection
  }

  private static void resetScene() {
    resetEffects(1);
    // -16777216 is 0xFF000000, opaque black in ARGB.
    backColor = itemCount = -16777216;
    delayLimit = -1;
    pendingAction2 = 0;
    cursorFrame = cursorX = delayTicks = actionCode = 0;
    for (int i = 0; i < spriteList.length; i++)
      spriteList[i].attrs[1] = 1;
    for (int i = 0; i < 5; i++) {
      TileSet sprite = partyMembers[i];
      sprite.paused = false;
      sprite.enabled = true;
      sprite.attrs[2] = 0;
      // Gives party members 0 to 4 the values -1 to -5.
      sprite.attrs[16] = (short)-(i + 1);
    }
  }

  private static void paintWorld(Graphics gr)
  {
    Graphics g = gr;
    if (scrollable2) {
      fillRectColor(screenGraphics, 0, 0, 0, 360, 360);
    }
    drawMapView(g);
    resetClip(g);

    drawActors(g);
    drawObjects(g);
    drawOverlay(g);

    // animation effects 动画
    if (cursorFrame > 0) {
      if (cursorX >= actionCode) {
        fillRectColor(g, delayTicks, 0, 0, 360, 360);
        cursorFrame--;
        cursorX = 0;
        return;
      }
      cursorX++;
    }
  }

  private static void paintHud2(Graphics graphics) {
    // The counter text is drawn only when flag 0 is 1 or 3.
    if (counterFlags[0] == 1 || counterFlags[0] == 3) {
      // 计数器
      drawOutlinedText(graphics, new StringBuffer().append("").append(countdowns[0]).append("/")
          .append(counterValues[0]).toString(), 357, 3, 24, 0xFF00, 0);
    }
    if (playerSprite != null) {
      drawIcon(graphics, 172, 0, 0, 2);
      drawIcon(graphics, 48, 0, 360, 2);
      drawIcon(graphics, 23, 360, 360, 2);
      if (variables[125] > 0) {
        paintStatus(graphics);
      }
      if (cursorIndex >= 0) {
        iconSheet.drawAt(graphics, 0, 0);
      }
    }
  }

  private static void paintStatus(Graphics graphics) {
    /*
	    status
     */
    {
      String s = "飞 行";
      drawLabel(graphics, s, 360 - (FONT_WIDTH << 2), 5, 0, 0xFF0000, 0);
    }

  }

  /**
   * 设置标志55, 以及五个将领的id所对应的标志
   */
  private static void updateFlags() {
    flags[55] = true;
    for (int i = 0; i < 5; i++) {
      TileSet part;
      (part = partyMembers[i]).flag = part.id;
      if (part.flag >= 0) {
        flags[part.flag] = true;
      }
    }
  }

  private static void resetLevel() {
    currentMap = 2;
    eventCount = 0;
    if (variables != null) {
      // Only variables 21 to 125 are cleared; 0 to 20 keep their values.
      for (int i = 21; i < 126; i++)
        variables[i] = 0;
    }
    // 配置当前的五个将领, 只有第一个被标识
    for (int i = 0; i < 5; i++) {
      if (i == 0) {
        setActiveFlag(i, 1);
        setSelectableFlag(i, 1);
      } else {
        setActiveFlag(i, 0);
        setSelectableFlag(i, 0);
      }
    }
  }

  /**
   * 按关卡表设置将领的id
   */
  private static void loadLevelTable() {
    for (int i = 0; i < 5; i++) {
      int id;
      // The row is chosen by scrollTo[15] and column 0 is skipped. Negative entries leave that
      // member's id unchanged.
      if ((id = levelSet[scrollTo[15]][1 + i]) >= 0) {
        partyMembers[i].id = levelSet[scrollTo[15]][1 + i]; // 加1 跳过行标
      }
    }
  }

  private static void flushPending() {
    if (pendingAction >= 0) {
      setBattleTarget(pendingAction, 1, 0);
      pendingAction = -1;
    }
  }

  protected final void pointerPressed(int x, int y) {
    pointerX = x;
    lastIndex = y;
  }

  protected final void pointerReleased(int x, int y) {
    // Setting every key to -1 makes the next updateKeys return all of them to idle.
    pointerX = lastIndex = -1;
    clearKeys();
  }

  /**
   * Edges are excluded. With x 10 and w 20, only pointerX 11 to 29 is inside. A released pointer
   * at -1 never hits a box whose x and y are at least -1.
   */
  static boolean isInside(int x, int y, int w, int h) {
    if (w > 0 && h > 0)
      if (pointerX > x && pointerX < x + w && lastIndex > y
          && lastIndex < y + h)
        return true;
    return false;
  }

  protected final void keyPressed(int keyCode) {
    keyDown(keyCode);
  }

  /**
   * A key that is already held is ignored. A key that was released but not yet processed restarts
   * at 0, so every new press leaves the counter at 1.
   */
  static void keyDown(int key) {
    int g = keyIndex(key);
    if (byteBuffer2[g] > 0) {
      return;
    } else if (byteBuffer2[g] < 0) {
      byteBuffer2[g] = 0;
    }
    if (byteBuffer2[g] < 126) {
      byteBuffer2[g] += 1;
    }
  }

  protected final void keyRepeated(int keyCode) {
  }

  protected final void keyReleased(int keyCode) {
    keyUp(keyCode);
  }

  private static void keyUp(int key) {
    int g = keyIndex(key);
    // Negating keeps the held time in the magnitude, and the next updateKeys clears it.
    if (byteBuffer2[g] > 0) {
      byteBuffer2[g] *= -1;
    }
  }

  private static void clearKeys() {
    for (int i = 0; i < byteBuffer2.length; i++) {
      byteBuffer2[i] = -1;
    }
  }

  /**
   * Maps the absolute key code to a slot from 0 to 19. Unmatched codes land in slot 0, which the
   * isAny queries never test because their loops start at 1.
   */
  private static int keyIndex(int key) {
    int k = Math.abs(key);
    if (k == 1)
      return 1;
    if (k == 3)
      return 3;
    if (k == 4)
      return 4;
    if (k == 2)
      return 2;
    if (k == 0)
      return 17;
    if (k == 0)
      return 16;
    if (k == 42)
      return 6;
    if (k == 0)
      return 7;
    if (k == 0)
      return 8;
    if (k == 0)
      return 9;
    if (k == 0)
      return 10;
    if (k == 0)
      return 11;
    if (k == 0)
      return 12;
    if (k == 55)
      return 13;
    if (k == 0)
      return 14;
    if (k == 0)
      return 15;
    if (k == 6)
      return 18;
    if (k == 7)
      return 19;
    if (k == 5)
      return 5;
    return 0;
  }

  /**
   * The copy is taken before the counter advances. A press made at 1 is therefore seen as 1 on
   * exactly one tick, then as 2, 3 and so on.
   */
  private static void updateKeys() {
    for (int i = 0; i < 20; i++) {
      byteBuffer1[i] = byteBuffer2[i];
      if (byteBuffer2[i] != 0) {
        if (byteBuffer2[i] < 0) {
          byteBuffer2[i] = 0;
        } else if (byteBuffer2[i] < 126) {
          byteBuffer2[i] += 1;
          if (i >= 262144) {
            byteBuffer2[i] *= -1;
          }
        }
      }
    }
  }

  private static void clearKeyStates() {
    for (int i = 0; i < 20; i++) {
      byteBuffer1[i] = 0;
      byteBuffer2[i] = 0;
    }
  }

  /**
   * Bit i of keys selects slot i. For example, 1 << 13 tests the slot for code 55.
   */
  final static boolean isAnyHeld(int keys) {
    for (int i = 1; i < 20; i++) {
      if ((keys & 1 << i) != 0) {
        if (byteBuffer1[i] > 0)
          return true;
      }
    }
    return false;
  }

  /**
   * True only on the first tick after a press, when the snapshot count is exactly 1.
   */
  final static boolean isAnyPressed(int keys) {
    for (int i = 1; i < 20; i++) {
      if ((keys & 1 << i) != 0) {
        if (byteBuffer1[i] == 1)
          return true;
      }
    }
    return false;
  }
  // sprite sort
  private static void addSprite(TileSet sprite) {
    if (sprite.attrs[15] == 0) {
      sortedActors[columnX] = sprite;
      columnX++;
    } else {
      sortedActors[128 + backCount] = sprite;
      backCount++;
    }
  }

  /**
   * Orders by x first (callers pass attrs[5]), then by the second value.
   */
  private static int compareSprites(int x1, int y1, int x2, int y2) {
    if (x1 < x2) return -1;
    if (x1 > x2) return 1;
    if (y1 > y2) return 1;
    if (y1 <= y2) return -1;
    else return 0;
  }

  /**
   * Quicksort over the inclusive range lo..hi. The middle element is moved to lo as the pivot, and
   * elements ordered before it are gathered just after it.
   */
  private static void sortSprites(int lo, int hi) {
    if (lo >= hi) {
      return;
    }
    swapSprites(lo, (lo + hi) >> 1);
    int pivot = lo;
    for (int j = lo + 1; j <= hi; j++) {
      if (compareSprites(sortedActors[j].attrs[5], sortedActors[j].sortKey, sortedActors[lo].attrs[5], sortedActors[lo].sortKey) == -1) {
            swapSprites(++pivot, j);
      }
    }
    swapSprites(lo, pivot);
    sortSprites(lo, pivot - 1);
    sortSprites(pivot + 1, hi);
  }

  private static void swapSprites(int a, int b) {
    TileSet tmp = sortedActors[a];
    sortedActors[a] = sortedActors[b];
    sortedActors[b] = tmp;
  }

  // load resources from local file
  private static void openResource(String path) {
    // Format: one count byte, then one size per resource in 7-bit groups, low group first, with
    // the high bit meaning another byte follows. For example, 0x85 0x01 gives 5 + (1 << 7) = 133.
    // headerSize counts every byte read here.
    int headerSize = 0;
    resourcePosition = 0;
    try {
      loadReader = new DataInputStream("".getClass().getResourceAsStream(path));
      portraitCount = loadReader.readByte();
      resourcePosition++;
      headerSize++;
      resourceOffsets = new int[portraitCount + 1];
      for (int k = 0; k < portraitCount; k++) {
        int shift = 0, b;
        do {
          b = loadReader.readUnsignedByte() & 0xFF;
          headerSize++;
          resourcePosition++;
          resourceOffsets[k + 1] += (b & 0x7f) << (7 * shift);
          shift++;
        } while((b & 0x80) != 0);
      }
      resourceOffsets[0] = headerSize;
      dataPath = path;
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  private static byte[] readResource(int index) {
    if (!seekResource(index))
      return null;
    int size;
    // The buffer length is taken from the size table, and the position is advanced by that amount.
    byte[] bytes = new byte[size = resourceOffsets[index + 1]];
    try {
      loadReader.read(bytes);
      resourcePosition += size;
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    return bytes;
  }

  /**
   * The target is the header plus the sizes of all earlier resources. With header 4 and sizes 10
   * and 20, resource 2 starts at 4 + 10 + 20 = 34. Moving backwards reopens the file and skips
   * from its start.
   */
  private static boolean seekResource(int index) {
    if (index >= portraitCount)
      return false;
    long target = 0;
    for (int j = 0; j < index + 1; j++) {
      target += resourceOffsets[j];
    }
    try {
      if (target != resourcePosition) {
          if (target - resourcePosition > 0) {
            loadReader.skip(target - resourcePosition);
            resourcePosition += target - resourcePosition;
          } else {
            closeResource();
            openResource(dataPath);
            loadReader.skip(target);
            resourcePosition = target;
          }
      }
      return true;
    } catch (IOException ex) {
      ex.printStackTrace();
      return false;
    }
  }

  /**
   * Clears the table and count, so openResource must run again before the next read; dataPath is
   * kept for that.
   */
  private static void closeResource() {
    try {
      loadReader.close();
      loadReader = null;
      portraitCount = 0;
      resourceOffsets = null;
      System.gc();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  private static void setItem(int index, int value, int extra, int hasExtra) {
    // Status 2 marks the entry as set.
    cmdStatus[index] = 2;
    cmdValue[index] = value;
    cmdExtra[index] = extra;
    cmdHasExtra[index] = hasExtra;
  }

  /**
   * Scans this entry's types from just after cmdPos. Type 0 raises the nesting depth and type 1
   * lowers it, and a match counts only at depth 0. The type test runs before the depth change, so
   * asking for 0 or 1 can match a marker. Returns Integer.MAX_VALUE when nothing matches.
   */
  private static int findItemIndex(int index, int type) {
    int notFound = Integer.MAX_VALUE;
    int pos = cmdPos[index] + 1;
    int begin = cmdOffsets[index] + pos;
    int entry = entrySize(index);
    int end = cmdOffsets[index] + entry;
    int depth = 0;

    for (int k = begin; k < end; k++) {
      if (cmdTypes[k] == type) {
        if (depth == 0) {
          return k;
        }
      } else if (cmdTypes[k] == 0) {
        depth++;
      }
      if (cmdTypes[k] == 1) {
        depth--;
      }
    }
    return notFound;
  }
}
