// 常量表
public interface Tables
{
    /**
     * Four rows of three byte values.
     */
    byte[][] SHAPES = new byte[][]
    {
        {0, 0, 1}, {2, 2, 3}, {3, 4, 5}, {1, 6, 7}
    };
    /**
     * Four rows of two byte values.
     */
    byte[][] RACE_CAREERS = new byte[][]
    {
        {6, 6}, {9, 1}, {9, 1}, {6, 6}
    };
}
