/*
 * Builds a throwaway SQLite project database from the schema.sql resource plus each test's
 * statements, opens CMyFormDlg on it, and checks what the form makes of it. The tests cover the
 * sample project, grids filled from a table or from SQL text, row selection and editing, placement
 * in the normal and scaled modes, checkable controls and their values, and a grid whose table is
 * missing. open runs the main looper after building the activity, so each test sees a loaded form.
 */
package com.milerel.kclientlibv50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.VerticalGridView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class FormTest {
    /**
     * Form 1 holds one grid, control 5 (type 13), whose cells 6 and 7 sit inside it through CTLGRD
     * = 5. MFPTD binds the grid's columns, in PTDORD order, to NAME and QTY of the three-row ITEMS
     * table.
     */
    private static final String GRID = "INSERT INTO MFFRM VALUES (1, 'Test', 640, 960);"
            + "CREATE TABLE ITEMS (ID INTEGER, NAME TEXT, QTY REAL);"
            + "INSERT INTO ITEMS VALUES (1, 'one', 1), (2, 'two', 2.5), (3, 'three', 3);"
            + "INSERT INTO MFCTL (CTLID, CTLFRM, CTLGRD, CTLTYP, CTLX, CTLY, CTLW, CTLH) VALUES (5, 1, 0, 13, 0, 0, 300, 200),"
            + " (6, 1, 5, 1, 0, 0, 100, 20), (7, 1, 5, 1, 100, 0, 100, 20);"
            + "INSERT INTO MFPTD (PTDIDC, PTDIDP, PTDSCI, PTDPAR, PTDORD, PTDTCT, PTDTPR, PTDIND) VALUES"
            + " (5, 'ITEMS', 'NAME', 0, 1, 'CTRL(6)', 0, 2), (5, 'ITEMS', 'QTY', 0, 2, 'CTRL(7)', 1, 1);";

    private static CMyFormDlg open(String statements) throws Exception {
        File file = File.createTempFile("project", ".db");
        file.delete();
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
        String schema;
        try (InputStream in = CMyFormDlg.class.getResourceAsStream("schema.sql")) {
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Splits only at a semicolon followed by a comment, INSERT, CREATE or the end, so a
        // semicolon inside a quoted value such as 'X8;X9' is not a break. The lookahead keeps the
        // keyword at the start of the next statement.
        for (String statement : (schema + statements).split(";\\s*(?=--|INSERT|CREATE|$)")) {
            // Pieces holding only -- comments and whitespace are skipped.
            if (!statement.replaceAll("--.*", "").trim().isEmpty()) {
                database.execSQL(statement);
            }
        }
        database.close();
        // Without this extra, the activity opens the sample project, as
        // theSampleProjectShowsItsGridAndCheckBox does.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CMyFormDlg.class).putExtra(CMyFormDlg.EXTRA_DATABASE, file.getPath());
        CMyFormDlg form = Robolectric.buildActivity(CMyFormDlg.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return form;
    }

    /**
     * Sends a down and then an up, 10 ms apart, 5 pixels inside the row's container. It then runs
     * the main looper so the click is handled.
     */
    private static void tap(GridControl grid, int row) {
        View view = (View) grid.getItem(row).itemView.getParent();
        float x = view.getLeft() + 5, y = view.getTop() + 5;
        grid.listView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.listView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String cellText(GridControl grid, int row, int cell) {
        return ((TextView) grid.getItem(row).firstItems[cell].label).getText().toString();
    }

    @Test
    public void theSampleProjectShowsItsGridAndCheckBox() {
        CMyFormDlg form = Robolectric.buildActivity(CMyFormDlg.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Products", form.getTitle().toString());
        GridControl grid = (GridControl) form.controls.get(0);
        // The sample grid has 3 rows in a vertical view. Row 1 shows Bread and 2.25, and its
        // fourth cell reads "0" where row 2's reads "1".
        assertEquals(3, grid.getRowCount());
        assertTrue(grid.listView instanceof VerticalGridView);
        assertEquals(3, grid.listView.getChildCount());
        assertEquals("Bread", cellText(grid, 1, 1));
        assertEquals("2.25", cellText(grid, 1, 2));
        assertEquals("0", grid.getItem(1).firstItems[3].control.getValueString());
        assertEquals("1", grid.getItem(2).firstItems[3].control.getValueString());
        assertEquals("Only stocked", ((CheckableControl) form.controls.get(1)).getText());
    }

    @Test
    public void aGridFillsFromSqlTextInTheHorizontalLayout() throws Exception {
        // The SQL selects QTY before NAME, yet cell 0 holds the name, so cells follow the MFPTD
        // column order. ID > 1 leaves two rows, and with these properties the grid uses a
        // HorizontalGridView.
        CMyFormDlg form = open(GRID + "INSERT INTO MFPRP VALUES (5, 'SOURCE', '3'), (5, 'LAYOUT', '2'), (5, 'SQL', 'Select QTY, NAME From ITEMS Where ID > 1 Order By ID');");
        GridControl grid = (GridControl) form.controls.get(0);
        assertTrue(grid.listView instanceof HorizontalGridView);
        assertEquals(2, grid.getRowCount());
        assertEquals("two", cellText(grid, 0, 0));
        assertEquals("2.5", cellText(grid, 0, 1));
        assertEquals("three", grid.getItem(1).firstItems[0].value);
    }

    @Test
    public void rowsAreSelectedAddedRemovedAndSet() throws Exception {
        CMyFormDlg form = open(GRID + "INSERT INTO MFPRP VALUES (5, 'OPTIONS', 'X6'), (5, 'HIGHLIGHT', '3');");
        GridControl grid = (GridControl) form.controls.get(0);
        // QTY is a REAL column, so the stored 1 shows as "1.0".
        assertEquals("1.0", cellText(grid, 0, 1));
        // Tapping row 1 twice leaves it selected and highlighted, and records a single event, "1 5
        // X6", carrying control 5's OPTIONS value.
        tap(grid, 1);
        tap(grid, 1);
        assertEquals(1, grid.getSelectedIndex());
        assertEquals(grid.highlightColor, ((ColorDrawable) grid.getItem(1).itemView.getBackground()).getColor());
        assertEquals(1, form.interpreter.events.size());
        assertEquals("1 5 X6", form.interpreter.events.get(0));
        assertEquals("two", grid.getCurrentItem().firstItems[0].value);

        // Inserting at 0 returns "" and sets added.index to 0. The selection moves from 1 to 2, so
        // it stays on the same row.
        CommandSpec added = new CommandSpec(0);
        assertEquals("", grid.addItem(0, added));
        assertEquals(0, added.index);
        assertEquals(4, grid.getRowCount());
        assertEquals(2, grid.getSelectedIndex());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(4, grid.listView.getChildCount());
        assertTrue(grid.setCellValue(0, 0, "new"));
        assertTrue(grid.setCellValue(0, 1, "4"));
        // The grid has two columns, so setting cell 2 fails. A "4" in the QTY column is stored as
        // "4.0".
        assertFalse(grid.setCellValue(0, 2, "x"));
        assertEquals("new", grid.getItem(0).firstItems[0].value);
        assertEquals("4.0", grid.getItem(0).firstItems[1].value);

        // Removing the selected row clears the selection to -1 and shrinks the adapter along with
        // the rows.
        grid.removeItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, grid.getRowCount());
        assertEquals(-1, grid.getSelectedIndex());
        assertEquals(3, grid.listView.getAdapter().getItemCount());
        // An index of -1 removes every row.
        grid.removeItem(-1);
        assertEquals(0, grid.getRowCount());
    }

    @Test
    public void controlsMoveAndResizeInTheNormalAndTheScaledMode() throws Exception {
        // Adds two type-3 controls below the grid, the second a switch, for three top-level
        // controls; the grid's cells are not among them.
        CMyFormDlg form = open(GRID + "INSERT INTO MFCTL (CTLID, CTLFRM, CTLTYP, CTLX, CTLY, CTLW, CTLH) VALUES (8, 1, 3, 10, 210, 100, 30),"
                + " (9, 1, 3, 10, 250, 100, 30);INSERT INTO MFPRP VALUES (9, 'BUTTON', 'SWITCH');");
        assertEquals(3, form.controls.size());
        for (BaseControl control : form.controls) {
            // In the normal mode, setX and setWidth land in the layout params unchanged.
            control.setX(40);
            control.setWidth(160);
            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) control.getView().getLayoutParams();
            assertEquals(40, params.x);
            assertEquals(160, params.width);
            if (control.getView() instanceof SwitchContainer) {
                // the switch moves with its container, at the container's origin
                assertEquals(0, ((AbsoluteLayout.LayoutParams) ((CheckableControl) control).button.getLayoutParams()).x);
            }

            // runMode 2 with modeIndex 1 gives the scaled mode. Here getX returns the horizontally
            // scaled value, and the layout params hold that value and the vertically scaled
            // height, each converted by toPixels.
            CDadosCarregados.runMode = 2;
            form.modeIndex = 1;
            control.setX(40);
            control.setHeight(48);
            control.applyLayout();
            params = (AbsoluteLayout.LayoutParams) control.getView().getLayoutParams();
            assertEquals(form.scaleHorizontal(40), control.getX());
            assertNotEquals(40, control.getX());
            assertEquals(form.toPixels(control.getX(), 1), params.x);
            assertEquals(form.toPixels(form.scaleVertical(48), 2), params.height);
            // runMode is static, so it is reset before the next control and the next test.
            // Afterwards getX returns 40 again, so the scaled mode changed only what is reported,
            // not the stored value.
            form.modeIndex = 0;
            CDadosCarregados.runMode = 0;
            assertEquals(40, control.getX());
        }
        // a grid taken off the form still sizes its container
        GridControl grid = (GridControl) form.controls.get(0);
        grid.detachView();
        grid.setWidth(120);
        grid.setHeight(90);
        assertEquals(form.toPixels(120, 1), ((AbsoluteLayout.LayoutParams) grid.getView().getLayoutParams()).width);
    }

    @Test
    public void checkBoxesTogglesAndSwitchesTakeAndGiveTheirValue() throws Exception {
        // A 20 by 10 pixel PNG, so checkedAspect below is 20 / 10 = 2.0.
        File checked = File.createTempFile("checked", ".png");
        try (FileOutputStream out = new FileOutputStream(checked)) {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Three type-3 controls, each with checked and unchecked images: a box with text and value
        // '1', a TOGGLE with '0', and a SWITCH with 'no'. Only the box lists events.
        CMyFormDlg form = open("INSERT INTO MFFRM VALUES (1, 'Boxes', 320, 480);"
                + "INSERT INTO MFCTL (CTLID, CTLFRM, CTLTYP, CTLX, CTLY, CTLW, CTLH, CTLTXT, CTLVAL) VALUES"
                + " (1, 1, 3, 0, 0, 100, 30, 'Box', '1'), (2, 1, 3, 0, 40, 100, 30, '', '0'), (3, 1, 3, 0, 80, 100, 30, '', 'no');"
                + "INSERT INTO MFPRP VALUES (1, 'EVENTS', 'X8;X9'), (1, 'CHECKEDIMAGE', '" + checked.getPath() + "'),"
                + " (1, 'UNCHECKEDIMAGE', '" + checked.getPath() + "'), (2, 'BUTTON', 'TOGGLE'), (3, 'BUTTON', 'SWITCH'),"
                + " (2, 'CHECKEDIMAGE', '" + checked.getPath() + "'), (2, 'UNCHECKEDIMAGE', '" + checked.getPath() + "'),"
                + " (3, 'CHECKEDIMAGE', '" + checked.getPath() + "'), (3, 'UNCHECKEDIMAGE', '" + checked.getPath() + "');");
        CheckableControl box = (CheckableControl) form.controls.get(0);
        // The box with images becomes an ImageCheckBox, and the BUTTON values give a ToggleButton
        // and a SwitchContainer.
        assertTrue(box.button instanceof ImageCheckBox);
        assertNotNull(((ImageCheckBox) box.button).stateDrawable);
        assertEquals(2.0, ((ImageCheckBox) box.button).checkedAspect, 0.01);
        assertTrue(form.controls.get(1).getView() instanceof ToggleButton);
        assertTrue(form.controls.get(2).getView() instanceof SwitchContainer);
        assertEquals("1", box.getValueString());
        assertEquals("0", form.controls.get(1).getValueString());
        // A stored 'no' reads as "0".
        assertEquals("0", form.controls.get(2).getValueString());

        // Each control goes to "1" and back to "0" for every unchecked spelling, including empty,
        // upper-case and padded text.
        for (String unchecked : new String[]{"0", "", "FALSE", " no "}) {
            for (BaseControl control : form.controls) {
                control.setValue("1");
                assertEquals("1", control.getValueString());
                control.setValue(unchecked);
                assertEquals("0", control.getValueString());
            }
        }
        // setValue fires no events, even after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.interpreter.events.isEmpty());
        // Two clicks on the box record two events, X8 then X9, from its EVENTS list.
        box.button.performClick();
        box.button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[1 1 X8, 1 1 X9]", form.interpreter.events.toString());
        ((CheckableControl) form.controls.get(1)).button.performClick();
        ((CheckableControl) form.controls.get(2)).button.performClick();
        // The toggle and the switch flip to "1" on the click itself, without waiting for the
        // looper.
        assertEquals("1", form.controls.get(1).getValueString());
        assertEquals("1", form.controls.get(2).getValueString());
    }

    @Test
    public void aGridWithoutItsTableReportsTheErrorAndTheFormRuns() throws Exception {
        // Pointing MFPTD at a missing table makes the grid's query fail. The SQLite error is shown
        // in a dialog, the form keeps running, and the grid stays empty.
        CMyFormDlg form = open(GRID.replace("'ITEMS'", "'MISSING'"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(shadowOf(dialog).getMessage().toString().contains("no such table"));
        assertFalse(form.isFinishing());
        assertEquals(0, ((GridControl) form.controls.get(0)).getRowCount());
    }
}
