/*
 * Keeps program schedule rows in a local SQLite table whose text id is the primary key. onUpgrade
 * drops and recreates the table, so a version change discards all stored rows. addContact copies
 * one schedule's fields, including its program's name and id, into a row and closes the
 * connection. addContacts is serialised by a static flag shared by all instances: while the flag
 * is set it reposts itself every 100 ms; otherwise it sets the flag, opens and closes a writable
 * database, clears the flag and calls the loader callback.
 */
package ag.a24h.db;

import ag.a24h.api.models.Schedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import com.google.gson.Gson;

public class DBSchedule extends SQLiteOpenHelper   {
    public interface dbLoad {
        public void onLoad();
    }
    /**
     * Static, so one busy state is shared by every DBSchedule instance; addContacts sets it while
     * working and clears it afterward.
     */
    protected static boolean isLoad = false;
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing databases, which drops
     * every stored schedule row.
     */
    private static final int DATABASE_VERSION = 2;
    public static final String TAG = "DBSchedule";
    private static final String DATABASE_NAME = "dbEpg";
    private static final String TABLE_CONTACTS = "schedule";
    // Contacts Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_CHANNEL = "channel_id";
    private static final String KEY_TIME = "timestamp";
    public DBSchedule(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
	// Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns id, time, date and channel_id are NOT NULL and the rest may be null; the quoted
        // column names must match the ContentValues keys used in addContact.
        String CREATE_CONTACTS_TABLE = "CREATE TABLE " + TABLE_CONTACTS
                + "(" + KEY_ID + " "  + " TEXT(16)"+ " NOT NULL," + "\"time\"" + "  TEXT(5)" + " NOT NULL,"+ "\"date\"" + "  TEXT(10)" + " NOT NULL,"+ "\"" + KEY_CHANNEL + "\"" + "  INTEGER" + " NOT NULL,"
                + "\"" + KEY_TIME + "\"" + "  NUMERIC,"
                + "\"duration\"" + "  INTEGER,"
                + "\"program_id\"" + "  INTEGER,"
                + "\"source\"" + "  TEXT,"
                + "\"name\"" + "  TEXT," + "PRIMARY KEY (\"id\")" + ")";
        db.execSQL(CREATE_CONTACTS_TABLE);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
        // Create tables again
        onCreate(db);
    }

    // Adding new contact
    public void addContact(final Schedule data) {
        final SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // id is the primary key, so inserting an entry whose id is already stored fails; db.insert
        // signals this by returning -1, the result is discarded and the existing row stays
        // unchanged.
        values.put(KEY_ID, data.getId());
        values.put("time", data.time);
        values.put("date", data.date);
        values.put(KEY_CHANNEL, data.channel_id);
        values.put(KEY_TIME, data.timestamp);
        values.put("duration", data.duration);
        // data.program must be non-null here, or a NullPointerException is thrown before anything
        // is inserted.
        values.put("name", data.program.name);
        values.put("program_id", data.program.getId());
        // Inserting Row
        db.insert(TABLE_CONTACTS, null, values);
        db.close(); // Closing database connection
    }
    public void addContacts(final Schedule data[], boolean cur, final dbLoad loader) {
        // While another call holds the flag, the same arguments are retried after 100 ms; retries
        // repeat until the flag clears.
        if(isLoad) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() { addContacts(data, cur, loader);
                }
            }, 100);
            return;
        }
        isLoad = true;

        SQLiteDatabase db = this.getWritableDatabase();
        Gson gson = new Gson();
        db.close(); // Closing database connection

        isLoad = false;
        // loader may be null; when given, it runs after the flag is cleared, so it can start
        // another addContacts without being delayed.
        if(loader != null)
            loader.onLoad();
    }
}
