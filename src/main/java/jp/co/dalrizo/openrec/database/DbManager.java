/*
 * Keeps pending uploads in SQLite, in a table whose columns come by reflection from
 * UploadTargetsData's public instance fields. An int field becomes INTEGER, any other TEXT, and
 * movie_id is the primary key. Rows go in through toValues and come back through query, both
 * walking FIELDS. A new field adds its column only to a new database, or when DB_VERSION rises and
 * onUpgrade recreates the table. One instance serves the process.
 */
package jp.co.dalrizo.openrec.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * The uploads still to finish: one row of UploadTargetsData per movie id, one column per field.
 * The methods are synchronized, since the upload services call them from their own threads.
 */
public class DbManager extends SQLiteOpenHelper {
    private static final String DB_NAME = "openrec_upload_targets.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "upload_targets";
    private static final String WHERE_MOVIE_ID = "movie_id = ?";
    private static final ArrayList<Field> FIELDS = new ArrayList<Field>();

    static {
        // Static fields are skipped, so constants of UploadTargetsData don't become columns.
        for (Field field : UploadTargetsData.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                FIELDS.add(field);
            }
        }
    }

    private static DbManager sInstance;

    public static synchronized DbManager getInstance(Context context) {
        if (sInstance == null) {
            // The application context keeps the singleton from holding an Activity.
            sInstance = new DbManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private DbManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (");
        for (Field field : FIELDS) {
            // For a String movie_id and an int n, this builds "CREATE TABLE upload_targets
            // (movie_id TEXT PRIMARY KEY, n INTEGER, " before the trailing ", " is cut.
            sql.append(field.getName()).append(field.getType() == int.class ? " INTEGER" : " TEXT");
            sql.append(field.getName().equals("movie_id") ? " PRIMARY KEY, " : ", ");
        }
        sql.setLength(sql.length() - 2);
        db.execSQL(sql.append(')').toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every stored row is lost on an upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public synchronized boolean insertUploadTargets(UploadTargetsData data) {
        // insert returns -1 on failure, for example a second row with the same movie_id.
        return getWritableDatabase().insert(TABLE, null, toValues(data)) != -1;
    }

    public synchronized boolean updateUploadTargets(UploadTargetsData data) {
        // False when no row has this movie_id; no row is added.
        return getWritableDatabase().update(TABLE, toValues(data), WHERE_MOVIE_ID, new String[]{data.movie_id}) > 0;
    }

    /** The row of this movie, or null. */
    public synchronized UploadTargetsData getSelectedData(String movieId) {
        ArrayList<UploadTargetsData> rows = query(WHERE_MOVIE_ID, new String[]{movieId});
        // movie_id is the primary key, so there is at most one row.
        return rows.isEmpty() ? null : rows.get(0);
    }

    public synchronized boolean deleteDataByMovieId(String movieId) {
        return getWritableDatabase().delete(TABLE, WHERE_MOVIE_ID, new String[]{movieId}) > 0;
    }

    public synchronized ArrayList<UploadTargetsData> getUploadTargetsDataList() {
        return query(null, null);
    }

    private ArrayList<UploadTargetsData> query(String where, String[] args) {
        ArrayList<UploadTargetsData> rows = new ArrayList<UploadTargetsData>();
        // Null columns select all of them; a null where selects every row.
        Cursor cursor = getReadableDatabase().query(TABLE, null, where, args, null, null, null);
        try {
            while (cursor.moveToNext()) {
                UploadTargetsData data = new UploadTargetsData();
                for (Field field : FIELDS) {
                    // Throws when the table lacks a field's column.
                    int column = cursor.getColumnIndexOrThrow(field.getName());
                    field.set(data, field.getType() == int.class ? (Object) cursor.getInt(column) : cursor.getString(column));
                }
                rows.add(data);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            // Closed also when reading fails.
            cursor.close();
        }
        return rows;
    }

    private static ContentValues toValues(UploadTargetsData data) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : FIELDS) {
                Object value = field.get(data);
                // Boxed int fields go in as Integer; every other value is cast to String, and null
                // becomes SQL NULL.
                if (value instanceof Integer) {
                    values.put(field.getName(), (Integer) value);
                } else {
                    values.put(field.getName(), (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }
}
