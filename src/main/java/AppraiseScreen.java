/*
 * Shows a level's result screen and acts on the player's choice. configure stores the level, star
 * count, score and record flag in static fields, and they must be set before the constructor or
 * refresh runs, because loading picks the label image from the star count. refresh loads the pack
 * images and renders the fixed parts once into canvasImage; paint then copies that image each
 * frame and adds only the cursor. A star count of -1 turns on a two-button menu driven by update;
 * any other count waits for one confirm key and then records progress through confirmChoice.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppraiseScreen implements Screen, LayoutConstants {

	//--------------------------------------------------------------------------

	private static int level;
	/**
	 * These statics are shared between configure and every instance, so each new screen reads
	 * whatever configure last stored.
	 */
	private static int starCount;
	private static int score;
	private static boolean newRecord;

	/**
	 * Right edge of the button column and top of the first button, relative to the screen area;
	 * paint adds SCREEN_X and SCREEN_Y to them.
	 */
	private static final int cardX = SCREEN_WIDTH - 4;
	private static final int cardY = SCREEN_HEIGHT - 44;

	//--------------------------------------------------------------------------
	
	private Image canvasImage;

	/**
	 * Filled by loadResources; buttonSprites is created only in menu mode (starCount of -1), so
	 * each use of it sits behind the same test.
	 */
	private ImageBank coverSprite;
	private ImageBank frameSprites;
	private ImageBank labelSprite;
	private ImageBank buttonSprites;

	/**
	 * Key-repeat state for the menu: lastKeys is the held-key mask being tracked, holdCount the
	 * frames it has stayed unchanged, and cursor the selected button, 0 or 1.
	 */
	private int lastKeys = 0;
	private int holdCount = 0;
	private int cursor = 0;
	
	//--------------------------------------------------------------------------

	public AppraiseScreen() {
		refresh();
	}

	//--------------------------------------------------------------------------
	
	public static void configure(int newLevel, int newStarCount, int newScore, boolean isNewRecord) {
		level = newLevel;
		starCount = newStarCount;
		score = newScore;
		newRecord = isNewRecord;
	}
	
	//--------------------------------------------------------------------------
	
	public final void refresh() {
		GameData.startLoading();
		
	// initializing
		GameUtils.loadingProgress = 5;

		// Input state is reset so a reload starts on the first button with no pending repeat.
		lastKeys = 0;
		holdCount = 0;
		cursor = 0;
	
	// loading resources
		GameUtils.loadingProgress = 20;
		loadResources();
		
	// building image
		GameUtils.loadingProgress = 80;
		buildImage();
		
	// ending
		GameUtils.loadingProgress = 100;
	}

	private final void loadResources() {
		GameUtils.loadResources("/appraise.pak");

		frameSprites = new ImageBank();
		
		for (int i = 0; i < 2; ++i)
			frameSprites.add(GameUtils.getResourceImage(0 + i));

		coverSprite = new ImageBank();
		coverSprite.add(GameUtils.getResourceImage(2));
		
		labelSprite = new ImageBank();
		// The label index is offset by the star count: -1 gives image 3, 0 gives 4 and 2 gives 6.
		labelSprite.add(GameUtils.getResourceImage(3 + starCount + 1));
		
		if (starCount == -1) {
			buttonSprites = new ImageBank();
			
			for (int i = 0; i < 3; ++i)
				buttonSprites.add(GameUtils.getResourceImage(7 + i));
		}

		GameUtils.clearResources();
	}

	private final void buildImage() {
		canvasImage = GameUtils.createImage(GameUtils.screenWidth, GameUtils.screenHeight);
		Graphics g = canvasImage.getGraphics();

		// White fill under the images, so any transparent pixels show white.
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);

	// background
		GameUtils.drawImageAligned(g, frameSprites.getImage(0), 0, 0, canvasImage.getWidth() >> 1, canvasImage.getHeight(), 0, 24);
		// Together with the call above, this draws the first frame image into the left and right
		// halves of the canvas, split at half its width.
		GameUtils.drawImageAligned(g, frameSprites.getImage(0), canvasImage.getWidth() >> 1, 0, canvasImage.getWidth() >> 1, canvasImage.getHeight(), 2, 20);

	// center frame
		GameUtils.drawImageAligned(g, frameSprites.getImage(1), (canvasImage.getWidth()>>1) - frameSprites.getWidth(1), 0, frameSprites.getWidth(1) << 1, frameSprites.getHeight(1) << 1, 2, 20);
		// The second frame image is drawn four times into the same rectangle, centred horizontally
		// at twice the image size, each time with different final arguments.
		GameUtils.drawImageAligned(g, frameSprites.getImage(1), (canvasImage.getWidth()>>1) - frameSprites.getWidth(1), 0, frameSprites.getWidth(1) << 1, frameSprites.getHeight(1) << 1, 0, 24);
		GameUtils.drawImageAligned(g, frameSprites.getImage(1), (canvasImage.getWidth()>>1) - frameSprites.getWidth(1), 0, frameSprites.getWidth(1) << 1, frameSprites.getHeight(1) << 1, 3, 36);
		GameUtils.drawImageAligned(g, frameSprites.getImage(1), (canvasImage.getWidth()>>1) - frameSprites.getWidth(1), 0, frameSprites.getWidth(1) << 1, frameSprites.getHeight(1) << 1, 1, 40);
		
	// cover
		GameUtils.drawImageAligned(g, coverSprite.getImage(0), 0, 0, canvasImage.getWidth(), canvasImage.getHeight(), 0, 36);
		
	// label
		GameUtils.drawImageAligned(g, labelSprite.getImage(0), 0, 20, canvasImage.getWidth(), canvasImage.getHeight(), 0, 17);
		
	// buttons
		if (starCount == -1) {
			// The buttons are right-aligned at cardX, with the second 5 pixels below the first;
			// paint steps the cursor by the same 5 pixels, so the two must change together.
			GameUtils.drawImageAligned(g, buttonSprites.getImage(0), cardX - buttonSprites.getWidth(0), cardY, buttonSprites.getWidth(0), buttonSprites.getHeight(0), 0, 6);
			GameUtils.drawImageAligned(g, buttonSprites.getImage(1), cardX - buttonSprites.getWidth(1), cardY + buttonSprites.getHeight(1) + 5, buttonSprites.getWidth(1), buttonSprites.getHeight(1), 0, 6);
		}
	}

	//--------------------------------------------------------------------------
	
	public final void update() {
		// Menu mode: the masked direction keys move the cursor, and a confirm key picks the scene
		// for the selected button.
		if (starCount == -1) {
			if ((GameData.pressedKeys & 0x3104) != 0)
				moveCursor(GameData.pressedKeys);
			
			// Auto-repeat: the same held mask must last more than 5 frames, after which the cursor
			// moves every frame until the mask changes or a key is released.
			int k = (GameData.heldKeys & 0x3104);
			
			// repeat the move while the same keys stay held
			if (k != 0) {
				if (lastKeys == k) {
					if (++holdCount > 5) {
						moveCursor(GameData.heldKeys);
					}
				}
				else {
					lastKeys = k;
					holdCount = 0;
				}
			}
			
			if ((GameData.releasedKeys & 0x3104) != 0)
				holdCount = 0;
			
			// Cursor 0 leads to scene 10 and cursor 1 to scene 2.
			if (GameData.isPressed(327712)) {
				if (cursor == 0)
					GameData.changeScene(10);
				else
					GameData.changeScene(2);
			}
		}
		else {
			// Outside menu mode, one confirm press stores the results and moves on.
			if (GameData.isPressed(458784))
				confirmChoice();
		}
	}
	
	private void moveCursor(int keys) {
		// Two positions wrap: from 0, --cursor gives -1 and (-1 + 2) % 2 gives 1, because adding 2
		// keeps the % operand non-negative. The first mask wins when keys from both are set.
		if ((keys & 0x1004) != 0)
			cursor = (--cursor + 2) % 2;
		else if ((keys & 0x2100) != 0)
			cursor = (++cursor) % 2;
	}
	
	private static void confirmChoice() {
		int nextState;

	// go to the score record
		if (newRecord) {
			// A new record leads to scene 4 after the score is stored in int slot 15 and
			// HighScoreScreen is opened. A negative result from open falls back to scene 10, or to
			// scene 2 on level 13.
			nextState = 4;

			// The notice flag is raised only when the record is set on level 13.
			GameData.pendingNotice = (level == 13);
			GameData.setIntStore(15, score);
		
			if (HighScoreScreen.open(false, (level != 13 ? 10 : 2), 5, 16, 0, 15, true, false) < 0)
				nextState = (level != 13 ? 10 : 2);
		}
		else
			nextState = 10;

		// The scene change is requested before the level advance and the save below, which still
		// run in this same call.
		GameData.changeScene(nextState);

	// progress
		if (level < 13) {
			// The level stops advancing at 13. Byte slot 2 holds the current level, and slot 3
			// holds the highest reached, raised only when passed: finishing level 4 with slot 3 at
			// 4 stores 5 in both.
			++level;
			GameData.setByteStore(2, level);
		
			if (level > GameData.getByteStore(3))
				GameData.setByteStore(3, level);
		}
	
		// The save runs on every confirm, including level 13, where the level does not change.
		GameData.saveData();
	}

	//--------------------------------------------------------------------------
	
	public final void paint(Graphics g) {
		g.drawImage(canvasImage, SCREEN_X, SCREEN_Y, Graphics.TOP | Graphics.LEFT);

		// The cursor image sits 2 pixels left of the selected button and moves down by that
		// button's height plus 5 per position, matching the layout in buildImage.
		if (starCount == -1) {
			// cursor
			GameUtils.drawImageAligned(g, buttonSprites.getImage(2), SCREEN_X + cardX - buttonSprites.getWidth(cursor) - buttonSprites.getWidth(2) - 2, SCREEN_Y + cardY + cursor * (buttonSprites.getHeight(cursor) + 5), buttonSprites.getWidth(cursor), buttonSprites.getHeight(cursor), 0, 6);
		}
	}
	
	//--------------------------------------------------------------------------
	
	public final void hideNotify() {}
	public final void showNotify() {}
	public final void setMode(int mode) {}
	
	//--------------------------------------------------------------------------
}
