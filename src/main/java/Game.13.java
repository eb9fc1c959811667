/*
 * Static input handlers and draw routines for the game's menu screens: equipment, options,
 * storage, stages, title, inventory, skills and a link-out screen. Each handler runs once per
 * call. It reads child widgets by fixed position in the children array, consumes an event by
 * resetting action or selectedIndex, and usually returns after one event so a call makes at most
 * one transition. Draw routines place art from a widget's bounds and the shared facingIndex
 * selection table. Item lists are chains of ItemNode whose first entry is itemSlots[n].next. Table
 * rows are looked up by item or stage id.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable, UiConstants {
  static Widget activeWidget = null;
  /**
   * Destroyed and set to null before the link-out screen switches to scene 15.
   */
  static Widget currentScene = null;
  static Widget battleLayer = null;
  static Widget cursorLayer = null;
  static Widget topMenu = null;

  static int cursorFrame, delayTicks, actionCode;

  static short bannerX, bounds;
  static int itemCount;
  static int pendingAction2, scrollOffset;

  static Sprite selectedUnit = null;
  /**
   * List heads: entries start at itemSlots[n].next. Slot 13 is the source for the category filter,
   * slot 3 holds its result and slot 6 feeds the skill list.
   */
  static ItemNode[] itemSlots = new ItemNode[16];
  static Graphics screenGraphics = null;
  static int[] statValues = new int[5];

  static int[] countdowns = new int[16];

  static byte menuState;
  static int mainCounter;

  static int frameCount = 0;
  static int featureFlags = 0;
  static int pendingTime = 0;

  /**
   * Entry 21 must equal 1 before the first options entry opens its text window.
   */
  static int[] variables = new int[126];

  static Sprite iconSheet = null;
  static Sprite[] partyMembers = null;
  static Image backgroundImage3 = null;
  // Address opened when leaving the "more games" screen.
  static String pendingUrl = "";

  static int[][] dbTableD;
  static int[][] unitTable;

  static int[][] actionTable;
  static int[][] abilityStats;
  /**
   * Entry 5 is added to a member's level when checking an item's required level.
   */
  static int[] counters = new int[10];
  /**
   * Set when the options text window closes and is handed back to the options widget.
   */
  static boolean subWindowOpen = false;
  static int[][] stageData;
  // Current selection of each widget, indexed by the widget's value slot.
  static int[] facingIndex = new int[39];
  static Sprite[] sideSprites = new Sprite[3];

  /**
   * Maps a member-selector position to an index into partyMembers.
   */
  static int[] activeMembers = new int[5];
  static Sprite titleSprite;

  // Draw a framed option list with one icon per row and the current row highlighted.
  static void drawChoiceSelector(Graphics graphics, Widget widget) {
    final int leftBound = widget.bounds[0];
    final int topBound = widget.bounds[1];
    final int width = widget.bounds[2];
    final int height = widget.bounds[3];
    final int selected = facingIndex[widget.valueSlot];
    // Icon rows start at top+34 and step 20 px, the same step passed to drawHighlightRows so icons
    // line up with highlight bands.
    int y = topBound + 34;
    drawTickedBar(graphics, leftBound, topBound, width, height, 17);
    drawBorderedArea(graphics, 0xE2FFB2, leftBound + 61, topBound + 18, 125, 97, 9, 10, 11);
    drawHighlightRows(graphics, 74, leftBound + 60, topBound + 31, 0, 20, widget.itemCount, selected);
    for (int i = 0; i < widget.itemCount; ++i) {
      iconSheet.drawFrame(graphics, leftBound + 43, y, 83 + i);
      y += 20;
    }
  }

  // Draw a vertical list of icon rows with a pointer at the selected row.
  static void drawTextList(Graphics graphics, Widget widget) {
    final int l = widget.bounds[0];
    final int t = widget.bounds[1];
    final int r = widget.bounds[2];
    final int b = widget.bounds[3];
    final int selected = facingIndex[widget.valueSlot];
    int y = t + 65;
    for (int i = 0; i < widget.itemCount; ++i) {
      // Icons are centred at half the widget width and step 24 px down from top+65.
      iconSheet.drawFrame(graphics, l + (r >> 1), y, 39 + i);
      y += 24;
    }
    // Pointer row follows the same 24 px step: selection 2 puts it at top+119, six pixels below
    // that row's icon.
    iconSheet.drawFrame(graphics, l + 120, t + 71 + selected * 24, 0);
    // The frame is drawn last, so it paints over the rows.
    drawTickedBar(graphics, l, t, r, b, 25);
  }

  /**
   * Walks at most rowCount nodes from head and stops early at the end of the chain. selectedRow
   * counts from head, not from the list start. Each row gets a colour, a right-aligned label
   * picked by columnMode, an optional small icon, and a name string at itemId+iconOffset.
   */
  private static void drawItemList(Graphics graphics, ItemNode head, int iconOffset, boolean showIcon, int rowCount,
      int selectedRow, int columnMode, int x, int y, int textOffset, int rowSpacing, int colorMode,
      int spriteFrame, int selectedColor) {
    int color = 0;
    // With columnMode -1, which both callers pass, label stays empty and the right-aligned text
    // draws nothing.
    String label = "";
    for (int i = 0; i < rowCount; ++i) {
      if (head == null)
        break;
      int spare;
      if (selectedRow == i) {
        // Selected row: red text on the selection background.
        color = 0xFF0000;
        // Only the selected row passes selectedColor into the name draw; other rows pass 0.
        spare = selectedColor;
      } else {
        switch (colorMode) {
          case -1:
            color = head.color;
            break;
          // Grey out items whose requirement is above the first party member's value.
          case 0:
            // Example: a requirement of 8 against a member value of 5 gives grey 0x929292.
            color = partyMembers[0].stats[19] >= abilityStats[head.itemId][2] ? head.color : 0x929292;
            break;
          default:
            break;
        }
        spare = 0;
      }
      /* Decide value types and draw accordingly. */
      switch (columnMode) {
        case 0:
          label = "" + head.count;
          break;
        case 1:
          label = "" + unitTable[head.itemId][2];
          break;
        case 2:
          label = "" + unitTable[head.itemId][19];
          if (unitTable[head.itemId][19] == 0)
            label = "--";
          break;
        default:
          break;
      }
      // A negative itemId draws nothing, but y still advances, so the row stays blank.
      if (head.itemId >= 0) {
        if (showIcon) {
          drawSmallIcon(graphics, head.iconIndex, x - 15, y + 11);
        }
        drawIndexedAligned(graphics, head.itemId + iconOffset, x, y, spriteFrame, UiConstants.lineHeight,
            Graphics.TOP | Graphics.LEFT, color, color, 0, spare);
        drawOutlinedText(graphics, label, x + textOffset, y, Graphics.TOP | Graphics.RIGHT, color, color);
      }
      head = head.next;
      y += rowSpacing;
    }
  }

  // Draw one item icon with respect to its type.
  private static void drawIcon(Graphics graphics, int icon, int x, int y, int mode) {
    // -1 means no icon. Otherwise mode selects string, sprite part or sprite frame drawing.
    if (icon == -1)
      return;
    switch (mode) {
      case 0:
        drawIndexedString(graphics, icon, x, y, Graphics.TOP | Graphics.LEFT, 0, 0);
        break;
      case 1:
        iconSheet.drawPart(graphics, icon, x, y);
        break;
      case 2:
        iconSheet.drawFrame(graphics, x, y, icon);
        break;
      default:
        break;
    }
  }

  // Equipment screen: choose a slot of the current party member, then equip,
  // upgrade or remove the item in that slot.
  static void handleUnitMenu(Widget widget) {
    final Widget section1 = widget.children[0];
    final Widget section2 = widget.children[1];
    final Widget menu2 = widget.children[2];
    final Widget menu1 = widget.children[3];
    final Widget menu3 = widget.children[4];
    final Widget messenger = widget.children[5];
    final Widget equipList = menu2.children[1];
    // sel2 is the member position and sel1 the equipment slot index.
    final int sel2 = facingIndex[section1.valueSlot];
    final int sel1 = facingIndex[widget.valueSlot];
    final Sprite selUnit_player = partyMembers[activeMembers[sel2]];
    // The member selector is moving: refresh the slot preview.
    if (section1.action == 6 || section1.action == 4 || section1.action == 5) {
      final int curItemId = selUnit_player.equipment[sel1];
      menu2.params[0] = activeMembers[sel2];
      menu3.params[1] = curItemId;
      menu3.params[2] = curItemId >= 0 ? 1 : 0;
      // Description string is 170+itemId, so an empty slot (-1) reads string 169.
      menu3.setTextId(measureText(getString(170 + curItemId), menu3.bounds[2], 1));
      return;
    }
    // The slot selector is moving: refresh the slot preview.
    if (widget.action == 6 || widget.action == 4 || widget.action == 5) {
      final int curItemId = selUnit_player.equipment[sel1];
      section1.params[0] = UiConstants.slotTypes[sel1];
      menu3.params[1] = curItemId;
      menu3.params[2] = curItemId >= 0 ? 1 : 0;
      menu3.setTextId(measureText(getString(170 + curItemId), menu3.bounds[2], 1));
      return;
    }
    // section2 offers equip (0) or upgrade (1) for an occupied slot. Resetting selectedIndex to -1
    // consumes the choice.
    if (section2.selectedIndex >= 0) {
      section2.selectedIndex = -1;
      switch (facingIndex[section2.valueSlot]) {
        case 0:
          // A member with stats[31] equal to 1 cannot change equipment and gets message 1033.
          if (selUnit_player.stats[31] == 1) {
            setItemAndLayout(messenger, 1033, 0);
            messenger.show(20);
            return;
          }
          equipUnit(selUnit_player, menu2, equipList, sel1, sel2);
          section1.visible = false;
          menu3.visible = false;
          return;

        case 1: {
          final int armorId = selUnit_player.equipment[sel1];
          // Column 14 holds the next-stage item id. A negative value means no further stage, so
          // message 1066 is shown.
          if (actionTable[armorId][14] < 0) {
            setItemAndLayout(messenger, 1066, 0);
            messenger.show(20);
            return;
          }
          menu1.param = armorId;
          computeStatChanges(menu1, armorId);
          menu1.showNow();
          section2.visible = false;
          menu3.visible = false;
          break;
        }
        default:
          break;
      }
      return;
    }
    // Upgrade confirmed. The slot takes the next-stage id, e.g. param 12 with actionTable[12][14]
    // = 13 becomes 13. Stats are then recomputed. If the new item has no further stage the upgrade
    // menu closes; otherwise it reopens with fresh stat deltas.
    if (menu1.action == 1) {
      menu1.action = 0;
      // Replace the item with its next stage.
      menu1.param = actionTable[menu1.param][14];
      selUnit_player.equipment[sel1] = menu1.param;
      computeLevelStats(sel2);
      if (actionTable[menu1.param][14] < 0) {
        menu3.visible = true;
        menu1.visible = false;
        setItemAndLayout(messenger, 1066, 0);
        messenger.show(20);
        return;
      }
      menu1.showNow();
      computeStatChanges(menu1, menu1.param);
      return;
    }
    if (menu1.action == -1) {
      menu1.action = 0;
      section2.showNow();
      menu3.visible = true;
      return;
    }
    // A slot picked directly: type-5 slots are ignored, occupied slots open the equip/upgrade
    // choice, empty slots go straight to the item list.
    if (widget.selectedIndex >= 0) {
      if (UiConstants.slotTypes[widget.selectedIndex] == 5) {
        return;
      }
      if (selUnit_player.equipment[widget.selectedIndex] >= 0) {
        section2.showNow();
        return;
      }
      if (selUnit_player.stats[31] == 1) {
        setItemAndLayout(messenger, 1033, 0);
        messenger.show(20);
        return;
      }
      equipUnit(selUnit_player, menu2, equipList, sel1, sel2);
      section1.visible = false;
      menu3.visible = false;
      return;
    }
    // Item list closed with a pick. A negative itemId skips the level check and is passed to
    // setUnitItem unchanged.
    if (menu2.action == 1) {
      menu2.action = 0;
      section1.visible = true;
      menu3.visible = true;
      final int itemId = menu2.selectedIndex;
      menu2.selectedIndex = -1;
      if (itemId >= 0) {
        // The item needs a minimum level.
        final int requiredLevel = actionTable[itemId][10];
        // Example: stats[17] = 4 and counters[5] = 0 give level 5, so an item requiring 7 is
        // refused with message 1031.
        if (selUnit_player.stats[17] + 1 + counters[5] < requiredLevel) {
          setItemAndLayout(messenger, 1031, 0);
          messenger.show(20);
        } else {
          setUnitItem(activeMembers[sel2], sel1, itemId, false);
        }
      } else {
        setUnitItem(activeMembers[sel2], sel1, itemId, false);
      }
      // After any change, stats are recomputed and the slot preview is refreshed from the slot's
      // new contents.
      computeLevelStats(activeMembers[sel2]);
      clearRootEffect();
      final int equippedItem = selUnit_player.equipment[sel1];
      menu3.params[2] = equippedItem >= 0 ? 1 : 0;
      menu3.params[1] = equippedItem;
      menu3.setTextId(measureText(getString(170 + equippedItem), menu3.bounds[2], 1));
      return;
    }
    if (menu2.action == -1) {
      menu2.action = 0;
      section1.visible = true;
      menu3.visible = true;
      clearRootEffect();
      return;
    }
    if (widget.action == -1) {
      // Leaving the screen resets selection slot 5.
      facingIndex[5] = 0;
      clearRootEffect();
      widget.deactivate();
    }
  }

  // Open the list of items that fit the given slot of a party member.
  private static void equipUnit(Sprite unit, Widget menu, Widget list, int slot, int member) {
    final Widget preview = menu.children[0];
    clearRootEffect();
    // The list is filled before it is shown, and list.selectedNode must be non-null afterwards
    // because the preview reads its itemId.
    fillEquipList(UiConstants.slotTypes[slot], list, activeMembers[member]);
    menu.showNow();
    preview.params[1] = list.selectedNode.itemId;
    preview.setTextId(measureText(getString(170 + preview.params[1]), preview.bounds[2], 1));
    menu.params[0] = unit.equipment[slot];
    facingIndex[menu.valueSlot] = UiConstants.slotTypes[slot];
    // Moves the list cursor to the item already in the slot, after the menu is shown.
    selectListItem(list, unit.equipment[slot]);
  }

  static void handleOptionsMenu(Widget widget) {
    final Widget textWindow = widget.children[0];
    final Widget confirm = widget.children[1];
    final Widget messenger = widget.children[2];
    // Child 3 is forced visible on every call.
    widget.children[3].visible = true;
    if (confirm.action == 1) {
      confirm.action = 0;
      // Confirm choice 1 closes the active widget and switches to scene 6. Choice 2 only closes
      // the confirm box.
      activeWidget.deactivate();
      changeScene((byte) 6);
      return;
    }
    if (confirm.action == 2) {
      confirm.action = 0;
      confirm.deactivate();
      return;
    }
    if (textWindow.action == -1) {
      textWindow.action = 0;
      // A closed text window is reset, detached, and reattached under this widget so it can be
      // shown again.
      textWindow.reset();
      textWindow.detach();
      textWindow.parent = widget;
      subWindowOpen = true;
      return;
    }
    switch (widget.selectedIndex) {
      case 0:
        if (variables[21] == 1) {
          // All text windows use the same geometry and differ only in their first argument (13,
          // 12, 47, 48).
          textWindow.layout(13, 75, 60, 210, 240, true);
          textWindow.showNow();
          break;
        }
        setItemAndLayout(messenger, 1129, 0);
        messenger.show(20);
        break;
      case 1:
        textWindow.layout(12, 75, 60, 210, 240, true);
        textWindow.showNow();
        break;
      case 2:
        textWindow.layout(47, 75, 60, 210, 240, true);
        textWindow.showNow();
        break;
      case 3:
        textWindow.layout(48, 75, 60, 210, 240, true);
        textWindow.showNow();
        // String 1188 is split to the window width minus 10 and the height minus 4 minus two line
        // heights, e.g. width 210 gives 200.
        textWindow.setTextId(splitText(getString(1188), textWindow.bounds[2] - 10,
            textWindow.bounds[3] - 4 - (UiConstants.lineHeight << 1)));
        break;
      case 4:
        setItemAndLayout(confirm, 1082, UiConstants.lineHeight);
        confirm.showNow();
        break;
      default:
        break;
    }
    if (widget.action == -1) {
      widget.dismiss();
    }
  }

  static void handleMoreGamesInput() {
    // Touches on the soft key areas act as soft key presses.
    if (pointerInRect(0, 330, 40, 30)) {
      pressKey(6);
    } else if (pointerInRect(320, 330, 40, 30)) {
      pressKey(7);
    }
    // Key mask 262144 stores the address, destroys the current scene and moves to scene 15. Mask
    // 524288 goes to scene 17 instead.
    if (isKeyPressed(262144)) {
      pendingUrl = "http://portal.example/go/more";
      currentScene.destroy();
      currentScene = null;
      changeScene((byte) 15);
      return;
    }
    if (isKeyPressed(524288)) {
      changeScene((byte) 17);
    }
  }

  static void handleStorageMenu(Widget widget) {
    final Widget tabs = widget.children[0];
    final Widget list = tabs.children[0];
    // Scrolling is updated on every call, before selection is handled.
    widget.updateScroll();
    if (widget.selectedIndex >= 0) {
      // The picked category rebuilds list slot 3, and the tab list is pointed at its first entry
      // with the cursor reset to 0. An empty category gives itemCount 0.
      fillCategoryList(widget.selectedNode.itemId);
      list.selectedNode = itemSlots[3].next;
      list.firstVisibleNode = list.selectedNode;
      list.itemCount = list.selectedNode == null ? 0 : list.selectedNode.size();
      facingIndex[tabs.valueSlot] = 0;
      tabs.showNow();
      return;
    }
    if (widget.action == -1) {
      clearRootEffect();
      widget.deactivate();
    }
  }

  static void drawStorageList(Graphics graphics, Widget widget) {
    final int left = widget.bounds[0];
    final int top = widget.bounds[1];
    final int selected = facingIndex[widget.valueSlot];
    // Names are string 707+itemId, with rows 25 px apart starting at top+30.
    drawItemList(graphics, widget.firstVisibleNode, 707, true, widget.visibleRows, selected, -1, left + 40, top + 30,
        0, 25, -1, 80, widget.highlightColor);
  }

  // Rebuild list slot 3 from the entries of list slot 13 that belong to the given category.
  private static void fillCategoryList(int category) {
    // The filter compares node.type with the category. The packed itemId is split into a kind and
    // an id only for the copied entry.
    ItemNode node = itemSlots[13].next;
    ItemNode tail = itemSlots[3];
    // The target list is emptied and unlinked before appending, so the entries from the previous
    // category are dropped.
    itemSlots[3].clear();
    itemSlots[3].next = null;
    for (; node != null; node = node.next) {
      final int type = itemTypeOf(node.itemId);
      final int id = itemIdOf(node.itemId);
      if (node.type == category) {
        final ItemNode entry = ItemNode.obtain();
        entry.itemId = id;
        entry.type = (byte) type;
        // Kind 0 takes its icon from dbTableD column 19, kind 1 from actionTable column 19. Other
        // kinds keep whatever obtain() returned.
        switch (type) {
          case 0:
            entry.iconIndex = dbTableD[id][19];
            break;
          case 1:
            entry.iconIndex = actionTable[id][19];
            break;
          default:
            break;
        }
        // The tail advances with each append, so entries keep the source order.
        tail.append(entry);
        tail = entry;
      }
    }
  }

  static void handleStageMenu(Widget widget) {
    final Widget confirm = widget.children[2];
    final Widget messenger = widget.children[3];
    // Mark the selected card.
    for (int i = 0; i < widget.itemCount; i++) {
      widget.children[i].param = i == facingIndex[widget.valueSlot] ? 1 : 0;
    }
    // Messenger action 1 is set when a type-13 confirm is accepted (below). The next call applies
    // the stage and shows message 1038.
    if (messenger.action == 1) {
      messenger.action = 0;
      applyStage(true, facingIndex[15]);
      setItemAndLayout(messenger, 1038, 0);
      messenger.show(20);
      return;
    }
    if (confirm.action == 1) {
      confirm.action = 0;
      switch (widget.type) {
        case 12:
          // Type 12 start: the stage's column 6 becomes pendingTime, frameCount is set to 3, and
          // the game moves to scene 10.
          pendingTime = stageData[facingIndex[15]][6];
          frameCount = 3;
          widget.deactivate();
          changeScene((byte) 10);
          return;
        case 13:
          messenger.visible = true;
          messenger.action = 1;
          setItemAndLayout(messenger, 1039, 0);
          break;
        default:
          break;
      }
      return;
    }
    if (confirm.action == 2) {
      confirm.action = 0;
      facingIndex[confirm.valueSlot] = 0;
      return;
    }
    if (widget.selectedIndex >= 0) {
      switch (widget.type) {
        case 12:
          // Column 0 greater than 0 lets the stage be entered. Otherwise message 1113 is shown.
          if (stageData[facingIndex[15]][0] > 0) {
            setItemAndLayout(confirm, 1035, UiConstants.lineHeight);
            confirm.showNow();
            return;
          }
          setItemAndLayout(messenger, 1113, 0);
          messenger.show(20);
          return;
        case 13:
          // Type 13 asks for confirmation with text 1037 when column 0 is 0, else 1036.
          confirm.showNow();
          if (stageData[facingIndex[15]][0] == 0) {
            setItemAndLayout(confirm, 1037, UiConstants.lineHeight);
            return;
          }
          setItemAndLayout(confirm, 1036, UiConstants.lineHeight);
          break;
        default:
          break;
      }
      return;
    }
    if (widget.action == -1) {
      widget.deactivate();
    }
  }

  static void drawStageCard(Graphics graphics, Widget widget) {
    final int stage = widget.index;
    final int left = widget.bounds[0];
    final int top = widget.bounds[1];
    final int width = widget.bounds[2];
    final int height = widget.bounds[3];
    iconSheet.drawPart(graphics, 31 + stage, left + 15, top + 8);
    // Details are drawn only for stages whose column 0 is positive. Columns 7 and 8 fill the first
    // row; columns 9, 10 and 11 fill the second, separated by part 33.
    if (stageData[stage][0] > 0) {
      graphics.setColor(0xFDB073);
      graphics.fillRoundRect(left + 32, top + 40, 134, 13, 5, 5);
      graphics.fillRoundRect(left + 32, top + 60, 134, 13, 5, 5);
      iconSheet.drawFrame(graphics, left + 40, top + 41, 115);
      iconSheet.drawFrame(graphics, left + 99, top + 41, 116);
      iconSheet.drawFrame(graphics, left + 40, top + 61, 117);
      drawNumber(graphics, 2, false, stageData[stage][7], left + 57, top + 43, 20);
      drawNumber(graphics, 2, false, stageData[stage][8], left + 116, top + 43, 20);
      drawNumber(graphics, 2, false, stageData[stage][9], left + 72, top + 63, 24);
      iconSheet.drawPart(graphics, 33, left + 75, top + 63);
      drawNumber(graphics, 2, false, stageData[stage][10], left + 92, top + 63, 24);
      iconSheet.drawPart(graphics, 33, left + 95, top + 63);
      drawNumber(graphics, 2, false, stageData[stage][11], left + 112, top + 63, 24);
      for (int i = 0; i < 3; i++) {
        iconSheet.drawFrame(graphics, left + 80 + i * 25, top + 18, 111);
        // Up to three icons come from columns 1 to 3. Negative entries are skipped, and frame
        // 123+value matches the member icons in drawUnitSlots.
        if (stageData[stage][1 + i] >= 0) {
          iconSheet.drawFrame(graphics, left + 69 + i * 28, top + 7, 123 + stageData[stage][1 + i]);
        }
      }
    }
    if (widget.param == 1) {
      iconSheet.drawFrame(graphics, left + width - 20, top + height - 18, 0);
    }
  }

  static void drawStageFrame(Graphics graphics, Widget widget) {
    // Type 12 uses bar style 28, any other type style 29.
    drawTickedBar(graphics, widget.bounds[0], widget.bounds[1], widget.bounds[2], widget.bounds[3],
        widget.type == 12 ? 28 : 29);
  }

  static void drawMoreGames(Graphics graphics) {
    fillColorRect(graphics, 0, 0, 0, 360, 360);
    // Anchor 17 is Graphics.TOP | HCENTER. Below, 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT,
    // placing the soft key labels in the corners used by handleMoreGamesInput.
    graphics.drawImage(backgroundImage3, 180, 0, 17);
    // Three centred lines one line height apart, with the middle line at y 180.
    drawOutlinedText(graphics, "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 180, 180 - UiConstants.lineHeight, 17,
        0xFFFFFF, 0xFFFFFF);
    drawOutlinedText(graphics, "\u5c3d\u5728\u6e38\u620f\u9891\u9053", 180, 180, 17, 0xFFFFFF, 0xFFFFFF);
    drawOutlinedText(graphics, "wap.portal.example", 180, 180 + UiConstants.lineHeight, 17, 0xFFFFFF, 0xFFFFFF);
    drawOutlinedText(graphics, "\u786e\u8ba4", 5, 355, 36, 0xFFFFFF, 0xFFFFFF);
    drawOutlinedText(graphics, "\u9000\u51fa", 355, 355, 40, 0xFFFFFF, 0xFFFFFF);
  }

  static void drawTitleScreen(Graphics graphics, Widget widget) {
    // Frame 1 is the backdrop, then the animation, then frame 2+selection drawn at (180, 290) for
    // the highlighted entry.
    titleSprite.drawFrame(graphics, 0, 0, 1);
    titleSprite.paint(graphics, 0, 0);
    titleSprite.drawFrame(graphics, 180, 290, 2 + facingIndex[widget.valueSlot]);
  }

  static void handleTitleMenu(Widget widget) {
    final Widget options = widget.children[0];
    final Widget textWindow = widget.children[1];
    final Widget panel = widget.children[2];
    final Widget confirm = widget.children[3];
    final Widget submenu = widget.children[4];
    // Advances the title animation on every call, before any event is handled.
    titleSprite.update();
    if (textWindow.action == -1) {
      textWindow.action = 0;
      textWindow.reset();
      return;
    }
    if (confirm.action == 1) {
      // Accepting the confirm hides the title menu and shows the panel in its place.
      confirm.action = 0;
      confirm.deactivate();
      panel.showNow();
      widget.visible = false;
      return;
    }
    switch (widget.selectedIndex) {
      case 0:
        // Starting a game deactivates the menu and switches to scene 8 before the menu is reset
        // and the battle initialised.
        featureFlags = 6;
        frameCount = 0;
        widget.deactivate();
        changeScene((byte) 8);
        widget.reset();
        initBattle();
        return;
      case 1:
        options.showNow();
        return;
      case 2:
        submenu.showNow();
        break;
      case 3:
        textWindow.layout(47, 75, 60, 210, 240, true);
        textWindow.showNow();
        return;
      case 4:
        textWindow.layout(48, 75, 60, 210, 240, true);
        textWindow.showNow();
        textWindow.setTextId(splitText(getString(1188), textWindow.bounds[2] - 10,
            textWindow.bounds[3] - 4 - (UiConstants.lineHeight << 1)));
        return;
      case 5:
        textWindow.layout(49, 75, 60, 210, 240, true);
        textWindow.showNow();
        return;
      case 6:
        setItemAndLayout(confirm, 1081, UiConstants.lineHeight);
        confirm.showNow();
        return;
      default:
        break;
    }
  }

  // Tabbed item list with counts, scroll bar and frame.
  static void drawInventoryPanel(Graphics graphics, Widget widget) {
    final Widget list = widget.children[0];
    final int left = widget.bounds[0];
    final int top = widget.bounds[1];
    final int width = widget.bounds[2];
    final int height = widget.bounds[3];
    final int tab = facingIndex[widget.valueSlot];
    final int selected = facingIndex[list.valueSlot];
    // Row markers start at top+62 and step 22 px, the same spacing passed to drawItemList.
    int rowY = top + 51 + 11;
    // Tabs sit 70 px apart horizontally.
    drawHighlightRows(graphics, 70, left + 10, top + 46, 70, 0, widget.itemCount, tab);
    for (int i = 0; i < widget.itemCount; i++) {
      iconSheet.drawFrame(graphics, left + 42 + 70 * i, top + 30, 121 + i);
    }
    drawBorderedArea(graphics, 0xE2FFB2, left + 6, top + 46, 198, 80, 9, 10, 11);
    for (int i = 0; i < list.visibleRows; i++) {
      iconSheet.drawFrame(graphics, left + 23, rowY, 111);
      rowY += 22;
    }
    // The selection is made relative to the scroll position, e.g. selected 7 with scrollTop 5
    // highlights the third visible row.
    drawItemList(graphics, list.firstVisibleNode, 394, true, list.visibleRows, selected - list.scrollTop, -1,
        left + 38, top + 51, 0, 22, -1, 120, widget.highlightColor);
    // Mark rows holding more than one piece.
    ItemNode node = list.firstVisibleNode;
    int markY = top + 51 + 11;
    for (int i = 0; i < list.visibleRows && node != null; i++) {
      if (node.count > 1) {
        // Frame 120 marks a row whose count is above 1.
        iconSheet.drawFrame(graphics, left + 138, markY, 120);
      }
      node = node.next;
      markY += 22;
    }
    // The scroll bar takes the absolute selection and the full item count.
    drawScrollBar(graphics, 112, left + 195, top + 60, 50, selected, list.itemCount);
    drawTickedBar(graphics, left, top, width, height, 20);
  }

  static void handleSkillMenu(Widget widget) {
    final Widget list = widget.children[0];
    final Widget detail = widget.children[1];
    final int tab = facingIndex[widget.valueSlot];
    // Text scrolling is updated on every call.
    updateTextScroll(widget, 120, 15);
    if (widget.action == 4 || widget.action == 5) {
      // Tab changed: refill the list.
      clearRootEffect();
      // A tab change refills the list from slot 6. The header text is string 394+id and the detail
      // text 462+id. An empty tab sets the detail id to -1.
      fillSkillList(tab, list, itemSlots[6]);
      if (list.selectedNode != null) {
        detail.params[1] = list.selectedNode.itemId;
        widget.setTextId(measureText(getString(394 + list.selectedNode.itemId), 120, 1));
        detail.setTextId(measureText(getString(462 + list.selectedNode.itemId), detail.bounds[2], 1));
        return;
      }
      detail.params[1] = -1;
      return;
    }
    if (list.action == 4 || list.action == 5) {
      detail.params[1] = list.selectedNode.itemId;
      widget.setTextId(measureText(getString(462 + list.selectedNode.itemId), 120, 1));
      detail.setTextId(measureText(getString(462 + list.selectedNode.itemId), detail.bounds[2], 1));
      return;
    }
    if (widget.action == -1) {
      clearRootEffect();
      widget.deactivate();
    }
  }

  // Look up one of two table values of an item, by item kind.
  private static int getStatValue(int memberType, int statType, int id) {
    // Kinds 0 and 3 read dbTableD columns 1 or 2; kind 1 reads actionTable columns 7 or 8. Column
    // 7 or column 1 is chosen when memberType is 0. Any other kind gives 0.
    switch (statType) {
      case 0:
      case 3:
        if (memberType == 0)
          return dbTableD[id][1];
        return dbTableD[id][2];

      case 1:
        if (memberType == 0)
          return actionTable[id][7];
        return actionTable[id][8];
      default:
        break;
    }
    return 0;
  }

  // Draw up to three party member rows.
  static void drawUnitSlots(Graphics graphics, Widget widget) {
    int left = widget.bounds[0];
    int top = widget.bounds[1];
    int paramIndex = 0;

    top += 20;
    left += 6;
    // Always draws three 43 px boxes from top+20, but fills only the first itemCount of them.
    for (int i = 0; i < 3; ++i) {
      drawBorderedArea(graphics, 0xE2FFB2, left, top, 138, 43, 9, 10, 11);
      if (i < widget.itemCount) {
        // params holds three entries per row: the partyMembers index, then a value not read here,
        // then the number drawn beside the icon.
        final Sprite selUnit = partyMembers[widget.params[paramIndex]];
        iconSheet.drawFrame(graphics, left + 4, top + 5,
            123 + selUnit.iconIndex);
        drawNumber(graphics, 2, false, widget.params[paramIndex + 2],
            left + 35, top + 12, Graphics.TOP | Graphics.LEFT);
        drawHealthGauge(graphics, selUnit, left + 4, top + 28);

        // Experience progress in percent.
        final int exp = (selUnit.stats[2] > selUnit.stats[0]
            ? ((selUnit.stats[1] - selUnit.stats[0]) * 100 / (selUnit.stats[2] - selUnit.stats[0]))
            : 0);
        drawGauge(graphics, 1, left + 35, top + 30, 95, exp);

        // The row's side sprite is painted only while its flags[1] is 1.
        if (sideSprites[i].flags[1] == 1) {
          sideSprites[i].paint(graphics, 0, 0);
        }
        paramIndex += 3;
      }
      top += 43;
    }
  }

  // Draw three centered text lines.
  static void drawSummaryIcons(Graphics graphics, Widget widget) {
    int left = widget.bounds[0];
    int top = widget.bounds[1];
    int width = widget.bounds[2];
    // The two values follow the first itemCount*2 params, e.g. itemCount 3 reads params[6] and
    // params[7].
    int i = widget.itemCount * 2;
    // Lines are string 621+first value, fixed string 1065, then string 530+second value.
    drawIndexedString(graphics, 621 + widget.params[i], left + (width >> 1),
        top + 6, Graphics.TOP | Graphics.HCENTER, 0, 0);
    drawIndexedString(graphics, 1065, left + (width >> 1), top + 6 + UiConstants.lineHeight,
        Graphics.TOP | Graphics.HCENTER, 0, 0);
    drawIndexedString(graphics, 530 + widget.params[i + 1], left + (width >> 1),
        top + 6 + UiConstants.lineHeight * 2, Graphics.TOP | Graphics.HCENTER, 0, 0);
  }

  // Draw two centered text lines.
  static void drawStatusIcons(Graphics graphics,
      Widget widget) {
    int left = widget.bounds[0];
    final int top = widget.bounds[1];
    final int width = widget.bounds[2];
    // Both strings are fixed (1099 and 1100), centred one line height apart.
    drawIndexedString(graphics, 1099,
        left + (width >> 1), top + 5, Graphics.TOP | Graphics.HCENTER, 0, 0);
    drawIndexedString(graphics, 1100, left + (width >> 1),
        top + 5 + UiConstants.lineHeight, Graphics.TOP | Graphics.HCENTER, 0, 0);
  }

}
