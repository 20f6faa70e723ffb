/*
 * Keeps one process-wide boolean in a static field behind static accessors; it starts false.
 */
package eu.ralrorio.obaligner;

public class DataHolder {

    public static boolean getPointMeOk() {
        return PointMeOk;
    }

    public static void setPointMeOk(boolean pointMeOk) {
        PointMeOk = pointMeOk;
    }

    private static boolean PointMeOk;
}
