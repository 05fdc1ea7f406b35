/*
 * Loads a level of a tile-based game from packed resource files and holds the resulting tile grid,
 * images and sprites. The constructor reads the shared config: the shape table, the pak section
 * offsets and the first image index of each image group. loadLevel then decodes one level entry,
 * decoding only the images that the level's palette, tile set and sprites need, and keeping any
 * still-used images it already holds. Each cell of tiles is a 16-bit word that packs a palette
 * index, flag bits and a tile id; the accessors, applySprite and the collision tests read and
 * write these words. moveSprite resolves sprite motion against these cells and the sprite layers,
 * and paint passes every sprite to every TileView for drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * Shared by all instances and filled by the constructor. For each image group it holds the
     * image index where that group starts, as a running sum of group sizes. Sizes 3, 5, 2 give 0,
     * 3, 8.
     */
    private static short[] tileIndexMap;
    /**
     * Indexes into config.pak: [1] is where palette entries start, [2] is where tile set entries
     * start, and [3] is where sprite entries start (they run to the end of the pak).
     */
    private short[] sectionOffsets;
    /**
     * The palette and tile set loaded last; -1 before any load. When a level uses the same id
     * again, the derived tileImages/palette or spriteInfo/spriteImages are kept instead of
     * rebuilt.
     */
    private byte loadedPaletteId = -1;
    private byte loadedTileSetId = -1;
    /**
     * Decoded images indexed by global image index (tileIndexMap group start plus offset). Entries
     * survive across levels while they are still used.
     */
    private Image[] images;
    private byte[][] pakEntries;
    public TileView[] layers = new TileView[0];
    public byte originX;
    public byte originY;
    public byte offsetX;
    public byte offsetY;
    public ShapeList[] tileSets;
    public ImageBank tileImages;
    /**
     * Indexed [column][row]. Bits 0-5 hold the palette index. Bit 7 is solid, bit 8 is visible and
     * bits 9-12 hold the tile id; when bit 15 (sprite anchor) is set, bits 9-12 hold a spriteInfo
     * index instead. Bit 13 is blocked and bit 14 is locked.
     */
    public short[][] tiles;
    public byte[] palette;
    public short mapCols;
    public short mapRows;
    public byte tileWidth;
    public byte tileHeight;
    public int mapPixelWidth;
    public int mapPixelHeight;
    public boolean[] touched;
    public ImageBank spriteImages;
    /**
     * One 9-byte row per tile set entry. Bytes 0-6 are unpacked from the entry's int: image group,
     * image offset, width and height in tiles, vertical lift in pixels, touched slot, and tile id.
     * Bytes 7-8 come from nibbles in the level data.
     */
    public byte[][] spriteInfo;
    public Sprite[] sprites;
    /**
     * Seven sprite layers. moveSprite always tests layer 3 for collisions.
     */
    public Sprite[][] spriteLayers;
    private Sprite player;

    /**
     * Returns the level's opaque data block. The header holds five unsigned shorts (fixed-cell
     * list, placement list, data start, data end, sprite list), then palette and tile set ids,
     * origin/offset nibbles, size and tile dimensions. Cell bytes start at byte 20.
     */
    public final byte[] loadLevel(int levelIndex) {
        this.clearLayers();
        this.initSprites();
        this.resetMapState();
        this.sprites = null;
        this.pakEntries = GameUtils.loadResources("/config.pak");
        GameUtils.clearResources();
        // Makes one template slot for each sprite entry; a slot stays null unless the level's
        // sprite list names it.
        this.sprites = new Sprite[this.pakEntries.length - this.sectionOffsets[3]];
        byte[] bs = this.pakEntries[levelIndex];
        int tileIndexOff = GameUtils.readShort(bs, 0) & 0xffff;
        int layoutOff = GameUtils.readShort(bs, 2) & 0xffff;
        int levelOff = GameUtils.readShort(bs, 4) & 0xffff;
        int dataEnd = GameUtils.readShort(bs, 6) & 0xffff;
        int spriteOff = GameUtils.readShort(bs, 8) & 0xffff;
        // The low five bits select the palette. The high nibble of the same byte is read again at
        // the end as the rotated tile set mask.
        byte paletteId = (byte)(bs[10] & 0x1f);
        if (this.loadedPaletteId != paletteId) {
            this.clearTileSet();
        }
        byte[] paletteEntry = this.pakEntries[this.sectionOffsets[1] + paletteId];
        byte tileSetId = bs[11];
        if (this.loadedTileSetId != tileSetId) {
            this.resetTileSets();
        }
        // A tile set id of -1 means the level has no tile set, so placements and the spriteInfo
        // nibbles are skipped.
        byte[] tileSetEntry = tileSetId != -1 ? this.pakEntries[this.sectionOffsets[2] + tileSetId] : null;
        byte[][] spriteEntries = new byte[this.pakEntries.length - this.sectionOffsets[3]][];
        System.arraycopy(this.pakEntries, this.sectionOffsets[3], spriteEntries, 0, spriteEntries.length);
        // The pak arrays are released here, so every entry the rest of the method needs must
        // already be held in a local.
        this.pakEntries = null;
        // Marks each image this level needs, so later steps can drop unused decoded images and
        // decode only the missing ones.
        boolean[] used = new boolean[this.images.length];
        int paletteCount = paletteEntry[0] & 0xff;
        int pos = 1;
        int done = 0;
        // The palette entry holds a count byte and then (group, first offset, run length) triples.
        // Triples are read until count images have been marked.
        while (done < paletteCount) {
            for (int k = 0; k < paletteEntry[pos + 2]; ++k) {
                used[tileIndexMap[paletteEntry[pos]] + (paletteEntry[pos + 1] & 0xff) + k] = true;
                ++done;
            }
            pos += 3;
        }
        if (tileSetEntry != null) {
            int entryCount = tileSetEntry[0] & 0xff;
            int tsPos = 1;
            for (int k = 0; k < entryCount; ++k) {
                int packed = GameUtils.readInt(tileSetEntry, tsPos);
                // Bits 27-30 of the packed int give the image group and bits 19-26 give the offset
                // within it.
                used[tileIndexMap[(packed & 0x78000000) >>> 27] + ((packed & 0x7F80000) >>> 19)] = true;
                tsPos += 4;
            }
        }
        int spritePos = spriteOff;
        int spriteCount = bs[spritePos++] & 0xff;
        for (int k = 0; k < spriteCount; ++k) {
            // A sprite entry is a group byte, a run count, and then (start offset, length) pairs
            // of images in that group.
            byte[] entry = spriteEntries[bs[spritePos++]];
            int rows = entry[1] & 0xff;
            int runPos = 2;
            for (; rows > 0; --rows) {
                int runStart = entry[runPos++] & 0xff;
                int runLength = entry[runPos++] & 0xff;
                for (int n = 0; n < runLength; ++n) {
                    used[tileIndexMap[entry[0]] + runStart + n] = true;
                }
            }
        }
        // Drops unneeded images before loading img.pak, so memory is freed before new images are
        // decoded.
        for (int idx = 0; idx < this.images.length; ++idx) {
            if (this.images[idx] == null || used[idx]) continue;
            this.images[idx] = null;
        }
        GameUtils.loadResources("/img.pak");
        for (int idx = 0; idx < this.images.length; ++idx) {
            if (used[idx] && this.images[idx] == null) {
                this.images[idx] = GameUtils.getResourceImage(idx);
            }
            // Each raw resource slot is cleared as soon as it has been looked at, whether or not
            // it was decoded.
            GameUtils.resources[idx] = null;
        }
        GameUtils.clearResources();
        int spriteListPos = spriteOff;
        byte spriteTotal = bs[spriteListPos++];
        for (int k = 0; k < spriteTotal; ++k) {
            byte spriteId = bs[spriteListPos++];
            this.sprites[spriteId] = Sprite.create(spriteEntries[spriteId], this.images, tileIndexMap[spriteEntries[spriteId][0]]);
        }
        // tileImages are added in the same triple order as the marking pass. The palette index
        // stored in each cell therefore refers to this bank.
        if (this.loadedPaletteId != paletteId) {
            byte paletteSize = paletteEntry[0];
            int palPos = 1;
            this.tileImages = new ImageBank();
            int placed = 0;
            while (placed < paletteSize) {
                for (int k = 0; k < paletteEntry[palPos + 2]; ++k) {
                    this.tileImages.add(this.images[tileIndexMap[paletteEntry[palPos]] + (paletteEntry[palPos + 1] & 0xff) + k]);
                    ++placed;
                }
                palPos += 3;
            }
            this.palette = new byte[paletteSize];
            for (int k = 0; k < paletteSize; ++k) {
                // Two 4-bit values per byte, high nibble first, read from the bytes just after the
                // triples. Byte 0x3A gives palette[k]=3 and palette[k+1]=10.
                this.palette[k] = (byte)((k & 1) == 0 ? (paletteEntry[palPos] & 0xff) >>> 4 : paletteEntry[palPos++] & 0xf);
            }
            this.loadedPaletteId = paletteId;
        }
        if (tileSetEntry != null) {
            if (this.loadedTileSetId != tileSetId) {
                byte tsCount = tileSetEntry[0];
                this.allocSpriteInfo(tsCount);
                this.spriteImages = new ImageBank();
                int tsPos = 1;
                for (int k = 0; k < tsCount; ++k) {
                    int packed = GameUtils.readInt(tileSetEntry, tsPos);
                    this.spriteInfo[k][0] = (byte)((packed & 0x78000000) >>> 27);
                    this.spriteInfo[k][1] = (byte)((packed & 0x7F80000) >>> 19);
                    this.spriteInfo[k][2] = (byte)((packed & 0x70000) >>> 16);
                    this.spriteInfo[k][3] = (byte)((packed & 0xE000) >>> 13);
                    this.spriteInfo[k][4] = (byte)((packed & 0x1F80) >>> 7);
                    this.spriteInfo[k][5] = (byte)((packed & 0x60) >>> 5);
                    this.spriteInfo[k][6] = (byte)(packed & 0x1F);
                    this.spriteImages.add(this.images[tileIndexMap[this.spriteInfo[k][0]] + this.spriteInfo[k][1]]);
                    tsPos += 4;
                }
            }
            // Reset for every level that has a tile set, even when spriteInfo is kept. applySprite
            // sets a slot from spriteInfo byte 5.
            this.touched = new boolean[3];
        }
        this.loadedTileSetId = tileSetId;
        this.originX = (byte)((bs[12] & 0xF0) >>> 4);
        this.originY = (byte)(bs[12] & 0xF);
        this.offsetX = (byte)((bs[13] & 0xF0) >>> 4);
        this.offsetY = (byte)(bs[13] & 0xF);
        this.mapCols = (short)(bs[16] & 0xff);
        this.mapRows = (short)(bs[17] & 0xff);
        this.tileWidth = bs[18];
        this.tileHeight = bs[19];
        this.mapPixelWidth = this.mapCols * this.tileWidth;
        this.mapPixelHeight = this.mapRows * this.tileHeight;
        this.tiles = new short[this.mapCols][this.mapRows];
        int cellPos = 20;
        // Cells are stored row by row, while tiles is indexed [x][y].
        for (int y = 0; y < this.mapRows; ++y) {
            for (int x = 0; x < this.mapCols; ++x) {
                this.tiles[x][y] = (short)(bs[cellPos] & 0x7F);
                // Bit 7 of the source byte sets locked (0x4000) and visible (0x100). After that,
                // the palette value for the low six bits goes into bits 9-12.
                if ((bs[cellPos++] & 0x80) != 0) {
                    this.tiles[x][y] |= 0x4100;
                }
                this.tiles[x][y] |= this.palette[this.tiles[x][y] & 0x3F] << 9;
            }
        }
        int tilePos = tileIndexOff;
        short fixedCount = GameUtils.readShort(bs, tilePos);
        tilePos += 2;
        // Each (x, y) byte pair marks a cell blocked and solid (0x2080).
        for (int k = 0; k < fixedCount; ++k) {
            this.tiles[bs[tilePos] & 0xff][bs[tilePos + 1] & 0xff] |= 0x2080;
            tilePos += 2;
        }
        int layoutPos = layoutOff;
        short placeCount = GameUtils.readShort(bs, layoutPos);
        layoutPos += 2;
        int placed = 0;
        while (placed < placeCount) {
            // The flag byte: 0x80 adds a column-count byte, 0x40 adds a row-count byte, 0x20
            // locks, 0x10 blocks, and the low nibble is the spriteInfo index. Flags 0x85 with 3
            // columns and a width of 2 place at startX, startX+2 and startX+4.
            byte flags = bs[layoutPos++];
            int cols = (flags & 0x80) == 0 ? 1 : bs[layoutPos++] & 0xff;
            int rows = (flags & 0x40) == 0 ? 1 : bs[layoutPos++] & 0xff;
            int startX = bs[layoutPos++] & 0xff;
            int startY = bs[layoutPos++] & 0xff;
            boolean locked = (flags & 0x20) != 0;
            boolean blocked = (flags & 0x10) != 0;
            byte spanX = this.spriteInfo[flags & 0xf][2];
            byte spanY = this.spriteInfo[flags & 0xf][3];
            for (int rr = 0; rr < rows; ++rr) {
                int cx = startX;
                for (int cc = 0; cc < cols; ++cc) {
                    this.applySprite(flags & 0xF, cx, startY, locked, blocked);
                    cx += spanX;
                    // placed counts single placements, not records, because the header count is
                    // the total of instances.
                    ++placed;
                }
                startY += spanY;
            }
        }
        byte[] levelData = new byte[dataEnd - levelOff];
        System.arraycopy(bs, levelOff, levelData, 0, levelData.length);
        // One byte for each spriteInfo row follows the data block. Its high nibble goes into byte
        // 7 and its low nibble into byte 8.
        if (this.spriteInfo != null) {
            int infoPos = dataEnd;
            for (int k = 0; k < this.spriteInfo.length; ++k) {
                this.spriteInfo[k][7] = (byte)((bs[infoPos] >> 4) & 0xF);
                this.spriteInfo[k][8] = (byte)(bs[infoPos] & 0xF);
                ++infoPos;
            }
        }
        this.loadTileSets(bs[10] >> 4);
        return levelData;
    }

    /**
     * data[0] is the total count of sprites. It is followed by groups of (template id, n) and then
     * n records of (cell x, cell y, direction).
     */
    public final void placeSprites(byte[] data) {
        int pos = 0;
        ++pos;
        byte remaining = data[0];
        while (remaining > 0) {
            byte spriteId = data[pos++];
            byte n = data[pos++];
            for (int k = 0; k < n; ++k) {
                Sprite sprite = this.sprites[spriteId].copy();
                // Centres the copy in its cell, in 1/64-pixel units. Cell 3 with tileWidth 16
                // gives (48+8)<<6 = 3584.
                sprite.setPosition((data[pos] & 0xFF) * this.tileWidth + (this.tileWidth >> 1) << 6, (data[pos + 1] & 0xFF) * this.tileHeight + (this.tileHeight >> 1) << 6);
                // pos moves to the direction byte, the third byte of the record. The ++pos below
                // then moves past it.
                sprite.direction = (byte)(data[pos += 2] & 3);
                this.addSprite(sprite.layer, sprite);
                ++pos;
            }
            remaining = (byte)(remaining - n);
        }
    }

    /**
     * Bits 1-3 of mask choose which transformed copies of tileSets[0] exist. An existing copy is
     * kept, and a cleared bit frees it. The transform centre is half a tile in 1/64-pixel units.
     */
    private void loadTileSets(int mask) {
        for (int k = 1; k < 4; ++k) {
            if ((mask & 1 << k) != 0) {
                if (this.tileSets[k] != null) continue;
                this.tileSets[k] = this.tileSets[0].copy();
                this.tileSets[k].transform(k, (this.tileWidth << 6) >> 1, (this.tileHeight << 6) >> 1);
                continue;
            }
            this.tileSets[k] = null;
        }
    }

    /**
     * Grows the array by one and appends a view bound to this map. Views are painted in the order
     * they were added.
     */
    public final TileView addLayer() {
        TileView[] grown = new TileView[this.layers.length + 1];
        System.arraycopy(this.layers, 0, grown, 0, this.layers.length);
        this.layers = grown;
        this.layers[this.layers.length - 1] = new TileView(this);
        return this.layers[this.layers.length - 1];
    }

    public final void clearLayers() {
        for (int k = this.layers.length - 1; k >= 0; --k) {
            this.layers[k].reset();
        }
        this.layers = new TileView[0];
    }

    /**
     * Each view's sprite list is rebuilt from all seven layers on every paint, so changes to
     * spriteLayers show up on the next frame.
     */
    public final void paint(Graphics graphics) {
        for (int k = 0; k < this.layers.length; ++k) {
            this.layers[k].resetLayers();
            for (int l = 0; l < this.spriteLayers.length; ++l) {
                for (int s = 0; s < this.spriteLayers[l].length; ++s) {
                    this.layers[k].addSprite(this.spriteLayers[l][s], this.spriteLayers[l][s].depth);
                }
            }
            this.layers[k].render(graphics);
        }
    }

    private void clearTileSet() {
        this.tileImages = null;
        this.palette = null;
    }

    private void resetMapState() {
        this.tiles = null;
        this.originX = 0;
        this.originY = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.touched = null;
        this.mapCols = 0;
        this.mapRows = 0;
        this.tileWidth = 0;
        this.tileHeight = 0;
        this.mapPixelWidth = 0;
        this.mapPixelHeight = 0;
    }

    public final int getTileIndex(int x, int y) {
        return this.tiles[x][y] & 0x3F;
    }

    /**
     * Writes value into the 0x3F field with shift 0, leaving the other bits alone.
     */
    public final void setTileIndex(int value, int x, int y) {
        this.tiles[x][y] = (short)GameUtils.setBits(this.tiles[x][y], value, 63, 0);
    }

    /**
     * Combines the solid (bit 7) and visible (bit 8) flags into a value from 0 to 3.
     */
    public final int getTileType(int x, int y) {
        return (this.tiles[x][y] & 0x180) >>> 7;
    }

    public final boolean isVisible(int x, int y) {
        if ((this.tiles[x][y] & 0x100) != 0) {
            return true;
        }
        return false;
    }

    private boolean isSolid(int x, int y) {
        if ((this.tiles[x][y] & 0x80) != 0) {
            return true;
        }
        return false;
    }

    /**
     * For a sprite anchor cell, bits 9-12 hold a spriteInfo index, so the id comes from that row's
     * byte 6.
     */
    public final int getTileId(int x, int y) {
        if ((this.tiles[x][y] & 0x8000) == 0) {
            return (this.tiles[x][y] & 0x1E00) >>> 9;
        }
        return this.spriteInfo[this.getTileIdBits(x, y)][6];
    }

    /**
     * Writes into bits 9-12 (mask 0x1E00, shift 9), which is the same field getTileId reads.
     */
    public final void setTileType(int type, int x, int y) {
        this.tiles[x][y] = (short)GameUtils.setBits(this.tiles[x][y], type, 7680, 9);
    }

    /**
     * Combines blocked (bit 13) and locked (bit 14) into 0 to 3. collidesWithTiles uses this value
     * to choose a tileSets copy.
     */
    public final int getTileLayer(int x, int y) {
        return (this.tiles[x][y] & 0x6000) >>> 13;
    }

    public final boolean isLocked(int x, int y) {
        if ((this.tiles[x][y] & 0x4000) != 0) {
            return true;
        }
        return false;
    }

    private void setLockedFlag(boolean locked, int x, int y) {
        this.tiles[x][y] = (short)GameUtils.setFlag(this.tiles[x][y], locked, 16384);
    }

    private void setBlockedFlag(boolean blocked, int x, int y) {
        this.tiles[x][y] = (short)GameUtils.setFlag(this.tiles[x][y], blocked, 8192);
    }

    private int getTileIdBits(int x, int y) {
        return (this.tiles[x][y] & 0x1E00) >>> 9;
    }

    /**
     * A non-negative info places that spriteInfo object with its anchor at (x, y). A negative info
     * removes the object anchored there and restores the cells from their own bits. Either way the
     * image's pixel area is then redrawn.
     */
    private void applySprite(int info, int x, int y, boolean locked, boolean blocked) {
        if (info >= 0) {
            this.touched[this.spriteInfo[info][5]] = true;
            byte spanX = this.spriteInfo[info][2];
            byte spanY = this.spriteInfo[info][3];
            // The footprint is clipped at the right and bottom map edges.
            int endX = Math.min(x + spanX, this.mapCols) - 1;
            int endY = Math.min(y + spanY, this.mapRows) - 1;
            this.tiles[x][y] = (short)GameUtils.setFlag(this.tiles[x][y], true, 32768);
            this.tiles[x][y] = (short)GameUtils.setBits(this.tiles[x][y], info, 7680, 9);
            for (int yy = endY; yy >= y; --yy) {
                for (int xx = endX; xx >= x; --xx) {
                    this.setLockedFlag(locked, xx, yy);
                    this.setBlockedFlag(blocked, xx, yy);
                    // The anchor cell keeps the spriteInfo index in bits 9-12, and the covered
                    // cells take the object's tile id.
                    if (xx == x && yy == y) continue;
                    this.setTileType(this.spriteInfo[info][6], xx, yy);
                }
            }
        } else {
            info = this.getTileIdBits(x, y);
            byte spanX = this.spriteInfo[info][2];
            byte spanY = this.spriteInfo[info][3];
            int endX = Math.min(x + spanX, this.mapCols) - 1;
            int endY = Math.min(y + spanY, this.mapRows) - 1;
            // The anchor bit is cleared first, so the later updateTileFlags call on the anchor
            // writes a palette id over the stored index.
            this.tiles[x][y] = (short)GameUtils.setFlag(this.tiles[x][y], false, 32768);
            for (int yy = endY; yy >= y; --yy) {
                for (int xx = endX; xx >= x; --xx) {
                    this.setLockedFlag(this.isVisible(xx, yy), xx, yy);
                    this.setBlockedFlag(this.isSolid(xx, yy), xx, yy);
                    this.updateTileFlags(xx, yy);
                }
            }
        }
        int width = this.spriteImages.getWidth(info);
        int height = this.spriteImages.getHeight(info);
        // The image is centred across the footprint, with its bottom on the footprint's bottom
        // edge, raised by byte 4. With x=2, tileWidth 16, span 2 and width 20, x1 = 32+6 = 38, so
        // columns 2-3 are redrawn.
        int x1 = x * this.tileWidth + ((this.spriteInfo[info][2] * this.tileWidth - width) >> 1);
        int y1 = (y + this.spriteInfo[info][3]) * this.tileHeight - height - this.spriteInfo[info][4];
        this.refreshRegion(Math.max(x1 / this.tileWidth, 0), Math.max(y1 / this.tileHeight, 0), Math.min((x1 + width - 1) / this.tileWidth, this.mapCols - 1), Math.min((y1 + height - 1) / this.tileHeight, this.mapRows - 1));
    }

    private void updateTileFlags(int x, int y) {
        this.setTileType(this.palette[this.getTileIndex(x, y)], x, y);
    }

    /**
     * The bounds are inclusive tile coordinates.
     */
    public final void refreshRegion(int x, int y, int x2, int y2) {
        for (int k = this.layers.length - 1; k >= 0; --k) {
            this.layers[k].invalidateRegion(x, y, x2, y2);
        }
    }

    private void resetTileSets() {
        this.spriteImages = null;
        this.allocSpriteInfo(0);
    }

    /**
     * Replaces the rows, discarding earlier values.
     */
    private void allocSpriteInfo(int count) {
        this.spriteInfo = new byte[count][9];
    }

    /**
     * Appends at the end, growing the layer by one through Sprite.resize.
     */
    public final void addSprite(int layer, Sprite sprite) {
        int length = this.spriteLayers[layer].length;
        this.spriteLayers[layer] = Sprite.resize(this.spriteLayers[layer], length, 1);
        this.spriteLayers[layer][length] = sprite;
    }

    public final void removeSprite(int layer, int index) {
        this.spriteLayers[layer] = Sprite.resize(this.spriteLayers[layer], index, -1);
    }

    private void initSprites() {
        this.spriteLayers = new Sprite[7][0];
    }

    public final void clearSprites(int layer) {
        this.spriteLayers[layer] = new Sprite[0];
    }

    /**
     * Moves the sprite by its velocity, resolving collisions against tiles and sprites.
     * Returns flags for blocked directions: 1/2 horizontal, 4/8 vertical, 0x10 hit in the given layer.
     */
    public final int moveSprite(Sprite sprite, int layer, boolean stopOnHit) {
        // When sprite.x and sprite.y would not change, the move is applied by step() alone and no
        // collision test runs.
        if (Trig.toIndex(sprite.pixelX + sprite.velX) == sprite.x && Trig.toIndex(sprite.pixelY + sprite.velY) == sprite.y) {
            sprite.step();
            return 0;
        }
        int result = 0;
        int x0 = sprite.pixelX;
        int y0 = sprite.pixelY;
        int vx = sprite.velX;
        int vy = sprite.velY;
        int absX = Math.abs(vx);
        int absY = Math.abs(vy);
        int maxAbs = Math.max(absX, absY);
        // The direction of the velocity, scaled by Trig.divideScaled against the larger axis. Used
        // as the creep step after a hit.
        int unitX = Trig.divideScaled(vx, maxAbs);
        int unitY = Trig.divideScaled(vy, maxAbs);
        int steps = 1;
        int stepX = vx;
        int stepY = vy;
        // A move larger than shape part 0 (in 1/64 pixels) is split into equal chunks, so the
        // sprite cannot pass through a tile. vx=2000 with width 10 (640) gives steps 4 and stepX
        // 500.
        if (absX > sprite.shape.getWidth(0) << 6 || absY > sprite.shape.getHeight(0) << 6) {
            steps = 1 + Math.max(absX / (sprite.shape.getWidth(0) << 6), absY / (sprite.shape.getHeight(0) << 6));
            stepX = vx / steps;
            stepY = vy / steps;
        }
        for (int s = 0; s <= steps; ++s) {
            // One extra pass moves by the remainder that the integer division left. It returns
            // early when there is none.
            if (s == steps) {
                stepX = vx % steps;
                stepY = vy % steps;
                if (stepX == 0 && stepY == 0) {
                    return result;
                }
            }
            int nx = x0 + stepX;
            int ny = y0 + stepY;
            int remX = unitX;
            int remY = unitY;
            int count = Math.max(Math.abs(stepX), Math.abs(stepY)) >> 6;
            int hit = 0;
            sprite.setPosition(nx, ny);
            // The first test uses tile mask -1, so any tile whose shape params are nonzero can
            // block.
            if (this.collidesWithTiles(sprite, 0, -1, false) || TileMap.collidesWithSprites(sprite, 0, this.spriteLayers[3], 0, false) || layer != -1 && TileMap.collidesWithSprites(sprite, 0, this.spriteLayers[layer], 0, false)) {
                sprite.setPosition(x0, y0);
                // After a blocked chunk, the sprite creeps from the last good spot by unit steps.
                // The last step is the leftover of stepX and stepY.
                for (int k = 0; k <= count; ++k) {
                    if (k == count) {
                        if (remX != 0) {
                            remX = stepX % unitX;
                        }
                        if (remY != 0) {
                            remY = stepY % unitY;
                        }
                    }
                    if (remX == 0 && remY == 0) {
                        break;
                    }
                    short prevCellX = sprite.x;
                    short prevCellY = sprite.y;
                    sprite.moveBy(remX, remY);
                    int changedX = sprite.x != prevCellX ? 1 : 0;
                    int changedY = sprite.y != prevCellY ? 1 : 0;
                    // Collision is only tested again when the sprite enters a new integer
                    // position.
                    if (changedX != 0 || changedY != 0) {
                        if (changedX != 0) {
                            // Moving along an axis clears that axis's blocked bits from earlier
                            // creep steps (-4 clears bits 0-1, -13 clears bits 2-3).
                            result &= -4;
                        }
                        if (changedY != 0) {
                            result &= -13;
                        }
                        int layerHit = layer != -1 && TileMap.collidesWithSprites(sprite, 0, this.spriteLayers[layer], 0, true) ? 1 : 0;
                        if (layerHit != 0) {
                            result |= 0x10;
                        }
                        if (layerHit != 0 || this.collidesWithTiles(sprite, 0, 1, true) || TileMap.collidesWithSprites(sprite, 0, this.spriteLayers[3], 0, true)) {
                            // The x move is undone first. If that clears the collision, the block
                            // is horizontal: bit 1 for moving right, bit 2 for moving left, and
                            // pixelX snaps to the previous position.
                            sprite.moveBy(-remX, 0);
                            if (changedX != 0 && (layer == -1 || !TileMap.collidesWithSprites(sprite, 0, this.spriteLayers[layer], 0, true)) && !this.collidesWithTiles(sprite, 0, 1, true) && !TileMap.collidesWithSprites(sprite, 0, this.spriteLayers[3], 0, true)) {
                                result |= (vx > 0 ? 1 : 2);
                                sprite.pixelX = prevCellX << 6;
                            } else {
                                // Otherwise x is restored and y is undone instead, setting bit 4
                                // or 8. If x also changed and still collides, x is undone as well.
                                sprite.moveBy(remX, -remY);
                                sprite.pixelY = prevCellY << 6;
                                result |= (vy > 0 ? 4 : 8);
                                if (changedX != 0 && (layer != -1 && TileMap.collidesWithSprites(sprite, 0, this.spriteLayers[layer], 0, true) || this.collidesWithTiles(sprite, 0, 1, true) || TileMap.collidesWithSprites(sprite, 0, this.spriteLayers[3], 0, true))) {
                                    sprite.moveBy(-remX, 0);
                                    result |= (vx > 0 ? 1 : 2);
                                    sprite.pixelX = prevCellX << 6;
                                }
                            }
                            hit = 1;
                        }
                    }
                    // A blocked axis loses its velocity. Creeping stops when both axes are
                    // blocked, or on the first hit when stopOnHit is set.
                    sprite.velX = (result & 3) != 0 ? 0 : vx;
                    sprite.velY = (result & 0xC) != 0 ? 0 : vy;
                    if (sprite.velX == 0 && sprite.velY == 0 || stopOnHit && hit != 0) {
                        break;
                    }
                }
            }
            if (stopOnHit && hit != 0) break;
            x0 = sprite.pixelX;
            y0 = sprite.pixelY;
        }
        return result;
    }

    /**
     * Tests the sprite against each sprite in others, itself excluded, newest first. Either side
     * with spriteCollision off never collides.
     */
    public static boolean collidesWithSprites(Sprite sprite, int part, Sprite[] others, int otherPart, boolean flag) {
        if (part >= sprite.shape.count || !sprite.spriteCollision) {
            return false;
        }
        for (int k = others.length - 1; k >= 0; --k) {
            if (sprite == others[k] || !others[k].spriteCollision || !Sprite.collideSprite(sprite, part, others[k], otherPart, flag)) continue;
            return true;
        }
        return false;
    }

    /**
     * Only tiles whose shape params in tileSets[0] share a bit with mask are tested. moveSprite
     * passes -1 for the chunk test and 1 while creeping.
     */
    private boolean collidesWithTiles(Sprite sprite, int part, int mask, boolean flag) {
        if (part >= sprite.shape.count || !sprite.tileCollision || sprite.shape.params[part] == 0) {
            return false;
        }
        // The shape part's pixel bounds are turned into an inclusive tile range, clamped to the
        // map. With x=30, getX 2, width 10 and tileWidth 16, both ends fall in column 2.
        int tx0 = (sprite.x + sprite.shape.getX(part)) / this.tileWidth;
        int ty0 = (sprite.y + sprite.shape.getY(part)) / this.tileHeight;
        int tx1 = (sprite.x + sprite.shape.getX(part) + sprite.shape.getWidth(part) - 1) / this.tileWidth;
        int ty1 = (sprite.y + sprite.shape.getY(part) + sprite.shape.getHeight(part) - 1) / this.tileHeight;
        if (tx0 < 0) {
            tx0 = 0;
        }
        if (tx1 >= this.mapCols) {
            tx1 = this.mapCols - 1;
        }
        if (ty0 < 0) {
            ty0 = 0;
        }
        if (ty1 >= this.mapRows) {
            ty1 = this.mapRows - 1;
        }
        int px = tx0 * this.tileWidth;
        int py = ty0 * this.tileHeight;
        for (int ty = ty0; ty <= ty1; ++ty) {
            int cx = px;
            for (int tx = tx0; tx <= tx1; ++tx) {
                int tileId = this.getTileId(tx, ty);
                // Tests the shape in the tileSets copy chosen by the cell's locked/blocked bits,
                // at the tile's pixel origin.
                if ((this.tileSets[0].params[tileId] & mask) != 0 && Sprite.collideShape(sprite, part, this.tileSets[this.getTileLayer(tx, ty)], tileId, cx, py, flag)) {
                    return true;
                }
                cx += this.tileWidth;
            }
            py += this.tileHeight;
        }
        return false;
    }

    public TileMap() {
        this.clearLayers();
        byte[] bs = GameUtils.readResourceBytes("/gameconfig");
        // Each shape record is 9 bytes: a byte, an int, and a 4-byte box.
        int count = bs[0] & 0xff;
        this.tileSets = new ShapeList[4];
        this.tileSets[0] = new ShapeList();
        int pos = 1;
        int k = 0;
        while (k < count) {
            this.tileSets[0].add(bs[pos], GameUtils.readInt(bs, pos + 1), new byte[]{bs[pos + 5], bs[pos + 6], bs[pos + 7], bs[pos + 8]});
            ++k;
            pos += 9;
        }
        int sectionCount = bs[pos++] & 0xff;
        this.sectionOffsets = new short[sectionCount];
        for (int k2 = 0; k2 < sectionCount; ++k2) {
            this.sectionOffsets[k2] = (short)(bs[pos++] & 0xff);
        }
        int tileCount = bs[pos++] & 0xFF;
        tileIndexMap = new short[tileCount];
        int offset = 0;
        for (int k3 = 0; k3 < tileCount; ++k3) {
            // Stores the running total before adding the group's size, so each entry is the
            // group's first image index.
            TileMap.tileIndexMap[k3] = (short)offset;
            offset += bs[pos++] & 0xff;
        }
        GameUtils.loadResources("/img.pak");
        // img.pak is loaded only to learn how many images exist, so the cache array can be sized;
        // the raw data is then released.
        this.images = new Image[GameUtils.resources.length];
        GameUtils.clearResources();
        this.initSprites();
        this.player = new Sprite();
        this.player.shape = new ShapeList();
        ShapeList shape = this.player.shape;
        // A single box with bytes 2 and 3 set to 1, added as the player's only shape part.
        byte[] box = new byte[4];
        box[2] = 1;
        box[3] = 1;
        shape.add(0, 0, box);
    }
}
