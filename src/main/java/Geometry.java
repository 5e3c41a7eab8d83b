public final class Geometry
{
    // sine, cosine and tangent at 5 degree steps from 0 to 90 degrees, scaled by 10000
    static short[] sinTable = {0, 872, 1736, 2588, 3420, 4226, 5000, 5736, 6428, 7071,
                               7660, 8192, 8660, 9063, 9397, 9659, 9848, 9962, 10000};

    static short[] cosTable = {10000, 9962, 9848, 9659, 9397, 9063, 8660, 8192, 7660, 7071,
                               6428, 5736, 5000, 4226, 3420, 2588, 1736, 872, 0};

    // the 90 degree entry is not infinite: angleBetween rounds a ratio to the nearer entry, so it is set to make
    // the halfway point between 85 and 90 degrees fall at tan(87.5) (229038); larger ratios run off the table to 90.
    static int[] tanTable = {0, 875, 1763, 2679, 3640, 4663, 5774, 7002, 8391, 10000,
                             11918, 14281, 17321, 21445, 27475, 37321, 56713, 114301, 343775};

    public static int pointCount = 0;

    static int[] resampleBuffer = new int[240];

    private static int normalizeAngle(int degrees)
    {
        int angle = degrees;

        if (angle < 0)
        {
            while(angle < 0)
            {
                angle += 360;
            }
        } else if (angle >= 360)
        {
            while(angle >= 360)
            {
                angle -= 360;
            }
        }

        return angle;
    }

    // look up the sine of an angle in degrees
    public static int sin(int degrees)
    {
        int angle = normalizeAngle(degrees);

        if (angle >= 0 && angle <= 90)
        {
            return sinTable[(angle + 2) / 5];   // add 2 for rounding
        }
        else if (angle > 90 && angle <= 180)
        {
            return sinTable[(180 - angle + 2) / 5];
        }
        else if (angle > 180 && angle <= 270)
        {
            return -sinTable[(angle - 180 + 2) / 5];
        }
        else if (angle > 270 && angle < 360)
        {
            return -sinTable[(360 - angle + 2) / 5];    // add two for rounding
        }
        else
        {
            return sinTable[angle];
        }
    }

    // look up the cosine of an angle in degrees
    public static int cos(int degrees)
    {
        int angle = normalizeAngle(degrees);

        if (angle >= 0 && angle <= 90)
        {
            return cosTable[(angle + 2) / 5];
        }
        else if (angle > 90 && angle <= 180)
        {
            return -cosTable[(180 - angle + 2) / 5];
        }
        else if (angle > 180 && angle <= 270)
        {
            return -cosTable[(angle - 180 + 2) / 5];
        }
        else if (angle > 270 && angle <= 360)
        {
            return cosTable[(360 - angle + 2) / 5];
        }

        return cosTable[angle];
    }

    // look up the tangent of an angle in degrees
    public static int tan(int degrees)
    {
        int angle = normalizeAngle(degrees);

        if (angle >= 0 && angle <= 90)
        {
            return tanTable[(angle + 2) / 5];
        }
        else if (angle > 90 && angle <= 180)
        {
            return -tanTable[(180 - angle + 2) / 5];
        }
        else if (angle > 180 && angle <= 270)
        {
            return tanTable[(angle - 180 + 2) / 5];
        }
        else if (angle > 270 && angle <= 360)
        {
            return -tanTable[(360 - angle + 2) / 5];
        }

        return tanTable[angle];
    }

    //calculate the angle of the line between two points.
    public static int angleBetween(int x1, int y1, int x2, int y2)
    {
        int deltaX = x2 - x1;
        int deltaY = y1 - y2;
        int ratio;

        // handle infinite slopes
        // 0 or 180 degrees.
        if (deltaX == 0)
        {
            return (deltaY < 0) ? 180 : 0;
        }

        if (deltaY == 0)
        {
            return (deltaX < 0) ? 270 : 90;
        }

        // calculate the ratio of deltaX to deltaY (dx/dy), scaled by 10000, to find the index in the tangent table where it lies
        // then lookup the angle which this index represents
        ratio = (100 * deltaX) * 100;
        ratio /= deltaY;
        ratio = Math.abs(ratio);

        int i = 0;

        for(; i < tanTable.length - 1; i++)
        {
            if(ratio == tanTable[i])
            {
                break;
            }

            if ((ratio < tanTable[i + 1]) && (ratio > tanTable[i]))
            {
                if ((ratio - tanTable[i]) > (tanTable[i + 1] - ratio))
                {
                    i++;
                }

                break;
            }
        }

        int angle = i * 5;

        if (deltaX > 0 && deltaY > 0)
        {
            return angle;
        }
        else if (deltaX < 0 && deltaY > 0)
        {
            return (angle == 0) ? 0 : 360 - angle;
        }
        else if (deltaX < 0 && deltaY < 0)
        {
             return 180 + angle;
        }
        else if (deltaX > 0 && deltaY < 0)
        {
            return 180 - angle;
        }

        return 0;
    }

    //calculate the offset of the line between two points from its nearest 5 degree step, in percent.
    public static int stepOffsetPercent(int x1, int y1, int x2, int y2)
    {
        int deltaX = x2 - x1;
        int deltaY = y1 - y2;
        int percent;
        int ratio;

        // a line along an axis lies exactly on a step: no offset
        if (deltaX == 0)
        {
            return 0;
        }

        if (deltaY == 0)
        {
            return 0;
        }

        // calculate the ratio of deltaX to deltaY (dx/dy), scaled by 10000, to find the index in the tangent table where it lies
        // then interpolate between the neighbouring entries
        ratio = (100 * deltaX) * 100;
        ratio /= deltaY;
        ratio = Math.abs(ratio);

        percent = 0;

        for(int i = 0; i < tanTable.length - 1; i++)
        {
            if(ratio == tanTable[i])
            {
                break;
            }

            if ((ratio < tanTable[i + 1]) && (ratio > tanTable[i]))
            {
                if ((ratio - tanTable[i]) > (tanTable[i + 1] - ratio))
                {
                    percent = ((ratio - tanTable[i + 1]) * 100) / (tanTable[i + 1] - tanTable[i]);
                }
                else
                {
                    percent = ((ratio - tanTable[i]) * 100) / (tanTable[i + 1] - tanTable[i]);
                }
            }
        }

        if (deltaX < 0)
        {
            percent = -percent;
        }

        return percent;
    }

    // sideways offset of the line between two points from the 5 degree step angleBetween rounds it to,
    // in percent of a step (-50..50), positive to the right (clockwise)
    public static int lateralOffset(int x1, int y1, int x2, int y2)
    {
        int percent;

        // lines along an axis lie exactly on a step
        if (x1 == x2 || y1 == y2)
        {
            return 0;
        }

        percent = stepOffsetPercent(x1, y1, x2, y2);

        // stepOffsetPercent takes its sign from deltaX, which is clockwise only above the start point
        if (y2 > y1)
        {
            percent = -percent;
        }

        return percent;
    }

    public static int[] offsetPoint(int startX, int startY, int angle, int distance)
    {
        int[] point = new int[2];

        int offsetX = startX + (((sin(angle) * distance) + 5000) / 10000);
        int offsetY = startY - (((cos(angle) * distance) + 5000) / 10000);

        point[0] = offsetX;
        point[1] = offsetY;

        return point;
    }

    public static short[][] scanLine(int startX, int startY, int angle, int length, int width, short[][] targetArray)
    {
        int[] endPoint = offsetPoint(startX, startY, angle, length);

        int[] leftEnd = offsetPoint(0, 0, angle + 90, width >> 1);
        int[] rightEnd = offsetPoint(0, 0, angle + 90, width >> 1);


        leftEnd[0] = endPoint[0] - leftEnd[0];
        leftEnd[1] = endPoint[1] - leftEnd[1];

        rightEnd[0] = endPoint[0] + rightEnd[0];
        rightEnd[1] = endPoint[1] + rightEnd[1];

        return bresenhamLine(leftEnd[0], leftEnd[1], rightEnd[0], rightEnd[1], targetArray);
    }

    // return an array of the points that make up the line using the bresenham line algorithm.
    public static short[][] bresenhamLine(int x1, int y1, int x2, int y2, short[][] targetArray)
    {
        int increment;
        int accumulator;
        int x = x1;
        int y = y1;
        boolean switched = false;
        int saveX1;
        int saveY1;

        int deltaX = x2 - x1;
        int deltaY = y2 - y1;

        short[][] pointArray = null;

        if (Math.abs(deltaY) < Math.abs(deltaX))
        {
            if (deltaX < 0)
            {
                switched = true;
                saveX1 = x1;
                saveY1 = y1;
                x1 = x2;
                y1 = y2;
                x2 = saveX1;
                y2 = saveY1;
                deltaX = -(deltaX);
                deltaY = -(deltaY);
            }

            if (deltaY < 0)
            {
                increment = -1;
            }
            else
            {
                increment = 1;
            }

            deltaY = Math.abs(deltaY);

            int decision = deltaX / 2;

            accumulator = 0;

            x = x1;
            y = y1;

            if (targetArray == null)
            {
                pointArray = new short[deltaX + 1][2];
            }
            else
            {
                if ((deltaX + 1) > targetArray.length)
                {
                    pointArray = new short[deltaX + 1][2];
                }
                else
                {
                    pointArray = targetArray;

                    for(int h=0;h<pointArray.length;h++)
                    {
                        pointArray[h][0] = 0;
                        pointArray[h][1] = 0;
                    }
                }

            }

            pointCount = deltaX + 1;

            for(int i=0; i<deltaX ; i+=1)
            {
                if (switched)
                {
                    pointArray[deltaX - i][0] = (short) x;
                    pointArray[deltaX - i][1] = (short) y;
                }
                else
                {
                    pointArray[i][0] = (short) x;
                    pointArray[i][1] = (short) y;
                }

                x++;

                accumulator += deltaY;

                if (accumulator > decision)
                {
                    accumulator -= deltaX;
                    y += increment;
                }
            }
        }
        else
        {
            if (deltaY < 0)
            {
                switched = true;
                saveX1 = x1;
                saveY1 = y1;
                x1 = x2;
                y1 = y2;
                x2 = saveX1;
                y2 = saveY1;
                deltaX = -(deltaX);
                deltaY = -(deltaY);
            }

            if (deltaX < 0)
            {
                increment = -1;
            }
            else
            {
                increment = 1;
            }

            deltaX = Math.abs(deltaX);

            int decision = deltaY / 2;

            accumulator = 0;

            x = x1;
            y = y1;

            if (targetArray == null)
            {
                pointArray = new short[deltaY + 1][2];
            }
            else
            {
                if ((deltaY + 1) > targetArray.length)
                {
                    pointArray = new short[deltaY + 1][2];
                }
                else
                {
                    pointArray = targetArray;

                    for(int h=0;h<pointArray.length;h++)
                    {
                        pointArray[h][0] = 0;
                        pointArray[h][1] = 0;
                    }
                }
            }

            pointCount = deltaY + 1;

            for(int i=0; i<deltaY ; i++)
            {
                if (switched)
                {
                    pointArray[deltaY - i][0] = (short) x;
                    pointArray[deltaY - i][1] = (short) y;
                }
                else
                {
                    pointArray[i][0] = (short) x;
                    pointArray[i][1] = (short) y;
                }

                y++;

                accumulator += deltaX;

                if (accumulator > decision)
                {
                    accumulator -= deltaY;
                    x += increment;
                }
            }
        }

        if (switched)
        {
            pointArray[0][0] = (short) x2;
            pointArray[0][1] = (short) y2;
        }
        else
        {
            pointArray[pointCount - 1][0] = (short) x2;
            pointArray[pointCount - 1][1] = (short) y2;
        }

        return pointArray;
    }

    public static int distance(int x1, int y1, int x2, int y2)
    {
        int square;    // square of the distance between 2 points
        int distance;

        square = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);

        for (distance=0; distance*distance < square; distance++);

        return distance;
    }

    /**
     * resize an integer array by mapping the entries in the source array over to the target.
     * works with both upsizing and downsizing.
     * the number of entries in the source is taken from pointCount.
     * @param source the source array which will be resized
     * @param targetCount the number of entries in the target array
     * @return the shared resampling buffer holding the resized entries
     */
    public static int[] resampleArray(int[] source, int targetCount)
    {
        int sourceCount;
        int sourceIndex = 0;
        int targetIndex = 0;
        int mod;
        int div;

        // empty the resampling buffer
        for(int i=0; i<resampleBuffer.length; i++)
        {
            resampleBuffer[i] = 0;
        }

        sourceCount = Geometry.pointCount;

        if (targetCount > sourceCount)
        {
            div = targetCount / sourceCount;
            mod = targetCount % sourceCount;

            for(int i=0;i<mod/2;i++)
            {
                for(int h=0;h<div + 1;h++)
                {
                    resampleBuffer[targetIndex++] = source[sourceIndex];
                }

                sourceIndex++;
            }

            for(int i=0;i<sourceCount - mod;i++)
            {
                for(int h=0;h<div;h++)
                {
                    resampleBuffer[targetIndex++] = source[sourceIndex];
                }

                sourceIndex++;
            }

            for(int i=0;i<mod - mod/2;i++)
            {
                for(int h=0;h<div + 1;h++)
                {
                    resampleBuffer[targetIndex++] = source[sourceIndex];
                }

                sourceIndex++;
            }
        }
        else
        {
            div = sourceCount / targetCount;
            mod = sourceCount % targetCount;

            for(int i=0;i<mod/2;i++)
            {
                resampleBuffer[targetIndex++] = source[sourceIndex];

                sourceIndex = sourceIndex + div + 1;
            }

            for(int i=0;i<targetCount - mod;i++)
            {
                resampleBuffer[targetIndex++] = source[sourceIndex];

                sourceIndex += div;
            }

            sourceIndex += 1;

            for(int i=0;i<mod - mod/2;i++)
            {
                resampleBuffer[targetIndex++] = source[sourceIndex];

                sourceIndex = sourceIndex + div + 1;
            }
        }

        return resampleBuffer;
    }
}
