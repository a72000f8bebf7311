/*
 * Turns a track file into a TrackFileData in three stages. read pulls the whole file through the
 * content resolver into memory. parse detects the format and drives an XmlPullParser from the root
 * element. read then fills an empty title, start name or end name from the file's display name and
 * the app's default strings. Both XML readers walk the document once, keeping a stack of open
 * local element names and the text seen since the last tag, and act on each end tag by element and
 * parent. Any exception, from a bad number to a missing attribute, makes the whole file read as
 * null.
 */
package app.track;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Xml;

import com.nortedex.chenyang.sharetrack.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads a GPX, KML or KMZ track file into a TrackFileData. The kind is told from the content (a
 * zip is a KMZ, else the XML root is gpx or kml), not from the name. GPX: trk points (rte points
 * when there is no trk), wpt as notes. KML: gx:Track or LineString points, Point placemarks as
 * notes, the ones styled #start and #end as the start and end names. Anything else, or a file
 * without a single track point, reads as null.
 */
public class TrackFileReader {
    /** Larger files are not read. */
    static final int MAX_SIZE = 64 * 1024 * 1024;

    /** Reads the file at uri; null when it can't be opened or read as a track. */
    public static TrackFileData read(Context context, Uri uri) {
        if (null == context || null == uri) {
            return null;
        }
        try {
            // The stream is read in full and closed before parsing, so the parser works on bytes
            // and a KMZ can be unzipped from memory.
            InputStream is = context.getContentResolver().openInputStream(uri);
            if (null == is) {
                return null;
            }
            byte[] bytes;
            try {
                // readAll throws once more than MAX_SIZE bytes have arrived; the catch below turns
                // that into null.
                bytes = readAll(is);
            } finally {
                is.close();
            }
            TrackFileData data = parse(bytes);
            // Each default is applied only after a successful parse, and only to a field the file
            // left empty.
            if (null != data && data.title.isEmpty()) {
                data.title = baseName(context, uri);
            }
            // a file without start and end names gets those a recorded track starts with
            if (null != data && data.startName.isEmpty()) {
                data.startName = context.getString(R.string.start_pos);
            }
            if (null != data && data.endName.isEmpty()) {
                data.endName = context.getString(R.string.end_pos);
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Parses the file's bytes; null when they are not a GPX, KML or KMZ track. */
    public static TrackFileData parse(byte[] bytes) {
        try {
            if (null == bytes || bytes.length < 4) {
                return null;
            }
            // A zip archive starts with the bytes P and K, so the check looks at content, not the
            // extension. The KML inside then takes the same XML path as a plain file.
            if (bytes[0] == 'P' && bytes[1] == 'K') {
                bytes = kmlInKmz(bytes);
                if (null == bytes) {
                    return null;
                }
            }
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(new ByteArrayInputStream(bytes), null);
            // Skips the declaration, comments and whitespace up to the first element; a document
            // without one reads as null.
            while (parser.next() != XmlPullParser.START_TAG) {
                if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                    return null;
                }
            }
            // local drops any prefix, so a prefixed root such as kml:kml is recognised too.
            String root = local(parser.getName());
            TrackFileData data;
            if ("gpx".equals(root)) {
                data = readGpx(parser);
            } else if ("kml".equals(root)) {
                data = readKml(parser);
            } else {
                return null;
            }
            // A file whose only content is waypoints or Point placemarks still reads as null.
            return data.points.isEmpty() ? null : data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static TrackFileData readGpx(XmlPullParser p) throws Exception {
        TrackFileData data = new TrackFileData();
        // Route points are kept apart and used only when the file has no trkpt at all, so a file
        // with both keeps just its track.
        ArrayList<TrackFileData.Point> routePoints = new ArrayList<TrackFileData.Point>();
        // the open elements, from the root the parser stands on
        ArrayList<String> path = new ArrayList<String>();
        path.add(local(p.getName()));
        TrackFileData.Point point = null;
        TrackFileData.Note note = null;
        String trackName = null;
        String metaName = null;
        StringBuilder text = new StringBuilder();
        for (int ev = p.next(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            if (ev == XmlPullParser.START_TAG) {
                String tag = local(p.getName());
                path.add(tag);
                // Clearing here means the value at an end tag holds only the text after the last
                // child, which is the element's own text for leaves like ele or time.
                text.setLength(0);
                if ("trkpt".equals(tag) || "rtept".equals(tag)) {
                    point = new TrackFileData.Point();
                    // A trkpt, rtept or wpt without lat or lon gives a null attribute, and the
                    // resulting exception makes the whole file unreadable.
                    point.latitude = Double.parseDouble(p.getAttributeValue(null, "lat").trim());
                    point.longitude = Double.parseDouble(p.getAttributeValue(null, "lon").trim());
                    ("trkpt".equals(tag) ? data.points : routePoints).add(point);
                } else if ("wpt".equals(tag)) {
                    note = new TrackFileData.Note();
                    note.latitude = Double.parseDouble(p.getAttributeValue(null, "lat").trim());
                    note.longitude = Double.parseDouble(p.getAttributeValue(null, "lon").trim());
                    data.notes.add(note);
                }
            } else if (ev == XmlPullParser.TEXT) {
                text.append(p.getText());
            } else if (ev == XmlPullParser.END_TAG) {
                // The parent is the element still open after this one closes, so ele under trkpt
                // and ele under wpt are told apart.
                String tag = path.remove(path.size() - 1);
                String parent = path.isEmpty() ? "" : path.get(path.size() - 1);
                String value = text.toString().trim();
                text.setLength(0);
                if ("trkpt".equals(tag) || "rtept".equals(tag)) {
                    point = null;
                } else if ("wpt".equals(tag)) {
                    note = null;
                } else if (null != point && ("trkpt".equals(parent) || "rtept".equals(parent))) {
                    // Only direct children of the point count; an ele nested deeper, for example
                    // in the point's extensions, has another parent and is ignored.
                    if ("ele".equals(tag)) {
                        point.altitude = number(value);
                    } else if ("time".equals(tag)) {
                        point.time = parseTime(value);
                    }
                } else if (null != note && "wpt".equals(parent)) {
                    if ("ele".equals(tag)) {
                        note.altitude = number(value);
                    } else if ("time".equals(tag)) {
                        // parseTime gives milliseconds but notes keep seconds, so 90000 ms becomes
                        // 90.0.
                        note.time = parseTime(value) / 1000.0;
                    } else if ("name".equals(tag)) {
                        note.title = value;
                    } else if ("desc".equals(tag) || ("cmt".equals(tag) && note.description.isEmpty())) {
                        // desc always replaces the description while cmt fills it only when still
                        // empty, so desc wins whichever comes first.
                        note.description = value;
                    }
                } else if ("name".equals(tag) && "metadata".equals(parent) && null == metaName) {
                    // Only the first name under metadata and the first under trk or rte are kept;
                    // later tracks' names are ignored.
                    metaName = value;
                } else if ("name".equals(tag) && ("trk".equals(parent) || "rte".equals(parent)) && null == trackName) {
                    trackName = value;
                } else if ("start_name".equals(tag)) {
                    // start_name and end_name match at any depth, which covers the trk extensions
                    // TrackFileWriter writes them in.
                    data.startName = value;
                } else if ("end_name".equals(tag)) {
                    data.endName = value;
                }
            }
        }
        if (data.points.isEmpty()) {
            data.points = routePoints;
        }
        // The track's own name wins when not empty, then the metadata name, and failing both "" so
        // read can use the file name.
        data.title = null != trackName && !trackName.isEmpty() ? trackName : (null != metaName ? metaName : "");
        return data;
    }

    private static TrackFileData readKml(XmlPullParser p) throws Exception {
        TrackFileData data = new TrackFileData();
        // the open elements, from the root the parser stands on
        ArrayList<String> path = new ArrayList<String>();
        path.add(local(p.getName()));
        StringBuilder text = new StringBuilder();
        String documentName = null;
        String trackName = null;
        // the Placemark being read
        String name = "";
        String description = "";
        String style = "";
        String when = null;
        String pointCoordinates = null;
        ArrayList<Long> trackTimes = new ArrayList<Long>();
        ArrayList<TrackFileData.Point> placemarkPoints = new ArrayList<TrackFileData.Point>();
        for (int ev = p.next(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            if (ev == XmlPullParser.START_TAG) {
                String tag = local(p.getName());
                path.add(tag);
                text.setLength(0);
                if ("Placemark".equals(tag)) {
                    // These fields are reset at every Placemark start tag, so nothing carries from
                    // one placemark to the next.
                    name = "";
                    description = "";
                    style = "";
                    when = null;
                    pointCoordinates = null;
                    placemarkPoints = new ArrayList<TrackFileData.Point>();
                } else if ("Track".equals(tag)) {
                    // A new gx:Track starts a fresh time list; its coordinates join
                    // placemarkPoints after any earlier geometry of the same placemark.
                    trackTimes = new ArrayList<Long>();
                }
            } else if (ev == XmlPullParser.TEXT) {
                text.append(p.getText());
            } else if (ev == XmlPullParser.END_TAG) {
                String tag = path.remove(path.size() - 1);
                String parent = path.isEmpty() ? "" : path.get(path.size() - 1);
                String value = text.toString().trim();
                text.setLength(0);
                if ("name".equals(tag) && "Placemark".equals(parent)) {
                    name = value;
                } else if ("name".equals(tag) && ("Document".equals(parent) || "Folder".equals(parent))
                        && null == documentName) {
                    documentName = value;
                } else if ("description".equals(tag) && "Placemark".equals(parent)) {
                    description = value;
                } else if ("styleUrl".equals(tag) && "Placemark".equals(parent)) {
                    style = value;
                } else if ("when".equals(tag) && "TimeStamp".equals(parent)) {
                    when = value;
                } else if ("when".equals(tag) && "Track".equals(parent)) {
                    trackTimes.add(parseTime(value));
                } else if ("coord".equals(tag) && "Track".equals(parent)) {
                    // "lon lat alt"
                    placemarkPoints.add(coordinates(value.replaceAll("\\s+", ",")));
                } else if ("Track".equals(tag)) {
                    // Times are paired, in order, with the last trackTimes.size() points. Example:
                    // 3 LineString points, then 5 coord and 5 when, give first = 3, so points 3 to
                    // 7 get the times. With 4 coords and 5 whens first is -1, the loop condition
                    // fails at once, and no point gets a time.
                    int first = placemarkPoints.size() - trackTimes.size();
                    for (int i = 0; i < trackTimes.size() && first + i >= 0; i++) {
                        placemarkPoints.get(first + i).time = trackTimes.get(i);
                    }
                } else if ("coordinates".equals(tag) && "LineString".equals(parent)) {
                    // Tuples are split on whitespace, and empty pieces from leading or doubled
                    // spaces are skipped.
                    for (String tuple : value.split("\\s+")) {
                        if (!tuple.isEmpty()) {
                            placemarkPoints.add(coordinates(tuple));
                        }
                    }
                } else if ("coordinates".equals(tag) && "Point".equals(parent)) {
                    pointCoordinates = value;
                } else if ("Placemark".equals(tag)) {
                    // Points from several track placemarks are appended in document order, and the
                    // first one's name is kept as the fallback title. A placemark that has points
                    // drops its Point.
                    if (!placemarkPoints.isEmpty()) {
                        data.points.addAll(placemarkPoints);
                        if (null == trackName) {
                            trackName = name;
                        }
                    } else if (null != pointCoordinates) {
                        TrackFileData.Point at = coordinates(pointCoordinates);
                        if ("#start".equals(style)) {
                            data.startName = name;
                        } else if ("#end".equals(style)) {
                            data.endName = name;
                        } else {
                            TrackFileData.Note note = new TrackFileData.Note();
                            note.title = name;
                            note.description = description;
                            note.latitude = at.latitude;
                            note.longitude = at.longitude;
                            note.altitude = at.altitude;
                            // A time of 0 means none; the TimeStamp goes from milliseconds to
                            // seconds like GPX waypoint times.
                            note.time = null == when ? 0 : parseTime(when) / 1000.0;
                            data.notes.add(note);
                        }
                    }
                }
            }
        }
        // Here the document or folder name wins over the track placemark's name, the reverse of
        // readGpx's order.
        data.title = null != documentName && !documentName.isEmpty() ? documentName
                : (null != trackName ? trackName : "");
        return data;
    }

    /** An element's number; 0 when it is empty. */
    private static double number(String value) {
        // A non-numeric value throws and makes the whole file unreadable.
        return value.isEmpty() ? 0 : Double.parseDouble(value);
    }

    /** "lon,lat[,alt]" */
    private static TrackFileData.Point coordinates(String tuple) {
        // Longitude comes first, as in KML. A tuple with one value throws on v[1], and a missing
        // altitude becomes 0. Example: "10.5,47.25" gives longitude 10.5, latitude 47.25, altitude
        // 0.
        String[] v = tuple.trim().split(",");
        TrackFileData.Point pt = new TrackFileData.Point();
        pt.longitude = Double.parseDouble(v[0].trim());
        pt.latitude = Double.parseDouble(v[1].trim());
        pt.altitude = v.length > 2 ? Double.parseDouble(v[2].trim()) : 0;
        return pt;
    }

    /** The first .kml entry of a KMZ (doc.kml by convention), or null. */
    private static byte[] kmlInKmz(byte[] bytes) throws IOException {
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bytes));
        try {
            // Entries are taken in archive order and the extension check ignores case. readAll
            // reads only to the end of the current entry, and the same size limit applies to the
            // unzipped bytes.
            for (ZipEntry e = zis.getNextEntry(); null != e; e = zis.getNextEntry()) {
                if (!e.isDirectory() && e.getName().toLowerCase().endsWith(".kml")) {
                    return readAll(zis);
                }
            }
            return null;
        } finally {
            zis.close();
        }
    }

    /**
     * Groups 1 to 6 are year to second, 7 the optional fraction digits, and 8 the optional zone as
     * Z, +hh:mm or +hhmm.
     */
    private static final Pattern ISO_TIME = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d+))?(Z|[+-]\\d{2}:?\\d{2})?");

    /** ISO 8601 date-time (UTC when no zone is given) to epoch ms; 0 when it doesn't parse. */
    static long parseTime(String s) {
        Matcher m = ISO_TIME.matcher(null == s ? "" : s.trim());
        if (!m.matches()) {
            return 0;
        }
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear drops the current time's fields, milliseconds included, so only the parsed parts
        // count.
        c.clear();
        c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        long ms = c.getTimeInMillis();
        if (null != m.group(7)) {
            // The fraction is padded and cut to three digits: .5 gives 500 ms and .1234 gives 123
            // ms.
            ms += Long.parseLong((m.group(7) + "00").substring(0, 3));
        }
        String zone = m.group(8);
        if (null != zone && !"Z".equals(zone)) {
            String digits = zone.replace(":", "");
            // The offset in minutes is moved to UTC by subtracting. Example: +08:00 gives 480
            // minutes and subtracts 28800000 ms, while -05:30 gives 330 minutes and adds 19800000
            // ms.
            int minutes = Integer.parseInt(digits.substring(1, 3)) * 60 + Integer.parseInt(digits.substring(3, 5));
            ms -= (zone.charAt(0) == '-' ? -1 : 1) * minutes * 60000L;
        }
        return ms;
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // The size check runs after each chunk, so up to MAX_SIZE plus 8192 bytes may be held
        // before it throws.
        while ((n = is.read(buf)) != -1) {
            out.write(buf, 0, n);
            if (out.size() > MAX_SIZE) {
                throw new IOException("file too large");
            }
        }
        return out.toByteArray();
    }

    /** The file's display name without its extension, for a file that names no track. */
    private static String baseName(Context context, Uri uri) {
        // The last path segment is the fallback when the provider gives no display name or the
        // query fails.
        String name = uri.getLastPathSegment();
        try {
            Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                    null, null, null);
            if (null != c) {
                if (c.moveToFirst() && null != c.getString(0)) {
                    name = c.getString(0);
                }
                c.close();
            }
        } catch (Exception ignored) {
        }
        if (null == name) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        // Only the last extension goes, and a leading dot is kept: "a.b.kml" gives "a.b" and
        // ".gpx" stays ".gpx".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String local(String name) {
        // Everything up to the first colon is dropped, so gx:Track and Track compare the same.
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }
}
