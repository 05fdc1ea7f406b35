/*
 * Runs one playable stage on a TileMap: refresh loads the stage numbers, strings, image banks and
 * sprite templates, then update is called once per frame and paint draws the result. One byte
 * field, state, drives everything: 0 is the intro card, 1 is live play with a grid cursor, 2–7 are
 * popups over the map, 8–14 are the full-screen menu tabs, and 15–19 run the end-of-stage tally.
 * During play, scheduled units walk the path tiles in pairs, a layer-5 unit linked both ways to a
 * layer-6 partner. Spawners the player places from stocked slots strike units inside their 5x5
 * reach mask, and each strike raises the partner's fill and stored value, which becomes coins when
 * the pair finishes delivering at a tile-13 cell. Coins, slots, spawner counts, selectedIndex and
 * the status-line text are fields shared by the input, simulation and drawing methods, so any
 * removal from layer 4 must keep selectedIndex pointing at the same sprite.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas implements Screen, LayoutConstants
{
	
	/**
	 * All setup is delegated to refresh, so a new canvas either loads the whole stage or, while
	 * the shared in-game menu is open, just re-enters that menu.
	 */
	public GameCanvas()
	{
		refresh();
	}
	
	/**
	 * Reloads the stage for the save slot held in byte store 2, reporting progress through
	 * GameUtils.loadingProgress. The order matters: computeLayout reads stages from loadStage,
	 * lineHeight from loadStrings and bank heights from the two image loaders, countUseTypes needs
	 * the map from loadSprites, and setupPlayer needs the templates registered by loadSprites
	 * before setupCamera can center on the cursor sprite.
	 */
	public final void refresh()
	{
		// While the shared menu is up nothing is reloaded; the canvas resumes later through the -2
		// result that update reads from GameData.pollInput.
		if(GameData.menuItems != null)
		{
			GameData.enterMenuState();
			return;
		}
		// References to the previous view and sprites are dropped here and rebuilt by setupPlayer
		// and setupCamera once the new map is loaded.
		camera = null;
		player = cursor = goal = helperSprite = null;
		spriteTypes = null;
		GameData.startLoading();
		GameUtils.loadingProgress = 5;
		saveSlot = GameData.getByteStore(2);
		loadStage();
		GameUtils.loadingProgress = 15;
		loadStrings();
		GameUtils.loadingProgress = 20;
		loadIconSets();
		GameUtils.loadingProgress = 35;
		loadAccountSets();
		computeLayout();
		GameUtils.loadingProgress = 45;
		GameUtils.levelPaused = false;
		// Play starts on the intro card (state 0) at full speed (selection 2), with tab 8 as the
		// menu tab that key 1 opens first.
		state = 0;
		selection = 2;
		menuState = 8;
		infoMode = 0;
		lastInfoKey = -1;
		textChanged = false;
		pendingRefresh = false;
		loadSprites();
		// countUseTypes adds the tool tiles found on the loaded map on top of the counts that
		// loadStage seeded from stageinfo.
		countUseTypes();
		GameUtils.loadingProgress = 80;
		setupPlayer();
		GameUtils.loadingProgress = 90;
		setupCamera();
		GameUtils.loadingProgress = 100;
	}
	
	
	/**
	 * Loads the map for this save slot, gets its layout bytes, configures every non-null template
	 * in level.sprites through spawnSprite, and only then hands the layout to placeSprites, so all
	 * templates already carry their type, data and stats.
	 */
	private final void loadSprites()
	{
		byte layout[] = level.loadLevel(saveSlot);
		spriteTypes = new Sprite[level.sprites.length];
		for(int i = 0; i < level.sprites.length; i++)
			if(level.sprites[i] != null)
				spawnSprite(i);

		level.placeSprites(layout);
	}
	
	/**
	 * Counts tool tiles already on the map: tile 8 feeds counter 0, tile 9 counter 1, and tiles
	 * 10, 11 and 12 all share counter 2, the same grouping as Math.min(tileType - 8, 2) used by
	 * the status line and the tool chooser.
	 */
	private final void countUseTypes()
	{
		for(int i = 0; i < level.mapCols; i++)
			for(int j = 0; j < level.mapRows; j++)
				switch(level.getTileId(i, j))
				{
				case 8:
					useCounts[0]++;
					break;

				case 9:
					useCounts[1]++;
					break;

				case 10:
				case 11:
				case 12:
					useCounts[2]++;
					break;
				}

	}
	
	
	/**
	 * Takes the first sprite of layer 1 as the cursor the player moves; cells are 22 pixels wide
	 * and 16 high, so a sprite at (100, 40) is on column 4, row 2. A copy of template 1 is added
	 * to follow it, and layer 3 is scanned for the type-13 sprite units spawn beside and the
	 * type-12 sprite that animates on deliveries; if several match, the last one found is kept.
	 */
	private final void setupPlayer()
	{
		player = level.spriteLayers[1][0];
		playerCol = player.x / 22;
		playerRow = player.y / 16;
		tileType = level.getTileId(playerCol, playerRow);
		cursor = spriteTypes[1].copy();
		level.addSprite(1, cursor);
		for(int i = 0; i < level.spriteLayers[3].length; i++)
			if(level.spriteLayers[3][i].typeId == 13)
			{
				goal = level.spriteLayers[3][i];
				// setPosition takes 1/64-pixel units, hence the << 6; this moves the type-13
				// sprite 8 pixels down while keeping its fixed-point x unchanged.
				goal.setPosition(goal.pixelX, (goal.y + 8) << 6);
			} else
			if(level.spriteLayers[3][i].typeId == 12)
				helperSprite = level.spriteLayers[3][i];

	}
	
	
	/**
	 * Adds a view layer sized to the screen minus the status line and the 26-pixel HUD strip drawn
	 * by drawHud, places its origin just below both and centers it on the cursor. update calls it
	 * again when the in-game menu closes, because opening the menu clears the layers and nulls
	 * camera.
	 */
	private final void setupCamera()
	{
		level.addLayer();
		camera = level.layers[0];
		camera.initView(SCREEN_WIDTH, SCREEN_HEIGHT - lineHeight - 26);
		camera.setOrigin(SCREEN_X, SCREEN_Y + lineHeight + 26);
		camera.centerOn(player.x, player.y);
	}
	
	
	/**
	 * Resets per-stage counters and parses /stageinfo.pak entry saveSlot as a flat list of shorts
	 * in a fixed order: coins, target score, time limit, a value later replaced by the schedule
	 * count, the first two tool stocks, spawner cap, cap limit, starting slot count, slot limit,
	 * 33 world bytes and then schedule pairs up to the end of the array. Money is stored in
	 * hundreds and time in thousands, so a first short of 12 starts the stage with 1200 coins.
	 */
	private final void loadStage()
	{
		animTick = 0;
		flashTimer = 0;
		flashSlot = 0;
		blinkTimer = 0;
		selectedIndex = -1;
		lastKeys = 0;
		repeatCount = 0;
		starCount = 0;
		worldIndex = 0;
		stageIndex = 0;
		itemIndex = 0;
		scrollTop = 0;
		shopIndex = 0;
		shopItemIndex = 0;
		endTimer = 0;
		actionFlags = 0;
		shopFlags = 0;
		// The button flag arrays start fully enabled; the prepare methods rebuild them whenever a
		// popup opens.
		menuFrame = (new byte[] {
				1, 1, 1, 1, 1
			});
		shopFrame = (new byte[] {
				1, 1, 1
			});
		counters = (new int[][] {
				new int[3], new int[3], new int[3], new int[3], new int[3], new int[3], new int[3], new int[3], new int[3], new int[3], 
				new int[3]
			});
		// Tutorial texts are the newline-separated lines of this slot's pak entry; showDialog
		// indexes them by schedule code minus 20.
		tutorialTexts = GameUtils.splitBytes(GameUtils.readResourceEntry("/tutorial.pak", saveSlot), '\n');
		short info[] = GameUtils.toShortArray(GameUtils.readResourceEntry("/stageinfo.pak", saveSlot));
		int i = 0;
		coins = info[i++] * 100;
		targetScore = info[i++] * 100;
		totalScore = pendingCoins = pendingStep = 0;
		timeLimit = info[i++] * 1000;
		elapsed = 0;
		elapsedStep = 0;
		slotCount = info[i++];
		// Each tool's use count starts equal to its stock; countUseTypes later adds the tool tiles
		// already on the map and startTutorial adds grants.
		useCounts[0] = (ownedCounts[0] = (byte)info[i++]);
		useCounts[1] = (ownedCounts[1] = (byte)info[i++]);
		maxUnits = info[i++];
		maxSlots = info[i++];
		usedCount = 0;
		short slotTotal = info[i++];
		// Slots start empty; each is {code, stock, placed spawners} with code -1 meaning unused,
		// and addSlot appends one such entry per starting slot.
		slots = new int[0][];
		for(int j = 0; j < slotTotal; j++)
			addSlot();

		// maxBoxes is the ceiling on slots that shop item 1 can add.
		maxBoxes = info[i++];
		// per world: stock level followed by the flags of its three shapes
		byte table[][] = new byte[11][3];
		for(byte world = 0; world < table.length; world++)
		{
			for(byte k = 0; k < table[world].length; k++)
				table[world][k] = (byte)info[i++];

		}

		// Only worlds whose first byte is nonzero get a row, so stages is a compact list of
		// {world, shape 0 flag, shape 1 flag, shape 2 flag}; world bytes {3, 0, 1} become {w, 3,
		// 0, 1}, leaving shape 1 locked until 50 shape-0 strikes unlock it in updateSpawners.
		stages = new byte[0][];
		for(byte world = 0; world < table.length; world++)
			if(table[world][0] != 0)
			{
				int l = stages.length;
				byte old[][] = stages;
				stages = new byte[l + 1][];
				System.arraycopy(old, 0, stages, 0, l);
				stages[l] = new byte[4];
				stages[l][0] = world;
				stages[l][1] = table[world][0];
				// k + 1 skips index 1, which already holds the world's first byte; zero flags keep
				// the array's default 0, which the grid treats as locked.
				for(byte k = 1; k < table[world].length; k++)
					if(table[world][k] != 0)
						stages[l][k + 1] = table[world][k];

			}

		// slotCount is recounted from the schedule: it becomes the number of unit spawns, which
		// seeds remaining, pendingApprovals and the x:slotCount lines of the result screen.
		slotCount = 0;
		unlockedMask = 0;
		schedule = new short[0][];
		// The rest of the data is read as {time, code} pairs until the array ends; times are
		// stored in units of 15 ticks, so a stored 4 fires once elapsed reaches 60. triggerScripts
		// consumes them in array order and stops at the first one still in the future.
		while(i < info.length) 
		{
			int k = schedule.length;
			short old[][] = schedule;
			schedule = new short[k + 1][];
			System.arraycopy(old, 0, schedule, 0, k);
			schedule[k] = (new short[] {
				(short)(info[i++] * 15), info[i++]
			});
			// Codes below 10 spawn a unit of template code + 5; each sets its bit in unlockedMask,
			// which drawSlots uses to show only the icons of unit kinds this stage sends.
			if(schedule[k][1] < 10)
			{
				slotCount++;
				unlockedMask |= 1 << schedule[k][1];
			}
		}
		remaining = slotCount;
		doneCount = 0;
		pendingApprovals = slotCount;
		// Nothing has been scheduled yet, so every spawn is still pending and scheduleIndex points
		// at the first entry.
		scheduleIndex = 0;
	}
	
	
	/**
	 * Loads the two label tables from entries 0 and 1 of /strings.pak, one string per line:
	 * labelsA feeds the status line and labelsB the toasts. The font is set to size 8 before
	 * measuring because lineHeight sizes the text buffer and offsets the camera and HUD.
	 */
	private final void loadStrings()
	{
		labelsA = GameUtils.splitBytes(GameUtils.readResourceEntry("/strings.pak", 0), '\n');
		labelsB = GameUtils.splitBytes(GameUtils.readResourceEntry("/strings.pak", 1), '\n');
		GameUtils.setFontSize(8);
		lineHeight = GameUtils.fontHeight;
		toast = null;
		toastTimer = 0;
		text = labelsA[0];
		textX = SCREEN_X + SCREEN_WIDTH;
		textWidth = GameUtils.getStringWidth(text);
		loadBuffer();
	}
	
	
	/**
	 * The status-line image is created only when missing, SCREEN_WIDTH plus two line heights wide,
	 * so scrolling text can slide left by that margin before scrollText must re-render it; with a
	 * 12-pixel line and 2 pixels per frame that is every 12 frames.
	 */
	private final void loadBuffer()
	{
		if(buffer == null)
		{
			buffer = GameUtils.createImage(SCREEN_WIDTH + (lineHeight << 1), lineHeight);
			bufferGraphics = buffer.getGraphics();
		}
		textX = SCREEN_WIDTH;
		textScroll = 0;
		redrawText();
	}
	
	
	/**
	 * Loaded once per canvas: later refreshes find hudBar set and keep every bank. Images in
	 * /list.pak are taken by consecutive index, each bank starting where the previous one ended,
	 * from the HUD at 0–3 to the row markers at 99–100, so resizing one bank shifts the start
	 * index of every later bank.
	 */
	private final void loadIconSets()
	{
		if(hudBar != null)
			return;
		GameUtils.loadResources("/list.pak");
		hudBar = new ImageBank();
		for(int i = 0; i < 4; i++)
			hudBar.add(GameUtils.getResourceImage(0 + i));

		timerIcons = new ImageBank();
		for(int j = 0; j < 3; j++)
			timerIcons.add(GameUtils.getResourceImage(4 + j));

		bigDigits = new ImageBank();
		for(int k = 0; k < 10; k++)
			bigDigits.add(GameUtils.getResourceImage(7 + k));

		smallDigits = new ImageBank();
		for(int l = 0; l < 12; l++)
			smallDigits.add(GameUtils.getResourceImage(17 + l));

		tileSet = new ImageBank();
		for(int i1 = 0; i1 < 7; i1++)
			tileSet.add(GameUtils.getResourceImage(29 + i1));

		itemIcons = new ImageBank();
		for(int j1 = 0; j1 < 7; j1++)
			itemIcons.add(GameUtils.getResourceImage(36 + j1));

		cursorImages = new ImageBank();
		for(int k1 = 0; k1 < 4; k1++)
			cursorImages.add(GameUtils.getResourceImage(43 + k1));

		buttonImages = new ImageBank();
		for(int l1 = 0; l1 < 7; l1++)
			buttonImages.add(GameUtils.getResourceImage(47 + l1));

		buttonLabels = new ImageBank();
		for(int i2 = 0; i2 < 14; i2++)
			buttonLabels.add(GameUtils.getResourceImage(54 + i2));

		unitIcons = new ImageBank();
		for(int j2 = 0; j2 < 3; j2++)
			unitIcons.add(GameUtils.getResourceImage(68 + j2));

		shopIcons = new ImageBank();
		for(int k2 = 0; k2 < 3; k2++)
			shopIcons.add(GameUtils.getResourceImage(71 + k2));

		tabImages = new ImageBank();
		for(int l2 = 0; l2 < 3; l2++)
			tabImages.add(GameUtils.getResourceImage(74 + l2));

		rowImages = new ImageBank();
		for(int i3 = 0; i3 < 3; i3++)
			rowImages.add(GameUtils.getResourceImage(77 + i3));

		headerImages = new ImageBank();
		for(int j3 = 0; j3 < 9; j3++)
			headerImages.add(GameUtils.getResourceImage(80 + j3));

		rowFont = new ImageBank();
		for(int k3 = 0; k3 < 10; k3++)
			rowFont.add(GameUtils.getResourceImage(89 + k3));

		rowMarker = new ImageBank();
		for(int l3 = 0; l3 < 2; l3++)
			rowMarker.add(GameUtils.getResourceImage(99 + l3));

		GameUtils.clearResources();
	}
	
	
	/**
	 * Same load-once pattern for /account.pak, but the indices are not in bank order: the text
	 * font comes from images 21–32 and the rank images from 12–20, so each bank's start index has
	 * to be read from its own loop.
	 */
	private final void loadAccountSets()
	{
		if(titleImages != null)
			return;
		GameUtils.loadResources("/account.pak");
		titleImages = new ImageBank();
		for(int i = 0; i < 2; i++)
			titleImages.add(GameUtils.getResourceImage(0 + i));

		accountFont = new ImageBank();
		for(int j = 0; j < 10; j++)
			accountFont.add(GameUtils.getResourceImage(2 + j));

		textFont = new ImageBank();
		for(int k = 0; k < 12; k++)
			textFont.add(GameUtils.getResourceImage(21 + k));

		rankImages = new ImageBank();
		for(int l = 0; l < 9; l++)
			rankImages.add(GameUtils.getResourceImage(12 + l));

		rankFont = new ImageBank();
		for(int i1 = 0; i1 < 3; i1++)
			rankFont.add(GameUtils.getResourceImage(33 + i1));

		GameUtils.clearResources();
	}
	
	
	/**
	 * visibleRows is how many world rows of the purchase grid fit under the status line, HUD bar
	 * and header image, capped at the number of worlds but not below 2; a 120-pixel gap with
	 * 31-pixel rows fits 3, and 5 worlds then give 3. visibleItems is how many menu list rows fit
	 * between the headers and the footer.
	 */
	private final void computeLayout()
	{
		visibleRows = Math.max(2, Math.min(stages.length, (SCREEN_HEIGHT - lineHeight - hudBar.getHeight(0) - tileSet.getHeight(4)) / (tileSet.getHeight(0) + 1)));
		// The menu lists divide the spare height by visibleItems - 1, so this layout has to yield
		// at least two rows.
		visibleItems = (SCREEN_HEIGHT - 27 - headerImages.getHeight(0) - 6 - headerImages.getHeight(8) - (MARGIN << 1)) / rowMarker.getHeight(0);
	}
	
	
	/**
	 * Configures the level's template for id in place and tags it with the id. Id 2 is the marker
	 * copied by placeAffectedTiles, 3–4 are partner sprites, 5–11 are unit kinds spawned by
	 * schedule code + 5, 12–13 are the layer-3 sprites tickEffects animates, and 14–46 are
	 * spawners, one per world and shape.
	 */
	private final void spawnSprite(int id)
	{
		spriteTypes[id] = level.sprites[id];
		spriteTypes[id].typeId = (byte)id;
		switch(id)
		{
		// Ids 0 and 1 share behaviour 1; of them, only template 1 is copied in this class, as the
		// cursor that follows the player.
		case 0:
		case 1:
			spriteTypes[id].behavior = 1;
			break;

		case 2:
			spriteTypes[id].behavior = 2;
			break;

		case 12:
		case 13:
			spriteTypes[id].behavior = 3;
			break;

		case 6:
			spriteTypes[id].behavior = 5;
			// Unit data is {turn side, state, matched world, two immune worlds, capacity}: data[0]
			// = 1 makes free steering try direction - 1 first, data[1] = 0 is walking, hits from
			// spawners of world data[2] add 2 instead of 3 and may strike twice, spawners of
			// worlds data[3] or data[4] skip the unit, and data[5] is the fill capacity, here 30.
			spriteTypes[id].data = new byte[6];
			spriteTypes[id].data[0] = 1;
			spriteTypes[id].data[1] = 0;
			spriteTypes[id].data[2] = 1;
			spriteTypes[id].data[3] = 2;
			spriteTypes[id].data[4] = 3;
			spriteTypes[id].data[5] = 30;
			spriteTypes[id].stats = new int[2];
			// Speeds are in 1/64 pixels per tick and also set the snap window in moveSprites: a
			// unit counts as at a tile's center once it is within one step of it.
			spriteTypes[id].stats[0] = TYPE6_SPEED_X;
			spriteTypes[id].stats[1] = TYPE6_SPEED_Y;
			break;

		// Partner sprites start with zero fill (data[2]) and zeroed stats; spawnUnit copies the
		// unit's turn side and speeds into them, and updateSpawners accumulates coin value in
		// stats[2] and refund value in stats[3].
		case 3:
		case 4:
			spriteTypes[id].behavior = 6;
			spriteTypes[id].data = new byte[3];
			spriteTypes[id].data[0] = 0;
			spriteTypes[id].data[1] = 0;
			spriteTypes[id].data[2] = 0;
			spriteTypes[id].stats = new int[4];
			spriteTypes[id].stats[0] = 0;
			spriteTypes[id].stats[1] = 0;
			spriteTypes[id].stats[2] = 0;
			spriteTypes[id].stats[3] = 0;
			break;

		case 5:
			spriteTypes[id].behavior = 5;
			spriteTypes[id].data = new byte[6];
			spriteTypes[id].data[0] = 1;
			spriteTypes[id].data[1] = 0;
			spriteTypes[id].data[2] = 0;
			spriteTypes[id].data[3] = 2;
			spriteTypes[id].data[4] = 3;
			spriteTypes[id].data[5] = 36;
			spriteTypes[id].stats = new int[2];
			spriteTypes[id].stats[0] = TYPE5_SPEED_X;
			spriteTypes[id].stats[1] = TYPE5_SPEED_Y;
			break;

		case 7:
			spriteTypes[id].behavior = 5;
			spriteTypes[id].data = new byte[6];
			spriteTypes[id].data[0] = 1;
			spriteTypes[id].data[1] = 0;
			spriteTypes[id].data[2] = 2;
			spriteTypes[id].data[3] = 0;
			spriteTypes[id].data[4] = 1;
			spriteTypes[id].data[5] = 48;
			spriteTypes[id].stats = new int[2];
			spriteTypes[id].stats[0] = TYPE7_SPEED_X;
			spriteTypes[id].stats[1] = TYPE7_SPEED_Y;
			break;

		case 8:
			spriteTypes[id].behavior = 5;
			spriteTypes[id].data = new byte[6];
			spriteTypes[id].data[0] = 1;
			spriteTypes[id].data[1] = 0;
			spriteTypes[id].data[2] = 3;
			spriteTypes[id].data[3] = 0;
			spriteTypes[id].data[4] = 1;
			spriteTypes[id].data[5] = 42;
			spriteTypes[id].stats = new int[2];
			spriteTypes[id].stats[0] = TYPE8_SPEED_X;
			spriteTypes[id].stats[1] = TYPE8_SPEED_Y;
			break;

		case 9:
			spriteTypes[id].behavior = 5;
			spriteTypes[id].data = new byte[6];
			spriteTypes[id].data[0] = 1;
			spriteTypes[id].data[1] = 0;
			spriteTypes[id].data[2] = 4;
			spriteTypes[id].data[3] = 3;
			spriteTypes[id].data[4] = 3;
			spriteTypes[id].data[5] = 12;
			spriteTypes[id].stats = new int[2];
			spriteTypes[id].stats[0] = TYPE9_SPEED_X;
			spriteTypes[id].stats[1] = TYPE9_SPEED_Y;
			break;

		case 10:
			spriteTypes[id].behavior = 5;
			spriteTypes[id].data = new byte[6];
			spriteTypes[id].data[0] = 1;
			spriteTypes[id].data[1] = 0;
			spriteTypes[id].data[2] = 5;
			spriteTypes[id].data[3] = 1;
			spriteTypes[id].data[4] = 1;
			spriteTypes[id].data[5] = 10;
			spriteTypes[id].stats = new int[2];
			spriteTypes[id].stats[0] = TYPE10_SPEED_X;
			spriteTypes[id].stats[1] = TYPE10_SPEED_Y;
			break;

		// Type 11 has -1 in all three world bytes, so no spawner world matches either its bonus or
		// its immunity checks; spawnUnit gives it partner template 4, and moveSprites lets it
		// steer instead of its partner.
		case 11:
			spriteTypes[id].behavior = 5;
			spriteTypes[id].data = new byte[6];
			spriteTypes[id].data[0] = 1;
			spriteTypes[id].data[1] = 0;
			spriteTypes[id].data[2] = -1;
			spriteTypes[id].data[3] = -1;
			spriteTypes[id].data[4] = -1;
			spriteTypes[id].data[5] = 10;
			spriteTypes[id].stats = new int[2];
			spriteTypes[id].stats[0] = TYPE11_SPEED_X;
			spriteTypes[id].stats[1] = TYPE11_SPEED_Y;
			break;

		// Ids outside 14–46 keep the level's template apart from typeId. For a spawner, id - 14 is
		// the slot code world * 3 + shape, so id 20 is world 2, shape 0: price 14, value 28 from
		// priceOf and refund 7.
		default:
			if(id < 14 || id > 46)
				break;
			spriteTypes[id].behavior = 4;
			spriteTypes[id].data = new byte[4];
			// data[0] is the number of ticks updateSpawners waits between strikes; data[3] is the
			// slot index, left at -1 here and filled in by placeSlotUnit.
			spriteTypes[id].data[0] = 10;
			spriteTypes[id].data[1] = (byte)((id - 14) / 3);
			spriteTypes[id].data[2] = (byte)((id - 14) % 3);
			spriteTypes[id].data[3] = -1;
			spriteTypes[id].mask = shapeMask(spriteTypes[id].data[2]);
			spriteTypes[id].stats = new int[4];
			// stats[0] is the shot speed, 384 / 64 = 6 pixels per tick in moveTowardTargets; it is
			// doubled for the second strike on a matching unit.
			spriteTypes[id].stats[0] = 384;
			spriteTypes[id].stats[1] = priceTable[spriteTypes[id].data[1]][spriteTypes[id].data[2]];
			spriteTypes[id].stats[2] = priceOf(spriteTypes[id]);
			spriteTypes[id].stats[3] = spriteTypes[id].stats[1] / 2;
			break;
		}
	}
	
	/**
	 * Coin value one strike adds to a unit's partner: twice the table price for shape 0, two and a
	 * half times for shape 1, where the shift truncates so price 15 yields 30 + 7 = 37, and three
	 * times for shape 2. Any other shape falls back to the bare price. drawSellMenu repeats this
	 * formula inline for its value column.
	 */
	private static int priceOf(Sprite sprite)
	{
		short price = priceTable[sprite.data[1]][sprite.data[2]];
		switch(sprite.data[2])
		{
		case 0:
			return price << 1;

		case 1:
			return (price << 1) + (price >> 1);

		case 2:
			return (price << 1) + price;
		}
		return price;
	}
	
	/**
	 * Builds a 5x5 reach mask read row by row, index = row * 5 + col with the spawner at index 12.
	 * Shape 0 covers every cell within two orthogonal steps except the center, shape 1 the eight
	 * surrounding cells, shape 2 the four orthogonal neighbours, and any other shape gives null.
	 * Each call returns a new array.
	 */
	private static byte[] shapeMask(int shape)
	{
		switch(shape)
		{
		case 0:
			byte diamond[] = new byte[25];
			diamond[2] = diamond[6] = diamond[7] = diamond[8] = diamond[10] = diamond[11] = diamond[13] = diamond[14] = diamond[16] = diamond[17] = diamond[18] = diamond[22] = 1;
			return diamond;

		case 1:
			byte ring[] = new byte[25];
			ring[6] = ring[7] = ring[8] = ring[11] = ring[13] = ring[16] = ring[17] = ring[18] = 1;
			return ring;

		case 2:
			byte cross[] = new byte[25];
			cross[7] = cross[11] = cross[13] = cross[17] = 1;
			return cross;
		}
		return null;
	}
	
	
	
	/**
	 * Per-frame driver with a fixed priority: an open dialog takes the whole frame, then the
	 * shared menu, then pause, and only otherwise does handleInput run followed by the simulation
	 * step for the current state. levelFrame advances only on these unpaused frames, so
	 * frame-based animations and the half-speed gate stop while paused.
	 */
	public final void update()
	{
		if(dialog != null)
		{
			// Accept (mask 0x40020) closes the dialog only after 15 frames and once
			// dialog.update() returns true; closing also clears the pause flag.
			if(dialogTimer >= 15 && dialog.update() && GameData.isPressed(262176))
			{
				dialog = null;
				GameUtils.levelPaused = false;
			}
			dialogTimer++;
			return;
		}
		if(GameData.menuItems != null)
		{
			switch(GameData.pollInput())
			{
			// -2 resumes play: the menu was opened by releasing the view layer and the text
			// buffer, so both are rebuilt before the next paint. Results 18 and 19 hand control to
			// other scenes.
			case -2: 
				GameData.releaseMenu();
				setupCamera();
				ensureBuffer();
				break;

			case 18: 
				GameData.releaseMenu();
				GameData.changeScene(2);
				break;

			case 19: 
				GameData.releaseMenu();
				GameData.restartScene(0);
				break;
			}

			GameUtils.levelPaused = false;
			return;
		}
		if(!GameUtils.levelPaused)
		{
			// Key 0x10000 opens the menu and frees the view layer, camera and status buffer; paint
			// checks level.layers.length so nothing is drawn from them until setupCamera and
			// ensureBuffer run on resume.
			if(GameData.isPressed(65536))
			{
				camera = null;
				level.clearLayers();
				buffer = null;
				GameData.loadMenu(false, 1);
				return;
			}
			if(GameData.isPressed(131072))
				GameUtils.levelPaused = true;
			handleInput();
			switch(state)
			{
			// Live play: selection 0 stops the simulation step, 1 runs it on even frames only and
			// 2 on every frame, while cursor animation, reach markers and camera update every
			// frame and advanceTicks applies the same speed rule to the clock.
			case 1:
				switch(selection)
				{
				case 1:
					if(GameUtils.levelFrame % 2 != 0)
						break;
					// slow speed only advances every other frame

				case 2:
					// Order within a tick: scheduled events first, then partners (layer 6) and
					// units (layer 5) move, spawners strike, shots home on their targets and
					// layer-3 sprites animate.
					triggerScripts();
					moveUnits();
					moveSprites();
					updateSpawners();
					moveTowardTargets();
					tickEffects();
					break;
				}
				animateSprites();
				placeAffectedTiles();
				followCamera();
				advanceTicks();
				// Time is up once elapsed * 66 reaches timeLimit; with a limit of 60000, tick 909
				// gives 59994 and tick 910 gives 60060, so the stage ends on tick 910.
				// awardLeftovers then pays off and sends away the units still walking.
				if(elapsed * 66 >= timeLimit)
				{
					state = 15;
					setText(labelsA[7]);
					awardLeftovers();
				}
				break;

			// Wind-down: everything except new spawns and spawner strikes keeps moving until layer
			// 5 is empty. With nothing left to pay out, the wait in state 16 is skipped and the
			// count starts with a step of 0.
			case 15:
				moveUnits();
				moveSprites();
				moveTowardTargets();
				tickEffects();
				if(level.spriteLayers[5].length == 0)
				{
					state = 16;
					if(pendingCoins == 0)
					{
						state = 17;
						pendingStep = 0;
					}
				}
				break;

			// Counts pendingCoins into coins by pendingStep per frame, clamping the last step so
			// exactly pendingCoins is transferred; 1000 pending gives steps of 21 and a final 13
			// on the 48th frame.
			case 17:
				if(pendingCoins < pendingStep)
					pendingStep = pendingCoins;
				pendingCoins -= pendingStep;
				coins += pendingStep;
				break;

			case 18:
				endTimer++;
				break;
			}
			GameUtils.levelFrame++;
			return;
		}
		// While paused only key 0x20000 is read, and it clears the pause again.
		if(GameData.isPressed(131072))
			GameUtils.levelPaused = false;
	}
	
	
	/**
	 * Advances the stage clock. Once every scheduled unit has spawned and none is left on the map,
	 * the rest of the time is skipped in about five steps, with elapsedStep fixed on the first
	 * such tick as max(1, (timeLimit / 66 - elapsed) / 5). With timeLimit 60000 (909 ticks) and
	 * elapsed 400 the step is 101: the clock reaches 905 after five steps and ends the stage on
	 * the sixth. Speed 0 leaves the clock alone in both branches.
	 */
	private final void advanceTicks()
	{
		if(remaining <= 0 && level.spriteLayers[5].length == 0)
			switch(selection)
			{
			case 2:
			case 1:
				if(elapsedStep == 0)
					elapsedStep = Math.max(1, (timeLimit / 66 - elapsed) / 5);
				elapsed += elapsedStep;
				break;
			}
		else
			switch(selection)
			{
			case 2:
				elapsed++;
				break;

			case 1:
				if(GameUtils.levelFrame % 2 == 0)
					elapsed++;
				break;
			}
	}
	
	/**
	 * Passes the slot, stars, total and record flag to the appraisal scene, switches to it (scene
	 * 11) and then saves, after checkRecord has written the new bests into the stores.
	 */
	private final void finishStage()
	{
		AppraiseScreen.configure(saveSlot, starCount, totalScore, newRecord);
		GameData.changeScene(11);
		GameData.saveData();
	}
	
	/**
	 * Called when time runs out. Each unit still walking (state 0) counts against the no-leftover
	 * star through doneCount, adds its partner's refund value to pendingCoins, and switches to
	 * state 3 so moveSprites flies it upward; its partner gets state 4, which moveUnits does not
	 * move. Every stocked slot then refunds half its price per unit of stock, halved before
	 * multiplying: price 15 with 20 in stock gives 7 * 20 = 140.
	 */
	private final void awardLeftovers()
	{
		Sprite units[] = level.spriteLayers[5];
		for(int i = units.length - 1; i >= 0; i--)
			if(units[i].data[1] == 0)
			{
				doneCount++;
				pendingCoins += units[i].partner.stats[3];
				units[i].data[1] = 3;
				units[i].velX = 0;
				units[i].velY = -64;
				units[i].setAnim(5, 0);
				units[i].state = 3;
				units[i].partner.data[1] = 4;
			}

		for(int j = slots.length - 1; j >= 0; j--)
			if(slots[j][0] != -1)
				pendingCoins += priceTable[slots[j][0] / 3][slots[j][0] % 3] / 2 * slots[j][1];

	}
	
	/**
	 * Scores the stage once, when the tally ends. Missing the target gives -1 stars; reaching it
	 * gives 0 plus one star if every spawned unit delivered at full fill (pendingApprovals down to
	 * 0) and one if none was left walking at time-out. The best coins per slot live in int store 1
	 * + saveSlot and the best stars in byte store 4 + saveSlot.
	 */
	private final void checkRecord()
	{
		if(coins >= targetScore)
		{
			starCount = 0;
			if(pendingApprovals <= 0)
				starCount++;
			if(doneCount <= 0)
				starCount++;
		} else
		{
			starCount = -1;
		}
		if(coins >= targetScore)
		{
			newRecord = coins > GameData.getIntStore(1 + saveSlot);
			if(newRecord)
				GameData.setIntStore(1 + saveSlot, coins);
		}
		if(starCount > GameData.getByteStore(4 + saveSlot))
			GameData.setByteStore(4 + saveSlot, starCount);
		// totalScore sums the best-coin records of slots 0 up to the value in byte store 3, adding
		// to the 0 that loadStage set.
		for(int i = 0; i <= GameData.getByteStore(3); i++)
			totalScore += GameData.getIntStore(1 + i);

	}
	
	/**
	 * Dispatches keys by state. The direction masks, as moveCursor uses them, are 0x4010 left,
	 * 0x8040 right, 0x1004 up and 0x2100 down; 0xc050 is left or right, 0x3104 up or down and
	 * 0xf154 any direction, while 262176 (0x40020) accepts. States whose case ends with break also
	 * run handleBack.
	 */
	private final void handleInput()
	{
		switch(state)
		{
		case 0:
			if(GameData.isPressed(262176))
			{
				state = 1;
				showStatus(true);
			}
			return;

		// Key 2 lowers and key 8 raises the simulation speed, clamped to 0–2.
		case 1:
		{
			if(GameData.isPressed(2))
			{
				if(--selection < 0)
					selection = 0;
			} else
			if(GameData.isPressed(8) && ++selection > 2)
				selection = 2;
			boolean moved = false;
			// Cursor keys repeat: a fresh press moves once, and holding the same combination moves
			// every frame after more than five held frames; a new combination or any release
			// restarts the count.
			if((GameData.pressedKeys & 0xf154) != 0)
				moved = moveCursor(GameData.pressedKeys);
			int keys;
			if((keys = GameData.heldKeys & 0xf154) != 0)
			{
				if(lastKeys == keys)
				{
					if(++repeatCount > 5)
						moved = moveCursor(GameData.heldKeys);
				} else
				{
					lastKeys = keys;
					repeatCount = 0;
				}
			}
			if((GameData.releasedKeys & 0xf154) != 0)
				repeatCount = 0;
			// tileType is re-read only after a move; useUnit and the pick-up path in
			// handleUnitInput update it themselves.
			if(moved)
				tileType = level.getTileId(playerCol, playerRow);
			cursor.setPosition(player.pixelX, player.pixelY);
			player.idle = tileType == 0 || tileType >= 8;
			selectedIndex = -1;
			// selectedIndex is the spawner under the cursor, searched from the end of layer 4 so
			// the most recently added one wins.
			Sprite spawners[] = level.spriteLayers[4];
			for(int k = spawners.length - 1; k >= 0; k--)
				if(spawners[k].x / 22 == playerCol && spawners[k].y / 16 == playerRow)
				{
					selectedIndex = k;
					break;
				}

			if(GameData.isPressed(262176))
				handleCursorAction();
			// showStatus rebuilds the line only when its subject changed; when it did, pending
			// number updates are dropped because the new text already holds current values,
			// otherwise refreshStatus applies them.
			if(!showStatus(false))
				refreshStatus();
			else
				pendingRefresh = textChanged = false;
			break;
		}

		case 2:
			if(GameData.isPressed(262176))
			{
				state = 1;
				showStatus(true);
			}
			break;

		// Purchase grid, state 3 over the map and 12 over the menu screen, moved with the same
		// repeat scheme.
		case 3:
		case 12:
		{
			if((GameData.pressedKeys & 0xf154) != 0)
				cycleCellDirection(GameData.pressedKeys);
			int keys;
			if((keys = GameData.heldKeys & 0xf154) != 0)
			{
				if(lastKeys == keys)
				{
					if(++repeatCount > 5)
						cycleCellDirection(GameData.heldKeys);
				} else
				{
					lastKeys = keys;
					repeatCount = 0;
				}
			}
			if((GameData.releasedKeys & 0xf154) != 0)
				repeatCount = 0;
			handleMenuSelect();
			break;
		}

		case 4:
		case 13:
			animTick++;
			handleMenuNav();
			break;

		// Slot chooser: left and right page through slots with repeat, and the action flags are
		// recomputed only when the index moved.
		case 5:
		{
			animTick++;
			boolean changed = false;
			if((GameData.pressedKeys & 0xc050) != 0)
				changed = cycleSlot(GameData.pressedKeys);
			int keys;
			if((keys = GameData.heldKeys & 0xc050) != 0)
			{
				if(lastKeys == keys)
				{
					if(++repeatCount > 5)
						changed = cycleSlot(GameData.heldKeys);
				} else
				{
					lastKeys = keys;
					repeatCount = 0;
				}
			}
			if((GameData.releasedKeys & 0xc050) != 0)
				repeatCount = 0;
			if(changed)
				updateSlotState();
			handleSlotInput();
			break;
		}

		case 6:
		case 11:
			animTick++;
			handleSellInput();
			break;

		// Tool chooser: same repeat scheme over the three tools, recomputing shopFlags after a
		// change.
		case 7:
		{
			animTick++;
			boolean changed = false;
			if((GameData.pressedKeys & 0xc050) != 0)
				changed = cycleShop(GameData.pressedKeys);
			int keys;
			if((keys = GameData.heldKeys & 0xc050) != 0)
			{
				if(lastKeys == keys)
				{
					if(++repeatCount > 5)
						changed = cycleShop(GameData.heldKeys);
				} else
				{
					lastKeys = keys;
					repeatCount = 0;
				}
			}
			if((GameData.releasedKeys & 0xc050) != 0)
				repeatCount = 0;
			if(changed)
				prepareUnitFrame();
			handleUnitInput();
			break;
		}

		// Menu slot list: up and down move through slots, accept opens the chosen slot, and left
		// and right change tab.
		case 8:
		{
			if((GameData.pressedKeys & 0x3104) != 0)
				cycleUnit(GameData.pressedKeys);
			int keys;
			if((keys = GameData.heldKeys & 0x3104) != 0)
			{
				if(lastKeys == keys)
				{
					if(++repeatCount > 5)
						cycleUnit(GameData.heldKeys);
				} else
				{
					lastKeys = keys;
					repeatCount = 0;
				}
			}
			if((GameData.releasedKeys & 0x3104) != 0)
				repeatCount = 0;
			handleShopNav();
			cycleMenu();
			break;
		}

		case 9:
			cycleMenu();
			break;

		case 10:
		{
			if((GameData.pressedKeys & 0x3104) != 0)
				cycleShopIndex(GameData.pressedKeys);
			int keys;
			if((keys = GameData.heldKeys & 0x3104) != 0)
			{
				if(lastKeys == keys)
				{
					if(++repeatCount > 5)
						cycleShopIndex(GameData.heldKeys);
				} else
				{
					lastKeys = keys;
					repeatCount = 0;
				}
			}
			if((GameData.releasedKeys & 0x3104) != 0)
				repeatCount = 0;
			handleShopEntry();
			cycleMenu();
			break;
		}

		case 14:
			animTick++;
			handleShopInput();
			break;

		// Tally wait: accept starts counting with a step that finishes in about 47 frames, at
		// least 1 per frame, so 30 pending gives step 1 over 30 frames.
		case 16:
			if(GameData.isPressed(262176))
			{
				state = 17;
				if(pendingCoins < 47)
					pendingStep = 1;
				else
					pendingStep = pendingCoins / 47;
			}
			return;

		// Accept during the count pays out the rest at once; a further accept after it finishes
		// scores the stage and starts the result reveal.
		case 17:
			if(GameData.isPressed(262176))
				if(pendingCoins != 0)
				{
					coins += pendingCoins;
					pendingCoins = 0;
				} else
				{
					state = 18;
					endTimer = 0;
					checkRecord();
				}
			return;

		// Accept before the reveal ends (endTimer 50) jumps to the full reveal; after that, a
		// passed stage shows the total-score card (state 19) and a failed one goes straight to
		// appraisal.
		case 18:
			if(GameData.isPressed(262176))
				if(endTimer < 50)
					endTimer = 50;
				else
				if(starCount != -1)
					state = 19;
				else
					finishStage();
			return;

		case 19:
			if(GameData.isPressed(262176))
				finishStage();
			return;

		default:
			return;
		}
		// Reached only from the states whose case breaks instead of returning, that is 1 to 14.
		handleBack();
	}
	
	/**
	 * Key 1 switches between the map and the menu screen: from map states 1–7 it reopens the last
	 * menu tab and drops any toast, and from 8–14 it returns to live play with the status line
	 * reset.
	 */
	private final void handleBack()
	{
		if(GameData.isPressed(1))
			if(state >= 1 && state <= 7)
			{
				state = menuState;
				toast = null;
			} else
			{
				state = 1;
				showStatus(true);
			}
	}
	
	/**
	 * Left and right wrap the menu tab through 8, 9 and 10 and switch state to it, so left on 8
	 * gives 10.
	 */
	private final void cycleMenu()
	{
		if(GameData.isPressed(16400))
		{
			if(--menuState < 8)
				menuState = 10;
		} else
		if(GameData.isPressed(32832))
		{
			if(++menuState > 10)
				menuState = 8;
		} else
		{
			return;
		}
		state = menuState;
	}
	
	/**
	 * Moves the cursor one cell by the first matching direction in the order left, right, up,
	 * down, using 1/64-pixel steps of 22 * 64 = 1408 and 16 * 64 = 1024, then recomputes the
	 * column or row from the new pixel position. Moving up stops at row 1, the other directions at
	 * the map edge. Returns true only when the cursor actually moved.
	 */
	private final boolean moveCursor(int keys)
	{
		if((keys & 0x4010) != 0)
		{
			if(playerCol > 0)
			{
				player.moveBy(-1408, 0);
				playerCol = player.x / 22;
				return true;
			}
		}
		else if((keys & 0x8040) != 0)
		{
			if(playerCol < level.mapCols - 1)
			{
				player.moveBy(1408, 0);
				playerCol = player.x / 22;
				return true;
			}
		}
		else if((keys & 0x1004) != 0)
		{
			if(playerRow > 1)
			{
				player.moveBy(0, -1024);
				playerRow = player.y / 16;
				return true;
			}
		}
		else if((keys & 0x2100) != 0 && playerRow < level.mapRows - 1)
		{
			player.moveBy(0, 1024);
			playerRow = player.y / 16;
			return true;
		}
		return false;
	}
	
	/**
	 * Left and right wrap stageIndex over four columns, the three shapes plus 3 for the exit
	 * column; up and down wrap worldIndex over the world rows. Adding the length before % keeps a
	 * step below 0 positive, so column 0 moved left becomes 3.
	 */
	private final void cycleCellDirection(int keys)
	{
		if((keys & 0x4010) != 0)
		{
			stageIndex = (--stageIndex + 4) % 4;
		}
		else if((keys & 0x8040) != 0)
		{
			stageIndex = ++stageIndex % 4;
		}
		else
		{
			if((keys & 0x1004) != 0)
				worldIndex = (--worldIndex + stages.length) % stages.length;
			else if((keys & 0x2100) != 0)
				worldIndex = ++worldIndex % stages.length;
		}
	}
	
	/**
	 * Wraps itemIndex over all slots, empty ones included, and reports whether a horizontal key
	 * was handled so the caller can recompute the action flags.
	 */
	private final boolean cycleSlot(int keys)
	{
		if((keys & 0x4010) != 0)
		{
			itemIndex = (--itemIndex + slots.length) % slots.length;
			return true;
		}
		if((keys & 0x8040) != 0)
		{
			itemIndex = ++itemIndex % slots.length;
			return true;
		}
		return false;
	}
	
	/**
	 * Same wrap over the three tools for the tool chooser.
	 */
	private final boolean cycleShop(int keys)
	{
		if((keys & 0x4010) != 0)
		{
			shopIndex = (--shopIndex + ownedCounts.length) % ownedCounts.length;
			return true;
		}
		if((keys & 0x8040) != 0)
		{
			shopIndex = ++shopIndex % ownedCounts.length;
			return true;
		}
		return false;
	}
	
	/**
	 * Vertical counterpart of cycleSlot for the menu slot list.
	 */
	private final void cycleUnit(int keys)
	{
		if((keys & 0x1004) != 0)
			itemIndex = (--itemIndex + slots.length) % slots.length;
		else if((keys & 0x2100) != 0)
			itemIndex = ++itemIndex % slots.length;
	}
	
	/**
	 * Wraps over the shop items, one per entry in prices.
	 */
	private final void cycleShopIndex(int keys)
	{
		if((keys & 0x1004) != 0)
			shopItemIndex = (--shopItemIndex + prices.length) % prices.length;
		else if((keys & 0x2100) != 0)
			shopItemIndex = ++shopItemIndex % prices.length;
	}
	
	/**
	 * Accept on the map: tiles 2–7 open the slot chooser, tile 0 and tool tiles 8–12 open the tool
	 * chooser, and tiles 1 and 13 do nothing. Changing tile 0 or a tool tile is refused while any
	 * unit or partner overlaps the cursor.
	 */
	private final void handleCursorAction()
	{
		switch(tileType)
		{
		case 1:
		case 13:
			return;

		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			state = 5;
			setText(labelsA[2]);
			// A spawner already on this cell preselects the slot it was placed from.
			if(selectedIndex != -1)
				itemIndex = level.spriteLayers[4][selectedIndex].data[3];
			updateSlotState();
			return;

		default:
			if(isBlocked())
				return;
			switch(tileType)
			{
			case 0:
				state = 7;
				setText(labelsA[6]);
				break;

			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
				state = 7;
				setText(labelsA[6]);
				// Tiles 10, 11 and 12 all map to tool 2, so the chooser opens on the tool already
				// laid there.
				shopIndex = Math.min(tileType - 8, 2);
				break;

			default:
				return;
			}
			prepareUnitFrame();
			return;
		}
	}
	
	/**
	 * True when the cursor sprite collides with any sprite in layer 6 or layer 5.
	 */
	private final boolean isBlocked()
	{
		return TileMap.collidesWithSprites(player, 0, level.spriteLayers[6], 0, true) || TileMap.collidesWithSprites(player, 0, level.spriteLayers[5], 0, true);
	}
	
	// restricts a 5x5 spawner mask to the directions allowed by the tile it is placed on
	private final byte[] maskLayout(byte mask[], int tile)
	{
		// The filter is ANDed into the given array in place and that same array is returned. Tile
		// 3 clears the middle row, tile 4 the middle column, tiles 5 and 6 keep only the top or
		// bottom two rows, and tile 7 keeps the right or left two columns by level.isVisible. Only
		// tiles 2–7 build a filter, the same range handleCursorAction sends to the slot chooser.
		byte filter[] = null;
		switch(tile)
		{
		case 2:
			filter = new byte[] {
				1, 1, 1, 1, 1,
				1, 1, 1, 1, 1,
				1, 1, 0, 1, 1,
				1, 1, 1, 1, 1,
				1, 1, 1, 1, 1
			};
			break;

		case 3:
			filter = new byte[] {
				1, 1, 1, 1, 1,
				1, 1, 1, 1, 1,
				0, 0, 0, 0, 0,
				1, 1, 1, 1, 1,
				1, 1, 1, 1, 1
			};
			break;

		case 4:
			filter = new byte[] {
				1, 1, 0, 1, 1,
				1, 1, 0, 1, 1,
				1, 1, 0, 1, 1,
				1, 1, 0, 1, 1,
				1, 1, 0, 1, 1
			};
			break;

		case 5:
			filter = new byte[] {
				1, 1, 1, 1, 1,
				1, 1, 1, 1, 1,
				0, 0, 0, 0, 0,
				0, 0, 0, 0, 0,
				0, 0, 0, 0, 0
			};
			break;

		case 6:
			filter = new byte[] {
				0, 0, 0, 0, 0,
				0, 0, 0, 0, 0,
				0, 0, 0, 0, 0,
				1, 1, 1, 1, 1,
				1, 1, 1, 1, 1
			};
			break;

		case 7:
			if(level.isVisible(playerCol, playerRow))
			{
				filter = new byte[] {
					0, 0, 0, 1, 1,
					0, 0, 0, 1, 1,
					0, 0, 0, 1, 1,
					0, 0, 0, 1, 1,
					0, 0, 0, 1, 1
				};
				break;
			}
			filter = new byte[] {
				1, 1, 0, 0, 0,
				1, 1, 0, 0, 0,
				1, 1, 0, 0, 0,
				1, 1, 0, 0, 0,
				1, 1, 0, 0, 0
			};
			break;
		}
		for(int i = 0; i < mask.length; i++)
			mask[i] &= filter[i];

		return mask;
	}
	
	/**
	 * Both cursor sprites cycle animation 0 by the shared frame counter, so they stay in step
	 * however long each has existed.
	 */
	private final void animateSprites()
	{
		player.setAnim(0, GameUtils.levelFrame % player.animations[player.anim].length);
		cursor.setAnim(0, GameUtils.levelFrame % cursor.animations[cursor.anim].length);
	}
	
	/**
	 * Rebuilds layer 2 every frame: while the cursor is on a spawner tile (2–7), a marker goes on
	 * each cell the spawner would reach. The mask is the placed spawner's own, or a per-tile
	 * preview when none is there, matching the directions maskLayout leaves open; cells off the
	 * map (tileAt -1) or not path tiles (0, or 8 and up) get no marker.
	 */
	private final void placeAffectedTiles()
	{
		level.clearSprites(2);
		if(tileType >= 2 && tileType <= 7)
		{
			byte mask[] = null;
			if(selectedIndex != -1)
				mask = level.spriteLayers[4][selectedIndex].mask;
			if(mask == null)
				switch(tileType)
				{
				case 2:
					mask = new byte[25];
					mask[7] = 1;
					mask[11] = 1;
					mask[13] = 1;
					mask[17] = 1;
					break;

				case 3:
					mask = new byte[25];
					mask[7] = 1;
					mask[17] = 1;
					break;

				case 4:
					mask = new byte[25];
					mask[11] = 1;
					mask[13] = 1;
					break;

				case 5:
					mask = new byte[25];
					mask[7] = 1;
					break;

				case 6:
					mask = new byte[25];
					mask[17] = 1;
					break;

				case 7:
					mask = new byte[25];
					if(level.isVisible(playerCol, playerRow))
						mask[13] = 1;
					else
						mask[11] = 1;
					break;
				}
			for(int i = 0; i < mask.length; i++)
			{
				int tile;
				// Cell i maps to offset (i % 5 - 2, i / 5 - 2), so i = 7 is the cell straight
				// above and i = 13 the cell to the right.
				if(mask[i] == 1 && ((tile = tileAt(playerCol + (i % 5 - 2), playerRow + (i / 5 - 2))) == 0 || tile >= 8))
				{
					Sprite marker = spriteTypes[2].copy();
					// << binds after +, so the whole pixel sum is converted to 1/64 units.
					marker.setPosition(player.x + (i % 5 - 2) * 22 << 6, player.y + (i / 5 - 2) * 16 << 6);
					marker.setAnim(0, GameUtils.levelFrame % marker.animations[marker.anim].length);
					level.addSprite(2, marker);
				}
			}

		}
	}
	
	// schedule entries: below 10 spawns a unit, 10..19 grants a unit, 20 and above opens a tutorial text
	private final void triggerScripts()
	{
		// Fires every entry whose time has come, in array order, and leaves scheduleIndex at the
		// first future one so each entry runs once; an entry with an earlier time placed after a
		// later one waits until elapsed passes the later time.
		for(int index = scheduleIndex; index < schedule.length; index++)
		{
			if(schedule[index][0] > elapsed)
				return;
			scheduleIndex = index + 1;
			if(schedule[index][1] >= 20)
				showDialog(schedule[index][1] - 20);
			else
			if(schedule[index][1] >= 10)
			{
				startTutorial(schedule[index][1] - 10);
				// If the status line is showing this tool's counts, it is flagged so refreshStatus
				// picks up the new numbers.
				if(infoMode == 2 && lastInfoKey == schedule[index][1] - 10)
					pendingRefresh = true;
			} else
			{
				spawnUnit(schedule[index][1]);
				// remaining counts units still to spawn; advanceTicks starts fast-forwarding once
				// it and layer 5 both reach zero.
				remaining--;
			}
		}

	}
	
	/**
	 * Creates a unit of template code + 5 on layer 5, 16 pixels above the type-13 sprite and
	 * heading down (direction 0), plus a partner on layer 6 that copies its turn side and speeds.
	 * The two are linked both ways; for type 11 the partner is template 4 placed 8 pixels above,
	 * otherwise template 3 placed 8 pixels below. cooldown 20 makes tickEffects animate the spawn
	 * sprite and blinkTimer 20 flashes the HUD icon.
	 */
	private final void spawnUnit(int i)
	{
		goal.cooldown = 20;
		blinkTimer = 20;
		i += 5;
		Sprite sprite = spriteTypes[i].copy();
		sprite.data[0] = 1;
		sprite.direction = 0;
		sprite.setPosition(goal.pixelX, (goal.y - 16) << 6);
		level.addSprite(5, sprite);
		Sprite sprite1 = spriteTypes[i != 11 ? 3 : 4].copy();
		sprite1.data[0] = sprite.data[0];
		sprite1.stats[0] = sprite.stats[0];
		sprite1.stats[1] = sprite.stats[1];
		sprite1.direction = sprite.direction;
		sprite1.setPosition(sprite.pixelX, (sprite.y + (i == 11 ? -8 : 8)) << 6);
		level.addSprite(6, sprite1);
		sprite.partner = sprite1;
		sprite1.partner = sprite;
	}
	
	/**
	 * Grants one of tool id: stock and use count both rise, the tool flashes in the HUD corner for
	 * 20 painted frames and a toast announces it. id must be 0–2, the length of both count arrays.
	 */
	private final void startTutorial(int id)
	{
		flashTimer = 20;
		flashSlot = id;
		ownedCounts[id]++;
		useCounts[id]++;
		showToast(labelsB[9]);
	}
	
	/**
	 * Opens a text box over the map sized to 90% of the view's width and two thirds of its height,
	 * showing tutorial line expId; update runs nothing else until it is dismissed.
	 */
	private final void showDialog(int expId)
	{
		dialogTimer = 0;
		GameUtils.setFontSize(8);
		dialog = new TextBox(0, (camera.viewWidth * 9) / 10, (camera.viewHeight * 2) / 3, -10864376, -4350870, 14601636, 2);
		dialog.setText(tutorialTexts[expId]);
	}
	
	/**
	 * Moves the layer-6 partner sprites, iterating from the end so removals do not skip entries.
	 * Only states 0 (walking) and 2 (delivered or passed) move here; state 1 waits on its delivery
	 * cell and state 4 is frozen. Type-3 partners and any partner whose unit is gone steer
	 * themselves at tile centers, while type-4 partners copy their unit's heading.
	 */
	private final void moveUnits()
	{
		Sprite units[] = level.spriteLayers[6];
		for(int i = units.length - 1; i >= 0; i--)
			switch(units[i].data[1])
			{
			case 0:
			case 2:
			{
				// A type-3 partner shows its fill: setDirection(2) once the fill equals the unit's
				// capacity, setDirection(1) while it is above zero.
				if(units[i].typeId == 3)
				{
					if(units[i].data[2] == units[i].partner.data[5])
						units[i].setDirection(2);
					else
					if(units[i].data[2] > 0)
						units[i].setDirection(1);
				}
				boolean bounce = false;
				int col = units[i].x / 22;
				int row = units[i].y / 16;
				int tile;
				// Off the map: keep drifting until the sprite leaves the map's bounds, then remove
				// it and clear the unit's link back so the unit starts steering itself.
				if((tile = tileAt(col, row)) == -1)
				{
					if(isOffscreen(units[i]))
					{
						if(level.spriteLayers[6][i].partner != null)
							level.spriteLayers[6][i].partner.partner = null;
						level.removeSprite(6, i);
					} else
					{
						level.moveSprite(units[i], -1, false);
					}
					break;
				}
				// On tile 9 the frame ends with a reverse move at half speed, so the sprite covers
				// only half its usual distance; 64 forward followed by -32 leaves 32.
				if(tile == 9)
					bounce = true;
				// dx and dy are the offset from the cell center (11, 8) in 1/64 pixels, compared
				// against one step of speed to decide whether the center was reached this frame.
				int dx = units[i].x % 22 - 11 << 6;
				int dy = units[i].y % 16 - 8 << 6;
// Keep going straight if this cell's center was already handled (lastCol, lastRow) or the sprite
// has not just reached or passed the center along its heading; heading down (0) at speed 64, dy
// must lie between 0 and 64 to count. Otherwise the sprite snaps to the center and picks its next
// heading.
turn:
				if(units[i].lastCol == col && units[i].lastRow == row || (units[i].direction != 2 || dy > 0 || Math.abs(dy) > units[i].stats[1]) && (units[i].direction != 0 || dy < 0 || Math.abs(dy) > units[i].stats[1]) && (units[i].direction != 3 || dx > 0 || Math.abs(dx) > units[i].stats[0]) && (units[i].direction != 1 || dx < 0 || Math.abs(dx) > units[i].stats[0]))
				{
					setRotation(units[i], units[i].direction);
					level.moveSprite(units[i], -1, false);
					units[i].setAnim(units[i].anim, units[i].direction);
				} else
				{
					units[i].lastCol = (byte)col;
					units[i].lastRow = (byte)row;
					units[i].setPosition(units[i].x / 22 * 22 + 11 << 6, units[i].y / 16 * 16 + 8 << 6);
					// On a tile-13 cell a walking pair with some fill stops to deliver (state 1,
					// and the type-12 sprite starts animation 1); an empty pair is marked passed
					// (state 2) and walks on. The pair whose unit is type 11 ignores these cells.
					if(units[i].data[1] == 0 && tile == 13 && units[i].partner.typeId != 11)
					{
						if(units[i].data[2] != 0)
						{
							units[i].data[1] = 1;
							units[i].partner.data[1] = 1;
							units[i].partner.setAnim(4, 0);
							helperSprite.setAnim(1, 0);
							break;
						}
						units[i].data[1] = 2;
						units[i].partner.data[1] = 2;
					}
					if(units[i].typeId == 3 || units[i].partner == null)
					{
						// Tiles 10, 11 or 15, and 12 force a heading of up, down, and right or
						// left by isVisible, provided the move succeeds; a moveSprite result of 0
						// is taken as the move having gone through.
						if(tile >= 10 && tile <= 12 || tile == 15)
						{
							int turnDir = 0;
							switch(tile)
							{
							case 10:
								turnDir = 2;
								break;

							case 11:
							case 15:
								turnDir = 0;
								break;

							case 12:
								turnDir = level.isVisible(col, row) ? 1 : 3;
								break;
							}
							setRotation(units[i], turnDir);
							if(level.moveSprite(units[i], -1, false) == 0)
							{
								// Turn frames use animation directions 4–7: a turn to (d + 1) % 4
								// uses d + 4 and a turn to (d + 3) % 4 uses (d + 3) % 4 + 4, so
								// heading 0 turning to 1 shows 4 and turning to 3 shows 7; other
								// changes use the plain new heading.
								if((units[i].direction + 1) % 4 == turnDir)
									units[i].setAnim(units[i].anim, units[i].direction + 4);
								else
								if((units[i].direction + 3) % 4 == turnDir)
									units[i].setAnim(units[i].anim, (units[i].direction + 3) % 4 + 4);
								else
									units[i].setAnim(units[i].anim, turnDir);
								units[i].direction = (byte)turnDir;
								break;
							}
						}
						byte newDir;
						int stepDir;
						// Free steering tries headings in a fixed order until one moves: with
						// data[0] = 1, which spawnUnit sets on every unit, it starts at d - 1 and
						// steps +1, so heading 0 tries 3, 0, 1 and then 2; data[0] = 0 starts at d
						// + 1 and steps -1. The loop ends only on a successful move.
						if(units[i].data[0] == 0)
						{
							newDir = (byte)((units[i].direction + 1) % 4);
							stepDir = 3;
						} else
						{
							newDir = (byte)((units[i].direction + 3) % 4);
							stepDir = 1;
						}
						while(true)
						{
							setRotation(units[i], newDir);
							if(level.moveSprite(units[i], -1, false) == 0)
							{
								if((units[i].direction + 1) % 4 == newDir)
									units[i].setAnim(units[i].anim, units[i].direction + 4);
								else
								if((units[i].direction + 3) % 4 == newDir)
									units[i].setAnim(units[i].anim, (units[i].direction + 3) % 4 + 4);
								else
									units[i].setAnim(units[i].anim, newDir);
								units[i].direction = newDir;
								break turn;
							}
							newDir = (byte)((newDir + stepDir) % 4);
						}
					}
					// Followers take their leader's heading; the layer-6 leaders have already
					// moved this tick, while a type-11 unit's heading is the one it chose on the
					// previous tick.
					byte follow = units[i].partner.direction;
					setRotation(units[i], follow);
					level.moveSprite(units[i], -1, false);
					if((units[i].direction + 1) % 4 == follow)
						units[i].setAnim(units[i].anim, units[i].direction + 4);
					else
					if((units[i].direction + 3) % 4 == follow)
						units[i].setAnim(units[i].anim, (units[i].direction + 3) % 4 + 4);
					else
						units[i].setAnim(units[i].anim, follow);
					units[i].direction = follow;
				}
				if(bounce)
				{
					units[i].velX = -units[i].velX >> 1;
					units[i].velY = -units[i].velY >> 1;
					level.moveSprite(units[i], -1, false);
				}
				break;
			}
			}

	}
	
	/**
	 * Moves the layer-5 units with the same center-snapping rules as moveUnits, but here type-11
	 * units and units without a partner steer while the rest copy their partner's heading, facing
	 * is set with setDirection instead of turn frames, and syncCell follows each move. It also
	 * runs the two states moveUnits leaves alone: 1, the delivery animation, and 3, flying away.
	 */
	private final void moveSprites()
	{
		Sprite units[] = level.spriteLayers[5];
		for(int i = units.length - 1; i >= 0; i--)
			switch(units[i].data[1])
			{
			case 0:
			case 2:
			{
				boolean bounce = false;
				int col = units[i].x / 22;
				int row = units[i].y / 16;
				int tile;
				if((tile = tileAt(col, row)) == -1)
				{
					if(isOffscreen(units[i]))
					{
						if(level.spriteLayers[5][i].partner != null)
							level.spriteLayers[5][i].partner.partner = null;
						level.removeSprite(5, i);
					} else
					{
						level.moveSprite(units[i], -1, false);
						units[i].syncCell();
					}
					break;
				}
				if(tile == 9)
					bounce = true;
				int dx = units[i].x % 22 - 11 << 6;
				int dy = units[i].y % 16 - 8 << 6;
turn:
				if(units[i].lastCol == col && units[i].lastRow == row || (units[i].direction != 2 || dy > 0 || Math.abs(dy) > units[i].stats[1]) && (units[i].direction != 0 || dy < 0 || Math.abs(dy) > units[i].stats[1]) && (units[i].direction != 3 || dx > 0 || Math.abs(dx) > units[i].stats[0]) && (units[i].direction != 1 || dx < 0 || Math.abs(dx) > units[i].stats[0]))
				{
					setRotation(units[i], units[i].direction);
					level.moveSprite(units[i], -1, false);
				} else
				{
					units[i].lastCol = (byte)col;
					units[i].lastRow = (byte)row;
					units[i].setPosition(units[i].x / 22 * 22 + 11 << 6, units[i].y / 16 * 16 + 8 << 6);
					if(units[i].typeId == 11 || units[i].partner == null)
					{
						if(tile >= 10 && tile <= 12 || tile == 15)
						{
							int turnDir = 0;
							switch(tile)
							{
							case 10:
								turnDir = 2;
								break;

							case 11:
							case 15:
								turnDir = 0;
								break;

							case 12:
								turnDir = level.isVisible(col, row) ? 1 : 3;
								break;
							}
							setRotation(units[i], turnDir);
							if(level.moveSprite(units[i], -1, false) == 0)
							{
								units[i].direction = (byte)turnDir;
								units[i].setDirection(units[i].direction);
								units[i].syncCell();
								break;
							}
						}
						int stepDir;
						if(units[i].data[0] == 0)
						{
							units[i].direction = (byte)((units[i].direction + 1) % 4);
							stepDir = 3;
						} else
						{
							units[i].direction = (byte)((units[i].direction + 3) % 4);
							stepDir = 1;
						}
						while(true)
						{
							setRotation(units[i], units[i].direction);
							if(level.moveSprite(units[i], -1, false) == 0)
							{
								units[i].setDirection(units[i].direction);
								break turn;
							}
							units[i].direction = (byte)((units[i].direction + stepDir) % 4);
						}
					}
					units[i].direction = units[i].partner.direction;
					setRotation(units[i], units[i].direction);
					level.moveSprite(units[i], -1, false);
					units[i].setDirection(units[i].direction);
				}
				units[i].syncCell();
				if(bounce)
				{
					units[i].velX = -units[i].velX >> 1;
					units[i].velY = -units[i].velY >> 1;
					level.moveSprite(units[i], -1, false);
				}
				break;
			}

			// When the delivery animation ends, the partner's stored value is paid into coins and
			// a delivery at full fill lowers pendingApprovals. Decrementing lastCol makes the
			// current cell count as new, so the pair re-runs the center steering on this cell, and
			// state 2 keeps it from delivering again.
			case 1:
				if(units[i].advance())
				{
					units[i].data[1] = 2;
					units[i].setAnim(units[i].direction, 0);
					units[i].partner.data[1] = 2;
					coins += units[i].partner.stats[2];
					if(units[i].partner.data[2] >= units[i].data[5])
					{
						pendingApprovals--;
					}
					units[i].lastCol--;
					units[i].partner.lastCol--;
				}
				break;

			// Flying away: each frame adds 64 (one pixel per tick) of upward speed until the unit
			// leaves the map, so starting from -64 it moves 2, 3, 4 pixels per tick and so on.
			case 3:
				units[i].velY -= 64;
				units[i].step();
				units[i].syncCell();
				if(isOffscreen(units[i]))
					level.removeSprite(5, i);
				break;
			}

	}
	
	/**
	 * Sets velocity for a heading from the sprite's speeds: 0 is down (+y), 1 right (+x), 2 up and
	 * 3 left. Other values leave velocity as it was.
	 */
	private static void setRotation(Sprite sprite, int direction)
	{
		switch(direction)
		{
		case 0:
			sprite.velX = 0;
			sprite.velY = sprite.stats[1];
			break;

		case 1:
			sprite.velX = sprite.stats[0];
			sprite.velY = 0;
			break;

		case 2:
			sprite.velX = 0;
			sprite.velY = -sprite.stats[1];
			break;

		case 3:
			sprite.velX = -sprite.stats[0];
			sprite.velY = 0;
			break;
		}
	}
	
	/**
	 * Runs every placed spawner, from the end of layer 4 so entries can be removed. A spawner
	 * whose cooldown has reached data[0] scans its mask cells in index order and strikes the first
	 * eligible unit found in a cell; one strike resets its cooldown to 0. Each strike uses one
	 * unit of the slot's stock, raises the partner's fill and stored values, counts toward
	 * unlocking the world's next shape, and may end the spawner when stock runs short.
	 */
	private final void updateSpawners()
	{
		Sprite spawners[] = level.spriteLayers[4];
		Sprite units[] = level.spriteLayers[5];
		for(int i = spawners.length - 1; i >= 0; i--)
		{
			boolean remove = false;
			if(spawners[i].cooldown >= spawners[i].data[0])
			{
				for(int j = 0; j < spawners[i].mask.length; j++)
				{
					if(spawners[i].mask[j] != 1)
						continue;
					boolean hit = false;
					int k = units.length - 1;
					while(k >= 0)
					{
						// A unit is skipped when it is not walking, not in this cell, already
						// full, or immune because its data[3] or data[4] equals the spawner's
						// world.
						if(units[k].data[1] != 0 || units[k].x / 22 != spawners[i].x / 22 + (j % 5 - 2) || units[k].y / 16 != spawners[i].y / 16 + (j / 5 - 2) || units[k].partner.data[2] >= units[k].data[5] || units[k].data[3] == spawners[i].data[1] || units[k].data[4] == spawners[i].data[1])
						{
							k--;
							continue;
						}
						// The status line shows the selected spawner's slot stock, so a strike by
						// any spawner of the same slot marks it for refresh.
						if(selectedIndex != -1 && spawners[selectedIndex].data[3] == spawners[i].data[3])
							textChanged = true;
						hit = true;
						slots[spawners[i].data[3]][1]--;
						// A shot is added only if the target overlaps the camera's visible area or
						// this strike leaves the stock below the number of spawners placed from
						// the slot.
						if(slots[spawners[i].data[3]][1] < slots[spawners[i].data[3]][2] || units[k].x + units[k].offsetX < camera.scrollX + camera.visibleWidth && units[k].x + units[k].offsetX + units[k].width() > camera.scrollX && units[k].y + units[k].offsetY < camera.scrollY + camera.visibleHeight && units[k].y + units[k].offsetY + units[k].height() > camera.scrollY)
						{
							Sprite shot = spawners[i].copy();
							shot.state = 3;
							shot.setPosition(spawners[i].pixelX, spawners[i].pixelY);
							shot.partner = units[k].partner;
							level.addSprite(0, shot);
						}
						// Fill rises by 2 for a unit whose data[2] matches the spawner's world and
						// by 3 otherwise, capped at capacity, so a capacity-30 unit at 29 ends at
						// 30.
						if(units[k].data[2] == spawners[i].data[1])
							units[k].partner.data[2] += 2;
						else
							units[k].partner.data[2] += 3;
						if(units[k].partner.data[2] > units[k].data[5])
							units[k].partner.data[2] = units[k].data[5];
						units[k].partner.stats[2] += spawners[i].stats[2];
						units[k].partner.stats[3] += spawners[i].stats[3];
						// Each world/shape counter unlocks the next shape when it reaches exactly
						// 50: shape 0 opens shape 1 and shape 1 opens shape 2, while shape 2 opens
						// nothing. An unlock switches to state 2 with the grid cursor on the new
						// cell.
						if(++counters[spawners[i].data[1]][spawners[i].data[2]] == 50 && spawners[i].data[2] != 2)
						{
							for(int l = 0; l < stages.length; l++)
							{
								if(stages[l][0] != spawners[i].data[1])
									continue;
								if(stages[l][spawners[i].data[2] + 2] == 0)
								{
									stages[l][spawners[i].data[2] + 2] = 1;
									worldIndex = l;
									stageIndex = spawners[i].data[2] + 1;
									state = 2;
									showToast(labelsB[8]);
								}
								break;
							}

						}
						// Stock at zero empties the slot; stock below the number of placed
						// spawners removes this spawner, since each placed spawner reserves one
						// unit. Otherwise a matching-world unit that is still not full takes a
						// second strike, with a double-speed shot, adding 2 more fill.
						if(slots[spawners[i].data[3]][1] <= 0)
						{
							slots[spawners[i].data[3]] = (new int[] {
								-1, 0, 0
							});
							remove = true;
						} else
						if(slots[spawners[i].data[3]][1] < slots[spawners[i].data[3]][2])
							remove = true;
						else
						if(units[k].partner.data[2] < units[k].data[5] && units[k].data[2] == spawners[i].data[1])
						{
							slots[spawners[i].data[3]][1]--;
							if(slots[spawners[i].data[3]][1] < slots[spawners[i].data[3]][2] || units[k].x + units[k].offsetX < camera.scrollX + camera.visibleWidth && units[k].x + units[k].offsetX + units[k].width() > camera.scrollX && units[k].y + units[k].offsetY < camera.scrollY + camera.visibleHeight && units[k].y + units[k].offsetY + units[k].height() > camera.scrollY)
							{
								Sprite shot = spawners[i].copy();
								shot.state = 3;
								shot.setPosition(spawners[i].pixelX, spawners[i].pixelY);
								shot.partner = units[k].partner;
								shot.stats[0] <<= 1;
								level.addSprite(0, shot);
							}
							units[k].partner.data[2] += 2;
							if(units[k].partner.data[2] > units[k].data[5])
								units[k].partner.data[2] = units[k].data[5];
							units[k].partner.stats[2] += spawners[i].stats[2];
							units[k].partner.stats[3] += spawners[i].stats[3];
							if(++counters[spawners[i].data[1]][spawners[i].data[2]] == 50 && spawners[i].data[2] != 2)
							{
								for(int l = 0; l < stages.length; l++)
								{
									if(stages[l][0] != spawners[i].data[1])
										continue;
									if(stages[l][spawners[i].data[2] + 2] == 0)
									{
										stages[l][spawners[i].data[2] + 2] = 1;
										worldIndex = l;
										stageIndex = spawners[i].data[2] + 1;
										state = 2;
										showToast(labelsB[8]);
									}
									break;
								}

							}
							if(slots[spawners[i].data[3]][1] <= 0)
							{
								slots[spawners[i].data[3]] = (new int[] {
									-1, 0, 0
								});
								remove = true;
							} else
							if(slots[spawners[i].data[3]][1] < slots[spawners[i].data[3]][2])
								remove = true;
						}
						break;
					}
					if(hit)
					{
						spawners[i].cooldown = 0;
						break;
					}
				}

				// Removal keeps selectedIndex on the same sprite: it clears when the selected
				// spawner goes and drops by one when an earlier entry goes. continue skips the
				// cooldown increment for the removed entry.
				if(remove)
				{
					if(i == selectedIndex)
						selectedIndex = -1;
					else
					if(i < selectedIndex)
						selectedIndex--;
					usedCount--;
					slots[spawners[i].data[3]][2]--;
					level.removeSprite(4, i);
					continue;
				}
			}
			spawners[i].cooldown++;
		}

	}
	
	/**
	 * Moves each shot in layer 0 toward the partner sprite it was aimed at, re-aiming every tick,
	 * and removes it when its whole-pixel position equals the target's. Trig results are scaled
	 * down by 64 here as in drawHud, so a speed of 384 becomes 6 times the cosine and sine of the
	 * angle, up to 384 or 6 pixels per tick.
	 */
	private final void moveTowardTargets()
	{
		Sprite shots[] = level.spriteLayers[0];
		for(int i = shots.length - 1; i >= 0; i--)
		{
			int j = shots[i].partner.x - shots[i].x;
			int k = shots[i].partner.y - shots[i].y;
			if(j != 0)
			{
				int angle = Trig.atan2(k, j);
				shots[i].velX = Trig.cos(angle) * (shots[i].stats[0] >> 6);
				shots[i].velY = Trig.sin(angle) * (shots[i].stats[0] >> 6);
			} else
			{
				// In the target's column the shot moves straight up or down at full speed, and
				// stops once level with it.
				shots[i].velX = 0;
				if(shots[i].y > shots[i].partner.y)
					shots[i].velY = -shots[i].stats[0];
				else
				if(shots[i].y < shots[i].partner.y)
					shots[i].velY = shots[i].stats[0];
				else
					shots[i].velY = 0;
			}
			// If the next step would cross the target's x, or its y when already in its column,
			// velocity is set to the exact remaining distance so the shot lands on the target
			// instead of passing it.
			if(shots[i].x != shots[i].partner.x)
			{
				if(shots[i].pixelX <= shots[i].partner.x << 6 && shots[i].pixelX + shots[i].velX >= shots[i].partner.x << 6 || shots[i].pixelX >= shots[i].partner.x << 6 && shots[i].pixelX + shots[i].velX <= shots[i].partner.x << 6)
				{
					shots[i].velX = shots[i].partner.x - shots[i].x << 6;
					shots[i].velY = shots[i].partner.y - shots[i].y << 6;
				}
			} else
			if(shots[i].pixelY <= shots[i].partner.y << 6 && shots[i].pixelY + shots[i].velY >= shots[i].partner.y << 6 || shots[i].pixelY >= shots[i].partner.y << 6 && shots[i].pixelY + shots[i].velY <= shots[i].partner.y << 6)
			{
				shots[i].velX = shots[i].partner.x - shots[i].x << 6;
				shots[i].velY = shots[i].partner.y - shots[i].y << 6;
			}
			shots[i].step();
			if(shots[i].x == shots[i].partner.x && shots[i].y == shots[i].partner.y)
				level.removeSprite(0, i);
		}

	}
	
	/**
	 * The type-12 sprite plays animation 1 through once, as started by a delivery, then returns to
	 * animation 0. The type-13 spawn sprite animates while the cooldown set by spawnUnit is
	 * positive and is reset afterwards, its cooldown dropping by one every tick.
	 */
	private final void tickEffects()
	{
		Sprite effects[] = level.spriteLayers[3];
		for(int i = effects.length - 1; i >= 0; i--)
			switch(effects[i].typeId)
			{
			case 12:
				if(effects[i].anim == 1 && effects[i].advance())
					effects[i].setAnim(0, 0);
				break;

			case 13:
				if(effects[i].cooldown > 0)
					effects[i].advance();
				else
					effects[i].resetAnim();
				effects[i].cooldown--;
				break;
			}

	}
	
	/**
	 * Eases the view toward the cursor by a third of the distance each tick. When that third is
	 * within a quarter tile, the view snaps to the cursor if it is within a quarter tile too, or
	 * else moves a quarter tile toward it: with a tile width of 22 and the cursor 12 pixels right,
	 * the third is 4, so the center moves 22 >> 2 = 5 pixels, while at 40 pixels the third, 13, is
	 * used directly.
	 */
	private final void followCamera()
	{
		int i = (player.x - camera.getCenterX()) / 3;
		int j = (player.y - camera.getCenterY()) / 3;
		if(Math.abs(i) <= level.tileWidth >> 2)
		{
			if(Math.abs(player.x - camera.getCenterX()) <= level.tileWidth >> 2)
				i = player.x;
			else
				i = camera.getCenterX() + (((i <= 0) ? -level.tileWidth : level.tileWidth) >> 2);
		}
		else
		{
			i += camera.getCenterX();
		}
		if(Math.abs(j) <= level.tileHeight >> 2)
		{
			if(Math.abs(player.y - camera.getCenterY()) <= level.tileHeight >> 2)
				j = player.y;
			else
				j = camera.getCenterY() + (((j <= 0) ? -level.tileHeight : level.tileHeight) >> 2);
		}
		else
		{
			j += camera.getCenterY();
		}
		camera.centerOn(i, j);
	}
	
	/**
	 * -1 stands for any cell outside the map; the movers use it to spot sprites leaving the edge
	 * and placeAffectedTiles to skip markers.
	 */
	private final int tileAt(int col, int row)
	{
		if(col < 0 || col >= level.mapCols || row < 0 || row >= level.mapRows)
			return -1;
		else
			return level.getTileId(col, row);
	}
	
	/**
	 * True once the sprite's box lies wholly outside the map's pixel area; it tests the map, not
	 * the camera view.
	 */
	private final boolean isOffscreen(Sprite sprite)
	{
		return sprite.x + sprite.offsetX + sprite.width() < 0 || sprite.x + sprite.offsetX > level.mapPixelWidth || sprite.y + sprite.offsetY + sprite.height() < 0 || sprite.y + sprite.offsetY > level.mapPixelHeight;
	}
	
	/**
	 * Accept on the purchase grid: the exit column (3) returns to the slot chooser or the slot
	 * list; a locked shape shows labelsB[3]; a shape whose 20-unit batch costs more than the coins
	 * on hand shows labelsB[0]; otherwise the batch buttons open. World 0, shape 1 costs 15, so at
	 * least 300 coins are needed.
	 */
	private final void handleMenuSelect()
	{
		if(GameData.isPressed(262176))
		{
			if(stageIndex == 3)
			{
				if(state == 3)
				{
					state = 5;
					setText(labelsA[2]);
					updateSlotState();
				} else
				{
					state = 8;
				}
				return;
			}
			if(stages[worldIndex][stageIndex + 1] == 0)
			{
				showToast(labelsB[3]);
				return;
			}
			if(coins < priceTable[stages[worldIndex][0]][stageIndex] * 20)
			{
				showToast(labelsB[0]);
				return;
			}
			if(state == 3)
			{
				state = 4;
				setText(labelsA[4]);
			} else
			{
				state = 13;
			}
			prepareMenuFrame();
		}
	}
	
	/**
	 * menuFrame[1..3] enable the 20, 50 and 100 batches by what the coins cover, while entries 0
	 * and 4 stay 1. At price 14 with 900 coins, 280 and 700 are affordable but 1400 is not, so
	 * only menuFrame[3] is cleared.
	 */
	private final void prepareMenuFrame()
	{
		animTick = 0;
		menuFrame = (new byte[] {
			1, 1, 1, 1, 1
		});
		short price = priceTable[stages[worldIndex][0]][stageIndex];
		if(coins < price * 20)
			menuFrame[3] = menuFrame[1] = menuFrame[2] = 0;
		else
		if(coins < price * 50)
			menuFrame[3] = menuFrame[2] = 0;
		else
		if(coins < price * 100)
			menuFrame[3] = 0;
	}
	
	/**
	 * Left, accept and right buy 20, 50 or 100 when enabled and otherwise toast the shortage; down
	 * backs out to the grid, restoring the grid's status text when on the map.
	 */
	private final void handleMenuNav()
	{
		if(GameData.isPressed(16400))
		{
			if(menuFrame[1] == 1)
				buyItem(20);
			else
				showToast(labelsB[0]);
		} else
		if(GameData.isPressed(262176))
		{
			if(menuFrame[2] == 1)
				buyItem(50);
			else
				showToast(labelsB[0]);
		} else
		if(GameData.isPressed(32832))
		{
			if(menuFrame[3] == 1)
				buyItem(100);
			else
				showToast(labelsB[0]);
		} else
		if(GameData.isPressed(8448))
			if(state == 4)
			{
				state = 3;
				setText(labelsA[3]);
			} else
			{
				state = 12;
			}
	}
	
	/**
	 * Charges price * quantity and adds the stock to the slot already holding this world and shape
	 * (code world * 3 + shape) if there is one. Otherwise the selected slot, which the grid is
	 * only opened for while it is empty, becomes {code, quantity, 0}. Only this second path shows
	 * the cost toast. On the map the slot chooser reopens; from the menu, the slot list.
	 */
	private final void buyItem(int quantity)
	{
		int i = priceTable[stages[worldIndex][0]][stageIndex] * quantity;
		coins -= i;
		int j = stages[worldIndex][0] * 3 + stageIndex;
		for(int k = 0; k < slots.length; k++)
			if(slots[k][0] == j)
			{
				slots[k][1] += quantity;
				if(state == 4)
				{
					state = 5;
					setText(labelsA[2]);
					updateSlotState();
				} else
				{
					state = 8;
				}
				return;
			}

		slots[itemIndex] = (new int[] {
			j, quantity, 0
		});
		if(state == 4)
		{
			state = 5;
			setText(labelsA[2]);
			updateSlotState();
		} else
		{
			state = 8;
		}
		showToast(labelsB[2] + i);
	}
	
	/**
	 * Chooses the slot chooser's action button: 0 hides it for an empty slot, 6 means the spawner
	 * under the cursor already uses this slot, 5 means a spawner can be placed, and 1 means
	 * placing is blocked by the spawner cap or by having no spare stock (stock 3 with 3 placed
	 * leaves none). drawUnitMenu reads bit 4 for the enabled look and bit 1 for the place label.
	 * The cap is checked only with no spawner under the cursor, since a swap frees one first.
	 */
	private final void updateSlotState()
	{
		animTick = 0;
		if(slots[itemIndex][0] == -1)
			actionFlags = 0;
		else
		if(selectedIndex == -1)
		{
			if(usedCount >= maxUnits || slots[itemIndex][1] <= slots[itemIndex][2])
				actionFlags = 1;
			else
				actionFlags = 5;
		} else
		if(level.spriteLayers[4][selectedIndex].data[3] == itemIndex)
			actionFlags = 6;
		else
		if(slots[itemIndex][1] <= slots[itemIndex][2])
			actionFlags = 1;
		else
			actionFlags = 5;
	}
	
	/**
	 * Up opens the purchase grid for an empty slot or the restock screen for a stocked one. Accept
	 * fills an empty slot the same way, places a spawner, removes the one under the cursor if it
	 * uses this slot, or swaps it for one from this slot. Down, which shares mask 0x42120 with the
	 * already handled accept, returns to play.
	 */
	private final void handleSlotInput()
	{
		if(GameData.isPressed(4100))
		{
			if(slots[itemIndex][0] == -1)
			{
				state = 3;
				setText(labelsA[3]);
				stageIndex = 0;
			} else
			{
				state = 6;
				setText(labelsA[5]);
				prepareSlotFrame();
			}
			return;
		}
		if(GameData.isPressed(262176))
		{
			if(slots[itemIndex][0] == -1)
			{
				state = 3;
				setText(labelsA[3]);
				stageIndex = 0;
			} else
			if(selectedIndex == -1)
			{
				if(usedCount >= maxUnits)
				{
					showToast(labelsB[7]);
				} else
				{
					if(slots[itemIndex][1] <= slots[itemIndex][2])
					{
						showToast(labelsB[4]);
						return;
					}
					placeSlotUnit();
					state = 1;
					showStatus(true);
				}
			} else
			if(level.spriteLayers[4][selectedIndex].data[3] == itemIndex)
			{
				removeSlotUnit();
				state = 1;
				showStatus(true);
			} else
			{
				if(slots[itemIndex][1] <= slots[itemIndex][2])
				{
					showToast(labelsB[4]);
					return;
				}
				removeSlotUnit();
				placeSlotUnit();
				state = 1;
				showStatus(true);
			}
		} else
		if(GameData.isPressed(270624))
		{
			state = 1;
			showStatus(true);
		}
	}
	
	/**
	 * Undoes placeSlotUnit for the selected spawner, freeing one unit of cap and one reservation
	 * on its slot.
	 */
	private final void removeSlotUnit()
	{
		usedCount--;
		slots[level.spriteLayers[4][selectedIndex].data[3]][2]--;
		level.removeSprite(4, selectedIndex);
		selectedIndex = -1;
	}
	
	/**
	 * Copies the spawner template for the slot's code (14 + code), tags it with its slot, trims
	 * its mask to the directions the cursor tile allows, and puts it on the cursor; as the last
	 * entry of layer 4 it becomes the selected spawner.
	 */
	private final void placeSlotUnit()
	{
		usedCount++;
		slots[itemIndex][2]++;
		Sprite sprite = spriteTypes[14 + slots[itemIndex][0]].copy();
		sprite.data[3] = (byte)itemIndex;
		sprite.mask = maskLayout(sprite.mask, tileType);
		sprite.setPosition(player.pixelX, player.pixelY);
		level.addSprite(4, sprite);
		selectedIndex = level.spriteLayers[4].length - 1;
	}
	
	/**
	 * Same thresholds as prepareMenuFrame, priced from the selected slot's code, where code / 3 is
	 * the world and code % 3 the shape.
	 */
	private final void prepareSlotFrame()
	{
		animTick = 0;
		menuFrame = (new byte[] {
			1, 1, 1, 1, 1
		});
		short price = priceTable[slots[itemIndex][0] / 3][slots[itemIndex][0] % 3];
		if(coins < price * 20)
			menuFrame[3] = menuFrame[1] = menuFrame[2] = 0;
		else
		if(coins < price * 50)
			menuFrame[3] = menuFrame[2] = 0;
		else
		if(coins < price * 100)
			menuFrame[3] = 0;
	}
	
	/**
	 * Up sells the slot's whole stock for half price per unit, halved before multiplying, empties
	 * the slot and removes every spawner placed from it. Left, accept and right add 20, 50 or 100
	 * stock at full price through sellItems when enabled. Down backs out.
	 */
	private final void handleSellInput()
	{
		if(GameData.isPressed(4100))
		{
			int i = priceTable[slots[itemIndex][0] / 3][slots[itemIndex][0] % 3] / 2 * slots[itemIndex][1];
			coins += i;
			slots[itemIndex] = (new int[] {
				-1, 0, 0
			});
			removeDeadSlots();
			if(state == 6)
			{
				state = 5;
				setText(labelsA[2]);
				updateSlotState();
			} else
			{
				state = 8;
			}
			showToast(labelsB[1] + i);
			return;
		}
		if(GameData.isPressed(16400))
		{
			if(menuFrame[1] == 1)
				sellItems(20);
			else
				showToast(labelsB[0]);
		} else
		if(GameData.isPressed(262176))
		{
			if(menuFrame[2] == 1)
				sellItems(50);
			else
				showToast(labelsB[0]);
		} else
		if(GameData.isPressed(32832))
		{
			if(menuFrame[3] == 1)
				sellItems(100);
			else
				showToast(labelsB[0]);
		} else
		if(GameData.isPressed(8448))
			if(state == 6)
			{
				state = 5;
				setText(labelsA[2]);
				updateSlotState();
			} else
			{
				state = 8;
			}
	}
	
	/**
	 * Charges price * quantity and adds quantity to the selected slot's stock, then returns to the
	 * slot chooser or the slot list and toasts the cost.
	 */
	private final void sellItems(int quantity)
	{
		int i = priceTable[slots[itemIndex][0] / 3][slots[itemIndex][0] % 3] * quantity;
		coins -= i;
		slots[itemIndex][1] += quantity;
		if(state == 6)
		{
			state = 5;
			setText(labelsA[2]);
			updateSlotState();
		} else
		{
			state = 8;
		}
		showToast(labelsB[2] + i);
	}
	
	/**
	 * Removes spawners whose slot is now empty, from the end of layer 4, shifting selectedIndex
	 * like updateSpawners does; the placed count is not touched because the slot was reset to
	 * zeros.
	 */
	private final void removeDeadSlots()
	{
		Sprite spawners[] = level.spriteLayers[4];
		for(int i = spawners.length - 1; i >= 0; i--)
			if(slots[spawners[i].data[3]][0] == -1)
			{
				if(i == selectedIndex)
					selectedIndex = -1;
				else
				if(i < selectedIndex)
					selectedIndex--;
				usedCount--;
				level.removeSprite(4, i);
			}

	}
	
	/**
	 * Sets the tool chooser's flags like updateSlotState: 6 when the highlighted tool is the one
	 * already on this tile, 5 when one is in stock and 1 when none is.
	 */
	private final void prepareUnitFrame()
	{
		animTick = 0;
		if(tileType == 0)
			if(ownedCounts[shopIndex] <= 0)
				shopFlags = 1;
			else
				shopFlags = 5;
		else
		{
			int i;
			if(shopIndex == (i = Math.min(tileType - 8, 2)))
				shopFlags = 6;
			else
			if(ownedCounts[shopIndex] <= 0)
				shopFlags = 1;
			else
				shopFlags = 5;
		}
	}
	
	/**
	 * Accept on tile 0 lays the highlighted tool if one is owned. On a tool tile, choosing the
	 * same tool picks it up, returning it to stock and restoring tile 0; choosing another needs
	 * stock, returns the old tool and lays the new one over it. Down returns to play.
	 */
	private final void handleUnitInput()
	{
		if(GameData.isPressed(262176))
		{
			if(tileType == 0)
			{
				if(ownedCounts[shopIndex] <= 0)
				{
					showToast(labelsB[5]);
					return;
				}
				useUnit();
				state = 1;
				showStatus(true);
				return;
			}
			int i;
			if(shopIndex == (i = Math.min(tileType - 8, 2)))
			{
				// Picking up restores tile type 0 and graphic 0 and refreshes just that cell.
				ownedCounts[i]++;
				level.setTileType(0, playerCol, playerRow);
				level.setTileIndex(0, playerCol, playerRow);
				level.refreshRegion(playerCol, playerRow, playerCol, playerRow);
				tileType = level.getTileId(playerCol, playerRow);
				state = 1;
				showStatus(true);
				return;
			}
			if(ownedCounts[shopIndex] <= 0)
			{
				showToast(labelsB[5]);
				return;
			}
			ownedCounts[i]++;
			useUnit();
			state = 1;
			showStatus(true);
		} else
		if(GameData.isPressed(270624))
		{
			state = 1;
			showStatus(true);
		}
	}
	
	/**
	 * Lays tool shopIndex on the cursor cell as tile type 8 + shopIndex with graphic 1 + shopIndex
	 * and takes one from stock; tool 2 becomes tile 10, although the counts also treat tiles 11
	 * and 12 as tool 2.
	 */
	private final void useUnit()
	{
		int i = 1 + shopIndex;
		int j = 8 + shopIndex;
		ownedCounts[shopIndex]--;
		level.setTileType(j, playerCol, playerRow);
		level.setTileIndex(i, playerCol, playerRow);
		level.refreshRegion(playerCol, playerRow, playerCol, playerRow);
		tileType = level.getTileId(playerCol, playerRow);
	}
	
	/**
	 * Appends one empty slot {-1, 0, 0} by copying into an array one longer, so the slot indices
	 * placed spawners keep in data[3] stay valid.
	 */
	private final void addSlot()
	{
		int i = slots.length;
		int old[][] = slots;
		slots = new int[i + 1][];
		System.arraycopy(old, 0, slots, 0, i);
		slots[i] = (new int[] {
			-1, 0, 0
		});
	}
	
	/**
	 * Accept on the slot list opens the purchase grid for an empty slot (state 12) or the restock
	 * screen (state 11) for a stocked one.
	 */
	private final void handleShopNav()
	{
		if(GameData.isPressed(262176))
			if(slots[itemIndex][0] == -1)
			{
				state = 12;
				stageIndex = 0;
			} else
			{
				state = 11;
				prepareSlotFrame();
			}
	}
	
	private final void handleShopEntry()
	{
		if(GameData.isPressed(262176))
		{
			state = 14;
			prepareShopFrame();
		}
	}
	
	/**
	 * shopFrame[0..2] enable buying 1, 2 or 5 of shop item shopItemIndex, first by price and then
	 * by capacity: item 0 raises maxUnits up to maxSlots and item 1 adds slots up to maxBoxes.
	 * With maxUnits 8 and maxSlots 10, buying 1 or 2 stays allowed and 5 is disabled.
	 */
	private final void prepareShopFrame()
	{
		animTick = 0;
		shopFrame = (new byte[] {
			1, 1, 1
		});
		if(coins < prices[shopItemIndex] * 1)
			shopFrame[2] = shopFrame[1] = shopFrame[0] = 0;
		else
		if(coins < prices[shopItemIndex] * 2)
			shopFrame[2] = shopFrame[1] = 0;
		else
		if(coins < prices[shopItemIndex] * 5)
			shopFrame[2] = 0;
		switch(shopItemIndex)
		{
		case 0:
			if(maxUnits + 1 > maxSlots)
				shopFrame[2] = shopFrame[1] = shopFrame[0] = 0;
			else
			if(maxUnits + 2 > maxSlots)
				shopFrame[2] = shopFrame[1] = 0;
			else
			if(maxUnits + 5 > maxSlots)
				shopFrame[2] = 0;
			break;

		case 1:
			if(slots.length + 1 > maxBoxes)
				shopFrame[2] = shopFrame[1] = shopFrame[0] = 0;
			else
			if(slots.length + 2 > maxBoxes)
				shopFrame[2] = shopFrame[1] = 0;
			else
			if(slots.length + 5 > maxBoxes)
				shopFrame[2] = 0;
			break;
		}
	}
	
	/**
	 * Left, accept and right buy 1, 2 or 5 when enabled, otherwise warnShopFull says why; down
	 * returns to the shop list.
	 */
	private final void handleShopInput()
	{
		if(GameData.isPressed(16400))
		{
			if(shopFrame[0] == 1)
				buyShopItem(1);
			else
				warnShopFull(1);
		} else
		if(GameData.isPressed(262176))
		{
			if(shopFrame[1] == 1)
				buyShopItem(2);
			else
				warnShopFull(2);
		} else
		if(GameData.isPressed(32832))
		{
			if(shopFrame[2] == 1)
				buyShopItem(5);
			else
				warnShopFull(5);
		} else
		if(GameData.isPressed(8448))
			state = 10;
	}
	
	/**
	 * Item 0 raises the spawner cap and item 1 appends empty slots; either way the shop list
	 * reopens.
	 */
	private final void buyShopItem(int quantity)
	{
		int i = prices[shopItemIndex] * quantity;
		coins -= i;
		showToast(labelsB[2] + i);
		switch(shopItemIndex)
		{
		case 0:
			maxUnits += quantity;
			break;

		case 1:
			for(int j = 0; j < quantity; j++)
				addSlot();

			break;
		}
		state = 10;
	}
	
	/**
	 * Capacity is checked before price, so a purchase that would pass the cap shows labelsB[6]
	 * even when coins are also short; when neither applies nothing is shown.
	 */
	private final void warnShopFull(int quantity)
	{
		switch(shopItemIndex)
		{
		case 0:
			if(maxUnits + quantity <= maxSlots)
			{
				if(coins < prices[shopItemIndex] * quantity)
					showToast(labelsB[0]);
			} else
			{
				showToast(labelsB[6]);
			}
			break;

		case 1:
			if(slots.length + quantity <= maxBoxes)
			{
				if(coins < prices[shopItemIndex] * quantity)
					showToast(labelsB[0]);
			} else
			{
				showToast(labelsB[6]);
			}
			break;
		}
	}
	
	/**
	 * Picks the status line's subject in priority order: the spawner under the cursor (mode 1:
	 * slot stock, price and value), a tool tile (mode 2: owned and used counts), else the default
	 * label (mode 0). Without forced, text is reset only when the mode or its key changes, the key
	 * being the spawner's typeId or the tool index. Returns true when it set new text.
	 */
	private final boolean showStatus(boolean forced)
	{
		if(selectedIndex != -1)
		{
			if(forced || infoMode != 1 || infoMode == 1 && lastInfoKey != level.spriteLayers[4][selectedIndex].typeId)
			{
				infoMode = 1;
				lastInfoKey = level.spriteLayers[4][selectedIndex].typeId;
				setText(labelsA[8] + slots[level.spriteLayers[4][selectedIndex].data[3]][1] + labelsA[9] + level.spriteLayers[4][selectedIndex].stats[1] + labelsA[10] + level.spriteLayers[4][selectedIndex].stats[2]);
				return true;
			}
		} else
		if(tileType >= 8 && tileType <= 12)
		{
			int i = Math.min(tileType - 8, 2);
			if(forced || infoMode != 2 || infoMode == 2 && lastInfoKey != i)
			{
				infoMode = 2;
				lastInfoKey = i;
				setText(labelsA[11] + ownedCounts[i] + labelsA[12] + useCounts[i]);
				return true;
			}
		} else
		if(forced || infoMode != 0)
		{
			infoMode = 0;
			lastInfoKey = -1;
			setText(labelsA[1]);
			return true;
		}
		return false;
	}
	
	/**
	 * Updates the numbers in the current status text without restarting its scroll. While a toast
	 * occupies the buffer only the string changes; drawToast redraws the text when the toast
	 * expires.
	 */
	private final void refreshStatus()
	{
		switch(infoMode)
		{
		case 1:
			if(textChanged)
			{
				textChanged = false;
				text = labelsA[8] + slots[level.spriteLayers[4][selectedIndex].data[3]][1] + labelsA[9] + level.spriteLayers[4][selectedIndex].stats[1] + labelsA[10] + level.spriteLayers[4][selectedIndex].stats[2];
				if(toast != null)
					return;
			} else
			{
				return;
			}
			break;

		case 2:
			if(pendingRefresh)
			{
				pendingRefresh = false;
				text = labelsA[11] + ownedCounts[lastInfoKey] + labelsA[12] + useCounts[lastInfoKey];
				if(toast != null)
					return;
			} else
			{
				return;
			}
			break;

		default:
			return;
		}
		redrawText();
	}
	
	/**
	 * Replaces the status text and restarts scrolling: text wider than the screen starts at the
	 * buffer's right edge with no offset, and shorter text is drawn without scrolling.
	 */
	private final void setText(String s)
	{
		text = s;
		textX = SCREEN_X + SCREEN_WIDTH;
		textWidth = GameUtils.getStringWidth(text);
		if(textWidth > SCREEN_WIDTH)
		{
			textX = SCREEN_WIDTH;
			textScroll = 0;
		}
		redrawText();
	}
	
	/**
	 * Folds the distance drawToast has slid the buffer into textX and re-renders, so the buffer's
	 * spare margin is reused; once the text has fully left on the left it restarts at the right
	 * edge.
	 */
	private final void scrollText()
	{
		if(textWidth > SCREEN_WIDTH)
		{
			textX += textScroll;
			textScroll = 0;
			if(textX + textWidth < 0)
				textX = SCREEN_WIDTH;
			redrawText();
		}
	}
	
	/**
	 * Clears the whole buffer and draws the text, at textX when wider than the screen and
	 * otherwise within the screen width.
	 */
	private final void redrawText()
	{
		GameUtils.setFontSize(8);
		bufferGraphics.setColor(-16777216);
		bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
		if(textWidth > SCREEN_WIDTH)
			GameUtils.drawAlignedText(bufferGraphics, text, -256, -1, textX, 0, buffer.getWidth(), buffer.getHeight(), 0, 6);
		else
			GameUtils.drawAlignedText(bufferGraphics, text, -256, -1, 0, 0, SCREEN_WIDTH, buffer.getHeight(), 0, 3);
	}
	
	/**
	 * A toast replaces the status text in the buffer for 20 painted frames; drawToast counts it
	 * down and restores the text.
	 */
	private final void showToast(String s)
	{
		toast = s;
		toastTimer = 20;
		redrawToast();
	}
	
	private final void redrawToast()
	{
		GameUtils.setFontSize(8);
		bufferGraphics.setColor(-16777216);
		bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
		GameUtils.drawAlignedText(bufferGraphics, toast, -16711681, -1, 0, 0, SCREEN_WIDTH, buffer.getHeight(), 0, 3);
	}
	
	/**
	 * Recreates the buffer after the menu freed it, this time SCREEN_WIDTH plus one line height
	 * wide, and redraws whichever of toast or text is current.
	 */
	private final void ensureBuffer()
	{
		if(buffer == null)
		{
			buffer = GameUtils.createImage(SCREEN_WIDTH + lineHeight, lineHeight);
			bufferGraphics = buffer.getGraphics();
		}
		if(toast != null)
			redrawToast();
		else
			redrawText();
	}
	
	/**
	 * Menu states 8–14 draw the menu screen instead of the map; both paths skip their content
	 * while the level has no layers, as while the in-game menu has released them. Overlays are
	 * exclusive, in the order dialog, in-game menu, pause card.
	 */
	public final void paint(Graphics g)
	{
		if(state >= 8 && state <= 14)
		{
			if(level.layers.length > 0)
			{
				drawMenuScreen(g);
				if(toast != null)
					drawToast(g);
			}
		} else
		{
			level.paint(g);
			if(level.layers.length > 0)
			{
				drawUnitBars(g);
				drawToast(g);
				drawHud(g);
				drawStatusScreen(g);
			}
		}
		if(dialog != null)
		{
			// The dialog is centered in the camera view inside a frame two pixels larger on each
			// side.
			int i = camera.originX + (camera.viewWidth - dialog.width >> 1);
			int j = camera.originY + (camera.viewHeight - dialog.height >> 1);
			GameUtils.drawFrame(g, i - 2, j - 2, dialog.width + 4, dialog.height + 4, 1, -7048374);
			GameUtils.fillRect(g, i - 1, j - 1, dialog.width + 2, dialog.height + 2, -2175580);
			dialog.draw(g, i, j);
		} else
		if(GameData.menuItems != null)
		{
			GameData.fillFrame(g, -16777216);
			GameData.render(g);
		} else
		if(GameUtils.levelPaused)
		{
			g.drawImage(titleImages.getImage(0), camera.originX + camera.offsetX + (camera.visibleWidth >> 1), camera.originY + camera.offsetY + (camera.visibleHeight >> 1), 33);
			GameUtils.drawAlignedBitmapText(g, accountFont, '0', 1, String.valueOf(targetScore), camera.originX + camera.offsetX, camera.originY + camera.offsetY + (camera.visibleHeight + titleImages.getHeight(0) >> 1), camera.visibleWidth, camera.visibleHeight, 0x11);
			GameUtils.drawImageAligned(g, titleImages.getImage(1), GameUtils.offsetX, GameUtils.offsetY, GameUtils.screenWidth, GameUtils.screenHeight, 0, 40);
		}
	}
	
	/**
	 * Draws a fill bar 42 pixels above each visible walking unit: the full bar is capacity / 3
	 * pixels wide and the filled part partner fill / 3, so capacity 36 with fill 18 gives 12 and 6
	 * pixels.
	 */
	private final void drawUnitBars(Graphics g)
	{
		Sprite units[] = level.spriteLayers[5];
		for(int i = units.length - 1; i >= 0; i--)
			if(units[i].x + units[i].offsetX < camera.scrollX + camera.visibleWidth && units[i].x + units[i].offsetX + units[i].width() > camera.scrollX && units[i].y + units[i].offsetY < camera.scrollY + camera.visibleHeight && units[i].y + units[i].offsetY + units[i].height() > camera.scrollY && units[i].data[1] == 0)
			{
				g.setColor(-1);
				g.fillRect(camera.originX + camera.offsetX + units[i].x + units[i].shape.getX(0) + (units[i].shape.getWidth(0) - units[i].data[5] / 3 >> 1) - camera.scrollX, camera.originY + camera.offsetY + units[i].y - 42 - camera.scrollY, units[i].data[5] / 3, 3);
				g.setColor(-65536);
				g.fillRect(camera.originX + camera.offsetX + units[i].x + units[i].shape.getX(0) + (units[i].shape.getWidth(0) - units[i].data[5] / 3 >> 1) - camera.scrollX, camera.originY + camera.offsetY + units[i].y - 42 - camera.scrollY, units[i].partner.data[2] / 3, 3);
			}

	}
	
	/**
	 * Blits the status buffer and advances it once per paint: a toast shows until toastTimer runs
	 * out, long text slides 2 pixels left per frame and is re-rendered once the buffer's right
	 * edge reaches the screen's, and short text is drawn in place.
	 */
	private final void drawToast(Graphics g)
	{
		if(toast != null)
		{
			GameUtils.drawImageTransformed(g, buffer, SCREEN_X, SCREEN_Y, 0);
			if(--toastTimer <= 0)
			{
				toast = null;
				redrawText();
			}
		} else
		if(textWidth > SCREEN_WIDTH)
		{
			GameUtils.drawImageTransformed(g, buffer, SCREEN_X + textScroll, SCREEN_Y, 0);
			textScroll -= 2;
			if(textScroll + buffer.getWidth() <= SCREEN_WIDTH)
				scrollText();
		} else
		{
			GameUtils.drawImageTransformed(g, buffer, SCREEN_X, SCREEN_Y, 0);
		}
	}
	
	/**
	 * Draws the HUD strip under the status line: clock hand, speed icon, coins, units left to
	 * spawn and free spawner capacity, then the popup for the current state.
	 */
	private final void drawHud(Graphics g)
	{
		int i = SCREEN_X + (SCREEN_WIDTH - hudBar.getWidth(0) >> 1);
		int j = SCREEN_Y + lineHeight;
		GameUtils.fillRect(g, SCREEN_X, SCREEN_Y + lineHeight, SCREEN_WIDTH, 26, -16777216);
		g.drawImage(hudBar.getImage(0), i, j, 20);
		g.drawImage(hudBar.getImage(1), i, j + hudBar.getHeight(0), 20);
		g.drawImage(hudBar.getImage(2), i + hudBar.getWidth(0) - hudBar.getWidth(2), j + hudBar.getHeight(0), 20);
		g.setColor(-15073167);
		// The hand's angle grows with elapsed time in degrees, capped at 360 and shifted left by 6
		// before Trig takes it; at elapsed 455 of a 60000 limit, 455 * 66 * 360 / 60000 gives 180
		// before the shift.
		int angle = Math.min(360, elapsed * 66 * 360 / timeLimit) << 6;
		int cx = i + 22;
		int cy = j + 22;
		g.drawLine(cx, cy, cx + (13 * Trig.sin(angle) >> 6), cy - (13 * Trig.cos(angle) >> 6));
		g.drawImage(timerIcons.getImage(selection), i + 74, j + 14, 3);
		GameUtils.drawAlignedBitmapText(g, bigDigits, '0', 1, String.valueOf(coins), i + 132, j + 5, 67, 17, 3);
		// The icon blinks for 20 painted frames after a spawn, visible on 4 of every 6 frames.
		if(--blinkTimer > 0 && GameUtils.levelFrame % 6 > 1)
			g.drawImage(hudBar.getImage(3), i + 206, j + 6, 20);
		GameUtils.drawAlignedBitmapText(g, smallDigits, '0', 1, String.valueOf(remaining), i + 221, j + 10, 13, 9, 3);
		GameUtils.drawAlignedBitmapText(g, smallDigits, '0', 1, String.valueOf(maxUnits - usedCount), i + 221, j + 26, 13, 9, 3);
		switch(state)
		{
		case 1:
			// A granted tool shows in the bottom-right corner with its new stock while flashTimer
			// counts down.
			if(--flashTimer > 0)
			{
				g.drawImage(tileSet.getImage(0), SCREEN_X + SCREEN_WIDTH, SCREEN_Y + SCREEN_HEIGHT, 40);
				g.drawImage(unitIcons.getImage(flashSlot), SCREEN_X + SCREEN_WIDTH - (tileSet.getWidth(0) >> 1), SCREEN_Y + SCREEN_HEIGHT - tileSet.getHeight(0) + 26, 33);
				GameUtils.drawAlignedBitmapText(g, smallDigits, '0', 1, String.valueOf(ownedCounts[flashSlot]), SCREEN_X + SCREEN_WIDTH - tileSet.getWidth(0), SCREEN_Y + SCREEN_HEIGHT - tileSet.getHeight(0) + 28, tileSet.getWidth(0), 5, 0x11);
			}
			// During play the bottom row lists, left to right, only stocked slots with 10 or fewer
			// left.
			int k = 0;
			for(int j1 = 0; j1 < slots.length; j1++)
				if(slots[j1][0] != -1 && slots[j1][1] <= 10)
				{
					g.drawImage(tileSet.getImage(0), SCREEN_X + k * (tileSet.getWidth(0) + 1), SCREEN_Y + SCREEN_HEIGHT - tileSet.getHeight(0), 20);
					level.sprites[slots[j1][0] + 14].draw(g, SCREEN_X + k * (tileSet.getWidth(0) + 1) + (tileSet.getWidth(0) >> 1), SCREEN_Y + SCREEN_HEIGHT - tileSet.getHeight(0) + 26 + 3);
					GameUtils.drawAlignedBitmapText(g, smallDigits, '0', 1, String.valueOf(slots[j1][1]), SCREEN_X + k * (tileSet.getWidth(0) + 1), SCREEN_Y + SCREEN_HEIGHT - tileSet.getHeight(0) + 28, tileSet.getWidth(0), 5, 0x11);
					k++;
				}

			break;

		case 2:
		case 3:
			drawSlots(g);
			break;

		case 4:
			drawSlots(g);
			drawSlotButtons(g);
			break;

		case 5:
			drawUnitMenu(g);
			break;

		case 6:
			drawSelectionPreview(g);
			break;

		case 7:
			drawShopMenu(g);
			break;
		}
	}
	
	/**
	 * Draws the purchase grid: visibleRows world rows with the selected world on middle row k,
	 * wrapping around the list, each with three shape cells showing locked art or the spawner and
	 * its price. With 5 worlds, 3 rows and worldIndex 0, the rows show worlds 4, 0 and 1. Left of
	 * each row come the world's typeLayout entries, with a unit icon only for kinds in
	 * unlockedMask.
	 */
	private final void drawSlots(Graphics g)
	{
		int i = SCREEN_X + (SCREEN_WIDTH - 3 * (tileSet.getWidth(0) + 1) - 3 * tileSet.getWidth(2) - 4 - buttonImages.getWidth(3) >> 1) + 3 * tileSet.getWidth(2) + 4 + (tileSet.getWidth(0) >> 1);
		int j = SCREEN_Y + (SCREEN_HEIGHT + lineHeight + hudBar.getHeight(0) + tileSet.getHeight(4) + 2 - (visibleRows - 1) * (tileSet.getHeight(0) + 1) >> 1);
		int k = visibleRows >> 1;
		for(int row = 0; row < visibleRows; row++)
		{
			int w = (row + worldIndex - k + stages.length) % stages.length;
			for(int c = 0; c < 3; c++)
				if(stages[w][c + 1] == 0)
					g.drawImage(tileSet.getImage(1), i + c * (tileSet.getWidth(0) + 1), j + row * (tileSet.getHeight(0) + 1), 3);
				else
				{
					g.drawImage(tileSet.getImage(0), i + c * (tileSet.getWidth(0) + 1), j + row * (tileSet.getHeight(0) + 1), 3);
					level.sprites[3 * stages[w][0] + c + 14].draw(g, i + c * (tileSet.getWidth(0) + 1), j + row * (tileSet.getHeight(0) + 1) - (tileSet.getHeight(0) >> 1) + 26 + 3);
					GameUtils.drawAlignedBitmapText(g, smallDigits, '0', 1, ";" + priceTable[stages[w][0]][c], i + c * (tileSet.getWidth(0) + 1) - (tileSet.getWidth(0) >> 1), j + row * (tileSet.getHeight(0) + 1) - (tileSet.getHeight(0) >> 1) + 28, tileSet.getWidth(0), 5, 0x21);
				}

			if(typeLayout[stages[w][0]][0] != -1)
			{
				int length = typeLayout[stages[w][0]].length;
				for(int l = 0; l < length; l++)
				{
					g.drawImage(tileSet.getImage(Math.min(l + 2, 3)), i - (length - l) * tileSet.getWidth(2) - 4, j + row * (tileSet.getHeight(0) + 1), 3);
					if((unlockedMask & 1 << typeLayout[stages[w][0]][l]) != 0)
						g.drawImage(itemIcons.getImage(typeLayout[stages[w][0]][l]), i - (length - l) * tileSet.getWidth(2) - 4, j + row * (tileSet.getHeight(0) + 1), 3);
				}

			}
		}

		// State 2 bobs a marker over the newly unlocked cell; otherwise the exit column and the
		// blinking cursor are drawn, the cursor using frames 2–3 on the exit column and 0–1
		// elsewhere.
		if(state == 2)
		{
			g.drawImage(tileSet.getImage(6), i + stageIndex * (tileSet.getWidth(0) + 1), j + k * (tileSet.getHeight(0) + 1) + (GameUtils.levelFrame % 2 == 0 ? 0 : 2), 0x21);
		} else
		{
			g.drawImage(tileSet.getImage(5), i + 2 * (tileSet.getWidth(0) + 1) + (tileSet.getWidth(0) + tileSet.getWidth(5) >> 1) + 1, j + k * (tileSet.getHeight(0) + 1), 3);
			if(stageIndex == 3)
				g.drawImage(cursorImages.getImage(GameUtils.levelFrame % 2 + 2), i + 2 * (tileSet.getWidth(0) + 1) + (tileSet.getWidth(0) + tileSet.getWidth(5) >> 1) + 1, j + k * (tileSet.getHeight(0) + 1), 3);
			else
				g.drawImage(cursorImages.getImage(GameUtils.levelFrame % 2), i + stageIndex * (tileSet.getWidth(0) + 1), j + k * (tileSet.getHeight(0) + 1), 3);
		}
		g.drawImage(tileSet.getImage(4), i + 2 * (tileSet.getWidth(0) + 1) + (tileSet.getWidth(0) >> 1), j - (tileSet.getHeight(0) >> 1) - 1, 40);
	}
	
	/**
	 * Draws buttons 1–4 of menuFrame around the selected grid cell: left, a blinking center shown
	 * 8 of every 15 ticks of animTick, right mirrored, and below. Each picks base image +
	 * menuFrame * 3, so a disabled left button uses image 2 and an enabled one image 5.
	 */
	private final void drawSlotButtons(Graphics g)
	{
		int i = SCREEN_X + (SCREEN_WIDTH - 3 * (tileSet.getWidth(0) + 1) - 3 * tileSet.getWidth(2) - 4 - buttonImages.getWidth(3) >> 1) + 3 * tileSet.getWidth(2) + 4 + (tileSet.getWidth(0) >> 1) + stageIndex * (tileSet.getWidth(0) + 1);
		int j = SCREEN_Y + (SCREEN_HEIGHT + lineHeight + hudBar.getHeight(0) + tileSet.getHeight(4) + 2 - (visibleRows - 1) * (tileSet.getHeight(0) + 1) >> 1) + (visibleRows >> 1) * (tileSet.getHeight(0) + 1) + (tileSet.getHeight(0) - buttonImages.getHeight(3) >> 1);
		for(int k = 1; k < menuFrame.length; k++)
		{
			int l = i;
			int i1 = j;
			switch(k)
			{
			case 1:
				l -= buttonImages.getWidth(3);
				GameUtils.drawImageTransformed(g, buttonImages.getImage(2 + menuFrame[k] * 3), l - (buttonImages.getWidth(3) >> 1), i1 - (buttonImages.getHeight(3) >> 1), 0);
				g.drawImage(buttonLabels.getImage(k), l + 1, i1, 3);
				break;

			case 2:
				if(animTick % 15 <= 7)
				{
					GameUtils.drawImageTransformed(g, buttonImages.getImage(0 + menuFrame[k] * 3), l - (buttonImages.getWidth(3) >> 1), i1 - (buttonImages.getHeight(3) >> 1), 0);
					g.drawImage(buttonLabels.getImage(k), l, i1, 3);
				}
				break;

			case 3:
				l += buttonImages.getWidth(3);
				GameUtils.drawImageTransformed(g, buttonImages.getImage(2 + menuFrame[k] * 3), l - (buttonImages.getWidth(3) >> 1), i1 - (buttonImages.getHeight(3) >> 1), 2);
				g.drawImage(buttonLabels.getImage(k), l - 1, i1, 3);
				break;

			case 4:
				i1 += buttonImages.getHeight(4);
				GameUtils.drawImageTransformed(g, buttonImages.getImage(1 + menuFrame[k] * 3), l - (buttonImages.getWidth(3) >> 1), i1 - (buttonImages.getHeight(3) >> 1), 1);
				g.drawImage(buttonLabels.getImage(k), l, i1 - 2, 3);
				break;
			}
		}

	}
	
	/**
	 * Draws the slot chooser above the cursor, clamped so its three cells stay inside the view,
	 * showing the selected slot between its wrapped neighbours. With one slot only the center cell
	 * is drawn and with two the center and right; empty slots show their 1-based number. Arrows
	 * appear beyond three slots, and the action button blinks unless actionFlags is 0.
	 */
	private final void drawUnitMenu(Graphics g)
	{
		int i = camera.originX + camera.offsetX + player.x - camera.scrollX;
		int j = camera.originY + camera.offsetY + player.y - camera.scrollY - 16;
		if(i - tileSet.getWidth(0) - 1 - (tileSet.getWidth(0) >> 1) < camera.originX + camera.offsetX)
			i = camera.originX + camera.offsetX + tileSet.getWidth(0) + 1 + (tileSet.getWidth(0) >> 1);
		else
		if(i + tileSet.getWidth(0) + 1 + (tileSet.getWidth(0) >> 1) > camera.originX + camera.offsetX + camera.visibleWidth)
			i = (camera.originX + camera.offsetX + camera.visibleWidth) - tileSet.getWidth(0) - 1 - (tileSet.getWidth(0) >> 1);
		int k = 0;
		if(slots.length > 2)
			k = 1;
		for(int i1 = 0; i1 < 3; i1++)
		{
			int j1 = (i1 - 1 + itemIndex + slots.length) % slots.length;
			if(i1 - 1 + k < 0 || i1 - 1 + k > slots.length - 1)
				continue;
			g.drawImage(tileSet.getImage(0), i + (i1 - 1) * (tileSet.getWidth(0) + 1), j, 3);
			if(slots[j1][0] != -1)
			{
				level.sprites[slots[j1][0] + 14].draw(g, i + (i1 - 1) * (tileSet.getWidth(0) + 1), j - (tileSet.getHeight(0) >> 1) + 26 + 3);
				GameUtils.drawAlignedBitmapText(g, smallDigits, '0', 1, String.valueOf(slots[j1][1]), i + (i1 - 1) * (tileSet.getWidth(0) + 1) - (tileSet.getWidth(0) >> 1), j - (tileSet.getHeight(0) >> 1) + 28, tileSet.getWidth(0), 5, 0x11);
			} else
			{
				GameUtils.drawAlignedBitmapText(g, textFont, '0', 1, String.valueOf(j1 + 1), i + (i1 - 1) * (tileSet.getWidth(0) + 1) - (tileSet.getWidth(0) >> 1), j - (tileSet.getHeight(0) >> 1) + 5, tileSet.getWidth(0), 21, 3);
			}
		}

		g.drawImage(cursorImages.getImage(GameUtils.levelFrame % 2), i, j, 3);
		if(slots.length > 3)
		{
			GameUtils.drawImageTransformed(g, buttonImages.getImage(6), i - (tileSet.getWidth(0) + 1) - (tileSet.getWidth(0) >> 1) - 1 - buttonImages.getWidth(6), j - (buttonImages.getHeight(6) >> 1), 0);
			GameUtils.drawImageTransformed(g, buttonImages.getImage(6), i + (tileSet.getWidth(0) + 1) + (tileSet.getWidth(0) >> 1) + 1, j - (buttonImages.getHeight(6) >> 1), 2);
		}
		GameUtils.drawImageTransformed(g, buttonImages.getImage(4), i - (buttonImages.getWidth(3) >> 1), j - (tileSet.getHeight(0) >> 1) - buttonImages.getHeight(3), 0);
		g.drawImage(buttonLabels.getImage(5), i, j - (tileSet.getHeight(0) + buttonImages.getHeight(3) >> 1) + 2, 3);
		GameUtils.drawImageTransformed(g, buttonImages.getImage(4), i - (buttonImages.getWidth(3) >> 1), j + (tileSet.getHeight(0) >> 1), 1);
		g.drawImage(buttonLabels.getImage(4), i, j + (tileSet.getHeight(0) + buttonImages.getHeight(3) >> 1) - 2, 3);
		if(animTick % 15 <= 7 && actionFlags != 0)
		{
			GameUtils.drawImageTransformed(g, buttonImages.getImage((actionFlags & 4) != 0 ? 3 : 0), i - (buttonImages.getWidth(3) >> 1), j + (tileSet.getHeight(0) >> 1) - buttonImages.getHeight(3), 0);
			g.drawImage(buttonLabels.getImage((actionFlags & 1) != 0 ? 7 : 8), i, j + (tileSet.getHeight(0) - buttonImages.getHeight(3) >> 1), 3);
		}
	}
	
	/**
	 * Tool chooser drawn like drawUnitMenu over the three tools, with shopFlags choosing the
	 * action button's look (bit 4) and label (bit 1).
	 */
	private final void drawShopMenu(Graphics g)
	{
		int i = camera.originX + camera.offsetX + player.x - camera.scrollX;
		int j = camera.originY + camera.offsetY + player.y - camera.scrollY - 16;
		if(i - tileSet.getWidth(0) - 1 - (tileSet.getWidth(0) >> 1) < camera.originX + camera.offsetX)
			i = camera.originX + camera.offsetX + tileSet.getWidth(0) + 1 + (tileSet.getWidth(0) >> 1);
		else
		if(i + tileSet.getWidth(0) + 1 + (tileSet.getWidth(0) >> 1) > camera.originX + camera.offsetX + camera.visibleWidth)
			i = (camera.originX + camera.offsetX + camera.visibleWidth) - tileSet.getWidth(0) - 1 - (tileSet.getWidth(0) >> 1);
		int k = 0;
		if(ownedCounts.length > 2)
			k = 1;
		for(int i1 = 0; i1 < 3; i1++)
		{
			int j1 = (i1 - 1 + shopIndex + ownedCounts.length) % ownedCounts.length;
			if(i1 - 1 + k < 0 || i1 - 1 + k > ownedCounts.length - 1)
				continue;
			g.drawImage(tileSet.getImage(0), i + (i1 - 1) * (tileSet.getWidth(0) + 1), j, 3);
			g.drawImage(unitIcons.getImage(j1), i + (i1 - 1) * (tileSet.getWidth(0) + 1), j - (tileSet.getHeight(0) >> 1) + 26, 33);
			GameUtils.drawAlignedBitmapText(g, smallDigits, '0', 1, String.valueOf(ownedCounts[j1]), i + (i1 - 1) * (tileSet.getWidth(0) + 1) - (tileSet.getWidth(0) >> 1), j - (tileSet.getHeight(0) >> 1) + 28, tileSet.getWidth(0), 5, 0x11);
		}

		g.drawImage(cursorImages.getImage(GameUtils.levelFrame % 2), i, j, 3);
		if(ownedCounts.length > 3)
		{
			GameUtils.drawImageTransformed(g, buttonImages.getImage(6), i - (tileSet.getWidth(0) + 1) - (tileSet.getWidth(0) >> 1) - 1 - buttonImages.getWidth(6), j - (buttonImages.getHeight(6) >> 1), 0);
			GameUtils.drawImageTransformed(g, buttonImages.getImage(6), i + (tileSet.getWidth(0) + 1) + (tileSet.getWidth(0) >> 1) + 1, j - (buttonImages.getHeight(6) >> 1), 2);
		}
		GameUtils.drawImageTransformed(g, buttonImages.getImage(4), i - (buttonImages.getWidth(3) >> 1), j + (tileSet.getHeight(0) >> 1), 1);
		g.drawImage(buttonLabels.getImage(4), i, j + (tileSet.getHeight(0) + buttonImages.getHeight(3) >> 1) - 2, 3);
		if(animTick % 15 <= 7)
		{
			GameUtils.drawImageTransformed(g, buttonImages.getImage((shopFlags & 4) != 0 ? 3 : 0), i - (buttonImages.getWidth(3) >> 1), j + (tileSet.getHeight(0) >> 1) - buttonImages.getHeight(3), 0);
			g.drawImage(buttonLabels.getImage((shopFlags & 1) != 0 ? 9 : 10), i, j + (tileSet.getHeight(0) - buttonImages.getHeight(3) >> 1), 3);
		}
	}
	
	/**
	 * Draws the restock screen for the selected slot, beside the cursor on the map (state 6) or
	 * centered on the menu screen (state 11), with all five menuFrame buttons: up, left, blinking
	 * center, right and down.
	 */
	private final void drawSelectionPreview(Graphics g)
	{
		int i = 0;
		int j = 0;
		switch(state)
		{
		case 6:
			i = camera.originX + camera.offsetX + player.x - camera.scrollX;
			j = camera.originY + camera.offsetY + player.y - camera.scrollY - 16;
			if(i - tileSet.getWidth(0) - 1 - (tileSet.getWidth(0) >> 1) < camera.originX + camera.offsetX)
				i = camera.originX + camera.offsetX + tileSet.getWidth(0) + 1 + (tileSet.getWidth(0) >> 1);
			else
			if(i + tileSet.getWidth(0) + 1 + (tileSet.getWidth(0) >> 1) > camera.originX + camera.offsetX + camera.visibleWidth)
				i = (camera.originX + camera.offsetX + camera.visibleWidth) - tileSet.getWidth(0) - 1 - (tileSet.getWidth(0) >> 1);
			break;

		case 11:
			i = SCREEN_X + (SCREEN_WIDTH >> 1);
			j = SCREEN_Y + (SCREEN_HEIGHT >> 1);
			break;
		}
		g.drawImage(tileSet.getImage(0), i, j, 3);
		level.sprites[slots[itemIndex][0] + 14].draw(g, i, j - (tileSet.getHeight(0) >> 1) + 26 + 3);
		GameUtils.drawAlignedBitmapText(g, smallDigits, '0', 1, ";" + priceTable[slots[itemIndex][0] / 3][slots[itemIndex][0] % 3], i - (tileSet.getWidth(0) >> 1), j - (tileSet.getHeight(0) >> 1) + 28, tileSet.getWidth(0), 5, 0x21);
		int k = j + (tileSet.getHeight(0) - buttonImages.getHeight(3) >> 1);
		for(int l = 0; l < menuFrame.length; l++)
		{
			int i1 = i;
			int j1 = k;
			switch(l)
			{
			case 0:
				j1 -= tileSet.getHeight(0);
				GameUtils.drawImageTransformed(g, buttonImages.getImage(1 + menuFrame[l] * 3), i1 - (buttonImages.getWidth(3) >> 1), j1 - (buttonImages.getHeight(3) >> 1), 0);
				g.drawImage(buttonLabels.getImage(l), i1, j1 + 2, 3);
				break;

			case 1:
				i1 -= buttonImages.getWidth(3);
				GameUtils.drawImageTransformed(g, buttonImages.getImage(2 + menuFrame[l] * 3), i1 - (buttonImages.getWidth(3) >> 1), j1 - (buttonImages.getHeight(3) >> 1), 0);
				g.drawImage(buttonLabels.getImage(l), i1 + 1, j1, 3);
				break;

			case 2:
				if(animTick % 15 <= 7)
				{
					GameUtils.drawImageTransformed(g, buttonImages.getImage(0 + menuFrame[l] * 3), i1 - (buttonImages.getWidth(3) >> 1), j1 - (buttonImages.getHeight(3) >> 1), 0);
					g.drawImage(buttonLabels.getImage(l), i1, j1, 3);
				}
				break;

			case 3:
				i1 += buttonImages.getWidth(3);
				GameUtils.drawImageTransformed(g, buttonImages.getImage(2 + menuFrame[l] * 3), i1 - (buttonImages.getWidth(3) >> 1), j1 - (buttonImages.getHeight(3) >> 1), 2);
				g.drawImage(buttonLabels.getImage(l), i1 - 1, j1, 3);
				break;

			case 4:
				j1 += buttonImages.getHeight(4);
				GameUtils.drawImageTransformed(g, buttonImages.getImage(1 + menuFrame[l] * 3), i1 - (buttonImages.getWidth(3) >> 1), j1 - (buttonImages.getHeight(3) >> 1), 1);
				g.drawImage(buttonLabels.getImage(l), i1, j1 - 2, 3);
				break;
			}
		}

	}
	
	/**
	 * Draws the shared menu background, the coin total and the footer image, then the active tab;
	 * states 11–14 draw their popup over the tab they were opened from.
	 */
	private final void drawMenuScreen(Graphics g)
	{
		GameData.fillFrame(g, -1);
		GameUtils.fillRect(g, SCREEN_X, SCREEN_Y + 7, SCREEN_WIDTH, 9, -7289104);
		GameUtils.fillRect(g, SCREEN_X + TAB_X, SCREEN_Y + 24, 22, PANEL_HEIGHT, -4332801);
		for(int i = 0; i < 4; i++)
			GameUtils.fillRect(g, SCREEN_X + COLUMN_X + i * COLUMN_WIDTH, SCREEN_Y + 24, COLUMN_WIDTH, PANEL_HEIGHT, i % 2 == 0 ? -4262658 : -4332801);

		GameUtils.drawFrame(g, SCREEN_X + LIST_BOX_X, SCREEN_Y + 24, LIST_BOX_WIDTH, LIST_BOX_HEIGHT, 1, -4332801);
		GameUtils.drawFrame(g, SCREEN_X + FRAME_X, SCREEN_Y + 23, FRAME_WIDTH, FRAME_HEIGHT, 1, -7289104);
		GameUtils.drawAlignedBitmapText(g, textFont, '0', 2, ";" + coins, SCREEN_X, SCREEN_Y + SCREEN_HEIGHT - MARGIN - textFont.getHeight(0), SCREEN_WIDTH - MARGIN, textFont.getHeight(0), 10);
		g.drawImage(headerImages.getImage(8), SCREEN_X + MARGIN, SCREEN_Y + SCREEN_HEIGHT - MARGIN, 36);
		switch(state)
		{
		case 8:
			drawSellMenu(g);
			return;

		case 9:
			drawBuyMenu(g);
			return;

		case 10:
			drawShopList(g);
			return;

		case 11:
			drawSellMenu(g);
			drawSelectionPreview(g);
			return;

		case 12:
			drawSellMenu(g);
			drawSlots(g);
			return;

		case 13:
			drawSellMenu(g);
			drawSlots(g);
			drawSlotButtons(g);
			return;

		case 14:
			drawShopList(g);
			drawShopPrice(g);
			return;
		}
	}
	
	/**
	 * Slot list tab. scrollTop is first moved so itemIndex stays in view: with 4 visible rows,
	 * item 6 and scrollTop 0, scrollTop becomes 3. Each stocked row shows stock, price, the
	 * priceOf value and the half-price refund, and arrows appear when rows are hidden above or
	 * below.
	 */
	private final void drawSellMenu(Graphics g)
	{
		drawTabs(g, 0);
		int i = SCREEN_X;
		int j = SCREEN_Y + 27 + headerImages.getHeight(0) + 6 + (rowImages.getHeight(0) >> 1);
		int k = (SCREEN_HEIGHT - (27 + headerImages.getHeight(0) + 6 + headerImages.getHeight(8) + (MARGIN << 1) + rowImages.getHeight(0))) / (visibleItems - 1);
		for(int l = 0; l < 4; l++)
			GameUtils.drawImageAligned(g, headerImages.getImage(l), SCREEN_X + HEADER_X + l * HEADER_WIDTH, SCREEN_Y + 27, HEADER_WIDTH, headerImages.getHeight(l), 0, 3);

		if(scrollTop > itemIndex)
			scrollTop = itemIndex;
		else
		if(scrollTop + visibleItems - 1 < itemIndex)
			scrollTop = itemIndex - visibleItems + 1;
		for(int i1 = 0; i1 < Math.min(slots.length, visibleItems); i1++)
		{
			int j1 = scrollTop + i1;
			g.drawImage(rowImages.getImage(0), i + ROW_ICON_X, j + i1 * k, 6);
			if(slots[j1][0] != -1)
			{
				level.sprites[slots[j1][0] + 14].draw(g, i + ROW_ICON_X + (rowImages.getWidth(0) >> 1), j + i1 * k + (rowImages.getHeight(0) >> 1) - 2 + 3);
				GameUtils.drawAlignedBitmapText(g, rowFont, '0', 1, String.valueOf(slots[j1][1]), i + COLUMN_X, j + i1 * k - (rowImages.getHeight(0) >> 1), COLUMN_WIDTH, rowImages.getHeight(0), 3);
				short price = priceTable[slots[j1][0] / 3][slots[j1][0] % 3];
				GameUtils.drawAlignedBitmapText(g, rowFont, '0', 1, String.valueOf(price), i + COLUMN_X + COLUMN_WIDTH, j + i1 * k - (rowImages.getHeight(0) >> 1), COLUMN_WIDTH, rowImages.getHeight(0), 3);
				GameUtils.drawAlignedBitmapText(g, rowFont, '0', 1, String.valueOf(slots[j1][0] % 3 == 0 ? price << 1 : slots[j1][0] % 3 == 1 ? (price << 1) + (price >> 1) : (price << 1) + price), i + COLUMN_X + 2 * COLUMN_WIDTH, j + i1 * k - (rowImages.getHeight(0) >> 1), COLUMN_WIDTH, rowImages.getHeight(0), 3);
				GameUtils.drawAlignedBitmapText(g, rowFont, '0', 1, String.valueOf(price / 2), i + COLUMN_X + 3 * COLUMN_WIDTH, j + i1 * k - (rowImages.getHeight(0) >> 1), COLUMN_WIDTH, rowImages.getHeight(0), 3);
			} else
			{
				GameUtils.drawAlignedBitmapText(g, textFont, '0', 1, String.valueOf(j1 + 1), i + ROW_ICON_X, j + i1 * k - (rowImages.getHeight(0) >> 1), rowImages.getWidth(0), rowImages.getHeight(0), 3);
			}
		}

		g.drawImage(rowMarker.getImage(GameUtils.levelFrame % 2), i + ROW_ICON_X + (rowImages.getWidth(0) >> 1), j + (itemIndex - scrollTop) * k, 3);
		if(scrollTop > 0)
			GameUtils.drawImageTransformed(g, buttonImages.getImage(6), i + ROW_ICON_X + (rowImages.getWidth(0) - buttonImages.getHeight(6) >> 1), j - (rowImages.getHeight(0) >> 1) - buttonImages.getWidth(6) - 2, 5);
		if(scrollTop + visibleItems < slots.length)
			GameUtils.drawImageTransformed(g, buttonImages.getImage(6), i + ROW_ICON_X + (rowImages.getWidth(0) - buttonImages.getHeight(6) >> 1), j + (rowImages.getHeight(0) >> 1) + (visibleItems - 1) * k + 2, 6);
	}
	
	/**
	 * Tool tab: one row per tool with its owned and used counts.
	 */
	private final void drawBuyMenu(Graphics g)
	{
		drawTabs(g, 1);
		int i = SCREEN_X;
		int j = SCREEN_Y + 27 + headerImages.getHeight(0) + 6 + (rowImages.getHeight(0) >> 1);
		int k = (SCREEN_HEIGHT - (27 + headerImages.getHeight(0) + 6 + headerImages.getHeight(8) + (MARGIN << 1) + rowImages.getHeight(0))) / (visibleItems - 1);
		for(int l = 0; l < 2; l++)
			GameUtils.drawImageAligned(g, headerImages.getImage(l + 5), SCREEN_X + HEADER_X + l * HEADER_WIDTH, SCREEN_Y + 27, HEADER_WIDTH, headerImages.getHeight(l), 0, 3);

		for(int i1 = 0; i1 < ownedCounts.length; i1++)
		{
			g.drawImage(rowImages.getImage(0), i + ROW_ICON_X, j + i1 * k, 6);
			g.drawImage(unitIcons.getImage(i1), i + ROW_ICON_X + (rowImages.getWidth(0) >> 1), j + i1 * k + (rowImages.getHeight(0) >> 1) - 2, 33);
			GameUtils.drawAlignedBitmapText(g, rowFont, '0', 1, String.valueOf(ownedCounts[i1]), i + COLUMN_X, j + i1 * k - (rowImages.getHeight(0) >> 1), COLUMN_WIDTH, rowImages.getHeight(0), 3);
			GameUtils.drawAlignedBitmapText(g, rowFont, '0', 1, String.valueOf(useCounts[i1]), i + COLUMN_X + COLUMN_WIDTH, j + i1 * k - (rowImages.getHeight(0) >> 1), COLUMN_WIDTH, rowImages.getHeight(0), 3);
		}

	}
	
	/**
	 * Shop tab: each item shows price, free amount, current amount and cap; item 0 reports spawner
	 * capacity, free being maxUnits - usedCount, and item 1 reports slots, free being the empty
	 * slots counted first.
	 */
	private final void drawShopList(Graphics g)
	{
		drawTabs(g, 2);
		int i = SCREEN_X;
		int j = SCREEN_Y + 27 + headerImages.getHeight(0) + 6 + (rowImages.getHeight(0) >> 1);
		int k = (SCREEN_HEIGHT - (27 + headerImages.getHeight(0) + 6 + headerImages.getHeight(8) + (MARGIN << 1) + rowImages.getHeight(0))) / (visibleItems - 1);
		int l = 0;
		for(int i1 = 0; i1 < slots.length; i1++)
			if(slots[i1][0] == -1)
				l++;

		for(int j1 = 0; j1 < 4; j1++)
			GameUtils.drawImageAligned(g, headerImages.getImage(j1 + 4), SCREEN_X + HEADER_X + j1 * HEADER_WIDTH, SCREEN_Y + 27, HEADER_WIDTH, headerImages.getHeight(j1), 0, 3);

		for(int k1 = 0; k1 < prices.length; k1++)
		{
			g.drawImage(rowImages.getImage(0), i + ROW_ICON_X, j + k1 * k, 6);
			g.drawImage(shopIcons.getImage(k1), i + ROW_ICON_X + (rowImages.getWidth(0) >> 1), j + k1 * k + (rowImages.getHeight(0) >> 1) - 2, 33);
			GameUtils.drawAlignedBitmapText(g, rowFont, '0', 1, String.valueOf(prices[k1]), i + COLUMN_X, j + k1 * k - (rowImages.getHeight(0) >> 1), COLUMN_WIDTH, rowImages.getHeight(0), 3);
			GameUtils.drawAlignedBitmapText(g, rowFont, '0', 1, String.valueOf(k1 == 0 ? maxUnits - usedCount : l), i + COLUMN_X + COLUMN_WIDTH, j + k1 * k - (rowImages.getHeight(0) >> 1), COLUMN_WIDTH, rowImages.getHeight(0), 3);
			GameUtils.drawAlignedBitmapText(g, rowFont, '0', 1, String.valueOf(k1 == 0 ? maxUnits : slots.length), i + COLUMN_X + 2 * COLUMN_WIDTH, j + k1 * k - (rowImages.getHeight(0) >> 1), COLUMN_WIDTH, rowImages.getHeight(0), 3);
			GameUtils.drawAlignedBitmapText(g, rowFont, '0', 1, String.valueOf(k1 == 0 ? maxSlots : maxBoxes), i + COLUMN_X + 3 * COLUMN_WIDTH, j + k1 * k - (rowImages.getHeight(0) >> 1), COLUMN_WIDTH, rowImages.getHeight(0), 3);
		}

		g.drawImage(rowMarker.getImage(GameUtils.levelFrame % 2), i + ROW_ICON_X + (rowImages.getWidth(0) >> 1), j + shopItemIndex * k, 3);
	}
	
	/**
	 * Purchase popup for a shop item: buttons 11–13 buy 1, 2 or 5 with looks chosen from
	 * shopFrame, plus the back button below.
	 */
	private final void drawShopPrice(Graphics g)
	{
		int i = SCREEN_X + (SCREEN_WIDTH >> 1);
		int j = SCREEN_Y + (SCREEN_HEIGHT >> 1);
		g.drawImage(tileSet.getImage(0), i, j, 3);
		g.drawImage(shopIcons.getImage(shopItemIndex), i, j - (tileSet.getHeight(0) >> 1) + 26, 33);
		GameUtils.drawAlignedBitmapText(g, smallDigits, '0', 1, ";" + prices[shopItemIndex], i - (tileSet.getWidth(0) >> 1), j - (tileSet.getHeight(0) >> 1) + 28, tileSet.getWidth(0), 5, 0x21);
		int k = j + (tileSet.getHeight(0) - buttonImages.getHeight(3) >> 1);
		for(int l = 0; l < shopFrame.length; l++)
		{
			int i1 = i;
			int j1 = k;
			switch(l + 11)
			{
			case 11:
				i1 -= buttonImages.getWidth(3);
				GameUtils.drawImageTransformed(g, buttonImages.getImage(2 + shopFrame[l] * 3), i1 - (buttonImages.getWidth(3) >> 1), j1 - (buttonImages.getHeight(3) >> 1), 0);
				g.drawImage(buttonLabels.getImage(11), i1 + 1, j1, 3);
				break;

			case 12:
				if(animTick % 15 <= 7)
				{
					GameUtils.drawImageTransformed(g, buttonImages.getImage(0 + shopFrame[l] * 3), i1 - (buttonImages.getWidth(3) >> 1), j1 - (buttonImages.getHeight(3) >> 1), 0);
					g.drawImage(buttonLabels.getImage(12), i1, j1, 3);
				}
				break;

			case 13:
				i1 += buttonImages.getWidth(3);
				GameUtils.drawImageTransformed(g, buttonImages.getImage(2 + shopFrame[l] * 3), i1 - (buttonImages.getWidth(3) >> 1), j1 - (buttonImages.getHeight(3) >> 1), 2);
				g.drawImage(buttonLabels.getImage(13), i1 - 1, j1, 3);
				break;
			}
		}

		int back = k + buttonImages.getHeight(4);
		GameUtils.drawImageTransformed(g, buttonImages.getImage(4), i - (buttonImages.getWidth(3) >> 1), back - (buttonImages.getHeight(3) >> 1), 1);
		g.drawImage(buttonLabels.getImage(4), i, back - 2, 3);
	}
	
	/**
	 * Draws the three tab headers overlapping by 6 pixels; tab i uses the highlighted row image
	 * and even-numbered tabs are drawn with transform 1.
	 */
	private final void drawTabs(Graphics g, int i)
	{
		for(int j = 0; j < 3; j++)
		{
			GameUtils.drawImageTransformed(g, rowImages.getImage(j == i ? 2 : 1), SCREEN_X + TAB_X + j * (rowImages.getWidth(1) - 6), SCREEN_Y, j % 2 == 0 ? 1 : 0);
			GameUtils.drawImageAligned(g, tabImages.getImage(j), SCREEN_X + TAB_X + j * (rowImages.getWidth(1) - 6), SCREEN_Y, rowImages.getWidth(1), rowImages.getHeight(1), 0, 3);
		}

	}
	
	/**
	 * Draws the intro card, the tally screens, the result reveal and the total-score card over the
	 * map view.
	 */
	private final void drawStatusScreen(Graphics g)
	{
		switch(state)
		{
		case 0:
			g.drawImage(titleImages.getImage(0), camera.originX + camera.offsetX + (camera.visibleWidth >> 1), camera.originY + camera.offsetY + (camera.visibleHeight >> 1), 33);
			GameUtils.drawAlignedBitmapText(g, accountFont, '0', 1, String.valueOf(targetScore), camera.originX + camera.offsetX, camera.originY + camera.offsetY + (camera.visibleHeight + titleImages.getHeight(0) >> 1), camera.visibleWidth, camera.visibleHeight, 0x11);
			break;

		case 16:
		case 17:
		{
			// When the five-row result layout does not fit the view's height, the header moves up
			// to the top of the screen.
			int i = camera.originY + camera.offsetY + 4;
			if(4 + rankImages.getHeight(0) + 6 + (rankImages.getHeight(2) + 2) * 5 > camera.visibleHeight)
				i = SCREEN_Y + 4;
			g.drawImage(rankImages.getImage(0), camera.originX + camera.offsetX + (camera.visibleWidth >> 1), i, 17);
			g.drawImage(rankImages.getImage(1), camera.originX + camera.offsetX + (camera.visibleWidth >> 1), camera.originY + camera.offsetY + (camera.visibleHeight >> 1), 33);
			GameUtils.drawAlignedBitmapText(g, textFont, '0', 1, String.valueOf(pendingCoins), camera.originX + camera.offsetX, camera.originY + camera.offsetY + (camera.visibleHeight + rankImages.getHeight(1) >> 1), camera.visibleWidth, camera.visibleHeight, 0x11);
			break;
		}

		case 18:
		{
			int l = camera.originX + camera.offsetX + 4;
			int j1 = camera.originX + camera.offsetX + (camera.visibleWidth >> 1);
			int l1 = camera.originY + camera.offsetY + 4;
			int i2 = camera.originY + camera.offsetY + 4 + rankImages.getHeight(0) + 6;
			int j2 = camera.visibleWidth >> 1;
			// Row spacing is the larger of one row height plus 2 and a fifth of the space under
			// the header.
			int k2 = Math.max(rankImages.getHeight(2) + 2, (camera.visibleHeight - (rankImages.getHeight(0) + 6)) / 5);
			if(4 + rankImages.getHeight(0) + 6 + (rankImages.getHeight(2) + 2) * 5 > camera.visibleHeight)
			{
				l1 = SCREEN_Y + 4;
				i2 = SCREEN_Y + 4 + rankImages.getHeight(0) + 6;
				k2 = Math.max(rankImages.getHeight(2) + 2, (SCREEN_HEIGHT - (rankImages.getHeight(0) + 6)) / 5);
			}
			g.drawImage(rankImages.getImage(0), camera.originX + camera.offsetX + (camera.visibleWidth >> 1), l1, 17);
			// Rows appear one at a time every 10 ticks of endTimer: coins, target, the two
			// x:slotCount counters, then stars or the failure image; accept in state 18 jumps
			// endTimer to 50 to show them all.
			if(endTimer < 10)
				break;
			g.drawImage(rankImages.getImage(2), l, i2, 20);
			GameUtils.drawAlignedBitmapText(g, textFont, '0', 1, String.valueOf(coins), j1, i2, j2, rankImages.getHeight(2), 3);
			if(endTimer < 20)
				break;
			g.drawImage(rankImages.getImage(3), l, i2 + k2, 20);
			GameUtils.drawAlignedBitmapText(g, textFont, '0', 1, String.valueOf(targetScore), j1, i2 + k2, j2, rankImages.getHeight(2), 3);
			if(endTimer < 30)
				break;
			g.drawImage(rankImages.getImage(4), l, i2 + k2 * 2, 20);
			GameUtils.drawAlignedBitmapText(g, textFont, '0', 1, pendingApprovals + ":" + slotCount, j1, i2 + k2 * 2, j2, rankImages.getHeight(2), 3);
			if(endTimer < 40)
				break;
			g.drawImage(rankImages.getImage(5), l, i2 + k2 * 3, 20);
			GameUtils.drawAlignedBitmapText(g, textFont, '0', 1, doneCount + ":" + slotCount, j1, i2 + k2 * 3, j2, rankImages.getHeight(2), 3);
			if(endTimer < 50)
				break;
			if(starCount != -1)
			{
				g.drawImage(rankImages.getImage(6), l, i2 + k2 * 4, 20);
				GameUtils.drawAlignedBitmapText(g, rankFont, '0', 1, String.valueOf(starCount), j1, i2 + k2 * 4, j2, rankImages.getHeight(2), 3);
				break;
			}
			g.drawImage(rankImages.getImage(7), l, i2 + k2 * 4, 20);
			break;
		}

		case 19:
			g.drawImage(rankImages.getImage(8), camera.originX + camera.offsetX + (camera.visibleWidth >> 1), camera.originY + camera.offsetY + (camera.visibleHeight >> 1), 33);
			GameUtils.drawAlignedBitmapText(g, accountFont, '0', 1, String.valueOf(totalScore), camera.originX + camera.offsetX, camera.originY + camera.offsetY + (camera.visibleHeight + rankImages.getHeight(8) >> 1), camera.visibleWidth, camera.visibleHeight, 0x11);
			break;
		}
	}
	
	public final void hideNotify()
	{
	}
	
	public final void showNotify()
	{
	}
	
	/**
	 * Forwards a mode to the shared menu only while it is open; otherwise the call has no effect.
	 */
	public final void setMode(int mode)
	{
		if(GameData.menuItems != null)
		{
			GameData.menuState = (byte)mode;
			GameData.nextMenuState = GameData.menuState;
		}
	}
	
	/**
	 * Off-screen image holding the status line or a toast; null while the in-game menu has
	 * released it.
	 */
	private Image buffer;
	private Graphics bufferGraphics;
	private int textWidth;
	/**
	 * Map, sprite templates and layers: 0 shots, 1 cursors, 2 reach markers, 3 the type-12 and
	 * type-13 sprites, 4 spawners, 5 units, 6 unit partners.
	 */
	private TileMap level = new TileMap();
	private TileView camera;
	private Sprite player;
	private Sprite cursor;
	private Sprite goal;
	private Sprite helperSprite;
	/**
	 * Templates by sprite id, configured in place by spawnSprite; entries stay null where the
	 * level has no template.
	 */
	private Sprite spriteTypes[];
	/**
	 * 0 intro, 1 play, 2 unlock notice, 3 and 12 purchase grid, 4 and 13 batch buttons, 5 slot
	 * chooser, 6 and 11 restock, 7 tool chooser, 8–10 menu tabs, 14 shop popup, 15–19 end
	 * sequence; each pair is the map and menu-screen version of one screen.
	 */
	private byte state = 0;
	/**
	 * Simulation speed 0–2, changed with keys 2 and 8 and shown by the HUD timer icon.
	 */
	private byte selection = 2;
	private byte menuState = 8;
	/**
	 * Status-line subject: 0 default, 1 spawner, 2 tool; lastInfoKey holds the spawner typeId or
	 * the tool index.
	 */
	private byte infoMode = 0;
	private int lastInfoKey = -1;
	/**
	 * Set when a strike or a tool grant changes numbers in the status line, and consumed by
	 * refreshStatus.
	 */
	private boolean textChanged = false;
	private boolean pendingRefresh = false;
	/**
	 * Cursor cell, kept in step with the player sprite's pixel position; tileType caches that
	 * cell's tile id.
	 */
	private int playerCol;
	private int playerRow;
	private int tileType;
	private int lineHeight;
	private int saveSlot = 0;
	private int coins;
	private int targetScore;
	/**
	 * Stage length, compared against elapsed * 66.
	 */
	private int timeLimit;
	private int slotCount;
	/**
	 * Cap on placed spawners, counted by usedCount and raised by shop item 0 up to maxSlots;
	 * maxBoxes caps the slots shop item 1 can add.
	 */
	private int maxUnits;
	private int maxSlots;
	private int maxBoxes;
	private int elapsed;
	private int elapsedStep;
	private int usedCount;
	/**
	 * Scheduled units not yet spawned.
	 */
	private int remaining;
	/**
	 * Bit c is set when the schedule spawns unit code c.
	 */
	private int unlockedMask;
	/**
	 * End-of-stage payout still to count into coins, pendingStep per frame.
	 */
	private int pendingCoins;
	private int pendingStep;
	/**
	 * Units still walking at time-out; pendingApprovals starts at slotCount and drops for each
	 * delivery at full fill.
	 */
	private int doneCount;
	private int pendingApprovals;
	/**
	 * Blink clock for popup buttons, reset whenever a popup opens.
	 */
	private int animTick;
	private int flashTimer;
	private int flashSlot;
	private int blinkTimer;
	/**
	 * Index in layer 4 of the spawner under the cursor, or -1.
	 */
	private int selectedIndex = -1;
	private int lastKeys = 0;
	private int repeatCount = 0;
	private int starCount;
	private int totalScore;
	/**
	 * Grid cursor: row into stages, and column 0–3 where 3 is the exit column.
	 */
	private int worldIndex = 0;
	private int stageIndex = 0;
	/**
	 * Selected slot; scrollTop is the first slot row shown in the menu list.
	 */
	private int itemIndex = 0;
	private int scrollTop = 0;
	private int shopIndex = 0;
	private int shopItemIndex = 0;
	private int endTimer = 0;
	private int visibleRows;
	private int visibleItems;
	/**
	 * Enabled flags for the five restock or batch buttons, 1 meaning enabled.
	 */
	private byte menuFrame[] = {
		1, 1, 1, 1, 1
	};
	/**
	 * Enabled flags for buying 1, 2 or 5 of a shop item.
	 */
	private byte shopFrame[] = {
		1, 1, 1
	};
	private byte actionFlags;
	private byte shopFlags;
	/**
	 * Strikes per [world][shape]; 50 strikes of shape 0 or 1 unlock the next shape.
	 */
	private int counters[][] = {
		new int[3], new int[3], new int[3], new int[3], new int[3], new int[3], new int[3], new int[3], new int[3], new int[3], 
		new int[3]
	};
	/**
	 * Scroll position of long text inside the buffer; textScroll is the extra offset drawToast
	 * applies to the whole buffer until scrollText folds it in.
	 */
	private int textX;
	private int textScroll;
	private int toastTimer;
	private String text;
	private String toast;
	private String labelsA[];
	private String labelsB[];
	private ImageBank hudBar;
	private ImageBank timerIcons;
	private ImageBank bigDigits;
	private ImageBank smallDigits;
	private ImageBank tileSet;
	private ImageBank itemIcons;
	private ImageBank cursorImages;
	private ImageBank buttonImages;
	private ImageBank buttonLabels;
	private ImageBank unitIcons;
	private ImageBank shopIcons;
	private ImageBank tabImages;
	private ImageBank rowImages;
	private ImageBank headerImages;
	private ImageBank rowFont;
	private ImageBank rowMarker;
	private ImageBank titleImages;
	private ImageBank rankImages;
	private ImageBank accountFont;
	private ImageBank textFont;
	private ImageBank rankFont;
	/**
	 * Per slot {code world * 3 + shape or -1, stock, spawners placed}.
	 */
	private int slots[][];
	/**
	 * Per listed world {world, shape 0, shape 1, shape 2}, nonzero meaning unlocked.
	 */
	private byte stages[][];
	/**
	 * Per tool, the use count shown beside the stock held in ownedCounts.
	 */
	private byte useCounts[] = new byte[3];
	private byte ownedCounts[] = new byte[3];
	/**
	 * Shop prices: item 0 raises the spawner cap, item 1 adds a slot.
	 */
	private short prices[] = {
		500, 900
	};
	/**
	 * {time in ticks, code} entries; scheduleIndex is the next one to run.
	 */
	private short schedule[][];
	private String tutorialTexts[];
	private TextBox dialog = null;
	private int scheduleIndex;
	/**
	 * Set by checkRecord when coins beat the stored best and passed to the appraisal scene.
	 */
	public boolean newRecord;
	/**
	 * Frames since the dialog opened, gating its dismissal.
	 */
	public int dialogTimer;
	/**
	 * Spawner price per [world][shape]; every buy, restock, refund and value amount in this class
	 * derives from it.
	 */
	private static final short priceTable[][] = {
		{
			10, 15, 20
		}, {
			12, 18, 24
		}, {
			14, 21, 28
		}, {
			16, 24, 30
		}, new short[3], new short[3], {
			6, 8, 10
		}, new short[3], {
			4, 8, 12
		}, {
			2, 8, 14
		}, new short[3]
	};
	/**
	 * Per world, the unit codes whose icons drawSlots shows beside that world's row; rows of -1
	 * show none.
	 */
	private static final byte typeLayout[][] = {
		{
			0, 2, 3
		}, {
			1, 2, 3
		}, {
			2, 0, 1
		}, {
			3, 0, 1
		}, {
			-1, -1, -1
		}, {
			-1, -1, -1
		}, {
			-1, -1, -1
		}, {
			-1, -1, -1
		}, {
			-1, -1, -1
		}, {
			-1, -1, -1
		}, {
			-1, -1, -1
		}
	};

}
