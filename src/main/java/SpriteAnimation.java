/*
 * Reads a packed sprite-animation description from a stream, then draws it and steps through it.
 * The stream holds sequences of cells, the layers of each cell, and the sprite rectangles of each
 * sheet, with every entry packed into one int. paintCell resolves sequence, frame, cell, layers
 * and rectangle in that order, and draws each sprite by clipping the sheet image. tick advances
 * currentFrame by cell durations and can hand over to a queued sequence. copy shares the tables
 * and images but keeps its own playback state.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {
	/**
	 * Each entry holds a duration in byte 2 and a 16-bit cell number in bytes 1 and 0.
	 */
	private int[][] sequences;
	/**
	 * Each entry holds the sheet in the top nibble of byte 3, a 12-bit sprite index, the signed x
	 * offset in byte 1 and the signed y offset in byte 0.
	 */
	private int[][] layers;
	private int[][] spriteParts;
	/**
	 * The stream constructor never fills this array, so it must be assigned before setImage or any
	 * drawing.
	 */
	public Image[] images;
	
	private int clipX;
	private int clipY;
	private int clipW;
	private int clipH;
	public int ticks;
	public int currentSeq;
	public int currentFrame;
	private boolean paused;
	private boolean looping;
	public int nextSeq;
	private boolean chainAfter;
	private boolean pendingNext;
	
	// Packs four bytes into one int, highest byte first.
	private static int pack(int byte3, int byte2, int byte1, int byte0) {
		// The masks keep only the low 8 bits of each argument, so a byte of -1 adds 0xFF without
		// spilling into higher fields. For example, pack(0, 5, 1, 2) gives 0x00050102.
		return byte3 << 24 & -16777216 | byte2 << 16 & 16711680 | byte1 << 8 & '\uff00' | byte0 & 255;
	}

	private static byte signedByteAt(int packed, int index) {
		// The cast returns -128 to 127, so 0xFF stored from readByte comes back as -1.
		return (byte)(packed >> 8 * index & 255);
	}
	
	private static int unsignedByteAt(int packed, int index) {
		return packed >> 8 * index & 255;
	}

	public SpriteAnimation(DataInputStream streamIn) {
		ticks = 0;
		nextSeq = 0;
		paused = true;
		looping = false;
		chainAfter = false;
		pendingNext = false;

		try {
			sequences = new int[streamIn.readShort()][];

			int i;
			for (i = 0; i < sequences.length; i++) {
				sequences[i] = new int[streamIn.read()];

				for (int j = 0; j < sequences[i].length; j++) {
					int duration = streamIn.read();
					int cellHigh = streamIn.read();
					int cellLow = streamIn.read();
					sequences[i][j] = pack(0, duration, cellHigh, cellLow);
				}
			}

			layers = new int[streamIn.readShort()][];

			for (i = 0; i < layers.length; i++) {
				layers[i] = new int[streamIn.read()];

				for (int j = 0; j < layers[i].length; j++) {
					int byte3 = streamIn.read();
					int byte2 = streamIn.read();
					byte offX = streamIn.readByte();
					byte offY = streamIn.readByte();
					layers[i][j] = pack(byte3, byte2, offX, offY);
				}
			}

			spriteParts = new int[streamIn.readShort()][];

			for (i = 0; i < spriteParts.length; i++) {
				// Part counts are read as shorts, while cell and layer counts within a sequence
				// use read and so range from 0 to 255.
				spriteParts[i] = new int[streamIn.readShort()];

				for (int j = 0; j < spriteParts[i].length; j++) {
					byte x = streamIn.readByte();
					byte y = streamIn.readByte();
					int w = streamIn.read();
					int h = streamIn.read();
					// x and y are signed here, but drawSprite reads them back as unsigned, from 0
					// to 255.
					spriteParts[i][j] = pack(x, y, w, h);
				}
			}

		} catch (Exception exception) {
			// On a read error the tables read so far are kept and the rest stay null.
			exception.printStackTrace();
		}
	}

	public final void setImage(int i, Image image) {
		images[i] = null;
		images[i] = image;
	}

	private SpriteAnimation(int[][] seqData, int[][] layerData, int[][] partData, Image[] imageArray) {
		ticks = 0;
		nextSeq = 0;
		paused = true;
		looping = false;
		chainAfter = false;
		pendingNext = false;
		sequences = seqData;
		layers = layerData;
		spriteParts = partData;
		images = imageArray;
	}

	public final SpriteAnimation copy() {
		return new SpriteAnimation(sequences, layers, spriteParts, images);
	}

	public final void paint(Graphics g, int x, int y) {
		paintCell(g, currentSeq, currentFrame, x, y);
	}

	public final void play(Graphics g, int seq, int x, int y) {
		// Paints currentFrame wrapped into the new sequence but leaves currentFrame itself
		// unwrapped.
		paintCell(g, seq, currentFrame % cellCount(seq), x, y);
		currentSeq = seq;
		paused = false;
		looping = true;
		ticks = 0;
		pendingNext = false;
	}

	private int sequenceCount() {
		return sequences.length;
	}

	public final int cellCount(int seq) {
		// Lookups wrap seq and frame with %, so large values cycle, while negative values still
		// give negative indices.
		int i = seq % sequences.length;
		return sequences[i].length;
	}

	public final int spriteCount() {
		return spriteParts.length;
	}

	private int cellIndex(int seq, int frame) {
		int i = seq % sequences.length;
		int j = frame % sequences[i].length;
		// If bytes 1 and 0 are 0x01 and 0x2C, the cell is 300.
		return unsignedByteAt(sequences[i][j], 1) << 8 & '\uff00' | unsignedByteAt(sequences[i][j], 0) & 255;
	}

	public final int cellDuration(int seq, int frame) {
		int i = seq % sequences.length;
		int j = frame % sequences[i].length;
		return unsignedByteAt(sequences[i][j], 2);
	}

	public final void paintCell(Graphics g, int seq, int frame, int x, int y) {
		int seqIndex = seq % sequenceCount();
		int frameNo = frame % cellCount(seq);
		int cell = cellIndex(seqIndex, frameNo);
		drawLayers(g, cell, x, y);
	}

	public final int frameIndex(int seq, int tick) {
		int cells = cellCount(seq);

		int totalTicks;
		int j;
		for (totalTicks = 0, j = 0; j < cells; j++) {
			totalTicks += cellDuration(seq, j);
		}

		// If a sequence's durations add up to zero, this modulo divides by zero and throws.
		tick %= totalTicks;
		j = 0;

		for (int k = 0; k < cells; k++) {
			// A cell of duration 2 covers two ticks; a tick of 2 with durations 2, 3 gives 1.
			if ((tick -= cellDuration(seq, k)) < 0) {
				j = k;
				break;
			}
		}

		return j;
	}

	private int layerSheet(int cell, int index) {
		int i = cell % layers.length;
		int j = index % layers[i].length;
		int highByte = unsignedByteAt(layers[i][j], 3);
		// For byte 3 = 0x3A, the sheet is 3.
		return highByte >> 4 & 15;
	}

	private int layerSprite(int cell, int index) {
		int i = cell % layers.length;
		int j = index % layers[i].length;
		// For byte 3 = 0x3A and byte 2 = 0x05, the sprite index is 0xA05, which is 2565.
		int spriteIndex = unsignedByteAt(layers[i][j], 3) << 8 & '\u0f00' | unsignedByteAt(layers[i][j], 2) & 255;
		return spriteIndex & 4095;
	}

	private void drawLayers(Graphics g, int cell, int offsetX, int offsetY) {
		int i = cell % layers.length;
		int length = layers[i].length;

		for (int j = 0; j < length; j++) {
			int sheet = layerSheet(i, j);
			int spriteIndex = layerSprite(i, j);
			// The signed offsets shift each layer relative to the draw position.
			int drawX = offsetX + signedByteAt(layers[i][j], 1);
			int drawY = offsetY + signedByteAt(layers[i][j], 0);
			drawSprite(g, sheet, spriteIndex, drawX, drawY);
		}
	}

	public final void start(int seq, boolean loop) {
		currentFrame = 0;
		currentSeq = seq;
		paused = false;
		looping = loop;
		ticks = 0;
		pendingNext = false;
	}

	public final void pause() {
		paused = true;
	}

	public final void stop() {
		paused = true;
		currentFrame = 0;
	}

	/**
	 * The queued sequence starts only when a non-looping sequence reaches its last cell.
	 */
	public final void queueNext(int seq, boolean loop) {
		nextSeq = seq;
		chainAfter = loop;
		ticks = 0;
		pendingNext = true;
	}

	public final void tick() {
		if (!paused) {
			ticks++;
			// A cell of duration d stays shown for d ticks, so duration 3 advances on the third
			// call, and durations 0 or 1 advance on every call.
			if (ticks < cellDuration(currentSeq, currentFrame)) {
				return;
			}

			ticks = 0;
			// A non-looping sequence pauses on its last cell. If a sequence is queued, it starts
			// from frame 0 on this same call.
			if (looping || cellCount(currentSeq) > currentFrame + 1) {
				setFrame(currentFrame + 1);
			} else {
				paused = true;
				if (pendingNext) {
					start(nextSeq, chainAfter);
					return;
				}
			}
		}
	}

	private void setFrame(int index) {
		currentFrame = index % cellCount(currentSeq);
	}

	private void saveClip(Graphics g) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipW = g.getClipWidth();
		clipH = g.getClipHeight();
	}

	private void restoreClip(Graphics g) {
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * With a clip of 0,0,100,100 and a sprite at 90,90 sized 20 by 20, the clip becomes
	 * 90,90,10,10. A zero-size overlap still returns true.
	 */
	private boolean intersectClip(Graphics g, int x, int y, int w, int h) {
		int x1 = Math.max(x, clipX);
		int y1 = Math.max(y, clipY);
		int x2 = Math.min(x + w, clipX + clipW);
		int y2 = Math.min(y + h, clipY + clipH);
		int w1 = x2 - x1;
		int h1 = y2 - y1;

		if (w1 < 0 || h1 < 0) {
			return false;
		}

		g.setClip(x1, y1, w1, h1);
		return true;
	}

	private void drawPart(Graphics g, Image image, int x, int y, int srcX, int srcY, int srcW, int srcH) {
		saveClip(g);

		if (intersectClip(g, x, y, srcW, srcH)) {
			// The whole sheet is shifted so that the source rectangle lands at x,y. The value 20
			// is TOP|LEFT.
			g.drawImage(image, x - srcX, y - srcY, 20);
		}

		restoreClip(g);
	}

	private void drawSprite(Graphics g, int sheet, int part, int x, int y) {
		// The sheet number picks both the rectangle table and the image at the same index.
		int sheetIndex = sheet % spriteParts.length;
		int partIndex = part % spriteParts[sheetIndex].length;
		drawPart(g, images[sheetIndex], x, y, unsignedByteAt(spriteParts[sheetIndex][partIndex], 3), unsignedByteAt(spriteParts[sheetIndex][partIndex], 2), unsignedByteAt(spriteParts[sheetIndex][partIndex], 1), unsignedByteAt(spriteParts[sheetIndex][partIndex], 0));
	}
}
