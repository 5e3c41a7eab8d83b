/*
 * Loads sprite sheets and palette-indexed pixel data from binary streams and draws animated
 * frames. readSheet parses source rectangles, frames made of 4-short parts and animation sequences
 * of 2-byte entries. setAnimation then repeated drawAndAdvance calls step through one sequence,
 * and drawFrame draws each part either from the shared Image array or from the static ARGB pixels
 * buffer. load and readPalettes read a palette resource, selectPalette prepares the run tables,
 * and decodePixels run-length expands indices into that shared buffer. setVersion needs sheets[0]
 * loaded with frame offsets (flag 16) before it decodes.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSet {
	public static SpriteSet[] sheets = null;
	public static Image[] images = null;
	public static boolean remapEnabled = false;

	short variant;
	short[] rects;
	short[][] frames;
	byte[] frameCounts;
	byte[][] frameData;
	static int majorVersion = 1;
	static int minorVersion = 0;
	boolean looping = false;
	short frameTick = 0;
	short animIndex = 0;
	short animFrame = 0;
	short lastFrame = 0;

	/**
	 * Shared decode target for every SpriteSet; drawFrame reads it with a row stride of 234, and
	 * 33228 = 234 * 142 rows.
	 */
	private static int[] pixels = new int[33228];
	int[][][] paletteCache;
	int[][] activePalette;
	int[][] palettes;
	byte[] pixelIndices;
	int[] frameOffsets;
	int currentPalette;
	int flags;
	int pixelCount;
	int indexShift;
	int indexMask;
	int frameCount;

	/**
	 * Splits a two-digit version, e.g. 24 gives major 2 and minor 4. The major part picks the
	 * palette of sheets[0] (an out-of-range value keeps the current one), then frame 0 is decoded
	 * to fill the whole buffer.
	 */
	public static void setVersion(int version) {
		majorVersion = version / 10;
		minorVersion = version % 10;
		sheets[0].selectPalette(majorVersion);
		sheets[0].decodePixels(0, pixels.length);
	}

	/**
	 * Reads rectangles, frames and sequences in that order and returns the number of bytes
	 * consumed, so a caller can track its position in the stream.
	 */
	public final int readSheet(DataInputStream stream) throws Exception {
		int bytesRead = 0;

		this.variant = (short) stream.readUnsignedShort();
		bytesRead += 2;

		int rectCount = stream.readUnsignedByte();
		bytesRead += 1;

		this.rects = new short[rectCount * 4];
		for (int k = 0; k < rectCount; k++) {
			this.rects[4 * k] = (short) stream.readUnsignedByte();
			this.rects[4 * k + 1] = (short) stream.readUnsignedByte();
			this.rects[4 * k + 2] = (short) stream.readUnsignedByte();
			this.rects[4 * k + 3] = (short) stream.readUnsignedByte();
			bytesRead += 4;
		}

		int frameTotal = stream.readUnsignedShort();
		bytesRead += 2;
		this.frames = new short[frameTotal][];

		for (int k = 0; k < frameTotal; k++) {
			// Two bytes per frame are read only to keep the stream aligned; their values are
			// dropped but still counted.
			stream.readUnsignedByte();
			bytesRead++;
			stream.readUnsignedByte();
			bytesRead++;

			int partCount = stream.readUnsignedByte();
			bytesRead++;

			this.frames[k] = new short[partCount * 4];
			for (int j = 0; j < frames[k].length; j++) {
				frames[k][j] = (short) stream.readUnsignedShort();
				bytesRead += 2;
			}
		}

		int sequenceCount = stream.readUnsignedShort();
		bytesRead += 2;
		this.frameCounts = new byte[sequenceCount];
		this.frameData = new byte[sequenceCount][];

		for (int k = 0; k < sequenceCount; k++) {
			stream.readUnsignedByte();
			bytesRead++;

			int sequenceLength = stream.readUnsignedByte();
			bytesRead++;

			this.frameCounts[k] = ((byte) sequenceLength);
			this.frameData[k] = new byte[sequenceLength * 2];
			stream.readFully(frameData[k], 0, (sequenceLength * 2));
			bytesRead += (sequenceLength * 2);
		}

		return bytesRead;
	}

	/**
	 * Returns how many ticks a sequence entry stays on screen, from bits 1-7 of its second byte,
	 * or -1 for an out-of-range sequence or entry.
	 */
	private int getFrameSpan(int anim, int frame) {
		if (anim < 0 || anim >= this.frameCounts.length) {
			return -1;
		}
		if (frame < 0 || frame >= this.frameCounts[anim]) {
			return -1;
		}
		return ((this.frameData[anim][(frame << 1) + 1]) & 0xff) >> 1;
	}

	/**
	 * Builds a 9-bit frame index from the first byte plus bit 0 of the second byte. Bytes 0x05,
	 * 0x07 give index 5 + 256 = 261 and a span of 3.
	 */
	private int getFrameIndex(int anim, int frame) {
		if (anim < 0 || anim >= this.frameCounts.length) {
			return -1;
		}
		if (frame < 0 || frame >= this.frameCounts[anim]) {
			return -1;
		}
		return ((this.frameData[anim][frame << 1]) & 0xff) + ((
				(this.frameData[anim][(frame << 1) + 1]) & 1) << 8);
	}

	/**
	 * Each part holds a rectangle index, an unused short, dx and dy. kind = variant - 285 picks
	 * the source: kind 2 uses the pixel buffer, while other kinds index images directly.
	 */
	private void drawFrame(Graphics graphics, int frameIndex, int x, int y) {
		int overlayX = 0;
		int overlayY = 0;
		short[] frame = this.frames[frameIndex];

		for (int k = 0; k < frame.length; k += 4) {
			int kind = this.variant - 285;
			int rectIndex = (frame[k] & 0xffff) << 2;
			int overlay = -1;
			short dx = frame[k + 2];
			short dy = frame[k + 3];
			int cell = rectIndex / 4;

			// With remapEnabled set, sequence 22 swaps cells 234 and 239 for 139 and 236.
			if (this.animIndex == 22 && remapEnabled) {
				if (cell == 234) {
					cell = 139;
				}
				if (cell == 239) {
					cell = 236;
				}
				rectIndex = cell * 4;
			}

			// Overlays apply only to kind 2 sheets with a nonzero minor version.
			if (kind != 2 || minorVersion == 0) {
			} else {
				overlayX = 0;
				overlayY = 0;

				if (cell < 10) {
					overlay = cell;
				} else if (cell == 155) {
					overlay = 10;
				} else if (cell > 87 && cell < 90) {
					overlay = cell - 77;
				} else if (cell > 94 && cell < 99) {
					overlay = cell - 82;
				} else if (cell == 156) {
					overlay = 17;
				} else if (cell == 150) {
					overlay = 18;
				} else if (cell == 152) {
					overlay = 19;
				} else if (cell == 149) {
					overlay = 20;
				} else if (cell == 151) {
					overlay = 21;
				} else {
					if (cell == 127) {
						overlay = 22;
						overlayX = 16;
						overlayY = 0;
					} else if (cell == 130) {
						overlay = 23;
						overlayX = 12;
						overlayY = 0;
					} else if (cell == 129) {
						overlay = 24;
						overlayX = 14;
						overlayY = 0;
					} else if (cell == 131) {
						overlay = 25;
						overlayX = 13;
						overlayY = 2;
					} else if (cell == 128) {
						overlay = 26;
						overlayX = 16;
						overlayY = 0;
					}
				}

				// Minor versions other than 4 move the overlay 27 entries on in the rectangles of
				// sheets[2].
				if (minorVersion != 4 && overlay != -1) {
					overlay += 27;
				}
			}

			// The base part is drawn when there is no overlay, or for rectIndex 508-524, which are
			// cells 127-131. Those are the overlays that carry an x/y offset.
			if (overlay == -1 || overlay != -1 && rectIndex > 504 && rectIndex < 528) {
				int srcX = this.rects[rectIndex] & 0xffff;
				int srcY = this.rects[rectIndex + 1] & 0xffff;
				int w = this.rects[rectIndex + 2] & 0xffff;
				int h = this.rects[rectIndex + 3] & 0xffff;

				// Kind 2 rows at or below 141 lie past the 142-row buffer, so they are read from
				// images[2] with the Y origin shifted up.
				if (kind == 2 && srcY >= 141) {
					srcY -= 141;
					kind = 3;
				}

				int dstX = x + dx;
				int dstY = y + dy;
				// The clip limits output to the w-by-h target, so drawing the whole image at dst
				// minus src shows only the chosen rectangle.
				graphics.setClip(dstX, dstY, w, h);

				if (kind == 2) {
					graphics.drawRGB(pixels, srcX + srcY * 234, 234, dstX, dstY, w, h, true);
				} else {
					int imageIndex;
					if (kind == 3) {
						imageIndex = 2;
					} else {
						imageIndex = kind;
					}
					graphics.drawImage(SpriteSet.images[imageIndex], dstX - srcX, dstY - srcY, 20);
				}
			}

			if (kind != 2 || overlay == -1) {
			} else {
				// The overlay rectangle comes from sheets[2] and is drawn from images[0] at the
				// part position plus its offset.
				int srcX = sheets[2].rects[overlay * 4] & 0xffff;
				int srcY = sheets[2].rects[overlay * 4 + 1] & 0xffff;
				int w = sheets[2].rects[overlay * 4 + 2] & 0xffff;
				int h = sheets[2].rects[overlay * 4 + 3] & 0xffff;
				int dstX = x + dx + overlayX;
				int dstY = y + dy + overlayY;
				graphics.setClip(dstX, dstY, w, h);
				graphics.drawImage(SpriteSet.images[0], dstX - srcX, dstY - srcY, 20);
			}
		}

		// Resets the clip to the full 240x320 area for later drawing.
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Restarts the sequence at entry 0; an empty sequence leaves lastFrame at -1.
	 */
	public final void setAnimation(short animation, boolean loop) {
		this.animIndex = animation;
		this.animFrame = 0;
		this.looping = loop;
		this.lastFrame = (short) (this.frameCounts[this.animIndex] - 1);
		this.frameTick = 0;
	}

	/**
	 * Draws the current entry and then counts a tick. The entry advances once the tick count
	 * reaches its span, so a span of 0, or -1, advances on every call. The method returns true
	 * while looping or when a non-looping sequence passes its end, where it then holds on the last
	 * entry.
	 */
	public final boolean drawAndAdvance(Graphics graphics, int x, int y) {
		drawFrame(graphics, getFrameIndex(this.animIndex, this.animFrame), x, y);
		this.frameTick++;

		if (this.frameTick < getFrameSpan(this.animIndex, this.animFrame)) {
			if (this.looping) {
				return true;
			}
			return false;
		}

		this.animFrame++;
		this.frameTick = 0;

		if (this.animFrame > this.lastFrame) {
			this.animFrame = this.looping ? 0 : this.lastFrame;
			return true;
		}

		if (this.looping) {
			return true;
		}
		return false;
	}

	/**
	 * Any exception is swallowed, so a bad resource can leave the fields partly filled.
	 */
	final void load(String name) {
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(name));
			this.flags = stream.readInt();
			readPalettes(stream);

			if ((this.flags & 16) != 0) {
				this.frameOffsets = new int[this.frameCount];
				for (int k = 0; k < this.frameCount; k++) {
					this.frameOffsets[k] = stream.readInt();
				}
			}

			selectPalette(0);
			stream.close();
		} catch (Exception ex) {
		}
	}

	private void readPalettes(DataInputStream stream) {
		try {
			// The frame count is read only when flag bits 0x40a00 are all clear; otherwise it
			// stays 0 and no offsets are read.
			if ((this.flags & 0x40a00) == 0) {
				stream.read();
				stream.read();
				this.frameCount = stream.read() & 0xff;
			}

			if ((this.flags & 24) != 0) {
				this.indexShift = stream.read() & 0xff;
			}

			this.pixelCount = stream.readInt();
			// The mask keeps the low indexShift bits; a shift of 4 gives 255 >> 4 = 15.
			this.indexMask = 255 >> 8 - this.indexShift;

			this.palettes = new int[stream.read() & 0xff][];
			int colors = stream.read() & 0xff;

			for (int p = 0; p < this.palettes.length; p++) {
				this.palettes[p] = new int[colors];

				for (int k = 0; k < colors; k++) {
					int packed = stream.readUnsignedShort();
					// expand each 4-bit ARGB channel to 8 bits: times 17, so 0xF becomes 255
					// and 0x8 becomes 136
					this.palettes[p][k] = ((packed & '\uf000') >>> 12) * 17 << 24 & -16777216 | ((packed & '\u0f00') >>> 8) * 17 << 16
							& 16711680 | ((packed & '\u00f0') >>> 4) * 17 << 8 & 65280 | (packed & 15) * 17;
				}
			}

			// The cache starts empty per palette and is filled lazily; palette 0 is built here.
			this.paletteCache = new int[this.palettes.length][][];
			selectPalette(0);

			if ((this.flags & 4) == 0) {
				this.pixelIndices = new byte[this.pixelCount];

				for (int k = 0; k < this.pixelCount; k++) {
					this.pixelIndices[k] = stream.readByte();
				}
			}
		} catch (Exception ex) {
		}

		System.gc();
	}

	/**
	 * Decodes from frameOffsets[frame] until count pixels are written. A byte whose upper bits are
	 * zero writes one colour; otherwise the upper bits plus one give the run length.
	 */
	public final void decodePixels(int frame, int count) {
		int pos = 0;
		int[] palette = this.palettes[this.currentPalette];

		int src = this.frameOffsets[frame];

		// run-length decoding: upper bits hold the run length, lower bits the palette index
		while (pos < count) {
			int run;
			if ((run = (this.pixelIndices[src] & 0xff) >> this.indexShift) == 0) {
				pixels[pos++] = palette[this.pixelIndices[src++] & this.indexMask];
				continue;
			}
			// With shift 4, byte 0x35 gives run 3 and index 5, so four pixels of colour 5 are
			// copied from its prepared row.
			System.arraycopy(this.activePalette[this.pixelIndices[src++] & this.indexMask], 0, pixels, pos, ++run);
			pos += run;
		}
	}

	/**
	 * For each colour, builds a row of (255 >> indexShift) + 1 copies, 16 for shift 4, which is
	 * enough for the longest run decodePixels can copy.
	 */
	public final void selectPalette(int palette) {
		if (palette >= this.palettes.length) {
			return;
		}

		this.currentPalette = palette;

		if (this.paletteCache[palette] == null) {
			this.paletteCache[palette] = new int[this.palettes[palette].length][];

			for (int j = 0; j < this.paletteCache[palette].length; j++) {
				this.paletteCache[palette][j] = new int[(255 >> this.indexShift) + 1];

				for (int k = 0; k <= 255 >> this.indexShift; k++) {
					this.paletteCache[palette][j][k] = this.palettes[palette][j];
				}
			}
		}

		// decodePixels uses both currentPalette and activePalette, so both must point at the same
		// palette.
		this.activePalette = this.paletteCache[palette];
	}
}
