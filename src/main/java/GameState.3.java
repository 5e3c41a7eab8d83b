import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Menu screens of the game. Each draw method paints its screen, then acts on exitFlag, the pending
 * input code, and may set nextState.
 */
public final class GameState extends GameCanvas
	implements Runnable, PlayerListener {
	public int nextState;
	public boolean paused = false;
	public boolean finished = false;
	public int phase2 = 0;
	public int selectedIndex = -1;
	OptionMenu menu;
	HoleRenderer cursor;
	ShotController animation;
	public boolean hasSave = false;
	public boolean dirty = false;
	public boolean autoPlay = false;
	public int difficulty = 1;
	public String initials = "A     ";
	/**
	 * Matches initials: index 0 followed by five empty slots.
	 */
	public byte[] codeBuffer = { 0, NAME_CHARS_LAST, NAME_CHARS_LAST,
			NAME_CHARS_LAST, NAME_CHARS_LAST, NAME_CHARS_LAST };
	public int cursorPos = 0;
	public int frameCount = 0;
	public static final byte[] STEP_SIZES = { 4, 5, 4, 3, 5, 4, 3, 4, 4, 4, 4, 4, 4, 3, 5, 4, 3, 4 };
	public boolean isDialog = false;
	public byte[][] clubTable = { { 5, 2, 2, 4 }, { 2, 5, 3, 5 },
			{ 3, 4, 5, 2 }, { 4, 3, 4, 3 }, { 4, 4, 4, 5 } };
	public String defaultName = "A     ";
	public int speed = 10;
	public int chosenRow = 1;
	public String nameText = defaultName;
	public byte[] colorCopy = colorSeq;
	public byte bestRound = 1;
	public byte chosenHole = 1;
	public int playerCount = 1;
	public int choice = 0;
	public int difficulty3 = 1;
	public boolean gameStarted = false;
	private Image ballImage = null;
	private Image iconImage = null;
	public int exitFlag = 0;
	public int frameCounter = 0;
	/**
	 * Index of the final character of the name alphabet, which is the space. Letters keep their
	 * index in codeBuffer, and this value marks an empty slot.
	 */
	static final byte NAME_CHARS_LAST = (byte) ("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-+!?/._ ".length() - 1);
	int creditPage = 0;
	int creditIndex = 0;
	int hintCount = 0;
	public String[] labels = null;

	private void drawHoleSetup(Graphics graphics) {
		// Reset -1 to 1 before any array is indexed with difficulty - 1.
		if (difficulty == -1) {
			difficulty = 1;
		}
		drawTitlePanel(labels[isDialog ? 56 : 67], graphics);
		graphics.setColor(6008639);
		graphics.fillRect(71, 96, 80, 98);
		graphics.setColor(8322816);
		graphics.drawLine(70, 95, 150, 95);
		graphics.drawLine(70, 95, 70, 193);
		graphics.setColor(0);
		graphics.drawLine(150, 95, 150, 193);
		graphics.drawLine(70, 193, 150, 193);
		// A hole above bestRound counts as locked. It shows only a message, and confirming it is
		// refused further down.
		if (difficulty > bestRound && !isDialog) {
			menu.drawTextAt(labels[283], 110, 138, 1, graphics,
					2);
		} else {
			menu.drawTextAt(labels[141], 77, 105, 1, graphics,
					0);
			// Two-digit values are drawn 5 px further left.
			if (difficulty < 10) {
				menu.drawTextAt("" + difficulty, 137, 105, 1, graphics,
						0);
			} else {
				menu.drawTextAt("" + difficulty, 132, 105, 1, graphics,
						0);
			}
			menu.drawTextAt(labels[142], 77, 123, 1, graphics,
					0);
			// STEP_SIZES has 18 entries indexed by difficulty - 1, so difficulty must stay in
			// 1..18. Both the reset above and the wraps below keep it there.
			menu.drawTextAt("" + STEP_SIZES[difficulty - 1], 137, 123, 1, graphics,
					0);
            // Field.cachedHoles holds four entries per hole, starting at (difficulty - 1) * 4, and
            // the fourth is the common end point. For difficulty 3 that is rows 8..11, each
            // distance is measured from rows 8, 9 and 10 to row 11, and it is shown halved.
            int dist1 = Geometry.distance(
                    Field.cachedHoles[(difficulty - 1) << 2][0],
                    Field.cachedHoles[(difficulty - 1) << 2][1],
					Field.cachedHoles[((difficulty - 1) << 2) + 3][0],
					Field.cachedHoles[((difficulty - 1) << 2) + 3][1]);
			menu.drawTextAt(labels[279] + " ", 77, 142, 1, graphics,
					0);
			menu.drawTextAt("" + (dist1 / 2), 123, 142, 1, graphics,
					0);
            int dist2 = Geometry.distance(
					Field.cachedHoles[((difficulty - 1) << 2) + 1][0],
					Field.cachedHoles[((difficulty - 1) << 2) + 1][1],
					Field.cachedHoles[((difficulty - 1) << 2) + 3][0],
					Field.cachedHoles[((difficulty - 1) << 2) + 3][1]);
			menu.drawTextAt(labels[281] + " ", 77, 160, 1, graphics,
					0);
			menu.drawTextAt("" + (dist2 / 2), 123, 160, 1, graphics,
					0);

            int dist3 = Geometry.distance(
					Field.cachedHoles[((difficulty - 1) << 2) + 2][0],
					Field.cachedHoles[((difficulty - 1) << 2) + 2][1],
					Field.cachedHoles[((difficulty - 1) << 2) + 3][0],
					Field.cachedHoles[((difficulty - 1) << 2) + 3][1]);
			menu.drawTextAt(labels[280] + " ", 77, 177, 1, graphics,
					0);
			menu.drawTextAt("" + (dist3 / 2), 123, 177, 1, graphics,
					0);
		}
		cursor.panelOpen = true;
		cursor.inReplay = true;
		cursor.drawMiniMap(graphics);
		if (!isDialog) {
			menu.drawTicker(labels[difficulty > bestRound ? 62
					: 11], graphics);
			drawCursor(3, 60, 138, graphics);
			drawCursor(4, 155, 138, graphics);
		} else {
			// One ticker label per hole, labels 253..270.
			menu.drawTicker(labels[253 + (difficulty - 1)],
					graphics);
		}
		menu.drawFooter(isDialog ? ""
				: labels[128], isDialog ? "OK"
				: labels[129], graphics);
		graphics.drawImage(iconImage, 27, 46, 20);
		graphics.setColor(8322816);
		graphics.drawLine(46, 86, 46, 205);
		graphics.drawLine(65, 66, 215, 66);
		graphics.setColor(13957862);
		menu.drawTextAt("HARBOUR TOWN", 120, 51, 3, graphics,
				2);
		menu.drawTextAt("GOLF LINKS", 120, 77, 3, graphics,
				2);
		// In the dialog only confirm (5/7) is handled. Values 3 and 4 step the hole down and up,
		// wrapping within 1..18.
		switch (exitFlag) {
			case 3: {
				if (isDialog) {
					break;
				}
				difficulty--;
				if (difficulty <= 0) {
					difficulty = 18;
				}
				menu.scrollOffset = 240;
				// Keeps the palette in step with the locked test used above.
				cursor.useAltPalette = difficulty > bestRound;
				cursor.open(true);
				break;
			}
			case 4: {
				if (isDialog) {
					break;
				}
				difficulty++;
				if (difficulty > 18) {
					difficulty = 1;
				}
				menu.scrollOffset = 240;
				cursor.useAltPalette = difficulty > bestRound;
				cursor.open(true);
				break;
			}
			case 5:
			case 7: {
				if (difficulty > bestRound && !isDialog) {
					break;
				}
				playSound(8);
				cursor.inReplay = false;
				if (!isDialog) {
					if (phase2 == 1) {
						// chosenHole is recorded only when phase2 is 1.
						chosenHole = (byte) difficulty;
					}
					choice = 1;
					playerCount = 1;
					gameStarted = true;
					nameText = "VIJAY";
					colorCopy = clubTable[4];
					speed = 14;
					// Called after speed is set so that it receives the new value.
					SpriteSet.setVersion(speed);
					nextState = 113;
				} else {
					cursor.useAltPalette = false;
					nextState = 102;
				}
				break;
			}
			case 6: {
				if (isDialog) {
					break;
				}
				playSound(7);
				menu.select(0, menu.indexMain);
				menu.paused = false;
				cursor.inReplay = false;
				cursor.useAltPalette = false;
				menu.scrollOffset = 240;
				nextState = 102;
				// Leaving resets the hole to the first.
				difficulty = 1;
				break;
			}
		}
	}

	private void drawNameEntry(Graphics graphics) {
		drawTitlePanel(labels[68], graphics);
		graphics.setColor(6008639);
		graphics.fillRect(71, 144, 100, 20);
		graphics.setColor(8322816);
		graphics.drawLine(70, 143, 170, 143);
		graphics.drawLine(70, 143, 70, 163);
		graphics.setColor(0);
		graphics.drawLine(70, 163, 170, 163);
		graphics.drawLine(170, 143, 170, 163);
		// Six slots, 12 px apart, starting at x 85.
		for (int i = 0; i < 6; i++) {
			if (i != cursorPos) {
				menu.drawTextAt("" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-+!?/._ ".charAt(codeBuffer[i]), 85 + i
						* 12, 148, 1, graphics, 0);
				continue;
			}
			drawCursor(2, 85 + i * 12, 167, graphics);
			drawCursor(1, 85 + i * 12, 136, graphics);
			// frameCounter runs 0..8, nine values, so the selected letter shows on 0..3 and 8 and
			// blinks off on 4..7.
			if (frameCounter % 8 < 4) {
				menu.drawTextAt("" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-+!?/._ ".charAt(codeBuffer[i]), 85 + i
						* 12, 148, 1, graphics, 0);
			}
		}
		frameCounter++;
		if (frameCounter > 8) {
			frameCounter = 0;
		}
		menu.drawTicker(labels[42], graphics);
		menu.drawFooter(labels[128], labels[129], graphics);
		switch (exitFlag) {
			case 1: {
				codeBuffer[cursorPos]--;
				// Decrementing below 0 wraps to the last character, and incrementing past it wraps
				// to 0.
				if (codeBuffer[cursorPos] < 0) {
					codeBuffer[cursorPos] = NAME_CHARS_LAST;
				}
				break;
			}
			case 2: {
				codeBuffer[cursorPos]++;
				if (codeBuffer[cursorPos] > NAME_CHARS_LAST) {
					codeBuffer[cursorPos] = 0;
				}
				break;
			}
			case 3: {
				cursorPos--;
				if (cursorPos < 0) {
					cursorPos = 0;
				}
				break;
			}
			case 4:
			case 5: {
				cursorPos++;
				// The cursor is clamped to 0..5 and does not wrap.
				if (cursorPos > 5) {
					cursorPos = 5;
				}
				// Moving onto an empty slot turns it into the first letter.
				if (codeBuffer[cursorPos] == NAME_CHARS_LAST) {
					codeBuffer[cursorPos] = 0;
				}
				break;
			}
			case 6: {
				playSound(7);
				// Backing out restores the last accepted name.
				initials = defaultName;
				menu.paused = false;
				if (phase2 == 3) {
					menu.select(1, menu.indexSub);
				}
				if (phase2 == 6 || phase2 == 5) {
					menu.select(2, phase2 - 5);
				}
				nextState = 102;
				cursorPos = 0;
				speed = 10;
				chosenRow = 1;
				animation.reset();
				break;
			}
			case 7: {
				initials = "";
				for (int i = 0; i < 6; i++) {
					initials += "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-+!?/._ ".charAt(codeBuffer[i]);
				}
				// A name made only of spaces is rejected and the screen stays open.
				if (initials.trim().length() == 0) {
					break;
				}
				playSound(8);
				// The accepted name becomes the value that a later back restores.
				defaultName = initials;
				menu.scrollOffset = 240;
				cursorPos = 0;
				nextState = 108;
				break;
			}
		}
	}

	private void drawCredits(Graphics graphics) {
		// Input is handled before drawing, so a page change shows in the same frame.
		switch (exitFlag) {
			case 7:
			case 5: {
				creditPage++;
				playSound(8);
				// There are six credit pages, 0..5, cycling.
				if (creditPage > 5) {
					creditPage = 0;
				}
				break;
			}
			case 6: {
				playSound(7);
				menu.paused = false;
				menu.select(0, menu.indexMain);
				nextState = 102;
				break;
			}
		}
		drawTitlePanel(labels[96], graphics);
		menu.drawFooter(labels[125], labels[129], graphics);
		if (creditPage == 0) {
			menu.drawTextAt(labels[89], 120, 75, 3, graphics,
					2);
			menu.drawTextAt(labels[90], 120, 115, 3, graphics,
					2);
			menu.drawTextAt(labels[91], 120, 145, 3, graphics,
					2);
			menu.drawTextAt(labels[92], 120, 175, 3, graphics,
					2);
			menu.drawTextAt(labels[93], 120, 205, 3, graphics,
					2);
			menu.drawTextAt(labels[94], 120, 235, 3, graphics,
					2);
			return;
		}
		if (creditPage == 1) {
			menu.drawTextAt(labels[97], 120, 35, 3, graphics,
					2);
			menu.drawTextAt("Ren Holloway", 120, 60, 1, graphics,
					2);
			menu.drawTextAt(labels[98], 120, 85, 3, graphics,
					2);
			menu.drawTextAt("Dara Quill", 120, 110, 1, graphics,
					2);
			menu.drawTextAt(labels[99], 120, 135, 3, graphics,
					2);
			menu.drawTextAt("Pierre Vantal", 120, 160, 1, graphics,
					2);
			menu.drawTextAt(labels[100], 120, 185, 3, graphics,
					2);
			menu.drawTextAt("Tomas Brevik", 120, 210, 1, graphics,
					2);
			menu.drawTextAt(labels[103], 120, 235, 3, graphics,
					2);
			menu.drawTextAt("Luc Ferrand", 120, 260, 1, graphics,
					2);
			return;
		}
		if (creditPage == 2) {
			menu.drawTextAt(labels[102], 120, 35, 3, graphics,
					2);
			menu.drawTextAt("Lin Sorel", 120, 60, 1, graphics,
					2);
			menu.drawTextAt("Kai Derwent", 120, 85, 1, graphics,
					2);
			menu.drawTextAt("Nora Pell", 120, 110, 1, graphics,
					2);
			menu.drawTextAt("Ivo Marsh", 120, 135, 1, graphics,
					2);
			menu.drawTextAt(labels[104], 120, 160, 3, graphics,
					2);
			menu.drawTextAt("Emil Tarrow", 120, 185, 1, graphics,
					2);
			menu.drawTextAt("Sana Ortel", 120, 210, 1, graphics,
					2);
			menu.drawTextAt("Mira Castell", 120, 235, 1, graphics,
					2);
			menu.drawTextAt("Oren Valk", 120, 260, 1, graphics,
					2);
			return;
		}
		if (creditPage == 3) {
			menu.drawTextAt(labels[105], 120, 35, 3, graphics,
					2);
			menu.drawTextAt("Paul-Henri Dessaux", 120, 60, 1, graphics,
					2);
			menu.drawTextAt(labels[106], 120, 85, 3, graphics,
					2);
			menu.drawTextAt("Victor Amblard", 120, 110, 1, graphics,
					2);
			menu.drawTextAt(labels[107], 120, 135, 3, graphics,
					2);
			menu.drawTextAt("Remi Toussaint", 120, 160, 1, graphics,
					2);
			menu.drawTextAt("Gilles Marchand", 120, 185, 1, graphics,
					2);
			menu.drawTextAt("Denis Corbel", 120, 210, 1, graphics,
					2);
			menu.drawTextAt("Hugo Renard", 120, 235, 1, graphics,
					2);
			menu.drawTextAt("Claire Beaulieu-Fontaine", 120, 260, 1, graphics,
					2);
			return;
		}
		if (creditPage == 4) {
			menu.drawTextAt(labels[95], 120, 150, 3, graphics,
					2);
			menu.drawTextAt("Example Studio", 120, 180, 3, graphics,
					2);
			return;
		}
		if (creditPage == 5) {
			menu.drawTextAt(labels[108], 120, 35, 3, graphics,
					2);
			menu.drawTextAt("Sorin Albescu", 120, 60, 1, graphics,
					2);
			menu.drawTextAt(labels[104], 120, 85, 3, graphics,
					2);
			menu.drawTextAt("Mihai Dorobant", 120, 110, 1, graphics,
					2);
			menu.drawTextAt(labels[106], 120, 135, 3, graphics,
					2);
			menu.drawTextAt("Costin Varga", 120, 160, 1, graphics,
					2);
			menu.drawTextAt(labels[107], 120, 185, 3, graphics,
					2);
			menu.drawTextAt("Tudor Ilie", 120, 210, 1, graphics,
					2);
			menu.drawTextAt("Vlad Sorin Stanca", 120, 235, 1, graphics,
					2);
			menu.drawTextAt("Radu Mocanu", 120, 260, 1, graphics,
					2);
			menu.drawTextAt("Petru-Ion Cazacu", 120, 285, 1, graphics,
					2);
		}
	}

	private void drawTitleScreen(Graphics graphics) {
		drawTiledBackground(graphics, 0, 0, 240, 320, 16, 16, 0);
		graphics.setClip(0, 0, 240, 320);
		for (int i = 0; i < 70; i++) {
			// Each colour component goes from a darker start value at i = 0 (28, 55, 38) toward
			// 50, 117, 77, while the line widens from top to bottom.
			graphics.setColor(50 + -22 * (70 - i) / 70, 117 + -62 * (70 - i) / 70,
					77 + -39 * (70 - i) / 70);
			graphics.drawLine(63 - 33 * i / 70 + 15 + 15, 50 + i + 20,
					128 + 34 * i / 70 + 15 + 15, 50 + i + 20);
		}
		menu.drawTextAt("HARBOUR TOWN", 90, 32, 3, graphics,
				0);
		menu.drawTextAt("GOLF LINKS", 90, 50, 3, graphics,
				0);
		graphics.setColor(8322816);
		graphics.drawLine(53, 63, 53, 144);
		graphics.drawLine(55, 63, 55, 122);
		graphics.drawLine(73, 44, 196, 44);
		graphics.drawLine(73, 46, 157, 46);
		graphics.setColor(8322816);
		graphics.drawLine(0, 178, 240, 178);
		graphics.drawLine(0, 179, 240, 179);
		graphics.drawLine(0, 271, 240, 271);
		graphics.drawLine(0, 272, 240, 272);
		graphics.drawImage(iconImage, 35, 25, 20);
		graphics.drawImage(ballImage, 78, 72, 20);
		graphics.setColor(13957862);
		// hint lines scroll upwards and are clipped to the band between y 139 and 223
		int textY = 0;
		// Up to 8 lines, labels 231..252, are visible at once. The first page holds still for 12
		// frames and then rises one pixel every 2 frames. Later pages rise from the start.
		for (int i = 0; i < 8; i++) {
			if (creditIndex == 0) {
				textY = 141 + i * 12
						- (hintCount <= 12 ? 0 : (hintCount - 12) / 2);
			} else if (creditIndex + i < 22) {
				textY = 141 + i * 12 - hintCount / 2;
			}
			int clipY;
			int clipH;
			// Lines are clipped to the band 139..223. For example, textY 135 gives clipY 139 and
			// clipH 4. Any textY of 131 or less gives clipH <= 0, so the line is skipped.
			if (textY < 139) {
				clipY = 139;
				clipH = 8 - (139 - textY);
			} else if (textY + 8 > 223) {
				clipY = textY;
				clipH = 223 - textY;
			} else {
				clipY = textY;
				clipH = 8;
			}
			// When creditIndex + i reaches 22, textY may still hold the previous line's value, so
			// the line must be skipped here.
			if (creditIndex + i >= 22 || clipH <= 0) {
				continue;
			}
			menu.drawClippedText(labels[231 + (creditIndex + i)], 40,
					textY + 20 + 25, clipY + 20 + 25, clipH, 1, graphics, 0);
		}
		hintCount++;
		// The first page stays up for 36 frames and later pages for 24. At creditIndex 22 every
		// line is skipped, which leaves a blank gap before the wrap back to 0.
		if (creditIndex == 0 && hintCount > 36 || creditIndex != 0
				&& hintCount > 24) {
			creditIndex = creditIndex >= 22 ? 0 :  (creditIndex + 1);
			hintCount = 0;
		}
		menu.drawFooter("", labels[124], graphics);
		switch (exitFlag) {
			case 5:
			case 7: {
				playSound(8);
				frameCount = 1;
				difficulty = 1;
				nextState = 113;
				creditIndex = 0;
				hintCount = 0;
				break;
			}
		}
	}

	/**
	 * One header row plus ten rows at a 20 px pitch, shifted down by yShift. In the highlighted
	 * row all four cells share the highlight colour. A highlight outside 0..9 marks no row.
	 */
	private static void drawMenuBackground(Graphics graphics, int highlight,
			int yShift) {
		graphics.setColor(1124635);
		graphics.fillRect(16, 54 + yShift, 23, 19);
		graphics.fillRect(40, 54 + yShift, 71, 19);
		graphics.fillRect(112, 54 + yShift, 47, 19);
		graphics.fillRect(160, 54 + yShift, 64, 19);
		for (int i = 0; i < 10; i++) {
			graphics.setColor(i == highlight ? 8322816
					: 6008639);
			graphics.fillRect(16, 75 + yShift + i * 20, 23, 19);
			graphics.fillRect(40, 75 + yShift + i * 20, 71, 19);
			if (i != highlight) {
				graphics.setColor(5361002);
			}
			graphics.fillRect(112, 75 + yShift + i * 20, 47, 19);
			graphics.fillRect(160, 75 + yShift + i * 20, 64, 19);
		}
	}

}
