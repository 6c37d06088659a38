package com.milerel.kclientlibv50;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * A connection to a grid's data source, a SQLite database: the project database, or a database
 * file in the project's folder named by the source. It runs one query at a time and reads its
 * rows.
 */
public class DbConnection {
    public String error = "";
    public String tablePrefix = "";
    public boolean quoteNames = true;
    /** SQLite has no table hints. */
    public boolean useNoLock = false;
    /** Queries are read in pages with LIMIT and OFFSET. */
    public boolean pagedQueries = true;

    private String path;
    private SQLiteDatabase database;
    /** The last query's rows. */
    public QueryCursor result;

    /** Opens source ("" for the project database); the tables are those its queries will read. */
    public boolean open(String source, String table, String table2, boolean readOnly) {
        path = source.equals("") ? null : CUtil.fixPath(CDadosCarregados.basePath + "\\" + source);
        return ReConnect();
    }

    public boolean ReConnect() {
        try {
            if (path == null) {
                database = CDadosCarregados.database;
            } else if (database == null || !database.isOpen()) {
                database = SQLiteDatabase.openDatabase(new File(path).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            }
            return true;
        } catch (RuntimeException e) {
            error = String.valueOf(e.getMessage());
            return false;
        }
    }

    public boolean Execute(String sql) {
        closeResult();
        result = new QueryCursor(database);
        if (!result.execute(sql)) {
            error = result.error;
            return false;
        }
        return true;
    }

    private void closeResult() {
        if (result != null) {
            result.close();
            result = null;
        }
    }

    /** The rows of the last query, or of its page. */
    public int GetRecordCount() {
        return result == null ? 0 : result.getCount();
    }

    public int GetColumnCount() {
        return result == null ? 0 : result.getColumnCount();
    }

    public void MoveFirst() {
        result.moveFirst();
    }

    public void MoveNext() {
        result.moveNext();
    }

    public boolean IsEOF() {
        return result == null || result.isEof();
    }

    /** The column's text in the current row; "" for null. */
    public String GetFieldValueString(int column) {
        return result.getString(column);
    }

    /** The last query's rows, for a caller that keeps them after setting result to null. */
    public QueryCursor takeResultSet() {
        return result;
    }

    /** Ends the query, and closes a database that this connection opened. */
    public void FreeConnection() {
        closeResult();
        if (path != null && database != null) {
            database.close();
        }
        database = null;
    }
}
