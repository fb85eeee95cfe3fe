/*
 * Static integer helpers: random values from one shared Random, half-open range and rectangle
 * tests, stepping a value back into a range, ceiling division, shift-based division and reading a
 * counted list of lines. clampTo calls moveTowards, which uses inRange and clampStep.
 */
package app.game.world;

import app.game.io.DataReader;
import java.io.IOException;
import java.util.Random;

public final class MathUtils
{
  private static Random random = new Random();

  public static int randomInRange(int min, int max)
  {
    if (min == max) return min;
    // randomInt can be negative, since % keeps the sign of nextInt, so abs gives an offset from 0
    // to |max - min| - 1; min 3 and max 7 yield 3 to 6.
    return min + Math.abs(randomInt(Math.abs(max - min)));
  }

  public static int randomInt(int max)
  {
    if (max == 0) return 0;
    return random.nextInt() % max;
  }

  /** Returns the lines of filePath that follow its count line,
   *  or targetArray when the count is not positive. */
  public static String[] readStringArray(String[] targetArray, String filePath, boolean isDEC) throws IOException
  {
    DataReader dr = new DataReader();
    dr.open(filePath);

    int length = Integer.parseInt(dr.readLine());
    if (length > 0) {
      targetArray = new String[length];
      for (int i = 0; i < length; i++)
        targetArray[i] = dr.readLine();
    }
    dr.close();
    return targetArray;
  }

  public static int clampStep(int target, int current, int maxStep)
  {
    int diff = target - current;
    // A gap larger than maxStep is cut to maxStep with its sign: target 2, current 10 and step 3
    // give -3.
    return Math.abs(diff) > maxStep ? (diff < 0 ? -maxStep : maxStep) : diff;
  }

  public static boolean inRange(int value, int min, int max)
  {
    return (value >= min) && (value < max);
  }

  public static int moveTowards(int val, int delta, int lo, int hi, int maxStep)
  {
    int next = val + delta;
    // With val 8, delta 5, lo 0, hi 10 and step 3, next is 13, so the result is clampStep(10, 8, 3) =
    // 2.
    return inRange(next, lo, hi) ? delta : (next <= lo) ? clampStep(lo, val, maxStep) : clampStep(hi, val, maxStep);
  }

  public static int clampTo(int value, int min, int max, int step)
  {
    // An in-range value returns 0; value -5 with range 0 to 10 and step 3 returns clampStep(0, -5,
    // 3) = 3.
    return moveTowards(value, 0, min, max, step);
  }

  public static int ceilDiv(int dividend, int divisor, boolean flag)
  {
    int carry = 0;
    return (dividend + divisor + carry - 1) / divisor;
  }

  public static int clampIndex(int idx, int lo, int hi)
  {
    return idx < lo ? lo : idx >= hi ? hi - 1 : idx;
  }

  public static boolean rectContains(int px, int py, int left, int top, int w, int h)
  {
    return (px >= left) && (px < left + w) && (py >= top) && (py < top + h);
  }

  public static int divByPowerOfTwo(int value, int divisor)
  {
    if (divisor == 0) return 0;
    // For negative values the shift rounds down while / rounds toward zero: -17 >> 4 is -2, but
    // -17 / 16 is -1.
    if (divisor == 16) return value >> 4;
    if (divisor == 32) return value >> 5;
    if (divisor == 8) return value >> 3;
    return value / divisor;
  }

  public static int modByPowerOfTwo(int value, int divisor)
  {
    if (divisor == 0) return 0;
    // The mask is never negative: -17 & 0xF is 15, while -17 % 16 is -1.
    if (divisor == 16) return value & 0xF;
    if (divisor == 32) return value & 0x1F;
    if (divisor == 8) return value & 0x7;
    return value % divisor;
  }
}
