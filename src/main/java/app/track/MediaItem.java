package app.track;

/**
 * A plain data holder. index starts at -1 while the other numbers start at zero, and speed keeps
 * Java's default 0.0.
 */
public class MediaItem {
    public String title;
    public double latitude;
    public boolean visible;
    public String name;
    public String path;
    public double startOffset;
    public double endOffset;
    public double altitude;
    public double bearing;
    public int kind;
    public String mimeType;
    public int index;
    public int count;
    public double accuracy;
    public double distance;
    public double duration;
    public double speed;
    public long timestamp;
    public MediaItem(){
        title = null;
        latitude = 0.0;
        visible = false;
        name = null;
        path = null;
        startOffset = 0.0;
        endOffset = 0.0;
        altitude = 0.0;
        bearing = 0.0;
        kind = 0;
        mimeType = null;
        index = -1;
        count = 0;
        accuracy = 0.0;
        distance = 0.0;
        duration = 0.0;
        timestamp = 0;
    }
}
