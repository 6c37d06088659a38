package com.milerel.kclientlibv50;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.AbsoluteLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The form screen, the start of the client library. Started with a project database and a form
 * id (the extras EXTRA_DATABASE and EXTRA_FORM; by default the sample project and its form 1),
 * it opens the project and puts the form's controls on an AbsoluteLayout: each grid filled from
 * its data source, each check box with its value.
 */
@SuppressWarnings("deprecation")
public class CMyFormDlg extends Activity {
    public static final String EXTRA_DATABASE = "database";
    public static final String EXTRA_FORM = "form";

    /** 0 the normal mode, 1 the scaled mode; controls keep their bounds for each. */
    public int modeIndex;
    public Handler uiHandler;
    /** The table prefix of the sub-project the form belongs to. */
    public String subProjectPrefix = "";
    /** The form's id, the scope of its controls' scripts. */
    public int parentScope;
    /** Background scripts that are running. */
    public AtomicInteger activeCount = new AtomicInteger();
    public boolean stepMode, inputBlocked;
    /** The environment that colours, fonts and paths are looked up in. */
    public String env = "";
    public ScriptInterpreter interpreter = new ScriptInterpreter();
    public AbsoluteLayout root;
    public final List<BaseControl> controls = new ArrayList<BaseControl>();
    /** The grid row last initialised or entered. */
    public ListItem currentRow;
    /** The form's size in form units, which the scaled mode fits to the screen. */
    private int designWidth = 320, designHeight = 480;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHandler = new Handler(Looper.getMainLooper());
        String database = getIntent().getStringExtra(EXTRA_DATABASE);
        parentScope = getIntent().getIntExtra(EXTRA_FORM, 1);
        CDadosCarregados.open(database != null ? database : createSampleProject().getPath());
        CDadosCarregados.currentForm = this;
        root = new AbsoluteLayout(this);
        setContentView(root);

        QueryCursor form = new QueryCursor(CDadosCarregados.database);
        if (form.execute("Select FRMNAM, FRMW, FRMH From " + subProjectPrefix + "MFFRM Where FRMID = ?", Integer.toString(parentScope)) && !form.isEof()) {
            setTitle(form.getString(0));
            designWidth = Math.max(1, CUtil.StringToInt(form.getString(1)));
            designHeight = Math.max(1, CUtil.StringToInt(form.getString(2)));
        }
        form.close();
        loadControls();
    }

    /** Puts the form's controls on the layout and fills each grid. */
    private void loadControls() {
        QueryCursor key = new QueryCursor(CDadosCarregados.database);
        QueryCursor prop = new QueryCursor(CDadosCarregados.database);
        String error = ListItem.loadDefinitions(this, 0, parentScope, key, prop);
        for (; error.equals("") && !key.isEof(); key.moveNext()) {
            BaseControl control = ListItem.createControl(this, key, ListItem.readProperties(prop, CUtil.StringToInt(key.getString(0))));
            if (control != null) {
                control.attachView(root, root.getChildCount(), this, null);
                controls.add(control);
            }
        }
        key.close();
        prop.close();
        for (BaseControl control : controls) {
            if (control instanceof GridControl && ((GridControl) control).loadColumns()) {
                String gridError = ((GridControl) control).refresh(2);
                if (!gridError.equals("")) {
                    error = gridError;
                }
            }
        }
        if (!error.equals("")) {
            CUtil.ShowMessage("Error", error, this, uiHandler);
        }
    }

    /** The sample project, written from the schema and the sample data into the app's files. */
    private File createSampleProject() {
        File file = getDatabasePath("sample.db");
        file.getParentFile().mkdirs();
        file.delete();
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String script : new String[]{"schema.sql", "sample.sql"}) {
            for (String statement : readResource(script).split(";\\s*\\n")) {
                if (!statement.trim().isEmpty()) {
                    database.execSQL(statement);
                }
            }
        }
        database.close();
        return file;
    }

    private static String readResource(String name) {
        try (InputStream in = CMyFormDlg.class.getResourceAsStream(name)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(name, e);
        }
    }

    /** Form units in pixels: axis 1 horizontal, 2 vertical. */
    public int toPixels(int units, int axis) {
        return Math.round(units * getResources().getDisplayMetrics().density);
    }

    /** A horizontal size of the form in the scaled mode: fitted to the screen's width. */
    public int scaleHorizontal(int units) {
        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        return Math.round(units * (metrics.widthPixels / metrics.density) / designWidth);
    }

    public int scaleVertical(int units) {
        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        return Math.round(units * (metrics.heightPixels / metrics.density) / designHeight);
    }

    /** A grid row becomes the current row. */
    public void enterRow(Object scope, int first, int second, ListItem row) {
        currentRow = row;
    }

    /** A grid row is set up before it is entered. */
    public void initRow(boolean show, int first, int second, int look, ListItem row) {
        currentRow = row;
    }

    /** A barcode read with no scan pending: control target (a form control's id) takes it as its value. */
    public void addScannedInput(final int target, final String value, String options, String symbology, boolean append, String prefix, String suffix) {
        CUtil.RunOnUiThread(false, uiHandler, new UiAction() {
            public void run() {
                for (BaseControl control : controls) {
                    if (control.recordId == target) {
                        control.setValue(value);
                    }
                }
            }
        });
    }
}
