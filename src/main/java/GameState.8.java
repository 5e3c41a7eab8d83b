import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Draws and totals a golf scorecard whose front and back nines sit one above the other.
 */
public final class GameState extends GameCanvas implements Runnable, PlayerListener {
   public int
      nextState,
      nextScreen,
      gameMode = 0,
      pendingSelection = -1;
   TextRenderer
      textRenderer;
   Popup
      popup;
   ShotControl
      shotControl;
   Course
      course;
   Ball
      ball;
   Camera
      camera;
   ScoreEntry
      scoreEntry;
   public boolean
      saveEnabled = false,
      isKeyHeld,
      reviewMode = false;
   public int
      currentHole=1;
   public String
      opponentName = "";
   public int
      menuSelection=0,
      halfCourse=0,
      roundCount = 0;
   public static final byte[]
      HOLE_PARS = new byte[] {4,5,4,3,5,4,3,4,4,4, 4,4,4,3,5,4,3,4};
   /**
    * Scores are stored row by row, 18 holes per row, at row*18 + hole-1; 72 bytes hold up to four
    * rows (players or rounds).
    */
   public byte[]
      holeScores = new byte[72];
   public int[]
      playedHoles = new int[18];
   public int
      lastPlayedIndex = 0;
   public int[]
      results = new int[30];
   public int
      resultIndex;
   public String
      playerName = "A     ";
   public int
      menuOffset=0;
   public byte
      startHole = 1;
   public int
      playerCount = 1;
   public int[]
      enteredScores = new int[2];
   public byte[]
      playerOrder = new byte[2];
   public int
      columnCursor = 1,
      rowCursor = 1;
   public boolean
      namesSwapped = false;
   public int
      pendingState = -1;
   public int
      stateTimer = 0;
   public boolean
      isCursorVisible = false;
   // par and score totals for the front and back nine
   int
      frontPar = 0,
      backPar = 0;
   /**
    * Running score totals per row, front nine here and back nine in aRotation2, indexed by score
    * row rather than display row.
    */
   int aRotation[] = new int[] { 0,0,0,0};
   int aRotation2[] = new int[] { 0,0,0,0};
   public String[] strings = null;

   /**
    * Front nine occupies y 40 to 129 and back nine y 170 to 259: a hole-number row, a par row,
    * then up to four score rows on a 15 px pitch. Cells are 17 px wide on an 18 px pitch, leaving
    * a 1 px gap.
    */
   private void drawGrid(Graphics graphics) {
      // Resets the clip to the full 240x320 area so a clip left by earlier drawing cannot cut off
      // part of the grid.
      graphics.setClip(0,0,240,320);
      graphics.setColor(0x11291B);
      graphics.fillRect(0,40,52,14);
      graphics.fillRect(0,55,52,14);
      graphics.setColor(0x5BAF3F);
      for (int i=0; i<4; i++) {
         graphics.fillRect(0,70 + 15*i,52,14);
      }
      graphics.fillRect(0,147,240,6);
      for (int i = 0; i < 9; i++) {
         graphics.setColor(0x11291B);
         graphics.fillRect(53+ i *18,40,17,14);
         graphics.fillRect(53+ i *18,55,17,14);
         graphics.setColor(0x51CD6A);
         for (int j = 0; j < 4; j++)
            graphics.fillRect(53+ i *18,70+15* j,17,14);
      }
      graphics.setColor(0x11291B);
      graphics.fillRect(215,40,26,14);
      graphics.fillRect(215,55,26,14);
      graphics.setColor(0x51CD6A);
      for (int i=0; i<4; i++) {
         graphics.fillRect(215,70+ i*15,26,14);
      }
      for (int i=0; i<9; i++) {
         graphics.setColor(0x11291B);
         graphics.fillRect(i *18,170,17,14);
         graphics.fillRect(i *18,185,17,14);
         graphics.setColor(0x51CD6A);
         for (int j=0; j<4; j++) {
            graphics.fillRect(i *18,200+j*15,17,14);
         }
      }
      graphics.setColor(0x11291B);
      graphics.fillRect(162,170,26,14);
      graphics.fillRect(162,185,26,14);
      graphics.setColor(0x51CD6A);
      for (int i=0; i<4; i++) {
         graphics.fillRect(162,200+i*15,26,14);
      }
      graphics.setColor(0x11291B);
      graphics.fillRect(189,170,52,14);
      graphics.fillRect(189,185,52,14);
      graphics.setColor(0x51CD6A);
      for (int i=0; i<4; i++) {
         graphics.fillRect(189,200+i*15,52,14);
      }
      textRenderer.drawText(strings[141], 26,42,3,graphics,2);
      textRenderer.drawText(strings[142], 26,57,3,graphics,2);
      for (int i=0; i<9; i++) {
         textRenderer.drawText(("" + (i+1)), 53+ i *18+8,42,3,graphics,2);
         textRenderer.drawText(("" + (i+10)), i *18+8,172,3,graphics,2);
         textRenderer.drawText(("" + HOLE_PARS[i]), 53+ i *18+8,57,3,graphics,2);
         textRenderer.drawText(("" + HOLE_PARS[i+9]), i *18+8,187,3,graphics,2);
      }
      textRenderer.drawText(strings[133], 228,42,3,graphics,2);
      textRenderer.drawText(strings[134], 175,172,3,graphics,2);
      textRenderer.drawText(strings[278], 215,172,3,graphics,2);
   }

   // Sums the par and each row's score for the front and back nine, up to the given hole.
   final void computeTotals(int checkedCount) {
      // The gameMode 1 start overrides the half-course start because it is checked second;
      // drawCells picks its first column the same way, so the drawn cells match the summed ones.
      int start = 0;
      if (halfCourse == 1) start = 9;
      if (gameMode == 1) start = startHole-1;
      frontPar = 0;
      backPar = 0;
      // Here rows are rounds: earlier rounds are summed over the whole card, and only the last
      // round stops at checkedCount. Par is taken from the last round only.
      if (gameMode == 3) {
         for (int i=0; i<roundCount; i++) {
            aRotation[i] = 0;
            aRotation2[i] = 0;
         }
         for (int i=0; i<roundCount; i++) {
            int finish = i==roundCount-1 ? checkedCount : 18;
            for (int j=start; j < finish; j++) {
               if (j < 9) {
                  if (i==roundCount-1) frontPar += HOLE_PARS[j];
                  aRotation[i] += holeScores[i*18+j];
               } else {
                  if (i==roundCount-1) backPar += HOLE_PARS[j];
                  aRotation2[i] += holeScores[i*18+j];
               }
            }
         }
         // While a score is still being entered, the par of that hole (index checkedCount-1) is
         // taken back out, so checkedCount must be at least 1. For example, checkedCount 10
         // removes the par of hole 10 from backPar.
         if (textRenderer.inputActive) {
            if (checkedCount<10) frontPar -= HOLE_PARS[checkedCount-1];
            else backPar -= HOLE_PARS[checkedCount-1];
         }
      } else {
         for (int i=0; i<playerCount; i++) {
            aRotation[i] = 0;
            aRotation2[i] = 0;
         }
         for (int j = start; j < checkedCount; j++) {
            if (j < 9) {
               frontPar += HOLE_PARS[j];
               for (int i = 0; i < playerCount; i++) {
                  // In gameMode 6 only cells equal to 1 are counted, so the totals count holes
                  // rather than strokes.
                  if (gameMode==6 && holeScores[playerOrder[i] *18+j]!=1) continue;
                  aRotation[playerOrder[i]] += holeScores[playerOrder[i] * 18 + j];
               }
            } else {
               backPar += HOLE_PARS[j];
               for (int i = 0; i < playerCount; i++) {
                  if (gameMode==6 && holeScores[playerOrder[i] *18+j]!=1) continue;
                  aRotation2[playerOrder[i]] += holeScores[playerOrder[i] * 18 + j];
               }
            }
         }
         if (textRenderer.inputActive) {
            if (checkedCount<10) frontPar -= HOLE_PARS[checkedCount-1];
            else backPar -= HOLE_PARS[checkedCount-1];
         }
      }
   }

   /**
    * Nothing is drawn while nextState is 112, which is the value startGame leaves.
    */
   private void drawCells(Graphics graphics) {
      if (nextState==112) {
         return;
      }
      int colStart = 0;
      if (halfCourse==1) colStart = 9;
      if (gameMode==1) colStart = startHole-1;
      String string;
      if (gameMode==3) {
         for (int i = 0; i < roundCount; i++) {
            string = strings[282]+" "+(i+1);
            textRenderer.drawText(string, 26, 70+15*i+2, 1, graphics, 2);
         }
      } else {
         for (int i=0; i<playerCount; i++) {
            // playerOrder maps a display row to a score row; namesSwapped changes which of the two
            // names goes on score row 0.
            if (playerOrder[i]==0) string = namesSwapped ? "VIJAY" : playerName;
            else string = namesSwapped ? opponentName : "VIJAY";
            textRenderer.drawText(string.trim(),26, 70+15*i+2,1,graphics,2);
         }
      }
      String t = null;
      graphics.setColor(0,0x24,0x76);
      if (!reviewMode) {
         int checkedCount = currentHole;
         if (gameMode==3) {
            for (int j = 0; j < roundCount; j++) {
               int finish = j==roundCount-1 ? checkedCount : 18;
               for (int i = colStart; i < finish; i++) {
                  int color = 0x51CD6A;
                  t = ""+holeScores[j*18+i];
                  if (holeScores[j*18+i]<HOLE_PARS[i]) {
                     color = 0x7EFF00;
                  }
                  else if (holeScores[j*18+i]>HOLE_PARS[i]) {
                     color = 0xFFFF66;
                  }
                  // During input, the current cell of the last round shows the pending offset
                  // highlighted instead of the stored score.
                  if (j==roundCount-1 && i==currentHole-1 && textRenderer.inputActive) {
                     t = ""+scoreEntry.pendingOffset;
                     color = 0x00FF00;
                  }
                  if (i < 9) {
                     graphics.setColor(color);
                     graphics.fillRect(53 + i *18,70+15*j,17,14);
                     textRenderer.drawText(t, 53+ i*18+8,70+j*15+2,2,graphics,2);
                  }
                  else {
                     graphics.setColor(color);
                     // Back-nine cells restart at x 0 on the lower grid; for example, hole 10
                     // (i=9) is drawn at x 0, while hole 1 is drawn at x 53.
                     graphics.fillRect((i-9)*18,200+15*j,17,14);
                     textRenderer.drawText(t, (i-9)*18+8,200+j*15+2,2,graphics,2);
                  }
                  if (roundCount>1) {
                     textRenderer.drawText("36", 228,57,1,graphics,2);
                     textRenderer.drawText("35", 175,187,1,graphics,2);
                  } else {
                     textRenderer.drawText(""+frontPar, 228,57,1,graphics,2);
                     if (checkedCount>=10) {
                        textRenderer.drawText(""+backPar, 175,187,1,graphics,2);
                     }
                  }
                  textRenderer.drawText(""+aRotation[j], 228,70+j*15+2,2,graphics,2);
                  if (finish>=10) {
                     textRenderer.drawText(""+aRotation2[j], 175,200+j*15+2,2,graphics,2);
                  }
                  int diff;
                  // A finished earlier round is compared with the full par: the front nine pars
                  // sum to 36 and the back nine to 35, for 71 in total.
                  if (j<roundCount-1) diff = aRotation[j]-36+aRotation2[j]-35;
                  else if (finish<10) diff = aRotation[j] - frontPar;
                  else diff = aRotation[j] - frontPar + aRotation2[j] - backPar;
                  // Only positive values get a "+" added; negative values already carry "-" and
                  // zero shows as "0".
                  textRenderer.drawText(("" + (diff>0?"+":"") + diff),
                      215, 200 + j *15 + 2,2,graphics,2);
               }
            }
            return;
         }
         for (int j=0; j<playerCount; j++) {
            for (int i=colStart; i<checkedCount; i++) {
               int color = 0x51CD6A;
               if (gameMode==5 || gameMode==1) {
                  t = ""+holeScores[playerOrder[j]*18+i];
                  if (holeScores[playerOrder[j]*18+i]<HOLE_PARS[i]) {
                     color = 0x7EFF00;
                  }
                  else if (holeScores[playerOrder[j]*18+i]>HOLE_PARS[i]) {
                     color = 0xFFFF66;
                  }
                  if (i==currentHole-1 && textRenderer.inputActive) {
                     t = ""+enteredScores[playerOrder[j]];
                     color = 0x00FF00;
                  }
               } else {
                  // Outside the stroke modes a cell shows "-" for 0, "X" for -1 and "O" for any
                  // other value.
                  if (holeScores[playerOrder[j]*18+i]==0) {
                     t = "-";
                  } else if (holeScores[playerOrder[j]*18+i]==-1) {
                     t = "X";
                     color = 0xFFFF66;
                  } else {
                     t = "O";
                     color = 0x7EFF00;
                  }
                  if (i==currentHole-1 && textRenderer.inputActive) {
                     t = "-";
                     color = 0x00FF00;
                  }
               }
               if (i < 9) {
                  graphics.setColor(color);
                  graphics.fillRect(53 + i *18,70+j*15,17,14);
                  textRenderer.drawText(t, 53+ i*18+8,70+j*15+2,2,graphics,2);
               }
               else {
                  graphics.setColor(color);
                  graphics.fillRect((i-9)*18,200+j*15,17,14);
                  textRenderer.drawText(t, (i-9)*18+8,200+j*15+2,2,graphics,2);
               }
            }
         }
         textRenderer.drawText(""+frontPar, 228,57,1,graphics,2);
         if (checkedCount>=10) {
            textRenderer.drawText(""+backPar, 175,187,1,graphics,2);
         }
         for (int j = 0; j < playerCount; j++) {
            textRenderer.drawText(""+aRotation[playerOrder[j]], 228,70+j*15+2,2,graphics,2);
            if (checkedCount>=10) textRenderer.drawText(""+aRotation2[playerOrder[j]], 175,200+j*15+2,2,graphics,2);
            int diff;
            if (gameMode==6) {
               diff = halfCourse==1 ? aRotation2[playerOrder[j]]
                     : checkedCount<10 ? aRotation[playerOrder[j]] : aRotation[playerOrder[j]] + aRotation2[playerOrder[j]];
               // Mode 6 shows the raw count without a sign because it is not compared with par.
               textRenderer.drawText(("" + diff), 215, 200 + j *15 + 2,2,graphics,2);
            } else {
               if (halfCourse==1) {
                  diff = aRotation2[playerOrder[j]] - backPar;
               }
               else {
                  if (checkedCount<10) diff = aRotation[playerOrder[j]] - frontPar;
                  else diff = aRotation[playerOrder[j]] - frontPar + aRotation2[playerOrder[j]] - backPar;
               }
               if (gameMode==3) diff = results[resultIndex];
               textRenderer.drawText(("" + (diff>0?"+":"") + diff),
                   215, 200 + j *15 + 2,2,graphics,2);
            }
         }
      } else {
         for (int j = 0; j < playerCount; j++) {
            // Review draws only the holes listed in playedHoles[0..lastPlayedIndex]; those entries
            // are 1-based hole numbers, hence the -1.
            for (int i = 0; i <= lastPlayedIndex; i++) {
               string = gameMode == 5 ? ""+holeScores[playerOrder[j]*18+playedHoles[i]-1] :
                       (holeScores[playerOrder[j]*18+playedHoles[i]-1]==0?"-" :
                        (holeScores[playerOrder[j]*18+playedHoles[i]-1]==-1?"X":"O"));
               if (i==currentHole-1 && textRenderer.inputActive) {
                  string = "-";
               }
               if (playedHoles[i]-1<9) textRenderer.drawText(string, 53 + (playedHoles[i] - 1) * 18 + 8, 70 + j * 15 + 2, 2, graphics, 2);
               else textRenderer.drawText(string, (playedHoles[i] - 1 - 9) * 18 + 8, 200 + j * 15 + 2, 2, graphics, 2);
            }
         }
         textRenderer.drawText(""+frontPar, 228,57,1,graphics,2);
         // The back-nine par and totals appear only once the last reviewed hole is 10 or higher.
         if (playedHoles[lastPlayedIndex]>=10) textRenderer.drawText(""+backPar, 175,187,1,graphics,2);
         for (int j = 0; j < playerCount; j++) {
            textRenderer.drawText(""+aRotation[playerOrder[j]], 228,70+j*15+2,2,graphics,2);
            if (playedHoles[lastPlayedIndex]>=10) textRenderer.drawText(""+aRotation2[playerOrder[j]], 175,200+j*15+2,2,graphics,2);
            int diff;
            if (gameMode==6) {
               diff = currentHole < 10 ? aRotation[playerOrder[j]] : aRotation[playerOrder[j]] + aRotation2[playerOrder[j]];
               textRenderer.drawText(("" + diff), 215, 200 + j*15 + 2,2,graphics,2);
            } else {
               if (currentHole < 10) diff = aRotation[playerOrder[j]] - frontPar;
               else diff = aRotation[playerOrder[j]] - frontPar + aRotation2[playerOrder[j]] - backPar;
               // In review, mode 3 shows the stored result instead of the computed difference.
               if (gameMode==3) diff = results[resultIndex];
               textRenderer.drawText(("" + (diff>0?"+":"") + diff),
                   215, 200 + j *15 + 2,2,graphics,2);
            }
         }
      }
   }

   /**
    * Applies the menu selection before resetting the shot, camera, course, score entry and ball.
    */
   private void startGame() {
      isKeyHeld = false;
      applySelection();
      nextScreen = 201;
      shotControl.prepare();
      camera.reset();
      camera.resetState();
      course.rebuild(true);
      scoreEntry.reset();
      // This is the value the current cell shows while a score is entered in mode 3, so it starts
      // from 0.
      scoreEntry.pendingOffset = 0;
      ball.reset();
      popup.open(true);
      shotControl.resetShot();
      pendingState = 103;
      stateTimer = 0;
      isCursorVisible = false;
      nextState=112;
      // gameMode 1 and review mode return here, so they never write saved progress.
      if (gameMode==1 || reviewMode) return;
      if (gameMode==3 || gameMode==6 || gameMode==5) {
         saveEnabled = true;
         saveProgress(saveEnabled);
      }
   }
}
