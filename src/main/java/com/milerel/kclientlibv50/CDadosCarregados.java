package com.milerel.kclientlibv50;

import android.bluetooth.BluetoothAdapter;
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

    /** The printer: its type (such as -30 ESC/POS text, -4 ZPL), and how it is reached. */
    public static int printerType = -30;
    /** 4 TCP, 5 Bluetooth socket; others a serial port or a Bluetooth address in printerAddress. */
    public static int connectionType = 0;
    /** A host, a Bluetooth address or a serial device path. */
    public static String printerAddress = "";
    public static String printerPort = "";
    /** 1 to 9: 1200 to 115200 baud. */
    public static int baudRateIndex = 5;
    public static BluetoothAdapter bluetoothAdapter;
    public static int bluetoothConnectMode = 0;
    /** Milliseconds to wait before closing a connection after a job; 0 or less for 5000. */
    public static int printerWaitTime = 0;
    /** Milliseconds between the packets sent to the printer. */
    public static int printerTimeout = 0;
    /** Milliseconds to wait after each device call. */
    public static int printDelay = 0;
    /** Milliseconds to wait for a socket to send. */
    public static int sendTimeout = 5000;
    /** Bytes a printer takes at once; 0 for no limit. */
    public static int printerBufferSize = 0;
    /** Text appended to a text printer's job. */
    public static String jobTerminator = "";
    /** The database that queries use when a job names none. */
    public static String defaultPrefix = "";

    /** Image formats of page image files. */
    public static final int DEFAULT_LANGUAGE = 0, PPLA = 1, PPLB = 2, PPLC = 3, PPLD = 4;
    /** The format of the driver's own temporary images. */
    public static int bitmapSettings = DEFAULT_LANGUAGE;

    private static final String[] MESSAGES = {
        "Cannot open the file %1!", "", "", "", "Error in the job's header!", "Wrong number of parameters for %1!", "",
        "Error expanding the query!", "Error running the query!", "", "Error printing the job!", "", "", "", "",
        "Error connecting to the printer!", "Error creating the page!", "", "Error connecting to the database!", "", "",
        "Error sending to the printer!", "", "Error creating the barcode image!"};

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

    /** The message with that number. */
    public static String getMessage(int number) {
        return number >= 0 && number < MESSAGES.length ? MESSAGES[number] : "";
    }

    /** The message with that number, its %1, %2 and %3 replaced by text, value (when not negative) and detail. */
    public static String formatMessage(int number, String text, int value, String detail) {
        return getMessage(number).replace("%1", text).replace("%2", value < 0 ? "" : Integer.toString(value)).replace("%3", detail);
    }
}
