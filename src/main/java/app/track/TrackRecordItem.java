/*
 * Holds one track's summary values so the track lists can show and search them without another
 * query: MainActivity.loadRecordGroups fills one per record_tb row and groups them into folders,
 * searchRecords matches title, startName and endName, and onRegeocodeSearched overwrites startName
 * or endName of the open track in memory.
 */
package app.track;

/**
 * One track of the track list, as its record_tb row holds it. index starts at -1 while the other
 * numbers start at zero, and ascent keeps Java's default 0.0.
 */
public class TrackRecordItem {
    public String title;
    public double recordTime;
    public boolean visible;
    public String startName;
    public String endName;
    public double distance;
    public double totalTime;
    public double avgSpeed;
    public double maxSpeed;
    public int type;
    public String recordName;
    public int index;
    public int count;
    public double avgAltitude;
    public double maxAltitude;
    public double minAltitude;
    /**
     * loadRecordGroups fills this from the min_speed column.
     */
    public double ascent;
    /**
     * Read from the bak_1 column, which startTrackRecording writes as 0.
     */
    public long bestPace;
    public TrackRecordItem(){
        title = null;
        recordTime = 0.0;
        visible = false;
        startName = null;
        endName = null;
        distance = 0.0;
        totalTime = 0.0;
        avgSpeed = 0.0;
        maxSpeed = 0.0;
        type = 0;
        recordName = null;
        index = -1;
        count = 0;
        avgAltitude = 0.0;
        maxAltitude = 0.0;
        minAltitude = 0.0;
        bestPace = 0;
    }
}
