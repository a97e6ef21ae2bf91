/**
 * Plain data holder with package-visible fields and no behaviour of its own.
 */
public final class GameObject {

    short code;
    byte kind;
    byte flags;
    int count;
    int[] ints;
    String label;

}
