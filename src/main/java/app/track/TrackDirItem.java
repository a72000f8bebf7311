/*
 * Holds a name and a file count, starting as null and zero.
 */
package app.track;

public class TrackDirItem {
    public String name;
    public int fileCount;

    public TrackDirItem() {
        name = null;
        fileCount = 0;
    }
}
