/*
 * Holds a directory's name, path, selection flag and its track records, starting empty.
 */
package app.track;

import java.util.ArrayList;
import java.util.List;

public class DirEntry {
    public List<TrackRecordItem> tracks;
    public String name;
    public String path;
    public boolean selected;
    public DirEntry(){ name=null;path=null;selected=false;
        tracks = new ArrayList<>();
    }
}
