import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The ball on the course. It takes the shot that ShotController fires with the power, club and
// curve of ShotMeter and the wind of ScrollingBackground, flies it over the map (screen 203),
// rolls it in the landing view (205) or on the green (208), and leaves in state the result that
// GameState acts on. Positions are course coordinates in half-yards.
//
// state: -1 at rest, waiting for the shot; 1 leaving the club (201); 2 shot away (201), or at
// rest after a roll on the green (208); 3 in the air (203); 4 down, to roll (205); 5 rolling
// (205); 6 splashing (205); 7 rolling on the green (208, subState 0 on its first frame); 8 out of
// bounds, back to lastPos; 9 in the cup; 11 stopped where it fell (bunker, trees); 12 in the
// water, dropped (findLandingPoint); 13 onto the green; 0 at rest after the shot.
public final class Archer {
    private GameState game;

    public Image icon; // png.o chunk 10: minimap marker sheet, the ball at (47,36,7,7)

    public int posX, posY;

    public int[] lastPos = new int[2]; // where the shot was played from

    public int[] target = new int[2]; // where the shot is planned to stop

    public int state = -1;

    public int subState;

    public boolean landed; // the flight is over

    public boolean skipFlight; // short shot that needs no flight view: the ball goes straight to target

    public int carryYards; // carry of the shot in yards, 0 when the ball did not fly

    public short[][] path = new short[1024][2]; // line of the roll, or lastPos to posX,posY

    public short pathLength;

    public int rollPercent = 100; // share in percent of the way to target that startCharge rolls

    public int screenY = 288; // screen row of the ball in the 3-D views (201, 205, 206, 208)

    public int stateFrames; // frames spent in the current state

    public int launchX = 120; // screen column where the ball leaves the club (201)

    public int slopeRead; // the computer's read of the green's slope for its putt: -1, 0 or 1

    // The computer's quick stroke (GameState.simulateShot): a flight leg and a roll leg, drawn on the
    // map (204) while wanderLeft frames remain.
    public int wanderLeft;

    public int wanderLegs;

    public int[][] wanderPoints = new int[2][2];

    public int[] wanderEnd = new int[2];

    private int landX, landY; // where the flight comes down

    private int flightFrames; // length of the flight in frames

    private int apex; // height of the flight

    private int curve; // hook (+) or slice (-) in degrees

    private int rollIndex, rollEnd; // progress along path

    private int camX, camY, fwdX, fwdY; // view from behind the ball, direction scaled by 10000

    private int screenX; // screen column from project

    private static final int WANDER_FRAMES = 20;

    Archer(GameState game) {
        this.game = game;
    }

    /**
     * Every id but 10 is ignored, and a failing decode leaves icon as it was.
     */
    public void loadImage(byte[] data, int id) {
        try {
            if (id == 10)
                icon = Image.createImage(data, 0, data.length);
        } catch (Exception ignore) {
        }
    }

    // New hole or resumed round: the ball goes to the course's ball spot, which Field.reset() has
    // put on the tee for the level.
    public void reset() {
        resetState();
        // lastPos and target start on the ball, so a drop or a view from them has a point.
        lastPos[0] = target[0] = posX;
        lastPos[1] = target[1] = posY;
    }

    // New stroke: the ball of the player to play, as Field.resetForTurn() left it in the course.
    public void resetState() {
        posX = game.course.ballX;
        posY = game.course.ballY;
        state = -1;
        subState = 0;
        landed = false;
        skipFlight = false;
        carryYards = 0;
        stateFrames = 0;
        slopeRead = 0;
        wanderLeft = 0;
        launchX = 120;
        rollPercent = 100;
        screenY = 288;
    }

    // Called every frame by the play screens; moves the ball on and draws it.
    public void update(Graphics g) {
        // The quick stroke on 204 bypasses the state machine.
        int screen = game.nextScreen;
        if (screen == 204) {
            travel(g);
            return;
        }
        switch (state) {
            case -1:
                // At rest the ball waits for the fire flag: a putt on 208, a full shot on 201, and
                // it is only drawn on 202.
                if (game.shotController.fired && screen == 208)
                    putt();
                else if (game.shotController.fired && screen == 201)
                    launch();
                else if (screen == 202)
                    drawOverhead(g, posX, posY, 0);
                break;
            case 1:
                // leaving the club towards the horizon, bending with the curve
                stateFrames++;
                int height = 2 + carryYards / 15;
                if (height > 10)
                    height = 10;
                // The rise would peak at frame 10, 10 * height px above row 280, which is where
                // the state changes. From 120 yards up, height caps at 10 and the ball reaches row
                // 180.
                screenY = 280 - stateFrames * (20 - stateFrames) * height / 10;
                // The ball drifts curve * f^2 / 20, so curve 10 gives 50 px by frame 10. Its
                // radius drops from 2 to 0 by frame 8.
                drawBall(g, launchX - curve * stateFrames * stateFrames / 20, screenY, 2 - stateFrames / 4, 0);
                if (stateFrames >= 10)
                    state = 2;
                break;
            case 2:
                // State 2 is also the rest after a green roll or the cup; only screen 203 starts a
                // flight from it.
                if (screen != 203)
                    break;
                stateFrames = 0;
                state = 3;
                // falls through: the flight starts this frame
            case 3:
                fly(g);
                break;
            case 4:
                if (screen != 205)
                    break;
                // comes down in front of the view, then splashes or rolls
                if (stateFrames == 0)
                    setView(posX, posY);
                stateFrames++;
                project(posX, posY);
                // The ball drops from 50 px above its shadow to 0 over 6 frames.
                drawBall(g, screenX, screenY, 2, (6 - stateFrames) * 10);
                if (stateFrames >= 6) {
                    stateFrames = 0;
                    if (game.course.terrainAt(posX, posY) == 7) {
                        state = 6;
                    } else {
                        startRoll(target[0], target[1]);
                        state = 5;
                    }
                }
                break;
            case 5:
                roll(false);
                // Out of bounds has put the ball back at lastPos, so it is not drawn there.
                if (state != 8) {
                    project(posX, posY);
                    drawBall(g, screenX, screenY, screenY > 270 ? 2 : 1, 0);
                }
                break;
            case 6:
                stateFrames++;
                project(posX, posY);
                g.setClip(0, 0, 240, 320);
                g.setColor(0xC8E6FF);
                // The ring widens a pixel a frame, squashed to a third of its width. The spray
                // shrinks from 11 px, and the drop comes on frame 13.
                g.drawArc(screenX - stateFrames, screenY - stateFrames / 3, stateFrames * 2, stateFrames * 2 / 3 + 1, 0, 360);
                if (stateFrames < 12)
                    g.drawLine(screenX, screenY - 1, screenX, screenY - 1 - (12 - stateFrames));
                if (stateFrames > 12) {
                    findLandingPoint();
                    state = 12;
                }
                break;
            case 7:
                // The first frame only shows the ball at its start, before it moves.
                if (subState == 0)
                    subState = 1;
                else
                    roll(true);
                // roll may have stopped, holed or sent the ball away.
                if (state == 7) {
                    project(posX, posY);
                    drawBall(g, screenX, screenY, screenY > 250 ? 2 : 1, 0);
                }
                break;
            case 9:
                // a moment in the cup before the hole is scored
                if (++stateFrames > 20)
                    state = 2;
                break;
            case 11:
                drawOverhead(g, posX, posY, 0);
                break;
            default:
                break;
        }
    }

    // Screen 206 draws the ball when it did not fly (carryYards 0), in the view from lastPos.
    public void render(Graphics g) {
        setView(game.course.ballX, game.course.ballY);
        project(posX, posY);
        drawBall(g, screenX, screenY, 2, 0);
    }

    // Starts the ball rolling in the green view: rollPercent percent of the way to target.
    public void startCharge() {
        setView(game.course.ballX, game.course.ballY);
        // rollPercent is a share of the way: a target 100 away at 60% stops 60 along, with the
        // division truncating.
        startRoll(posX + (target[0] - posX) * rollPercent / 100, posY + (target[1] - posY) * rollPercent / 100);
        state = 7;
        subState = 0;
        stateFrames = 0;
    }

    // Water: the ball is dropped at the last dry point of path (lastPos to the ball), a few steps
    // back from the edge; with none, at lastPos.
    public void findLandingPoint() {
        // path is reused only if it is filled and ends at the ball; otherwise it is rebuilt from
        // lastPos.
        if (pathLength <= 0 || pathLength > path.length
                || path[pathLength - 1][0] != posX || path[pathLength - 1][1] != posY) {
            path = Geometry.bresenhamLine(lastPos[0], lastPos[1], posX, posY, path);
            pathLength = (short) Geometry.pointCount;
        }
        int i = pathLength - 1;
        while (i >= 0 && !dry(path[i][0], path[i][1]))
            i--;
        // Then up to 4 more points back while they stay dry, away from the water's edge.
        for (int n = 0; n < 4 && i > 0 && dry(path[i - 1][0], path[i - 1][1]); n++)
            i--;
        if (i < 0) {
            posX = lastPos[0];
            posY = lastPos[1];
        } else {
            posX = path[i][0];
            posY = path[i][1];
        }
        // target follows, so the next stroke starts from the drop.
        target[0] = posX;
        target[1] = posY;
    }

    // The computer's quick stroke from (x,y) at the pin: a shot of up to its longest club with a
    // tenth of error, or from the green a putt that stops beside the cup (simulateShot rolls the
    // dice for holing it). State 9 when it ends in the cup.
    public void buildWander(int x, int y) {
        Field board = game.course;
        int d = Geometry.distance(x, y, board.goalX, board.goalY);
        int endX = board.goalX;
        int endY = board.goalY;
        wanderLegs = 1;
        if (d > 0 && board.terrainAt(x, y) == 5) {
            // Each axis misses by up to d/8 + 1: from 40 away, by up to 6.
            int miss = d / 8 + 1;
            endX += Math.abs(game.random.nextInt()) % (2 * miss + 1) - miss;
            endY += Math.abs(game.random.nextInt()) % (2 * miss + 1) - miss;
            if (endX == board.goalX && endY == board.goalY)
                endX++;
        } else if (d > 0) {
            int reach = ShotMeter.clubDistances[(5 - game.activeAttributes[0]) * 15] * 2;
            int len = d < reach ? d : reach;
            // Err is a tenth of the length plus one: for 300 it is 31, giving a side offset of
            // -31..31 and a length of 270..300.
            int err = len / 10 + 1;
            int side = Math.abs(game.random.nextInt()) % (2 * err + 1) - err;
            len -= Math.abs(game.random.nextInt()) % err;
            // This is the unit vector to the pin scaled by 10000; side goes along its normal.
            int ux = (board.goalX - x) * 10000 / d;
            int uy = (board.goalY - y) * 10000 / d;
            endX = x + (len * ux - side * uy) / 10000;
            endY = y + (len * uy + side * ux) / 10000;
            // The flight leg ends four fifths of the way; the last fifth is the roll.
            wanderPoints[0][0] = x + (endX - x) * 4 / 5;
            wanderPoints[0][1] = y + (endY - y) * 4 / 5;
            wanderLegs = 2;
        }
        wanderPoints[wanderLegs - 1][0] = wanderEnd[0] = endX;
        wanderPoints[wanderLegs - 1][1] = wanderEnd[1] = endY;
        wanderLeft = WANDER_FRAMES;
        // This happens with d 0, or when a shot ends exactly on the pin.
        if (endX == board.goalX && endY == board.goalY)
            state = 9;
    }

    // The shot from the tee or the fairway (201). The strike length is where the ball should stop:
    // it carries the club's share of it, bent by the curve and moved by the wind, and rolls the
    // rest as the ground where it comes down allows.
    private void launch() {
        ShotMeter meter = game.shotMeter;
        Field board = game.course;
        int len = meter.getStrikeLength();
        int slot = meter.club;
        // Club 0 carries 75% of the strike, rising 1.5% a club (club 10 carries 90%); clubs 14 and
        // up only roll. A strike of 400 with club 4 carries 324.
        int carry = slot >= 14 ? 0 : len * (75 + slot * 3 / 2) / 100;
        curve = meter.getCurveOffset();
        // sin and cos are scaled by 10000 and y grows downward, so heading 0 moves toward -y.
        int heading = board.angle - curve;
        lastPos[0] = posX;
        lastPos[1] = posY;
        landX = posX + carry * Geometry.sin(heading) / 10000;
        landY = posY - carry * Geometry.cos(heading) / 10000;
        // wind: windDirection 1..8 blows east, north-east, north ... in 45 degree steps, windSpeed MPH
        int windDir = game.scenery.windDirection;
        if (windDir > 0) {
            // Drift is windSpeed * carry / 500, so 10 MPH over 324 gives 6. Direction 1 gives 90
            // degrees, toward +x; direction 3 gives 0, toward -y.
            int drift = game.scenery.windSpeed * carry / 500;
            landX += drift * Geometry.sin(90 - (windDir - 1) * 45) / 10000;
            landY -= drift * Geometry.cos(90 - (windDir - 1) * 45) / 10000;
        }
        int d = Geometry.distance(posX, posY, landX, landY);
        // The roll follows the line the ball really flew, wind included; with no carry it follows
        // the heading.
        int ux = d > 0 ? (landX - posX) * 10000 / d : Geometry.sin(heading);
        int uy = d > 0 ? (landY - posY) * 10000 / d : -Geometry.cos(heading);
        byte ground = board.terrainAt(landX, landY);
        // The rest of the strike rolls 35% on ground 3, 70% on 5, fully on 1, 2 and 8, and not at
        // all elsewhere. 76 left on ground 3 rolls 26.
        int roll = (len - carry) * (ground == 3 ? 35 : ground == 5 ? 70 : ground == 1 || ground == 2 || ground == 8 ? 100 : 0) / 100;
        target[0] = landX + roll * ux / 10000;
        target[1] = landY + roll * uy / 10000;
        carryYards = carry / 2;
        // Carry 324 with club 4 flies 37 frames with apex 77.
        flightFrames = 10 + carry / 12;
        apex = carry * (8 + slot) / 50;
        skipFlight = false;
        if (carryYards < 30 && (ground == 1 || ground == 3 || ground == 8)) {
            // a short shot that stays on the fairway or in the rough skips the flight view
            path = Geometry.bresenhamLine(landX, landY, target[0], target[1], path);
            pathLength = (short) Geometry.pointCount;
            skipFlight = true;
            // Any point of the roll line off ground 1, 3 or 8 brings the flight view back.
            for (int i = 0; i < pathLength; i++) {
                byte t = board.terrainAt(path[i][0], path[i][1]);
                if (t != 1 && t != 3 && t != 8)
                    skipFlight = false;
            }
        }
        meter.strokes++; // on the green ShotController counts the stroke
        state = 1;
        stateFrames = 0;
    }

    // The putt (208): its length from the meter, turned from the cup by the angle the mark the
    // player set beside it makes on the screen with the ball, and bent by the green's slope unless
    // the computer read it right (slopeRead).
    private void putt() {
        Field board = game.course;
        int len = game.shotMeter.getStrikeLength();
        int gx = board.goalX - posX;
        int gy = board.goalY - posY;
        int d = Geometry.distance(0, 0, gx, gy);
        if (d == 0) {
            // With the ball on the cup, the aim follows the hole's angle with a direction of
            // length 100.
            gx = Geometry.sin(board.angle) / 100;
            gy = -Geometry.cos(board.angle) / 100;
            d = 100;
        }
        // the line on the screen from the ball (120,289) to the mark
        int up = 289 - board.cupScreenY - board.targetOffsetY;
        // A floor of 8 keeps the aim ahead of the ball and markDist above 0.
        if (up < 8)
            up = 8;
        int side = board.targetOffsetX;
        int markDist = Geometry.distance(0, 0, up, side);
        int left = 0;
        int right = 0;
        for (int row = 1; row < 13; row++) {
            left += board.gridHeights[row][5];
            right += board.gridHeights[row][7];
        }
        // The height difference between grid columns 5 and 7 over rows 1..12, capped at a quarter
        // of len * markDist either way.
        int slope = (left - right) * len * markDist / 200;
        if (slope > len * markDist / 4)
            slope = len * markDist / 4;
        if (slope < -len * markDist / 4)
            slope = -len * markDist / 4;
        // The computer's read cancels the slope only when it has the slope's sign.
        if (ShotController.computerTurn && slopeRead != 0 && slopeRead * slope > 0)
            slope = 0;
        lastPos[0] = posX;
        lastPos[1] = posY;
        // along the cup's line by up, to its right by side and the slope, len in all
        target[0] = posX + divide((gx * up - gy * side) * len - gy * slope, d * markDist);
        target[1] = posY + divide((gy * up + gx * side) * len + gx * slope, d * markDist);
        carryYards = 0;
        skipFlight = false;
        rollPercent = 100;
        startCharge();
    }

    // One frame of the flight over the map (203); on the last frame the ball comes down.
    private void fly(Graphics g) {
        stateFrames++;
        int n = flightFrames;
        int dx = landX - lastPos[0];
        int dy = landY - lastPos[1];
        // the curve bows the flight to the side it started on
        long bow = (long) curve * 873 * stateFrames * (n - stateFrames);
        long scale = 100000L * n * n;
        posX = lastPos[0] + dx * stateFrames / n + (int) (-dy * bow / scale);
        posY = lastPos[1] + dy * stateFrames / n + (int) (dx * bow / scale);
        // The height peaks at apex/2 mid-flight and is drawn at most 60 px up.
        int lift = 2 * apex * stateFrames * (n - stateFrames) / (n * n);
        drawOverhead(g, posX, posY, lift > 60 ? 60 : lift);
        if (stateFrames < n)
            return;
        posX = landX;
        posY = landY;
        landed = true;
        stateFrames = 0;
        byte t = game.course.terrainAt(posX, posY);
        // Terrain 0 is out of bounds, 4 and 9 stop the ball, and 5 and 2 pass it to the green
        // view. Anything else rolls.
        if (t == 0)
            outOfBounds();
        else if (t == 4 || t == 9)
            state = 11;
        else if (t == 5 || t == 2)
            state = 13;
        else
            state = 4;
    }

    // One frame of the roll along path, slowing down to its end. On the green it can drop into
    // the cup; in the landing view reaching the green hands the roll to the green view (13).
    private void roll(boolean green) {
        Field board = game.course;
        // Each frame moves an eighth of what remains plus one point: 80 left moves 11, and the
        // last 8 points move one at a time.
        int step = (rollEnd - rollIndex) / 8 + 1;
        while (step-- > 0 && rollIndex < rollEnd) {
            rollIndex++;
            posX = path[rollIndex][0];
            posY = path[rollIndex][1];
            int cx = posX - board.goalX;
            int cy = posY - board.goalY;
            // The ball holes only within 2 units of the cup with at most 10 points left, so a fast
            // ball runs over it.
            if (green && cx * cx + cy * cy <= 4 && rollEnd - rollIndex <= 10) {
                posX = board.goalX;
                posY = board.goalY;
                state = 9;
                stateFrames = 0;
                return;
            }
            byte t = board.terrainAt(posX, posY);
            if (t == 0) {
                outOfBounds();
                return;
            }
            if (t == 7) {
                stateFrames = 0;
                // In water the green roll ends in state 12, while the landing view splashes first.
                state = green ? 12 : 6;
                return;
            }
            if (!green && (t == 5 || t == 2)) {
                state = 13;
                return;
            }
            if (t == 4 || t == 9)
                rollEnd = rollIndex;
            else if (t == 3 && rollEnd > rollIndex + 3)
                rollEnd = rollIndex + 3;
        }
        if (rollIndex >= rollEnd)
            state = green ? 2 : 0;
    }

    // The quick stroke on the map (204): through the air to the first wander point, then along
    // the ground; the ball then rests where simulateShot put the player.
    private void travel(Graphics g) {
        posX = game.positions[game.currentPlayer][0];
        posY = game.positions[game.currentPlayer][1];
        // Once the frames run out, the ball sits where simulateShot put the player.
        if (wanderLeft <= 0) {
            drawOverhead(g, posX, posY, 0);
            return;
        }
        wanderLeft--;
        int t = WANDER_FRAMES - wanderLeft;
        // With two legs the ball flies 14 frames to the first point, height t * (14 - t) / 2 up to
        // 24, then rolls for 6. One leg rolls from lastPos for all 20 frames. air is never 0 where
        // it divides.
        int air = wanderLegs > 1 ? 14 : 0;
        int[] from = lastPos;
        int[] to = wanderPoints[0];
        int lift = 0;
        if (t > air) {
            if (air > 0)
                from = wanderPoints[0];
            to = wanderPoints[wanderLegs - 1];
            t -= air;
            air = WANDER_FRAMES - air;
        } else {
            lift = t * (air - t) / 2;
        }
        drawOverhead(g, from[0] + (to[0] - from[0]) * t / air, from[1] + (to[1] - from[1]) * t / air, lift);
    }

    // a / b rounded to the nearest
    private static int divide(int a, int b) {
        // This rounds half away from zero for positive b: 7/2 gives 4 and -7/2 gives -4.
        return (a >= 0 ? a + b / 2 : a - b / 2) / b;
    }

    private void outOfBounds() {
        state = 8;
        posX = lastPos[0];
        posY = lastPos[1];
        carryYards = 0;
    }

    private void startRoll(int x, int y) {
        path = Geometry.bresenhamLine(posX, posY, x, y, path);
        pathLength = (short) Geometry.pointCount;
        rollIndex = 0;
        // A one-point path ends the roll at once.
        rollEnd = pathLength - 1;
    }

    private boolean dry(int x, int y) {
        byte t = game.course.terrainAt(x, y);
        return t == 1 || t == 3 || t == 4 || t == 5 || t == 8;
    }

    // The view the ball is drawn in: from (x,y) towards the cup on the green, along the aim
    // elsewhere.
    private void setView(int x, int y) {
        Field board = game.course;
        // Off the green view, or with the ball on the cup, the view follows the hole's angle.
        int d = game.nextScreen == 208 ? Geometry.distance(x, y, board.goalX, board.goalY) : 0;
        camX = x;
        camY = y;
        if (d > 0) {
            fwdX = (board.goalX - x) * 10000 / d;
            fwdY = (board.goalY - y) * 10000 / d;
        } else {
            fwdX = Geometry.sin(board.angle);
            fwdY = -Geometry.cos(board.angle);
        }
    }

    // Screen point of a course point in that view: screenX, and screenY for the row. The green view
    // (208) puts the distance ahead at the depth Field gives the cup; the others shrink the ground from
    // the bottom of the screen to the horizon at row 240.
    private void project(int x, int y) {
        int dx = x - camX;
        int dy = y - camY;
        int ahead = (dx * fwdX + dy * fwdY) / 10000;
        int across = (dy * fwdX - dx * fwdY) / 10000;
        // Points behind the view are drawn on its nearest row.
        if (ahead < 0)
            ahead = 0;
        if (game.nextScreen == 208) {
            int depth = Field.hudDepthFor(ahead);
            // Beyond the depths Field gives, the ball sits on row 160, where the sideways scale
            // falls to 0.
            screenY = depth < 0 ? 160 : 320 - depth;
            screenX = 120 + across * (screenY - 160) / 30;
        } else {
            // Row 288 at the ball, 246 at 35 ahead, nearing the horizon at 240. At the ball, 10
            // across is 40 px right.
            screenY = 240 + 240 / (ahead + 5);
            screenX = 120 + across * 20 / (ahead + 5);
        }
    }

    private void drawOverhead(Graphics g, int x, int y, int lift) {
        // The radius grows with height, to 4 px at 60, while the shadow stays on the ground point.
        drawBall(g, game.course.toScreenX(x), game.course.toScreenY(y), 1 + lift / 20, lift);
    }

    // White ball of radius r, lift pixels above its shadow.
    private static void drawBall(Graphics g, int x, int y, int r, int lift) {
        // The clip is reset to the full screen whatever the caller left.
        g.setClip(0, 0, 240, 320);
        if (lift > 0) {
            g.setColor(0x1E3214);
            g.fillArc(x - r, y - 1, 2 * r + 1, 3, 0, 360);
        }
        g.setColor(0xFFFFFF);
        g.fillArc(x - r, y - lift - r, 2 * r + 1, 2 * r + 1, 0, 360);
        g.setColor(0x505050);
        g.drawArc(x - r, y - lift - r, 2 * r + 1, 2 * r + 1, 0, 360);
    }
}
