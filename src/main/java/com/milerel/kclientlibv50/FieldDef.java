package com.milerel.kclientlibv50;

/**
 * A band slot of a print job: the query read for it (data, a QueryCursor) and where the band
 * stands in its rows.
 */
public class FieldDef {
    public Object data;
    /** Whether the query gave rows. */
    public boolean open;
    public int rowCount, columnCount;
    /** The row the band is on; -1 before the first. */
    public int currentRow = -1;
    /** Past the last row. */
    public boolean atEnd = true;
    /** The one-based number of the current row. */
    public int recordNumber;
    public int kind, flags;
    public String label = "", format = "", extra = "";
}
