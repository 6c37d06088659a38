package com.milerel.kclientlibv50;

import android.content.Context;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A grid row: the controls of the grid's row template, with the values of one record. A check
 * box of the template is a CheckableControl; any other control shows its value as text. The
 * definitions, the same for a form's controls and a row's, are the rows of MFCTL (which
 * control, where) and MFPRP (its other properties by name).
 */
@SuppressWarnings("deprecation")
public class ListItem {
    /** A control of the row: state 1 for one that takes input, 0 for text. */
    public static class Cell {
        public int id;
        public int state;
        BaseControl control;
        TextView label;
        RectBounds[] bounds = {new RectBounds(), new RectBounds()};
        String value = "";
    }

    public GridControl owner;
    public View itemView;
    private CMyFormDlg dialog;
    /** The row's controls are all in the first group. */
    public int firstCount, secondCount, thirdCount, fourthCount, fifthCount;
    public Cell[] firstItems = new Cell[0], secondItems = new Cell[0], thirdItems = new Cell[0];

    /**
     * Reads the definitions of the controls of owner (a grid's id; 0 for a form's own controls)
     * on form (0 for any form) into key and prop. Returns "" or the error.
     */
    public static String loadDefinitions(CMyFormDlg dialog, int owner, int form, QueryCursor key, QueryCursor prop) {
        String prefix = dialog.subProjectPrefix;
        String[] args = {Integer.toString(owner), Integer.toString(form)};
        if (!key.execute("Select CTLID, CTLTYP, CTLX, CTLY, CTLW, CTLH, CTLTXT, CTLVAL From " + prefix
                + "MFCTL Where CTLGRD = ? And (? = '0' Or CTLFRM = ?) Order By CTLID", args[0], args[1], args[1])) {
            return "Error reading the controls!\r\n" + key.error;
        }
        if (!prop.execute("Select PRPCTL, PRPNAM, PRPVAL From " + prefix + "MFPRP Where PRPCTL In (Select CTLID From " + prefix
                + "MFCTL Where CTLGRD = ? And (? = '0' Or CTLFRM = ?))", args[0], args[1], args[1])) {
            return "Error reading the controls' properties!\r\n" + prop.error;
        }
        return "";
    }

    /** The properties of control id, by name. */
    static Map<String, String> readProperties(QueryCursor prop, int id) {
        Map<String, String> properties = new HashMap<String, String>();
        for (prop.moveFirst(); !prop.isEof(); prop.moveNext()) {
            if (CUtil.StringToInt(prop.getString(0)) == id) {
                properties.put(prop.getString(1).toUpperCase(Locale.ROOT), prop.getString(2));
            }
        }
        return properties;
    }

    private static int number(Map<String, String> properties, String name, int otherwise) {
        return properties.containsKey(name) ? CUtil.StringToInt(properties.get(name)) : otherwise;
    }

    private static String text(Map<String, String> properties, String name, String otherwise) {
        return properties.containsKey(name) ? properties.get(name) : otherwise;
    }

    /** Places control at key's bounds in both modes. */
    private static void place(CMyFormDlg dialog, BaseControl control, QueryCursor key) {
        int mode = dialog.modeIndex;
        for (dialog.modeIndex = 0; dialog.modeIndex < 2; dialog.modeIndex++) {
            control.setX(CUtil.StringToInt(key.getString(2)));
            control.setY(CUtil.StringToInt(key.getString(3)));
            control.setWidth(CUtil.StringToInt(key.getString(4)));
            control.setHeight(CUtil.StringToInt(key.getString(5)));
        }
        dialog.modeIndex = mode;
    }

    /** The control that key's current row defines: a grid (type 13) or a check box (3); null for another type. */
    static BaseControl createControl(CMyFormDlg dialog, QueryCursor key, Map<String, String> properties) {
        BaseControl control;
        int type = CUtil.StringToInt(key.getString(1));
        if (type == 13) {
            GridControl grid = new GridControl();
            grid.sourceType = number(properties, "SOURCE", 2);
            grid.sourceName = text(properties, "SOURCENAME", "");
            grid.tableName = text(properties, "TABLE", "");
            grid.sqlText = text(properties, "SQL", "");
            grid.orderClause = text(properties, "FILTER", "");
            grid.groupClause = text(properties, "ORDER", "");
            grid.gridTypes[0] = grid.gridTypes[1] = number(properties, "LAYOUT", 1);
            grid.columnCounts[0] = grid.columnCounts[1] = Math.max(1, number(properties, "COLUMNS", 1));
            for (ColumnSizes size : grid.sizes) {
                size.width = number(properties, "CELLWIDTH", CUtil.StringToInt(key.getString(4)));
                size.height = number(properties, "CELLHEIGHT", 20);
            }
            grid.layoutMode = number(properties, "HIGHLIGHT", 1);
            grid.setOptions(text(properties, "OPTIONS", ""));
            control = grid;
        } else if (type == 3) {
            CheckableControl box = new CheckableControl();
            box.buttonType = CheckableControl.ButtonType.valueOf(text(properties, "BUTTON", "NORMAL"));
            control = box;
        } else {
            return null;
        }
        control.dialog = dialog;
        control.recordId = CUtil.StringToInt(key.getString(0));
        control.text = key.getString(6);
        control.value = key.getString(7);
        control.color = text(properties, "COLOR", control.color);
        control.textColor = text(properties, "TEXTCOLOR", control.textColor);
        control.backgroundColor = text(properties, "BACKCOLOR", control.backgroundColor);
        control.parseEvents(text(properties, "EVENTS", ""));
        // Only a plain check box shows images.
        if (type == 3 && ((CheckableControl) control).buttonType == CheckableControl.ButtonType.NORMAL && properties.containsKey("CHECKEDIMAGE")) {
            ((CheckableControl) control).setImages(true, properties.get("CHECKEDIMAGE"), text(properties, "UNCHECKEDIMAGE", ""), false);
        }
        place(dialog, control, key);
        return control;
    }

    /** Builds the row's controls from the definitions that loadDefinitions read. */
    public void init(CMyFormDlg dialog, int owner, int form, boolean show, QueryCursor key, QueryCursor prop) {
        this.dialog = dialog;
        firstItems = new Cell[key.getCount()];
        firstCount = 0;
        for (key.moveFirst(); !key.isEof(); key.moveNext()) {
            Cell cell = new Cell();
            cell.id = CUtil.StringToInt(key.getString(0));
            cell.control = createControl(dialog, key, readProperties(prop, cell.id));
            cell.state = cell.control instanceof CheckableControl ? 1 : 0;
            if (cell.control == null) {
                cell.value = key.getString(7);
                for (int mode = 0; mode < 2; mode++) {
                    cell.bounds[mode].setX(CUtil.StringToInt(key.getString(2)));
                    cell.bounds[mode].setY(CUtil.StringToInt(key.getString(3)));
                    cell.bounds[mode].setWidth(CUtil.StringToInt(key.getString(4)));
                    cell.bounds[mode].setHeight(CUtil.StringToInt(key.getString(5)));
                }
            }
            firstItems[firstCount++] = cell;
        }
    }

    /** The row's view, made on first use. */
    ItemContainer getItemView(Context context) {
        if (itemView == null) {
            ItemContainer container = new ItemContainer(dialog, null, context);
            // A tap on the row selects it.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    owner.selectItem(ListItem.this, false);
                }
            });
            for (int i = 0; i < firstCount; i++) {
                Cell cell = firstItems[i];
                if (cell.control != null) {
                    cell.control.attachView(container, container.getChildCount(), context, null);
                } else {
                    cell.label = new TextView(context);
                    cell.label.setText(cell.value);
                    container.addView(cell.label, labelParams(cell));
                }
            }
            itemView = container;
        }
        return (ItemContainer) itemView;
    }

    private AbsoluteLayout.LayoutParams labelParams(Cell cell) {
        RectBounds bounds = cell.bounds[dialog.modeIndex];
        return new AbsoluteLayout.LayoutParams(dialog.toPixels(bounds.getWidth(), 1), dialog.toPixels(bounds.getHeight(), 2),
                dialog.toPixels(bounds.getX(), 1), dialog.toPixels(bounds.getY(), 2));
    }

    private Cell find(int id) {
        for (int i = 0; i < firstCount; i++) {
            if (firstItems[i].id == id) {
                return firstItems[i];
            }
        }
        return null;
    }

    /** Shows value in control id; a check box takes it as its state. */
    public void setPlainValue(int id, String value) {
        Cell cell = find(id);
        if (cell == null) {
            return;
        }
        cell.value = value;
        if (cell.control != null) {
            cell.control.setValue(value);
        } else if (cell.label != null) {
            cell.label.setText(value);
        }
    }

    /** Shows a number in control id with type decimals; text that is no number as it is. */
    public void setFormattedValue(int id, int type, String value) {
        String number = value.trim();
        setPlainValue(id, CUtil.isNumeric(number, number.length())
                ? String.format(Locale.ROOT, "%." + type + "f", CUtil.StringToDouble(number)) : value);
    }

    /** Places the row's controls for the form's current mode. */
    public void updateLayout() {
        for (int i = 0; i < firstCount; i++) {
            Cell cell = firstItems[i];
            if (cell.control != null) {
                cell.control.applyLayout();
            } else if (cell.label != null) {
                cell.label.setLayoutParams(labelParams(cell));
            }
        }
    }

    /** Rows run no work of their own, so there is nothing to stop. */
    public void stop() {
    }

    /** Takes the row's controls off its view, keeping their values. */
    public void dispose() {
        for (int i = 0; i < firstCount; i++) {
            if (firstItems[i].control != null && firstItems[i].control.getView() != null) {
                firstItems[i].control.detachView();
            }
        }
        itemView = null;
    }
}
