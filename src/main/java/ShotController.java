import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class ShotController {
    private GameState game;
    public byte state = 1;
    public boolean fired = false;
    public boolean shotChosen = false;
    public int golferX = 120;
    public int golferY = 285;
    boolean golferAnimDone = false;

    boolean effectDone = false;
    public int golferAnim = 0;

    private int effectAnim = 0;

    private boolean bunkerSplash = false;

    private boolean active = false;

    private boolean goodShot = false;

    private boolean badShot = false;

    private int spin;

    public static boolean computerTurn = false;

    private int timer = 0;

    public byte cooldown = 0;

    private Random rng = new Random();

    ShotController(GameState gs) {
        this.game = gs;
    }

    public final void handleKey(int key, Graphics g) {
        // The first key press starts the effect sprite and sets active; a second press is handled
        // only after that sprite has finished.
        if (!active) {
            if (key == 1) {
                effectAnim = 2;
                game.playSound(10);
            } else {
                game.playSound(11);
                effectAnim = 0;
            }
            SpriteSet.sheets[1].setAnimation((short) effectAnim, false);
            effectDone = false;
            active = true;
        } else if (effectDone) {
            if (key == 0) {
                game.ball.state = 12;
                game.ball.findLandingPoint();
            } else {
                game.ball.state = 11;
            }
            effectAnim = -1;
            // The next press starts a new effect.
            active = false;
        }
        drawEffect(g);
    }

    private void drawEffect(Graphics g) {
        if (active) {
            effectDone = SpriteSet.sheets[1].drawAndAdvance(g, 120, game.ball.screenY);
        }
        g.setClip(0, 0, 240, 320);
    }

    public final void drawPreview(Graphics g, int x, int y) {
        golferX = x;
        golferY = y;
        game.shotMeter.clubKind = 3;
        if (state != 1 && state != 99) {
            if (state != 5) {
                timer = 0;
                state = 1;
            }
        }
        int action;
        // Picks 1, 4 or 5 with equal odds; only a pick of 1 sends state to 5 after the idle wait.
        switch (Math.abs(rng.nextInt()) % 3) {
            case 0:
                action = 1;
                break;
            case 1:
                action = 4;
                break;
            case 2:
                action = 5;
                break;
            default:
                action = 1;
                break;
        }
        if (SpriteSet.sheets[0].drawAndAdvance(g, golferX, golferY)) {
            switch (state) {
                case 1:
                    state = 99;
                    return;
                case 5:
                    state = 99;
                    golferAnim = golferAnimFor(game.shotMeter.clubKind, 2);
                    SpriteSet.sheets[0].setAnimation((short) golferAnim, false);
                    golferAnimDone = false;
                    return;
                case 99:
                    // While in state 99, each finished sprite loop counts toward 20 before a new
                    // animation is chosen.
                    if (timer < 20) {
                        timer++;
                        return;
                    }
                    timer = 0;
                    if (action == 1) {
                        state = 5;
                    }
                    golferAnim = golferAnimFor(game.shotMeter.clubKind, action);
                    SpriteSet.sheets[0].setAnimation((short) golferAnim, false);
                    golferAnimDone = false;
                    return;
                default:
                    return;
            }
        }
    }

    public final void updateState(int event, Graphics g) {
        if (cooldown > 0) {
            cooldown--;
        }
        if (!game.turnIntro && computerTurn) {
            // On the computer's turn, after 30 ticks in state 1, its shot is chosen and state moves
            // to 5.
            if (state == 1) {
                if (timer < 30) {
                    timer++;
                } else {
                    Field.overPower = false;
                    timer = 0;
                    chooseShot();
                    shotChosen = true;
                    state = 5;
                    golferAnim = golferAnimFor(game.shotMeter.clubKind, 1);
                    SpriteSet.sheets[0].setAnimation((short) golferAnim, false);
                    golferAnimDone = false;
                }
            }
        }
        spin = game.course.fading ? game.course.spin : 0;
        // Entering screen 206 sets state 8 once; goodShot wins over badShot, and the default
        // animation is action 5.
        if (game.nextScreen == 206 && state != 8) {
            state = 8;
            bunkerSplash = false;
            if (game.ball.state == 8 || game.ball.state == 12) {
                badShot = true;
            }
            if (game.course.terrainAt(game.ball.posX, game.ball.posY) == 4) {
                badShot = true;
            }
            if (game.shotMeter.strokes >= 12) {
                badShot = true;
            }
            if (!badShot && game.shotMeter.strikeType == 1 && (game.course.terrainAt(game.ball.posX, game.ball.posY) == 8 || game.course.terrainAt(game.ball.posX, game.ball.posY) == 5) && game.shotMeter.shotPower > 64) {
                goodShot = true;
            }
            // Reaching par for the hole turns off goodShot; currentHole is 1-based.
            if (game.shotMeter.strokes >= GameState.HOLE_PARS[game.currentHole - 1]) {
                goodShot = false;
            }
            if (goodShot) {
                golferAnim = golferAnimFor(game.shotMeter.clubKind, 4);
                SpriteSet.sheets[0].setAnimation((short) golferAnim, false);
                golferAnimDone = false;
            } else if (badShot) {
                golferAnim = golferAnimFor(game.shotMeter.clubKind, 6);
                SpriteSet.sheets[0].setAnimation((short) golferAnim, false);
                golferAnimDone = false;
            } else {
                golferAnim = golferAnimFor(game.shotMeter.clubKind, 5);
                SpriteSet.sheets[0].setAnimation((short) golferAnim, false);
                golferAnimDone = false;
            }
        }
        if (state == 4) {
            if (game.shotMeter.state == 0) {
                state = 1;
                golferAnim = golferAnimFor(game.shotMeter.clubKind, 0);
                SpriteSet.sheets[0].setAnimation((short) golferAnim, false);
                golferAnimDone = false;
            }
        }
        switch (event) {
            case 0:
                if (state == 4) {
                    if (game.shotMeter.state == 8) {
                        state = 5;
                        golferAnim = golferAnimFor(game.shotMeter.clubKind, 1);
                        SpriteSet.sheets[0].setAnimation((short) golferAnim, false);
                        golferAnimDone = false;
                    }
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                // Keys 1 to 4 move to state 9 only from state 1, outside screen 208, and not on the
                // computer's turn.
                if (!(game.nextScreen == 208 || state != 1 || computerTurn)) {
                    state = 9;
                }
                break;
            case 8:
                if (game.nextScreen != 208 && (state == 1 || state == 3)) {
                    state = 4;
                    golferAnim = golferAnimFor(game.shotMeter.clubKind, 0);
                    SpriteSet.sheets[0].setAnimation((short) golferAnim, false);
                    golferAnimDone = false;
                }
                break;
            case 9:
                if (game.nextScreen != 208 && (state == 1 || state == 3)) {
                    state = 4;
                    golferAnim = golferAnimFor(game.shotMeter.clubKind, 0);
                    SpriteSet.sheets[0].setAnimation((short) golferAnim, false);
                    golferAnimDone = false;
                }
                break;
            case 5:
                if (state == 1 || state == 9 || state == 3) {
                    state = 4;
                    golferAnim = golferAnimFor(game.shotMeter.clubKind, 0);
                    SpriteSet.sheets[0].setAnimation((short) golferAnim, false);
                    golferAnimDone = false;
                }
                break;
            default:
                break;
        }
        if (golferAnim != -1) {
            if (state != 3) {
                if (game.ball.state != 9 || !fired) {
                    drawGolfer(g);
                }
            }
            // golferAnimDone is set when the sprite finishes a loop, so state 5 moves to 6 and then
            // 7, one step per finished loop.
            if (golferAnimDone) {
                switch (state) {
                    case 5:
                        if (game.shotMeter.strikeType == 1 && game.shotMeter.clubKind != 4) {
                            game.playSound(13);
                        } else {
                            switch (game.shotMeter.clubKind) {
                                case 1:
                                case 2:
                                case 3:
                                    game.playSound(13);
                                    break;
                                case 4:
                                    if (game.ball.state != 9) {
                                        game.playSound(1);
                                        break;
                                    }
                                    break;
                            }
                        }
                        state = 6;
                        golferAnim = golferAnimFor(game.shotMeter.clubKind, 2);
                        golferAnimDone = false;
                        SpriteSet.sheets[0].setAnimation((short) golferAnim, false);
                        fired = true;
                        // On screen 208 each fired shot adds one to strokes.
                        if (game.nextScreen == 208) {
                            game.shotMeter.strokes++;
                        }
                        // Terrain 4 under the ball also starts the second sprite at effectAnim 1,
                        // the bunker splash, which drawGolfer overlays.
                        if (game.course.terrainAt(game.ball.posX, game.ball.posY) == 4) {
                            bunkerSplash = true;
                            effectAnim = 1;
                            SpriteSet.sheets[1].setAnimation((short) effectAnim, false);
                            effectDone = false;
                            return;
                        }
                        bunkerSplash = false;
                        return;
                    case 6:
                        state = 7;
                        golferAnim = golferAnimFor(game.shotMeter.clubKind, 3);
                        SpriteSet.sheets[0].setAnimation((short) golferAnim, false);
                        golferAnimDone = false;
                        return;
                    default:
                        return;
                }
            }
        }
    }

    // Maps a club kind (ShotMeter.clubKind) and an action 0..5 to a golfer animation: kind 3 uses
    // 0-5, kind 1 6-11, kind 2 12-17, kind 4 18-23; any other kind gives -1, which skips drawing.
    // Action 6 always gives 22, mirrored for every kind except 3.
    private static int golferAnimFor(int clubKind, int action) {
        switch (action) {
            case 6:
                SpriteSet.remapEnabled = clubKind != 3;
                return 22;
            default:
                switch (clubKind) {
                    case 1:
                        return 6 + action;
                    case 2:
                        return 12 + action;
                    case 3:
                        return 0 + action;
                    case 4:
                        return 18 + action;
                    default:
                        return -1;
                }
        }
    }

    public final void reset() {
        golferX = 120;
        golferY = 285;
        shotChosen = false;
        state = 1;
        golferAnim = golferAnimFor(game.shotMeter.clubKind, 0);
        SpriteSet.sheets[0].setAnimation((short) golferAnim, false);
        goodShot = false;
        badShot = false;
        fired = false;
        cooldown = 0;
    }

    private void drawGolfer(Graphics g) {
        // While cooldown is above zero the main sprite is not drawn, so golferAnimDone cannot
        // change.
        if (cooldown == 0) {
            golferAnimDone = SpriteSet.sheets[0].drawAndAdvance(g, golferX, golferY + spin);
        }
        if (bunkerSplash) {
            effectDone = SpriteSet.sheets[1].drawAndAdvance(g, golferX, golferY);
        }
        // The overlay stops once its animation finishes.
        if (effectDone) {
            bunkerSplash = false;
        }
    }

    public final void chooseShot() {
        int yardsToHole = game.shotMeter.yardsToHole;
        game.shotMeter.selectClub(yardsToHole);
        game.course.angle = Geometry.angleBetween(game.course.ballX, game.course.ballY, game.course.goalX, game.course.goalY);
        // Each value of activeAttributes[0] owns a block of 15 clubDistances entries; club is
        // 1-based, hence the minus one.
        short reach = ShotMeter.clubDistances[(5 - game.activeAttributes[0]) * 15 + game.shotMeter.club - 1];
        // When the player is not VIJAY the computer is VIJAY, skill 3, above every level.
        int skill = game.playingVijay ? game.skillLevel : 3;
        int spread;
        // Skill above 1 narrows the random spread to -1..1, otherwise it is -2..2.
        if (skill > 1) {
            spread = Math.abs(rng.nextInt()) % 3 - 1;
        } else {
            spread = Math.abs(rng.nextInt()) % 5 - 2;
        }
        if (game.nextScreen != 208) {
            // Distances below the club-11 table entry are scaled to the 80-point shotPower, e.g.
            // yardsToHole 30 with reach 60 gives 40 plus spread.
            if (yardsToHole < ShotMeter.clubDistances[(5 - game.activeAttributes[0]) * 15 + 11 - 1]) {
                game.shotMeter.shotPower = 80 * yardsToHole / reach + spread;
            } else {
                // Sweep the aim angle in 5 degree steps until the landing spot is playable,
                // moving to the next club after a full turn without success.
                int startAngle = game.course.angle;
                // A coin flip picks whether the sweep turns by -5 or +5 degrees; the same step is
                // used for the whole search.
                int step = Math.abs(rng.nextInt()) % 2 == 0 ? -5 : 5;
                boolean searchDone;
                do {
                    searchDone = true;
                    game.course.angle += step;
                    if (game.course.angle < 0) {
                        game.course.angle += 360;
                    } else if (game.course.angle >= 360) {
                        game.course.angle -= 360;
                    }
                    // Geometry.sin and cos appear scaled by 10000, so for reach 50 at 90 degrees
                    // landX moves by 50*2*10000/10000 = 100 pixels.
                    int landX = game.course.ballX + reach * 2 * Geometry.sin(game.course.angle) / 10000;
                    int landY = game.course.ballY - reach * 2 * Geometry.cos(game.course.angle) / 10000;
                    byte terrainType = game.course.terrainAt(landX, landY);
                    // A spot counts only if its terrain type is not 0, 7, 4, 9 or 3 and half its
                    // distance to the target plus 20 is within yardsToHole.
                    if (terrainType != 0 && terrainType != 7 && terrainType != 4 && terrainType != 9 && terrainType != 3
                            && Geometry.distance(landX, landY, game.course.goalX, game.course.goalY) / 2 + 20 <= yardsToHole) {
                        // The spot one step back must be one of the rejected terrain types, so the
                        // sweep stops right at the edge of a playable area.
                        int prevX = game.course.ballX + reach * 2 * Geometry.sin(game.course.angle - step) / 10000;
                        int prevY = game.course.ballY - reach * 2 * Geometry.cos(game.course.angle - step) / 10000;
                        byte prevTerrain = game.course.terrainAt(prevX, prevY);
                        if (prevTerrain == 0 || prevTerrain == 7 || prevTerrain == 4 || prevTerrain == 9 || prevTerrain == 3) {
                            searchDone = false;
                        }
                    } else {
                        searchDone = false;
                    }
                    // A full turn back to startAngle with no match tries the next club; club is
                    // capped at 11, which ends the search.
                    if (game.course.angle == startAngle && !searchDone) {
                        game.shotMeter.club++;
                        reach = ShotMeter.clubDistances[(5 - game.activeAttributes[0]) * 15 + game.shotMeter.club - 1];
                        if (game.shotMeter.club > 11) {
                            game.shotMeter.club = 11;
                            searchDone = true;
                        }
                    }
                } while (!searchDone);
                game.shotMeter.shotPower = 80;
            }
            int roll = Math.abs(rng.nextInt()) % 100 + 1;
            int hookChance;
            int wildChance;
            int sliceChance;
            if (skill == 1) {
                hookChance = 90;
                wildChance = 95;
                sliceChance = 85;
            } else if (skill == 2) {
                hookChance = 95;
                wildChance = 100;
                sliceChance = 90;
            } else if (skill == 0) {
                hookChance = 85;
                wildChance = 90;
                sliceChance = 75;
            } else {
                hookChance = 97;
                wildChance = 100;
                sliceChance = 95;
            }
            // A roll at or above wildChance is a wild shot, from hookChance up to it a hook, from
            // sliceChance up to hookChance a slice.
            if (roll >= hookChance && roll < wildChance) {
                int side = Math.abs(rng.nextInt()) % 2;
                game.shotMeter.accuracy = side == 0 ? 8 : -8;
            } else if (roll >= wildChance) {
                game.shotMeter.shotPower = Math.abs(rng.nextInt()) % 80 + 1;
                game.shotMeter.accuracy = Math.abs(rng.nextInt()) % 20 - 10;
            } else if (roll >= sliceChance) {
                int side = Math.abs(rng.nextInt()) % 2;
                game.shotMeter.accuracy = side == 0 ? 10 : -10;
            } else {
                game.shotMeter.accuracy = 0;
            }
        } else {
            int roll = Math.abs(rng.nextInt()) % 100 + 1;
            int nearLimit;
            int farLimit;
            if (skill == 1) {
                nearLimit = 30;
                farLimit = 60;
            } else if (skill == 2) {
                nearLimit = 20;
                farLimit = 50;
            } else if (skill == 0) {
                nearLimit = 50;
                farLimit = 80;
            } else {
                nearLimit = 20;
                farLimit = 40;
            }
            boolean misread = false;
            // Putts under yardsToHole 10 use the lower nearLimit; a roll above the chosen limit
            // sets misread.
            if (yardsToHole < 10 ? roll > nearLimit : roll > farLimit) {
                misread = true;
            }
            // Rescales yardsToHole to the 80-point shotPower, e.g. 17 becomes 17*80/34 = 40.
            game.shotMeter.shotPower = game.shotMeter.yardsToHole * 80 / 34;
            int slopeRead;
            if (!misread) {
                int flagRow = 0;
                // Finds the first grid row whose screen y (column 6) is at least the cup's screen y
                // (cupScreenY); no bound check is made here, so some row must satisfy it.
                while (game.course.cupScreenY > game.course.gridScreenY[flagRow][6]) {
                    flagRow++;
                }
                int leftSum = 0;
                int rightSum = 0;
                // Sums columns 5 and 7 from row 12 down to that row; the heavier side sets
                // slopeRead to 1 or -1, and a tie gives 0.
                for (int row = 12; row >= flagRow; row--) {
                    leftSum += game.course.gridHeights[row][5];
                    rightSum += game.course.gridHeights[row][7];
                }
                if (leftSum > rightSum) {
                    slopeRead = 1;
                } else if (leftSum < rightSum) {
                    slopeRead = -1;
                } else {
                    slopeRead = 0;
                }
            } else {
                slopeRead = 0;
            }
            game.ball.slopeRead = slopeRead;
        }
        // strikeType comes from the final accuracy, so it has to be computed after every branch
        // above.
        game.shotMeter.strikeType = ShotMeter.strikeTypeFor(game.shotMeter.accuracy);
    }
}
