package com.milerel.kclientlibv50;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A query on the project database and the rows it gave, read one at a time.
 */
public class QueryCursor {
    private final SQLiteDatabase database;
    private Cursor cursor;
    public String error = "";

    public QueryCursor(SQLiteDatabase database) {
        this.database = database;
    }

    /** Runs sql with args for its '?' placeholders; false with error set when it fails. */
    public boolean execute(String sql, String... args) {
        close();
        try {
            cursor = database.rawQuery(sql, args);
            cursor.moveToFirst();
            return true;
        } catch (RuntimeException e) {
            error = String.valueOf(e.getMessage());
            return false;
        }
    }

    public void moveFirst() {
        if (cursor != null) {
            cursor.moveToFirst();
        }
    }

    public void moveNext() {
        cursor.moveToNext();
    }

    public boolean isEof() {
        return cursor == null || cursor.getCount() == 0 || cursor.isAfterLast();
    }

    /** The column's text in the current row; "" for null. */
    public String getString(int column) {
        String text = cursor.getString(column);
        return text == null ? "" : text;
    }

    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    public int getColumnCount() {
        return cursor == null ? 0 : cursor.getColumnCount();
    }

    /** Moves to the row at 0-based position; false past the rows. */
    public boolean moveTo(int position) {
        return cursor != null && cursor.moveToPosition(position);
    }

    public void close() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }
}
