/*
 * Performs add, subtract, multiply, divide and round on doubles by routing each through BigDecimal
 * and converting the result back to double.
 */
package util.math;

import java.math.BigDecimal;

public class DecimalMath
{
    private static final int DEFAULT_SCALE = 10;

    private DecimalMath()
    {
    }

    /**
     * 提供精确的加法运算
     */
    public static double add2(double v1, double v2)
    {
        // Double.toString keeps the short decimal form, so add2(0.1, 0.2) adds exactly 0.1 and 0.2
        // and returns 0.3 rather than 0.30000000000000004; NaN or infinite inputs make the
        // BigDecimal constructor throw NumberFormatException.
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.add(b2).doubleValue();
    }

    /**
     * 提供精确的减法运算
     */
    public static double subtract2(double v1, double v2)
    {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.subtract(b2).doubleValue();
    }

    /**
     * 提供精确的乘法运算
     */
    public static double multiply2(double v1, double v2)
    {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.multiply(b2).doubleValue();
    }

    /**
     * 提供（相对）精确的除法运算。当发生除不尽的情况时，
     * 按 DEFAULT_SCALE 指定的精度，超出部分四舍五入。
     * @param v1 被除数
     * @param v2 除数
     */
    public static double divide3(double v1, double v2)
    {
        return divide2(v1, v2, DEFAULT_SCALE);
    }

    /**
     * 提供（相对）精确的除法运算。当发生除不尽的情况时，
     * 由scale参数指定精度，超出部分四舍五入。
     * @param v1 被除数
     * @param v2 除数
     * @param scale 表示需要精确到小数点以后几位。
     */
    public static double divide2(double v1, double v2, int scale)
    {
        if (scale < 0)
        {
            throw new IllegalArgumentException(
                "The scale must be a positive integer or zero");
        }
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        // For example, divide2(1, 3, 2) gives 0.33 and divide2(2, 3, 2) gives 0.67; a zero divisor
        // throws ArithmeticException.
        return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 提供精确的小数位四舍五入处理。
     * @param v 需要四舍五入的数字
     * @param scale 小数点后保留几位
     */
    public static double round(double v, int scale)
    {
        if (scale < 0)
        {
            throw new IllegalArgumentException(
                "The scale must be a positive integer or zero");
        }
        BigDecimal b = new BigDecimal(Double.toString(v));
        // Dividing by one only rescales: round(2.345, 2) works on the exact decimal 2.345 and
        // rounds half up to 2.35.
        return b.divide(BigDecimal.ONE, scale, BigDecimal.ROUND_HALF_UP)
                .doubleValue();
    }
}
