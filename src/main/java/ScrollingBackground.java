/*
 * Draws a 240-pixel-wide horizon view that scrolls around a full circle, and keeps the wind for
 * the current hole. rebuild recomputes the scroll position from the course angle, updates the wind
 * and paints the tile image into a 432x24 buffer. Outside screens 208 and 209 it also samples
 * terrain on a ring around the ball and paints markers for it. renderFrame then moves the view one
 * 6-pixel step per request and draws tiles plus the buffer, wrapping it around. Both images must
 * be supplied through loadImage before rebuild or renderFrame draws them, and horizonY is static,
 * so it is shared by every instance.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingBackground
{
    private GameState gameState;

    /**
     * rebuild sets this to 160 on screens 208 and 209 and to 240 otherwise; groundHeight is then
     * derived as 320 minus it.
     */
    private static int horizonY = 240;

    private int groundHeight = 320 - horizonY;
    /**
     * Left edge of the view within the 432-pixel buffer, kept in 0..431; 6 pixels stand for one 5
     * degree cell, so 432 pixels cover 360 degrees.
     */
    private int scrollX;
    /**
     * renderFrame moves one step only for -1 or 1 and then sets this to 0, so the starting value
     * of 5 causes no movement.
     */
    public int scrollDir = 5; // -1 = left, 1 = right, 0 = stopped

    // wind direction: 1..8 blows east, north-east, north ... in 45 degree steps; 0 for no wind
    public int windDirection;
    // wind speed in MPH, up to 40 (41..80 with strongWind)
    public int windSpeed;
    public boolean strongWind = false;
    private Random random = new Random();

    private Image tileImage = null;
    private Image markerImage = null;
    private Image buffer = null;

    /**
     * Cells 1..72 each hold one 5 degree sector, and slots 0 and 73 are set separately by
     * buildMarkers. In markerTypes, -1 means nothing is drawn, 0..9 selects a piece of the marker
     * strip and 10 draws a flat line.
     */
    byte[] markerTypes = new byte[74];
    byte[] ringTerrain = new byte[74];

    // x of each marker type in the marker strip: type 0 is 6 wide, 1-2 are 12, 3-5 are 24 and 6-9 are 48
    private static char[] markerOffsets =
    {
        0, 6, 18, 30, 54, 78, 102, 150, 198, 246
    };

    public final void loadImage(byte[] imageData, int type)
    {
        try
        {
            // Any other type code is ignored and leaves both images as they were.
            if (type == 6)  // tile image
            {
                tileImage = Image.createImage(imageData, 0, imageData.length);
            }
            else if (type == 7) // marker image
            {
                markerImage = Image.createImage(imageData, 0, imageData.length);
            }
        }
        catch(Exception e)
        {
            // undecodable image data is ignored
        }
    }

    ScrollingBackground(GameState currentGameState)
    {
        gameState = currentGameState;

        // Adds 6 pixels per 5 degrees to 315; for example, angle 180 gives 315 + 216 = 531, which
        // wraps to 99. One subtraction is enough for angles 0..359, since the sum is at most 741.
        scrollX = 315 + ((gameState.course.angle / 5) * 6);
        if (scrollX >= 432)
        {
            scrollX -= 432;
        }

        // Only allocated here; rebuild paints its content.
        buffer = Image.createImage(432, 24);
    }

    public final void renderFrame(Graphics g)
    {
        // On screen 208 scrolling is frozen, and a pending scrollDir is kept rather than cleared.
        if (gameState.nextScreen != 208)
        {
            if(scrollDir == -1)
            {
                scrollX -= 6;

                if (scrollX < 0)
                {
                    scrollX += 432;
                }
            } else if (scrollDir == 1)
            {
                scrollX += 6;

                if (scrollX >= 432)
                {
                    scrollX -= 432;
                }
            }

            // Clearing the request means each -1 or 1 moves the view by exactly one step.
            scrollDir = 0;
        }

        drawBackground(g);
    }

    public final void rebuild(boolean newHole)
    {
        scrollX = 315 + ((gameState.course.angle / 5) * 6);
        if (scrollX >= 432)
        {
            scrollX -= 432;
        }

        updateWind(newHole);

        Graphics g = buffer.getGraphics();

        // Two copies placed 240 apart cover the 432-pixel width, and the -138 y offset selects a
        // 24-pixel band of the tile image.
        for(int i=0;i<2;i++)
        {
            g.drawImage(tileImage,i * 240, -138, Graphics.LEFT | Graphics.TOP);
        }

        // These screens get a higher horizon and no markers, and drawBackground does not draw the
        // buffer on them.
        if (gameState.nextScreen == 208 || gameState.nextScreen == 209)
        {
            horizonY = 160;
            groundHeight = 320 - horizonY;
        }
        else
        {
            horizonY = 240;
            groundHeight = 320 - horizonY;
            buildMarkers();
            drawMarkers(g);
        }
    }

    private void drawBackground(Graphics g)
    {
        // While the grid panel is shown, outside ball states 8 and 12, the ground is raised by the
        // panel height plus a 2-pixel gap.
        if(gameState.course.showGrid && (gameState.ball.state != 8 && gameState.ball.state != 12))
        {
            groundHeight = 320 - horizonY - gameState.course.panelHeight - 2;
        } else
        {
            groundHeight = 320 - horizonY;
        }

        if (gameState.nextScreen == 208 || gameState.nextScreen == 209)
        {
            drawTiles(g);
        }
        else
        {
            drawTiles(g);
            // y = 296 - groundHeight puts the bottom of the 24-pixel buffer exactly at 320 -
            // groundHeight, the horizon line.
            g.drawImage(buffer, -scrollX, 296 - groundHeight, Graphics.LEFT | Graphics.TOP);

            // If less than a screen width of buffer is left right of scrollX, a second copy fills
            // the gap; with scrollX 300 the first copy ends at x 132 and the second starts there.
            if ((432 - scrollX) < 240)
            {
                g.drawImage(buffer, 432 - scrollX, 296 - groundHeight, Graphics.LEFT | Graphics.TOP);
            }
        }

    }

    private void drawTiles(Graphics g)
    {
        g.setClip(0, 0, 240, 320);

        g.setColor(0x023AFE);
        g.fillRect(0, 0, 240, 100);

        // The 157-pixel tile band ends at the horizon; for example, groundHeight 80 gives topY 83.
        int topY = 320 - groundHeight - 157;

        for( int i=0; i<6; i++)
        {
            // Only tile positions from -240 to 240 are drawn, and the clip keeps each one inside
            // its 157-pixel band.
            int x = -scrollX + (i * 240);

            if (x >= -240 && x <= 240)
            {
                g.setClip(x , topY, 240, 157);
                g.drawImage(tileImage, x, topY + 3, Graphics.LEFT | Graphics.TOP);
            }
        }

        g.setClip(0, 0, 240, 320);
    }

    private void updateWind(boolean newHole)
    {
        if (newHole)
        {
            // Gives 0..8, where 0 means calm and therefore speed 0.
            windDirection = Math.abs(random.nextInt()) % 9;

            if(windDirection != 0)
            {
                windSpeed = ((Math.abs(random.nextInt()) % 40) + 1);
            }
            else
            {
                windSpeed = 0;
            }
        }
        else
        {
            // Gives 1..10, so the values 9 and 10 change the direction on about one call in five.
            int change = ((Math.abs(random.nextInt()) % 10) + 1);

            if(change > 8)
            {
                if(windDirection != 0)
                {
                    int dir;

                    if((Math.abs(random.nextInt()) % 2) == 0)
                    {
                        dir = 1;
                    } else
                    {
                        dir = -1;
                    }

                    // Moves to a neighbouring 45 degree direction.
                    windDirection += dir;
                }
                else
                {
                    windDirection = (Math.abs(random.nextInt()) % 8) + 1;
                }
            }

            if (windDirection != 0)
            {
                int dir;
                int inc;

                // Between holes the speed drifts by 1..5 in either direction.
                inc = (Math.abs(random.nextInt()) % 5) + 1;

                if((Math.abs(random.nextInt()) % 2) == 0)
                {
                    dir = 1;
                } else
                {
                    dir = -1;
                }

                inc = inc * dir;

                windSpeed += inc;

                // with strongWind the speed stays in 41..80
                int base = strongWind ? 40 : 0;

                // A speed at or below the base resets to base + 5; for example, normal wind at 3
                // that drops by 5 to -2 becomes 5.
                if (windSpeed <= base)
                {
                    windSpeed = base + 5;
                }

                if (windSpeed > base + 40)
                {
                    windSpeed = base + 40;
                }
            }
            else
            {
                windSpeed = 0;
            }
        }

        // Brings the speed into the current band; 30 becomes 70 when strong, and 45 becomes 5 when
        // not.
        if (strongWind && windSpeed <= 40)
        {
            windSpeed = windSpeed + 40;
        }
        
        if (!strongWind && windSpeed > 40)
        {
            windSpeed = windSpeed % 40;
        }
    }

    public final int getWindAngle()
    {
        // the wind direction as an angle, -1 for none

        if (windDirection == 0)
        {
            return -1;
        }
        else
        {
            // For example, direction 3 gives 90 and direction 8 gives 315.
            return (windDirection - 1) * 45;
        }
    }

    private void buildMarkers()
    {
        int angle;
        int degreesPerCell;

        angle = 0;
        degreesPerCell = 5;

        // Takes 72 samples at 5 degree steps; angle 0 points straight up, because offsetPoint
        // subtracts the cosine from y.
        for(int i=1;i<=72;i++,angle += degreesPerCell)
        {
            int[] point;
            int x;
            int y;

            // Samples at a radius of 79 pixels from the ball, clamped below so terrainAt only
            // receives coordinates inside the map.
            point = Geometry.offsetPoint(gameState.course.ballX, gameState.course.ballY, angle, 79);
            x = point[0];
            y = point[1];

            if (x < 0)
            {
                x = 0;
            }

            if (x >= gameState.course.mapWidth)
            {
                x = gameState.course.mapWidth - 1;
            }

            if (y < 0)
            {
                y = 0;
            }

            if (y >= gameState.course.mapHeight)
            {
                y = gameState.course.mapHeight - 1;
            }

            ringTerrain[i] = gameState.course.terrainAt(x, y);
            markerTypes[i] = -1;
        }

        // These copies wrap the ring so that cells 1 and 72 each have a neighbour.
        ringTerrain[0] = ringTerrain[72];
        ringTerrain[73] = ringTerrain[1];

        markerTypes[0] = -1;
        markerTypes[73] = -1;

        for(int i=1; i<= 72; )
        {
            int index;

            int terrain = ringTerrain[i];

            int runEnd;
            int landSpan;
            int nextWater;

            // Runs of terrain 7, together with short land gaps between them, become flat-line
            // cells.
            if (terrain == 7)
            {
                index = i;
                int start = i;

                // join runs of 7 that are separated by fewer than 8 other cells
                while(true)
                {
                    runEnd = index;

                    // Once index reaches 72 there is nothing left to join, so runEnd stays at 72.
                    if (index >= 72)
                    {
                        break;
                    }

                    // last index of the current run of 7
                    runEnd = findIndex(ringTerrain, index, 7, false);
                    if (runEnd == -1)
                    {
                        runEnd = 72;
                    }
                    else
                    {
                        runEnd--;
                    }

                    landSpan = 7;

                    nextWater = findIndex(ringTerrain, runEnd + 1, 7, true);
                    // For example, if a run ends at 10 and the next 7 is at 17, then 17 - 10 = 7 <
                    // 8, so the runs join and cells 11..16 are marked as well; a next 7 at 18
                    // stops the run.
                    if(nextWater != -1 && nextWater - runEnd < landSpan + 1)
                    {
                        index = nextWater;
                    }
                    else
                    {
                        break;
                    }
                }

                for(int j=start;j<=runEnd;j++)
                {
                    markerTypes[j] = 10;
                }

                i = runEnd + 1;

                continue;
            }

            // The land run goes from i up to the cell before the next 7, or to 72 if no 7 follows.
            runEnd = findIndex(ringTerrain, i, 7, true);
            if (runEnd == -1)
            {
                runEnd = 72;
            }
            else
            {
                runEnd--;
            }

            landSpan = runEnd - i + 1;

            // Land spans shorter than 8 cells are drawn as a flat line instead of pieces.
            if (landSpan < 8)
            {
                for(int j=i;j<=runEnd;j++)
                {
                    markerTypes[j] = 10;
                }
            }
            else
            {
                // When the whole ring is land there are no edges, so no edge pieces are placed.
                if(landSpan == 72)
                {
                    fillMarkers(i, runEnd);
                }
                else
                {
                    // Edge pieces 4 and 5 mark the two ends, and fillMarkers fills the cells
                    // between them; landSpan of at least 8 keeps i + 3 below runEnd - 3.
                    markerTypes[i] = 4;
                    markerTypes[runEnd - 2] = 5;

                    fillMarkers(i + 3, runEnd - 3);
                }
            }

            i = runEnd + 1;
        }
    }

    // find the first index from start (1 to 72) whose value equals value (valueFound)
    // or differs from it (!valueFound); -1 if there is none
    private static int findIndex(byte[] searchArray, int start, int value, boolean valueFound)
    {
        int index = start;

        // pre conditions
        if(searchArray.length != 74)
        {
            return -1;
        }

        // When runEnd is 72, a start of 73 lands here and gives -1, the same result as finding
        // nothing.
        if (start > 72 || start < 1)
        {
            return -1;
        }

        if (valueFound)
        {
            while(searchArray[index] != value)
            {
                index++;

                // The search stops at 72 and never reads the slot at 73.
                if(index > 72)
                {
                    return -1;
                }
            }
        }
        else
        {
            while(searchArray[index] == value)
            {
                index++;

                if(index > 72)
                {
                    return -1;
                }
            }
        }

        return index;
    }

    private void fillMarkers(int start, int end)
    {
        int remain;
        int index;
        int type;
        int lastType = -1;

        if (start > end)
        {
            return;
        }

        index = start;

        // Fills greedily, largest piece first; for example, 15 cells take an 8-cell piece, a
        // 4-cell type 3, a 2-cell type 1 or 2 and a 1-cell type 0.
        while(index <= end)
        {
            remain = end - index + 1;

            if (remain >= 8)
            {
                // Draws again until the result differs from the previous 8-cell piece, so two
                // neighbouring large pieces are never the same.
                do
                {
                    type = 1 + (Math.abs(random.nextInt()) % 4);
                }
                while(lastType == type);

                lastType = type;

                switch(type)
                {
                    case 1:
                        markerTypes[index] = 6;
                        break;
                    case 2:
                        markerTypes[index] = 7;
                        break;
                    case 3:
                        markerTypes[index] = 8;
                        break;
                    case 4:
                        markerTypes[index] = 9;
                        break;
                }

                index += 8;

                continue;
            }

            if (remain >= 4)
            {
                markerTypes[index] = 3;

                index += 4;
            }
            else if (remain >= 2)
            {
                type = 1 + (Math.abs(random.nextInt()) % 2);

                switch(type)
                {
                    case 1:
                        markerTypes[index] = 1;
                        break;
                    case 2:
                        markerTypes[index] = 2;
                        break;
                }

                index += 2;
            }
            else if (remain >= 1)
            {
                markerTypes[index] = 0;

                index += 1;
            }
        }
    }

    private void drawMarkers(Graphics g)
    {
        int cellX;
        int sourceX;
        int srcWidth = 0;

        for(int i=1;i<=72;i++)
        {
            // Skips cells marked -1, which include the cells covered by a wider piece that starts
            // earlier.
            if (markerTypes[i] < 0 || markerTypes[i] > 10)  // cell without a marker type
            {
                continue;
            }

            // 6 pixels per cell matches the 6-pixel scroll step.
            cellX = (i - 1) * 6;

            if (markerTypes[i] > 0)
            {
                if (markerTypes[i] <= 2)
                {
                    srcWidth = 12;
                }
                else if (markerTypes[i] <= 5)
                {
                    srcWidth = 24;
                }
                else if (markerTypes[i] <= 9)
                {
                    srcWidth = 48;
                }
                else if (markerTypes[i] <=10)
                {
                    srcWidth = 6;
                }
            }
            else
            {
                srcWidth = 6;
            }

            if (markerTypes[i] == 10)
            {
                g.setColor(0, 160, 214);

                // The line runs along the buffer's bottom row, 23, one cell wide.
                g.drawLine(cellX, 23, cellX + srcWidth, 23);
            }
            else
            {
                // Shifts the strip so the piece at markerOffsets[type] lands on cellX; type 3 in
                // cell 5 gives cellX 24 and offset 30, so the strip is drawn at -6.
                sourceX = cellX - markerOffsets[markerTypes[i]];

                // The clip limits the draw to this piece's width.
                g.setClip(cellX, 0, srcWidth, 24);
                g.drawImage(markerImage, sourceX, 0, Graphics.LEFT | Graphics.TOP);
            }
        }
    }
}
