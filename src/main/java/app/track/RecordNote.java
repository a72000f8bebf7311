package app.track;

/**
 * Defaults "x" and -1 match the placeholders saveRecord stores when there is no media.
 */
public class RecordNote {
    // record_note_tb _id; -1 when the row id is not known (HandDrawActivity then matches desc_id/note_id/uri/path)
    public int id = -1;
    public int descId = -1;
    public int noteId = -1;
    public int mediaType = -1;
    public String mediaPath = "x";
    public String thumbPath = "x";
    public String mediaUri = "x";
    public int mediaId = -1;
    public String thumbUri = "x";
    public int thumbId = -1;
    public int imageRotate = 0;
    public long noteTime = -1L;
}
