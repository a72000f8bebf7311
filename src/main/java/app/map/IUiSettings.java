package app.map;

/**
 * Marks the UI settings of a map; it declares no members.
 */
public interface IUiSettings {
}
