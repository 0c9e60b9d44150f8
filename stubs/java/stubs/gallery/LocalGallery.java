// Stands in for Samsung Gallery's own media database: the phone's local files in an in-memory
// SQLite table, answered under the gallery's column names for the gallery stand-ins' queries.
package stubs.gallery;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.samsung.android.gallery.database.dal.abstraction.query.QueryParams;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class LocalGallery {
    private static final String FILES = "SELECT _id AS __absID, path AS __absPath, "
        + "CASE WHEN mime LIKE 'video/%' THEN 3 ELSE 1 END AS __mediaType, mime AS __mimeType, size AS __size, "
        + "taken AS __dateTaken, taken / 1000 AS __dateModified, bucket_id AS __bucketID, bucket_id AS __albumID, "
        + "bucket_name AS __albumName, title AS __Title, 0 AS __storageType FROM files WHERE %s ORDER BY taken DESC, _id DESC";
    private static final String ALBUMS = "SELECT bucket_id AS __bucketID, bucket_id AS __albumID, bucket_name AS __Title, "
        + "count(*) AS __count, count(*) AS album_count, _id AS __absID, path AS default_cover_path, mime AS __mimeType, "
        + "max(taken) AS __dateTaken, 0 AS __ishide, 0 AS __albumType FROM files WHERE %s GROUP BY bucket_id ORDER BY bucket_name";
    private static SQLiteDatabase db;

    public static void reset() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, path TEXT, mime TEXT, size INTEGER, taken INTEGER, "
            + "bucket_id INTEGER, bucket_name TEXT, title TEXT)");
    }

    public static int bucketId(String folder) {
        return folder.toLowerCase(Locale.ROOT).hashCode();
    }

    public static long add(String path, String mime, long takenMs) {
        if (db == null) reset();
        String folder = path.substring(0, path.lastIndexOf('/'));
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("mime", mime);
        values.put("size", new File(path).length());
        values.put("taken", takenMs);
        values.put("bucket_id", bucketId(folder));
        values.put("bucket_name", folder.substring(folder.lastIndexOf('/') + 1));
        values.put("title", path.substring(path.lastIndexOf('/') + 1));
        return db.insertOrThrow("files", null, values);
    }

    public static Cursor query(QueryParams params) {
        if (db == null) reset();
        String key = params.getDbKey();
        List<String> args = new ArrayList<>();
        List<String> values = new ArrayList<>();
        String where;
        if (key.startsWith("mp://file/")) {
            if (params.getFileIds() != null) values.addAll(Arrays.asList(params.getFileIds().split(",")));
            values.add(Long.toString(params.getFileId()));
            where = in("_id", values, args);
        } else {
            for (int id : params.getAlbumIdArray()) values.add(Integer.toString(id));
            where = in("bucket_id", values, args);
        }
        String sql;
        switch (key) {
            case "mp://albums":
                sql = ALBUMS;
                break;
            case "mp://albums/files/count":
                sql = "SELECT count(*) AS __count FROM files WHERE %s";
                break;
            case "mp://albums/files/day":
                sql = "SELECT date(taken / 1000, 'unixepoch') AS __day, max(taken) AS __dateTaken, max(taken) / 1000 AS __dateModified, "
                    + "count(*) AS __count FROM files WHERE %s GROUP BY __day ORDER BY __day DESC";
                break;
            case "mp://albums/files/fileIds":
            case "mp://albums/files/fileIds_ordered":
                sql = "SELECT group_concat(_id) AS __fileIds FROM (SELECT _id FROM files WHERE %s ORDER BY taken DESC, _id DESC)";
                break;
            case "mp://albums/files/realratio":
                sql = "SELECT count(*) AS __count, group_concat('1') AS __widthList FROM files WHERE %s";
                break;
            default:
                sql = FILES;
                if (params.getLimitSize() > 0) {
                    sql += " LIMIT CAST(? AS INTEGER) OFFSET CAST(? AS INTEGER)";
                    args.add(Integer.toString(params.getLimitSize()));
                    args.add(Integer.toString(params.getLimitOffset()));
                }
        }
        return db.rawQuery(sql.replace("%s", where), args.toArray(new String[0]));
    }

    /** The ids of a local album's files, newest first; mime narrows them when not null. */
    public static Cursor ids(int bucketId, String mime) {
        if (db == null) reset();
        return db.rawQuery("SELECT _id AS __absID FROM files WHERE bucket_id = ? AND mime LIKE ? ORDER BY taken DESC, _id DESC",
            new String[] {Integer.toString(bucketId), mime == null ? "%" : mime + "/%"});
    }

    private static String in(String column, List<String> values, List<String> args) {
        if (values.isEmpty()) return "1";
        args.addAll(values);
        return column + " IN (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
    }
}
