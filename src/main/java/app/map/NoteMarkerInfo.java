package app.map;

/**
 * Formats the URL of one map tile. Not the track package's note marker of the same name.
 */
public interface NoteMarkerInfo {
    String buildUrl(int x, int y, int zoom);
}
