/*
 * Renders a scrolling window onto a tile map through a wrap-around off-screen buffer slightly
 * larger than the view. initView sizes the buffer and fills it. scrollTo then redraws only the
 * tile columns and rows that newly enter the view, writing them into the slots freed by the tiles
 * that left, and tracks where the view's top-left corner now lies inside the buffer. render copies
 * the buffer to the screen in four pieces that undo the wrap, then draws the sprites queued by
 * addSprite on layers 1 to 4, repainting multi-tile map objects over sprites they should cover.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileView {

	//--------------------------------------------------------------------------

	private TileMap world;

	// dimensions
	public short originX, originY;
	/**
	 * Buffer size in tiles; the counts are stored as bytes, so they must stay under 128.
	 */
	private byte tilesAcross, tilesDown;

	private Image buffer;
	private Graphics bufferGraphics;
	
	// view
	public short viewWidth, viewHeight;
	/**
	 * visibleWidth and visibleHeight are the part of the view covered by the map; they are smaller
	 * than viewWidth and viewHeight only when the map is smaller than the view.
	 */
	public short visibleWidth, visibleHeight;
	
	// rendering
	public short scrollX, scrollY;
	/**
	 * tileColumn and tileRow are the map tile under the view's top-left corner, while offsetX and
	 * offsetY centre a map that is smaller than the view.
	 */
	public short tileColumn, offsetX;
	public short offsetY;
	private short tileRow;
	
	/**
	 * remainderX/Y is the buffer pixel shown at the view's top-left corner, and tileShiftX/Y is
	 * the buffer slot holding tileColumn/tileRow, the seam where the wrapped buffer restarts;
	 * scrollTo keeps each shift between 0 and the tile count minus one.
	 */
	private short remainderX, remainderY;
	private byte tileShiftX, tileShiftY;
	private short bufferWidth, bufferHeight;
	private short maxScrollX, maxScrollY;
	
	/**
	 * Five sprite lists, each kept sorted by ascending order; render draws lists 1 to 4.
	 */
	public Sprite[][] layers;

	//--------------------------------------------------------------------------

	public TileView(TileMap newWorld) {
		world = newWorld;

		reset();
	}

	//--------------------------------------------------------------------------

	public final void initView(int newWidth, int newHeight) {
		// The old buffer and queued sprites are dropped before sizing for the new view.
		releaseBuffer();

		resetLayers();

		// When the view is at least the map width less one tile, the buffer holds every map
		// column. Otherwise it covers the view plus one column split by scrolling: width 176 with
		// 16-pixel tiles gives (176 + 15) / 16 + 1 = 12.
		viewWidth = (short)newWidth;
		viewHeight = (short)newHeight;

		// tiles are cut off?
		if (newWidth >= world.mapPixelWidth - world.tileWidth)
			tilesAcross = (byte)world.mapCols;
		else
			tilesAcross = (byte)((newWidth + world.tileWidth - 1) / world.tileWidth + 1);
		
		// tiles are cut off?
		if (newHeight >= world.mapPixelHeight - world.tileHeight)
			tilesDown = (byte)world.mapRows;
		else
			tilesDown = (byte)((newHeight + world.tileHeight - 1) / world.tileHeight + 1);

		// The buffer's pixel size is a whole number of tiles, for example 12 × 16 = 192, and the
		// wrap arithmetic in scrollTo and render relies on that.
		createBuffer(tilesAcross * world.tileWidth, tilesDown * world.tileHeight);

		// how much camera draws
		visibleWidth = (short)Math.min(viewWidth, world.mapPixelWidth);
		visibleHeight = (short)Math.min(viewHeight, world.mapPixelHeight);
		
		// rendering coordinates
		maxScrollX = (short)(world.mapPixelWidth - newWidth);

		// The map is narrower than the view, so it cannot scroll and half the slack becomes the
		// left margin: map 160 and view 176 give maxScrollX -16, then offsetX 8 and maxScrollX 0.
		if (maxScrollX < 0) {
			offsetX = (short)(-maxScrollX >> 1);

			maxScrollX = 0;
		}
		else
			offsetX = 0;
		
		maxScrollY = (short)(world.mapPixelHeight - newHeight);

		if (maxScrollY < 0) {
			offsetY = (short)(-maxScrollY >> 1);

			maxScrollY = 0;
		}
		else
			offsetY = 0;
		
		// Fills the whole buffer for the current scroll position.
		recomputeTiles();
	}

	/**
	 * Clears view sizes, scroll and wrap state, but leaves originX and originY as they were set.
	 */
	public final void reset() {
		releaseBuffer();

		resetLayers();
		
		tilesAcross = tilesDown = 0;
		
		viewWidth = viewHeight = 0;
		visibleWidth = visibleHeight = 0;
		
		scrollX = scrollY = 0;
		tileColumn = tileRow = 0;
		offsetX = offsetY = 0;
		maxScrollX = maxScrollY = 0;
		remainderX = remainderY = 0;
		tileShiftX = tileShiftY = 0;
	}

	private void releaseBuffer() {
		bufferGraphics = null;
		buffer = null;
	}

	private void createBuffer(int newWidth, int newHeight) {
		buffer = GameUtils.createImage(newWidth, newHeight);
		bufferGraphics = buffer.getGraphics();

		bufferWidth = (short)newWidth;
		bufferHeight = (short)newHeight;
	}

	//--------------------------------------------------------------------------

	public final void setOrigin(int newX, int newY) {
		originX = (short)newX;
		originY = (short)newY;
	}

	public final void resetLayers() {
		// Five empty lists; addSprite grows them one slot at a time.
		layers = new Sprite[5][0];
	}

	public final void addSprite(Sprite sprite, int toLayer) {
		// Invisible sprites, and sprites whose box lies wholly outside the scrolled view rectangle
		// in map pixels, are never queued.
		if (!sprite.visible)
			return;

		// skip sprites outside the view
		if (sprite.x + sprite.offsetX >= scrollX + visibleWidth || sprite.x + sprite.offsetX + sprite.width() <= scrollX || sprite.y + sprite.offsetY >= scrollY + visibleHeight || sprite.y + sprite.offsetY + sprite.height() <= scrollY)
			return;

		// find the right position
		int newPos = layers[toLayer].length;

		// The new sprite goes before the first entry with an equal or higher order, so among equal
		// orders it is drawn first: orders 1, 3, 3 plus a new 3 give slot 1.
		for (int i = 0; i < layers[toLayer].length; ++i) {
			if (sprite.order <= layers[toLayer][i].order) {
				newPos = i;
				break;
			}
		}

		// add the sprite to layer
		layers[toLayer] = Sprite.resize(layers[toLayer], newPos, 1);
		// The array returned by Sprite.resize has its slot at newPos filled here.
		layers[toLayer][newPos] = sprite;
	}
	
	//--------------------------------------------------------------------------
	// scrolling
	//--------------------------------------------------------------------------

	private void scrollTo(int newX, int newY) {
		// The target is clamped to 0..maxScroll, so scrolling past the map edge stops at the edge;
		// if nothing changes, nothing is redrawn.
		if (newX < 0)
			newX = 0;
		else if (newX > maxScrollX)
			newX = maxScrollX;
					
		if (newY < 0)
			newY = 0;
		else if (newY > maxScrollY)
			newY = maxScrollY;
		
		if (newX == scrollX && newY == scrollY)
			return;

		final int deltaX = newX - scrollX;
		final int deltaY = newY - scrollY;
		
		scrollX = (short)newX;
		scrollY = (short)newY;

	// compute the redraw rectangle
		tileColumn = (short)(scrollX / world.tileWidth);
		tileRow = (short)(scrollY / world.tileHeight);
		
		int oldShiftX = tileShiftX;
		int oldShiftY = tileShiftY;

		remainderX += deltaX;
		// remainderX moves with the scroll delta, and tileShiftX is its floor division by the tile
		// width. The (r + 1) / w - 1 form rounds negatives down: with 16-pixel tiles, -1 gives -1
		// and -17 gives -2, where plain division gives 0 and -1.
		tileShiftX = (byte)(remainderX >= 0 ? remainderX / world.tileWidth : (remainderX + 1) / world.tileWidth - 1);

		remainderY += deltaY;
		tileShiftY = (byte)(remainderY >= 0 ? remainderY / world.tileHeight : (remainderY + 1) / world.tileHeight - 1);

		// Moving within one tile changes only the remainder, which render uses directly, so no
		// tiles need redrawing.
		final int tilesChanged = tileShiftX - oldShiftX;
		final int rowsChanged = tileShiftY - oldShiftY;
		
		if (tilesChanged == 0 && rowsChanged == 0)
			return;

	// scrolling too far? recompute whole buffer
		if (Math.abs(tilesChanged) >= tilesAcross || Math.abs(rowsChanged) >= tilesDown) {
			// A jump of a whole buffer width or height leaves no reusable tiles, so the buffer is
			// refilled from scratch.
			recomputeTiles();
			return;
		}

	// prepare larger rectangle
		int leftTile1 = -1, rightTile1 = -1, leftTile2 = -1, rightTile2 = -1;
		// Ranges 1 and 2 are buffer columns newly entering the view and are redrawn at full
		// height. Ranges 3 and 4 are the other columns, redrawn only in newly entered rows, so no
		// tile is drawn twice. A value of -1 marks an unused range.
		int leftTile3 = -1, rightTile3 = -1, leftTile4 = -1, rightTile4 = -1;
		int topTile = -1, bottomTile = -1, topTile2 = -1, bottomTile2 = -1;

		if (tilesChanged > 0) {
			leftTile1 = oldShiftX;

			// The shift passed the buffer end, so it wraps back by tilesAcross and the remainder
			// by the buffer width, and the new columns split in two. With 12 tiles, shift 10
			// moving 4 ahead becomes 2, redrawing slots 10..11 and 0..1.
			if (tileShiftX >= tilesAcross) {
				remainderX -= bufferWidth;
				tileShiftX -= tilesAcross;
				
				rightTile1 = tilesAcross - 1;
				
				leftTile2 = 0;
				rightTile2 = tileShiftX - 1;
				
				leftTile3 = tileShiftX;
				rightTile3 = oldShiftX - 1;
			}
			else {
				// Without a wrap, slots oldShiftX to tileShiftX - 1, which held the columns that
				// left on the left, now take the new columns on the right.
				rightTile1 = tileShiftX - 1;
				
				leftTile3 = 0;
				rightTile3 = oldShiftX - 1;
				
				leftTile4 = tileShiftX;
				rightTile4 = tilesAcross - 1;
			}
		}
		else if (tilesChanged < 0) {
			rightTile2 = oldShiftX - 1;

			// Scrolling left past slot 0 wraps the shift up by tilesAcross, mirroring the
			// rightward case.
			if (tileShiftX < 0) {
				remainderX += bufferWidth;
				tileShiftX += tilesAcross;
				
				leftTile2 = 0;
				rightTile1 = tilesAcross - 1;
				
				leftTile1 = tileShiftX;
				
				leftTile3 = oldShiftX;
				rightTile3 = tileShiftX - 1;
			}
			else {
				leftTile2 = tileShiftX;
				
				leftTile3 = 0;
				rightTile3 = tileShiftX - 1;
				
				leftTile4 = oldShiftX;
				rightTile4 = tilesAcross - 1;
			}
		}
		else {
			// With no horizontal change, ranges 3 and 4 together cover every column, split at the
			// seam.
			leftTile3 = 0;
			rightTile3 = tileShiftX - 1;
			
			leftTile4 = tileShiftX;
			rightTile4 = tilesAcross - 1;
		}
			
		// Rows follow the same scheme: topTile..bottomTile and topTile2..bottomTile2 are the newly
		// entered buffer rows, split into two pieces when they cross the seam.
		if (rowsChanged > 0) {
			topTile = oldShiftY;

			if (tileShiftY >= tilesDown) {
				remainderY -= bufferHeight;
				tileShiftY -= tilesDown;
			
				bottomTile = tilesDown - 1;
				
				topTile2 = 0;
				bottomTile2 = tileShiftY - 1;
			}
			else
				bottomTile = tileShiftY - 1;
		}
		else if (rowsChanged < 0) {
			bottomTile2 = oldShiftY - 1;

			if (tileShiftY < 0) {
				remainderY += bufferHeight;
				tileShiftY += tilesDown;

				topTile2 = 0;
				bottomTile = tilesDown - 1;
				
				topTile = tileShiftY;
			}
			else
				topTile2 = tileShiftY;
		}

		// left/right
		if (leftTile1 >= 0) {
			// Each full-height column range is split at tileShiftY, because redrawRegion maps a
			// whole range to map rows from one side of the seam only.
			redrawRegion(leftTile1, 0, rightTile1, tileShiftY - 1);
			redrawRegion(leftTile1, tileShiftY, rightTile1, tilesDown - 1);
		}

		if (leftTile2 >= 0) {
			redrawRegion(leftTile2, 0, rightTile2, tileShiftY - 1);
			redrawRegion(leftTile2, tileShiftY, rightTile2, tilesDown - 1);
		}
			
		// top/bottom
		if (topTile >= 0) {
			// New rows are filled only across ranges 3 and 4, since ranges 1 and 2 were already
			// redrawn in full.
			if (leftTile3 >= 0)
				redrawRegion(leftTile3, topTile, rightTile3, bottomTile);
					
			if (leftTile4 >= 0)
				redrawRegion(leftTile4, topTile, rightTile4, bottomTile);
		}
				
		if (topTile2 >= 0) {
			if (leftTile3 >= 0)
				redrawRegion(leftTile3, topTile2, rightTile3, bottomTile2);
					
			if (leftTile4 >= 0)
				redrawRegion(leftTile4, topTile2, rightTile4, bottomTile2);
		}
	}

	public final void centerOn(int objX, int objY) {
		// The offsets are added here and subtracted in getCenterX/Y, so centring on a point and
		// reading the centre back agree unless the scroll was clamped.
		scrollTo(objX - (viewWidth >> 1) + offsetX, objY - (viewHeight >> 1) + offsetY);
	}

	public final int getCenterX() {
		return scrollX + (viewWidth >> 1) - offsetX;
	}

	public final int getCenterY() {
		return scrollY + (viewHeight >> 1) - offsetY;
	}
	
	//--------------------------------------------------------------------------

	private void recomputeTiles() {
		// Places the seam from the scroll position alone: bufferWidth 192, scrollX 250 and
		// 16-pixel tiles give remainderX 58 and tileShiftX 3. The four calls below cover the
		// quadrants around the seam; with a shift of 0, the calls whose right or bottom edge is -1
		// return at once.
		remainderX = (short)(scrollX % bufferWidth);
		remainderY = (short)(scrollY % bufferHeight);
			
		tileShiftX = (byte)(remainderX / world.tileWidth);
		tileShiftY = (byte)(remainderY / world.tileHeight);

	// fill the buffer
		redrawRegion(0, 0, tileShiftX - 1, tileShiftY - 1);
		redrawRegion(tileShiftX, 0, tilesAcross - 1, tileShiftY - 1);
		redrawRegion(0, tileShiftY, tileShiftX - 1, tilesDown - 1);
		redrawRegion(tileShiftX, tileShiftY, tilesAcross - 1, tilesDown - 1);
	}

	//--------------------------------------------------------------------------

	private void redrawRegion(int leftTile, int topTile, int rightTile, int bottomTile) {
		// Takes an inclusive buffer tile range that must lie wholly on one side of each seam,
		// because the side is decided from topTile and leftTile alone; an empty range returns.
		if (leftTile > rightTile || topTile > bottomTile)
			return;

	// first pass, draw tiles
		int currentX, currentY = topTile * world.tileHeight;
		int startRow, endRow, startColumn, endColumn;
		
		// Slots at or after the seam show map rows from tileRow on, and slots before it show the
		// rows past the wrap: with tilesDown 12, tileShiftY 3 and tileRow 20, slot 5 is map row 22
		// and slot 1 is row 30.
		if (topTile >= tileShiftY)
			startRow = topTile + tileRow - tileShiftY;
		else
			startRow = topTile + tileRow - tileShiftY + tilesDown;
			
		// Rows beyond the map are cut off, for when the buffer reaches past the last map row.
		if ((endRow = bottomTile + tileRow - tileShiftY + (topTile >= tileShiftY ? 0 : tilesDown)) >= world.mapRows)
			endRow = world.mapRows - 1;

		currentX = leftTile * world.tileWidth;

		if (leftTile >= tileShiftX)
			startColumn = leftTile + tileColumn - tileShiftX;
		else
			startColumn = leftTile + tileColumn - tileShiftX + tilesAcross;
			
		if ((endColumn = rightTile + tileColumn - tileShiftX + (leftTile >= tileShiftX ? 0 : tilesAcross)) >= world.mapCols)
			endColumn = world.mapCols - 1;

		for (int row = startRow, y = currentY; row <= endRow; ++row, y += world.tileHeight) {
			for (int column = startColumn, x = currentX; column <= endColumn; ++column, x += world.tileWidth)
				world.tileImages.drawImageAt(bufferGraphics, world.getTileIndex(column, row), x, y, world.getTileType(column, row));
		}

	// draw sprites
		int spriteIndex, tile;
		int tempX, tempY;
			
		// Multi-tile map objects are drawn only when world.touched exists and only for the layers
		// it marks, clipped to the region just redrawn.
		if (world.touched != null) {
			// limit drawing to the redrawn area
			bufferGraphics.setClip(currentX, currentY, (endColumn - startColumn + 1) * world.tileWidth, (endRow - startRow + 1) * world.tileHeight);
			
			// The scan widens by world.originX rows above, world.originY rows below, world.offsetX
			// columns left and world.offsetY columns right, clamped to the map, so objects
			// anchored outside the region but overlapping it are found; x and y follow the clamped
			// start.
			currentY = currentY - world.originX * world.tileHeight;
			
			int sTopTile = startRow - world.originX;
			if (sTopTile < 0) {
				currentY += -sTopTile * world.tileHeight;
				sTopTile = 0;
			}
			int sBottomTile = endRow + world.originY;
			if (sBottomTile >= world.mapRows)
				sBottomTile = world.mapRows - 1;
			
			int sLeftTile = startColumn - world.offsetX;
			currentX = currentX - world.offsetX * world.tileWidth;
			
			if (sLeftTile < 0) {
				currentX += -sLeftTile * world.tileWidth;
				sLeftTile = 0;
			}
			int sRightTile = endColumn + world.offsetY;
			if (sRightTile >= world.mapCols)
				sRightTile = world.mapCols - 1;
			
			for (int layer = 0; layer < 3; ++layer) {
				if (world.touched[layer]) {
					for (int row = sTopTile, y = currentY; row <= sBottomTile; ++row, y += world.tileHeight) {
						for (int column = sLeftTile, x = currentX; column <= sRightTile; ++column, x += world.tileWidth) {
							tile = world.tiles[column][row];
							
							// Tiles with bit 15 set carry an object whose spriteInfo index sits in
							// bits 9 to 12, so there are at most 16 entries.
							if ((tile & 0x8000) != 0) {
								spriteIndex = (tile & 0x1E00) >>> 9;
								
								if (layer == world.spriteInfo[spriteIndex][5]) {
									tempX = column - world.spriteInfo[spriteIndex][8];
									tempY = row - world.spriteInfo[spriteIndex][7];
									
									// The object is drawn only if its tile rectangle, taken from
									// spriteInfo entries 2, 3, 7 and 8, overlaps the map rows and
									// columns being redrawn; the clip set above trims it to the
									// region.
									if (tempX <= endColumn && column + world.spriteInfo[spriteIndex][2] + world.spriteInfo[spriteIndex][8] > startColumn && tempY <= endRow && row + world.spriteInfo[spriteIndex][3] > startRow) {
										world.spriteImages.drawRegion(bufferGraphics, spriteIndex, x, y, world.spriteInfo[spriteIndex][2] * world.tileWidth, world.spriteInfo[spriteIndex][3] * world.tileHeight - world.spriteInfo[spriteIndex][4], world.getTileLayer(column, row), 33);
									}
								}
							}
						}
					}
				}
			}
			
			// return the clip rect
			bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
		}
	}

	//--------------------------------------------------------------------------
	// partial update to the buffer
	//--------------------------------------------------------------------------
	
	public final void invalidateRegion(int contentX1, int contentY1, int contentX2, int contentY2) {
		// Takes an inclusive rectangle of map tiles and makes it view-relative, clamped to the
		// buffer size; parts outside the buffered area are dropped.
		contentX1 = contentX1 - tileColumn;
		contentY1 = contentY1 - tileRow;
		contentX2 = contentX2 - tileColumn;
		contentY2 = contentY2 - tileRow;

	// region limits
		if (contentX1 < 0)
			contentX1 = 0;
		
		if (contentX2 >= tilesAcross)
			contentX2 = tilesAcross - 1;
		
		if (contentY1 < 0)
			contentY1 = 0;
		
		if (contentY2 >= tilesDown)
			contentY2 = tilesDown - 1;
		
	// the rect is empty?
		if (contentX1 > contentX2 || contentY1 > contentY2)
			return;
		
	// region limits
		contentX1 += tileShiftX;
		// Adding the seam gives buffer slots, and a range running past the end wraps. If only the
		// far end wraps, the range straddles the seam and contentX1 > contentX2: with 12 tiles and
		// shift 8, columns 2..5 become slots 10..1, redrawn as 10..11 and 0..1.
		contentX2 += tileShiftX;
		
		if (contentX2 >= tilesAcross) {
			contentX2 = contentX2 - tilesAcross;

			if (contentX1 >= tilesAcross)
				contentX1 = contentX1 - tilesAcross;
		}
		
		contentY1 += tileShiftY;
		contentY2 += tileShiftY;
		
		if (contentY2 >= tilesDown) {
			contentY2 = contentY2 - tilesDown;
			
			if (contentY1 >= tilesDown)
				contentY1 = contentY1 - tilesDown;
		}

	// redraw
		if (contentX1 > contentX2) {
			if (contentY1 > contentY2) {
				redrawRegion(0, 0, contentX2, contentY2);
				redrawRegion(contentX1, 0, tilesAcross - 1, contentY2);
				redrawRegion(0, contentY1, contentX2, tilesDown - 1);
				redrawRegion(contentX1, contentY1, tilesAcross - 1, tilesDown - 1);
			}
			else {
				redrawRegion(0, contentY1, contentX2, contentY2);
				redrawRegion(contentX1, contentY1, tilesAcross - 1, contentY2);
			}
		}
		else {
			if (contentY1 > contentY2) {
				redrawRegion(contentX1, 0, contentX2, contentY2);
				redrawRegion(contentX1, contentY1, contentX2, tilesDown - 1);
			}
			else
				redrawRegion(contentX1, contentY1, contentX2, contentY2);
		}
	}

	//--------------------------------------------------------------------------
	
	public final void render(Graphics g) {
		final int oldClipX = g.getClipX(), oldClipY = g.getClipY();
		final int oldClipWidth = g.getClipWidth(), oldClipHeight = g.getClipHeight();
		// Screen position of the map's top-left pixel after centring.
		final int x = originX + offsetX, y = originY + offsetY;
		boolean save[] = new boolean[3];
		
	// draw the view area on screen
		g.clipRect(x, y, visibleWidth, visibleHeight);
		
		// Buffer pixel remainderX is the view's left edge, so the part from there to the buffer
		// end goes first and the part before it follows: with width 192 and remainderX 40, pixels
		// 40..191 go at x and 0..39 at x + 152.
		GameUtils.drawImageRegion(g, buffer, remainderX, remainderY, bufferWidth - remainderX, bufferHeight - remainderY, x, y);
		GameUtils.drawImageRegion(g, buffer, remainderX, 0, bufferWidth - remainderX, remainderY, x, y + bufferHeight - remainderY);
		GameUtils.drawImageRegion(g, buffer, 0, 0, remainderX, remainderY, x + bufferWidth - remainderX, y + bufferHeight - remainderY);
		GameUtils.drawImageRegion(g, buffer, 0, remainderY, remainderX, bufferHeight - remainderY, x + bufferWidth - remainderX, y);

	// drawing over sprites
		final int deltaX = x - scrollX;
		// deltaX and deltaY turn map pixel positions into screen positions for sprites and object
		// tiles.
		final int deltaY = y - scrollY;
		
		// save copies the per-layer flags so they can be switched off without changing
		// world.touched.
		if (world.touched != null)
			System.arraycopy(world.touched, 0, save, 0, 3);
	
		// Cover is cumulative: sprites on layers 1 and 2 are covered by objects of tile layers 1
		// and 2, sprites on layer 3 only by layer 2, and sprites on layer 4 by none; flags turned
		// off stay off for later layers.
		for (int z = 1; z <= 4; ++z) {
			// each higher sprite layer covers fewer tile layers
			if (world.touched != null) {
				switch (z) {
				case 1:
				case 2:
					save[0] = false;
					break;
					
				case 3:
					save[0] = false;
					save[1] = false;
					break;
					
				case 4:
					save[0] = false;
					save[1] = false;
					save[2] = false;
					break;
				}
			}
			
			for (int i = 0; i < layers[z].length; ++i) {
				layers[z][i].draw(g, deltaX, deltaY);
				
				// Each sprite on layers 1 to 3 has the still-enabled object layers redrawn over
				// it, clipped to its box and limited to the tiles it touches, so those objects
				// appear in front of it.
				if (world.touched != null && z < 4) {
					// store previous
					final int spriteClipX = g.getClipX();
					final int spriteClipY = g.getClipY();
					final int spriteClipWidth = g.getClipWidth();
					final int spriteClipHeight = g.getClipHeight();
					
				// restrict the clip rect
					g.clipRect(layers[z][i].x + layers[z][i].offsetX + deltaX, layers[z][i].y + layers[z][i].offsetY + deltaY, layers[z][i].width(), layers[z][i].height());
					
					// Inclusive tile bounds of the sprite box: x plus offsetX of 20, width 16 and
					// 16-pixel tiles give columns 1 to 2.
					final int collisionLeft = (layers[z][i].x + layers[z][i].offsetX) / world.tileWidth;
					final int collisionTop = (layers[z][i].y + layers[z][i].offsetY) / world.tileHeight;
					final int collisionRight = (layers[z][i].x + layers[z][i].offsetX + layers[z][i].width() - 1) / world.tileWidth;
					final int collisionBottom = (layers[z][i].y + layers[z][i].offsetY + layers[z][i].height() - 1) / world.tileHeight;

				// process layers
					if (save[0])
						drawLayerTiles(g, deltaX, deltaY, collisionLeft, collisionTop, collisionRight, collisionBottom, 0);

					if (save[1]) {
						// With 16-pixel tiles, y 40 gives 40 / 16 = 2, plus 1 because 8 × 2 ≥ 16,
						// so row 3; layer-1 objects ending above that row are not drawn over the
						// sprite.
						int topRow = collisionTop;

						// on layer 2 the top row is the sprite's rounded tile row
						if (z == 2)
							topRow = layers[z][i].y / world.tileHeight + ((layers[z][i].y % world.tileHeight << 1) >= world.tileHeight ? 1 : 0);

						drawLayerTiles(g, deltaX, deltaY, collisionLeft, topRow, collisionRight, collisionBottom, 1);
					}

					if (save[2])
						drawLayerTiles(g, deltaX, deltaY, collisionLeft, collisionTop, collisionRight, collisionBottom, 2);
					
					// Restores the view clip before the next sprite.
					g.setClip(spriteClipX, spriteClipY, spriteClipWidth, spriteClipHeight);
				}
			}
		}

		// Restores the caller's clip so the border fill below is not cut to the view.
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

	// "clear" the rendering borders
		if (visibleWidth < viewWidth) {
			// When the map is smaller than the view, the margins around it are painted black in
			// strips sized from offsetX, offsetY and the visible size.
			g.setColor(0x000000);
			// left part
			g.fillRect(originX, originY + offsetY, offsetX, viewHeight - offsetY);
			// right part
			g.fillRect(originX + offsetX + visibleWidth, originY, viewWidth - offsetX - visibleWidth, offsetY + visibleHeight);
		}
		
		if (visibleHeight < viewHeight) {
			g.setColor(0x000000);
			// upper part
			g.fillRect(originX, originY, offsetX + visibleWidth, offsetY);
			// bottom part
			g.fillRect(originX + offsetX, originY + offsetY + visibleHeight, viewWidth - offsetX, viewHeight - offsetY - visibleHeight);
		}
	}

	/**
	 * Draws one layer's object tiles straight to the screen over a tile rectangle, using the same
	 * margins and overlap test as the object pass of redrawRegion, but with the screen offsets
	 * deltaX and deltaY instead of buffer positions.
	 */
	private void drawLayerTiles(Graphics g, int deltaX, int deltaY, int leftTile, int topTile, int rightTile, int bottomTile, int layer) {
		// The overlap test below compares against this unwidened rectangle, while the scan uses
		// the widened bounds.
		final int currentLeft = leftTile, currentRight = rightTile, currentTop = topTile, currentBottom = bottomTile;
	
		int sTopTile = topTile - world.originX;
		if (sTopTile < 0)
			sTopTile = 0;
		
		int currentY = deltaY + sTopTile * world.tileHeight;
		
		int sBottomTile = bottomTile + world.originY;
		if (sBottomTile >= world.mapRows)
			sBottomTile = world.mapRows - 1;
		
		int sLeftTile = leftTile - world.offsetX;
		if (sLeftTile < 0)
			sLeftTile = 0;

		int currentX = deltaX + sLeftTile * world.tileWidth;

		int sRightTile = rightTile + world.offsetY;
		
		if (sRightTile >= world.mapCols)
			sRightTile = world.mapCols - 1;
		
		int tempX, tempY, spriteIndex, tile;
		
		for (int row = sTopTile; row <= sBottomTile; ++row, currentY += world.tileHeight) {
			for (int column = sLeftTile, x = currentX; column <= sRightTile; ++column, x += world.tileWidth) {
				tile = world.tiles[column][row];
				
				if ((tile & 0x8000) != 0) {
					spriteIndex = (tile & 0x1E00) >>> 9;
					
					if (layer == world.spriteInfo[spriteIndex][5]) {
						tempX = column - world.spriteInfo[spriteIndex][8];
						tempY = row - world.spriteInfo[spriteIndex][7];
						
						if (tempX <= currentRight && column + world.spriteInfo[spriteIndex][2] + world.spriteInfo[spriteIndex][8] > currentLeft && tempY <= currentBottom && row + world.spriteInfo[spriteIndex][3] > currentTop) {
							world.spriteImages.drawRegion(g, spriteIndex, x, currentY, world.spriteInfo[spriteIndex][2] * world.tileWidth, world.spriteInfo[spriteIndex][3] * world.tileHeight - world.spriteInfo[spriteIndex][4], world.getTileLayer(column, row), 33);
						}
					}
				}
			}
		}
	}
	
	//--------------------------------------------------------------------------
}
