/*
 * Runs the screens for trading, crafting and equipment. Draw methods paint a widget from its
 * bounds, params and list pointers. Update methods read the action and selectedIndex fields that
 * child widgets set, then move goods and money through spawnEffect and applyEffectAt and open
 * sub-widgets with showNow or show. All state is static and shared: facingIndex holds each
 * widget's cursor keyed by valueSlot, itemSlots holds sentinel list heads whose next chains are
 * the lists, and unitPrice carries a price from the pick step to the confirm step, so a pick must
 * come before its confirm.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable, UiConstants {
	static int sceneId;
	static int itemCount;
	static int pendingAction;
	static short bounds;
	static short bannerX;
	static short bannerY;
	static int delayTicks;
	static int delayLimit;
	static int selectedRow;
	static int cursorFrame;
	static byte menuState;
	/**
	 * Price of one unit, set when a goods row is picked; drawResultPanel and the sell step
	 * multiply it by the chosen quantity (cursor + 1).
	 */
	static int unitPrice;
	static TileSet buttonSprite=null;
	static int[] counters=new int[10];
	static int[][] dbTableD;
	static int[][] actionTable;
	static int[][] abilityStats;
	static Image[] images=null;
	static TileSet iconSheet=null;
	static TileSet[] partyMembers=null;
	static TileSet selectedUnit=null;
	static int[] statValues=new int[5];
	/**
	 * Cursor position per widget, indexed by the widget's valueSlot; the draw and update methods
	 * read the mode or row from here.
	 */
	static int[] facingIndex=new int[39];
	static int frameCount=0;
	static int featureFlags=0;
	static int[][] actorDefs;
	static Widget activeWidget=null;
	static Widget currentScene=null;
	static Widget battleLayer=null;
	static Widget battlePanel=null;
	static Widget dialogWindow=null;
	static Widget cursorLayer=null;
	/**
	 * Sentinel heads: each list starts at itemSlots[n].next. Slots 3 and 4 hold temporary trade
	 * lists that clearItemLists empties.
	 */
	static Item[] itemSlots=new Item[16];
	static int drawFlags=0;
	/**
	 * Per-effect values indexed by effect kind. applyItemBonuses writes and clamps entries 1 to 5,
	 * and countActiveEffects counts the positive entries.
	 */
	static int[] animPositions=new int[60];
	/**
	 * Bits set by applyItemBonuses: 1 when entry 5 was dropped, 2 when HP was already full, 4 when
	 * SP was already full.
	 */
	static int changeFlags=0;

	static void drawPartyPanel(final Graphics g,final Widget w){
		int x=w.bounds[0];
		int y=w.bounds[1];
		int width=w.bounds[2];
		int height=w.bounds[3];
		// params holds two footer numbers, then one triple per row (string id, icon, number). For
		// scrollOffset 2, j starts at 8, which skips two rows.
		int j=2+w.scrollOffset*3;
		int rowOffset=0;
		drawBorderedArea(g,14876594,x+6,y+20,198,115,9,10,11);
		// Stops after pageSize rows or when the triples run out, whichever comes first; rows are
		// 23 px apart.
		for(int i=0;i<w.pageSize&&j<w.paramCount;i++){
			drawIndexedString(g,w.params[j],x+39,y+25+rowOffset,20,0,0);
			drawIcon(g,w.params[j+1],x+24,y+36+rowOffset);
			drawNumber(g,2,false,w.params[j+2],x+184,y+30+rowOffset,24);
			j+=3;
			rowOffset+=23;
		}
		iconSheet.drawTileIndexed(g,x+(width>>1),y,16);
		iconSheet.drawTileIndexed(g,x+(width>>1),y,33);
		iconSheet.drawTile(g,28,x+63,y+height-15);
		drawNumber(g,2,false,w.params[0],x+63+13,y+height-15+2,20);
		iconSheet.drawTile(g,29,x+128,y+height-15);
		drawNumber(g,2,false,w.params[1],x+128+13,y+height-15+2,20);
		// The gauge range is itemCount - pageSize, so the gauge reaches its end when the last page
		// is shown.
		drawPageGauge(g,112,x+194,y+37,80,w.scrollOffset,w.itemCount-w.pageSize);
	}

	static void drawStatsPage(final Graphics g,final Widget w){
		int x=w.bounds[0];
		int y=w.bounds[1];
		int width=w.bounds[2];
		// The cursor picks the highlighted column; columns are 55 px apart and take tiles 128 + i.
		int facing=facingIndex[w.valueSlot];
		iconSheet.drawTileIndexed(g,x+(width>>1),y+10,32);
		drawSpriteRow(g,72,x+35,y+37,55,0,w.itemCount,facing);
		for(int i=0;i<w.itemCount;i++){
			iconSheet.drawTileIndexed(g,x+i*55+50,81,128+i);
		}
	}

	static void updateTrade(final Widget w){
		Widget goodsList=w.children[0];
		Widget detail=w.children[1];
		Widget confirmlist=w.children[2];
		Widget bottomMenu=w.children[3];
		int facing=facingIndex[w.valueSlot];
		drawFlags=0;
		// The branches are exclusive, so one event is handled per call. Children: 0 goods list, 1
		// detail, 2 quantity prompt, 3 message box. The cursor (facing) picks buy (0) or sell (1).
		if(w.action==6||w.action==4||w.action==5){
			switch(facing){
			case 0:
				// Buy mode shows the list in slot 3 directly, with no copies, and resets the list
				// cursor.
				goodsList.scrollHead=itemSlots[3].next;
				goodsList.scrollTail=goodsList.scrollHead;
				goodsList.scrollOffset=0;
				goodsList.itemCount=(goodsList.scrollHead==null)?0:goodsList.scrollHead.count();
				facingIndex[goodsList.valueSlot]=0;
				return;
			case 1:
				// Sell mode builds copies in slot 4 from slot 2 plus slot 5 or slot 0, chosen by
				// params[0].
				buildItemList(goodsList,(w.params[0]==1)?itemSlots[5].next:itemSlots[0].next);
				break;
			default:
				break;
			}
		}else if(w.selectedIndex>=0){
			// Focus moves into the goods list, and the detail pane shows its first entry.
			if(goodsList.itemCount>0){
				goodsList.showNow();
				goodsList.param=1;
				detail.params[2]=1;
				detail.params[0]=getItemXOffset(goodsList.scrollHead);
				detail.params[1]=goodsList.scrollHead.id;
				detail.setTextId(measureText(getString(getItemYOffset(goodsList.scrollHead)+goodsList.scrollHead.id),detail.bounds[2],1));
			}
		}else if(goodsList.selectedIndex>=0){
			goodsList.selectedIndex=-1;
			confirmlist.showNow();
			facingIndex[confirmlist.valueSlot]=0;
			switch(facing){
			case 0:
				// A buy allows up to 99 units and scales the base value by counters[6] percent,
				// e.g. 200 * 80 / 100 = 160.
				confirmlist.itemCount=99;
				confirmlist.param=1123;
				unitPrice=getStatValue(0,goodsList.scrollHead.kind,goodsList.scrollHead.id)*counters[6]/100;
				return;
			case 1:
				// A sell allows at most the owned count.
				confirmlist.itemCount=goodsList.scrollHead.count;
				confirmlist.param=1124;
				unitPrice=getStatValue(1,goodsList.scrollHead.kind,goodsList.scrollHead.id);
				break;
			default:
				break;
			}
		}else if(confirmlist.action==1){
			facingIndex[goodsList.valueSlot]=0;
			goodsList.param=0;
			confirmlist.action=0;
			Item item=goodsList.scrollHead;
			switch(facing){
			case 0:
				// Only the single unitPrice is compared with counters[0]; if it is lower, message
				// 1057 is shown instead.
				if(counters[0]>=unitPrice){
					switch(w.params[0]){
					case 0:
						spawnEffect(item.id,item.kind,facingIndex[confirmlist.valueSlot]+1);
						break;
					case 1:
						applyEffectAt(item.id,item.kind,facingIndex[confirmlist.valueSlot]+1,item.iconId);
						break;
					default:
						break;
					}
					spawnEffect(0,2,-unitPrice);
					setItemAndLayout(bottomMenu,1084,0);
					bottomMenu.show(20);
				}else{
					setItemAndLayout(bottomMenu,1057,0);
					bottomMenu.show(20);
				}
				return;
			case 1:
				switch(w.params[0]){
				case 0:
					// Selling removes quantity units, then rebuilds the list so the counts and
					// entries match the stock.
					spawnEffect(item.id,item.kind,-(facingIndex[confirmlist.valueSlot]+1));
					buildItemList(goodsList,itemSlots[0].next);
					break;
				case 1:
					applyEffectAt(item.id,item.kind,-(facingIndex[confirmlist.valueSlot]+1),item.iconId);
					buildItemList(goodsList,itemSlots[5].next);
					break;
				default:
					break;
				}
				// Credits unitPrice times quantity, e.g. 30 * 3 = 90.
				spawnEffect(0,2,unitPrice*(facingIndex[confirmlist.valueSlot]+1));
				// The detail pane stays visible only while the rebuilt sell list is not empty.
				if(null!=itemSlots[4].next){
					Item newitem=goodsList.scrollHead;
					goodsList.showNow();
					goodsList.param=1;
					detail.params[0]=getItemXOffset(newitem);
					detail.params[1]=newitem.id;
				}else{
					detail.params[2]=0;
				}
				break;
			default:
				break;
			}
		}else if(w.action==-1){
			// Leaving the screen releases both temporary trade lists.
			facingIndex[goodsList.valueSlot]=0;
			w.deactivate();
			clearItemLists();
		}else if((goodsList.action==4)||(goodsList.action==5)){
			Item item=goodsList.scrollHead;
			goodsList.showNow();
			detail.params[0]=getItemXOffset(item);
			detail.params[1]=item.id;
			detail.setTextId(measureText(getString(getItemYOffset(item)+item.id),detail.bounds[2],1));
		}else if(goodsList.action==-1){
			facingIndex[goodsList.valueSlot]=0;
			goodsList.param=0;
			goodsList.action=0;
			detail.params[2]=0;
		}else if(confirmlist.action==-1){
			facingIndex[goodsList.valueSlot]=0;
			goodsList.param=0;
			goodsList.action=0;
			detail.params[2]=0;
		}
	}

	/**
	 * Kind 1 maps to 2; kinds 0 and 3 and all others map to 0.
	 */
	private static int getItemXOffset(final Item item){
		int x=0;
		switch(item.kind){
		case 0:
		case 3:
			x=0;
			break;
		case 1:
			x=2;
			break;
		default:
			break;
		}
		return x;
	}

	/**
	 * Returns the string base for the item's name text: the text id is base + id, e.g. kind 1 with
	 * id 5 gives 175. Kinds other than 0, 1 and 3 give 0.
	 */
	private static int getItemYOffset(final Item item){
		int y=0;
		switch(item.kind){
		case 0:
		case 3:
			y=67;
			break;
		case 1:
			y=170;
			break;
		default:
			break;
		}
		return y;
	}

	// Fills list slot 4 with the sellable entries of slot 2 followed by those of the given list.
	private static void buildItemList(final Widget w,Item head){
		// Earlier copies are dropped first, so repeat calls do not pile up entries.
		itemSlots[4].clear();
		itemSlots[4].next=null;
		w.itemCount=0;
		Item current=itemSlots[4];
		Item node=itemSlots[2].next;
		Item newitem=null;
		while(null!=node){
			// Entries with a nonzero value in column 12 are skipped; copies from slot 2 are marked
			// kind 1.
			if(actionTable[node.id][12]==0){
				w.itemCount++;
				newitem=Item.obtain();
				newitem.copyFrom(node);
				newitem.kind=1;
				current.append(newitem);
				// current always points at the tail, so each copy is appended in list order.
				current=current.next;
			}
			node=node.next;
		}
		while(null!=head){
			// Entries from the given list are skipped when column 6 is nonzero, and copies are
			// marked kind 0.
			if(dbTableD[head.id][6]==0){
				w.itemCount++;
				newitem=Item.obtain();
				newitem.copyFrom(head);
				newitem.kind=0;
				current.append(newitem);
				current=current.next;
			}
			head=head.next;
		}
		w.scrollHead=itemSlots[4].next;
		w.scrollTail=w.scrollHead;
	}

	private static void clearItemLists(){
		itemSlots[3].clear();
		itemSlots[3].next=null;
		itemSlots[4].clear();
		itemSlots[4].next=null;
	}

	static void drawResultPanel(final Graphics g,final Widget w){
		int x=w.bounds[0];
		int y=w.bounds[1];
		drawIndexedString(g,w.param,x+15,y+20,20,0,0);
		drawIndexedString(g,1125,x+15,y+50,20,0,0);
		// Shows quantity = cursor + 1 and total = unitPrice * quantity, e.g. cursor 4 and price 25
		// show 5 and 125.
		drawOutlinedText(g,new StringBuffer().append(facingIndex[w.valueSlot]+1).append("").toString(),x+60,y+20,20,0,0);
		drawOutlinedText(g,new StringBuffer().append(unitPrice*(facingIndex[w.valueSlot]+1)).append("").toString(),x+60,y+50,20,0,0);
	}

	static void updateSimpleMenu(final Widget w){
		// Turns a pick into action 1, which the parent's update reads as a confirmation.
		if(w.selectedIndex>=0){
			w.action=1;
			w.deactivate();
		}else if(w.action==-1){
			w.deactivate();
		}
	}

	static void drawBackdrop(final Graphics g){
		iconSheet.drawTileAt(g,0,0);
	}

	/**
	 * Maps codes 0 to 6 to tile indices and anything else to -1, which drawIcon skips.
	 */
	private static int mapIconIndex(final int e){
		int i=-1;
		switch(e){
		case 0:
			i=5;
			break;
		case 1:
			i=6;
			break;
		case 2:
			i=9;
			break;
		case 3:
			i=8;
			break;
		case 4:
			i=7;
			break;
		case 5:
			i=10;
			break;
		case 6:
			i=11;
			break;
		default:
			i=-1;
			break;
		}
		return i;
	}

	private static void drawIcon(final Graphics g,final int e,final int x,final int y){
		if(e>=0){
			buttonSprite.drawTileIndexed(g,x,y,e);
		}
	}

	static void updateEncounter(final Widget w){
		Widget goodsList=w.children[0];
		Widget detail=w.children[1];
		Widget confirmlist=w.children[2];
		Widget bottomMenu=w.children[3];
		// A cancel from the prompt clears the effect and rebuilds the list for the current tab
		// from slot 10.
		if(confirmlist.action==-1){
			confirmlist.action=0;
			clearRootEffect();
			rebuildNodeList(facingIndex[w.valueSlot],goodsList,itemSlots[10]);
		}else if((goodsList.action==4)||(goodsList.action==5)){
			detail.params[1]=goodsList.scrollHead.id;
			// The description text id is 690 + detail.param.
			detail.setTextId(measureText(getString(690+detail.param),134,1));
		}else if((w.action==4)||(w.action==5)||(w.action==6)){
			clearRootEffect();
			rebuildNodeList(facingIndex[w.valueSlot],goodsList,itemSlots[10]);
			if(null!=goodsList.scrollHead){
				detail.params[2]=1;
				detail.params[1]=goodsList.scrollHead.id;
				detail.setTextId(measureText(getString(690+detail.param),134,1));
			}else{
				detail.params[2]=0;
			}
		}else if(goodsList.selectedIndex>=0&&goodsList.scrollHead!=null){
			// The hero's stats[19], raised by gainExperience, must reach the required value in
			// column 2; otherwise message 1244 is shown.
			if(partyMembers[0].stats[19]<abilityStats[goodsList.scrollHead.id][2]){
				setItemAndLayout(bottomMenu,1244,0);
				bottomMenu.show(20);
			}else{
				confirmlist.showNow();
				confirmlist.scrollHead=goodsList.scrollHead;
				confirmlist.param=goodsList.scrollHead.id;
				packUnitData(confirmlist,goodsList.scrollHead.id);
			}
		}else if(w.action==-1){
			clearRootEffect();
			w.deactivate();
		}
	}

	static void drawListPanel2(final Graphics g,final Widget w){
		int x=w.bounds[0];
		int y=w.bounds[1];
		int width=w.bounds[2];
		int height=w.bounds[3];
		int facing=facingIndex[w.valueSlot];
		int startX=x+42;
		drawBorderedArea(g,14876594,x+7,y+35,196,80,9,10,11);
		// Tabs are 69 px apart and take tiles 76 + i.
		drawSpriteRow(g,70,x+7,y+35,69,0,w.itemCount,facing);
		for(int i=0;i<w.itemCount;i++){
			iconSheet.drawTileIndexed(g,startX,y+20,76+i);
			startX+=69;
		}
		drawTickedBar(g,x,y,width,height,26);
	}

	// Fills the widget with the cost and the required materials (id, needed, owned) of an ability.
	private static void packUnitData(final Widget w,int id){
		Item item;
		item=null;
		w.paramCount=0;
		// The first triple is (1014, cost, counters[1]), so the cost is checked like a material.
		w.addParam(1014);
		w.addParam(abilityStats[id][1]);
		w.addParam(counters[1]);
		// Columns 4 to 10 are four (material, amount) pairs; a negative imageOffset marks an empty
		// pair. Group 0 names start at 0 and group 1 names at 134.
		for(int i=4;i<=10;i+=2){
			int offset;
			if((offset=imageOffset(abilityStats[id][i]))>=0){
				int val=imageGroup(abilityStats[id][i]);
				int amount=abilityStats[id][i+1];
				switch(val){
				case 0:
					w.addParam(0+offset);
					item=itemSlots[0].itemAt(offset);
					break;
				case 1:
					w.addParam(134+offset);
					item=itemSlots[2].itemAt(offset);
					break;
				default:
					break;
				}
				w.addParam(amount);
				w.addParam((null==item)?0:item.count);
			}
		}
	}

	static void drawCostPanel(final Graphics g,final Widget w){
		int x=w.bounds[0];
		int y=w.bounds[1];
		int cursorY=y+20;
		int facing=facingIndex[w.valueSlot];
		if(w.itemCount>0){
			for(int i=0;i<w.pageSize;i++){
				iconSheet.drawTileIndexed(g,x+24,cursorY,111);
				cursorY+=22;
			}
			// The highlighted row is the cursor minus scrollOffset, and the marker tile is drawn
			// 22 px per row.
			drawItemList(g,w.scrollTail,673,true,w.pageSize,facing-w.scrollOffset,-1,x+40,y+8,0,22,0,95,w.pressCount);
			iconSheet.drawTileIndexed(g,x+120,y+18+(facing-w.scrollOffset)*22,0);
		}
		drawPageGauge(g,112,x+190,y+16,50,facing,w.itemCount);
	}

	static void updatePurchase(final Widget w){
		Widget purchaseList=w.children[0];
		Widget confirmList=w.children[1];
		int item=w.param;
		// Crafts the ability. It grants the outputs in columns 12 and 14, lists them for the
		// message, removes the materials, debits the cost in group 9, adds experience from column
		// 3, then repacks so the owned counts are current.
		if(confirmList.action==-1){
			confirmList.action=0;
			purchaseList.paramCount=0;
			for(int i=12;i<=14;i+=2){
				int elementId;
				if((elementId=imageOffset(abilityStats[item][i]))>=0){
					int group=imageGroup(abilityStats[item][i]);
					int amount=abilityStats[item][i+1];
					spawnEffect(elementId,group,amount);
					switch(group){
					case 0:
						purchaseList.addParam(0+elementId);
						break;
					case 1:
						purchaseList.addParam(134+elementId);
						break;
					default:
						break;
					}
					purchaseList.addParam(amount);
				}
			}
			for(int i=4;i<=10;i+=2){
				int elementId;
				if((elementId=imageOffset(abilityStats[item][i]))>=0){
					spawnEffect(elementId,imageGroup(abilityStats[item][i]),-abilityStats[item][i+1]);
				}
			}
			spawnEffect(0,9,-abilityStats[item][1]);
			gainExperience(0,abilityStats[item][3]);
			packUnitData(w,item);
			purchaseList.param=1240;
			purchaseList.showNow();
		}else if(w.selectedIndex>=0){
			// If any triple falls short, the message lists each missing material with its
			// shortfall, e.g. needing 5 and owning 2 gives 3.
			if(canAffordAll(w)){
				confirmList.showNow();
				iconSheet.setFrame(3);
			}else{
				purchaseList.paramCount=0;
				for(int i=0;i<w.paramCount;i+=3){
					if(w.params[i+2]<w.params[i+1]){
						purchaseList.addParam(w.params[i]);
						purchaseList.addParam(w.params[i+1]-w.params[i+2]);
					}
				}
				purchaseList.param=1241;
				purchaseList.showNow();
			}
		}else if(w.action==-1){
			w.deactivate();
		}
	}

	static void drawItemDetail(final Graphics g,final Widget w){
		int x=w.bounds[0];
		int y=w.bounds[1];
		int width=w.bounds[2];
		int height=w.bounds[3];
		int cursorY=y+68;
		drawBorderedArea(g,14876594,x+6,y+63,198,105,9,10,11);
		drawIcon(g,w.scrollHead.iconId,x+20,y+28);
		drawIndexedString(g,673+w.scrollHead.id,x+35,y+17,20,w.scrollHead.color,w.scrollHead.color);
		iconSheet.drawTileIndexed(g,x+(width>>1),y+43,92);
		drawTickedBar(g,x,y,width,height,26);
		int color;
		for(int i=0;i<w.paramCount;i+=3){
			// The owned count is drawn in one colour when it is below the needed amount and in
			// another otherwise.
			color=(w.params[i+1]>w.params[i+2])?16711680:65280;
			drawIndexedString(g,w.params[i],x+16,cursorY,20,0,0);
			drawOutlinedText(g,new StringBuffer().append("x").append(w.params[i+1]).toString(),x+UiConstants.COUNT_COLUMN_X,cursorY,20,0,0);
			drawOutlinedText(g,new StringBuffer().append("(").append(w.params[i+2]).append(")").toString(),x+194,cursorY,24,color,color);
			cursorY+=UiConstants.ROW_HEIGHT;
		}
		iconSheet.drawTileIndexed(g,x+(width>>1),y+168,91);
	}

	static void updateMessageBox(final Widget w){
		// Any key in the mask closes messages 1240 and 1241; other messages ignore the keys.
		if(isAnyPressed(264224)){
			switch(w.param){
			case 1240:
				w.deactivate();
				return;
			case 1241:
				w.deactivate();
				break;
			default:
				break;
			}
		}
	}

	static void drawCountList(final Graphics g,final Widget w){
		int x=w.bounds[0];
		int y=w.bounds[1];
		int cursorY=y+UiConstants.listTop;
		drawIndexedString(g,w.param,x+10,y+10,20,0,0);
		// params holds pairs of (string id, count).
		for(int k=0;k<w.paramCount;k+=2){
			drawIndexedString(g,w.params[k],x+10,cursorY,20,0,0);
			drawOutlinedText(g,new StringBuffer().append("x").append(w.params[k+1]).toString(),x+200,cursorY,24,0,0);
			cursorY+=UiConstants.ROW_HEIGHT;
		}
	}

	/**
	 * Returns true when each triple has owned >= needed; with no params it returns true.
	 */
	private static boolean canAffordAll(final Widget w){
		boolean flag=true;
		for(int i=0;i<w.paramCount;i+=3){
			if(w.params[i+2]<w.params[i+1]){
				flag=false;
				break;
			}
		}
		return flag;
	}

	private static void gainExperience(final int index,final int exp){
		TileSet hero=partyMembers[index];
		int rec;
		// stats[19] is the level, capped at 6. Experience in stats[18] is clamped to
		// actorDefs[index][13], and one call raises at most one level, against the threshold in
		// column 8 + level.
		if((rec=hero.stats[19])>=6){
			return;
		}
		hero.stats[18]+=exp;
		hero.stats[18]=Math.min(hero.stats[18],actorDefs[index][13]);
		if(hero.stats[18]>=actorDefs[index][8+rec]){
			hero.stats[19]++;
		}
	}

	private static int countActiveEffects(){
		int count=0;
		for(int i=0;i<60;i++){
			if(animPositions[i]>0){
				count++;
			}
		}
		return count;
	}

	/**
	 * k scales each effect in percent. Entry 1 is flat HP and entry 2 is percent of max HP, e.g.
	 * 30 * 200 / 100 = 60, then 60 * 50 / 100 = 30 for k = 50. Entries 3 and 4 do the same for SP.
	 */
	private static void applyStatBonuses(final TileSet d,final int k,final int[] effect){
		int hpMax=d.stats[7];
		int spMax=d.stats[8];
		int hp=d.stats[4];
		int sp=d.stats[5];
		int deltaHp=0;
		int deltaSp=0;
		for(int i=0;i<(1+10+8+16+0);i++){
			if(effect[i]>0){
				switch(i){
				case 1:
					deltaHp+=effect[i]*k/100;
					break;
				case 2:
					deltaHp+=effect[i]*hpMax/100*k/100;
					break;
				case 3:
					deltaSp+=effect[i]*k/100;
					break;
				case 4:
					deltaSp+=effect[i]*spMax/100*k/100;
					break;
				case 5:
					d.stats[21]=0;
					break;
				case 6:
					d.stats[22]=effect[i]*k/100;
					break;
				case 7:
					// Swaps the image to 65 + value - 1 and then reapplies the current frame to
					// the new image.
					d.imageIndex=65+effect[i]-1;
					d.setImage(images[d.imageIndex]);
					d.setFrame(d.frame);
					break;
				case 19:
					for(int j=40;j<60;j++){
						d.counters[j]=0;
					}
					break;
				case 25:
					d.stats[16]=effect[i];
					break;
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
					// Entries 27 to 34 add to counterFlags[1..8], then the derived stats are
					// recomputed.
					d.counterFlags[i-26]+=effect[i];
					computeLevelStats(d.stats[26]);
					break;
				default:
					break;
				}
			}
		}
		// HP and SP are clamped to [0, max] once, after all entries are summed.
		d.stats[4]=Math.max(0,Math.min(hp+deltaHp,hpMax));
		d.stats[5]=Math.max(0,Math.min(sp+deltaSp,spMax));
	}

	private static void applyStatusEffects(final TileSet d,final Command effect){
		// On a living target, a positive entry sets the status timer unless its bit (i - 40) in
		// stats[24] is set, and a negative entry clears it. A target at 0 HP loses all statuses.
		if(d.stats[4]>0){
			for(int i=40;i<60;i++){
				if(effect.deltas[i]>0){
					if((d.stats[24]&(1<<(i-40)))==0){
						d.counters[i]=effect.deltas[i];
					}
				}else if(effect.deltas[i]<0){
					d.counters[i]=0;
				}
			}
		}else{
			for(int i=40;i<60;i++){
				d.counters[i]=0;
			}
		}
	}

	private static void applyItemBonuses(final int e,final TileSet d){
		int index;
		int flag;
		index=0;
		flag=0;
		changeFlags=0;
		// Copies two (kind, value) pairs from columns 8 to 11 into animPositions; entries not
		// named here keep their earlier values.
		for(int i=8;i<=10;i+=2){
			index=dbTableD[e][i];
			flag=dbTableD[e][i+1];
			animPositions[index]=flag;
		}
		if((animPositions[5]>0)&&((d.stats[21]&1)==0)){
			animPositions[5]=0;
			changeFlags|=1;
		}
		if((animPositions[1]>0)||(animPositions[2]>0)){
			int gain=animPositions[1]+animPositions[2]*d.stats[7]/100;
			// An overflowing heal is cut to the missing HP, e.g. max 100 and HP 90 with a gain of
			// 30 sets entry 1 to 10.
			if(gain+d.stats[4]>d.stats[7]){
				animPositions[1]=d.stats[7]-d.stats[4];
				animPositions[2]=0;
			}
			if(d.stats[4]>=d.stats[7]){
				animPositions[1]=0;
				animPositions[2]=0;
				changeFlags|=2;
			}
		}
		if((animPositions[3]>0)||(animPositions[4]>0)){
			int gain=animPositions[3]+animPositions[4]*d.stats[8]/100;
			if(gain+d.stats[5]>d.stats[8]){
				animPositions[3]=d.stats[8]-d.stats[5];
				animPositions[4]=0;
			}
			if(d.stats[5]>=d.stats[8]){
				animPositions[3]=0;
				animPositions[4]=0;
				changeFlags|=4;
			}
		}
	}

	private static void setUnitItem(final int index,final int slot,final int item,final boolean flag){
		TileSet d=partyMembers[index];
		Item node=nodeAt(2,item);
		// With flag false, equipping needs the item in the slot 2 list: one unit is taken out and
		// the old item is put back. With flag true, only the slot changes.
		if(item>=0&&!flag){
			if(null==node){
				return;
			}
			applySkillEffects(d,item,true);
			spawnEffect(item,1,-1);
		}
		int oldItem=d.equipSlots[slot];
		d.equipSlots[slot]=item;
		if(oldItem>=0&&!flag){
			applySkillEffects(d,oldItem,false);
			spawnEffect(oldItem,1,1);
		}
		updateDominantElement(d);
	}

	private static void applySkillEffects(final TileSet d,final int item,final boolean b){
		if(item>=0){
			// Columns 1, 3 and 5 are effect types; type 10 applies the value in the next column,
			// with 1 when equipping and 0 when removing.
			for(int k=1;k<=5;k+=2){
				if(actionTable[item][k]==10){
					d.applyEffect(actionTable[item][k+1],b?1:0);
				}
			}
		}
	}

	// Stores in slot 5 the element shared by enough equipped items, or -1.
	private static void updateDominantElement(final TileSet d){
		int count;
		int item;
		int e;
		count=0;
		item=-1;
		e=-1;
		// Every slot but the last is scanned; slot 5 receives the result.
		int[] elements=new int[count=d.equipSlots.length-1];
		int[] elementCount=new int[count];
		int kind=0;
		for(int i=0;i<count;i++){
			if((item=d.equipSlots[i])>=0){
				if((e=actionTable[item][17])>=0){
					if(0<kind&&e==elements[0]){
						elementCount[0]++;
					}
					if(0==kind){
						elements[kind]=e;
						elementCount[kind]++;
						kind++;
					}
				}
			}
		}
		for(int i=0;i<kind;i++){
			// The element wins when its count reaches that element's threshold in column 18.
			if(elementCount[i]>=actionTable[elements[i]][18]){
				d.equipSlots[5]=elements[i];
				return;
			}
		}
		d.equipSlots[5]=-1;
	}
}
