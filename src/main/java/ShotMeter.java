import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shot power meter: picks a club slot from the ball-to-hole distance, runs the charge and release
 * gauge as a state machine driven by handleKey, and paints the bar.
 */
public final class ShotMeter
{
  private GameState game;
  public int strikeType;
  public static final byte[] stepTable = { 0, 3, 3, 3, 1, 1, 1, 1, 1, 1, 1, 1, 2, 
    2, 4, 4 };
  /**
   * Four rows of 15 yard ranges, one row per level; index as (5 - levels[0]) * 15 + (slot - 1), so
   * levels[0] must be 2..5 and slot 1..15 to stay in bounds. With levels[0] = 5 and slot 1 the
   * range is 270.
   */
  public static final short[] powerTable = { 270, 250, 220, 205, 195, 185, 170, 
    165, 155, 140, 130, 120, 100, 34, 10, 260, 240, 210, 195, 185, 175, 160, 155, 
    145, 135, 125, 115, 95, 34, 10, 250, 230, 200, 185, 175, 165, 155, 150, 140, 
    130, 120, 110, 90, 34, 10, 230, 210, 190, 170, 165, 155, 150, 140, 135, 120, 
    110, 105, 85, 34, 10 };
  public int slot;
  public int slotStep;
  private int powerMode;
  public int timer = 0;
  public int displayPower;
  public int targetPower;
  public int currentPower;
  public boolean rising = false;
  public int pendingOffset;
  public int baseValue;
  public int state;
  private int step = 4;
  public Image barImage;
  int gaugeValue;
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
    new Random();
    released = false;
    this.game = game;
    slot = 1;
    slotStep = stepTable[this.slot];
    pendingOffset = 0;
    // All three powers start at zero so paint draws an empty bar until charging begins.
    displayPower = (targetPower = currentPower = 0);
    computeBaseValue();
    state = 0;
  }

  public final int getStrikeLength()
  {
    // Length scales linearly with power: full power 80 gives 2 * range; with range 270 and power
    // 40 the result is 270.
    int j = (displayPower * 2 * powerTable[(5 - game.activeAttributes[0]) * 15 + 
      (slot - 1)] / 80);
    if ((powerMode == 1) && (!ShotController.inPlay))
    {
      // Reduced mode keeps 30 percent, matching the range shown by paint and used by updateGauge.
      j = j * 3 / 10;
    }
    if (!ShotController.inPlay)
    {
      j = j * game.course.liePercent / 100;
    }
    int i = j;
    switch (strikeType)
    {
    default: 
      break;
    case 3: 
      // Strike types 3 and 4 lose 10 and 20 percent; stepForPower yields these for offsets beyond
      // 4 and beyond 8.
      i = j * 9 / 10;
      break;
    case 4: 
      i = j * 8 / 10;
    }
    System.out.println("StrikeLen=" + i);
    return i;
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
      // The sign of targetPower decides which side the curve goes.
      return targetPower > 0 ? 5 : -5;
    case 4: 
      return targetPower > 0 ? 10 : -10;
    }
  }

  public final void handleKey(int key)
  {
    if(ShotController.inPlay) {
        return;
    }
    switch (state) {
    case 0: 
      // Key 5 starts a shot, but only when the game is idle and the field is not locked; a locked
      // field shows state 11 until any key.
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
        // Charge speed per tick: a larger step fills the bar faster. Terrain 4 is slowest (4 or
        // 5), terrain 3 medium, others fastest; levels[1] >= 5 lowers it by one. Hole 208 uses
        // levels[3] instead.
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
          // The last slot switches to reduced mode when 30 percent of its range already covers
          // baseValue.
          if ((slot == 13) && (powerTable[(5 - game.activeAttributes[0]) * 15 + (slot - 1)] * 3 / 10 > baseValue)) {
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
            // Slots wrap between 1 and 13; slot 14 is only set by reset or selectSlot.
            slot = (slot == 1 ? 13 : slot - 1);
            slotStep = stepTable[this.slot];
            game.course.resetShot();
            game.course.resetAim();
            game.course.updateLie();
            return;
          }
          if (key == 8) {
            game.playSound(1);
            slot = (slot == 13 ? 1 : slot + 1);
            slotStep = stepTable[this.slot];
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
      // In phase 0 the left/right keys set an aim offset clamped to -10..10, stored in all three
      // power fields.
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
        targetPower = (displayPower = currentPower);
      }
      rising = true;
      if (key == 5) {
        state = 4;
      }
      if (key == 6) {
        game.playSound(7);
        displayPower = (currentPower = 0);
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
        displayPower = currentPower;
      }
      if (key == 5) {
        state = 5;
        released = true;
      }
      break;
    case 5: 
      // A full drain with no press returns to the ready state so the player can retry.
      if (currentPower <= 0) {
        currentPower = (displayPower = 0);
        state = 2;
        rising = true;
      } else if (!rising) {
        currentPower -= step;
        if (currentPower <= 0) {
          currentPower = 0;
        }
        displayPower = currentPower;
      }
      if ((key == 5) || (released)) {
        released = false;
        // A minimum power of 9 keeps a released shot from being too short.
        if (currentPower < 9) {
          currentPower = 9;
        }
        displayPower = currentPower;
        // Phase 0 fires now with a curve from the aim offset; later phases run a second accuracy
        // sweep in state 6.
        if (game.skillLevel == 0) {
          strikeType = stepForPower(targetPower);
          state = 8;
        } else {
          targetPower = displayPower;
          timer = 10;
          state = 6;
        }
      }
      break;
    case 6: 
      timer -= 1;
      // The 10-tick timer ignores presses held over from the release.
      if ((timer <= 0) && (key == 5)) {
        targetPower = currentPower;
        strikeType = stepForPower(targetPower);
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
      targetPower = currentPower;
      // Running past -10 without a press forces the widest curve and fires.
      if (targetPower < -10) {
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
    displayPower = (targetPower = currentPower = 0);
    strikeType = 0;
    computeBaseValue();
    if (game.nextScreen == 208) {
      slot = 14;
      slotStep = stepTable[this.slot];
      return;
    }
    // Slot 14 is only for hole 208 or terrain 5; leaving it resets to slot 1 before reselection.
    if(slot == 14)
      slot = 1;
    if (game.course.terrainType == 4) {
      slot = 13;
    }else{
      selectSlot(baseValue);
    }
    slotStep = stepTable[this.slot];
    game.course.updateLie();
  }

  private void computeBaseValue()
  {
    int i = Geometry.distance(game.course.ballX, game.course.ballY, 
      game.course.goalX, game.course.goalY);
    // baseValue is half the distance, on the same scale as powerTable.
    baseValue = (i / 2);
  }

  // Maps a curve offset to a strike type by its magnitude
  public static int stepForPower(int power)
  {
    // Magnitude bands: 0..1 gives 1, 2..4 gives 2, 5..8 gives 3, larger gives 4; the sign is
    // ignored.
    return (power <= 1 && power >= -1) ? 1 : (power <= 4 && power >= -4) ? 2 : (power <= 8 && power >= -8) ? 3 : 4;
  }

  public final void selectSlot(int distance)
  {
    slot = 0;
    if (game.course.terrainAt(game.ball.posX, game.ball.posY) == 5) {
      slot = 14;
      slotStep = stepTable[this.slot];
      return;
    }
    int i = 1;
    // Takes the shortest slot whose range still reaches distance; the table falls along a row, so
    // the first shorter entry ends the search. With row 0 and distance 200, entry 4 (205) reaches
    // it and entry 5 (195) does not, so slot 4.
    while (i < 15)
    {
      if (powerTable[(5 - game.activeAttributes[0]) * 15 + (i - 1)] < distance) {
        slot = (i > 1 ? i - 1 : 1);
        break;
      }
      i++;
    }
    // No entry shorter than distance means even the last slot reaches, so slot 13 is used.
    if (slot == 0) {
      slot = 13;
    }
    slotStep = stepTable[this.slot];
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
    // The bar fills right to left: clip width displayPower starts at 53 + 80 - displayPower.
    g.setClip(53 + (80 - displayPower), 288, displayPower, 10);
    drawHeatBar(53, 288, g);
    int i = displayPower;
    if ((state == 6) || (state == 8)) {
      i = targetPower;
    }
    if (i > 80) {
      i = 80;
    }
    g.setClip(50 + (80 - i), 300, 7, 5);
    g.drawImage(this.barImage, 50 + (80 - i) - 116, 298, 0);
    drawMarker(g, 50, 285, gaugeValue);
    if ((targetPower <= 10) && ((state == 6) || (state == 8)) && (!rising))
    {
      // Green line shows deviation below 10, capped at 20 pixels, with a black tick at 133 marking
      // zero.
      int j = 10 - targetPower;
      if (j > 20) {
        j = 20;
      }
      g.setClip(0, 0, 240, 320);
      g.setColor(65280);
      g.drawLine(123, 296, 123 + j, 296);
      g.drawLine(123, 297, 123 + j, 297);
      g.setColor(0);
      g.drawLine(133, 296, 133, 298);
    }
    int k = powerTable[(5 - game.activeAttributes[0]) * 15 + (slot - 1)];
    if ((powerMode == 1) && (!ShotController.inPlay)) {
      k = k * 3 / 10;
    }
    game.menu.drawTextAt(k + "Y", 50, 271, 0, g, 2);
    game.menu.drawTextAt("0", 129, 282, 0, g, 0);
  }

  private void drawMarker(Graphics g, int x, int y, int value)
  {
    if(game.skillLevel >= 2) {
        return;
    }
    if (game.course.liePercent > 0) {
      // Scales the gauge back by the lie's power percent (frameDelay); 0 skips this to avoid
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
    int barHeight = 10 - hotIndex;
    hotIndex = x + (80 - value + 1);
    int yOffset = y + (barHeight - 6);
    
    g.setClip(hotIndex, yOffset, 5, 7);
    g.drawImage(this.barImage, hotIndex - 121, yOffset - 7, 0);
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    g.drawLine(hotIndex + 1, yOffset + 6, hotIndex + 1, yOffset + 6 + (13 - barHeight));
    g.drawLine(hotIndex + 3, yOffset + 6, hotIndex + 3, yOffset + 6 + (13 - barHeight));
    g.setColor(0, 0, 255);
    g.drawLine(hotIndex + 2, yOffset + 6, hotIndex + 2, yOffset + 6 + (13 - barHeight));
  }

  private void updateGauge()
  {
    int i = powerTable[(5 - game.activeAttributes[0]) * 15 + (slot - 1)];
    // Percent of the slot range needed; in reduced mode the range is 3/10, so *1000/3 gives the
    // same percent. Range 270 and baseValue 135 give 50 normal, 166 reduced.
    gaugeValue = (powerMode == 0 ? baseValue * 100 / i : 
      baseValue * 1000 / i / 3);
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
