/*
 * Drives the game's menu screens. Per-frame handlers read the event, selected and cursor state
 * that widgets leave behind and decide which child widget to open, hide or close. Paint methods
 * draw the same widgets from their bounds, params and linked item lists. Values flow from static
 * tables indexed by entry id into widget params, which the paint methods read back as fixed-size
 * pairs or triples. Cursor positions live in the shared xUnits array, indexed by each widget's
 * cursorSlot. Handlers reset a child's event to 0 after consuming it, so the same branch does not
 * fire again on the next call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so every handler and paint method shares one set of widgets, tables and
 * counters.
 */
public final class GameCanvas extends Canvas implements Runnable, GameConstants {
    static Widget rootWidget = null;
    static Widget menuWidget = null;
    static Widget popupWidget = null;
    static Widget dialogWidget = null;
    static Widget messageWidget = null;
    static int cursorFrame;
    static int frameCount;
    static int stateTimer;
    static short viewX;
    static short viewY;
    static short viewStep;
    static int selectedIndex;
    static int hoverIndex;
    static int scrollOffset;
    static int pendingScene = -1;
    static Entity currentEntity = null;
    /**
     * Sixteen head nodes; fileUpdateDealer passes itemSlots[0] to rebuildNodeList as the source
     * list.
     */
    static ItemNode[] itemSlots = new ItemNode[16];
    static short[] slotValues = new short[16];
    static byte stateFlag;
    static int effectCount = 0;
    static Entity uiSprites = null;
    static Entity[] entities = null;
    static String pendingUrl = "";
    /**
     * Tables are indexed by entry id, one row per entry. In _db_table_f column 14, and in
     * _db_table_e column 16, a row names the entry it upgrades into, and a negative value means
     * there is none.
     */
    static int[][] _db_table_d;
    static int[][] _db_table_e;
    static int[][] _db_table_f;
    static int[][] _db_table_i;
    /**
     * counters[0] is checked against and reduced by the costs in _db_table_f column 7 and
     * _db_table_e column 21, and counters[1] by _db_table_d column 3.
     */
    static int[] counters = new int[10];
    /**
     * One cursor index per cursorSlot; for example, the cursor of a widget whose cursorSlot is 4
     * is xUnits[4].
     */
    static int[] xUnits = new int[39];
    /**
     * Maps a party position, as picked by a tab or target cursor, to an index into entities.
     */
    static int[] partyMembers = new int[5];
    static int[] effectBuffer = new int[60];
    /**
     * Read after a failed item evaluation to choose the notice text; only the values 2, 3 and 4
     * select one.
     */
    static int changeFlags = 0;

    /**
     * Per-frame handler for a widget whose children are info, list, upgrade and message. The
     * checks run in order: message dismissal, then the upgrade child's result, then list events,
     * then the widget's own events. Only one branch runs per call.
     */
    static void fileMoveCursor(Widget widget) {

        Widget info = widget.children[0];
        Widget list = widget.children[1];
        Widget upgrade = widget.children[2];
        Widget message = widget.children[3];
        // The outer cursor picks which filterTypes entry the list is rebuilt with.
        int filter = xUnits[widget.cursorSlot];
        
        if (message.event == -1) {
            message.event = 0;
            list.open();
        } else if (upgrade.event == 1) {
        	upgrade.event = 0;
            
        	spawnEffect(upgrade.value, 1, -1);
        	upgrade.value = _db_table_f[upgrade.value][14];
        	spawnEffect(upgrade.value, 1, 1);
        	
        	clearRootEffect();
        	rebuildFilteredList(GameConstants.filterTypes[filter], list, -1);
        	
        	// The new entry is checked for a further upgrade. For example, if entry 3 upgraded
        	// into 7 and row 7 column 14 is negative, the list and info are hidden and message
        	// 1066 is shown for 20. Otherwise the upgrade panel reopens with the next step's stat
        	// changes.
        	if (_db_table_f[upgrade.value][14] < 0) {
        		list.hidden = info.hidden = true;
        		upgrade.hidden = false;
        		showMessage(message, 1066, 0);
        		message.showFor(20);
        	} else {
        		upgrade.open();
                computeStatChanges(upgrade, upgrade.value);
        	}
        	
        } else if (upgrade.event == -1) {
        	upgrade.event = 0;
        	list.open();
        	info.hidden = true;
        } else if (list.event == -1) {
            // On list cancel, list.value goes back to 0, which hides the grid cursor in
            // paintUnitGrid, and info.params[2] is cleared.
            list.event = 0;
            list.value = 0;
            info.params[2] = 0;
            
        } else if (list.event == 4 || list.event == 5) {
        	info.params[1] = list.currentItem.id;
            applyEquipEffects(list, -1);
        	// The description text id is 170 plus the item id, wrapped to the info widget's width.
        	info.setText(measureText(getString(170 + info.params[1]), info.bounds[2], 1));
            list.open();
            
        } else {
        	// A list selection is consumed by setting selected back to -1. Entries without an
        	// upgrade only show message 1066 and return; the others open the upgrade panel for
        	// that entry.
        	if (list.selected >= 0) {
        		list.selected = -1;
        		if (_db_table_f[list.currentItem.id][14] < 0) {
            		showMessage(message, 1066, 0);
            		message.showFor(20);
            		return;
            	} else {
            		upgrade.open();
            		upgrade.value = list.currentItem.id;
            		computeStatChanges(upgrade, upgrade.value);
            		list.hidden = info.hidden = false;
            	}
        	} else if (widget.event == 4 || widget.event == 5 || widget.event == 6) {
        		
        		clearRootEffect();
        		rebuildFilteredList(GameConstants.filterTypes[filter], list, -1);
            	
        	} else if (upgrade.event == -1) {
        		list.hidden = info.hidden = true;
        	} else if (widget.selected >= 0) {
        		// Focus moves into the list only when it has items, since currentItem is read
        		// right after.
        		if (list.itemCount > 0) {
        			list.open();
        			applyEquipEffects(list, -1);
        			list.value = 1;	
        			info.params[1] = list.currentItem.id;
                	info.setText(measureText(getString(170 + info.params[1]), info.bounds[2], 1));
                	info.params[2] = 1;
                }
            } else if (widget.event == -1) {
                clearRootEffect();
                widget.close();
            }
        }
        
    }

    /**
     * The bordered panel, a vertical highlight column and the row labels share a 19-pixel pitch.
     * With itemCount 3, label frames 86, 87 and 88 are drawn at y+32, y+51 and y+70.
     */
    static void paintBarracks(Graphics graphics, Widget widget) {
    	int x = widget.bounds[0];
        int y = widget.bounds[1];
        int width = widget.bounds[2];
        int height = widget.bounds[3];
        int rowY = y + 32;
        int cursor = xUnits[widget.cursorSlot];
        
        drawBorderedArea(graphics, 14876594, x + 61, y + 29, 125, 97, 9, 10, 11);

        drawSpriteRow(graphics, 74, x + 60, y + 30, 0, 19, widget.itemCount, cursor);
        drawTickedBar(graphics, x, y, width, height, 27);
        
        for (int index = 0; index < widget.itemCount; ++index) {
        	uiSprites.drawFrame(graphics, x + 43, rowY, 86 + index);
            rowY += 19;
        }
    }

    /**
     * Selection and cancel both just close the widget; nothing else is changed.
     */
    static void fileCancelMenu(Widget widget) {
        if (widget.selected >= 0) {
        	widget.close();
        } else if (widget.event == -1) {
        	widget.close();
        }
    }

    /**
     * Rows use frames 44 plus the index, 20 pixels apart. The cursor frame sits 5 pixels lower
     * than its row, so cursor 2 is drawn at y+45.
     */
    static void paintItemList(Graphics graphics, Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int cursor = xUnits[widget.cursorSlot];
        int rowY = y;
        
        for (int index = 0; index < widget.itemCount; ++index) {
        	uiSprites.drawFrame(graphics, x, rowY, 44 + index);
            rowY += 20;
        }
        
        uiSprites.drawFrame(graphics, x + 40, y + 5 + cursor * 20, 0);
        
    }

    /**
     * Produces (stat, current value, upgraded value) triples in widget.params. paintPurchaseStats
     * reads them three at a time.
     */
    private static void computeStatChanges(Widget widget, int veqId) {
    	/*
    	 * Lists the stats that differ between an entry
    	 * and the entry it upgrades into.
    	 * */
    	
    	int[][] stats = new int[2][11];
        int entry = veqId;
        widget.paramCount = 0;
        
        for (int tier = 0; tier < 2; ++tier) {
        	// Columns 1, 3 and 5 hold stat ids, and the column after each holds its value. For
        	// example, column 1 = 2 and column 2 = 15 give stats[tier][2] = 15.
        	for (int column = 1; column <= 5; column += 2) {
        		int stat;
        		// Stat ids 10 and 11 are skipped; id 11 would fall outside the 11-wide array.
        		if ((stat = _db_table_f[entry][column]) != 11 && stat != 10) {
        			stats[tier][stat] = _db_table_f[entry][column + 1];
        		}
        	}
        	// The second pass reads the upgrade target. Both callers first check that column 14 is
        	// not negative, since a negative id would fail on this second pass.
        	entry = _db_table_f[entry][14];
        }

        for (int stat = 0; stat < 11; ++stat) {
        	// Only stats that differ are added. A stat that is 4 in both tiers produces no row.
        	if (stats[0][stat] != stats[1][stat]) {
        		widget.addParam(stat);
                widget.addParam(stats[0][stat]);
                widget.addParam(stats[1][stat]);
        	}
        }
    }

    /**
     * Fills the popup with (stat, delta) pairs: the current list item's stats minus those of entry
     * eveqId, or minus nothing when eveqId is negative. It then places the popup next to the
     * cursor's column.
     */
    private static void applyEquipEffects(Widget widget, int eveqId) {
        Widget popup = widget.popup;
        // The column within the grid row; widget.bounds[2] is used below as the width of one
        // column.
        int column = xUnits[widget.cursorSlot] % widget.columns;
        int popupY = widget.bounds[1] - 15;
        int itemId = widget.currentItem.id;
        int[] deltas = new int[11];
        int popupX;
        // In the right half of the grid, the popup opens to the left so it stays on screen. With 4
        // columns, columns 2 and 3 place it at the column's left edge minus the popup width minus
        // 10; columns 0 and 1 place it 10 pixels right of that edge.
        if (column >= widget.columns >> 1) {
            popupX = widget.bounds[0] + widget.bounds[2] * column - popup.bounds[2] - 10;
        } else {
            popupX = widget.bounds[0] + widget.bounds[2] * column + 10;
        }
        popup.paramCount = 0;
        
        // A negative id adds nothing, so all deltas stay 0 and the popup gets no params.
        if (itemId >= 0) {
        	for (int field = 1; field <= 5; field += 2) {
        		int stat;
        		// Only stat ids below 10 are counted.
        		if ((stat = _db_table_f[itemId][field]) < 10) {
        			deltas[stat] += _db_table_f[itemId][field + 1];
        		}
        	}
        }
        
        if (eveqId >= 0) {
        	for (int field = 1; field <= 5; field += 2) {
        		int stat;
        		if ((stat = _db_table_f[eveqId][field]) < 10) {
        			deltas[stat] -= _db_table_f[eveqId][field + 1];
        		}
        	}
        }
        
        // Zero deltas are dropped, so a stat that adds 3 and removes 3 does not appear.
        for (int stat = 0; stat < deltas.length; ++stat) {
            if (deltas[stat] != 0) {
            	popup.addParam(stat);
                popup.addParam(deltas[stat]);
            }
        }

        popup.setBounds(popupX, popupY, popup.bounds[2], popup.bounds[3]);
    }

    /**
     * Reads the (stat, delta) pairs from applyEquipEffects. Each non-zero pair draws icon 15 plus
     * the stat and the delta, right-aligned. Color argument 26 is used for gains and 14 for
     * losses. Rows advance by 15 only for drawn pairs, so there are no gaps.
     */
    static void paintEffects(Graphics graphics, Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int width = widget.bounds[2];
        int rowY = y + 6;
        int drawn = 0;
        
        for (int index = 0; index < widget.paramCount; index += 2) {
            if (widget.params[index + 1] != 0) {
                int color = widget.params[index + 1] > 0 ? 26 : 14;
                uiSprites.drawImage(graphics, 15 + widget.params[index], x + 6, rowY);
                drawNumber(graphics, color, false, widget.params[index + 1], x + width - 6, rowY + 4, 24);
                rowY += 15;
            }
        }

    }

    /**
     * Confirms upgrading entry widget.value. The missing-upgrade check runs before the cost check,
     * and only the success path changes counters[0].
     */
    static void buyUnit(Widget widget) {
    	Widget message = widget.children[0];
        int entry = widget.value;
        
        if (widget.selected >= 0) {
            widget.selected = -1;
            
            if (_db_table_f[entry][14] < 0) {
                showMessage(message, 1066, 0);
                message.showFor(20);
            } else if (counters[0] < _db_table_f[entry][7]) {
                showMessage(message, 1057, 0);
                message.showFor(20);
            } else {
                counters[0] -= _db_table_f[entry][7];
                // Event 1 is the value fileMoveCursor checks on its upgrade child to apply the
                // upgrade.
                widget.event = 1;
                widget.finish();
            }
        } else if (widget.event == -1) {
            widget.close();
        }
        
    }

    /**
     * Draws the triples from computeStatChanges one row per triple, 16 pixels apart, starting at
     * statRowTop. The footer shows the row's column 7 cost and its column 9 value.
     */
    static void paintPurchaseStats(Graphics graphics, Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int width = widget.bounds[2];
        int height = widget.bounds[3];
        
        int rows = widget.paramCount / 3;
        int rowY = y + GameConstants.statRowTop;
        int paramIndex = 0;
        
        drawBorderedArea(graphics, 14876594, x + 8, y + 30, 194, 120, 9, 10, 11);
        // The title text id is 134 plus the entry id, centred on the panel.
        drawText(graphics, 134 + widget.value, x + (width >> 1), y + 34, 17, 0, 0);

        int row;
        for (row = 0; row < rows; ++row) {
        	uiSprites.drawImage(graphics, 15 + widget.params[paramIndex], x + 14, rowY - 4);
        	uiSprites.drawFrame(graphics, x + 103, rowY, 94);
            drawNumber(graphics, 2, false, widget.params[paramIndex + 1], x + 64, rowY, 20);
            drawNumber(graphics, 2, false, widget.params[paramIndex + 2], x + 182, rowY, 24);
            rowY += 16;
            paramIndex += 3;
        }

        uiSprites.drawImage(graphics, 37, x + 8, y + 153);
        uiSprites.drawImage(graphics, 28, x + 38, y + 155);
        drawNumber(graphics, 2, false, _db_table_f[widget.value][7], x + 53, y + 155, 20);
        uiSprites.drawImage(graphics, 29, x + 108, y + 155);
        drawNumber(graphics, 2, false, _db_table_f[widget.value][9], x + 123, y + 155, 20);
        uiSprites.drawFrame(graphics, x + (width >> 1), y + 173, 93);
        drawTickedBar(graphics, x, y, width, height, 27);

    }

    /**
     * Draws a 4-pixel-high bar in three colors chosen by palette. The filled length is (width - 4)
     * * percent / 100 with integer division, so width 54 at 50 percent fills 25 pixels.
     */
    private static void drawGauge(Graphics graphics, int palette, int x, int y, int width, int percent) {
        int filled = (width - 4) * percent / 100;

        graphics.setColor(GameConstants.gaugeLightColors[palette]);
        graphics.drawLine(x + 1, y, x + width - 1, y);
        // The highlight line inside the bar and the fill line below it both stop at the filled
        // length, so they grow together.
        graphics.drawLine(x + 2, y + 2, x + filled + 2, y + 2);
        graphics.drawLine(x + 1, y + 1, x + 1, y + 2);
        graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + 2);

        graphics.setColor(GameConstants.gaugeShadowColors[palette]);
        graphics.drawLine(x + 1, y + 3, x + width - 1, y + 3);
        graphics.drawLine(x, y + 1, x, y + 2);
        graphics.drawLine(x + width, y + 1, x + width, y + 2);
        graphics.drawLine(x + 1, y, x + 1, y);
        graphics.drawLine(x + width - 1, y, x + width - 1, y);

        graphics.setColor(GameConstants.gaugeFillColors[palette]);
        graphics.drawLine(x + 2, y + 1, x + 2 + filled, y + 1);

    }

    /**
     * Draws a horizontal row of highlightable cells 55 pixels apart. Each cell's label frame (78
     * plus the index) is drawn 20 pixels right of the cell and 15 pixels above it.
     */
    static void paintSelectionRow(Graphics graphics, Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int cursor = xUnits[widget.cursorSlot];
        
        x += 20;
        drawSpriteRow(graphics, 72, widget.bounds[0], widget.bounds[1], 55, 0, widget.itemCount, cursor);
        
        for (int index = 0; index < widget.itemCount; ++index) {
        	uiSprites.drawFrame(graphics, x, y - 15, 78 + index);
            x += 55;
        }
    }

    /**
     * Per-frame handler for an inventory list whose children are tabs, confirm, info and message.
     * The tab cursor selects the party member whose inventory is listed. A selection opens confirm
     * with that item's upgrade stats.
     */
    static void handleMenuSelect(Widget widget) {
    	Widget tabs = widget.children[0];
        Widget confirm = widget.children[1];
        Widget info = widget.children[2];
        Widget message = widget.children[4];

        int member = xUnits[tabs.cursorSlot];
        drawSoundDummy(widget, 100, 15);
        
        // Event 1 comes from confirmPurchase after a successful upgrade, so message 1080 is shown
        // and the info panel is hidden.
        if (confirm.event == 1) {
        	confirm.event = 0;
            showMessage(message, 1080, 0);
            message.showFor(20);
            info.hidden = true;
        } else if (confirm.event == -1) {
        	confirm.event = 0;
            info.hidden = true;
        } else {
        	if (tabs.event == 4 || tabs.event == 5 || tabs.event == 6) {
        		// Switching tabs reloads the list from the node after the member's inventory head,
        		// resetting scroll and cursor to 0. An empty inventory leaves currentItem null and
        		// itemCount 0.
        		widget.currentItem = entities[partyMembers[member]].inventory.next;
                widget.firstItem = widget.currentItem;
                widget.itemCount = widget.currentItem == null ? 0 : widget.currentItem.countSlots();
                widget.scrollRow = 0;
                xUnits[widget.cursorSlot] = 0;
                
                if (widget.firstItem != null) {
                	// The party position is stored in confirm.value, which confirmPurchase uses to
                	// find the member.
                	confirm.value = member;
                    info.params[2] = 1;
                    info.params[1] = widget.currentItem.id;
                    // Name text ids start at 530 and description text ids at 266, both offset by
                    // the item id.
                    widget.setText(measureText(getString(530 + widget.currentItem.id), 100, 0));
                    info.setText(measureText(getString(266 + widget.currentItem.id), info.bounds[2] - 10, 1));
                } else {
                	info.params[2] = 0;
                }
            	
        	} else {
        		widget.updateSelection();
        		
        		if (widget.event == 4 || widget.event == 5) {
        			info.params[1] = widget.currentItem.id;
                    widget.setText(measureText(getString(530 + widget.currentItem.id), 100, 0));
                    info.setText(measureText(getString(266 + widget.currentItem.id), info.bounds[2] - 10, 1));
                    
                } else if (widget.selected >= 0) {
                	
                	// A selection on an empty list is ignored, because currentItem would be null
                	// below.
                	if (widget.currentItem == null) {
                		return;
                	}
                	
                	// A negative _db_table_e column 16 means the item has no upgrade, so message
                	// 1064 is shown instead of the confirm panel.
                	if (_db_table_e[widget.currentItem.id][16] < 0) {
                		showMessage(message, 1064, 0);
                		message.showFor(20);
                		return;
                    } else {
                    	confirm.open();
                        confirm.currentItem = widget.currentItem;
                        
                        fileGenerateStats(confirm, widget.currentItem.id);
                        info.hidden = false;
                    }
                	
               } else if (widget.event == -1) {
            	   widget.close();
               }
        	}
        }
    }

    /**
     * Draws the visible slice of the list at a 24-pixel pitch. visibleIndex is the cursor position
     * within the slice. For example, cursor 5 with scrollRow 3 gives 2, and the cursor frame goes
     * to y+55+48.
     */
    static void paintUnitDetails(Graphics graphics, Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int width = widget.bounds[2];
        int height = widget.bounds[3];
        int visibleIndex = xUnits[widget.cursorSlot] - widget.scrollRow;
        int rowY = y + 58;
        int cursor = xUnits[widget.cursorSlot];

        drawTickedBar(graphics, x, y, width, height, 24);
        drawBorderedArea(graphics, 14876594, x + 6, y + 46, 198, 80, 9, 10, 11);
        
        for (int row = 0; row < widget.visibleRows; ++row) {
        	uiSprites.drawFrame(graphics, x + 25, rowY, 111);
            rowY += 24;
        }
        
        drawItemList(graphics, widget.firstItem, 530, true, widget.visibleRows, visibleIndex, -1, x + 40, y + 47, 120, 24, -1, 100, widget.listStyle);
        drawMeterBar(graphics, 112, x + 195, y + 60, 50, cursor, widget.itemCount);
        
        if (widget.itemCount > 0) {
        	// The cursor frame is skipped for an empty list.
        	uiSprites.drawFrame(graphics, x + 116, y + 55 + (cursor - widget.scrollRow) * 24, 0);
        }
    }

    /**
     * Fills params with (label, current, upgraded) triples, where the label is the frame that
     * paintPurchaseDetails draws. Two fixed rows come first: label 130 with column 2 and label 131
     * with column 1.
     */
    private static void fileGenerateStats(Widget widget, int veqId) {

    	/*
    	 * Lists the values that change between an entry
    	 * and the entry it upgrades into.
    	 */
    	
    	int[][] stats = new int[2][60];
        int[] primaryValues = new int[2];
        int[] secondaryValues = new int[2];
        int entry = veqId;
        widget.paramCount = 0;
 
        for (int tier = 0; tier < 2; ++tier) {
        	primaryValues[tier] = _db_table_e[entry][2];
        	// A column 1 value of 0 or less is shown as 5.
        	secondaryValues[tier] = _db_table_e[entry][1] > 0 ? _db_table_e[entry][1] : 5;
        	
        	// Columns 6, 9 and 12 hold stat ids, and 0 marks an empty slot. The value sits one
        	// column later for ids below 35 and two columns later otherwise. For example, id 40 in
        	// column 9 takes its value from column 11.
        	for (int column = 6; column <= 12; column += 3) {
        		int stat;
        		if ((stat = _db_table_e[entry][column]) != 0) {
        			stats[tier][stat] = _db_table_e[entry][column + (stat < 35 ? 1 : 2)];
        		}
        	}
        	
        	// The second pass uses the upgrade target. handleMenuSelect only calls this after
        	// checking that the target is not negative.
        	entry = _db_table_e[entry][16];
        }

        
        widget.addParam(130);
        widget.addParam(primaryValues[0]);
        widget.addParam(primaryValues[1]);
        widget.addParam(131);
        widget.addParam(secondaryValues[0]);
        widget.addParam(secondaryValues[1]);
        
        for (int stat = 0; stat < 60; ++stat) {
        	int label;
        	// Column 6 of _db_table_i gives a stat's label offset. A negative offset hides the
        	// stat even when its value changes.
        	if ((label = _db_table_i[stat][6]) >= 0 && stats[0][stat] != stats[1][stat]) {
        		widget.addParam(132 + label);
                widget.addParam(stats[0][stat]);
                widget.addParam(stats[1][stat]);
        	}
        }
    }

    /**
     * Handles the confirm panel that handleMenuSelect opened. Both checks run before anything
     * changes. The level-like requirement in member.stats[17] is checked before the cost, so a
     * member who fails both sees message 1058.
     */
    static void confirmPurchase(Widget widget) {
    	Widget message = widget.children[0];
        Entity member = entities[partyMembers[widget.value]];
        int itemId = widget.currentItem.id;
        if (widget.selected >= 0) {
            
        	if (member.stats[17] < _db_table_e[itemId][20]) {
                showMessage(message, 1058, 0);
                message.showFor(20);
            } else if (counters[0] < _db_table_e[itemId][21]) {
                showMessage(message, 1057, 0);
                message.showFor(20);
            } else {
            	widget.event = 1;
            	// The upgrade changes the id of the item already in the member's inventory instead
            	// of adding a new node.
            	member.inventory.slotAt(itemId).id = _db_table_e[itemId][16];
                counters[0] -= _db_table_e[itemId][21];
                widget.close();
            }
        } else if (widget.event == -1) {
        	widget.close();
        }

    }

    /**
     * Draws the fileGenerateStats triples one row per triple, 20 pixels apart, using each triple's
     * first value as the frame index. The footer shows columns 21 and 22 of the item's row.
     */
    static void paintPurchaseDetails(Graphics graphics, Widget widget) {
    	int x = widget.bounds[0];
        int y = widget.bounds[1];
        int width = widget.bounds[2];
        int itemId = widget.currentItem.id;
        int rows = widget.paramCount / 3;
        int rowY = y + GameConstants.detailRowTop;

        drawBorderedArea(graphics, 16777215, x + 10, y + 20, 190, 130, 6, 7, 8);
        drawText(graphics, 530 + itemId, x + (width >> 1), y + 25, 17, 0, 0);
        
        int row;
        for (row = 0; row < rows; ++row) {
        	uiSprites.drawFrame(graphics, x + 15, rowY, widget.params[row * 3]);
        	uiSprites.drawFrame(graphics, x + 103, rowY, 94);
            drawNumber(graphics, 2, false, widget.params[row * 3 + 1], x + 73, rowY, 24);
            drawNumber(graphics, 2, false, widget.params[row * 3 + 2], x + 180, rowY, 24);
            rowY += 20;
        }

        uiSprites.drawImage(graphics, 37, x + 8, y + 153);
        uiSprites.drawImage(graphics, 28, x + 38, y + 155);
        drawNumber(graphics, 2, false, _db_table_e[itemId][21], x + 53, y + 155, 20);
        uiSprites.drawImage(graphics, 29, x + 108, y + 155);
        drawNumber(graphics, 2, false, _db_table_e[itemId][22], x + 123, y + 155, 20);
        uiSprites.drawFrame(graphics, x + (width >> 1), y + 173, 93);
    }

    /**
     * Per-frame handler for using items on party members; its children are info, list, targets,
     * message and result. notice is the second-to-last child of targets. widget.params[0] keeps
     * the chosen item id between picking the item and picking a target.
     */
    static void fileUpdateDealer(Widget widget) {
    	Widget info = widget.children[0];
        Widget list = widget.children[1];
        Widget targets = widget.children[2];
        Widget message = widget.children[3];
        Widget result = widget.children[4];
        Widget notice = targets.children[targets.childCount - 2];
        
        if (result.event == -1) {
            result.event = 0;
            list.open();
            targets.hidden = false;
            info.params[2] = 1;
            
        } else if (list.event == -1) {
            list.event = 0;
            list.value = 0;
        } else if (list.event != 4 && list.event != 5) {
        	
        	if (list.selected >= 0) {
        		list.selected = -1;
        		
        		int target;
        		// Only items whose column 7 is 0 or 2 go on to the target picker; the others leave
        		// the list open.
        		if ((target = _db_table_d[list.currentItem.id][7]) != 0 && target != 2) {
        			info.hidden = true;
        			info.params[2] = 1;
        			list.open();
        			
        		} else {
        			info.hidden = false;
        			targets.open();
                    widget.params[0] = list.currentItem.id;
                    targets.params[0] = 1;
                    info.params[2] = 0;
        		}
        		
        	} else if (targets.event == -1) {
        		info.hidden = true;
        		targets.event = 0;
        		
        		if (targets.selected >= 0) {
        			
                    Entity member = entities[partyMembers[targets.selected]];
                    int itemId = widget.params[0];
                    
                    // Column 16 is a bitmask of allowed party positions. For example, 5 (binary
                    // 101) allows positions 0 and 2, and position 1 gets message 1247.
                    if ((_db_table_d[itemId][16] & 1 << targets.selected) == 0) {
                    	showMessage(message, 1247, 0);
                    	message.showFor(20);
                    	return;
                    }
                    
                    selectItemTarget(itemId, member);
                    
                    // selectItemTarget prepares the evaluation. A positive result applies the
                    // effect to the member, and the column 3 cost in counters[1] is then checked
                    // and deducted.
                    if (evaluateItemUse() > 0) {
                    	applyItemEffect(member, 100, effectBuffer);
                    	
                    	if (counters[1] < _db_table_d[list.currentItem.id][3]) {
                    		showMessage(message, 1254, 0);
                    		message.showFor(20);
                    		message.event = 0;
                    		return;
                        }
                        
                        counters[1] -= _db_table_d[list.currentItem.id][3];
                        spawnEffect(list.currentItem.id, 0, -1);
                        // The node's count is decremented in place.
                        --list.currentItem.count;
                        
                        if (list.currentItem.count > 0) {
                        	// Column 20 decides what follows a use while items remain: 0 reopens
                        	// the target picker and 1 shows the result panel filled with the
                        	// member's stat values. Other values open neither.
                        	switch (_db_table_d[list.currentItem.id][20]) {
                        	case 0:
                        		targets.open();
                        		break;
                        	case 1:
                        		fillStatValues(result, member, list.currentItem.id);
                        		result.open();
                        		break;
                        	}
                        	
                        } else {
                        	clearDamageResult();
                        	targets.hidden = false;
                        	info.params[2] = 1;
                        	clearRootEffect();
                        	
                        	// Once the count reaches 0, the list is rebuilt from itemSlots[0] with
                        	// a first argument of 0, where the outer tab change passes its cursor
                        	// instead.
                        	rebuildNodeList(0, list, itemSlots[0]);
                        	list.open();
                        	info.params[1] = list.currentItem.id;
                        }
                    	
                    } else {
                    	// When evaluation fails, the picker stays open. The notice is shown for
                    	// 20, and its text is set only for changeFlags 2, 3 or 4.
                    	info.hidden = false;
                    	targets.open();
                    	notice.showFor(20);
                    	
                        switch (changeFlags) {
                        case 2:
                        	showMessage(notice, 1114, 0);
                        	break;
                        case 3:
                        	showMessage(notice, 1116, 0);
                        	break;
                        case 4:
                        	showMessage(notice, 1115, 0);
                        	break;
                        }
                    }
                    
                } else {
                	list.open();
                	targets.hidden = false;
                	info.params[2] = 1;
                }
        		
        	} else if (message.event == -1) {
        		message.event = 0;
                list.open();
                targets.hidden = false;
        	} else {
                
            	info.params[2] = 0;
                if (widget.event != 6 && widget.event != 4 && widget.event != 5) {

                	if (widget.selected >= 0) {
                		// With an empty list, a selection does nothing, because currentItem is
                		// read right after.
                		if (list.itemCount <= 0) {
                			return;
                		}
                		
                		xUnits[list.cursorSlot] = 0;
                        list.open();
                        // Item description text ids start at 67 plus the item id.
                        info.setText(measureText(getString(67 + list.currentItem.id), info.bounds[2], 1));
                        info.params[2] = 1;
                        info.params[1] = list.currentItem.id;
                        list.value = 1;
                        
                    } else if (widget.event == -1) {
                    	clearRootEffect();
                    	widget.finish();
                    }
                	
                } else {
                	clearRootEffect();
                	rebuildNodeList(xUnits[widget.cursorSlot], list, itemSlots[0]);
                }
            }
        	
        } else {
        	list.event = 0;
            info.params[1] = list.currentItem.id;
            info.setText(measureText(getString(67 + list.currentItem.id), info.bounds[2], 1));
            list.open();
        	
        }
    }

    /**
     * Draws count frames, stepping by (stepX, stepY). Only the cell whose index equals highlighted
     * uses frame sprite + 1, so -1 highlights none.
     */
    private static void drawSpriteRow(Graphics graphics, int sprite, int x, int y, int stepX, int stepY, int count, int highlighted) {
        for (int index = 0; index < count; ++index) {
            if (index == highlighted) {
            	uiSprites.drawFrame(graphics, x, y, sprite + 1);
            } else {
            	uiSprites.drawFrame(graphics, x, y, sprite);
            }
            x += stepX;
            y += stepY;
        }

    }

    /**
     * Draws visibleRows by columns cells, walking the linked list from firstItem and leaving cells
     * empty once it ends. Counts of 1000 or more are not printed.
     */
    static void paintUnitGrid(Graphics graphics, Widget widget) {
    	
    	int x = 0;
        int y = widget.bounds[1];
        int cellWidth = widget.bounds[2];
        int cellHeight = widget.bounds[3];
        int cursor = xUnits[widget.cursorSlot];
        int cursorRow = cursor / widget.columns;
        // Rounds up to whole rows; for example, 7 items in 3 columns give 2 + 1 = 3 rows.
        int rowCount = widget.itemCount / widget.columns + (widget.itemCount % widget.columns == 0 ? 0 : 1);
        ItemNode item;
        item = widget.firstItem;

        graphics.setClip(0, 0, 360, 360);
        
        for (int row = 0; row < widget.visibleRows; ++row) {
            int cellX = widget.bounds[0];
            
            for (int column = 0; column < widget.columns; ++column) {
            	uiSprites.drawFrame(graphics, cellX, y, 111);
                if (item != null) {
                	drawIcon(graphics, item.icon, cellX, y);
                    if (item.count < 1000) {
                    	drawNumber(graphics, 2, false, item.count, cellX + 10, y + 2, 24);
                    }

                    item = item.next;
                }

                cellX += cellWidth;
            }

            y += cellHeight;
        }

        x = widget.bounds[0];
        int top = widget.bounds[1];
        // The handlers set list.value to 1 when the list gets focus and to 0 on cancel, so the
        // cursor frame is drawn only while focused.
        if (widget.value > 0) {
        	uiSprites.drawFrame(graphics, x + xUnits[widget.cursorSlot] % widget.columns * cellWidth, top + (cursor / widget.columns - widget.scrollRow) * cellHeight, 0);
        }

        // The meter shows the cursor's row out of rowCount and sits right of the last column.
        drawMeterBar(graphics, 112, x + 20 + (widget.columns - 1) * cellWidth, top + 5, 60, cursorRow, rowCount);

    }

    /**
     * The first key mask is tested first, so if both masks are pressed, pendingUrl is set and
     * scene 15 is entered instead of closing.
     */
    static void openWebLink(Widget widget) {
        if (isKeyPressed(262144)) {
        	pendingUrl = "http://portal.example/go/games";
            setScene((byte) 15);
        } else if (isKeyPressed(524288)) {
        	widget.close();
        }

    }

    /**
     * Draws prompt text 1204 wrapped around the screen centre, with one outlined label at each
     * bottom corner.
     */
    static void paintConfirmDialog(Graphics graphics) {
        drawIndexedWrapped(graphics, 1204, 180, 180 - GameConstants.lineHeight, 33, 16777215, 16777215, 7, 0, 0);
        drawOutlinedText(graphics, "\u662f", 5, 355, 36, 16777215, 16777215);
        drawOutlinedText(graphics, "\u5426", 355, 355, 40, 16777215, 16777215);
    }

}
