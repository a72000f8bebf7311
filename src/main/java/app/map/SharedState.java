/*
 * Holds process-wide mutable values as static volatile fields, so each single read or write is
 * seen across threads. The initial values are a zero counter, a state byte of -1, and empty
 * strings.
 */
package app.map;

public final class SharedState {
    // Static variables
    public static volatile int counter = 0;
    public static volatile String lastValue = "";
    public static volatile byte state = -1;
    public static volatile String firstText = "";
    public static volatile String secondText = "";
    public static volatile String thirdText = "";
    public static volatile String fourthText = "";
    public static volatile String fifthText = "";
    public static volatile String sixthText = "";
    public static volatile String seventhText = "";
    public static volatile String eighthText = "";
    public static volatile String ninthText = "";
    public static volatile String tenthText = "";
}
