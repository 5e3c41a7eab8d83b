import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shot power meter: picks a club from the ball-to-hole distance, runs the charge and release
 * gauge as a state machine driven by handleKey, and paints the bar.
 */
public final class ShotMeter
{
  private GameState game;
  public int strikeType;
  public static final byte[] clubKinds = { 0, 3, 3, 3, 1, 1, 1, 1, 1, 1, 1, 1, 2, 
    2, 4, 4 };
  /**
   * Four rows of 15 yard ranges, one row per value of activeAttributes[0]; index as
   * (5 - activeAttributes[0]) * 15 + (club - 1), so activeAttributes[0] must be 2..5 and club 1..15
   * to stay in bounds. With activeAttributes[0] = 5 and club 1 the range is 270.
   */
  public static final short[] clubDistances = { 270, 250, 220, 205, 195, 185, 170, 
    165, 155, 140, 130, 120, 100, 34, 10, 260, 240, 210, 195, 185, 175, 160, 155, 
    145, 135, 125, 115, 95, 34, 10, 250, 230, 200, 185, 175, 165, 155, 150, 140, 
    130, 120, 110, 90, 34, 10, 230, 210, 190, 170, 165, 155, 150, 140, 135, 120, 
    110, 105, 85, 34, 10 };
  public int club;
  public int clubKind;
  private int powerMode;
  public int timer = 0;
  public int shotPower;
  public int accuracy;
  public int currentPower;
  public boolean rising = false;
  public int strokes;
  public int yardsToHole;
  public int state;
  private int step = 4;
  public Image barImage;
  int neededPercent;
  boolean released;
  /**
   * Ascending cutoffs on the 0..80 marker scale; drawMarker counts how many are passed to raise
   * the marker, capped at index 6.
   */
  static byte[] thresholds = { 20, 40, 53, 61, 67, 70, 73 };

  public final void loadImage(byte[] data, int resourceId)
  {
    try
    {
      if (resourceId == 13)
      {
        this.barImage = Image.createImage(data, 0, 
          data.length);
      }
    }
    catch (Exception e)
    {
    }
  }

  ShotMeter(GameState game)
  {
    released = false;
    this.game = game;
    club = 1;
    clubKind = clubKinds[this.club];
    strokes = 0;
    // shotPower, accuracy and currentPower start at zero so paint draws an empty bar until
    // charging begins.
    shotPower = (accuracy = currentPower = 0);
    computeYardsToHole();
    state = 0;
  }

  public final int getStrikeLength()
  {
    // Length scales linearly with power: full power 80 gives 2 * range; with range 270 and power
    // 40 the result is 270.
    int length = (shotPower * 2 * clubDistances[(5 - game.activeAttributes[0]) * 15 + 
      (club - 1)] / 80);
    if ((powerMode == 1) && (!ShotController.computerTurn))
    {
      // Reduced mode keeps 30 percent, matching the range shown by paint and used by updateGauge.
      length = length * 3 / 10;
    }
    if (!ShotController.computerTurn)
    {
      length = length * game.course.liePercent / 100;
    }
    int strikeLength = length;
    switch (strikeType)
    {
    default: 
      break;
    case 3: 
      // Strike types 3 and 4 lose 10 and 20 percent; strikeTypeFor yields these for offsets beyond
      // 4 and beyond 8.
      strikeLength = length * 9 / 10;
      break;
    case 4: 
      strikeLength = length * 8 / 10;
    }
    System.out.println("StrikeLen=" + strikeLength);
    return strikeLength;
  }

  public final int getCurveOffset()
  {
    switch (strikeType)
    {
    case 1: 
    case 2: 
    default: 
      return 0;
    case 3: 
      // The sign of accuracy decides which side the curve goes.
      return accuracy > 0 ? 5 : -5;
    case 4: 
      return accuracy > 0 ? 10 : -10;
    }
  }

  public final void handleKey(int key)
  {
    if(ShotController.computerTurn) {
        return;
    }
    switch (state) {
    case 0: 
      // Key 5 starts a shot only when the game is idle: wipeOpening or a turn still in progress
      // (pendingDelta) blocks it, and while Field.overPower is set state 11 is shown until any key.
      if (key == 5) {
        if (game.wipeOpening) {
          return;
        }
        if (Field.overPower) {
          state = 11;
          return;
        }
        if (game.course.pendingDelta != 0) {
          return;
        }
        step = 4;
        // Charge speed per tick: a larger step fills the bar faster. Terrain 4 (bunker) is fastest
        // (4 or 5), terrain 3 medium (3 or 4), others slowest (2 or 3); activeAttributes[1] >= 5
        // lowers it by one. On screen 208 activeAttributes[3] (putting) is used instead.
        if (game.nextScreen != 208) {
          switch (game.course.terrainAt(game.course.ballX, game.course.ballY)) {
          case 3: 
            if (game.activeAttributes[1] >= 5) {
              step = 3;
            } else {
              step = 4;
            }
            break;
          case 4: 
            if (game.activeAttributes[1] >= 5) {
              step = 4;
            } else {
              step = 5;
            }
            break;
          default: 
            if (game.activeAttributes[1] >= 5) {
              step = 2;
            } else {
              step = 3;
            }
            break;
          }
          
        } else if (game.activeAttributes[3] >= 5) {
          step = 2;
        } else if (game.activeAttributes[3] <= 2) {
          step = 4;
        } else {
          step = 3;
        }
        state = 2;
        
        if (game.nextScreen != 208) {
          // The last club (13) switches to reduced mode when 30 percent of its range already covers
          // yardsToHole.
          if ((club == 13) && (clubDistances[(5 - game.activeAttributes[0]) * 15 + (club - 1)] * 3 / 10 > yardsToHole)) {
            powerMode = 1;
          } else {
            powerMode = 0;
          }
        }else if (Geometry.distance(game.course.ballX, game.course.ballY, 
          game.course.goalX, game.course.goalY) < 20) {
          powerMode = 1;
        } else {
          powerMode = 0;
        }
        updateGauge();
      }
      if (game.nextScreen != 208) {
          if (key == 9) {
            game.playSound(0);
            // Clubs wrap between 1 and 13; club 14 is only set by reset or selectClub.
            club = (club == 1 ? 13 : club - 1);
            clubKind = clubKinds[this.club];
            game.course.resetShot();
            game.course.resetAim();
            game.course.updateLie();
            return;
          }
          if (key == 8) {
            game.playSound(1);
            club = (club == 13 ? 1 : club + 1);
            clubKind = clubKinds[this.club];
            game.course.resetShot();
            game.course.resetAim();
            game.course.updateLie();
            return;
          }
      }
      break;
    case 2: 
      if ((game.tipsEnabled) && (game.tipIndex == -1) && (game.nextScreen != 208))
      {
        if (game.skillLevel <= 0) {
          if ((game.tipsSeen & 0x2) == 0) {
            game.tipIndex = 1;
            game.tipTimer = 0;
          }
        }else if (game.skillLevel <= 1) {
          if ((game.tipsSeen & 0x4) == 0) {
            game.tipIndex = 2;
            game.tipTimer = 0;
          }
        }else if ((game.tipsSeen & 0x8) == 0) {
          game.tipIndex = 3;
          game.tipTimer = 0;
        }
      }
      // At level 0 (skillLevel 0) the left/right keys set an aim offset clamped to -10..10, stored
      // in currentPower, accuracy and shotPower.
      if (game.skillLevel == 0) {
        if (game.heldAction == 3) {
          if (currentPower < 10) {
            currentPower += 1;
          }
        }else if ((game.heldAction == 4) && (currentPower > -10)) {
          currentPower -= 1;
        }
        // Charging in state 4 starts again from this value, so a negative offset is raised to 8 on
        // the first tick.
        accuracy = (shotPower = currentPower);
      }
      rising = true;
      if (key == 5) {
        state = 4;
      }
      if (key == 6) {
        game.playSound(7);
        shotPower = (currentPower = 0);
        game.pressedAction = 0;
        state = 0;
        game.showFlightArc = true;
      }
      if (key == 10) {
        powerMode = (powerMode == 0 ? 1 : 0);
        updateGauge();
      }
      break;
    case 4: 
      // Power is clamped to 80 once passed, then the meter drains in state 5.
      if (currentPower > 80) {
        state = 5;
        rising = false;
        currentPower = 80;
      }else{
        currentPower = (currentPower < 8 ? 8 : currentPower + step);
        shotPower = currentPower;
      }
      if (key == 5) {
        state = 5;
        released = true;
      }
      break;
    case 5: 
      // A full drain with no press returns to the ready state so the player can retry.
      if (currentPower <= 0) {
        currentPower = (shotPower = 0);
        state = 2;
        rising = true;
      } else if (!rising) {
        currentPower -= step;
        if (currentPower <= 0) {
          currentPower = 0;
        }
        shotPower = currentPower;
      }
      if ((key == 5) || (released)) {
        released = false;
        // A minimum power of 9 keeps a released shot from being too short.
        if (currentPower < 9) {
          currentPower = 9;
        }
        shotPower = currentPower;
        // Level 0 fires now with a curve from the aim offset; higher levels run a second accuracy
        // sweep in state 6.
        if (game.skillLevel == 0) {
          strikeType = strikeTypeFor(accuracy);
          state = 8;
        } else {
          accuracy = shotPower;
          timer = 10;
          state = 6;
        }
      }
      break;
    case 6: 
      timer -= 1;
      // The 10-tick timer ignores presses held over from the release.
      if ((timer <= 0) && (key == 5)) {
        accuracy = currentPower;
        strikeType = strikeTypeFor(accuracy);
        state = 8;
        timer = 10;
        break;
      }
      if (rising) {
        currentPower += step;
        if(currentPower >= 80)
          rising = false;
      }else{
        currentPower -= step;
      }
      accuracy = currentPower;
      // Running past -10 without a press forces the widest curve and fires.
      if (accuracy < -10) {
        state = 8;
        strikeType = 4;
      }
      break;
    case 11: 
      if (key != 0) {
        state = 0;
        game.showFlightArc = true;
      }
      break;
    default: 
     break;
    }
  }

  public final void reset()
  {
    Field.overPower = false;
    state = 0;
    game.showFlightArc = true;
    shotPower = (accuracy = currentPower = 0);
    strikeType = 0;
    computeYardsToHole();
    if (game.nextScreen == 208) {
      club = 14;
      clubKind = clubKinds[this.club];
      return;
    }
    // Club 14 is only for screen 208 or terrain 5; leaving it resets to club 1 before reselection.
    if(club == 14)
      club = 1;
    if (game.course.terrainType == 4) {
      club = 13;
    }else{
      selectClub(yardsToHole);
    }
    clubKind = clubKinds[this.club];
    game.course.updateLie();
  }

  private void computeYardsToHole()
  {
    // yardsToHole is half the distance, on the same scale as clubDistances.
    yardsToHole = Geometry.distance(game.course.ballX, game.course.ballY, 
      game.course.goalX, game.course.goalY) / 2;
  }

  // Maps an accuracy offset to a strike type by its magnitude, ignoring the sign: 0..1 gives 1,
  // 2..4 gives 2, 5..8 gives 3, larger gives 4.
  public static int strikeTypeFor(int offset)
  {
    return (offset <= 1 && offset >= -1) ? 1 : (offset <= 4 && offset >= -4) ? 2 : (offset <= 8 && offset >= -8) ? 3 : 4;
  }

  public final void selectClub(int distance)
  {
    club = 0;
    if (game.course.terrainAt(game.ball.posX, game.ball.posY) == 5) {
      club = 14;
      clubKind = clubKinds[this.club];
      return;
    }
    int i = 1;
    // Takes the shortest club whose range still reaches distance; the table falls along a row, so
    // the first shorter entry ends the search. With row 0 and distance 200, entry 4 (205) reaches
    // it and entry 5 (195) does not, so club 4.
    while (i < 15)
    {
      if (clubDistances[(5 - game.activeAttributes[0]) * 15 + (i - 1)] < distance) {
        club = (i > 1 ? i - 1 : 1);
        break;
      }
      i++;
    }
    // No entry shorter than distance means even the last club reaches, so club 13 is used.
    if (club == 0) {
      club = 13;
    }
    clubKind = clubKinds[this.club];
    game.course.updateLie();
  }

  public final void paint(Graphics g)
  {
    if ((state < 2) || (state == 11)) {
      return;
    }
    g.setClip(50, 301, 97, 4);
    g.drawImage(game.course.bufferImage, 0, 320 - game.course.panelHeight, 0);
    g.setClip(50, 283, 97, 20);
    g.drawImage(this.barImage, 50, 283, 0);
    // The bar fills right to left: clip width shotPower starts at 53 + 80 - shotPower.
    g.setClip(53 + (80 - shotPower), 288, shotPower, 10);
    drawHeatBar(53, 288, g);
    int needle = shotPower;
    if ((state == 6) || (state == 8)) {
      needle = accuracy;
    }
    if (needle > 80) {
      needle = 80;
    }
    g.setClip(50 + (80 - needle), 300, 7, 5);
    g.drawImage(this.barImage, 50 + (80 - needle) - 116, 298, 0);
    drawMarker(g, 50, 285, neededPercent);
    if ((accuracy <= 10) && ((state == 6) || (state == 8)) && (!rising))
    {
      // Green line shows deviation below 10, capped at 20 pixels, with a black tick at 133 marking
      // zero.
      int deviation = 10 - accuracy;
      if (deviation > 20) {
        deviation = 20;
      }
      g.setClip(0, 0, 240, 320);
      g.setColor(65280);
      g.drawLine(123, 296, 123 + deviation, 296);
      g.drawLine(123, 297, 123 + deviation, 297);
      g.setColor(0);
      g.drawLine(133, 296, 133, 298);
    }
    int range = clubDistances[(5 - game.activeAttributes[0]) * 15 + (club - 1)];
    if ((powerMode == 1) && (!ShotController.computerTurn)) {
      range = range * 3 / 10;
    }
    game.menu.drawTextAt(range + "Y", 50, 271, 0, g, 2);
    game.menu.drawTextAt("0", 129, 282, 0, g, 0);
  }

  private void drawMarker(Graphics g, int x, int y, int value)
  {
    if(game.skillLevel >= 2) {
        return;
    }
    if (game.course.liePercent > 0) {
      // Scales the gauge back by the lie's power percent (liePercent); 0 skips this to avoid
      // a divide by zero.
      value = value * 100 / game.course.liePercent;
    }
    if (value > 100) {
      value = 100;
    }
    // Maps 0..100 percent onto the 80-pixel bar.
    value = 80 * value / 100;

    int hotIndex = 0;
    while ((hotIndex < thresholds.length) && (thresholds[hotIndex] <= value)) {
      hotIndex += 1;
    }
    if (hotIndex == thresholds.length) {
      hotIndex -= 1;
    }

    // Each passed threshold lifts the marker one pixel and lengthens its stem.
    int drop = 10 - hotIndex;
    hotIndex = x + (80 - value + 1);
    int markerY = y + (drop - 6);
    
    g.setClip(hotIndex, markerY, 5, 7);
    g.drawImage(this.barImage, hotIndex - 121, markerY - 7, 0);
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    g.drawLine(hotIndex + 1, markerY + 6, hotIndex + 1, markerY + 6 + (13 - drop));
    g.drawLine(hotIndex + 3, markerY + 6, hotIndex + 3, markerY + 6 + (13 - drop));
    g.setColor(0, 0, 255);
    g.drawLine(hotIndex + 2, markerY + 6, hotIndex + 2, markerY + 6 + (13 - drop));
  }

  private void updateGauge()
  {
    int range = clubDistances[(5 - game.activeAttributes[0]) * 15 + (club - 1)];
    // Percent of the club's range needed; in reduced mode the range is 3/10, so *1000/3 gives the
    // same percent. Range 270 and yardsToHole 135 give 50 normal, 166 reduced.
    neededPercent = (powerMode == 0 ? yardsToHole * 100 / range : 
      yardsToHole * 1000 / range / 3);
  }

  /**
   * Draws the 80-pixel gradient as 17 steps that darken and thicken toward the left, matching the
   * right-to-left fill.
   */
  private static void drawHeatBar(int x, int y, Graphics g)
  {
    g.setColor(8126464);
    g.fillRect(x, y, 7, 10);
    g.setColor(10616832);
    g.fillRect(x + 7, y + 2, 3, 8);
    g.setColor(11993088);
    g.fillRect(x + 10, y + 3, 3, 7);
    g.setColor(13434880);
    g.fillRect(x + 13, y + 4, 6, 6);
    g.setColor(15205120);
    g.fillRect(x + 19, y + 5, 8, 5);
    g.setColor(15666688);
    g.fillRect(x + 27, y + 6, 4, 4);
    g.setColor(16128256);
    g.fillRect(x + 31, y + 6, 4, 4);
    g.setColor(16721152);
    g.fillRect(x + 35, y + 6, 5, 4);
    g.setColor(16730368);
    g.fillRect(x + 40, y + 7, 5, 3);
    g.setColor(16739584);
    g.fillRect(x + 45, y + 7, 5, 3);
    g.setColor(16748800);
    g.fillRect(x + 50, y + 7, 5, 3);
    g.setColor(16758528);
    g.fillRect(x + 55, y + 7, 5, 3);
    g.setColor(16762624);
    g.fillRect(x + 60, y + 8, 5, 2);
    g.setColor(16766720);
    g.fillRect(x + 65, y + 8, 5, 2);
    g.setColor(16770816);
    g.fillRect(x + 70, y + 8, 5, 2);
    g.setColor(16774912);
    g.fillRect(x + 75, y + 8, 5, 2);
  }
}
