/*
 * Runs the game's scripted command handlers, screen transitions, camera and effect lists, all
 * through shared static state. Each handler receives a Command, reads its args, mode and value,
 * may attach child commands, and marks itself done by setting state 3. runScript ends the scene
 * once a run leaves Command.allFinished set. Each frame, updateScroll moves the camera by
 * following or panning, clampScroll keeps it on the map, and updateShake adds an oscillating
 * offset. updateTransition and drawTransition step and paint the wipe effect. Effects live in
 * sixteen linked lists headed by itemSlots and are created, accumulated and removed through
 * applyOperation and applyEffect.
 */
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: command handlers, screen transitions, camera scrolling and effect bookkeeping.
public final class Game extends Canvas implements Runnable, UiConstants {

	/**
	 * Root command that runScript runs on each call.
	 */
	static Command currentCommand;
	/**
	 * Message window now shown. showMessages opens the next one only while this is null; otherwise
	 * it just updates this window.
	 */
	static Widget activeWidget = null;
	/**
	 * Hidden by runScript when the script run completes.
	 */
	static Widget mainWidget = null;
	// Current X/Y camera offset (scrolling)
	static short scrollX;
	static short scrollY;
	// Camera offset of the previous frame
	static short cameraX;
	static short cameraY;
	// Scroll target
	static short bannerX;
	static short bannerY;
	// Scroll step per frame towards the target
	static short shakeDX;
	static short fadeY;
	// Largest allowed scroll offset
	static short scrollLimitX;
	static short scrollLimitY;
	static int viewState;
	/**
	 * Delay length in frames; a negative value means no delay is counting. updateDelay counts
	 * pendingAction2 up from 0 to this value, then resets both.
	 */
	static int delayLimit;
	static int pendingAction2;
	// Remaining frames of screen shake (negative: endless)
	static int featureFlags;
	// Shake offset x/y, amplitude x/y, step x/y
	static short[] cameraBox = new short[6];
	// Unit followed by the camera
	static TileSet selectedUnit2 = null;
	static TileSet trackedUnit = null;
	static int pendingAction = -1;
	/**
	 * Camera mode read by updateScroll. Mode 2 keeps selectedUnit2 at screen centre and mode 3
	 * pans towards bannerX/bannerY. Other values leave the scroll where it is, apart from
	 * clamping.
	 */
	static int gameMode = 0;
	/**
	 * Mode that gameMode switches to when a pan ends; -1 stands for mode 1.
	 */
	static int activeIndex = -1;
	static TileSet currentSprites = null;
	/**
	 * List heads indexed by node type. Each list's first real entry is the head's next, as the
	 * scan in applyEffectAt and clearEffects show.
	 */
	static Item[] itemSlots = new Item[16];
	static Item currentEffect;
	/**
	 * Vertical position of the sliding panel. resetPanel starts it at 267 and slidePanel moves it
	 * up 39 per call.
	 */
	static int panelY = 0;
	// Generic byte buffers
	static byte[] byteBuffer1;
	static byte[] byteBuffer2;
	static Graphics screenGraphics = null;
	static int[] statValues = new int[5];
	static int[] countdowns = new int[16];
	static int[] counterValues = new int[16];
	static byte[] counterFlags = new byte[16];
	static short[] slotFlags = new short[16];
	// Transition phase: 0 opening, 1 closing
	static int cursorTick = 0;
	// Transition style
	static byte menuState;
	// Transition progress and its end value
	static int mainCounter;
	static int lastChoice;
	static int nextScene = 0;
	static int[] cmdOffsets = null;
	static int activeSlot = -1;
	// Menu layouts, seven values per entry
	static int[] effectParams = new int[448];
	static int tileImageCount = 0;
	static int mapCols;
	static int mapHeight;
	static Image offscreenImage; // Offscreen buffer image
	static Graphics offscreenGraphics; // Graphics for buffer
	static Image[] tileImages; // Array of loaded tile images
	static int[] tileColumns; // Tile columns per image
	/**
	 * Set by initViewport. The width is one tile column wider than the 360-pixel view. The height
	 * is the view rounded down to whole 16-pixel tiles plus two more rows (352 + 32 = 384).
	 */
	static int bufferWidth = 0;
	static int bufferHeight = 0;
	static int viewHeight = 0;
	static int viewWidth = 0;
	static int viewOffset = 0;
	static Random random = new Random();
	static Image backgroundImage3 = null;
	static TileSet[] portraitSprites = null;
	/**
	 * Stays true after a covering wipe finishes, so the screen stays covered. It is cleared only
	 * when an uncovering wipe reaches its end.
	 */
	static boolean transitionActive;
	static int[][] dbTableD;
	static int[][] actionTable;
	static int[][] abilityStats;
	static int[][] dbTableL;
	static int[][] commandTable;
	static int[][] blockStats;
	static int[] counters = new int[10];
	/**
	 * Bit 0 enables music in playCommandMusic; the initial value 3 has it set.
	 */
	static int buildFlags = 3;
	static boolean animating = false; // Global animation active flag
	static int dialogChoice = 0;
	static int menuStyle = 0;
	static int menuSprite = 0;
	static int menuX = 0;
	static int menuY = 0;
	static int menuOption = 0;
	static int menuSelection = 0;
	static TileSet activeFighter = null;
	/**
	 * Indexed in parallel with effectOverlays: the same index picks a unit and its overlay.
	 */
	static TileSet[] units = null;
	static TileSet[] effectOverlays = null;
	static int menuTimer = 0;
	static int menuPhase = 0;
	static boolean fleeFlag = false;
	/**
	 * Frames elapsed, counted by advanceFrame; drawWipeBars also uses it as the bar width.
	 */
	static short frameCounter2;
	static short frameLimit;
	/**
	 * True when either map dimension is narrower than the 360-pixel screen.
	 */
	static boolean smallMap = false;
	// Cursor position of each selection list
	static int[] facingIndex = new int[39];
	/**
	 * Cursor position confirmed this frame by measureClearance, or -1 when nothing was confirmed.
	 */
	static int pendingChoice = -1;
	/**
	 * Set when measureClearance wrapped the cursor past an end of its list.
	 */
	static boolean wrapped;
	/**
	 * Number of leading units entries that handleMenu scans as candidates.
	 */
	static int enemyCount = 0;
	static Image splashImage;
	static TileSet cachedUnit;

	/**
	 * Ends a unit's move by snapping it to its destination, then picks its pose. A stats[4] of
	 * zero or less starts animation 4 and makes the unit inactive. Otherwise, stats[28] equal to 3
	 * selects animation 6. Any other unit uses animation 3 when stats[4] is at most a third of
	 * stats[7], else animation 0. Example: stats[7] of 90 gives a threshold of 30, so 30 shows
	 * animation 3 and 31 shows animation 0.
	 */
	static void updateUnitTurn(Command command) {
		final int index = command.args[0];
		final TileSet unit = units[index];
		unit.x = unit.destX;
		unit.y = unit.destY;

		if (unit.stats[4] <= 0) {
			clearActorFlags(unit);
			unit.setAnimation(4);
			unit.active = false;

			// A unit with stats[20] equal to 1 also has its overlay switched to animation 17 and
			// hidden, and counter 3 is raised by one.
			if (unit.stats[20] == 1) {
				unit.flags[1] = 0;
				effectOverlays[index].setAnimation(17);
				effectOverlays[index].active = false;
				addCounter(3, 1, 99999);
			}
		} else {
			switch (unit.stats[28]) {
				case 3:
					unit.setAnimation(6);
					unit.active = true;

					break;
				default:
					unit.active = true;

					if (unit.stats[4] <= unit.stats[7] / 3) {
						unit.setAnimation(3);
					} else {
						unit.setAnimation(0);
					}
			}
		}
	}

	// Slides the panel until the command has run for five ticks.
	static void slidePanel(Command command) {
		menuPhase = 7;
		// 267 - 5 * 39 = 72. So when the slide starts from resetPanel's 267 and moves once per
		// tick, the snap to 72 lands where the fifth step left it.
		if (command.timer >= 5) {
			command.state = 3;
			panelY = 72;
			return;
		}
		panelY -= 39;
	}

	/**
	 * Places the panel below its resting place so slidePanel can bring it up.
	 */
	static void resetPanel() {
		panelY = 267;
		menuPhase = 7;
	}

	/**
	 * Loads the seven-value entry for command.argIndex. Value 0 is the portrait sprite
	 * (handleMenuInput skips negatives), 1 and 2 are the position, 3 is the style and 6 is the
	 * option. Values 4 and 5 are not read here. Example: argIndex 2 reads effectParams[14] through
	 * [20].
	 */
	static void setupMenu(Command command) {
		int base = command.argIndex * 7;
		menuStyle = effectParams[base + 3];
		menuX = effectParams[base + 1];
		menuY = effectParams[base + 2];
		menuSprite = effectParams[base + 0];
		menuOption = effectParams[base + 6];
		menuSelection = -1;
		configureMenu(0, 2, 3);
		menuPhase = 3;
	}

	/**
	 * Keeps the menu shown each frame and waits for a key in the given mask. A press with choice 0
	 * finishes the command and sets every child to state 1. Any other choice only resets
	 * dialogChoice to 0, so the menu stays open.
	 */
	static void handleMenuInput(Command command) {
		menuTimer = 48;
		menuPhase = 3;
		if (menuSprite >= 0) {
			portraitSprites[menuSprite].reset();
		}
		boolean pressed;
		int choice = readChoice(pressed = isAnyPressed(264224));
		if (pressed) {
			if (choice == 0) {
				dialogChoice = 1;
				command.state = 3;
				for (int i = 0; i < command.childCount; i++) {
					command.children[i].state = 1;
				}
			} else {
				dialogChoice = 0;
			}
		}
	}

	/**
	 * Always adds children of kinds 6 and 4. When bonuses[9] is non-zero, the bonus is applied to
	 * stats[4] at once and the unit index is handed to both children. stats[22] keeps the negated
	 * bonus, which handleRecoil subtracts from stats[4], and stats[23] is set to 5. stats[4] never
	 * ends below 1: 5 with a bonus of -8 gives -3, raised to 1. Without a bonus, the parent and
	 * both children are marked done immediately.
	 */
	static void handleHeal(final Command cmd) {
		final int unitIndex = cmd.args[0];
		final TileSet unit = units[unitIndex];
		Command firstCommand;
		(firstCommand = Command.obtain()).init(6, 0);
		cmd.addChild(firstCommand);

		Command secondCommand;
		(secondCommand = Command.obtain()).init(4, 0);
		cmd.addChild(secondCommand);

		if (unit.bonuses[9] != 0) {
			unit.stats[4] += unit.bonuses[9];
			unit.stats[23] = 5;
			unit.stats[22] = -unit.bonuses[9];
			unit.stats[4] = Math.max(unit.stats[4], 1);

			firstCommand.addArg(unitIndex);
			secondCommand.addArg(unitIndex);
			return;
		}
		firstCommand.state = 3;
		secondCommand.state = 3;
		cmd.state = 3;
	}

	/**
	 * animDone is cleared so waits such as waitUnitsReady hold until the new animation reports
	 * done.
	 */
	static void handleRecoil(final Command cmd) {
		final TileSet unit = units[cmd.args[0]];

		unit.stats[23] = 0;
		unit.stats[4] -= unit.stats[22];
		unit.setAnimation(cmd.value);
		unit.active = false;
		unit.animDone = false;
	}

	/**
	 * Forwards this command's kind, mode, value, first argument, argument count and tag to a new
	 * child of kind 1.
	 */
	static void handleSpawnCommand(final Command cmd) {
		Command subCommand;

		(subCommand = Command.obtain()).init(1, 0);
		subCommand.setup(cmd.kind, cmd.mode, cmd.value, cmd.args[0], cmd.argCount);
		subCommand.tag = cmd.tag;
		cmd.addChild(subCommand);

		fleeFlag = false;
	}

	/**
	 * Builds children of kinds 14, 15 and 16. In mode 0, the first child gets the indices of the
	 * first enemyCount units whose stats[21] has bit 0 clear, and the first and third children get
	 * values 5 and 6. The second child gets arguments 40 and 41. In mode 1, the third child gets
	 * value 7 and the second gets argument 42. Other modes leave all three with their defaults.
	 */
	static void handleMenu(final Command cmd) {
		Command firstCommand;
		(firstCommand = Command.obtain()).init(14, 0);
		cmd.addChild(firstCommand);

		Command secondCommand;
		(secondCommand = Command.obtain()).init(15, 1);
		cmd.addChild(secondCommand);

		Command thirdCommand;
		(thirdCommand = Command.obtain()).init(16, 0);
		cmd.addChild(thirdCommand);

		switch (cmd.mode) {
			case 0:
				firstCommand.value = 5;
				thirdCommand.value = 6;

				for (int i = 0; i < enemyCount; ++i) {
					if ((units[i].stats[21] & 0x1) == 0) {
						firstCommand.addArg(i);
					}
				}

				secondCommand.addArg(40);
				secondCommand.addArg(41);

				return;
			case 1:
				thirdCommand.value = 7;
				secondCommand.addArg(42);

				break;
			default:
				break;
		}
	}

	static void startSecondChild(Command command) {
		Command child = command.children[1];
		// Fires only on the tick where timer equals exactly 10, so the second child starts once.
		if (command.timer == 10) {
			child.activate();
		}
		if (command.isFinished()) {
			command.state = 3;
		}
	}

	static void handleResetUnits(final Command cmd) {
		// Touches units 0 to argCount-1 in order, not the indices stored in args.
		for (int i = 0; i < cmd.argCount; ++i) {
			final TileSet unit = units[i];
			unit.setAnimation(cmd.value);
			unit.active = false;
		}
	}

	static void waitUnitsReady(Command command) {
		boolean allDone = true;
		// Stops at the first unit still animating. The command finishes only when all the first
		// argCount units are done and isFinished also holds.
		for (int i = 0; i < command.argCount; i++) {
			if (!units[i].animDone) {
				allDone = false;
				break;
			}
		}
		if (allDone && command.isFinished()) {
			command.state = 3;
		}
	}

	static void resetArgIndex(Command command) {
		command.argIndex = 0;
	}

	// Opens one message window per argument, one after the other.
	static void showMessages(Command command) {
		if (activeWidget == null) {
			if (command.argIndex < command.argCount) {
				activeWidget = Widget.obtain();
				// One window per argument, in order, at 75,60 with size 210 by 240. The command is
				// done only after every argument was shown, activeWidget is null again and
				// isFinished holds.
				activeWidget.open(command.args[command.argIndex], 75, 60, 210, 240, true);
				activeWidget.autoAdvance = true;
				command.argIndex++;
				return;
			}
			if (command.isFinished()) {
				command.state = 3;
				return;
			}
		} else {
			activeWidget.update();
		}
	}

	static void playCommandMusic(Command command) {
		if ((buildFlags & 1) != 0) {
			stopMusic();
			playMusic(command.value, 1);
		}
	}

	static void waitCommand(Command command) {
		if (command.isFinished()) {
			command.state = 3;
		}
	}

	private static void runScript() {
		// allFinished is set true before each run. Only if it is still true afterwards does the
		// scene end. The next phase is 1 when the active fighter's stats[29] is positive, else 5.
		Command.allFinished = true;
		currentCommand.run();
		if (Command.allFinished) {
			resetEventState();
			restoreFieldView();
			refreshFieldUnits();
			mainWidget.visible = false;
			enterPhase(activeFighter.stats[29] > 0 ? 1 : 5);
		}
	}

	private static void updateTransition() {
		if (!transitionActive) {
			return;
		}

		// Step sizes are pixels for most styles but degrees for style 3, so style 3 needs 24 steps
		// of 15 to sweep 360.
		switch (menuState) {
			case 0:
				advanceProgress(4);

				return;
			case 1:
				advanceProgress(10);

				return;
			case 2:
				advanceProgress(10);

				return;
			case 3:
				advanceProgress(15);

				return;
			case 4:
				advanceProgress(8);

				return;
			case 5:
				advanceProgress(360);

				return;
			case 6:
				advanceProgress(15);
				return;
		}

	}

	/**
	 * Moves mainCounter towards lastChoice and cuts an overshooting step back to lastChoice. Both
	 * directions clear animating on arrival. Only a decreasing run also clears transitionActive,
	 * so covering effects keep drawing their last frame.
	 */
	private static void advanceProgress(final int amount) {
		if (mainCounter < lastChoice) {
			mainCounter += amount;

			if (mainCounter >= lastChoice) {
				mainCounter = lastChoice;
				animating = false;
			}
		} else if (mainCounter > lastChoice) {
			mainCounter -= amount;

			if (mainCounter <= lastChoice) {
				mainCounter = lastChoice;
				animating = false;
				transitionActive = false;
			}
		}
	}

	private static void drawTransition(final Graphics g) {
		if (!transitionActive) {
			return;
		}

		g.setClip(0, 0, 360, 360);

		// Uses mainCounter as the size. Style 0 grows squares on a grid; 1 and 4 sweep an edge
		// trailed by three thinning strips, across and down. Style 2 slides alternate rows in from
		// both sides; 3 fills a pie with a circle larger than the screen; 5 is one bar; 6 closes
		// bars from top and bottom.
		switch (menuState) {
			case 0:
				for (int row = 0; row < 9; ++row) {
					for (int col = 0; col < 9; ++col) {
						// row * 80 >> 1 equals row * 40, so nine cells span the 360-pixel screen
						// and a size of 40 fills each cell.
						fillRectColor(g, 0, row * 80 >> 1, col * 80 >> 1, mainCounter, mainCounter);
					}
				}

				return;
			case 1:
				fillRectColor(g, 0, 0, 0, mainCounter, 360);
				fillRectColor(g, 0, mainCounter + 8, 0, 15, 360);
				fillRectColor(g, 0, mainCounter + 29, 0, 10, 360);
				fillRectColor(g, 0, mainCounter + 43, 0, 5, 360);

				return;
			case 2:
				for (int i = 0; i < 11; i += 2) {
					// Eleven 32-pixel rows cover 352 pixels. Even rows grow from the left edge and
					// odd rows from the right.
					fillRectColor(g, 0, 0, 32 * i, mainCounter, 32);
				}

				for (int i = 1; i < 11; i += 2) {
					fillRectColor(g, 0, 360 - mainCounter, 32 * i, mainCounter, 32);
				}

				return;
			case 3:
				g.setClip(0, 0, 360, 360);
				g.setColor(0);
				g.fillArc(-20, -20, 400, 400, 0, mainCounter);

				return;
			case 4:
				fillRectColor(g, 0, 0, 0, 360, mainCounter);
				fillRectColor(g, 0, 0, mainCounter + 8, 360, 15);
				fillRectColor(g, 0, 0, mainCounter + 29, 360, 10);
				fillRectColor(g, 0, 0, mainCounter + 43, 360, 5);

				return;
			case 5:
				fillRectColor(g, 0, 0, 0, mainCounter, 360);

				return;
			case 6:
				fillRectColor(g, 0, 0, 0, 360, mainCounter);
				fillRectColor(g, 0, 0, 360 - mainCounter, 360, mainCounter);

				return;
		}
	}

	/**
	 * Mode 0 runs the current style backwards to uncover the screen. Mode 1 picks a style and runs
	 * it forwards to cover it. Mode 2 covers with style 6 up to arg. Mode 3 reaches mode 0, which
	 * ignores arg, so it uncovers with the current style.
	 */
	private static void startTransition(final int mode, final int arg) {
		cursorTick = mode;

		switch (cursorTick) {
			case 0:
				switch (menuState) {
					case 0:
						mainCounter = 40;
						lastChoice = 0;

						break;
					case 1:
						mainCounter = 360;
						lastChoice = -43;

						break;
					case 2:
						mainCounter = 360;
						lastChoice = 0;

						break;
					case 3:
						mainCounter = 360;
						lastChoice = 0;

						break;
					case 4:
						mainCounter = 180;
						lastChoice = -43;

						break;
					case 5:
						mainCounter = 0;
						lastChoice = 0;

						break;
					case 6:
						// Style 6 keeps whatever mainCounter already holds and only sets the end
						// to 0.
						lastChoice = 0;

						break;
				}

				transitionActive = true;

				break;
			case 1:
				// arg n selects style n-1. Zero or less picks one of styles 0 to 3 at random; the
				// unsigned shift keeps the remainder non-negative.
				if (arg > 0) {
					menuState = (byte) (arg - 1);
				} else {
					menuState = (byte) ((random.nextInt() >>> 1) % 4);
				}

				switch (menuState) {
					case 0:
						mainCounter = 0;
						lastChoice = 40;

						break;
					case 1:
						mainCounter = -43;
						lastChoice = 360;

						break;
					case 2:
						mainCounter = 0;
						lastChoice = 360;

						break;
					case 3:
						mainCounter = 0;
						lastChoice = 360;

						break;
					case 4:
						mainCounter = -43;
						lastChoice = 180;

						break;
					case 5:
						// Style 5 starts at its end value, so it covers the whole screen at once.
						mainCounter = 360;
						lastChoice = 360;

						break;
				}

				transitionActive = true;

				return;
			case 2:
				// Set before the call because mode 1 has no case for style 6 and leaves both
				// counters as they are. The bars then grow from the current mainCounter to arg.
				lastChoice = arg;

				startTransition(1, 7);

				return;
			case 3:
				startTransition(0, 7);

				return;
		}
	}

	private static void initFrameLimit() {
		frameLimit = 0;
		frameCounter2 = 0;
		frameLimit = 16;
	}

	private static void advanceFrame() {
		// With frameLimit at 16, the 17th call after initFrameLimit sets nextScene to 4 and
		// switches to scene 8.
		++frameCounter2;

		if (frameCounter2 > frameLimit) {
			nextScene = 4;
			setScene((byte) 8);
		}
	}

	private static void drawWipeBars(final Graphics g) {
		// 22 bars 16 pixels apart, each frameCounter2 pixels wide, so neighbouring bars touch once
		// the counter reaches 16.
		for (int i = 0; i < 22; ++i) {
			fillRectColor(g, 0, 16 * i, 0, frameCounter2, 360);
		}
	}

	private static void initViewport() {
		viewOffset = 0;
		viewWidth = 360;
		bufferWidth = 368;
		viewHeight = 360;
		// 360 / 16 * 16 is 352 in integer arithmetic, giving 384.
		bufferHeight = viewHeight / 16 * 16 + 32;
	}

	private static void initTileMap() {
		// A dimension of 0 never counts as small.
		smallMap = (mapCols * 16 < 360 && mapCols > 0) || (mapHeight * 16 < 360 && mapHeight > 0);

		for (int i = 0; i < tileImageCount; ++i) {
			if (tileImages[i] != null) {
				// Columns per image are its pixel width over the 16-pixel tile; null slots keep
				// their old value.
				tileColumns[i] = tileImages[i].getWidth() / 16;
			}
		}

		// Negative for maps narrower than the screen, where clampScroll centres instead of
		// clamping. Example: 40 columns give 640 - 360 = 280.
		scrollLimitX = (short) (mapCols * 16 - 360);

		scrollLimitY = (short) (mapHeight * 16 - viewHeight);

		// Zeroes offsets, amplitudes and steps, stopping any shake.
		for (int i = 0; i < 6; ++i) {
			cameraBox[i] = 0;
		}
	}

	private static void createBuffer() {
		int width, height;

		offscreenImage = null;

		// A dimension smaller than the screen gets a buffer exactly its size; otherwise
		// initViewport's sizes are used, so initViewport must run first.
		width = (mapCols * 16 < 360) ? (mapCols * 16) : bufferWidth;

		height = (mapHeight * 16 < 360) ? (mapHeight * 16) : bufferHeight;

		offscreenImage = Image.createImage(width, height);
		offscreenGraphics = offscreenImage.getGraphics();
	}

	private static void releaseBuffer() {
		offscreenImage = null;
		offscreenGraphics = null;
		System.gc();
	}

	private static void updateScroll() {
		// cameraX/cameraY keep the position from before this frame's move, for clampScroll to
		// compare against.
		cameraX = scrollX;
		cameraY = scrollY;

		switch (gameMode) {
			case 2:
				// 180 is half the 360-pixel screen, so the unit sits at the centre.
				scrollX = (short) (selectedUnit2.x - 180);
				scrollY = (short) (selectedUnit2.y - 180);

				break;
			case 3:
				if (scrollX < bannerX) {
					// min and max keep a step from passing the target on each axis.
					scrollX = (short) Math.min(bannerX, scrollX + shakeDX);
				} else if (scrollX > bannerX) {
					scrollX = (short) Math.max(bannerX, scrollX + shakeDX);
				}

				if (scrollY < bannerY) {
					scrollY = (short) Math.min(bannerY, scrollY + fadeY);
				} else if (scrollY > bannerY) {
					scrollY = (short) Math.max(bannerY, scrollY + fadeY);
				}

				if (scrollX == bannerX && scrollY == bannerY) {
					gameMode = !((activeIndex == -1)) ? activeIndex : 1;
				}

				break;
		}

		clampScroll();
		updateDelay();
	}

	// Keeps the camera inside the map; maps smaller than the screen are centered.
	private static void clampScroll() {
		if (scrollX < 0) {
			scrollX = 0;

			if (mapCols > 0 && mapCols * 16 < 360) {
				// Precedence makes this (mapCols * 16 - 360) >> 1. A 15-column map of 240 pixels
				// gets -60, which shifts it 60 pixels in from each side.
				scrollX = (short) (-360 + mapCols * 16 >> 1);
			}
		} else if (scrollX > scrollLimitX) {
			scrollX = 0;

			if (mapCols > 0) {
				if (mapCols * 16 >= 360) {
					scrollX = scrollLimitX;
				} else {
					scrollX = (short) (-360 + mapCols * 16 >> 1);
				}
			}
		}

		if (scrollY < 0) {
			scrollY = 0;

			if (mapCols > 0 && mapHeight * 16 < 360) {
				scrollY = (short) (-360 + mapHeight * 16 >> 1);
			}
		} else if (scrollY > scrollLimitY) {
			scrollY = 0;

			if (mapCols > 0) {
				if (mapHeight * 16 >= 360) {
					scrollY = scrollLimitY;
				} else {
					scrollY = (short) (-360 + mapHeight * 16 >> 1);
				}
			}
		}

		// If clamping left the camera where it was last frame, a pan cannot progress, for example
		// towards a target beyond the map edge. The pan therefore ends here as if it had arrived.
		if (gameMode == 3 && scrollX == cameraX && scrollY == cameraY) {
			gameMode = !((activeIndex == -1)) ? activeIndex : 1;
		}
	}

	private static void updateDelay() {
		// Example: delayLimit 3 counts pendingAction2 to 1, 2 and 3, and the fourth call resets
		// delayLimit to -1 and the count to 0.
		if (delayLimit >= 0) {
			if (pendingAction2 >= delayLimit) {
				delayLimit = -1;
				pendingAction2 = 0;
			} else {
				++pendingAction2;
			}
		}
	}

	/**
	 * Targets are map points stored as top-left scroll positions by subtracting 180: x 500, y 300
	 * gives 320, 120. With duration 0 the camera changes at once. Otherwise setVariableRate turns
	 * distance and duration into per-frame steps, gameMode becomes 3 and activeIndex records the
	 * mode to resume. Mode 2 resumes following targetObj after the pan, and mode 3 ends in mode 1.
	 * The previously selected unit's flags[4] is cleared, and mode 2 sets it to 1 on the new one.
	 */
	private static void setScrollTarget(final int mode, final int x, final int y, final TileSet targetObj, final int duration) {
		gameMode = mode;

		if (duration == 0) {
			bannerX = (short) (x - 180);
			bannerY = (short) (y - 180);

			shakeDX = 0;
			fadeY = 0;

			switch (gameMode) {
				case 0:
					if (null != selectedUnit2) {
						selectedUnit2.flags[4] = 0;
					}

					activeIndex = -1;

					break;
				case 1:
					if (null != selectedUnit2) {
						selectedUnit2.flags[4] = 0;
					}

					activeIndex = -1;

					break;
				case 2:
					if (null != selectedUnit2) {
						selectedUnit2.flags[4] = 0;
					}

					selectedUnit2 = targetObj;
					selectedUnit2.flags[4] = 1;

					scrollX = (short) (selectedUnit2.x - 180);
					scrollY = (short) (selectedUnit2.y - 180);

					if (mapCols > 0) {
						if (mapCols * 16 < 360) {
							scrollX = (short) (-360 + mapCols * 16 >> 1);
						}

						if (mapHeight * 16 < 360) {
							scrollY = (short) (-360 + mapHeight * 16 >> 1);
						}
					}

					activeIndex = -1;

					break;
				case 3:
					if (null != selectedUnit2) {
						selectedUnit2.flags[4] = 0;
					}

					// With no steps, updateScroll leaves the camera on targetObj, and on the next
					// update the pan ends in mode 1.
					selectedUnit2 = targetObj;
					activeIndex = -1;

					scrollX = (short) (selectedUnit2.x - 180);
					scrollY = (short) (selectedUnit2.y - 180);

					break;
			}
		} else {
			bannerX = (short) (x - 180);
			bannerY = (short) (y - 180);

			shakeDX = (short) setVariableRate(bannerX - scrollX, duration);
			fadeY = (short) setVariableRate(bannerY - scrollY, duration);

			switch (gameMode) {
				case 0:
					if (null != selectedUnit2) {
						selectedUnit2.flags[4] = 0;
					}

					gameMode = 3;
					activeIndex = 0;

					break;
				case 1:
					if (null != selectedUnit2) {
						selectedUnit2.flags[4] = 0;
					}

					gameMode = 3;
					activeIndex = 1;

					break;
				case 2:
					// Mode 2 pans to the unit's position, ignoring x and y.
					bannerX = (short) (targetObj.x - 180);
					bannerY = (short) (targetObj.y - 180);

					shakeDX = (short) setVariableRate(bannerX - scrollX, duration);
					fadeY = (short) setVariableRate(bannerY - scrollY, duration);

					selectedUnit2 = targetObj;
					if (null != selectedUnit2) {
						selectedUnit2.flags[4] = 0;
					}
					selectedUnit2 = targetObj;
					selectedUnit2.flags[4] = 1;
					gameMode = 3;
					activeIndex = 2;

					break;
				case 3:
					if (null != selectedUnit2) {
						selectedUnit2.flags[4] = 0;
					}

					selectedUnit2 = targetObj;
					shakeDX = (short) setVariableRate(bannerX - scrollX, duration);
					fadeY = (short) setVariableRate(bannerY - scrollY, duration);
					gameMode = 3;
					activeIndex = 1;

					break;
			}
		}
	}

	private static void updateShake() {
		// A negative featureFlags is never counted down. Each axis moves its offset by its step
		// and bounces at plus or minus the amplitude. Example: amplitude 4 and step 3 give offsets
		// 3, 4 (step now -3), 1, -2, then -4 (step now 3).
		if (featureFlags != 0) {
			for (int i = 0; i < 2; ++i) {
				if (cameraBox[2 + i] > 0) {
					cameraBox[0 + i] += cameraBox[4 + i];

					if (Math.abs(cameraBox[0 + i]) >= cameraBox[2 + i]) {
						cameraBox[4 + i] *= -1;

						if (cameraBox[0 + i] > 0) {
							cameraBox[0 + i] = cameraBox[2 + i];
						} else {
							cameraBox[0 + i] = (short) (cameraBox[2 + i] * -1);
						}
					}
				} else {
					cameraBox[0 + i] = 0;
				}
			}

			if (featureFlags > 0) {
				--featureFlags;
			}

			// The offset is added on top of the scroll already set for this frame.
			scrollX += cameraBox[0];
			scrollY += cameraBox[1];
		}
	}

	// Creates the effect in the given slot list or adds to its amount; removes it once the amount drops to zero.
	private static void applyEffect(Item ef, Item rootEf, final int targetIdx, final int type, final int duration, final int dbType, final int value, final int isOffensive, final int limit) {
		// A new item is inserted where findInsertPoint places its owner in list dbType, and a new
		// item with a value of zero or less is removed again at once. Example: amount 3 plus -5
		// gives -2 and the item is removed. Amount 8 plus 5 with limit 10 is capped at 10; a limit
		// of 0 means no cap.
		if (null == ef) {
			(ef = Item.obtain()).kind = (byte) type;
			ef.owner = targetIdx;

			ef.amount = value;
			ef.attribute = isOffensive;
			ef.duration = duration;

			final Item node = itemSlots[dbType].findInsertPoint(targetIdx);
			node.insert(ef);
		} else {
			ef.amount += value;
		}

		if (ef.amount <= 0) {
			ef.unlink();
			ef.recycle();
		} else if (limit > 0) {
			ef.amount = Math.min(ef.amount, limit);
		}
	}

	private static void applyOperation(final int unit, int type, int value) {
		// The cap is looked up with the original type, before the switch below replaces type with
		// a table's kind value.
		final int limit = getEffectRange(type, unit);

		int duration = 0;
		int isOffensive = 0;
		int nodeType = 0;

		switch (type) {
			case 0:
				nodeType = 0;

				type = dbTableD[unit][0];
				isOffensive = UiConstants.ATTRIBUTES[dbTableD[unit][17]];
				duration = dbTableD[unit][19];

				break;
			case 1:
				nodeType = 2;

				type = actionTable[unit][0];
				isOffensive = UiConstants.ATTRIBUTES[actionTable[unit][16]];
				duration = actionTable[unit][19];

				break;
			case 2:
				// Types 2 and 9 only change counters and return. A negative type-2 value also adds
				// its size to counter 2.
				addCounter(0, value, limit);

				if (value < 0) {
					addCounter(2, Math.abs(value), 9999999);
				}

				return;
			case 3:
				nodeType = 5;

				isOffensive = UiConstants.ATTRIBUTES[dbTableD[unit][17]];
				duration = dbTableD[unit][19];

				break;
			case 6:
				nodeType = 6;

				isOffensive = 0;

				break;
			case 8:
				nodeType = 10;

				type = abilityStats[unit][0];
				isOffensive = UiConstants.ATTRIBUTES[abilityStats[unit][16]];
				duration = abilityStats[unit][17];

				break;
			case 9:
				addCounter(1, value, 999);

				return;
			case 10:
				nodeType = 12;

				type = -1;
				isOffensive = UiConstants.ATTRIBUTES[dbTableL[unit][0]];
				duration = dbTableL[unit][1];

				break;
			case 11:
				nodeType = 13;

				// Type 11 stores value as the kind and always adds an amount of 1.
				type = value;
				value = 1;

				break;
			case 12:
				nodeType = 14;

				type = commandTable[unit][0];
				break;
			case 13:
				nodeType = 15;

				duration = blockStats[unit][1];
				break;
			case 14:
				addCounter(7, value, limit);

				break;
		}

		// The unit's item in the chosen list is accumulated into; null makes applyEffect create
		// one.
		final Item rootNode = nodeAt(nodeType, unit);

		applyEffect(rootNode, null, unit, type, duration, nodeType, value, isOffensive, limit);
	}

	/**
	 * tile becomes the duration of a newly created item, and an existing item keeps its attribute.
	 * Types 0 and 3 share list 5, capped by dbTableD[unit][15]. Type 1 uses list 2, capped by
	 * actionTable[unit][15]. Other types change nothing.
	 */
	private static void applyEffectAt(final int unit, final int type, final int value, final int tile) {
		Item found = null;

		switch (type) {
			case 0:
			case 3: {
				final Item effect = itemSlots[5].find(unit);

				final int limit = dbTableD[unit][15];

				applyEffect(effect, null, unit, type, tile, 5, value, (null == effect) ? 0 : effect.attribute, limit);

				return;
			}
			case 1: {
				Item effect = itemSlots[2].next;

				final int limit2 = actionTable[unit][15];

				// The scan starts at the head's next and keeps the last item matching both owner
				// and kind.
				for (; null != effect; effect = effect.next) {
					if (effect.owner == unit && effect.kind == type) {
						found = effect;
					}
				}

				applyEffect(found, null, unit, type, tile, 2, value, (null == found) ? 0 : found.attribute, limit2);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Returns the amount of the unit's item in list 0, 2 or 6, or 0 when there is none. Type 2
	 * reads counter 0 instead, and unlisted types read list 0.
	 */
	private static int getEffectValue(final int unit, final int type) {
		int nodeType = 0;

		switch (type) {
			case 0:
				nodeType = 0;

				break;
			case 1:
				nodeType = 2;

				break;
			case 2:
				return counters[0];
			case 6:
				nodeType = 6;

				break;
		}

		final Item node = nodeAt(nodeType, unit);

		return (null == node) ? 0 : node.amount;
	}

	/**
	 * Cap on an effect's amount. The 0 returned for unlisted types makes applyEffect leave the
	 * amount uncapped.
	 */
	private static int getEffectRange(final int type, final int unitIdx) {
		switch (type) {
			case 0:
			case 3:
				return dbTableD[unitIdx][15];
			case 1:
				return actionTable[unitIdx][15];
			case 2:
				return 9999999;
			case 8:
				return 1;
			case 14:
				return 9999;
		}

		return 0;
	}

	private static void clearEffects() {
		// Every itemSlots entry must already hold a head item, since the array starts filled with
		// nulls.
		for (int i = 0; i < 16; ++i) {
			itemSlots[i].clear();
			itemSlots[i].next = null;
		}

		clearRootEffect();
	}

	private static void clearRootEffect() {
		currentEffect.clear();
		currentEffect.next = null;
	}

	// Moves the cursor of selection list 'unit' with the given keys and returns its position.
	static final int measureClearance(final int unit, final int maxUnits, final int key1, final int key2, final int key3, final boolean wrap) {
		pendingChoice = -1;
		wrapped = false;

		// Moves are read only while the cursor is below maxUnits, and key1 wins when both move
		// keys are pressed. Without wrap the cursor stays within 0 to maxUnits-1.
		if (facingIndex[unit] < maxUnits) {
			if (isAnyPressed(key1)) {
				++facingIndex[unit];

				if (!wrap) {
					facingIndex[unit] = Math.min(facingIndex[unit], maxUnits - 1);
				}
			} else if (isAnyPressed(key2)) {
				--facingIndex[unit];

				if (!wrap) {
					facingIndex[unit] = Math.max(facingIndex[unit], 0);
				}
			}
		}

		// pendingChoice is taken before the wrap below, and checkPending runs immediately.
		if (isAnyPressed(key3)) {
			pendingChoice = facingIndex[unit];

			checkPending();
		}

		if (wrap && (facingIndex[unit] < 0 || facingIndex[unit] >= maxUnits)) {
			// Adding maxUnits before the remainder folds -1 to the last entry. With maxUnits 5, -1
			// gives 4 and 5 gives 0.
			facingIndex[unit] = (facingIndex[unit] + maxUnits) % maxUnits;

			wrapped = true;
		}

		return facingIndex[unit];
	}

	/**
	 * Drops the splash image, cached unit and third background references, then requests garbage
	 * collection.
	 */
	private static void releaseImages() {
		if (null != splashImage) {
			splashImage = null;
		}

		if (null != cachedUnit) {
			cachedUnit = null;
		}

		if (null != backgroundImage3) {
			backgroundImage3 = null;
		}

		System.gc();
	}

}
