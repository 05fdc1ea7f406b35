/*
 * Runs a high score table held in GameData's int and string stores, in two modes: name entry after
 * a qualifying score (state 0) and a plain table view (state 1). The static open call stores its
 * settings in static fields and finds the row the new score takes. A new instance must be created
 * after that call, because the constructor loads the sprites and runs refresh, which reads those
 * fields. refresh draws everything static once into a full-screen off-screen image and, in state
 * 0, shifts the table to make room for the new score. Each frame, update handles keys and paint
 * copies that image and adds the parts that change: the typed name, the grid cursor, or a pulsing
 * highlight on the new row.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HighScoreScreen implements Screen
{
	private static final int listWidth = GameUtils.screenWidth - 20;
	/**
	 * The letter grid has seven columns, but the width is split into eighths, so it is narrower
	 * than the list; with a 176-pixel screen this gives (176-20)/8 = 19 pixels per cell.
	 */
	private static final int cellWidth = (GameUtils.screenWidth - 20) / 8;
	private static final int cellHeight = Math.max(21, (GameUtils.screenHeight - 60 - 58) / 5);
	private static final int scoreWidth = 7 * cellWidth;
	private static final int scoreHeight = 4 * cellHeight;
	/**
	 * Subtraction binds tighter than the shift, so this halves the space left beside the grid and
	 * centres it horizontally.
	 */
	private static final int listX = GameUtils.screenWidth - scoreWidth >> 1;
	/**
	 * Centres the four grid rows between a 59-pixel top band and a 58-pixel bottom band, then
	 * moves them below the top band.
	 */
	private static final int listY = ((GameUtils.screenHeight - 59 - 58 - scoreHeight >> 1) + 59);
	private static final int nameFieldX = GameUtils.screenWidth - 67 - 11;
	private static final int nameFieldY = GameUtils.screenWidth - 67 - 11;
	private static final int backX = GameUtils.screenWidth - 22;
	private static final int backY = GameUtils.screenHeight - 12;
	private static final int nextX = GameUtils.screenWidth - 22;
	private static final int nextY = GameUtils.screenHeight - 12;
	private static final int rowWidth = GameUtils.screenWidth - 20;
	/**
	 * Five table rows start at y 53 and leave 15 pixels at the bottom; each row is at least 24
	 * pixels high.
	 */
	private static final int rowHeight = Math.max((GameUtils.screenHeight - 53 - 15) / 5, 24);
	/**
	 * refresh indexes this by row number, so it gives colours for rows 0 to 4.
	 */
	private static final int[] rowColors = { -8775, -986896, -3014709, -986896, -13365 };
	private static final int nameTextWidth = rowWidth - 2;
	private static final int nameTextHeight = rowHeight - 2;
	private static final int scoreTextWidth = rowWidth - 2;
	private static final int scoreTextHeight = rowHeight - 2;
	private static final int hintX = GameUtils.screenWidth - 20;
	private static final int hintY = GameUtils.screenHeight - 10;
	/**
	 * The settings from here to state are static, so they are set by open and read by whichever
	 * instance is built afterwards.
	 */
	private static boolean allowBack;
	private static int returnState;
	private static int entryCount;
	private static int scoresOffset;
	private static int nameOffset;
	private static int newScoreSlot;
	private static boolean resetOnExit;
	private static boolean formatAsTime;
	/**
	 * -1 means the score in newScoreSlot does not beat any row in the table.
	 */
	private static int insertIndex = -1;
	private static int state = 0;
	/**
	 * Grid cursor position, column 0 to 6 and row 0 to 3; update wraps it at both edges.
	 */
	private int cursorCol = 0;
	private int cursorRow = 0;
	private Image spinnerImage = null;
	private Graphics spinnerGraphics = null;
	/**
	 * Created only in refresh's state 0 branch; update and paint read it in state 0 without a null
	 * check.
	 */
	private StringBuffer nameBuffer;
	private ImageBank headerSprites;
	private ImageBank cursorSprites;
	private ImageBank letterSprites;
	private ImageBank emptyNameSprites;
	private ImageBank digitSprites;
	private ImageBank buttonSprites;
	private ImageBank hintSprites;
	public TextBox nameBox;

	private void loadResources()
	{
		// spinnerImage is set last, so a non-null value shows this instance has already loaded
		// everything.
		if (spinnerImage != null)
			return;
		// Every getResourceImage call sits between a loadResources call and the next
		// clearResources call, so images are taken from the pack that is currently loaded.
		GameData.startLoading();
		GameUtils.loadingProgress = 10;
		GameUtils.loadResources("/highscore.pak");
		GameUtils.loadingProgress = 40;
		headerSprites = new ImageBank();
		headerSprites.add(GameUtils.getResourceImage(32));
		headerSprites.add(GameUtils.getResourceImage(31));
		headerSprites.add(GameUtils.getResourceImage(28));
		headerSprites.add(GameUtils.getResourceImage(44));
		headerSprites.add(GameUtils.getResourceImage(45));
		headerSprites.add(GameUtils.getResourceImage(41));
		headerSprites.add(GameUtils.getResourceImage(36));
		cursorSprites = new ImageBank();
		cursorSprites.add(GameUtils.getResourceImage(40));
		GameUtils.loadingProgress = 60;
		letterSprites = new ImageBank();
		// Letters go into bank slots 0 to 25; update appends 'A' + slot and the text drawing uses
		// 'A' as its base, so each character maps back to the same slot.
		for (int i = 1; i <= 26; i++)
		{
			letterSprites.add(GameUtils.getResourceImage(i));
		}
		emptyNameSprites = new ImageBank();
		emptyNameSprites.add(GameUtils.getResourceImage(27));
		GameUtils.loadingProgress = 70;
		buttonSprites = new ImageBank();
		buttonSprites.add(GameUtils.getResourceImage(35));
		buttonSprites.add(GameUtils.getResourceImage(33));
		buttonSprites.add(GameUtils.getResourceImage(0));
		buttonSprites.add(GameUtils.getResourceImage(37));
		buttonSprites.add(GameUtils.getResourceImage(34));
		GameUtils.loadingProgress = 80;
		hintSprites = new ImageBank();
		hintSprites.add(GameUtils.getResourceImage(30));
		hintSprites.add(GameUtils.getResourceImage(39));
		hintSprites.add(GameUtils.getResourceImage(38));
		hintSprites.add(GameUtils.getResourceImage(29));
		hintSprites.add(GameUtils.getResourceImage(42));
		hintSprites.add(GameUtils.getResourceImage(43));
		GameUtils.splitString(GameUtils.decodeUtf8(GameUtils.copyResource(46)), '\n');
		GameUtils.clearResources();
		GameUtils.loadingProgress = 90;
		GameUtils.loadResources("/account.pak");
		digitSprites = new ImageBank();
		// Ten digit images, slots 0 to 9, matched to characters through the base '0'.
		for (int i = 21; i <= 30; i++)
			digitSprites.add(GameUtils.getResourceImage(i));
		GameUtils.clearResources();
		spinnerImage = GameUtils.createImage(GameUtils.screenWidth, GameUtils.screenHeight);
		spinnerGraphics = spinnerImage.getGraphics();
		GameUtils.loadingProgress = 100;
	}

	// Returns the table position the new score would take, or -1 if it does not qualify
	public static int open(boolean canGoBack, int nextState, int count, int scoreBase, int nameBase, int scoreSlot, boolean clearAfter, boolean showAsTime)
	{
		// Clears the mode and the insert index so that nothing from an earlier table carries over.
		state = 0;
		allowBack = canGoBack;
		returnState = nextState;
		entryCount = count;
		scoresOffset = scoreBase;
		nameOffset = nameBase;
		newScoreSlot = scoreSlot;
		resetOnExit = clearAfter;
		formatAsTime = showAsTime;
		insertIndex = -1;
		// A negative scoreSlot skips the search and shows the table only. The scan takes the first
		// row whose score is strictly lower, so a tie ranks below the existing entry. With a table
		// of 90, 70, 50 and a new score of 70, the result is 2.
		if (scoreSlot >= 0)
			for (int i = 0; i < count; i++)
				if (GameData.getIntStore(scoreSlot) > GameData.getIntStore(scoreBase + i))
				{
					insertIndex = i;
					break;
				}
		return insertIndex;
	}

	public HighScoreScreen()
	{
		nameBox = new TextBox(0, GameUtils.screenWidth - 22, GameUtils.screenHeight - 11 - 13, -16777216, -16777216, 0, 0);

		nameBox.setText("");
		// Sprites must be loaded before refresh draws with them into spinnerGraphics.
		loadResources();
		refresh();
	}

	public final void setMode(int mode)
	{
		// Only changes the mode; the cached image keeps the old layout until refresh runs again.
		state = mode;
	}

	public final void refresh()
	{
		// Rebuilds the whole cached image from a white fill, so every refresh starts from a blank
		// canvas.
		spinnerGraphics.setColor(-1);
		spinnerGraphics.fillRect(0, 0, spinnerImage.getWidth(), spinnerImage.getHeight());
		hintSprites.tileImage(spinnerGraphics, 0, 0, 0, GameUtils.screenWidth, hintSprites.getHeight(0), 0);
		hintSprites.tileImage(spinnerGraphics, 1, 0, 0, hintSprites.getWidth(1), GameUtils.screenHeight, 0);
		hintSprites.tileImage(spinnerGraphics, 1, GameUtils.screenWidth - hintSprites.getWidth(1), 0, hintSprites.getWidth(1), GameUtils.screenHeight, 2);
		hintSprites.drawRegion(spinnerGraphics, 3, 0, 0, GameUtils.screenWidth, GameUtils.screenHeight, 0, 20);
		hintSprites.drawRegion(spinnerGraphics, 3, 0, 0, GameUtils.screenWidth, GameUtils.screenHeight, 2, 24);
		switch (state)
		{
		case 0:
			if (insertIndex >= 0)
			{
				// Shift lower entries down to make room for the new score
				for (int i = entryCount - 1; i > insertIndex; i--)
				{
					GameData.setIntStore(scoresOffset + i, GameData.getIntStore(scoresOffset + i - 1));
					GameData.setStringStore(nameOffset + i, GameData.getStringStore(nameOffset + i - 1));
				}
				GameData.setIntStore(scoresOffset + insertIndex, GameData.getIntStore(newScoreSlot));
				nameBuffer = new StringBuffer("");
				headerSprites.drawRegion(spinnerGraphics, 0, 10, 10, listWidth, 30, 0, 6);
				headerSprites.tileImage(spinnerGraphics, 5, 67, 38, nameFieldY, headerSprites.getHeight(5), 0);
				headerSprites.drawRegion(spinnerGraphics, 2, 10, 40, listWidth, 19, 0, 36);
				headerSprites.tileImage(spinnerGraphics, 5, 67, 57, nameFieldX, headerSprites.getHeight(5), 0);
				headerSprites.drawRegion(spinnerGraphics, 4, 0, 0, GameUtils.screenWidth, GameUtils.screenHeight, 0, 33);
				String str = formatAsTime ? GameUtils.formatTime(GameData.getIntStore(newScoreSlot)) : String.valueOf(GameData.getIntStore(newScoreSlot));
				GameUtils.drawAlignedBitmapText(spinnerGraphics, digitSprites, '0', 1, str, 67, 40, nameFieldX, 17, 33);
				// Seven columns by four rows gives 28 cells, and the first 26 hold letters. Cell
				// index row * 7 + col is the same sum update uses to choose a letter.
				for (int col = 0; col < 7; col++)
				{
					for (int row = 0; row < 4; row++)
					{
						int index = row * 7 + col;
						if (index < letterSprites.size())
						{
							letterSprites.drawRegion(spinnerGraphics, index, listX + col * cellWidth, listY + row * cellHeight, cellWidth, cellHeight, 0, 3);
						}
					}
				}
				buttonSprites.drawRegion(spinnerGraphics, 0, 11, 11, backX, backY, 0, 36);
				buttonSprites.drawRegion(spinnerGraphics, 1, 11, 11, nextX, nextY, 0, 40);
				break;
			}
			// No qualifying score, so the code switches to the table view and falls through into
			// it.
			state = 1;
		case 1:
			// The source score is cleared only in the table view, so it stays in place while a
			// name is still being entered.
			if (state == 1)
				if (resetOnExit)
					GameData.setIntStore(newScoreSlot, 0);
			headerSprites.drawRegion(spinnerGraphics, 1, 10, 10, 104, 38, 0, state == 1 ? 3 : 10);
			headerSprites.drawRegion(spinnerGraphics, 3, 0, 0, GameUtils.screenWidth, GameUtils.screenHeight, 0, 24);
			hintSprites.tileImage(spinnerGraphics, 4, 10, 48, GameUtils.screenWidth - 10 - headerSprites.getWidth(3), hintSprites.getHeight(4), 0);
			hintSprites.drawImage(spinnerGraphics, 5, 10 - hintSprites.getWidth(5), 48);
			// A row's text is placed at (rowHeight - 2 + 2) * i, which equals the row's top plus
			// one, so text and colour bands stay aligned.
			for (int i = 0; i < entryCount; i++)
			{
				spinnerGraphics.setColor(rowColors[i]);
				spinnerGraphics.fillRect(10, 53 + rowHeight * i, rowWidth, rowHeight);
				GameUtils.drawAlignedBitmapText(spinnerGraphics, letterSprites, 'A', 1, GameData.getStringStore(nameOffset + i), 11, 54 + (nameTextHeight + 2) * i, nameTextWidth, nameTextHeight, 6);
				String str = formatAsTime ? GameUtils.formatTime(GameData.getIntStore(scoresOffset + i)) : String.valueOf(GameData.getIntStore(scoresOffset + i));
				GameUtils.drawAlignedBitmapText(spinnerGraphics, digitSprites, '0', 1, str, 11, 54 + (scoreTextHeight + 2) * i, scoreTextWidth, scoreTextHeight, 10);
			}
			buttonSprites.drawRegion(spinnerGraphics, 2, 10, 10, hintX, hintY, 0, 40);
			break;
		}
	}

	public final void update()
	{
		// Within the else-if chain, at most one key action is taken per frame; the first matching
		// mask wins.
		int letter;
		switch (state)
		{
		case 0:
			if (GameData.isPressed(16400))
			{
				cursorCol -= 1;
				if (cursorCol < 0)
					cursorCol = 6;
			}
			else if (GameData.isPressed(32832))
			{
				cursorCol += 1;
				if (cursorCol >= 7)
					cursorCol = 0;
			}
			else if (GameData.isPressed(4100))
			{
				cursorRow -= 1;
				if (cursorRow < 0)
					cursorRow = 3;
			}
			else if (GameData.isPressed(8448))
			{
				cursorRow += 1;
				if (cursorRow >= 4)
					cursorRow = 0;
			}
			else if (GameData.isPressed(4456480))
			{
				// Cells 26 and 27 of the grid are empty, so letter values of 26 or more add
				// nothing.
				letter = cursorCol + cursorRow * 7;
				// Names are capped at six characters.
				if ((nameBuffer.length() < 6) && (letter < 26))
					nameBuffer.append((char)(65 + letter));
			}
			else if (GameData.isPressed(2228224))
			{
				// On an empty name this key fills in the default name "SOTODO"; otherwise it
				// deletes the last character.
				if (nameBuffer.length() == 0)
					nameBuffer.append("SOTODO");
				else
					nameBuffer.setLength(nameBuffer.length() - 1);
			}
			else if (GameData.isPressed(65536))
			{
				// Confirming an empty name only fills in the default and returns, so saving takes
				// a second confirm.
				if (nameBuffer.length() == 0)
				{
					nameBuffer.append("SOTODO");
					return;
				}
				// Stores the name in the row refresh opened for it, then saves all data before
				// leaving the scene.
				GameData.setStringStore(nameOffset + insertIndex, nameBuffer.toString());
				GameData.saveData();
				if (allowBack)
				{
					GameData.changeScene(returnState);
				}
				else
				{
					GameData.restartScene(1);
				}
			}
			break;
		case 1:
			// In the table view the only input is this key, which returns to the scene given to
			// open.
			if (GameData.isPressed(131072))
				GameData.changeScene(returnState);
			break;
		}
	}

	public final void paint(Graphics graphics)
	{
		// The cached image holds everything static; the code below draws only what changes each
		// frame.
		graphics.drawImage(spinnerImage, GameUtils.offsetX, GameUtils.offsetY, Graphics.TOP | Graphics.LEFT);
		switch (state)
		{
		case 0:
			// An empty name shows a placeholder image instead of text.
			if (nameBuffer.length() <= 0)
				emptyNameSprites.drawRegion(graphics, 0, GameUtils.offsetX + 67, GameUtils.offsetY + 10, nameFieldY, 28, 0, 33);
			else
				GameUtils.drawAlignedBitmapText(graphics, letterSprites, 'A', 1, nameBuffer.toString(), GameUtils.offsetX + 67, GameUtils.offsetY + 10, nameFieldY, 28, 33);
			// The cursor frame is frameCount modulo the bank size; with one cursor image this is
			// always frame 0.
			cursorSprites.drawRegion(graphics, GameUtils.frameCount % cursorSprites.size(), GameUtils.offsetX + listX + cursorCol * cellWidth, GameUtils.offsetY + listY + cursorRow * cellHeight + 8, cellWidth, cellHeight, 0, 3);
			break;
		case 1:
			// The highlight is drawn only when a new entry was placed within the table.
			if ((insertIndex >= 0) && (insertIndex < entryCount))
			{
				// Pulsing highlight on the newly entered row
				int pulse;
				// pulse follows the frame cycle 0,1,2,3,3,2,1,0. At 0 the colour is 255,255,255,
				// and at 3 it is 23,198,254. The row's text is drawn again because the fill covers
				// the cached text.
				if (GameUtils.frameCount / 4 % 2 == 0)
					pulse = GameUtils.frameCount % 4;
				else
					pulse = 3 - GameUtils.frameCount % 4;
				graphics.setColor(255 - 232 * pulse / 3, 255 - 57 * pulse / 3, 255 - pulse / 3);
				graphics.fillRect(GameUtils.offsetX + 10, GameUtils.offsetY + 53 + rowHeight * insertIndex, rowWidth, rowHeight);
				GameUtils.drawAlignedBitmapText(graphics, letterSprites, 'A', 1, GameData.getStringStore(nameOffset + insertIndex), GameUtils.offsetX + 11, GameUtils.offsetY + 54 + (nameTextHeight + 2) * insertIndex, nameTextWidth, nameTextHeight, 6);
				String str = formatAsTime ? GameUtils.formatTime(GameData.getIntStore(scoresOffset + insertIndex)) : String.valueOf(GameData.getIntStore(scoresOffset + insertIndex));
				GameUtils.drawAlignedBitmapText(graphics, digitSprites, '0', 1, str, GameUtils.offsetX + 11, GameUtils.offsetY + 54 + (scoreTextHeight + 2) * insertIndex, scoreTextWidth, scoreTextHeight, 10);
			}
			break;
		}
	}

	public final void showNotify()
	{
	}

	public final void hideNotify()
	{
	}
}
