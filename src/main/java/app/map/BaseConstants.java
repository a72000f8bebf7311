package app.map;

/**
 * Base of the constant holders.
 */
public class BaseConstants {
}
