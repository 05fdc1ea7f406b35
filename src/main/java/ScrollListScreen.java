/*
 * Shows a scrolling list with five rows visible at a time. Entries run from 0 to a last index read
 * from byte store 3, and the cursor position is restored from byte store 2. Each visible row shows
 * its 1-based number; when the int store at 1 plus the entry index is positive, it also shows that
 * value and the byte store at 4 plus the index. refresh resets the scroll state, loads sprites
 * once, and redraws a static background. update moves the cursor, with auto-repeat while a key is
 * held, and keeps the five-row window around it. Selecting saves the cursor to byte store 2 and
 * changes to scene 6; going back changes to scene 2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollListScreen implements Screen, LayoutConstants
{
	private Image background;
	private ImageBank iconSprites;
	private ImageBank digitSprites;
	private ImageBank nameSprites;
	private ImageBank accountSprites;

	/**
	 * lastPressed holds the direction bits held on the last frame; pressCount counts the frames
	 * they have stayed the same.
	 */
	private int lastPressed = 0;
	private int pressCount = 0;

	/**
	 * firstVisible is the list index drawn in the top row, cursor is the selected index, and
	 * lastIndex is the highest index the cursor can reach.
	 */
	public int firstVisible = 0;
	public int cursor = 0;
	public int lastIndex = 0;

	private static final int[] stripeColors = { -8775, -986896, -3014709, -986896, -13365 };

	private static final int panelWidth = SCREEN_WIDTH;
	/**
	 * Width of each side tile beside the centred header: with a 176-pixel screen this is (176 -
	 * 50) >> 1 = 63.
	 */
	private static final int panelX = (SCREEN_WIDTH - 48 - 2) >> 1;
	private static final int rowWidth = SCREEN_WIDTH - 4;
	private static final int textX = SCREEN_X + 2;
	/**
	 * 58 = 27 (header) + 21 (column title bar) + 10 (gap).
	 */
	private static final int rowsTop = SCREEN_Y + 27 + 21 + 10;
	/**
	 * Splits the height left after the 58-pixel header and a 13-pixel footer into five rows; with
	 * a height of 208 this gives (208 - 71) / 5 = 27.
	 */
	private static final int rowHeight = (SCREEN_HEIGHT - 27 - 21 - 10 - 13) / 5;
	private static final int numberX = SCREEN_X + 2;
	private static final int listTop = rowsTop;
	private static final int listWidth = rowWidth;
	private static final int listRowStep = rowHeight;
	private static final int scoreX = SCREEN_X + SCREEN_WIDTH - 2 - 32;
	private static final int scoreTop = rowsTop;
	private static final int scoreStep = rowHeight;
	private static final int barWidth = LayoutConstants.SCREEN_WIDTH;
	private static final int barHeight = rowHeight;

	public ScrollListScreen()
	{
		refresh();
	}

	public final void refresh()
	{
		GameData.startLoading();
		GameUtils.loadingProgress = 5;

		lastPressed = 0;
		pressCount = 0;
		firstVisible = 0;
		// Restores the cursor from the same store update writes to on select, so the list reopens
		// on the last chosen entry.
		cursor = GameData.getByteStore(2);
		lastIndex = GameData.getByteStore(3);

		GameUtils.loadingProgress = 20;
		loadSprites();
		GameUtils.loadingProgress = 80;
		buildBackground();
		GameUtils.loadingProgress = 100;
	}

	private final void loadSprites()
	{
		// Sprites load only on the first refresh; later refreshes reuse them.
		if (iconSprites == null)
		{
			GameUtils.loadResources("/select.pak");
			iconSprites = new ImageBank();
			for (int i = 0; i < 8; i++)
			{
				iconSprites.add(GameUtils.getResourceImage(0 + i));
			}
			digitSprites = new ImageBank();
			for (int i = 0; i < 10; i++)
			{
				digitSprites.add(GameUtils.getResourceImage(8 + i));
			}
			nameSprites = new ImageBank();
			for (int i = 0; i < 10; i++)
			{
				nameSprites.add(GameUtils.getResourceImage(18 + i));
			}
			GameUtils.clearResources();
			GameUtils.loadResources("/account.pak");
			accountSprites = new ImageBank();
			for (int i = 0; i < 3; i++)
			{
				accountSprites.add(GameUtils.getResourceImage(33 + i));
			}
			GameUtils.clearResources();
		}
	}

	private final void buildBackground()
	{

		background = GameUtils.createImage(GameUtils.screenWidth, GameUtils.screenHeight);
		Graphics graphics = background.getGraphics();

		graphics.setColor(16777215);
		graphics.fillRect(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);

		GameUtils.drawImageAligned(graphics, iconSprites.getImage(0), 0, 0, panelWidth, 27, 0, Graphics.HCENTER | Graphics.VCENTER);
		GameUtils.tileImage(graphics, iconSprites.getImage(5), 0, 2, panelX, 23, 0);
		GameUtils.tileImage(graphics, iconSprites.getImage(5), LayoutConstants.SCREEN_WIDTH - panelX, 2, panelX, 23, 0);
		GameUtils.drawImageAligned(graphics, iconSprites.getImage(1), 2, 27, rowWidth, 21, 0, Graphics.VCENTER | Graphics.LEFT);
		GameUtils.drawImageAligned(graphics, iconSprites.getImage(2), 2, 27, rowWidth, 21, 0, Graphics.HCENTER | Graphics.VCENTER);
		GameUtils.drawImageAligned(graphics, iconSprites.getImage(3), 2, 27, rowWidth, 21, 0, Graphics.VCENTER | Graphics.RIGHT);

		// The stripes start at y 58 of the background, which lands on rowsTop once paint draws it
		// at SCREEN_Y.
		for (int i = 0; i < 5; i++)
		{
			graphics.setColor(stripeColors[i]);
			graphics.fillRect(0, 58 + barHeight * i, barWidth, barHeight);
		}
	}

	public final void update()
	{
		int held;

		if ((GameData.pressedKeys & 0x3104) != 0)
		{
			scroll(GameData.pressedKeys);
		}

		// Auto-repeat while a direction key is held
		if ((held = GameData.heldKeys & 0x3104) != 0)
		{
			if (lastPressed == held)
			{
				if (++pressCount > 5)
				{
					scroll(GameData.heldKeys);
				}
			}
			else
			{
				lastPressed = held;
				pressCount = 0;
			}
		}

		if ((GameData.releasedKeys & 0x3104) != 0)
		{
			pressCount = 0;
		}

		// Moves the five-row window just enough to keep the cursor visible; for example, cursor 7
		// with firstVisible 2 gives 2 + 4 < 7, so firstVisible becomes 3.
		if (firstVisible > cursor)
			firstVisible = cursor;
		else if (firstVisible + 5 - 1 < cursor)
			firstVisible = cursor - 5 + 1;

		if (GameData.isPressed(327712))
		{
			GameData.setByteStore(2, cursor);
			GameData.saveData();
			GameData.changeScene(6);
		}
		else if (GameData.isPressed(131072))
		{
			GameData.changeScene(2);
		}
	}

	private void scroll(int keys)
	{
		// Up is checked first, so when both up and down bits are set, up wins. The cursor stops at
		// 0 and at lastIndex and does not wrap.
		if ((keys & 4100) != 0)
		{
			if (cursor <= 0)
			{
				return;
			}
			cursor -= 1;
		}
		else if ((keys & 8448) != 0)
		{
			if (cursor >= lastIndex)
			{
				return;
			}
			cursor += 1;
		}
	}

	public final void paint(Graphics graphics)
	{
		graphics.drawImage(background, LayoutConstants.SCREEN_X, LayoutConstants.SCREEN_Y, Graphics.TOP | Graphics.LEFT);

		// Pulsing highlight on the selected row
		int pulse;
		// Triangle wave 0,1,2,3,3,2,1,0 over eight frames; the fill runs from white at 0 to
		// 23,198,254 at 3.
		if (GameUtils.frameCount / 4 % 2 == 0)
			pulse = GameUtils.frameCount % 4;
		else
			pulse = 3 - GameUtils.frameCount % 4;
		graphics.setColor(255 - 232 * pulse / 3, 255 - 57 * pulse / 3, 255 - pulse / 3);
		// cursor - firstVisible is 0 to 4, because update keeps the cursor inside the window.
		graphics.fillRect(SCREEN_X, SCREEN_Y + 58 + barHeight * (cursor - firstVisible), barWidth, barHeight);

		for (int i = 0; i < 5; i++)
		{
			// Rows past lastIndex are left blank.
			if (firstVisible + i <= lastIndex)
			{
				String str = String.valueOf(firstVisible + i + 1);
				GameUtils.drawAlignedBitmapText(graphics, digitSprites, '0', 1, str, textX, rowsTop + rowHeight * i, 32, rowHeight, Graphics.HCENTER | Graphics.VCENTER);

				// Entry i uses int store 1 + i and byte store 4 + i; both are drawn only when the
				// int value is positive.
				if (GameData.getIntStore(1 + firstVisible + i) > 0)
				{

					str = String.valueOf(GameData.getIntStore(1 + firstVisible + i));

					GameUtils.drawAlignedBitmapText(graphics, nameSprites, '0', 1, str, numberX, listTop + listRowStep * i, listWidth, listRowStep, Graphics.HCENTER | Graphics.VCENTER);

					str = String.valueOf(GameData.getByteStore(4 + firstVisible + i));

					GameUtils.drawAlignedBitmapText(graphics, accountSprites, '0', 1, str, scoreX, scoreTop + scoreStep * i, 32, scoreStep, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}
		// The same arrow image marks hidden rows above and, drawn with transform 1, hidden rows
		// below.
		if (firstVisible > 0)
		{
			GameUtils.drawImageAligned(graphics, iconSprites.getImage(4), numberX, listTop - iconSprites.getHeight(4) - 2, listWidth, iconSprites.getHeight(4) + 2, 0, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (firstVisible + 5 - 1 < lastIndex)
		{
			GameUtils.drawImageAligned(graphics, iconSprites.getImage(4), numberX, listTop + listRowStep * 5, listWidth, iconSprites.getHeight(4) + 2, 1, Graphics.HCENTER | Graphics.VCENTER);
		}

		GameUtils.drawImageAligned(graphics, iconSprites.getImage(6), SCREEN_X, SCREEN_Y, SCREEN_WIDTH, SCREEN_HEIGHT, 0, Graphics.BOTTOM | Graphics.LEFT);
		GameUtils.drawImageAligned(graphics, iconSprites.getImage(7), SCREEN_X, SCREEN_Y, SCREEN_WIDTH, SCREEN_HEIGHT, 0, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public final void showNotify()
	{
	}

	public final void hideNotify()
	{
	}

	public final void setMode(int mode)
	{
	}
}
