/*
 * Stores matched phone-book contacts in one SQLite table that all accounts share. Each row is
 * tagged with the owner passed to the constructor, and every query and delete is limited to that
 * owner. saveLocalContactList appends a batch in one transaction. getLocalContactList reads the
 * rows back by descending auto-increment id, and deleteAll clears the owner's rows. The methods
 * are synchronized per instance, so calls through one DAO object do not interleave.
 */
package com.cyraren.smart.contact.localcontact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;

/**
 * The matched phone-book contacts of one account, kept in SQLite so the list shows at once when
 * the screen opens again.
 */
public class LocalContactDao extends SQLiteOpenHelper {
    private static final String TABLE = "local_contact";

    private final String owner;

    public LocalContactDao(Context context, String owner) {
        // Opens the file local_contact.db at schema version 1; onCreate runs only when the file is
        // first created.
        super(context, "local_contact.db", null, 1);
        this.owner = owner;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id only gives insertion order and owner separates accounts; the remaining columns
        // mirror LocalContact's fields.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, owner TEXT,"
                + " id TEXT, phone TEXT, nick TEXT, head TEXT, contactname TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Appends the list in its order, so the last one saved is read first.
     */
    public synchronized void saveLocalContactList(List<LocalContact> contacts) {
        SQLiteDatabase db = getWritableDatabase();
        // If an insert throws, the finally ends the transaction without success and the whole
        // batch rolls back.
        db.beginTransaction();
        try {
            // Existing rows are kept, so saving the same list twice stores every contact twice;
            // call deleteAll first to replace the list.
            for (LocalContact lc : contacts) {
                ContentValues values = new ContentValues();
                values.put("owner", owner);
                values.put("id", lc.getId());
                values.put("phone", lc.getPhone());
                values.put("nick", lc.getNick());
                values.put("head", lc.getHead());
                values.put("contactname", lc.getContactname());
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Newest first, as the screen shows them.
     */
    public synchronized LinkedList<LocalContact> getLocalContactList() {
        LinkedList<LocalContact> contacts = new LinkedList<>();
        Cursor c = getReadableDatabase().query(TABLE, new String[]{"id", "phone", "nick", "head", "contactname"},
                "owner = ?", new String[]{owner}, null, null, "_id DESC");
        try {
            while (c.moveToNext()) {
                LocalContact lc = new LocalContact();
                // Column indexes follow the projection order above: id, phone, nick, head,
                // contactname.
                lc.setId(c.getString(0));
                lc.setPhone(c.getString(1));
                lc.setNick(c.getString(2));
                lc.setHead(c.getString(3));
                lc.setContactname(c.getString(4));
                contacts.add(lc);
            }
        } finally {
            // Closed in finally so the cursor is released even if reading a row throws.
            c.close();
        }
        return contacts;
    }

    public synchronized void deleteAll() {
        // Only this owner's rows go; other accounts' contacts in the same table stay.
        getWritableDatabase().delete(TABLE, "owner = ?", new String[]{owner});
    }
}
