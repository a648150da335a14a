/*
 * Draws a string at a point, aligned right, centred or left against it, optionally over a filled
 * background. Once wrapText gets a real width, the text is split into child labels, one per line,
 * stacked and centred vertically on the label's point, and draw paints the children instead.
 * bounds holds x, y, width and height relative to that point, padding included.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLabel implements Drawable {

	private static Graphics currentGraphics;
	public static Font defaultFont;
	public static int[] defaultTextColor;
	public static int[] defaultPadding;
	public static int defaultAlign;
	public static int defaultSpacing;
	private Vector children;
	/**
	 * Vertical offset of a wrapped line from its parent's point.
	 */
	private int baseY = 0;
	/**
	 * Integer.MAX_VALUE means the label is not wrapped.
	 */
	private int maxWidth = Integer.MAX_VALUE;
	private int textWidth = 0;
	private int offsetX = 0;
	private int offsetY = 0;
	private int[] position = { 0, 0 };
	private int baseline = 0;
	private int descent = 0;
	/**
	 * x, y, width and height relative to position; getBounds returns this array itself.
	 */
	private int[] bounds = new int[4];
	private Font font;
	private int[] color;
	private int align;
	private int spacing;
	/**
	 * Read as top, left, bottom, right by layoutText and wrapText.
	 */
	private int[] padding;
	private int[] background;
	private int wrapLimit;
	private String text;

	static {
		// Proportional, plain, medium font by MIDP constants; align 2 centres. Labels hold the
		// default padding array itself, not a copy.
		TextLabel.defaultFont = Font.getFont(64, 0, 0);
		TextLabel.defaultTextColor = AppCanvas.WHITE;
		TextLabel.defaultPadding = new int[] { 0, 0, 0, 0 };
		TextLabel.defaultAlign = 2;
		TextLabel.defaultSpacing = 0;
	}

	public TextLabel(final String text) {
		this.font = TextLabel.defaultFont;
		this.color = TextLabel.defaultTextColor;
		this.align = TextLabel.defaultAlign;
		this.spacing = TextLabel.defaultSpacing;
		this.padding = TextLabel.defaultPadding;
		this.background = null;
		this.wrapLimit = Integer.MAX_VALUE;
		this.text = text;
		this.layoutText();
	}

	/**
	 * Single-line metrics: align 1 puts the text's right end on the point, 2 centres it and rounds
	 * the width down to even (width 45 gives offsetX -22 and textWidth 44), any other value starts
	 * the text at the point.
	 */
	private void layoutText() {
		this.textWidth = this.font.stringWidth(this.text);
		final int height = this.font.getHeight();
		this.baseline = this.font.getBaselinePosition();
		this.descent = height - this.baseline;
		switch (this.align) {
		case 1: {
			this.offsetX = 0 - this.textWidth;
			break;
		}
		case 2: {
			this.offsetX = 0 - this.textWidth / 2;
			this.textWidth = 0 - this.offsetX * 2;
			break;
		}
		default: {
			this.offsetX = 0;
			break;
		}
		}
		this.bounds[0] = this.offsetX - this.padding[1];
		this.bounds[1] = 0 - this.baseline - this.padding[0];
		this.bounds[2] = this.textWidth + this.padding[1] + this.padding[3];
		this.bounds[3] = this.baseline + this.descent + this.padding[0] + this.padding[2];
		// Does nothing until wrapText has a real width. After that, every text, font or align
		// change rewraps. Lines of an earlier wrap are dropped first, so an empty text, which
		// wrapText leaves alone, draws as itself.
		this.children = null;
		this.wrapText(this.maxWidth);
	}

	private void setPosition(final int x, final int y) {
		this.position[0] = x;
		this.position[1] = y;
	}

	private void updateChildPositions() {
		if (this.children != null) {
			final Enumeration e = this.children.elements();
			while (e.hasMoreElements()) {
				((TextLabel) e.nextElement()).setPosition(this.position[0], this.position[1]);
			}
		}
	}

	public void setAlign(final int align) {
		this.align = align;
		this.layoutText();
	}

	public void setText(final String text) {
		this.text = text;
		this.layoutText();
	}

	public void setFont(final Font font) {
		this.font = font;
		this.layoutText();
	}

	public void setColor(final int[] color) {
		this.color = color;
		if (this.children != null) {
			final Enumeration e = this.children.elements();
			while (e.hasMoreElements()) {
				((TextLabel) e.nextElement()).setColor(color);
			}
		}
	}

	@Override
	public final boolean draw(final Graphics g, final int x, final int y) {
		TextLabel.currentGraphics = g;
		if (this.background != null) {
			g.setColor(this.background[0], this.background[1], this.background[2]);
			g.fillRect(this.bounds[0] + x + this.position[0], this.bounds[1] + y + this.position[1], this.bounds[2],
					this.bounds[3]);
		}
		if (this.children == null) {
			g.setFont(this.font);
			g.setColor(this.color[0], this.color[1], this.color[2]);
			// Anchor 20 is TOP | LEFT; subtracting baseline puts the text's baseline baseY below
			// the point.
			g.drawString(this.text, this.offsetX + x + this.position[0], this.baseY + y + this.position[1] - this.baseline, 20);
		} else {
			final Enumeration e = this.children.elements();
			while (e.hasMoreElements()) {
				((TextLabel) e.nextElement()).draw(g, x, y);
			}
		}
		return true;
	}

	/**
	 * Splits on single spaces, so two spaces give an empty word, and a newline breaks only as a
	 * word of its own between spaces. Lines fill greedily while line, space and word stay under
	 * the width; a word that fits nowhere still goes on an empty line and may overflow. Every line
	 * starts with a space.
	 */
	public void wrapText(final int width) {
		if (width <= 0 || width == Integer.MAX_VALUE || this.text.equals("")) {
			return;
		}
		this.maxWidth = width;
		this.children = new Vector();
		StringBuffer line = new StringBuffer();
		final Vector words = new Vector();
		for (int i = 0; i < this.text.length(); ++i) {
			final StringBuffer word = new StringBuffer();
			while (i < this.text.length() && this.text.charAt(i) != ' ') {
				word.append(this.text.charAt(i));
				++i;
			}
			words.addElement(word.toString());
		}
		final Enumeration e = words.elements();
		String word2 = e.nextElement().toString();
		while (true) {
			if (this.font.stringWidth(String.valueOf(line) + " " + word2) < this.maxWidth
					|| line.length() == 0) {
				line.append(' ');
				line.append(word2);
				if (e.hasMoreElements()) {
					for (word2 = e.nextElement().toString(); word2.equals("\n"); word2 = e.nextElement().toString()) {
						this.children.addElement(new TextLabel(line.toString()));
						line = new StringBuffer(" ");
						if (!e.hasMoreElements()) {
							// A closing break leaves an empty last line, not one holding the break.
							word2 = null;
							break;
						}
					}
					if (word2 != null) {
						continue;
					}
				} else {
					word2 = null;
				}
			}
			this.children.addElement(new TextLabel(line.toString()));
			if (word2 == null) {
				break;
			}
			// An empty line makes the pending word go first on the next line whatever its width.
			line = new StringBuffer();
		}
		// Lines stack around the point: 3 lines of height 14 sit at -21, -7 and 7. Each child
		// takes the parent's font, align and colour; its own layoutText does not wrap, since its
		// maxWidth stays Integer.MAX_VALUE.
		final int h = this.baseline + this.descent;
		final int lineHeight = h + this.spacing;
		int startY = 0 - this.children.size() * lineHeight / 2;
		final Enumeration e2 = this.children.elements();
		while (e2.hasMoreElements()) {
			final TextLabel tc = (TextLabel) e2.nextElement();
			tc.setBaseY(startY);
			tc.setFont(this.font);
			tc.setAlign(this.align);
			tc.setColor(this.color);
			startY += lineHeight;
		}
		// The wrapped box spans the full wrap width whatever the line lengths, placed by align
		// like the text.
		switch (this.align) {
		case 1: {
			this.bounds[0] = 0 - this.maxWidth;
			break;
		}
		case 2: {
			this.bounds[0] = 0 - this.maxWidth / 2;
			break;
		}
		default: {
			this.bounds[0] = 0;
			break;
		}
		}
		final int[] bounds = this.bounds;
		final int n = 0;
		bounds[n] -= this.padding[1];
		this.bounds[1] = 0 - this.children.size() * lineHeight / 2 - this.baseline - this.padding[0];
		this.bounds[2] = this.maxWidth + this.padding[1] + this.padding[3];
		this.bounds[3] = lineHeight * this.children.size() + this.padding[0] + this.padding[2];
		// Each line is drawn at the parent's position plus its own baseY.
		this.updateChildPositions();
	}

	@Override
	public int[] getBounds() {
		return this.bounds;
	}

	public void setBaseY(final int baseY) {
		this.baseY = baseY;
	}
}
