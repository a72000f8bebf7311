/*
 * Serialises a TrackFileData to a file. export picks the Documents folder and a file name from the
 * title, writeFile opens the stream, and writeGpx or writeKml drive one XmlSerializer set up by
 * start. Numbers go through num and times through isoTime so TrackFileReader reads the same values
 * back. The start and end names travel in GPX extensions or in #start and #end placemarks, which
 * is where the reader looks for them.
 */
package app.track;

import android.content.Context;
import android.os.Environment;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes a TrackFileData as GPX 1.1, KML 2.2 (the points with their times as a gx:Track) or KMZ
 * (that KML zipped as doc.kml) under the app's external Documents folder, where the FileProvider
 * shares it from. Coordinates are the raw WGS-84 ones, as GPX and KML expect.
 */
public class TrackFileWriter {
    static final String GPX_NS = "http://www.topografix.com/GPX/1/1";
    static final String KML_NS = "http://www.opengis.net/kml/2.2";
    static final String GX_NS = "http://www.google.com/kml/ext/2.2";
    /** The track's start and end names, which GPX has no element for, go in its extensions. */
    static final String ST_NS = "https://sharetrack.example/xmlns/1";

    /**
     * Writes data as format ("gpx", "kml" or "kmz") to Documents/<title>.<format>; returns the file,
     * or null when the folder is missing or writing fails.
     */
    public static File export(Context context, TrackFileData data, String format) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (null == dir || (!dir.exists() && !dir.mkdirs())) {
            return null;
        }
        // Runs of characters not allowed in file names, dots and whitespace become one underscore,
        // so "My walk 2.0" gives My_walk_2_0. A title made only of such characters falls back to
        // track.
        String name = data.title.replaceAll("[\\\\/:*?\"<>|.\\s]+", "_");
        if (name.isEmpty() || name.matches("_+")) {
            name = "track";
        }
        // An existing file with the same name is overwritten, since FileOutputStream truncates it.
        File out = new File(dir, name + "." + format);
        try {
            if ("kmz".equals(format)) {
                // The KML is first written as doc.kml under the cache folder and removed after
                // zipping.
                File tmpDir = new File(context.getCacheDir(), "kmz");
                if (!tmpDir.exists() && !tmpDir.mkdirs()) {
                    return null;
                }
                File kml = new File(tmpDir, "doc.kml");
                writeFile(kml, data, "kml");
                File zip = AppUtils.zipFile(kml, out.getAbsolutePath());
                kml.delete();
                return zip;
            }
            writeFile(out, data, format);
            return out;
        } catch (Exception e) {
            e.printStackTrace();
            // A failed write removes the partial output so no broken file is left for sharing.
            out.delete();
            return null;
        }
    }

    static void writeFile(File file, TrackFileData data, String format) throws IOException {
        OutputStream os = new FileOutputStream(file);
        try {
            // Every format except gpx is written as KML, which includes the inner file of a KMZ.
            if ("gpx".equals(format)) {
                writeGpx(os, data);
            } else {
                writeKml(os, data);
            }
        } finally {
            os.close();
        }
    }

    public static void writeGpx(OutputStream os, TrackFileData data) throws IOException {
        XmlSerializer x = start(os);
        // Prefixes are declared before the root start tag so their xmlns attributes land on gpx.
        x.setPrefix("", GPX_NS);
        x.setPrefix("sharetrack", ST_NS);
        x.startTag(GPX_NS, "gpx");
        x.attribute(null, "version", "1.1");
        x.attribute(null, "creator", "ShareTrack");
        x.startTag(GPX_NS, "metadata");
        text(x, GPX_NS, "name", data.title);
        x.endTag(GPX_NS, "metadata");
        // GPX 1.1 orders metadata, then wpt, then trk, so waypoints are written before the track.
        for (TrackFileData.Note n : data.notes) {
            x.startTag(GPX_NS, "wpt");
            x.attribute(null, "lat", num(n.latitude));
            x.attribute(null, "lon", num(n.longitude));
            text(x, GPX_NS, "ele", num(n.altitude));
            // A time of 0 means unknown and is left out. Note seconds go back to milliseconds, so
            // 90.0 s gives 90000.
            if (n.time > 0) {
                text(x, GPX_NS, "time", isoTime(Math.round(n.time * 1000)));
            }
            text(x, GPX_NS, "name", n.title);
            text(x, GPX_NS, "desc", n.description);
            x.endTag(GPX_NS, "wpt");
        }
        x.startTag(GPX_NS, "trk");
        text(x, GPX_NS, "name", data.title);
        // The extensions block precedes trkseg, as GPX 1.1 orders trk children; readGpx matches
        // start_name and end_name by local name at any depth.
        x.startTag(GPX_NS, "extensions");
        text(x, ST_NS, "start_name", data.startName);
        text(x, ST_NS, "end_name", data.endName);
        x.endTag(GPX_NS, "extensions");
        x.startTag(GPX_NS, "trkseg");
        for (TrackFileData.Point p : data.points) {
            x.startTag(GPX_NS, "trkpt");
            x.attribute(null, "lat", num(p.latitude));
            x.attribute(null, "lon", num(p.longitude));
            text(x, GPX_NS, "ele", num(p.altitude));
            if (p.time > 0) {
                text(x, GPX_NS, "time", isoTime(p.time));
            }
            x.endTag(GPX_NS, "trkpt");
        }
        x.endTag(GPX_NS, "trkseg");
        x.endTag(GPX_NS, "trk");
        x.endTag(GPX_NS, "gpx");
        x.endDocument();
    }

    /**
     * Placemarks styled #start, #end and #note carry the start and end names and the notes; the one
     * styled #track holds the points: a gx:Track (one when per point) when every point has a time,
     * else a LineString.
     */
    public static void writeKml(OutputStream os, TrackFileData data) throws IOException {
        XmlSerializer x = start(os);
        x.setPrefix("", KML_NS);
        x.setPrefix("gx", GX_NS);
        x.startTag(KML_NS, "kml");
        x.startTag(KML_NS, "Document");
        text(x, KML_NS, "name", data.title);
        // The start, end and note styles are empty IconStyles that let the styleUrl references
        // resolve; the reader tells placemarks apart by those references.
        for (String id : new String[]{"start", "end", "note"}) {
            x.startTag(KML_NS, "Style");
            x.attribute(null, "id", id);
            x.startTag(KML_NS, "IconStyle");
            x.endTag(KML_NS, "IconStyle");
            x.endTag(KML_NS, "Style");
        }
        x.startTag(KML_NS, "Style");
        x.attribute(null, "id", "track");
        x.startTag(KML_NS, "LineStyle");
        text(x, KML_NS, "color", "ff0000ff");
        text(x, KML_NS, "width", "4");
        x.endTag(KML_NS, "LineStyle");
        x.endTag(KML_NS, "Style");

        // Start and end placemarks sit on the first and last points and get neither description
        // nor time; with no points they are left out.
        if (!data.points.isEmpty()) {
            pointPlacemark(x, data.startName, null, "#start", 0, data.points.get(0).latitude,
                    data.points.get(0).longitude, data.points.get(0).altitude);
            TrackFileData.Point end = data.points.get(data.points.size() - 1);
            pointPlacemark(x, data.endName, null, "#end", 0, end.latitude, end.longitude, end.altitude);
        }
        for (TrackFileData.Note n : data.notes) {
            pointPlacemark(x, n.title, n.description, "#note", n.time, n.latitude, n.longitude, n.altitude);
        }

        x.startTag(KML_NS, "Placemark");
        text(x, KML_NS, "name", data.title);
        text(x, KML_NS, "styleUrl", "#track");
        // gx:Track needs a time for each coordinate, so one untimed point switches the whole track
        // to a LineString. An empty list also takes the LineString path, with empty coordinates.
        boolean timed = !data.points.isEmpty();
        for (TrackFileData.Point p : data.points) {
            timed &= p.time > 0;
        }
        if (timed) {
            x.startTag(GX_NS, "Track");
            text(x, KML_NS, "altitudeMode", "absolute");
            for (TrackFileData.Point p : data.points) {
                // All when elements come before all coord elements, in the same point order, and
                // readKml pairs them by position.
                text(x, KML_NS, "when", isoTime(p.time));
            }
            for (TrackFileData.Point p : data.points) {
                text(x, GX_NS, "coord", num(p.longitude) + " " + num(p.latitude) + " " + num(p.altitude));
            }
            x.endTag(GX_NS, "Track");
        } else {
            x.startTag(KML_NS, "LineString");
            text(x, KML_NS, "altitudeMode", "absolute");
            StringBuilder sb = new StringBuilder();
            for (TrackFileData.Point p : data.points) {
                // LineString tuples are lon,lat,alt separated by spaces, and the trailing space is
                // trimmed.
                sb.append(num(p.longitude)).append(',').append(num(p.latitude)).append(',')
                        .append(num(p.altitude)).append(' ');
            }
            text(x, KML_NS, "coordinates", sb.toString().trim());
            x.endTag(KML_NS, "LineString");
        }
        x.endTag(KML_NS, "Placemark");
        x.endTag(KML_NS, "Document");
        x.endTag(KML_NS, "kml");
        x.endDocument();
    }

    private static void pointPlacemark(XmlSerializer x, String name, String description, String style,
                                       double timeSeconds, double lat, double lon, double alt) throws IOException {
        x.startTag(KML_NS, "Placemark");
        text(x, KML_NS, "name", name);
        // A null description writes no element, unlike text, which writes an empty element for
        // null.
        if (null != description) {
            text(x, KML_NS, "description", description);
        }
        text(x, KML_NS, "styleUrl", style);
        if (timeSeconds > 0) {
            x.startTag(KML_NS, "TimeStamp");
            text(x, KML_NS, "when", isoTime(Math.round(timeSeconds * 1000)));
            x.endTag(KML_NS, "TimeStamp");
        }
        x.startTag(KML_NS, "Point");
        text(x, KML_NS, "coordinates", num(lon) + "," + num(lat) + "," + num(alt));
        x.endTag(KML_NS, "Point");
        x.endTag(KML_NS, "Placemark");
    }

    private static XmlSerializer start(OutputStream os) throws IOException {
        XmlSerializer x = Xml.newSerializer();
        x.setOutput(os, "UTF-8");
        x.startDocument("UTF-8", true);
        x.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        return x;
    }

    /**
     * Null values become empty elements rather than being left out.
     */
    private static void text(XmlSerializer x, String ns, String tag, String value) throws IOException {
        x.startTag(ns, tag);
        x.text(null == value ? "" : value);
        x.endTag(ns, tag);
    }

    /** Plain decimal, exact: read back it gives the same double. */
    static String num(double d) {
        // BigDecimal.valueOf goes through Double.toString, and toPlainString avoids exponent
        // notation, so 1.0E-5 becomes 0.000010.
        return BigDecimal.valueOf(d).toPlainString();
    }

    static String isoTime(long millis) {
        // A new formatter per call keeps no SimpleDateFormat state between calls. Output is always
        // UTC with three millisecond digits, the form parseTime reads back exactly.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }
}
