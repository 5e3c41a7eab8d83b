import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingBackground
{
    private GameState gameState;

    private static int viewWidth = 240;

    private int viewOffsetY = 320 - viewWidth;
    private int scrollX;
    public int direction = 5;

    // -1 = left 1 = right 0 = stopped

    // track type, 0 for none
    public int trackType;
    // track offset, up to 40 (up to 80 when looping)
    public int trackOffset;
    public boolean looping = false;
    private Random random = new Random();

    private Image tileImage = null;
    private Image markerImage = null;
    private Image buffer = null;

    byte[] tileTypes = new byte[74];
    byte[] tileValues = new byte[74];

    // x of each marker type in the marker strip: type 0 is 6 wide, 1-2 are 12, 3-5 are 24 and 6-9 are 48
    private static char[] markerOffsets =
    {
        0, 6, 18, 30, 54, 78, 102, 150, 198, 246
    };

    public final void loadImage(byte[] imageData, int type)
    {
        try
        {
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

        scrollX = 315 + ((gameState.course.angle / 5) * 6);
        if (scrollX >= 432)
        {
            scrollX -= 432;
        }

        buffer = Image.createImage(432, 24);
    }

    public final void renderFrame(Graphics g)
    {
        if (gameState.nextScreen != 208)
        {
            if(direction == -1)   // left
            {
                scrollX -= 6;

                if (scrollX < 0)
                {
                    scrollX += 432;
                }
            } else if (direction == 1)  // right
            {
                scrollX += 6;

                if (scrollX >= 432)
                {
                    scrollX -= 432;
                }
            }

            direction = 0;  // stop
        }

        drawBackground(g);
    }

    public final void rebuild(boolean spawnPlayer)
    {
        scrollX = 315 + ((gameState.course.angle / 5) * 6);
        if (scrollX >= 432)
        {
            scrollX -= 432;
        }

        updateTrack(spawnPlayer);

        Graphics g = buffer.getGraphics();

        for(int i=0;i<2;i++)
        {
            g.drawImage(tileImage,i * 240, -138, Graphics.LEFT | Graphics.TOP);
        }

        if (gameState.nextScreen == 208 || gameState.nextScreen == 209)
        {
            viewWidth = 160;
            viewOffsetY = 320 - viewWidth;
        }
        else
        {
            viewWidth = 240;
            viewOffsetY = 320 - viewWidth;
            buildTileMap();
            drawMarkers(g);
        }
    }

    private void drawBackground(Graphics g)
    {
        if(gameState.course.showGrid == true && (gameState.ball.state != 8 && gameState.ball.state != 12))
        {
            viewOffsetY = 320 - viewWidth - gameState.course.panelHeight - 2;
        } else
        {
            viewOffsetY = 320 - viewWidth;
        }

        if (gameState.nextScreen == 208 || gameState.nextScreen == 209)
        {
            drawTiles(g);
        }
        else
        {
            drawTiles(g);
            g.drawImage(buffer, -scrollX, 296 - viewOffsetY, Graphics.LEFT | Graphics.TOP);

            if ((432 - scrollX) < 240)
            {
                g.drawImage(buffer, 432 - scrollX, 296 - viewOffsetY, Graphics.LEFT | Graphics.TOP);
            }
        }

    }

    private void drawTiles(Graphics g)
    {
        g.setClip(0, 0, 240, 320);

        g.setColor(0x023AFE);
        g.fillRect(0, 0, 240, 100);

        int topY = 320 - viewOffsetY - 157;

        for( int i=0; i<6; i++)
        {
            int x = -scrollX + (i * 240);

            if (x >= -240 && x <= 240)
            {
                g.setClip(x , topY, 240, 157);
                g.drawImage(tileImage, x, topY + 3, Graphics.LEFT | Graphics.TOP);
            }
        }

        g.setClip(0, 0, 240, 320);
    }

    private void updateTrack(boolean firstAscent)
    {
        if (firstAscent)
        {
            trackType = Math.abs(random.nextInt()) % 9;

            if(trackType != 0)
            {
                trackOffset = ((Math.abs(random.nextInt()) % 40) + 1);
            }
            else
            {
                trackOffset = 0;
            }
        }
        else
        {
            int change = ((Math.abs(random.nextInt()) % 10) + 1);

            if(change > 8)
            {
                if(trackType != 0)
                {
                    int dir;

                    if((Math.abs(random.nextInt()) % 2) == 0)
                    {
                        dir = 1;
                    } else
                    {
                        dir = -1;
                    }

                    trackType += dir;
                }
                else
                {
                    trackType = (Math.abs(random.nextInt()) % 8) + 1;
                }
            }

            if (trackType != 0)
            {
                int dir;
                int inc;

                inc = (Math.abs(random.nextInt()) % 5) + 1;

                if((Math.abs(random.nextInt()) % 2) == 0)
                {
                    dir = 1;
                } else
                {
                    dir = -1;
                }

                inc = inc * dir;

                trackOffset += inc;

                // while looping the offset stays in 41..80
                int base = looping ? 40 : 0;

                if (trackOffset <= base)
                {
                    trackOffset = base + 5;
                }

                if (trackOffset > base + 40)
                {
                    trackOffset = base + 40;
                }
            }
            else
            {
                trackOffset = 0;
            }
        }

        if (looping == true && trackOffset <= 40)
        {
            trackOffset = trackOffset + 40;
        }
        
        if (looping == false && trackOffset > 40)
        {
            trackOffset = trackOffset % 40;
        }
    }

    public final int getTrackAngle()
    {
        // convert the track type into an angle, -1 for none

        if (trackType == 0)
        {
            return -1;
        }
        else
        {
            return (trackType - 1) * 45;
        }
    }

    private void buildTileMap()
    {
        int angle;
        int pixelsPerCell;

        angle = 0;
        pixelsPerCell = 5;

        for(int i=1;i<=72;i++,angle += pixelsPerCell)
        {
            int[] point;
            int x;
            int y;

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

            tileValues[i] = gameState.course.terrainAt(x, y);
            tileTypes[i] = -1;
        }

        tileValues[0] = tileValues[72];
        tileValues[73] = tileValues[1];

        tileTypes[0] = -1;
        tileTypes[73] = -1;

        for(int i=1; i<= 72; )
        {
            int index;

            int search = tileValues[i];

            int startIndex;
            int tileSpace;
            int endIndex;

            if (search == 7)
            {
                index = i;
                int start = i;

                // join runs of 7 that are separated by fewer than 8 other cells
                while(true)
                {
                    startIndex = index;

                    if (index >= 72)
                    {
                        break;
                    }

                    // last index of the current run of 7
                    startIndex = findTileIndex(tileValues, index, 7, false);
                    if (startIndex == -1)
                    {
                        startIndex = 72;
                    }
                    else
                    {
                        startIndex--;
                    }

                    tileSpace = 7;

                    endIndex = findTileIndex(tileValues, startIndex + 1, 7, true);
                    if(endIndex != -1 && endIndex - startIndex < tileSpace + 1)
                    {
                        index = endIndex;
                    }
                    else
                    {
                        break;
                    }
                }

                for(int j=start;j<=startIndex;j++)
                {
                    tileTypes[j] = 10;
                }

                i = startIndex + 1;

                continue;
            }

            startIndex = findTileIndex(tileValues, i, 7, true);
            if (startIndex == -1)
            {
                startIndex = 72;
            }
            else
            {
                startIndex--;
            }

            tileSpace = startIndex - i + 1;

            if (tileSpace < 8)
            {
                for(int j=i;j<=startIndex;j++)
                {
                    tileTypes[j] = 10;
                }
            }
            else
            {
                if(tileSpace == 72)
                {
                    fillTiles(i, startIndex);
                }
                else
                {
                    tileTypes[i] = 4;
                    tileTypes[startIndex - 2] = 5;

                    fillTiles(i + 3, startIndex - 3);
                }
            }

            i = startIndex + 1;
        }
    }

    // find the first index from start (1 to 72) whose value equals value (valueFound)
    // or differs from it (!valueFound); -1 if there is none
    private static int findTileIndex(byte[] searchArray, int start, int value, boolean valueFound)
    {
        int index = start;

        // pre conditions
        if(searchArray.length != 74)
        {
            return -1;
        }

        if (start > 72 || start < 1)
        {
            return -1;
        }

        if (valueFound == true)
        {
            while(searchArray[index] != value)
            {
                index++;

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

    private void fillTiles(int start, int end)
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

        while(index <= end)
        {
            remain = end - index + 1;

            if (remain >= 8)
            {
                do
                {
                    type = 1 + (Math.abs(random.nextInt()) % 4);
                }
                while(lastType == type);

                lastType = type;

                switch(type)
                {
                    case 1:
                        tileTypes[index] = 6;
                        break;
                    case 2:
                        tileTypes[index] = 7;
                        break;
                    case 3:
                        tileTypes[index] = 8;
                        break;
                    case 4:
                        tileTypes[index] = 9;
                        break;
                }

                index += 8;

                continue;
            }

            if (remain >= 4)
            {
                tileTypes[index] = 3;

                index += 4;
            }
            else if (remain >= 2)
            {
                type = 1 + (Math.abs(random.nextInt()) % 2);

                switch(type)
                {
                    case 1:
                        tileTypes[index] = 1;
                        break;
                    case 2:
                        tileTypes[index] = 2;
                        break;
                }

                index += 2;
            }
            else if (remain >= 1)
            {
                tileTypes[index] = 0;

                index += 1;
            }
        }
    }

    private void drawMarkers(Graphics g)
    {
        int tileX;
        int sourceX;
        int srcWidth = 0;

        for(int i=1;i<=72;i++)
        {
            if (tileTypes[i] < 0 || tileTypes[i] > 10)  // cell without a tile type
            {
                continue;
            }

            tileX = (i - 1) * 6;

            if (tileTypes[i] > 0)
            {
                if (tileTypes[i] <= 2)
                {
                    srcWidth = 12;
                }
                else if (tileTypes[i] <= 5)
                {
                    srcWidth = 24;
                }
                else if (tileTypes[i] <= 9)
                {
                    srcWidth = 48;
                }
                else if (tileTypes[i] <=10)
                {
                    srcWidth = 6;
                }
            }
            else
            {
                srcWidth = 6;
            }

            if (tileTypes[i] == 10)
            {
                g.setColor(0, 160, 214);

                g.drawLine(tileX, 23, tileX + srcWidth, 23);
            }
            else
            {
                sourceX = tileX - markerOffsets[tileTypes[i]];

                g.setClip(tileX, 0, srcWidth, 24);
                g.drawImage(markerImage, sourceX, 0, Graphics.LEFT | Graphics.TOP);
            }
        }
    }
}
