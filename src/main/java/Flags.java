/**
 * Two constant flags, false and true, each set by a static method.
 */
interface Flags {

    boolean alwaysFalse = initAlwaysFalse();
    boolean alwaysTrue = initAlwaysTrue();

    static boolean initAlwaysFalse() {
        return false;
    }

    static boolean initAlwaysTrue() {
        return true;
    }

}
