/*
 * Keeps the game's shared state in static fields and covers three jobs: startup loading, a few
 * list and option panels, and tile map drawing and wall queries. Startup runs one step per call of
 * runLoadStep2, which is keyed by s_loadProgress. loadMap reads map<n>.bin into per-layer tile
 * index and 2-bit transform tables. The background layers go into a wrapping offscreen buffer,
 * where drawMapView redraws only the rows and columns that scrolled in and then copies the view
 * with up to four blits. drawObjects draws the second-to-last layer straight to the screen. The
 * last layer is the wall layer that getExitEdgeDistance and pickWallSide query.
 */
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

	public final class Game extends Canvas implements Runnable, UiConstants{

	static Widget				currentScene		= null;
	static Widget				battleLayer		= null;
	static Widget				battlePanel	= null;

	/**
	 * Pixel scroll of the map view; it may be negative, and drawMapView floors it to tiles for
	 * that case.
	 */
	static short				scrollX, scrollY;
	static TileSet selectedUnit=null;

	/**
	 * Sixteen slots, filled by load step 2 with items parked at gridX -100.
	 */
	static Item[]				itemSlots     = new Item[16];
	static Item					currentEffect;

	static byte[]				rawBytes;
	static int[]				paramValues		= new int[5];
	static int[]				slotPosX		= new int[16];
	static int[]				slotPosY		= new int[16];
	static byte[]				slotStates		= new byte[16];
	static short[]				slotTimers		= new short[16];
	static int					activeSlotCount	= 0;
	static byte					slotMode;
	static int					frameCounter	= 0;
	static int[]				primaryValues	= null;
	static int[]				secondaryValues	= null;
	
	static short[] shortBuffer = new short[64];

	/**
	 * Layer count read from the map file: layers 0 to frameCount2-3 are background, frameCount2-2
	 * is the object layer and frameCount2-1 (lastLayer) is the wall layer.
	 */
	static  int    frameCount2 = 0;
	/**
	 * One byte per layer, read from the map header just after the layer count.
	 */
	static byte[] ShopCategory;
	/**
	 * Map size in tiles; tile (c, r) is stored at index r * mapCols + c in every layer table.
	 */
	static int mapCols, mapHeight;
	/**
	 * When set, the next drawMapView repaints the whole visible tile range into the buffer instead
	 * of only the new edges.
	 */
	static boolean needsRedraw;
	static Image offscreenImage;
	static Graphics offscreenGraphics;
	static  Image[]       tileImages;
	static  int[]         tileColumns;
	static  short[][]     tileIndices;
	static  byte[][]      tileFlips;
	static  int          lastLayer = -1;
	/**
	 * Size of the wrapping offscreen buffer; it is used as a modulus, so it must be nonzero before
	 * any map drawing.
	 */
	static int bufferWidth = 0;
	static int bufferHeight = 0;
	/**
	 * Height of the map viewport on screen; viewOffset is the screen y where that viewport starts.
	 */
	static int viewHeight = 0;
	static int viewOffset = 0;
	static DataInputStream l_fd;

	static int					s_loadProgress = 0;

	static int mapNumber = -1;
	static Image[] images = null;
	static Image cursorImage = null;
	static Image iconImage = null;
	static TileSet iconSheet = null;
	static TileSet digitFont = null;
	static TileSet[] backdropLayers;
	static Image loadingImage = null;
	static TileSet[] partyMembers = null;
	static TileSet[] allUnits = null;
	static TileSet[] portraitSprites = null;
	/**
	 * Screen clip rectangle that drawTileRegion intersects with each blit.
	 */
	static int clipX = 0;
	static int clipY = 0;
	static int clipWidth = 360;
	static int clipHeight = 360;
	static int[][] actorDefs;
	/**
	 * Bit 0 and bit 1 are the two switches on the option panel; both start on, and setting bit 0
	 * also restarts musicTrack.
	 */
	static int buildFlags = 3;
	/**
	 * Tile range drawn into the buffer on the last frame, which lets drawMapView work out which
	 * edge scrolled in.
	 */
	static  int          lastColStart, lastColEnd, lastRowStart, lastRowEnd;
	static boolean drawTiles = true;
	static int portraitCount;
	static DataInputStream loadReader;
	static int[][] recordData;
	static int[] recordFlags = null;
	/**
	 * Indexed by a widget's valueSlot, it holds that panel's selected row or its first visible
	 * row.
	 */
	static int[] facingIndex = new int[39];
	static TileSet[] sideSprites = new TileSet[3];
	static Image buttonImage = null;
	static TileSet buttonSprite = null;
	static int musicTrack;
	static int stringCount = 0;
	static int loadedStringCount = 0;
	static String[] stringTable;
	
	/**
	 * Reads every animation record from anim.bin, then loads the loading image and builds the
	 * three backdrop tile sets once.
	 */
	private static void loadAnimations(){
		try{
			// "".getClass() is String, so the path is resolved from the root of the application's
			// resources.
			l_fd = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
			//
			TileSet.frameModules = new short[103][];
			TileSet.frameX = new short[103][];
			TileSet.frameY = new short[103][];
			TileSet.frameDelays = new short[103][];
			TileSet.frameFlags = new byte[103][];
			TileSet.actionFrames = new byte[103][]; 
			TileSet.actionFlags = new byte[103][]; 
			//
			while (Game.readSpriteData(l_fd) == true) {
			}
			// 
			l_fd.close();
			l_fd = null;

		}
		catch (IOException _ex){
			// An IOException here leaves any records not yet read empty, and loading goes on.
			_ex.printStackTrace();
		}
		//
		try{
			loadingImage = Image.createImage("/LOAD");
		} catch (IOException _ex){}
		// The null guard keeps the backdrops from being rebuilt on a second call; all three share
		// loadingImage.
		if(backdropLayers == null){
			backdropLayers = new TileSet[3];
			int bgIdx = 0;
			for(int i = 0; i <= 2; i++){
				backdropLayers[bgIdx] = new TileSet(10, 10, i, loadingImage, false);
				backdropLayers[bgIdx].setOffset(0, 0);
				bgIdx++;
			}
		}
	}
	

	/**
	 * Performs one step of the incremental startup loading, selected by
	 * {@code s_loadProgress}, and then advances to the next step.
	 */
	private static void runLoadStep2(){
		// The counter is only incremented after the switch, so a step that throws is retried on
		// the next call. Numbers with no case, such as 9 and 11, just move on.
		try{
			System.out.println("s_loadProgress=" + s_loadProgress);

			switch (s_loadProgress){
			case 1:
				Item.initAll();
				Command.init();
				// The item, command and widget pools are set up first, because later steps call
				// Item.create and Widget.obtain.
				Widget.initPool();
				//
				if (recordData == null){
					recordData = new int[2][12];
				}
				if (recordFlags == null){
					recordFlags = new int[4];
				}
				loadPart(2);
				//
				if (currentScene == null){
					currentScene = Widget.obtain();
				}
				break;

			case 2:
				for (int i = 0; i < 16; i++){
					if (itemSlots[i] == null){
						// Unused slots get gridX -100, which is outside any real grid position.
						itemSlots[i] = Item.create();
						itemSlots[i].gridX = -100;
					}
				}
				if (currentEffect == null){
					currentEffect = Item.create();
					currentEffect.gridX = -100;
				}
				if (images == null){
					images = new Image[103];
				}
				break;

			case 3: // Cursor images
				if (cursorImage == null){
					// iconSheet and selectedUnit both cut their frames from the same cursor image.
					cursorImage = Image.createImage("/"+ "png7");
					iconSheet = new TileSet(7, 7, -1, cursorImage, true);
					selectedUnit = new TileSet(7, 7, 2, cursorImage, true);
				}
				// This runs on every pass through the step, even when the images were already
				// loaded.
				Widget.setTileSet(iconSheet);
				break;

			case 4:
				{
					int i = 0;
					// The string table is read only once; stringCount copies what loadStrings
					// counted.
					if (stringTable == null){
						Game.initStrings();
						Game.openResource("/string.pak");
						Game.seekResource(0);
						Game.loadStrings(loadReader);
						
						stringCount = loadedStringCount;
						Game.closeResource();
					}
					break;
				}

			case 5:
				if (buttonImage == null){
					buttonImage = Image.createImage("/"+ "png9");
					buttonSprite = new TileSet(9, 9, -1, buttonImage, true);
				}
				//
				if(iconImage==null){
					iconImage = Image.createImage("/"+ "png8");
					digitFont = new TileSet(8, 8, -1, iconImage, true);
				}
				break;

			case 6: // Portraits
				if (portraitSprites == null){
					Game.openResource("/portrait.pak");

					// The array is sized from portraitCount as it stands after openResource
					// returns; its entries are not created in this step.
					portraitSprites = new TileSet[portraitCount];

					Game.closeResource();
				}
				break;

			case 7:
				loadDataPak();
				break;

			case 8:
				loadSounds();
				break;
				
			case 10:
              persistRecords(false, -1);
				break;

			case 12:
				initViewport();
				break;

			case 13:
				if (partyMembers == null){
					partyMembers = new TileSet[5];
					// Each of the five party members gets its own effect sprite, frame tables and
					// two items parked at grid (-1, -1). actorDefs must hold at least five rows
					// with three or more entries by this step.
					for (int side = 0; side < 5; side++){
						partyMembers[side] = new TileSet(side + 0, side + 0, -1);
						//
						TileSet tileset = partyMembers[side];
						tileset.effectSprite = new TileSet(55, 55, -1);
						//
						tileset.passiveFrames = new int[32];
						tileset.statusFrames = new int[60];
						tileset.skillLevels = new int[UiConstants.SKILLS.length];
						tileset.itemFrames = new int[9];
						tileset.mainItem = Item.create();
						tileset.mainItem.gridX = -1;
						tileset.mainItem.gridY = -1;
						tileset.subItem = Item.create();
						tileset.subItem.gridX = -1;
						tileset.subItem.gridY = -1;
						tileset.setActorData(Game.actorDefs[side][1], Game.actorDefs[side][2]);
					}
				}
				break;
			case 14:
				for (int i = 0; i < sideSprites.length; i++){
					// All three side sprites use frame set 0 of the cursor image that step 3
					// loaded.
					sideSprites[i] = new TileSet(7, 7, 0, cursorImage, false);
				}
				
				break;
			case 15:
				allUnits= new TileSet[8];
				break;
			case 16:
				// Last step: switches to scene 6, which ends startup.
				setScene((byte)6);
				break;
			default:
				break;
			}

			s_loadProgress++;
		}
		catch (Exception _ex){
		}
	}

	/**
	 * Handles input on the option panel: toggles the on/off bit of the
	 * selected row in {@code buildFlags} and closes the panel when done.
	 */
	static void handleOptionInput(Widget sl){
		//
		Widget panel = sl;
		// The row in focus picks the bit to change. Row 0 also plays a sound when it is switched
		// off and restarts music when it is switched on.
		int value = facingIndex[panel.valueSlot];
		//
		switch (value){
		case 0:
			if (isAnyPressed(4112)){
				buildFlags &= ~1;
				playInstantEffect();
			}else if (isAnyPressed(1032)){
				buildFlags |= 1;
				playMusic2(musicTrack);
			}
			break;

		case 1:
			if (isAnyPressed(4112)){
				buildFlags &= ~2;
			}else if (isAnyPressed(1032)){
				buildFlags |= 2;
			}
			break;

		default:
			break;
		}
		// The panel closes either when a row was chosen or when its action was already cleared.
		if (panel.selectedIndex >= 0 || panel.action == -1){
			panel.action = -1;
			panel.deactivate();
		}
		//
	}

	/** Draws the option panel with its on/off rows and the selection cursor. */
	static void drawOptionPanel(Graphics g, Widget widget){
		// Rows start 70 px below the top and are 30 px apart. Row i draws frames 61+i, 64+i and
		// 67+i.
		final int nX = widget.bounds[0];
		final int nY = widget.bounds[1];
		final int nW = widget.bounds[2];
		final int nH = widget.bounds[3];
		//
		int yy = nY + 70;
		int value = facingIndex[widget.valueSlot];
		//
		drawTickedBar(g, nX, nY, nW, nH, 30);
		drawBorderedArea(g, 0xE2FFB2, nX + 8, nY + 40, 194, 164, 9, 10, 11);
		//
		for (int i = 0; i < widget.itemCount; i++){
			iconSheet.drawFrame(g, nX + 53, yy, 61+i);
			iconSheet.drawFrame(g, nX + 93, yy, 64+i);
			iconSheet.drawFrame(g, nX + 128, yy, 67+i);
			//
			iconSheet.drawFrame(g, nX + ((buildFlags & 1 << i) == 0 ? 128 : 93), yy-17, 119);
			//
			yy += 30;
		}
		//
		iconSheet.drawFrame(g, nX + 63, nY + 74+value*30, 0);
		drawIndexedWrapped(g, 1249, nX + (nW>>1), nY + 151, 17, 0, 0, 8, 0, 0);
	}

	/** Draws a page of six text rows starting at string 1190, with up/down arrows when more rows exist. */
	static void drawSelectArrows(Graphics g, Widget widget){
		final int n5 = widget.bounds[0];
		final int n6 = widget.bounds[1];
		final int n7 = widget.bounds[2];
		final int n8 = widget.bounds[3];
		//
		int yy = widget.bounds[1]+UiConstants.ROW_HEIGHT;
		// Draws strings 1190+offset to 1195+offset, centred at x 180. Color and outline are both
		// 0, so drawFontText draws no outline.
		for (int i = 1190; i < 1196 && i <= 1202; i++){
			drawFontText(g, i+(facingIndex[widget.valueSlot]), 180, yy, 17, 0, 0);
			yy += UiConstants.ROW_HEIGHT;
		}
		// The up arrow shows while earlier rows exist. The down arrow shows until offset 7, which
		// matches the count 8 that handleConfirm passes.
		if(facingIndex[widget.valueSlot] > 0){
			g.setColor(0xff0000);
			// Apex at the top, to the left of the panel centre.
			g.fillTriangle(n5+(n7>>1)-10, n6+n8-10, n5+(n7>>1)-20, n6+n8, n5+(n7>>1), n6+n8);
		}
		if(facingIndex[widget.valueSlot] < 7){
			g.setColor(0xff0000);
			// Apex at the bottom, to the right of the panel centre.
			g.fillTriangle(n5+(n7>>1)+10, n6+n8, n5+(n7>>1), n6+n8-10, n5+(n7>>1)+20, n6+n8-10);
		}
	}

	static void handleConfirm(Widget sl){
		Widget panel = sl;
		// advanceCounter moves this panel's facingIndex entry; a key in mask 786432 closes the
		// panel.
		advanceCounter(panel.valueSlot, 8, 16388, 258, 0, false);
		if (isAnyPressed(786432)){
			panel.action = -1;
			panel.deactivate();
		}
	}

	/**
	 * Draws a string from stringTable. The outline comes from four one-pixel offset copies in
	 * outlineColor, drawn under the text and skipped when both colors are the same.
	 */
	private static void drawFontText(Graphics g, int index, int x, int y, int anchor, int color, int outlineColor){
		String str = stringTable[index];
		if (color != outlineColor){
			g.setColor(outlineColor);
			g.drawString(str, x + 1, y, anchor);
			g.drawString(str, x, y + 1, anchor);
			g.drawString(str, x - 1, y, anchor);
			g.drawString(str, x, y - 1, anchor);
		}
		g.setColor(color);
		g.drawString(str, x, y, anchor);
	}

	/**
	 * Same as drawFontText, but it takes the text itself instead of a table index.
	 */
	private static void drawOutlinedText(Graphics g, String str, int x, int y, int anchor, int color, int outlineColor){
		if (color != outlineColor){
			g.setColor(outlineColor);
			g.drawString(str, x + 1, y, anchor);
			g.drawString(str, x, y + 1, anchor);
			g.drawString(str, x - 1, y, anchor);
			g.drawString(str, x, y - 1, anchor);
		}
		g.setColor(color);
		g.drawString(str, x, y, anchor);
	}

	/** Draws a page of six text rows starting at string 1164, with up/down arrows when more rows exist. */
	static void drawSlotArrows(Graphics g, Widget widget){
		final int n5 = widget.bounds[0];
		final int n6 = widget.bounds[1];
		final int n7 = widget.bounds[2];
		final int n8 = widget.bounds[3];
		//
		int yy = widget.bounds[1]+UiConstants.ROW_HEIGHT;
		// Pages through strings 1164 and up, six rows at a time; the down arrow shows until offset
		// 18, one less than the count of 19 passed by handleSlotChange.
		for (int i = 1164; i < 1170 && i <= 1187; i++){
			drawFontText(g, i+(facingIndex[widget.valueSlot]), 180, yy, 17, 0, 0);
			yy += UiConstants.ROW_HEIGHT;
		}
		if(facingIndex[widget.valueSlot] > 0){
			g.setColor(0xff0000);
			g.fillTriangle(n5+(n7>>1)-10, n6+n8-10, n5+(n7>>1)-20, n6+n8, n5+(n7>>1), n6+n8);
		}
		if(facingIndex[widget.valueSlot] < 18){
			g.setColor(0xff0000);
			g.fillTriangle(n5+(n7>>1)+10, n6+n8, n5+(n7>>1), n6+n8-10, n5+(n7>>1)+20, n6+n8-10);
		}
	}

	static void handleSlotChange(Widget sl){
		Widget panel = sl;
		advanceCounter(panel.valueSlot, 19, 16388, 258, 0, false);
		if (isAnyPressed(786432)){
			panel.action = -1;
			panel.deactivate();
		}
	}

	private static void loadMap(){
		// File layout: a layer count, one byte per layer, the column and row counts, then every
		// layer's tile indices, then every layer's packed transforms.
		l_fd = new DataInputStream("".getClass().getResourceAsStream("/map" + mapNumber + ".bin"));
		//
		frameCount2 = readValue(l_fd, 0);
		lastLayer = frameCount2 - 1;
		ShopCategory = new byte[frameCount2];
		// tileImages and tileColumns are only sized here; they must be filled before drawing,
		// since the draw code indexes them by layer.
		tileImages = new Image[frameCount2];
		//
		tileColumns = new int[frameCount2];
		tileIndices = new short[frameCount2][];
		tileFlips = new byte[frameCount2][];
		for (int i = 0; i < frameCount2; i++){
			ShopCategory[i] = (byte)readValue(l_fd, 0);
		}
		mapCols = readValue(l_fd, 1);
		mapHeight = readValue(l_fd, 1);
		for (int i = 0; i < frameCount2; i++){
			tileIndices[i] = new short[mapCols * mapHeight];
			for (int j = 0; j < mapCols * mapHeight; j++){
				tileIndices[i][j] = (short)readValue(l_fd, 1);
			}
		}
		for (int i = 0; i < frameCount2; i++){
			// four 2-bit transforms per byte
			int v = (mapCols * mapHeight >> 2) + (mapCols * mapHeight % 4 == 0 ? 0 : 1);
			tileFlips[i] = new byte[v];
			for (int k = 0; k < v; k++){
				tileFlips[i][k] = (byte)readValue(l_fd, 0);
			}
		}
		try{
			// Only close is guarded here; a failure while reading throws out of loadMap with the
			// stream still open.
			l_fd.close();
		}
		catch (IOException _ex){
			_ex.printStackTrace();
		}
		l_fd = null;
		System.gc();
	}

	/** Releases the map layers, tile images and tile tables. */
	private static void unloadMap(){
		// All layer tables are dropped, so the map must be loaded again before any draw or tile
		// query.
		ShopCategory = null;
		tileColumns = null;
		tileIndices = new short[frameCount2][];
		tileFlips = new byte[frameCount2][];
		for (int i = 0; i < frameCount2; i++){
			if(tileImages!=null){
				tileImages[i] = null;
			}
		}
		tileImages = null;
		if (null != tileIndices){
			for (int i = 0; i < tileIndices.length; i++){
				tileIndices[i] = null;
			}
			tileIndices = null;
		}
		if (null != tileFlips){
			for (int i = 0; i < tileFlips.length; i++){
				tileFlips[i] = null;
			}
			tileFlips = null;
		}
		//
		System.gc();
	}

	/**
	 * Redraws the tile columns and rows that scrolled into view into the
	 * wrapping offscreen buffer, then copies the buffer to the screen.
	 */
	private static void drawMapView(Graphics g){
		// Floor division for negative scroll: scrollX -5 gives -5/16 = 0 with a nonzero remainder,
		// so the column becomes -1.
		int tileStartX = scrollX / 16;
		if (scrollX < 0 && scrollX % 16 != 0){
			tileStartX--;
		}
		// 22 more columns cover the 360 px width even when it does not start on a tile edge.
		int tileEndX = tileStartX + 22;
		int tileStartY = scrollY / 16;
		if (scrollY < 0 && scrollY % 16 != 0){
			tileStartY--;
		}
		int tileEndY = tileStartY + viewHeight / 16 + 1;
		//
		if (needsRedraw){
			needsRedraw = false;
			drawMapLayers(offscreenGraphics, tileStartX, tileStartY, tileEndX, tileEndY);
			lastColStart = tileStartX;
			lastRowStart = tileStartY;
			lastColEnd = tileEndX;
			lastRowEnd = tileEndY;
		}
		//
		if (lastColStart != tileStartX){
			int c0, c1;
			if (lastColStart < tileStartX){
				c0 = lastColEnd + 1;
				c1 = tileEndX;
			}else{
				c0 = tileStartX;
				c1 = lastColStart - 1;
			}
			drawMapLayers(offscreenGraphics, c0, tileStartY, c1, tileEndY);
			lastColStart = tileStartX;
			lastColEnd = tileEndX;
		}
		//
		if (lastRowStart != tileStartY){
			int r0, r1;
			if (lastRowStart < tileStartY){
				r0 = lastRowEnd + 1;
				r1 = tileEndY;
			}else{
				r0 = tileStartY;
				r1 = lastRowStart - 1;
			}
			drawMapLayers(offscreenGraphics, tileStartX, r0, tileEndX, r1);
			lastRowStart = tileStartY;
			lastRowEnd = tileEndY;
		}
		//
		int x0 = (scrollX + bufferWidth) % bufferWidth;
		int y0 = (scrollY + bufferHeight) % bufferHeight;
		int x1 = (scrollX + 360) % bufferWidth;
		int y1 = (scrollY + viewHeight) % bufferHeight;
		//
		if (x1 > x0){
			if (y1 > y0){
				// No wrap: a single blit copies the whole view.
				drawTileRegion(g, x0, y0, 360, viewHeight, 0, viewOffset);
			}else{
				drawTileRegion(g, x0, y0, 360, viewHeight - y1, 0, viewOffset);
				drawTileRegion(g, x0, 0, 360, y1, 0, viewOffset + viewHeight - y1);
			}
		}else{
			if (y1 > y0){
				// Horizontal wrap. With bufferWidth 384 and scrollX 100: x0 = 100 and x1 = 76, so
				// 284 px are copied from x 100 and 76 px from x 0 to screen x 284.
				drawTileRegion(g, x0, y0, 360 - x1, viewHeight, 0, viewOffset);
				drawTileRegion(g, 0, y0, x1, viewHeight, 360 - x1, viewOffset);
			}else{
				// Wraps both ways: the four corner pieces are joined on screen.
				drawTileRegion(g, x0, y0, 360 - x1, viewHeight - y1, 0, viewOffset);
				drawTileRegion(g, x0, 0, 360 - x1, y1, 0, viewOffset + viewHeight - y1);
				drawTileRegion(g, 0, y0, x1, viewHeight - y1, 360 - x1, viewOffset);
				drawTileRegion(g, 0, 0, x1, y1, 360 - x1, viewOffset + viewHeight - y1);
			}
		}
	}

	/** Draws the object layer (second to last) directly onto the screen. */
	private static void drawObjects(Graphics g){
		if(null == tileColumns){
			return;
		}
		// Columns of tiles per row in the object layer's image, used to turn a tile number into a
		// source cell.
		final int nNumColPerSet = tileColumns[frameCount2 - 2];
		//
		int tileStartX = scrollX / 16;
		int tileStartY = scrollY / 16;
		//
		int tileEndX = divRoundUp(scrollX + 360, 16);
		int tileEndY = divRoundUp(scrollY + 360, 16);
		//
		if(drawTiles){
			for (int r = tileStartY; r <= tileEndY; r++){
				int y = r*16 - scrollY;
				for (int c = tileStartX; c <= tileEndX; c++){
					int idx;
					// Cells off the map are skipped, and so are cells with a negative tile number.
					if (c < 0 || c >= mapCols || r < 0 || r >= mapHeight){
						idx = -1;
					}else{
						idx = r * mapCols + c;
					}
					if (idx >= 0){
						if(tileIndices[frameCount2 - 2][idx] >= 0){
							int x = c * 16 - scrollX;
							// Cell idx uses byte idx/4, with the first cell in the high bits: idx
							// 5 reads bits 5..4 of byte 1. The 2-bit value is passed as the
							// drawRegion transform.
							int trans = (tileFlips[frameCount2 - 2][idx / 4] >> (3 - idx % 4) * 2) & 0x03;
							//
							int tileNum = tileIndices[frameCount2 - 2][idx];
							int col = tileNum % nNumColPerSet;
							int row = (int)(tileNum / nNumColPerSet);
							int tx = col * 16;
							int ty = row * 16;
							//
							g.setClip(x, y, 16, 16);
							g.drawRegion(tileImages[frameCount2 - 2], tx, ty, 16, 16, trans, x, y, 0);
						}
					}
				}
			}
		}
		// Each tile narrows the clip, so the full screen clip is restored afterwards.
		g.setClip(0, 0, 360, 360);
	}

	/** Draws the background layers of the given tile range into the wrapping buffer. */
	private static void drawMapLayers(Graphics g, int tileStartX, int tileStartY, int tileEndX, int tileEndY){
		// Buffer position of the first tile. Adding the buffer size first keeps negative tile
		// coordinates in range.
		final int baseX = (tileStartX * 16 + bufferWidth) % bufferWidth;
		final int baseY = (tileStartY * 16 + bufferHeight) % bufferHeight;
		//
		int y = baseY;
		for (int r = tileStartY; r <= tileEndY; r++){
			int x = baseX;
			for (int c = tileStartX; c <= tileEndX; c++){
				int idx;
				if (c < 0 || c >= mapCols || r < 0 || r >= mapHeight){
					idx = -1;
				}else{
					idx = r * mapCols + c;
				}
				if (idx >= 0){
					// Only the background layers go into the buffer. The object and wall layers
					// are left out.
					for (int i = 0; i < frameCount2 - 2; i++){
						int tileNum;
						if ((tileNum = tileIndices[i][idx]) > -1){
							// Only the low 12 bits are the tile number.
							tileNum = tileNum & 0xfff;
							int nNumColPerSet = tileColumns[i];
							//
							int row = (int)(tileNum / nNumColPerSet);
							int tx = (tileNum % nNumColPerSet) * 16;
							int trans = (tileFlips[i][idx / 4] >> (3 - idx % 4) * 2) & 0x03;
							//
							g.setClip(x, y, 16, 16);
							g.drawRegion(tileImages[i], tx, row * 16, 16, 16, trans, x, y, 0);
						}
					}
				}
				// x and y advance even over cells off the map, so later tiles still land in their
				// wrapped buffer slots.
				x += 16;
				if (x >= bufferWidth){
					x -= bufferWidth;
				}
			}
			y += 16;
			if (y >= bufferHeight){
				y -= bufferHeight;
			}
		}
	}

	/**
	 * Draws the whole buffer image moved so that buffer point (srcX, srcY) lands on (destX,
	 * destY). The clip, narrowed to both the clip rectangle and the target, lets only that piece
	 * through.
	 */
	private static void drawTileRegion(Graphics g, int srcX, int srcY, int regionWidth, int regionHeight,
			int destX, int destY){
		int clipStartX = clipX;
		int clipStartY = clipY;
		int clipEndX = clipX + clipWidth;
		int clipEndY = clipY + clipHeight;
		//
		int destEndX = destX + regionWidth;
		int destEndY = destY + regionHeight;
		//
		if (clipStartX < destX){
			clipStartX = destX;
		}
		if (clipStartY < destY){
			clipStartY = destY;
		}
		//
		if (clipEndX > destEndX){
			clipEndX = destEndX;
		}
		if (clipEndY > destEndY){
			clipEndY = destEndY;
		}
		//
		g.setClip(clipStartX, clipStartY, clipEndX - clipStartX, clipEndY - clipStartY);
		g.drawImage(offscreenImage, destX - srcX, destY - srcY, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Reads the wall layer at a pixel position; an index past the end of the table gives -1.
	 */
	private static int getTileAt(int pixelX, int pixelY){

		int col = quotient(pixelX, 16);
		int row = quotient(pixelY, 16);
		int idx = row * mapCols + col;

		return idx < tileIndices[lastLayer].length ? tileIndices[lastLayer][idx] : -1;
	}

	/**
	 * An out-of-range index, including the -1 from getTileImageIndex, gives -1. Cells off the map
	 * therefore count as open.
	 */
	private static int getTileIndexAt(int idx){
		if (idx >= 0 && idx < tileIndices[lastLayer].length){
			return tileIndices[lastLayer][idx];
		}
		return -1;
	}

	/**
	 * Both the base tile and the tile at the offset must be on the map, or the result is -1.
	 */
	private static int getTileImageIndex(int tileX, int tileY, int offsetX, int offsetY){
		int idx = 0;
		if ((tileX + offsetX >= 0) && (tileY + offsetY >= 0) && (tileX + offsetX < mapCols)
				&& (tileY + offsetY < mapHeight) && (tileX >= 0) && (tileX < mapCols) && (tileY >= 0)
				&& (tileY < mapHeight)){
			return idx = (tileY + offsetY) * mapCols + tileX + offsetX;
		}
		return -1;
	}

	/**
	 * Returns the distance to the corner tile reached by turning along the
	 * given face, -1 when the face has no wall, or Integer.MAX_VALUE when the
	 * turn is blocked.
	 */
	private static int getExitEdgeDistance(int x, int y, int faceIdx, boolean turnRight){
		// Faces 0 to 3 check the tile above, right, below and left. A face that gives none of
		// these leaves the goal at (-1, -1), which reads as open, so the result stays
		// Integer.MAX_VALUE.
		int distance = Integer.MAX_VALUE;
		int tileX = x / 16;
		int tileY = y / 16;
		int goalTileX = -1;
		int goalTileY = -1;
		switch (faceIdx){
		case 0:
			// check edge
			if (getTileIndexAt(getTileImageIndex(tileX, tileY, 0, -1)) < 0){
				return -1;
			}
			// check trajectory
			if (turnRight){
				if (getTileIndexAt(getTileImageIndex(tileX, tileY, 1, 0)) >= 0){
					return Integer.MAX_VALUE;
				}
				goalTileX = tileX + 1;
				goalTileY = tileY - 1;
			}else{
				if (getTileIndexAt(getTileImageIndex(tileX, tileY, -1, 0)) >= 0){
					return Integer.MAX_VALUE;
				}
				goalTileX = tileX - 1;
				goalTileY = tileY - 1;
			}
			// Distance along the face axis to the goal tile's top edge: with y 40 the tile row is
			// 2 and the goal row is 1, so the result is |40 - 16| = 24.
			distance = Math.abs(y - (goalTileY * 16));
			break;

		case 1:
			// check edge
			if (getTileIndexAt(getTileImageIndex(tileX, tileY, 1, 0)) < 0){
				return -1;
			}
			// check trajectory
			if (turnRight){
				if (getTileIndexAt(getTileImageIndex(tileX, tileY, 0, 1)) >= 0){
					return Integer.MAX_VALUE;
				}
				goalTileX = tileX + 1;
				goalTileY = tileY + 1;
			}else{
				if (getTileIndexAt(getTileImageIndex(tileX, tileY, 0, -1)) >= 0){
					return Integer.MAX_VALUE;
				}
				goalTileX = tileX + 1;
				goalTileY = tileY - 1;
			}
			distance = Math.abs(x - (goalTileX * 16));
			break;

		case 2:
			// check edge
			if (getTileIndexAt(getTileImageIndex(tileX, tileY, 0, 1)) < 0){
				return -1;
			}
			// check trajectory
			if (turnRight){
				if (getTileIndexAt(getTileImageIndex(tileX, tileY, -1, 0)) >= 0){
					return Integer.MAX_VALUE;
				}
				goalTileX = tileX - 1;
				goalTileY = tileY + 1;
			}else{
				if (getTileIndexAt(getTileImageIndex(tileX, tileY, 1, 0)) >= 0){
					return Integer.MAX_VALUE;
				}
				goalTileX = tileX + 1;
				goalTileY = tileY + 1;
			}
			distance = Math.abs(y - (goalTileY * 16));
			break;

		case 3:
			// check edge
			if (getTileIndexAt(getTileImageIndex(tileX, tileY, -1, 0)) < 0){
				return -1;
			}
			// check trajectory
			if (turnRight){
				if (getTileIndexAt(getTileImageIndex(tileX, tileY, 0, -1)) >= 0){
					return Integer.MAX_VALUE;
				}
				goalTileX = tileX - 1;
				goalTileY = tileY - 1;
			}else{
				if (getTileIndexAt(getTileImageIndex(tileX, tileY, 0, 1)) >= 0){
					return Integer.MAX_VALUE;
				}
				goalTileX = tileX - 1;
				goalTileY = tileY + 1;
			}
			distance = Math.abs(x - (goalTileX * 16));
			break;

		default:
			break;
		}
		// the goal tile itself is blocked
		int goalIdx = goalTileY * mapCols + goalTileX;
		if (getTileIndexAt(goalIdx) >= 0){
			distance = Integer.MAX_VALUE;
		}
		return distance;
	}

	/**
	 * Picks the side to turn to when moving along a wall: the next or the
	 * previous side, whichever corner is closer, or -1 when neither is within reach.
	 */
	static int pickWallSide(int tileX, int tileY, int dx, int dy, int wallSide){

		// The next side is the clockwise one (+1) and the last side is the one before (+3 mod 4).
		int nextWallSide = (wallSide + 1) % 4;
		int lastWallSide = (wallSide + 3) % 4;
		int x1 = -1, y1 = -1, x2 = -1, y2 = -1, x3 = 0, y3 = 0;
		switch (wallSide){
		case 0:
			x1 = tileX + dx;
			y1 = tileY;
			x2 = tileX + x3;
			y2 = tileY;
			break;

		case 1:
			x1 = tileX + dx;
			y1 = tileY + dy;
			x2 = tileX + dx;
			y2 = tileY;
			break;

		case 2:
			x1 = tileX;
			y1 = tileY + dy;
			x2 = tileX + dx;
			y2 = tileY + dy;
			break;

		case 3:
			x1 = tileX;
			y1 = tileY + y3;
			x2 = tileX;
			y2 = tileY + dy;
			break;

		default:
			break;
		}
		// The two computed points go to getExitEdgeDistance as its x and y; the next side turns
		// right and the last side turns left.
		int nextDistance = getExitEdgeDistance(x1, y1, wallSide, true);
		int lastDistance = getExitEdgeDistance(x2, y2, wallSide, false);
		//
		if (nextDistance >= 17 && lastDistance >= 17){
			return -1;
		}
		// When the two are equal, the next side wins.
		if (nextDistance <= lastDistance){
			return nextWallSide;
		}else{
			return lastWallSide;
		}
	}

	/**
	 * checks if current position is outside the map.
	 */
	static boolean isOutsideMap(int x, int y){
		// Bounds are exclusive at both ends: with 20 columns maxX is 320, so x 0 and x 320 are
		// outside and x 319 is inside.
		int maxX = mapCols * 16;
		int maxY = mapHeight * 16;
		if (x <= 0 || y <= 0 || x >= maxX || y >= maxY){
			return true;
		}
		return false;
	}
}
