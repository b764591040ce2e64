import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font cut from one image. The .xft file holds two lines: the cell width and height, then the
 * characters in the order their cells stand in the image, left to right.
 */
public final class BitmapFont {
	private Image glyphs;
	private String characters = "";
	private int cellWidth;
	private int cellHeight;

	/**
	 * Any failure while loading is only printed. The font keeps whatever was set before it, so
	 * with an empty character list every character draws as a gap.
	 */
	public final void load(final String png, final String xft) {
		try {
			this.glyphs = Image.createImage(png);

			final String text = new String(GameScreen.readResource(xft), "UTF-8");
			// A file with no line break makes the substring below throw, and that exception ends
			// up in the catch.
			final int lineEnd = text.indexOf('\n');
			final String size = text.substring(0, lineEnd).trim();
			// For a first line of "8 12", the cell width is 8 and the height is 12.
			final int space = size.indexOf(' ');

			this.cellWidth = Integer.parseInt(size.substring(0, space));
			this.cellHeight = Integer.parseInt(size.substring(space + 1).trim());

			// Only the line break is cut off: the list may hold a space.
			String list = text.substring(lineEnd + 1);
			while (list.endsWith("\n") || list.endsWith("\r"))
				list = list.substring(0, list.length() - 1);
			this.characters = list;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public final void release() {
		this.glyphs = null;
	}

	public final int lineHeight() {
		return this.cellHeight;
	}

	public final int textWidth(final String s) {
		if (null == s)
			return 0;

		// Every character is one cell wide: "abc" in 8-pixel cells is 24 pixels.
		return s.length() * this.cellWidth;
	}

	/**
	 * Anchors as Graphics uses them; VCENTER (2), which Graphics.drawString rejects, centres the
	 * line on y.
	 */
	public final void drawString(final Graphics g, final String s, int x, int y, final int anchor) {
		if (null == s || null == this.glyphs)
			return;

		// With HCENTER, "abc" in 8-pixel cells at x 100 starts at 88.
		if (0 != (anchor & Graphics.HCENTER))
			x -= this.textWidth(s) / 2;
		else if (0 != (anchor & Graphics.RIGHT))
			x -= this.textWidth(s);

		// BASELINE is handled as BOTTOM. TOP, or no vertical flag, leaves y where it is.
		if (0 != (anchor & Graphics.VCENTER))
			y -= this.cellHeight / 2;
		else if (0 != (anchor & (Graphics.BOTTOM | Graphics.BASELINE)))
			y -= this.cellHeight;

		for (int i = 0; i < s.length(); i++) {
			final int cell = this.characters.indexOf(s.charAt(i));

			// A character with no cell leaves a gap of one cell.
			if (0 <= cell)
				GameScreen.drawSprite(g, this.glyphs, x, y, cell * this.cellWidth, 0, this.cellWidth, this.cellHeight, 20);

			x += this.cellWidth;
		}
	}

	/**
	 * Cuts the text into lines no wider than maxWidth, breaking at spaces and at each '|', and the
	 * lines into pages of pageHeight pixels; a pageHeight of 0 keeps every line on one page.
	 */
	public final String[][] wrapText(final String text, final int maxWidth, final int pageHeight) {
		final Vector lines = new Vector();
		int start = 0;

		// This runs while start equals the length as well, so an empty text or a trailing '|'
		// still adds one empty line.
		while (start <= text.length()) {
			int end = text.indexOf('|', start);
			if (-1 == end)
				end = text.length();

			String paragraph = text.substring(start, end);

			while (this.textWidth(paragraph) > maxWidth) {
				// The cut is counted in characters: a maxWidth of 60 in 8-pixel cells gives 7.
				int cut = maxWidth / Math.max(1, this.cellWidth);
				// The search starts at the cut itself, so a space right after a line that fits
				// exactly is still used.
				final int space = paragraph.lastIndexOf(' ', cut);

				if (0 < space)
					cut = space;
				else if (cut < 1)
					cut = 1;

				lines.addElement(paragraph.substring(0, cut));
				// trim drops the space at the break, so the next line does not start with it.
				paragraph = paragraph.substring(cut).trim();
			}

			lines.addElement(paragraph);
			start = end + 1;
		}

		int perPage = lines.size();
		// A pageHeight of 100 with 12-pixel cells gives 8 lines a page, and never fewer than 1.
		if (0 < pageHeight && 0 < this.cellHeight)
			perPage = Math.max(1, pageHeight / this.cellHeight);

		// This rounds up: 17 lines at 8 a page give 3 pages, the last holding one line.
		final String[][] pages = new String[Math.max(1, (lines.size() + perPage - 1) / Math.max(1, perPage))][];

		for (int i = 0; i < pages.length; i++) {
			pages[i] = new String[Math.min(perPage, lines.size() - i * perPage)];

			for (int j = 0; j < pages[i].length; j++)
				pages[i][j] = (String) lines.elementAt(i * perPage + j);
		}

		return pages;
	}

	public final String fitText(String s, final int maxWidth) {
		// Characters are cut off the end, with no mark left where the text was cut.
		while (0 < s.length() && this.textWidth(s) > maxWidth)
			s = s.substring(0, s.length() - 1);

		return s;
	}

	public static String formatNumber(final int value, final int digits) {
		final StringBuffer s = new StringBuffer(String.valueOf(value));

		// Zeros are only added, never removed: (7, 3) gives "007" and (1234, 3) gives "1234".
		while (s.length() < digits)
			s.insert(0, '0');

		return s.toString();
	}

	// Puts value in place of %0 in the template; a null value leaves the template as it is.
	public static String formatValue(final String value, final String template) {
		if (null == value)
			return template;

		return format(template, new String[] { value });
	}

	// Puts values[n] in place of each %n in the template.
	public static String format(final String template, final String[] values) {
		final StringBuffer s = new StringBuffer();

		for (int i = 0; i < template.length(); i++) {
			final char c = template.charAt(i);
			// Only one digit after '%' counts, so %0 to %9 are the only usable markers. A '%' with
			// no matching value is copied as it stands.
			final int n = i + 1 < template.length() ? template.charAt(i + 1) - '0' : -1;

			if ('%' == c && 0 <= n && n < values.length) {
				s.append(values[n]);
				// This skips the digit that was just replaced.
				i++;
			} else {
				s.append(c);
			}
		}

		return s.toString();
	}
}
