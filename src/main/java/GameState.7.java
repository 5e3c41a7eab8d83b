import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameState extends GameCanvas implements Runnable, PlayerListener {

  /**
   * Width in pixels of each end cap in drawLineStrip.
   */
  public static final byte BAR_LEFT = 5;

  public int latestRefreshState;
  public int firstPress;
  public boolean cpuActive = false;
  public boolean secondTurn = false;
  public int phase2 = 0;
  public int selectedIndex = -1;
  Menu menu;
  Counter counter;
  Target target;
  Cursor cursor;
  Golfer golfer;
  Course course;
  Hud hud;
  public boolean saveRequested = false;
  public boolean holeOver;
  public boolean roundOver;
  public boolean dirty = false;
  public boolean running = false;
  public int difficulty = 1;
  public String playerName = "";
  public int ticks = 0;
  public int variant = 0;

  // per-hole reference values, one per hole
  public static final byte[] STEP_SIZES = {
      4, 5, 4,
      3, 5, 4,
      3, 4, 4,
      4, 4, 4,
      4, 3, 5,
      4, 3, 4
  };

  // per-hole scores, 18 entries per player
  public byte scores[] = new byte[72];
  /**
   * Selects the drawSplash layout, 0 through 4.
   */
  public int title = 0;

  // attribute rows, one per character
  public byte[][] clubTable = {
      {5,2,2,4},
      {2,5,3,5},
      {3,4,5,2},
      {4,3,4,3},
      {4,4,4,5}
  };
  public int currentIndex;

  public String defaultName = "A     ";

  // default attribute row
  public byte[] colorSeq = {4, 2, 5, 3};

  public int baseMode = 0;
  public int mode = 10;
  public int currentPlayer = 0;
  public String currentName = defaultName;
  public byte[] currentSeq = colorSeq;

  public int playerCount = 1;
  public int[][] positions = new int[2][2];
  public int[] counts  = new int[2];
  public byte[] order  = new byte[2];
  public boolean[] active = new boolean[2];
  public boolean[] done   = new boolean[2];

  public int choice = 0;
  public int selection = 1;
  public int round = 1;
  public static boolean soundEnabled = false;
  public boolean swappedPlayers = false;
  boolean buttonPressed = false;
  public int difficulty2 = 0;
  public int nextState = -1;
  public int frame = 0;
  public boolean shotDone = false;

  // gradient colors for the title and label bars
  private static final int[] BAR_COLORS = {0, -2164998, -7024932, -9718069, -10639163, -12021318, -13334356, -13926493,
      -14520170, -14520172, -14520174, -13994095, -14124911, -14124910, -14124908, -13073252, -13073251,
      -13073250, -10640968, -9719363, -14133156, 0};

  public String[] labels = null;
  private int currentSound = -1;

  /**
   * Clear the view and state to do a restart.
   */
  private void resetGameState() {
    roundOver = false;
    firstPress = 201;
    target.restore();
    course.reset();
    course.resetView();
    cursor.redraw(true);
    hud.reset();
    hud.strokes = 0;
    golfer.reset();
    counter.reset(true);
    target.setup();
    ticks = 0;
    if (playerCount > 1) {
      int i = 0;
      while (i < playerCount) {
        active[i] = false;
        // Tee coordinates are read after course.reset() above, so the per-player starts follow the
        // reset course.
        positions[i][0] = course.teeX;   // start position
        positions[i][1] = course.teeY;
        counts[i] = 0;
        i++;
      }
    }
    firstPress = 201;
    selectedIndex = -1;
    nextState = 103;
    frame = 0;
    shotDone = false;
    latestRefreshState = 112;
  }

  private void drawSplash(Graphics g) {
      drawTitlePanel(labels[0], g);
      g.setColor(0xFFFFFF);
      if (title != 3) menu.drawButton(labels[123], labels[122], g);
      if (title == 0) {
          menu.drawText(labels[153], 120, 148, 0, g, 2);
          menu.drawText(labels[154], 120, 168, 0, g, 2);
      } else if (title == 1)
      {
          menu.drawText(labels[51], 120, 148, 0, g, 2);
          menu.drawText(labels[152], 120, 168, 0, g, 2);
      }
      else if (title == 2) {
          menu.drawText(labels[149], 120, 160, 0, g, 2);
      }
      else if (title == 3) {
          menu.drawText(labels[60], 120, 150, 0, g, 2);
          menu.drawText(labels[61]+difficulty+".", 120, 170, 0, g, 2);
          menu.drawButton("", "OK", g);
      }
       else if (title == 4) {
          menu.drawText(labels[150], 120, 138, 0, g, 2);
          menu.drawText(labels[151], 120, 158, 0, g, 2);
          menu.drawText(labels[152], 120, 178, 0, g, 2);
      }

         // Values 5 and 7 confirm, and 6 goes back.
         switch (difficulty2) {
                case 5:
                case 7:
                    if (title == 0)
                    {
                        // Progress is saved before quitting only mid-round (phase2 3, 5 or 6) and
                        // only when not running.
                        if (this.phase2 != 1 && !running && menu.skipMenu && (this.phase2 == 3 || this.phase2 == 6 || this.phase2 == 5)) {
                            saveRequested = true;
                            saveProgress(saveRequested);
                        }
                       GloftVSPG.quit();
                    }
                    if (title == 1)
                    {
                        if (this.phase2 != 1 && !running && (this.phase2 == 3 || this.phase2 == 6 || this.phase2 == 5)) {
                            saveRequested = true;
                            saveProgress(saveRequested);
                        }
                        menu.init(0, menu.indexMain);
                        menu.skipMenu = false;
                        latestRefreshState = 102;
                        swappedPlayers = false;
                        choice = 0;
                        currentName = "A     ";
                        currentSeq = colorSeq;
                        mode = 0;
                        SpriteSet.setVersion(mode);
                        playSound(8);
                    }
                    if (title == 2)
                    {
                        latestRefreshState = 115;
                        soundEnabled = true;
                        saveSettings();
                        // If sound 4 does not start, it is kept in currentSound and buttonPressed
                        // is set.
                        if (!playSound(4)) {
                            currentSound = 4;
                            buttonPressed = true;
                        }
                    }
                    if (title == 3)
                    {
                        playSound(8);
                        latestRefreshState = 113;
                    }
                    if (title == 4)
                    {
                        playSound(8);
                        if (menu.menuId == 3)
                          {
                              latestRefreshState = 118;
                              return;
                          }
                        latestRefreshState = 113;
                        return;
                    }
                  break;
                case 6:
                    if (title == 0)
                    {
                        latestRefreshState = 102;
                    }
                    if (title == 1)
                    {
                        saveSettings();
                        latestRefreshState = 102;
                    }
                    if (title == 2)
                    {
                        latestRefreshState = 115;
                        soundEnabled = false;
                    }
                    if (title == 4)
                    {
                        selection = choice + 1;
                        latestRefreshState = 110;
                    }
                    // Every title plays sound 7 when going back.
                    playSound(7);
                    break;
                default:
                    break;
            }
        }

  private void applySelection() {
          if (phase2 == 6 || phase2 == 5) {
              // The player at order[0] plays next. Whichever player is not the swapped-in one gets
              // clubTable[4] and mode 14.
              currentPlayer = order[0];

              if (currentPlayer == 0) {
                Golfer.secondPlayer = false;
                cpuActive = false;
                secondTurn = false;
                if (!swappedPlayers) {
                    currentName = defaultName;
                    currentSeq = colorSeq;
                    mode = baseMode;
                } else {
                    currentName = "VIJAY";
                    currentSeq = clubTable[4];
                    mode = 14;
                }
              } else {
                Golfer.secondPlayer = true;
                secondTurn = true;
                if (swappedPlayers) {
                    currentName = playerName;
                    currentSeq = colorSeq;
                    mode = baseMode;
                } else {
                    currentName = "VIJAY";
                    currentSeq = clubTable[4];
                    mode = 14;
                }
              }

              // Restores that player's stroke count before the HUD shows it.
              hud.strokes = counts[currentPlayer];
            // mode must be final before this call, since the version is taken from it.
            SpriteSet.setVersion(mode);
          }
  }

  private void insertIntoOrder() {
        // The player being placed is taken to be at order[0]. The shift below moves
        // order[1..insertPos] down by one to fill that slot.
        if (!active[currentPlayer] && active[order[1]]) return;
        int distToCup = Geometry.distance(positions[currentPlayer][0],
        positions[currentPlayer][1], target.x, target.y);
        // An unfinished player within 3 of the cup keeps the first slot and plays again.
        if (!done[currentPlayer] && active[currentPlayer] && distToCup <= 3) return;

          int insertPos;
          if (done[currentPlayer]) {
            insertPos = playerCount-1;
            for (int i = 1; i < playerCount; i++) {
              if (done[order[i]] && counts[order[i]] > counts[currentPlayer]) { insertPos = i-1; break; }
            }
          } else if (active[currentPlayer]) {
            insertPos = playerCount-1;
            // Players farther from the cup go first, so the current player is placed just ahead of
            // the first active player who is closer.
            for (int i = 1; i < playerCount; i++) {
              int other = order[i];
              if (active[other] && distToCup>Geometry.distance(positions[other][0], positions[other][1], target.x, target.y)) {
                insertPos = i-1;
                break;
              }
            }
          } else {
            insertPos = playerCount-1;
            // A player who is not active goes ahead of any active player, or ahead of a closer
            // one.
            for (int i = 1; i < playerCount; i++) {
              int other = order[i];
              if (active[other]) { insertPos = i-1; break; }
              if (distToCup>Geometry.distance(positions[other][0], positions[other][1], target.x, target.y)) {
                insertPos = i-1;
                break;
              }
            }
          }
          for (int i = 1; i <= insertPos; i++) order[i-1] = order[i];
          order[insertPos] = (byte)currentPlayer;
  }

  private void sortOrder() {
        // Orders the players by their score on the current hole
        int idx;
        for (int i = 0; i < playerCount; i++) {
          for (int j = i+1; j < playerCount; j++) {
            // difficulty is used as the 1-based current hole, so player p's entry is p*18 +
            // difficulty - 1.
            idx=order[i]*18 + difficulty - 1;
            int scoreI = scores[idx];
            idx=order[j]*18 + difficulty - 1;
            int scoreJ = scores[idx];
            // Exchange sort, lowest score on this hole first.
            if (scoreI > scoreJ) {
              int tmp = order[i];
              order[i] = order[j];
              order[j] = (byte)tmp;
            }
          }
        }
  }

  /**
   * For example, 5 against 4 gives flag 1, so the first slot becomes -1 and the second +1. A tie
   * gives flag -1, so the first slot gets +1. Match play later reads these slots as hole results.
   */
  private void swapBestPair() {
        // Replaces both scores on the current hole by -1/+1, the lower score getting +1.
        int idx1=0 + difficulty - 1;
        int idx2=18 + difficulty - 1;
        int firstScore2nd = scores[idx1];
        int secondScore2nd = scores[idx2];
        int firstVsSecond2nd = firstScore2nd - secondScore2nd;
        int betterFlag2nd = firstVsSecond2nd > 0 ? 1 : -1;
        idx1=0 + difficulty - 1;
        scores[idx1] = (byte)(-betterFlag2nd);
        idx1=18 + difficulty - 1;
        scores[idx1] = (byte)(betterFlag2nd);
  }

  private boolean evaluateOrder() {
        boolean result = true;
        int[] pairScores = {0, 0};
        dirty = false;
        int holeStart = 0;
        int holeEnd = 18;
        // Variant 0 covers holes 0..8, variant 1 covers holes 9..17, and any other variant covers
        // all 18.
        if (variant == 1) holeStart = 9;
        if (variant == 0) holeEnd = 9;

          switch (phase2) {
            case 1:
              // The last counted hole must be reached, and its score must be at or under that
              // hole's STEP_SIZES entry.
              result = difficulty > holeEnd && scores[holeEnd - 1] <= STEP_SIZES[holeEnd - 1];
              dirty = false;
              return result;

            case 3:
              dirty = false;
              return currentIndex == 0;

            case 5:   // stroke play
              if (!running) {
                for (int hole = holeStart; hole < holeEnd; hole++) {
                  for (int player = 0; player < playerCount; player++) {
                    pairScores[player] += scores[player * 18 + hole];
                  }
                }
                int bestScore = 1000;
                int winCount = 0;
                int[] winners = {0, 0};
                result = false;
                for (int player = 0; player < playerCount; player++) {
                  if (pairScores[player] < bestScore) { bestScore = pairScores[player]; }
                }
                for (int player = 0; player < playerCount; player++) {
                  if (pairScores[player] == bestScore) { winners[winCount] = player; winCount++; if (player == 0) result = true; }
                }

                // a tie involving the first player leads to a play-off between the tied players
                if (result && winCount > 1) {
                  dirty = true;
                  playerCount = winCount;
                  for (int player = 0; player < winCount; player++) { order[player] = (byte) winners[player]; }
                  return result;
                }
                dirty = false;
                return result;
              }
              // During play, only this hole counts. Equal scores set dirty.
              result = scores[0 + difficulty - 1] <= scores[18 + difficulty - 1];
              if (scores[0 + difficulty - 1] == scores[18 + difficulty - 1]) {
                dirty = true;
              }
              return result;

            case 6:   // match play
              if (!running) {
                for (int hole = holeStart; hole < holeEnd; hole++) {
                  // Per-hole values here are the -1/+1 results, so a higher value counts as a hole
                  // won by that side. pairScores[0] is the first player's tally.
                  if (scores[0 + hole] > scores[18 + hole]) { pairScores[0]++; } else if (scores[0 + hole] < scores[18 + hole]) { pairScores[1]++; }
                }

                if (pairScores[0] > pairScores[1]) { return true; }
                if (pairScores[0] < pairScores[1]) { return false; }
                // A level match also sets dirty and restores two players.
                result = true;
                dirty = true;
                playerCount = 2;
                return result;
              }
              // Zero, the untouched value, sets dirty.
              result = scores[0 + difficulty - 1] >= 0;
              if (scores[0 + difficulty - 1] == 0) {
                dirty = true;
              }
              return result;

            default:
              return result;
          }
  }

   private boolean isRoundDecided() {
        boolean decided = false;
        int startHole;
        int lastHole;
        int minPlayed;
        if (variant == 0)
         {
           startHole = 1;
           lastHole = 9;
           minPlayed = 5;
         } else if (variant == 1)
           {
             startHole = 10;
             lastHole = 18;
             minPlayed = 5;
           }
          else {
             startHole = 1;
             lastHole = 18;
             minPlayed = 10;
          }

        // The last hole always decides. Before minPlayed holes are played, nothing is decided
        // early.
        if (difficulty == lastHole) { decided = true; }
        else if (difficulty - startHole + 1 < minPlayed) { decided = false; }
        else {
          int fakestart = 0;
          int diffHole = 0;
          int holesLeft = lastHole - startHole + 1 - (difficulty - startHole + 1);
          for (int hole = startHole; hole <= difficulty; hole++) {
            if (scores[0 + hole - 1] > scores[18 + hole - 1]) {
              fakestart++;
            }
            else if (scores[0 + hole - 1] < scores[18 + hole - 1]) {
              diffHole++;
            }
          }
          // still open while the remaining holes can make up either lead
          if (fakestart <= diffHole + holesLeft && diffHole <= holesLeft + fakestart) {
            return decided;
          }
          decided = true;
        }
        return decided;
  }

  private boolean awardLockedRanks() {
        boolean allSettled;
        // The first player below 874 sets winnerIdx. Among players tied at the lowest count, a
        // finished one replaces an unfinished one.
        int winnerScore = 874;
        int winnerIdx = -1;
        if(phase2==6)
        {
          for (int pi = 0; pi < playerCount; pi++) {
            if (counts[pi] < winnerScore) {
              winnerScore = counts[pi];
            } else if (counts[pi] != winnerScore || done[winnerIdx] || !done[pi]) {
              continue;
            }
            winnerIdx = pi;
          }
          if (winnerIdx == -1) { return false; }
          if (!done[winnerIdx]) { return false; }
          allSettled = true;
          // The hole is settled only when no unfinished player could still come in under the
          // winner's count. A player tied with it does not block settling.
          for (int pi = 0; pi < playerCount; pi++) {
              if (!done[pi] && counts[pi] < winnerScore) {
                allSettled = false;
                break;
              }
            }
          if (allSettled) {
            for (int pi = 0; pi < playerCount; pi++) {
                if (!done[pi]) {
                  done[pi] = true;
                  active[pi] = true;
                  // Unfinished non-winners are charged two extra strokes. For example, a winner
                  // done in 4 leaves an unfinished player on 4 recorded as 6.
                  if (pi != winnerIdx) { counts[pi] = counts[pi] + 2; }
                  scores[pi*18+difficulty-1] = (byte)counts[pi];
                }
            }
          }
          return allSettled;
        }
        return false;
  }

  public final void drawLineStrip(Graphics gfx, int startX, int midY, int width) {
        gfx.setClip(startX, midY, BAR_LEFT, 17);
        // Transform 0 draws the left cap as stored. Anchor 20 is TOP|LEFT. The clip keeps the draw
        // to the 5x17 cap area.
        gfx.drawRegion(hud.sprites, 97, 3, BAR_LEFT, 17, 0, startX, midY, 20);
        gfx.setClip(0, 0, 240, 320);

        for (int y = 0; y < 12; y++) {
          gfx.setColor(BAR_COLORS[y]);
          gfx.drawLine(startX + BAR_LEFT, midY + y, startX + (width - BAR_LEFT), midY + y);
        }
        // Rows 12..16 take BAR_COLORS[17..21], so this 17-row strip keeps the top and bottom of
        // the 22-step gradient and skips entries 12..16.
        for (int y = 12; y < 17; y++) {
          gfx.setColor(BAR_COLORS[y + 5]);
          gfx.drawLine(startX + BAR_LEFT, midY + y, startX + (width - BAR_LEFT), midY + y);
        }

        gfx.setClip(startX + width - BAR_LEFT, midY, BAR_LEFT, 17);
        // Transform 2 mirrors the same cap for the right end.
        gfx.drawRegion(hud.sprites, 97, 3, BAR_LEFT, 17, 2, startX + width - BAR_LEFT, midY, 20);
        gfx.setClip(0, 0, 240, 320);
    }

  private static void drawTextureQuad(Graphics img, int startX, int midY, int w, int h, int rw, int rh, int color) {
        img.setColor(0x25623D);   // top section
        img.fillRect(0, 0, 240, 21);
        img.setColor(0x235C3A);
        img.fillRect(0, 21, 240, 21);
        img.setColor(0x215736);
        img.fillRect(0, 42, 240, 16);
        img.setColor(0x1F5233);
        img.fillRect(0, 58, 240, 15);
        img.setColor(0x1D4E31);
        img.fillRect(0, 73, 240, 14);
        img.setColor(0x1C4A2E);
        img.fillRect(0, 87, 240, 13);

        img.setColor(0x19432A);   // middle section
        img.fillRect(0, 100, 240, 35);
        img.setColor(0x163A24);
        img.fillRect(0, 135, 240, 20);
        img.setColor(0x143521);
        img.fillRect(0, 155, 240, 27);
        img.setColor(0x112D1C);
        img.fillRect(0, 182, 240, 26);
        img.setColor(0x0F2A19);
        img.fillRect(0, 208, 240, 26);

        img.setColor(0x0D2817);
        img.fillRect(0, 234, 240, 25);
        img.setColor(0x0A2515);
        img.fillRect(0, 259, 240, 27);
        img.setColor(0x092312);
        img.fillRect(0, 286, 240, 26);
        img.setColor(0x07200F);
        img.fillRect(0, 311, 240, 25);

        // checkerboard of rw x rh cells over the gradient
        int cols = (w + rw - 1) / rw;
        // For example, 240x320 in 16x16 cells gives 15 columns and 20 rows.
        int rows = (h + rh - 1) / rh;
        img.setColor(color);
        int x = startX, y = midY;
        for (int row = 0; row < rows; row++) {
          for (int col = 0; col < cols; col++) {
            img.fillRect(x, y, rw, rh);
            // Cells sit two widths apart. Each odd row starts one cell over, which alternates the
            // pattern.
            x += rw + rw;
          }
          // After an even row, the next row is offset by rw.
          x = startX + ((row & 1) == 0 ? rw : 0);
          y += rh;
        }
    }

    public final void drawTitlePanel(String labels, Graphics g) {

    drawTextureQuad(g, 0, 0, 240, 320, 16, 16, 0x000000);
    // Left cap
    g.setClip(3, 7, 6, 20);
    g.drawRegion(hud.sprites, 102, 0, 6, 20, 2, 3, 7, 20);
    g.setClip(0, 0, 240, 320);

    // Gradient bar
    for (int y=0; y<22; y++) {
        g.setColor(BAR_COLORS[y]);
        g.drawLine(9, 6 + y, 231, 6 + y);
    }

    // Right cap
    g.setClip(231, 7, 6, 20);
    // The whole sheet is drawn at x 129, so its region at x 102 lands on x 231 inside the clip.
    // The left cap uses the same sprite area.
    g.drawImage(hud.sprites,129,7,0);

    g.setColor(0xFFFFFF);
    menu.drawText(labels, 120, 12, 0, g, 2);
  }

}
