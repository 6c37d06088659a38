package com.milerel.kclientlibv50;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * The loaded project: its database, its folder, its settings and the form on screen.
 */
public class CDadosCarregados {
    public static SQLiteDatabase database;
    /** The project's folder. */
    public static String basePath = "";
    /** Changes each time the project's data are loaded, so that cached queries are built again. */
    public static String dataVersion = "";
    /** Separates the items of option and event lists. */
    public static String tokenSeparator = ";";
    /** Whether a grid enters each new row. */
    public static boolean runRowEnter = false;
    /** 2 scales the controls of the scaled mode (dialog.modeIndex 1) to the screen. */
    public static int runMode = 0;
    public static CMyFormDlg currentForm;

    /** Opens the project database at path. */
    public static void open(String path) {
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        basePath = new File(path).getParent();
        dataVersion = Long.toString(System.nanoTime());
    }

    /** Reads the variables of the project (or of the sub-project with that table prefix). */
    public static void loadProjectVariables(String prefix, ProjectVars values, StringVariableMap strings) {
        QueryCursor cursor = new QueryCursor(database);
        if (cursor.execute("Select VARNAM, VARVAL, VARSTR From " + prefix + "MFVAR")) {
            for (; !cursor.isEof(); cursor.moveNext()) {
                values.values.put(cursor.getString(0), cursor.getString(1));
                strings.values.put(cursor.getString(0), CUtil.StringToInt(cursor.getString(2)) != 0);
            }
        }
        cursor.close();
    }

    /** Runs event eventId of form, or the project's global event when form is null, with value. */
    public static void fireFormEvent(CMyFormDlg form, Object scope, int eventId, String value, boolean changed, boolean wait, String env) {
        CMyFormDlg target = form != null ? form : currentForm;
        if (target != null) {
            target.interpreter.runFormEvent(form != null ? form.parentScope : -1, eventId, value);
        }
    }
}
