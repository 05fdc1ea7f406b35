import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// A box of text wrapped to its width with GameUtils' font; it scrolls by the reader's keys
// (mode 0) or by itself (mode 2), and update() tells when the reader has reached the end.
public final class TextBox {

	public int width, height;
	// Graphics anchor bits for each line: LEFT, RIGHT or else centred
	public int style = 0;

	private int mode;
	private int color, outlineColor, outlineMask;
	private int lineHeight;
	private String[] lines = new String[0];
	private int offset;

	public TextBox(int mode, int width, int height, int color, int outlineColor, int outlineMask, int lineGap) {
		this.mode = mode;
		this.width = width;
		this.height = height;
		this.color = color;
		this.outlineColor = outlineColor;
		this.outlineMask = outlineMask;
		this.lineHeight = GameUtils.fontHeight + lineGap;
	}

	public final void setText(String text) {
		Vector wrapped = new Vector();
		String[] paragraphs = GameUtils.splitString(text, '\n');
		for (int i = 0; i < paragraphs.length; i++) {
			String line = "";
			String[] words = GameUtils.splitString(paragraphs[i], ' ');
			for (int j = 0; j < words.length; j++) {
				String longer = line.length() == 0 ? words[j] : line + " " + words[j];
				if (line.length() > 0 && GameUtils.getStringWidth(longer) > width) {
					wrapped.addElement(line);
					longer = words[j];
				}
				line = longer;
			}
			wrapped.addElement(line);
		}
		lines = new String[wrapped.size()];
		wrapped.copyInto(lines);
		offset = mode == 0 ? 0 : -height;
	}

	// Scrolls one frame's worth; true once the end of the text has been reached
	public final boolean update() {
		int textHeight = lines.length * lineHeight;
		if (mode == 0) {
			int last = Math.max(0, textHeight - height);
			if (GameData.isHeld(8448)) {
				offset = Math.min(last, offset + 2);
			} else if (GameData.isHeld(4100)) {
				offset = Math.max(0, offset - 2);
			}
			return offset >= last;
		}
		if (++offset < textHeight) {
			return false;
		}
		offset = -height;
		return true;
	}

	public final void draw(Graphics g, int x, int y) {
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		g.clipRect(x, y, width, height);
		for (int i = Math.max(0, offset / lineHeight); i < lines.length && i * lineHeight - offset < height; i++) {
			GameUtils.drawAlignedText(g, lines[i], color, outlineColor, x, y + i * lineHeight - offset, width, lineHeight, outlineMask, style & 12);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
