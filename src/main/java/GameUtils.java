/*
 * Static helpers for a MIDP game: alpha-aware rectangle fills, images and text placed by anchor
 * bits, resource packs read from the application jar, one saved record in a record store, and
 * big-endian, bit and random utilities. The text helpers share the cached font and fontHeight,
 * which setFontSize keeps in step and the static block sets up first. loadResources fills the
 * shared resources table, which getResource, copyResource and getResourceImage then index. Every
 * jar loader reaches its file through midlet, so midlet must be assigned before any of them runs.
 * The placement helpers share one alignment rule: bit 4 left, 8 right, 16 top, 32 bottom, and
 * otherwise centred.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameUtils {

    // Frames run by GameData's loop, and frames of play in a level
    public static int frameCount = 0;
    public static int levelFrame = 0;
    /**
     * Its class is used to open jar resources, so it must be set before loadResources,
     * readResourceBytes or readResourceEntry is called.
     */
    public static MIDlet midlet;

    // ===== Application settings =====
    public static int frameRate = 66;

    // ===== Runtime state =====
    public static boolean paused = false;
    // The level in play is paused, by its pause key or by the application pausing
    public static boolean levelPaused = false;
    public static boolean exiting = false;

    // ===== Screen geometry =====
    public static int screenWidth = 240;
    /**
     * LayoutConstants copies offsetX, offsetY, screenWidth and screenHeight into its constants
     * when that interface is first initialized, so they must hold their final values before then;
     * later changes do not reach it.
     */
    public static int screenHeight = 320;
    public static int offsetX = 0;
    public static int offsetY = 0;

    // ===== Device screen size and effects =====
    public static int deviceWidth = 0;
    public static int deviceHeight = 0;

    public static int effectFlags = 0;

    // Target percentage of the loading bar
    public static int loadingProgress = 0;

    // ===== Fonts =====
    public static Font font;
    /**
     * Height of font, refreshed by setFontSize whenever font changes; drawAlignedText uses it for
     * vertical placement.
     */
    public static int fontHeight;

    // ===== Resources =====
    public static byte[][] resources;

    // ===== Engine helpers =====
    public static Random random;

    static {
        // Sets the font before any text helper can run; in MIDP, size 8 is the small font size.
        setFontSize(8);
        random = new Random();
        buildCrcTable();
    }

    // ===== Graphics helpers =====

    public static final void fillRect(Graphics graphics, int x, int y, int width, int height, int color) {
        // The alpha byte picks the path: fully opaque draws directly with setColor, partial alpha
        // blends an ARGB buffer through drawRGB, and zero alpha draws nothing.
        if ((color & 0xFF000000) == 0xFF000000) {
            graphics.setColor(color);
            graphics.fillRect(x, y, width, height);
        } else if ((color & 0xFF000000) != 0) {
            int[] pixels = new int[width * height];
            pixels[0] = color;
            // Fill the buffer by doubling the already filled part
            for (int filled = 1; filled < pixels.length; filled += filled) {
                // Each pass copies the filled prefix after itself, so the fill takes about log2 of
                // the pixel count copies; for 10 pixels it copies 1, 2, 4, then the last 2.
                System.arraycopy(pixels, 0, pixels, filled, (filled + filled) > pixels.length ? (pixels.length - filled) : filled);
            }
            graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
        }
    }

    /**
     * Draws four strips of thickness t in a pinwheel, so no corner is covered twice and a
     * translucent colour is not blended twice where strips meet.
     */
    public static final void drawFrame(Graphics g, int x, int y, int w, int h, int t, int c) {
        fillRect(g, x, y, w - t, t, c);
        fillRect(g, x + w - t, y, t, h - t, c);
        fillRect(g, x + t, y + h - t, w - t, t, c);
        fillRect(g, x, y + t, t, h - t, c);
    }

    /**
     * The 0x14 anchor is TOP|LEFT; an IllegalArgumentException, such as a region outside the
     * source image, is swallowed and nothing is drawn.
     */
    public static final void drawImageRegion(Graphics g, Image src,
            int srcX, int srcY, int w, int h,
            int x, int y) {
        try {
            g.drawRegion(src, srcX, srcY, w, h, 0, x, y, 0x14);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Transform 0 uses plain drawImage; any other value goes through drawRegion over the whole
     * image with that transform code.
     */
    public static final void drawImageTransformed(Graphics g, Image src,
            int x, int y, int transform) {
        if (transform == 0) {
            g.drawImage(src, x, y, 0x14);
        } else {
            g.drawRegion(src, 0, 0, src.getWidth(), src.getHeight(), transform, x, y, 0x14);
        }
    }

    public static void drawImageAligned(Graphics g, Image src,
            int x, int y, int w, int h,
            int transform, int align) {
        int imgW, imgH;
        // Transforms 4 and above swap width and height
        if (transform < 4) {
            imgW = src.getWidth();
            imgH = src.getHeight();
        } else {
            imgW = src.getHeight();
            imgH = src.getWidth();
        }
        // Example: w=100 and imgW=30 with neither bit 4 nor bit 8 set gives posX = x+35, centring
        // the image.
        int posX = (align & 4) != 0 ? x : ((align & 8) != 0 ? x + w - imgW : x + ((w - imgW) >> 1));
        int posY = (align & 16) != 0 ? y : ((align & 32) != 0 ? y + h - imgH : y + ((h - imgH) >> 1));
        drawImageTransformed(g, src, posX, posY, transform);
    }

    public static void tileImage(Graphics g, Image src,
            int x, int y, int w, int h,
            int transform) {
        int imgW, imgH;
        // Transforms 4 and above swap width and height
        if (transform < 4) {
            imgW = src.getWidth();
            imgH = src.getHeight();
        } else {
            imgW = src.getHeight();
            imgH = src.getWidth();
        }
        // Ceiling division, so a partial tile is drawn at the edge and cut by the clip; w=100 with
        // imgW=30 gives 4 columns.
        int cols = (w + imgW - 1) / imgW;
        int rows = (h + imgH - 1) / imgH;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect intersects with the caller's clip, which was saved above and is restored after
        // the loops.
        g.clipRect(x, y, w, h);
        int rowY = y;
        for (int i = 0; i < rows; i++) {
            int colX = x;
            for (int j = 0; j < cols; j++) {
                drawImageTransformed(g, src, colX, rowY, transform);
                colX += imgW;
            }
            rowY += imgH;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Looks up a new system font only when the size changes, so repeated calls with the same size
     * are cheap.
     */
    public static final void setFontSize(int size) {
        if (font == null || font.getSize() != size) {
            font = Font.getFont(0, 0, size);
            fontHeight = font.getHeight();
        }
    }

    public static final int getStringWidth(String text) {
        return font.stringWidth(text);
    }

    /**
     * The nine low bits of outlineMask choose offset copies in the surrounding 3x3 grid, row by
     * row from the top-left: 0xAA draws above, left, right and below, and 0x1EF draws all but the
     * centre. The main colour is drawn last, on top.
     */
    private static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outlineColor, int outlineMask) {
        g.setFont(font);
        if (outlineMask != 0) {
            g.setColor(outlineColor);
            for (int i = y - 1; i <= y + 1; i++) {
                for (int j = x - 1; j <= x + 1; j++) {
                    if ((outlineMask & 1) != 0) {
                        g.drawString(text, j, i, 0x14);
                    }
                    outlineMask >>= 1;
                }
            }
        }
        g.setColor(color);
        g.drawString(text, x, y, 0x14);
    }

    public static final void drawAlignedText(Graphics g, String text, int color, int outlineColor, int x, int y, int w, int h, int outlineMask, int align) {
        int textX = (align & 4) != 0 ? x : ((align & 8) != 0 ? x + w - getStringWidth(text) : x + ((w - getStringWidth(text)) >> 1));
        int textY = (align & 16) != 0 ? y : ((align & 32) != 0 ? y + h - fontHeight : y + ((h - fontHeight) >> 1));
        drawOutlinedText(g, text, textX, textY, color, outlineColor, outlineMask);
    }

    private static void drawBitmapText(Graphics g, ImageBank fontBank, char firstChar, int gap, String text, int x, int y) {
        int posX = x;
        int lastOffsetY = 0;
        for (int i = 0; i < text.length(); i++) {
            // Glyph indices count from firstChar; with firstChar '0', the character '7' draws
            // glyph 7.
            int glyphIndex = text.charAt(i) - firstChar;
            fontBank.drawImage(g, glyphIndex, posX, y);
            posX += fontBank.getWidth(glyphIndex) + gap;
        }
    }

    public static final void drawAlignedBitmapText(Graphics g, ImageBank fontBank,
            char firstChar, int gap,
            String text,
            int x, int y, int w, int h,
            int align) {
        // The width is taken from glyph 0 for every character, so alignment assumes equal glyph
        // widths; glyph width 8, gap 1 and "123" give 9*3-1 = 26.
        int textWidth = (fontBank.getWidth(0) + gap) * text.length() - gap;
        int textHeight = fontBank.getHeight(0);
        int posX = (align & 4) != 0 ? x : ((align & 8) != 0 ? x + w - textWidth : x + ((w - textWidth) >> 1));
        int posY = (align & 16) != 0 ? y : ((align & 32) != 0 ? y + h - textHeight : y + ((h - textHeight) >> 1));
        drawBitmapText(g, fontBank, firstChar, gap, text, posX, posY);
    }

    // ===== Numeric formatting helpers =====

    public static final String formatTime(int seconds) {
        // Pads minutes and seconds to two digits: 125 gives "02:05", while 6000 gives "100:00"
        // because minutes are not capped.
        String prefix1 = ((seconds / 60) < 10) ? "0" : "";
        String prefix2 = ((seconds % 60) < 10) ? "0" : "";
        return prefix1 + (seconds / 60) + ":" + prefix2 + (seconds % 60);
    }

    // ===== Text splitting helpers =====

    public static final String decodeUtf8(byte[] buffer) {
        // Tries the charset name "UTF-8", then "UTF8"; if both throw, the result stays null.
        String text = null;
        try {
            text = new String(buffer, "UTF-8");
        } catch (Exception e) {
            try {
                text = new String(buffer, "UTF8");
            } catch (Exception ignored) {
            }
        }
        return text;
    }

    public static final String[] splitBytes(byte[] buffer, char delimiter) {
        String text = decodeUtf8(buffer);
        return splitString(text, delimiter);
    }

    /**
     * Keeps empty fields: ",a" gives ["", "a"], "a,b," gives ["a", "b", ""], and an empty string
     * gives an empty array because the loop never runs.
     */
    public static final String[] splitString(String text, char delimiter) {
        int start = 0;
        int end = 0;
        Vector parts = new Vector();
        while (end < text.length()) {
            end = text.indexOf(delimiter, start);
            if (end == -1) {
                end = text.length();
            }
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static final Image createImage(int width, int height) {
        return Image.createImage(width, height);
    }

    /**
     * The pack starts with a big-endian short entry count, and each entry is a short length
     * followed by that many bytes. On an IOException the table returned may be partly filled, with
     * null entries.
     */
    public static final byte[][] loadResources(String filename) {
        try {
            resources = null;
            InputStream stream = GameUtils.midlet.getClass().getResourceAsStream(filename);
            DataInputStream data = new DataInputStream(stream);
            short count = data.readShort();
            resources = new byte[count][];
            // Every byte of every entry is lowered by twice the entry count plus one, with byte
            // wrap-around; 5 entries give 11.
            int offset = (count << 1) + 1;
            for (int i = 0; i < count; ++i) {
                short length = data.readShort();
                resources[i] = new byte[length];
                data.readFully(resources[i]);
                for (int j = length - 1; j >= 0; --j) {
                    resources[i][j] -= offset;
                }
            }
            stream.close();
        } catch (IOException e) {
        }
        return resources;
    }

    public static void clearResources() {
        resources = null;
    }

    public static final Image getResourceImage(int index) {
        return createImageFromBytes(resources[index]);
    }

    public static final Image createImageFromBytes(byte[] data) {
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Reads the stream once just to count its bytes, then reopens it and reads exactly that many;
     * any exception makes it return null.
     */
    public static final byte[] readResourceBytes(String filename) {
        int length = 0;
        byte[] content = null;
        try {
            InputStream stream = GameUtils.midlet.getClass().getResourceAsStream(filename);
            while (stream.read() != -1) {
                ++length;
            }
            stream.close();

            content = new byte[length];
            stream = GameUtils.midlet.getClass().getResourceAsStream(filename);
            DataInputStream data = new DataInputStream(stream);
            data.readFully(content);
            stream.close();
            return content;
        } catch (Exception e) {
        }
        return content;
    }

    /**
     * Returns a new array, so the caller may change it without touching the shared table, unlike
     * getResource.
     */
    public static final byte[] copyResource(int index) {
        byte[] copy = new byte[resources[index].length];
        System.arraycopy(resources[index], 0, copy, 0, resources[index].length);
        return copy;
    }

    public static final byte[] getResource(int index) {
        return resources[index];
    }

    /**
     * Reads only entry index of a pack in loadResources' format, skipping earlier entries by their
     * lengths, and applies the same offset, based on the pack's total count. Any exception returns
     * null.
     */
    public static final byte[] readResourceEntry(String filename, int index) {
        byte[] content = null;
        try {
            InputStream stream = GameUtils.midlet.getClass().getResourceAsStream(filename);
            DataInputStream data = new DataInputStream(stream);
            int count = data.readShort();
            int i = 0;
            while (i < index && i < count) {
                data.skipBytes(data.readShort());
                ++i;
            }
            short length = data.readShort();
            content = new byte[length];
            data.readFully(content);

            int offset = (count << 1) + 1;
            for (i = length - 1; i >= 0; --i) {
                content[i] = (byte) (content[i] - offset);
            }

            stream.close();
            return content;
        } catch (Exception e) {
        }

        return content;
    }

    public static final short[] toShortArray(byte[] data) {
        // The entry count is the second byte of a two-byte header, and the shorts follow from
        // offset 2: {0,3, 0,1, 0,2, 1,0} gives [1, 2, 256].
        short[] result = new short[data[1]];
        for (int i = 0; i < result.length; ++i) {
            result[i] = readShort(data, ((i + 1) << 1));
        }
        return result;
    }

    /**
     * Reads record id 1 of the store, or returns null when the store is empty or an exception
     * occurs; opening with create set true makes the store if it is absent.
     */
    public static final byte[] loadRecord() {
        byte[] content = null;
        try {
            RecordStore store = RecordStore.openRecordStore("C_Store", true);
            if (store.getNumRecords() > 0) {
                content = store.getRecord(1);
            }
            store.closeRecordStore();
            return content;
        } catch (Exception e) {
        }
        return content;
    }

    public static final void saveRecord(byte[] data) {
        try {
            // Deleting and re-creating the store leaves a successful save as its only record, id
            // 1, which loadRecord reads. Any exception ends the save silently.
            RecordStore.deleteRecordStore("C_Store");
            RecordStore store = RecordStore.openRecordStore("C_Store", true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Moves a rectangle by a drawRegion-style transform about a pivot and returns [x, y, w, h];
     * transforms 4 to 7 swap width and height.
     */
    public static final int[] computeRotatedBounds(int originalX, int originalY, int width, int height, int centerX, int centerY, int transform) {
        // These locals, the rectangle centre relative to the pivot, hide the static screen offsets
        // of the same names.
        int offsetX = originalX + (width >> 1) - centerX;
        int offsetY = originalY + (height >> 1) - centerY;
        int newX = originalX;
        int newY = originalY;
        int w = width;
        int h = height;
        if (transform >= 4) {
            int temp = w;
            w = h;
            h = temp;
        }
        switch (transform) {
            case 1:
                newY = centerY - offsetY - (h >> 1);
                break;
            case 2:
                // Horizontal mirror: x=10, w=20 about centerX=0 gives offsetX=20 and newX=-30, so
                // 10..30 becomes -30..-10.
                newX = centerX - offsetX - (w >> 1);
                break;
            case 3:
                newX = centerX - offsetX - (w >> 1);
                newY = centerY - offsetY - (h >> 1);
                break;
            case 4:
                newX = centerX + offsetY - (w >> 1);
                newY = centerY + offsetX - (h >> 1);
                break;
            case 5:
                newX = centerX - offsetY - (w >> 1);
                newY = centerY + offsetX - (h >> 1);
                break;
            case 6:
                newX = centerX + offsetY - (w >> 1);
                newY = centerY - offsetX - (h >> 1);
                break;
            case 7:
                newX = centerX - offsetY - (w >> 1);
                newY = centerY - offsetX - (h >> 1);
                break;
            default:
                break;
        }
        int[] result = new int[4];
        result[0] = newX;
        result[1] = newY;
        result[2] = w;
        result[3] = h;
        return result;
    }

    /**
     * A positive count opens count zero slots at index; a negative count removes -count elements
     * from index. [a,b,c,d] at index 1 gives [a,0,0,b,c,d] for count 2 and [a,d] for count -2.
     */
    public static final byte[] insertBytes(byte[] source, int index, int count) {
        byte[] result = new byte[source.length + count];
        System.arraycopy(source, 0, result, 0, index);
        if (count > 0) {
            System.arraycopy(source, index, result, index + count, source.length - index);
        } else {
            System.arraycopy(source, index - count, result, index, source.length + count - index);
        }
        return result;
    }

    /**
     * Same rule as insertBytes, applied to an int array.
     */
    public static final int[] insertInts(int[] source, int index, int count) {
        int[] result = new int[source.length + count];
        System.arraycopy(source, 0, result, 0, index);
        if (count > 0) {
            System.arraycopy(source, index, result, index + count, source.length - index);
        } else {
            System.arraycopy(source, index - count, result, index, source.length + count - index);
        }
        return result;
    }

    /**
     * Big-endian: {0x01, 0x02} gives 258, and the high bit of the first byte makes the result
     * negative.
     */
    public static final short readShort(byte[] buffer, int offset) {
        int value = ((buffer[offset + 1] & 0xFF) | (buffer[offset] << 8) & 0xFF00);
        return (short) value;
    }

    public static final int readInt(byte[] buffer, int offset) {
        return ((buffer[offset + 3] & 0x000000FF)
                | ((buffer[offset + 2] << 8) & 0x0000FF00)
                | ((buffer[offset + 1] << 16) & 0x00FF0000)
                | ((buffer[offset] << 24) & 0xFF000000));
    }

    /**
     * True when any bit of flag is set in value, not only when all are: hasFlags(1, 3) is true.
     */
    public static boolean hasFlags(int value, int flag) {
        if ((value & flag) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static int setFlag(int value, boolean state, int flag) {
        if (state) {
            value |= flag;
        } else {
            value &= (~flag);
        }
        return value;
    }

    /**
     * Replaces the masked field with bits shifted into place: source 0xFF, bits 2, mask 0x30 and
     * shift 4 give 0xEF.
     */
    public static int setBits(int source, int bits, int mask, int shift) {
        int result = (source & (~mask)) | ((bits << shift) & mask);
        return result;
    }

    public static int randomInt(int minimum, int maximum) {
        // The unsigned shift keeps the value non-negative, so the result lies in [minimum,
        // maximum] inclusive; 3..5 takes a value mod 3, then adds 3.
        return ((random.nextInt() >>> 1) % (maximum - minimum + 1)) + minimum;
    }

    /**
     * Builds the standard 256-entry CRC-32 lookup table with the reflected polynomial 0xEDB88320,
     * each entry coming from eight shift-and-xor steps of its index.
     */
    private static final int[] buildCrcTable() {
        int[] table = new int[256];
        for (int i = 0; i < 256; ++i) {
            int value = i;
            for (int j = 0; j < 8; ++j) {
                if ((value & 1) != 0) {
                    value = (value >>> 1) ^ 0xEDB88320;
                } else {
                    value = (value >>> 1);
                }
            }
            table[i] = value;
        }
        return table;
    }
}
