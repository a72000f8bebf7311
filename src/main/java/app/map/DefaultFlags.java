/*
 * Holds one flag constant, FLAG_NONE with value zero.
 */
package app.map;

public final class DefaultFlags extends BaseConstants {
    public static final int FLAG_NONE = 0;
}
