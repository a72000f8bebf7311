/*
 * Holds mode constants, and zero is the default mode.
 */
package app.map;

/**
 * 模式相关常量。
 */
public final class ModeConstants extends BaseConstants {
    public static final int DEFAULT_MODE = 0;
}
