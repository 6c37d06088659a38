/*
 * Shows database rows as a scrollable grid of ListItem rows inside an ItemContainer, using a
 * leanback HorizontalGridView or VerticalGridView chosen per layout mode. refresh clears the old
 * rows and builds SQL, either from the MFPTD rows through buildQuery or by translating sqlText. It
 * runs that SQL on a DbConnection, prepareItems sizes the items array and installs a GridAdapter,
 * and fillRows creates one ListItem per record, copying fields through the column map built by
 * loadColumns. items and itemCount are written by the filling thread, while insertedCount changes
 * only inside UiActions given to CUtil.RunOnUiThread, so the adapter learns of rows only as
 * notifyInserted, addItem and removeItem report them. The volatile loading and cancelled flags and
 * an optional ExecutorService for per-row background scripts let readers such as getCount,
 * waitForItem and awaitExecutor poll until filling ends, and let stopExecutor cancel it.
 */
package com.milerel.kclientlibv50;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.EditText;

import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class GridControl
	extends BaseControl
{
    /**
     * Each flag is turned on by its own token in setOptions, which first clears all five, so these
     * true defaults hold only until setOptions runs.
     */
    boolean selectOnTouch = true, notifySelection = true, refreshOnChange = true, runScripts = true;
    boolean useExecutor = true;
    
    /**
     * Indexed by dialog.modeIndex (0 or 1). A gridTypes value of 2 selects a HorizontalGridView
     * and any other value a VerticalGridView; columnCounts gives the span count, which is rows for
     * horizontal grids and columns for vertical ones.
     */
    int[] gridTypes = new int[2];
    /**
     * Per-mode cell size in dialog units: height becomes the row height of a horizontal grid and
     * width the column width of a vertical one.
     */
    ColumnSizes[] sizes = new ColumnSizes[2];
    int[] columnCounts = new int[2];
    
    /**
     * Recomputed in attachView as ten times the current mode's column count before it is passed to
     * setItemViewCacheSize.
     */
    int itemCacheSize = 10;

    /**
     * In refresh, orderClause is translated as the filter text and groupClause as the Order By
     * text; a dbVersion of "2.4" switches both to translateLegacy.
     */
    String dbVersion="", orderClause="", groupClause="";
    /**
     * Values 0 and 1 make refresh return without loading; 2 builds the query from MFPTD in
     * buildQuery; 3 maps fields through controlOrders; any value other than 2 gets its query by
     * translating sqlText.
     */
    int sourceType=0;
    String tableName="", sourceName="", sqlText="";
    
    /**
     * lastMode holds the modeIndex last laid out, so applyLayout can detect a mode switch;
     * backgroundColor comes from setColor and is put back on a row that loses the COLOR highlight.
     */
    int lastMode, backgroundColor;
    /**
     * itemCount counts rows created in items; insertedCount counts rows already reported to the
     * adapter on the UI thread and can lag behind itemCount while a fill is running.
     */
    AtomicInteger itemCount = new AtomicInteger(0), insertedCount = new AtomicInteger(0);
    
    /**
     * Set to -1 when nothing is selected. runRowScript, createItem and fillRows overwrite it for a
     * moment so row events see the row being processed, then restore it.
     */
    int selectedIndex = -1;
    ListItem[] items=null;
    /**
     * capacity is the length of items. When columnWidths or rowHeights are non-null they have the
     * same length, and -1 marks rows with no size set through setItemWidth or setItemHeight.
     */
    int capacity;
    int[] columnWidths=null, rowHeights=null;
    
    int controlCount=0;
    /**
     * Parallel arrays with one entry per column read by loadColumns: the control id, its type
     * (above zero means formatted values), and the record field index it reads from.
     */
    int[] controlIds=null, controlTypes=null, controlOrders=null;

    /**
     * Volatile because the fill thread and executor tasks write these flags while other threads
     * poll them.
     */
    private volatile boolean loading = false, cancelled = false;
    private volatile ExecutorService executor = null;
    /**
     * Claimed inside a synchronized block in refresh so only one refresh builds and loads at a
     * time.
     */
    private volatile boolean refreshing = false;
    
    DbConnection connection = null;
    /**
     * The built query parts are reused until CDadosCarregados.dataVersion differs from
     * cachedVersion.
     */
    boolean queryBuilt = false;
    String cachedVersion="";
    /**
     * Paging state for connections with pagedQueries: rowOffset advances by 200 per page, and
     * limitedQuery is sqlQuery with LIMIT and OFFSET appended.
     */
    int rowOffset=0;
    String sqlQuery="", joinClause="", groupByList="", selectList="";
    String limitedQuery="";
    String pageSizeText = CUtil.intToString(200);
    
    /**
     * container is the view returned by getView and holds listView as child 0; overlay is the
     * highlight view moved between rows in layoutMode 2.
     */
    public ItemContainer container = null;
    public RecyclerView listView = null;
    ItemContainer overlay;
    
    /**
     * Parsed once from a fixed color string; used as the overlay highlight in layoutMode 2 and as
     * the selected row's background in layoutMode 3.
     */
    public int highlightColor = CUtil.ParseColor("041164204", "");
    public int layoutMode = 1;

    /**
     * Opened by loadColumns and passed to every ListItem.init, so they must be loaded before
     * createItem runs.
     */
    QueryCursor keyCursor=null, propCursor=null;
    
    public GridControl()
    {
        // bounds and sizes need both entries in place before any setter runs, because every setter
        // indexes them by dialog.modeIndex.
        typeCode=13;
        kindCode = 0;
        bounds=new RectBounds[2];
        bounds[0]=new RectBounds();
        bounds[1]=new RectBounds();
        sizes[0] = new ColumnSizes();
        sizes[1] = new ColumnSizes();
        name="";
    }
    
    @Override
    public void setHeight(int value)
    {
        // When modeIndex is 1 and runMode is 2, the value is scaled through the dialog before it
        // is stored, so bounds keeps the scaled height.
        if (dialog.modeIndex == 1 && CDadosCarregados.runMode == 2)
            value = dialog.scaleVertical(value);
        bounds[dialog.modeIndex].setHeight(value);
        if (container != null)
        {
            // Both the container and the list view inside it are resized, so the grid keeps
            // filling the container.
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)container.getLayoutParams();
            lp.height = dialog.toPixels(value, 2);
            container.setLayoutParams(lp);
            // After detachView only the container is left.
            if (listView == null)
                return;
            
            // The list view sits at 0,0 inside the container, so only its size needs to follow.
            lp = (AbsoluteLayout.LayoutParams)listView.getLayoutParams();
            lp.height = dialog.toPixels(value, 2);
            listView.setLayoutParams(lp);
        }
    }
    
    @Override
    public void setAlignment(Alignment value)
    {
        alignment = value;
    }
    
    @Override
    public void setCaption(String value)
    {
        caption = value;
    }
    
    @Override
    public void setTag(String value)
    {
        tag=value;
    }
    
    @Override
    public void setWidth(int value)
    {
        if (dialog.modeIndex == 1 && CDadosCarregados.runMode == 2)
            value = dialog.scaleHorizontal(value);
        // Same scaling rule as setHeight, but horizontal.
        bounds[dialog.modeIndex].setWidth(value);
        if (container != null)
        {
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)container.getLayoutParams();
            lp.width = dialog.toPixels(value, 1);
            container.setLayoutParams(lp);
            if (listView == null)
                return;
            
            lp = (AbsoluteLayout.LayoutParams)listView.getLayoutParams();
            lp.width = dialog.toPixels(value, 1);
            listView.setLayoutParams(lp);
        }
    }
    
    @Override
    public void setX(int value)
    {
        if (dialog.modeIndex == 1 && CDadosCarregados.runMode == 2)
            value = dialog.scaleHorizontal(value);
        bounds[dialog.modeIndex].setX(value);
        // Only the container is moved, since the list view is placed at 0,0 relative to it.
        if (container != null)
        {
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)container.getLayoutParams();
            lp.x = dialog.toPixels(value, 1);
            container.setLayoutParams(lp);
        }
    }
    
    @Override
    public void setY(int value)
    {
        if (dialog.modeIndex == 1 && CDadosCarregados.runMode == 2)
            value = dialog.scaleVertical(value);
        bounds[dialog.modeIndex].setY(value);
        if (container != null)
        {
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)container.getLayoutParams();
            lp.y = dialog.toPixels(value, 2);
            container.setLayoutParams(lp);
        }
    }
    
    /**
     * The value is not stored. INVISIBLE keeps the control's layout space, and the call does
     * nothing before attachView creates the container.
     */
    @Override
    public void setVisible(boolean value)
    {
        if (container != null)
            container.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }
    
    /**
     * Calls dispose on each row created so far, using the cached count so it never waits on a
     * running fill. The array and itemCount are left for the caller to reset.
     */
    public void disposeItems()
    {
    	if (items == null) return;
    	
    	int cnt = getCachedCount();
        for (int i = 0; i < cnt; i++)
            if (items[i] != null)
                items[i].dispose();
    }
    
    /**
     * Returns "" when the parts are ready: already built for the current data version, sourceType
     * 1, or built now. Otherwise returns error text and leaves connection null.
     */
    String buildQuery()
    {
        // A new data version discards the cached parts so they are rebuilt from current data.
        if (queryBuilt && !cachedVersion.equals(CDadosCarregados.dataVersion))
            queryBuilt = false;
        if (queryBuilt)
            return "";

        if (sourceType == 1)
            return "";

        // Any earlier connection is released before a new one replaces it.
        if (connection != null)
            connection.FreeConnection();
        
        connection = new DbConnection();

        joinClause = "";
        groupByList = "";
        selectList = "";
        
        boolean blnOk;
        QueryCursor curPro = new QueryCursor(CDadosCarregados.database);
        if (sourceType == 2)
        {
            // This first query only checks that a table row exists; the table name in the first
            // row is what opens the connection.
            blnOk = !curPro.execute("Select PTDIDP From " + dialog.subProjectPrefix + "MFPTD Where PTDIDC = " + CUtil.intToString(recordId) + " And PTDPAR=0");
            if (blnOk)
            {
            	String s = "Error reading the columns from the Looper!\r\n" + curPro.error;
            	curPro.close();
                connection = null;
                return s;
            }
            
            curPro.moveFirst();
            if (curPro.isEof())
            {
            	curPro.close();
                connection = null;
                return "Error reading the columns from the Looper!\r\nNo table to use was found!";
            }
            
            blnOk = !connection.open(dialog.subProjectPrefix, "", curPro.getString(0), false);
        }
        else
            blnOk = !connection.open(sourceName, tableName, "", false);
        if (blnOk)
        {
        	String s = connection.error;
        	curPro.close();
            connection = null;
            return s;
        }
        // For sourceType 2 the next three queries build selectList, the comma-separated table list
        // groupByList used after From, and joinClause.
        if (sourceType == 2)
        {
            blnOk = !curPro.execute("Select PTDIDP, PTDSCI From " + dialog.subProjectPrefix + "MFPTD Where PTDIDC = " + CUtil.intToString(recordId) + " And PTDPAR = 0 Order By PTDORD Asc");
            if (blnOk)
            {
            	String s = "Error reading the columns from the Looper!\r\n" + curPro.error;
            	curPro.close();
                connection.FreeConnection();
                connection = null;
                return s;
            }
            curPro.moveFirst();
            for (int i = 0; !curPro.isEof(); i++)
            {
                if (i != 0)
                    selectList += ", ";
                // An empty column name becomes a '' literal so field positions still line up with
                // the controls. With rows (T1,A), (T1,""), (T2,B), no quoting and an empty
                // tablePrefix, the result is "T1.A, '', T2.B".
                if (curPro.getString(1).equals(""))
                    selectList += "''";
                else if (connection.quoteNames)
                    selectList += connection.tablePrefix + "\"" + curPro.getString(0) + "\".\"" + curPro.getString(1) + "\"";
                else
                    selectList += connection.tablePrefix + curPro.getString(0) + "." + curPro.getString(1);
                curPro.moveNext();
            }
            
            blnOk = !curPro.execute("Select PTDIDP From " + dialog.subProjectPrefix + "MFPTD Where PTDIDC = " + CUtil.intToString(recordId) + " And PTDIDP<>'' Group By PTDIDP");
            if (blnOk)
            {
            	String s = "Error reading the columns from the Looper!\r\n" + curPro.error;
    			curPro.close();
            	connection.FreeConnection();
                connection = null;
                return s;
            }
            
            curPro.moveFirst();
            for (int i = 0; !curPro.isEof(); i++)
            {
                if (i != 0)
                    groupByList += ", ";
                // Each distinct non-empty table becomes one From entry, quoted when quoteNames is
                // set and followed by WITH (nolock) when useNoLock is set.
                if (connection.quoteNames)
                {
                    if (connection.useNoLock)
                        groupByList += connection.tablePrefix + "\"" + curPro.getString(0) + "\" WITH (nolock)";
                    else
                        groupByList += connection.tablePrefix + "\"" + curPro.getString(0) + "\"";
                }
                else if (connection.useNoLock)
                    groupByList += connection.tablePrefix + curPro.getString(0) + " WITH (nolock)";
                else
                    groupByList += connection.tablePrefix + curPro.getString(0);
                curPro.moveNext();
            }
            
            blnOk = !curPro.execute("Select PTDIDP, PTDSCI, PTDPAR, PTDORD From " + dialog.subProjectPrefix + "MFPTD Where PTDIDC = " + CUtil.intToString(recordId) + " And PTDPAR > 0 Order By PTDPAR, PTDORD");
            if (blnOk)
            {
            	String s = "Error reading the columns from the Looper!\r\n" + curPro.error;
    			curPro.close();
            	connection.FreeConnection();
                connection = null;
                return s;
            }
            
            curPro.moveFirst();
            // each column of a group is joined to the previous row's column
            String prevColumn = "";
            // par starts at 0 and these rows all have PTDPAR above 0, so the first row of each
            // group only sets prevColumn. Rows (T1,A,1), (T2,B,1), (T3,C,2), (T4,D,2) give "T2.B =
            // T1.A And T4.D = T3.C", because ordem counts across groups.
            for (int par = 0, ordem = 0; !curPro.isEof(); )
            {
                if (par == CUtil.StringToInt(curPro.getString(2)))
                {
                    if (ordem != 0)
                        joinClause += " And ";
                    if (connection.quoteNames)
                        joinClause += connection.tablePrefix + "\"" + curPro.getString(0) + "\".\"" + curPro.getString(1) + "\" = " + prevColumn;
                    else
                        joinClause += connection.tablePrefix + curPro.getString(0) + "." + curPro.getString(1) + " = " + prevColumn;
                    ordem++;
                }
                par = CUtil.StringToInt(curPro.getString(2));
                prevColumn = (connection.quoteNames ? (connection.tablePrefix + "\"" + curPro.getString(0) + "\".\"" + curPro.getString(1) + "\"" ) : (connection.tablePrefix + curPro.getString(0) + "." + curPro.getString(1)));
                curPro.moveNext();
            }
        }
        // Marked built only after every query succeeded, so a failure leads to a rebuild on the
        // next call.
        queryBuilt = true;
        cachedVersion = CDadosCarregados.dataVersion;
        curPro.close();
        
        return "";
    }

    /**
     * Returns false after showing an error when the definitions or the column query fail; on the
     * definition failure both cursors are closed and set to null.
     */
    public boolean loadColumns()
    {
    	keyCursor = new QueryCursor(CDadosCarregados.database);
    	propCursor = new QueryCursor(CDadosCarregados.database);
    	
    	String sMsg = ListItem.loadDefinitions(dialog, recordId, 0, keyCursor, propCursor);
    	if (sMsg.length() != 0)
    	{
    		keyCursor.close();
    		keyCursor = null;
    		propCursor.close();
    		propCursor = null;
    		CUtil.ShowMessage("Error", sMsg, dialog, dialog.uiHandler);
    		return false;
    	}

        String sQuery = "Select PTDTCT, PTDTPR, PTDIND From " + dialog.subProjectPrefix + "MFPTD Where PTDIDC = " + CUtil.LongToString(recordId) + " And PTDPAR = 0 Order By PTDORD Asc";
    	QueryCursor curList = new QueryCursor(CDadosCarregados.database);
        if (!curList.execute(sQuery))
        {
            CUtil.ShowMessage("Error", "Error reading the columns from the Looper!", dialog, dialog.uiHandler);
            curList.close();
            return false;
        }

        // With no column rows the arrays keep their earlier value (null at first), and the loop
        // below does not run.
        controlCount = curList.getCount();
        if (controlCount > 0)
        {
	        controlIds = new int[controlCount];
	        controlTypes = new int[controlCount];
	        controlOrders = new int[controlCount];
        }
        
        curList.moveFirst();
        for (int i = 0; !curList.isEof(); i++)
        {
            // The control id is the number found between "CTRL(" and ")" in the first field.
            controlIds[i] = CUtil.StringToInt(CUtil.extractBetween("CTRL(", curList.getString(0), ")", false));
            controlTypes[i] = CUtil.StringToInt(curList.getString(1));
            // For sourceType 3 the 1-based PTDIND becomes a 0-based field index, so PTDIND 3 reads
            // field 2. Other source types read fields in column order.
            if (sourceType == 3)
                controlOrders[i] = CUtil.StringToInt(curList.getString(2)) - 1;
            else
                controlOrders[i] = i;
            curList.moveNext();
        }
        curList.close();

        return true;
    }

    /**
     * Waits through waitForItem until the row exists or loading ends, then returns null for any
     * index outside the rows created.
     */
    ListItem getItem(int index)
    {
        if (items == null)
            return null;
        waitForItem(index);
        return (index < 0 || index >= itemCount.get()) ? null : items[index];
    }

    /**
     * Checks the cached count first and calls getCount, which waits for a running fill, only when
     * the selection lies beyond it.
     */
    ListItem getCurrentItem()
    {
    	int idx = getSelectedIndex();

        if (idx < 0)
            return null;
        if (idx >= itemCount.get() && idx >= getCount())
            return null;
        
        if (items == null)
            return null;
        
        return items[idx];
    }

    int getSelectedIndex()
    {
        return selectedIndex;
    }

    /**
     * Enlarges the item arrays, copying the existing items and filling the rest with new items.
     * @return an empty string on success, otherwise the error text.
     */
    String expandCapacity(boolean bUsePrevCount)
    {
        // Catching Error as well as Exception turns an allocation failure such as OutOfMemoryError
        // into returned error text.
        try
        {
            // Capacity grows to twice plus 100: 125 becomes 350, and 0 becomes 100.
            int cap = capacity * 2 + 100;
            ListItem[] newItems = new ListItem[cap];
            int[] widths = columnWidths != null ? new int[cap] : null;
            int[] heights = rowHeights != null ? new int[cap] : null;

            int i;
            // createItem passes true because it runs on the fill thread while loading is set;
            // getCount would wait on loading and never return there.
            int cnt = bUsePrevCount ? itemCount.get() : getCount();
            
            for (i = 0; i < cnt; i++)
            {
                newItems[i] = items[i];
                if (columnWidths != null)
                    widths[i] = columnWidths[i];
                if (rowHeights != null)
                    heights[i] = rowHeights[i];
            }
            // Slots past the copied rows get fresh ListItems owned by this grid and -1 sizes.
            for (; i < cap; i++)
            {
                newItems[i] = new ListItem();
                newItems[i].owner = this;
                if (columnWidths != null)
                    widths[i] = -1;
                if (rowHeights != null)
                    heights[i] = -1;
            }

            items = newItems;
            if (columnWidths != null)
                columnWidths = widths;
            if (rowHeights != null)
                rowHeights = heights;
            capacity = cap;
        }
        catch (Exception ex)
        {
            return ex.toString();
        }
        catch (Error ex)
        {
            return ex.toString();
        }
        return "";
    }

    /**
     * Busy while the fill thread runs, or, when useExecutor is on, while an executor exists that
     * has not terminated, which includes one that is shut down but still running tasks.
     */
    boolean isBusy()
    {
        if (loading) return true;
    	return useExecutor ? !(executor == null || executor.isTerminated()) : false;
    }

    void runRowScript(int index)
    {
        // X20 runs on the calling thread with selectedIndex set to the row, so the script sees
        // that row as current; currentIndex is 1-based.
        if (runScripts)
        {
        	int iRow = selectedIndex;
        	selectedIndex = index;

        	TempVars vancora = new TempVars();
        	vancora.errorState = new ErrorState();
            vancora.errorState.code = 0;
            vancora.errorState.line = 0;
            vancora.errorState.text = "";
            vancora.errorState.source = "";
            vancora.currentIndex = index + 1;
            vancora.subProjectPrefix = dialog.subProjectPrefix;
            ProjectVars vp = new ProjectVars(null);
            StringVariableMap vps = new StringVariableMap(null);
            CDadosCarregados.loadProjectVariables(dialog.subProjectPrefix, vp, vps);

            vancora.variaveisProject = vp.values;
            vancora.variaveisStringProject = vps.values;
            
            // Each call clears all 100 variable slots and marks them as strings before the event
            // runs.
            for (int i = 0; i < 100; i++)
            {
                vancora.m_variaveis[i] = "";
                vancora.m_variaveisString[i] = true;
            }
            
            EventSender acao = new EventSender(dialog.uiHandler, dialog);
            acao.runEvent(dialog.parentScope, recordId, "X20", false, vancora);

            selectedIndex = iRow;
        }
        
        if (useExecutor)
        {
            // A local copy is taken because stopExecutor can set the field to null at any time.
            ExecutorService exec = executor;
            if (exec != null)
            {
                try
                {
                	final int index2 = index;
                	exec.submit(new Runnable()
                	{
                		@Override
                		public void run()
                		{
                			// Tasks still queued after stopExecutor sets cancelled return without
                			// running.
                			if (cancelled) return;
                			
    		            	// Each task builds its own TempVars, so tasks on different pool
    		            	// threads share no variable state.
    		            	TempVars vancora = new TempVars();
    		            	vancora.errorState = new ErrorState();
    		                vancora.errorState.code = 0;
    		                vancora.errorState.line = 0;
    		                vancora.errorState.text = "";
    		                vancora.errorState.source = "";
    		                vancora.currentIndex = index2 + 1;
    		                vancora.subProjectPrefix = dialog.subProjectPrefix;
    		                ProjectVars vp = new ProjectVars(null);
    		                StringVariableMap vps = new StringVariableMap(null);
    		                CDadosCarregados.loadProjectVariables(dialog.subProjectPrefix, vp, vps);
    		
    		                vancora.variaveisProject = vp.values;
    		                vancora.variaveisStringProject = vps.values;
    		                
    		                for (int i = 0; i < 100; i++)
    		                {
    		                    vancora.m_variaveis[i] = "";
    		                    vancora.m_variaveisString[i] = true;
    		                }
    		                
    		                // activeCount stays raised for the whole X29 run, so the dialog can
    		                // count background events in progress.
    		                dialog.activeCount.incrementAndGet();
                			EventSender acao = new EventSender(dialog.uiHandler, dialog);
    		                acao.background = true;
    		            	acao.runEvent(dialog.parentScope, recordId, "X29", true, vancora);
    		            	dialog.activeCount.decrementAndGet();
    	                }
                	});
                }
                catch (RejectedExecutionException ex)
                {
                	// executor has been shut down
                }
            }
        }
    }

    /**
     * An index of -1 clears every row; other indexes remove one row and shift the rest down.
     */
    void removeItem(final int index)
    {
        if (index == -1)
        {
            // The executor is stopped and awaited first, so no queued script touches rows that are
            // disposed below.
            stopExecutor(true);
        	if (dialog.stepMode) stopItems();
            disposeItems();
            
            itemCount.set(0);
            // The adapter is detached on the UI thread while the arrays are reset here.
            CUtil.RunOnUiThread(true, dialog.uiHandler, new UiAction()
            {
            	@Override
            	public void run()
            	{
            		insertedCount.set(0);
                    listView.setAdapter(null);
            	}
            });
            selectedIndex = -1;
        	items = null;
            columnWidths = null;
            rowHeights = null;
            capacity = 0;
            return;
        }

        // Indexes at or past the count, found after waiting for any fill, are ignored.
        if (index < 0) return;
        int cnt = getCount();
        if (index >= cnt) 
            return;

        // Keeps the selection on the same row: with row 3 selected, removing row 1 moves the
        // selection to 2, and removing the selected row clears it.
        if (selectedIndex == index)
            selectedIndex = -1;
        else if (selectedIndex > index)
            selectedIndex -= 1;

        if (dialog.stepMode) items[index].stop();
        items[index].dispose();
        
        int i;
        // The rows shift down by one; the old last slot keeps its reference but now lies past
        // itemCount.
        for (i = index; i < cnt - 1; i++)
        {
            items[i] = items[i + 1];
            if (columnWidths != null) columnWidths[i] = columnWidths[i + 1];
            if (rowHeights != null) rowHeights[i] = rowHeights[i + 1];
        }

        // The count drops at once; the adapter is told on the UI thread later, when insertedCount
        // also drops.
        itemCount.decrementAndGet();
        CUtil.RunOnUiThread(false, dialog.uiHandler, new UiAction()
        {
        	@Override
        	public void run()
        	{
        		insertedCount.decrementAndGet();
            	GridAdapter ra = (GridAdapter)listView.getAdapter();
            	if (ra != null) ra.rowRemoved(index);
        	}
        });
    }

    /**
     * Waits only for the background fill thread (not the executor), so the count it returns is
     * final once filling has ended. The fill thread itself must not call it.
     */
    int getCount()
    {
    	awaitExecutor(false);
    	return itemCount.get();
    }
    
    public int getCachedCount()
    {
        return itemCount.get();
    }
    
    /**
     * All five flags are cleared first, so an empty string leaves every option off; tokens match
     * case-insensitively, and unknown ones are ignored.
     */
    @Override
    public void setOptions(String value) 
    {
    	selectOnTouch = notifySelection = refreshOnChange = runScripts = useExecutor = false;

    	if (value.equals("")) return;

    	CMyToken tkOptions = new CMyToken(value, CDadosCarregados.tokenSeparator);
    	while (tkOptions.HasTokens())
    	{
	    	String token = tkOptions.GetNextToken();
	    	if (token.equalsIgnoreCase("X1"))
	    		selectOnTouch = true;
	    	else if (token.equalsIgnoreCase("X6"))
	    		notifySelection = true;
	    	else if (token.equalsIgnoreCase("X18"))
	    		refreshOnChange = true;
	    	else if (token.equalsIgnoreCase("X20"))
	    		runScripts = true;
	    	else if (token.equalsIgnoreCase("X29"))
	    		useExecutor = true;
    	}
    }

    String addItem(int rowIndex, CommandSpec spc)
    {
        // An out-of-range index, negative or past the end, appends the row at the end.
        int cnt = getCount();
        if (rowIndex < 0 || rowIndex >= cnt)
            rowIndex = cnt;
        
        // A selection at or after the insertion point moves down one row so it stays on the same
        // item.
        if (selectedIndex >= rowIndex)
            selectedIndex += 1;
        
        createItem(rowIndex, CDadosCarregados.runRowEnter, false);
        final int row = rowIndex;
        // The first row added after a reset has no adapter yet, so one is created and sees every
        // row; later rows are reported one at a time.
        CUtil.RunOnUiThread(true, dialog.uiHandler, new UiAction()
        {
        	@Override
        	public void run()
        	{
        		insertedCount.incrementAndGet();
        		GridAdapter ra = (GridAdapter)listView.getAdapter();
        		if (ra == null)
        		{
        			ra = new GridAdapter(GridControl.this);
        			listView.setAdapter(ra);
        		}
        		else
        			ra.rowsInserted(row, 1);
        	}
        });

        spc.index = rowIndex; // report the position of the new item
        return "";
    }

    /**
     * Sets a String value in a cell.
     * @param rowIndex - the row number, zero-based.
     * @param colIndex - the column number, zero-based.
     * @param value - the String value to set.
     * @return true: value was set; false: the row or column is out of range.
     */
    boolean setCellValue(int rowIndex, int colIndex, String value)
    {
        // The cached count is checked first, so getCount waits for a running fill only when the
        // row is beyond it.
        if (rowIndex < 0) return false;
        if (rowIndex >= itemCount.get() && rowIndex >= getCount()) return false;
        if (colIndex < 0) return false;
        if (colIndex >= controlCount) return false;
        
        // colIndex is the column position from loadColumns; a positive type stores a formatted
        // value and any other a plain value.
        if (controlTypes[colIndex] > 0)
            items[rowIndex].setFormattedValue(controlIds[colIndex], controlTypes[colIndex], value);
        else
            items[rowIndex].setPlainValue(controlIds[colIndex], value);
        
        return true;
    }

    /**
     * Returns null after showing an error when the arrays cannot grow; otherwise returns the new
     * row.
     */
    ListItem createItem(final int rowIndex, boolean runRowEnter, boolean callerStep)
    {
        if (itemCount.get() >= capacity)
        {
            String s = expandCapacity(true);
            if (!s.equals(""))
            {
            	s = "Error filling a Looper!\r\n" + s;
                CUtil.ShowMessage("Error", s, dialog, dialog.uiHandler);
                return null;
            }
        }

        // Opens a slot by shifting rows up from the end: with 3 rows and rowIndex 1,
        // items[3]=items[2] and then items[2]=items[1].
        if (rowIndex < itemCount.get())
        {
            for (int i = itemCount.get(); i > rowIndex; i--)
            {
                items[i] = items[i - 1];
                if (columnWidths != null) columnWidths[i] = columnWidths[i - 1];
                if (rowHeights != null) rowHeights[i] = rowHeights[i - 1];
            }
        }

        if (columnWidths != null) columnWidths[rowIndex] = -1;
        if (rowHeights != null) rowHeights[rowIndex] = -1;

        items[rowIndex] = new ListItem();
        items[rowIndex].owner = this;
        items[rowIndex].init(dialog, recordId, 0, false, keyCursor, propCursor);
        
        // The count rises only after init, so code reading up to itemCount sees an initialised
        // row.
        itemCount.incrementAndGet();

        if (callerStep || runRowEnter)
        {
            // awaitingFirst is cleared when row 0 has none of the five item kinds, so the
            // row-enter step below can run.
            if (awaitingFirst && rowIndex == 0)
            {
                if (items[0].firstCount + items[0].secondCount + items[0].thirdCount + items[0].fourthCount + items[0].fifthCount == 0)
                    awaitingFirst = false;
            }
            if (!awaitingFirst && CDadosCarregados.runRowEnter)
            {
            	// enterRow runs with selectedIndex pointing at the new row, and the previous
            	// selection is then restored.
            	int oldselectedItem = selectedIndex;
            	selectedIndex = rowIndex;
                dialog.enterRow(null, 0, 0, items[rowIndex]);
            	selectedIndex = oldselectedItem;
            }
        }

        return items[rowIndex];
    }

    /**
     * Finds the row by reference, not by equality; nothing happens when the item is not in the
     * grid.
     */
    public void selectItem(ListItem item, boolean smoothScroll)
    {
        for (int i = 0; i < itemCount.get(); i++)
        {
            if (items[i] == item)
            {
                setSelection(i, smoothScroll);
                return;
            }
        }
    }

    public void setSelection(int index, boolean smoothScroll)
    {
        // In layoutMode 2 one overlay is created on first use and, on later calls, detached from
        // its previous row before being added again.
        if (layoutMode == 2)
        {
        	if (overlay == null)
        	{
        		overlay = new ItemContainer(dialog, null, dialog);
                overlay.standardStyle = true;
                overlay.setClickable(false);
                overlay.setBackgroundColor(0);
                overlay.setHighlight(highlightColor);
        	}
        	else
        	{
        		ItemContainer prev = (ItemContainer)overlay.getParent();
        		if (prev != null) prev.removeView(overlay);
        	}
        }
        // In layoutMode 3 the old row gets the control's background color back before the
        // selection moves.
        if (selectedIndex >= 0 && layoutMode == 3/*COLOR*/ && items[selectedIndex].itemView != null)
			items[selectedIndex].itemView.setBackgroundColor(backgroundColor);

        int oldSelected = selectedIndex;
        // An index at or past the count clears the selection; a negative index is stored as given
        // and skips the scrolling below.
        if (index >= itemCount.get())
            selectedIndex = -1;
        else
            selectedIndex = index;
        
        if (selectedIndex >= 0)
        {
            try
            {
                // The cast follows the current mode's grid type, and any failure while scrolling
                // is ignored so the highlight and notification still run.
                if (gridTypes[dialog.modeIndex] == 2)
                {
                    HorizontalGridView gv = (HorizontalGridView)listView;
                    if (gv != null)
                    {
                    	if (smoothScroll) gv.scrollToPosition(selectedIndex);
                        gv.setSelectedPosition(selectedIndex);
                    }
                }
                else
                {
                    VerticalGridView gv = (VerticalGridView)listView;
                    if (gv != null)
                    {
                    	if (smoothScroll) gv.scrollToPosition(selectedIndex);
                        gv.setSelectedPosition(selectedIndex);
                    }
                }
            }
            catch (Exception ex)
            {
            }
            
            if (items[selectedIndex].itemView != null)
            {
	            if (layoutMode == 2)
	            {
	            	// The overlay takes the row's size and is added as the last child, so it draws
	            	// above the row's other views.
	            	ItemContainer dest = (ItemContainer)items[selectedIndex].itemView, ov = overlay;
	            	ov.width = dest.width;
	            	ov.height = dest.height;
	            	
			        dest.addView(ov, dest.getChildCount(), new AbsoluteLayout.LayoutParams(dest.width, dest.height, 0/*xPos*/, 0/*yPos*/));
	            }
	            else if (layoutMode == 3/*COLOR*/)
	            	((ItemContainer)items[selectedIndex].itemView).setBackgroundColor(highlightColor);
            }
        }
        
        // X6 fires only when the selected row actually changed.
        if (selectedIndex != oldSelected && notifySelection)
        {
            // run sub X6
            EventSender es = new EventSender(new Handler(), dialog);
            es.fireEvent(dialog.parentScope, recordId, "X6");
        }
    }

    @Override
    public boolean attachView(AbsoluteLayout parent, int position, Context context, View resuseView)
    {
        // Records the mode this view was built for; applyLayout compares it against later modes.
        lastMode = dialog.modeIndex;
        itemCacheSize = columnCounts[lastMode] * 10;
        
        // With a reused view the existing container and its child 0 list view are adopted as they
        // are, and nothing is added to the parent.
        if (resuseView == null)
            container = new ItemContainer(dialog, null, context);
        else
            container = (ItemContainer)resuseView;
        
        if (gridTypes[dialog.modeIndex] == 2/*HORIZONTAL*/)
        {
	        if (resuseView == null)
	        {
	        	listView = new HorizontalGridView(context);

		        ((HorizontalGridView)listView).setLayoutManager(new GridLayoutManager(context, columnCounts[dialog.modeIndex], GridLayoutManager.HORIZONTAL, false)
		        {
		            @Override
		            public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible)
		            {
		            	// Returning false keeps the grid from scrolling a row into view when focus
		            	// lands on an EditText inside it.
		            	if (((ViewGroup)child).getFocusedChild() instanceof EditText)
		                	return false;
		                return super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible);
		            }
		        });
		        ((HorizontalGridView)listView).setNumRows(columnCounts[dialog.modeIndex]);
		        ((HorizontalGridView)listView).setRowHeight(dialog.toPixels(sizes[dialog.modeIndex].height, 2));
	            ((HorizontalGridView)listView).setHasFixedSize(true);
	            ((HorizontalGridView)listView).setSaveChildrenPolicy(BaseGridView.SAVE_ON_SCREEN_CHILD);
	            ((HorizontalGridView)listView).setItemViewCacheSize(itemCacheSize);
	            ((HorizontalGridView)listView).setFocusSearchDisabled(true);
                ((HorizontalGridView)listView).setFocusScrollStrategy(BaseGridView.FOCUS_SCROLL_PAGE);
	            ((HorizontalGridView)listView).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
	        }
	        else
	        	listView = (HorizontalGridView)container.getChildAt(0);
        }
        else
        {
	        if (resuseView == null)
	        {
	        	listView = new VerticalGridView(context);
	        	
	        	((VerticalGridView)listView).setLayoutManager(new GridLayoutManager(context, columnCounts[dialog.modeIndex]));
		        ((VerticalGridView)listView).setNumColumns(columnCounts[dialog.modeIndex]);
		        ((VerticalGridView)listView).setColumnWidth(dialog.toPixels(sizes[dialog.modeIndex].width, 1));
	            ((VerticalGridView)listView).setHasFixedSize(true);
	            ((VerticalGridView)listView).setSaveChildrenPolicy(BaseGridView.SAVE_ON_SCREEN_CHILD);
	            ((VerticalGridView)listView).setItemViewCacheSize(itemCacheSize);
	            ((VerticalGridView)listView).setFocusSearchDisabled(true);
                ((VerticalGridView)listView).setFocusScrollStrategy(BaseGridView.FOCUS_SCROLL_PAGE);
	            ((VerticalGridView)listView).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
	        }
	        else
	        	listView = (VerticalGridView)container.getChildAt(0);
        }

        listView.setFocusable(true);
        listView.setFocusableInTouchMode(true);

        // The stored color, font and style are applied again so a newly built view matches the
        // control's settings.
        setColor(color);
        setFontName(fontName);
        setFontFace(fontFace);
        setStyle(style);
        
        if (selectOnTouch)
        {
	        listView.setOnTouchListener(new android.view.View.OnTouchListener()
	        {
	            @Override
	            public boolean onTouch(View v, MotionEvent ev)
	            {
                	// A press that lands on no row fires X1 unless the dialog blocks input;
                	// returning false lets the grid handle the touch as usual.
                	if (!dialog.inputBlocked)
	                if (ev.getAction() == MotionEvent.ACTION_DOWN)
	                {
	                	View currentFocus = listView.findChildViewUnder(ev.getX(), ev.getY());

	                	if (currentFocus == null)
	                    {
	                        // run sub X1
	                		EventSender es = new EventSender(new Handler(), dialog);
	                        es.fireEvent(dialog.parentScope, recordId, "X1");
	                    }
	                }
	                
	                return false;
	            }
	        });
        }

        if (resuseView == null)
        {
	        // The list view fills the container from 0,0, and the container is placed in the
	        // parent at the current mode's bounds converted to pixels.
	        container.addView(listView, 0, new AbsoluteLayout.LayoutParams(dialog.toPixels(bounds[dialog.modeIndex].getWidth(), 1), dialog.toPixels(bounds[dialog.modeIndex].getHeight(), 2), 0, 0));
	
	        setViewId(position);
	        parent.addView(getView(), position, new AbsoluteLayout.LayoutParams(dialog.toPixels(bounds[dialog.modeIndex].getWidth(), 1), dialog.toPixels(bounds[dialog.modeIndex].getHeight(), 2), dialog.toPixels(bounds[dialog.modeIndex].getLeft(), 1), dialog.toPixels(bounds[dialog.modeIndex].getTop(), 2)));
        }

        return true;
    }

    public void selectItem(int index)
    {
        setSelection(index, false);
    }

    String refresh(int mode)
    {
        // With runScripts on, mode 1 becomes 2, so rows fill on the calling thread instead of a
        // background thread.
        if (runScripts && mode == 1)
            mode = 2;

        // A caller that finds another refresh running polls every 100 ms inside the lock before
        // claiming the flag. Every return below clears it, but in mode 1 it is cleared while the
        // fill thread may still be running, and loading covers that span.
        synchronized (this)
        {
            while (refreshing)
                CUtil.sleep(100);
            refreshing = true;
        }

        // Source types 0 and 1 have no query to run, so the current rows are kept.
        if (sourceType == 1 || sourceType == 0)
        {
            refreshing = false;
            return "";
        }

        sqlQuery = "";
        // The running executor is stopped and awaited before the rows are disposed; cancelled is
        // then reset so the new fill is not cut short.
        stopExecutor(true);
        if (dialog.stepMode) stopItems();
        disposeItems();
        cancelled = false;

        itemCount.set(0);
        CUtil.RunOnUiThread(true, dialog.uiHandler, new UiAction()
        {
            @Override
            public void run()
            {
                insertedCount.set(0);
                listView.setAdapter(null);
            }
        });
        selectedIndex = -1;
        items = null;
        columnWidths = null;
        rowHeights = null;

        // These variables feed the translator calls below, which turn clause text into SQL.
        TempVars vancora = new TempVars();
        vancora.errorState = new ErrorState();
        vancora.errorState.code = 0;
        vancora.errorState.line = 0;
        vancora.errorState.text = "";
        vancora.errorState.source = "";
        vancora.subProjectPrefix = dialog.subProjectPrefix;
        ProjectVars vp = new ProjectVars(null);
        StringVariableMap vps = new StringVariableMap(null);
        CDadosCarregados.loadProjectVariables(dialog.subProjectPrefix, vp, vps);
        vancora.variaveisProject = vp.values;
        vancora.variaveisStringProject = vps.values;

        String sMsg = buildQuery();
        if (!sMsg.equals(""))
        {
            refreshing = false;
            return sMsg;
        }

        QueryTranslator translator = new QueryTranslator(dialog);
        StringRef sqlRef = new StringRef("");
        String sQuery;
        if (sourceType == 2)
        {
            // selectList and groupByList from buildQuery give "Select <columns> From <tables>",
            // and joinClause becomes the first Where condition.
            sQuery = "Select " + selectList + " From " + groupByList;
            if (!joinClause.equals(""))
            {
                if (dbVersion.equals("2.4"))
                {
                    sQuery = sQuery + " Where " + joinClause;
                    String sOrder = translator.translateLegacy(groupClause, null, connection.quoteNames, false, connection.tablePrefix, vancora);
                    String sFilter = translator.translateLegacy(orderClause, null, connection.quoteNames, false, connection.tablePrefix, vancora);
                    if (!sFilter.equals(""))
                    {
                        sFilter = sFilter.trim();
                        // a filter that starts with ORDER BY or GROUP BY is appended as is
                        if (!CUtil.Left(sFilter, 8).equalsIgnoreCase("ORDER BY")
                                && !CUtil.Left(sFilter, 8).equalsIgnoreCase("GROUP BY")
                                && !CUtil.Left(sFilter, 9).equalsIgnoreCase("ORDER  BY")
                                && !CUtil.Left(sFilter, 9).equalsIgnoreCase("GROUP  BY"))
                            sQuery = sQuery + " And " + sFilter;
                        else
                            sQuery = sQuery + " " + sFilter;
                    }
                    if (!sOrder.equals(""))
                        sQuery = sQuery + " Order By " + sOrder.trim();
                }
                else
                {
                    // translate receives the base query through sqlRef and may rewrite it, so the
                    // rewritten base is read back before Where is appended.
                    sqlRef.value = sQuery;
                    String sFilter = translator.translate(orderClause, vancora, 1, 1, sqlRef, connection.quoteNames, connection.useNoLock, connection.tablePrefix, null, 0, null, 0);
                    String sBase = sqlRef.value;
                    sFilter = sFilter.trim();
                    sQuery = sBase + " Where " + joinClause;
                    if (!sFilter.equals(""))
                        sQuery = sQuery + " And " + sFilter;
                    String sOrder = translator.translate(groupClause, vancora, 1, 1, null, true, false, "", null, 0, null, 0).trim();
                    if (!sOrder.equals(""))
                        sQuery = sQuery + " Order By " + sOrder;
                }
            }
            else if (dbVersion.equals("2.4"))
            {
                String sOrder = translator.translateLegacy(groupClause, null, connection.quoteNames, false, connection.tablePrefix, vancora);
                String sFilter = translator.translateLegacy(orderClause, null, connection.quoteNames, false, connection.tablePrefix, vancora);
                if (!sFilter.equals(""))
                {
                    sFilter = sFilter.trim();
                    if (!CUtil.Left(sFilter, 8).equalsIgnoreCase("ORDER BY")
                            && !CUtil.Left(sFilter, 8).equalsIgnoreCase("GROUP BY")
                            && !CUtil.Left(sFilter, 9).equalsIgnoreCase("ORDER  BY")
                            && !CUtil.Left(sFilter, 9).equalsIgnoreCase("GROUP  BY"))
                        sQuery = sQuery + " Where " + sFilter;
                    else
                        sQuery = sQuery + " " + sFilter;
                }
                if (!sOrder.equals(""))
                    sQuery = sQuery + " Order By " + sOrder.trim();
            }
            else
            {
                sqlRef.value = sQuery;
                String sFilter = translator.translate(orderClause, vancora, 1, 1, sqlRef, connection.quoteNames, connection.useNoLock, connection.tablePrefix, null, 0, null, 0);
                String sBase = sqlRef.value;
                sFilter = sFilter.trim();
                sQuery = !sFilter.equals("") ? sBase + " Where " + sFilter : sBase;
                String sOrder = translator.translate(groupClause, vancora, 1, 1, null, true, false, "", null, 0, null, 0).trim();
                if (!sOrder.equals(""))
                    sQuery = sQuery + " Order By " + sOrder;
            }
        }
        else
            sQuery = translator.translate(sqlText, vancora, 1, 1, null, true, false, "", null, 0, null, 0);

        // capacity is reset here and set again by prepareItems from the record count.
        capacity = 0;
        sqlQuery = sQuery;
        if (connection.pagedQueries)
        {
            rowOffset = 0;
            if (!CUtil.Left(sQuery, 6).equalsIgnoreCase("pragma"))
                limitedQuery = sqlQuery + " LIMIT " + pageSizeText + " OFFSET " + CUtil.intToString(rowOffset);
            else
                limitedQuery = sqlQuery;
        }

        // The connection is freed when execution fails, but not when reconnecting fails.
        if (!connection.ReConnect())
        {
            String s = "Error connecting to database!\r\n" + connection.error;
            refreshing = false;
            return s;
        }
        if (!connection.Execute(connection.pagedQueries ? limitedQuery : sqlQuery))
        {
            String s = "Error executing query!\r\n" + connection.error;
            refreshing = false;
            connection.FreeConnection();
            return s;
        }

        prepareItems();
        final int fillMode = mode;
        // The caller sleeps 50 ms after starting the thread; loading is set only once the thread
        // runs, and until then getCount does not wait for it.
        if (fillMode == 1)
        {
            // mode 1 fills the rows on a background thread
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    loading = true;
                    cancelled = false;
                    fillRows(fillMode);
                    loading = false;
                }
            }).start();
            CUtil.sleep(50);
        }
        else if (!fillRows(fillMode))
        {
            refreshing = false;
            return "Error adding records to table control!";
        }

        refreshing = false;
        return "";
    }

    void prepareItems()
    {
        // Sized to the record count plus 25, so 200 records give 225 slots; slots stay null until
        // createItem fills them, and larger pages grow the array through expandCapacity.
        items = new ListItem[capacity = connection.GetRecordCount() + 25];
        CUtil.RunOnUiThread(true, dialog.uiHandler, new UiAction()
        {
            @Override
            public void run()
            {
                GridAdapter ra = new GridAdapter(GridControl.this);
                listView.setAdapter(ra);
            }
        });
    }

    public void setItemHeight(final int index, final int height)
    {
        // A negative index sets the default height for every row on the UI thread and drops all
        // per-row heights; only horizontal grids pass it to setRowHeight.
        if (index < 0)
        {
            CUtil.RunOnUiThread(true, dialog.uiHandler, new UiAction()
            {
                @Override
                public void run()
                {
                    rowHeights = null;
                    int modeIndex = dialog.modeIndex;
                    sizes[modeIndex].height = height;
                    if (gridTypes[modeIndex] == 2/*HORIZONTAL*/)
                        ((HorizontalGridView)listView).setRowHeight(dialog.toPixels(sizes[modeIndex].height, 2));
                    GridAdapter ra = (GridAdapter)listView.getAdapter();
                    if (ra != null) ra.rowsChanged();
                }
            });
        }
        else
        {
            // Waits for the row and then, for the first per-row height, for the fill thread, so
            // the new array matches the final items length. Indexes past that length are ignored.
            waitForItem(index);
            if (rowHeights == null)
            {
                awaitExecutor(false);
                int length = items.length;
                if (index >= length)
                    return;
                Arrays.fill(rowHeights = new int[length], -1);
            }
            if (index < rowHeights.length)
                rowHeights[index] = height;
            CUtil.RunOnUiThread(true, dialog.uiHandler, new UiAction()
            {
                @Override
                public void run()
                {
                    GridAdapter ra = (GridAdapter)listView.getAdapter();
                    if (ra != null) ra.rowChanged(index);
                }
            });
        }
    }

    public void setItemWidth(final int index, final int width)
    {
        // A negative index sets the default width for every row and drops all per-row widths; only
        // vertical grids pass it to setColumnWidth.
        if (index < 0)
        {
            CUtil.RunOnUiThread(true, dialog.uiHandler, new UiAction()
            {
                @Override
                public void run()
                {
                    columnWidths = null;
                    int modeIndex = dialog.modeIndex;
                    sizes[modeIndex].width = width;
                    if (gridTypes[modeIndex] != 2/*HORIZONTAL*/)
                        ((VerticalGridView)listView).setColumnWidth(dialog.toPixels(sizes[modeIndex].width, 1));
                    GridAdapter ra = (GridAdapter)listView.getAdapter();
                    if (ra != null) ra.rowsChanged();
                }
            });
        }
        else
        {
            waitForItem(index);
            // Same lazy allocation as in setItemHeight, filling every entry with -1 except the one
            // being set.
            if (columnWidths == null)
            {
                awaitExecutor(false);
                int length = items.length;
                if (index >= length)
                    return;
                Arrays.fill(columnWidths = new int[length], -1);
            }
            if (index < columnWidths.length)
                columnWidths[index] = width;
            CUtil.RunOnUiThread(true, dialog.uiHandler, new UiAction()
            {
                @Override
                public void run()
                {
                    GridAdapter ra = (GridAdapter)listView.getAdapter();
                    if (ra != null) ra.rowChanged(index);
                }
            });
        }
    }
    
    /**
     * Returns as soon as the row exists or nothing is filling any more, polling every 250 ms, so a
     * row that will never arrive returns once loading and the executor finish.
     */
    public void waitForItem(int rowIndex)
    {
    	if (rowIndex < itemCount.get()) return;
    	
    	while (isBusy())
    	{
    		if (rowIndex < itemCount.get()) return;
    		
    		CUtil.sleep(250);
    	}
    }
    
    boolean fillRows(int fillMode)
    {
        int sum=0, lastSleep=0, i;
        boolean runTheRow = CDadosCarregados.runRowEnter;
        
        int i2 = connection.GetRecordCount();
        
        // The pool gets half the available cores: 8 cores give 4 threads, while 2 or 3 cores give
        // a single-thread executor.
        int cores = Runtime.getRuntime().availableProcessors();
        int numThreads = cores / 2;

        if (useExecutor)
        {
            if (numThreads <= 1)
            	executor = Executors.newSingleThreadExecutor();
            else
            	executor = Executors.newFixedThreadPool(numThreads);
        }

        // The outer loop runs once per page and the inner loop once per record, and both stop when
        // cancelled is set.
        while (i2 > 0 && !cancelled)
        {
	        connection.MoveFirst();
	        while (!connection.IsEOF() && !cancelled)
	        {
	            // Pending rows are reported before createItem grows the arrays, since the adapter
	            // reads these arrays.
	            if (sum >= capacity)
	            {
	                notifyInserted(lastSleep);
	                lastSleep = 0;
	            }
	
	            ListItem ve = createItem(sum, runTheRow, true);
	
	            // the row-enter handling stays on only if the first row has a control in state 1
	            if (runTheRow && sum == 0)
	            {
	                // With none of the first three item kinds, row-enter handling is turned off
	                // for the rest of this fill.
	                if (ve.firstCount + ve.secondCount + ve.thirdCount == 0)
	                    runTheRow = false;
	                else
	                {
	                	boolean b = false;
	                	for (i = 0; i < ve.firstCount; i++)
	                		if (ve.firstItems[i].state == 1)
	                			b = true;
	                	if (!b) for (i = 0; i < ve.secondCount; i++)
	                		if (ve.secondItems[i].state == 1)
	                			b = true;
	                	if (!b) for (i = 0; i < ve.thirdCount; i++)
	                		if (ve.thirdItems[i].state == 1)
	                			b = true;
	                	
	                	if (!b)
	                		runTheRow = false;
	                }
	            }
	
	            // Fields are read in column order, or through controlOrders when sourceType is 3.
	            for (i = 0; i < controlCount; i++)
	            {
	                int col = sourceType == 3 ? controlOrders[i] : i;
	                if (controlTypes[i] > 0)
	                    ve.setFormattedValue(controlIds[i], controlTypes[i], connection.GetFieldValueString(col));
	                else
	                    ve.setPlainValue(controlIds[i], connection.GetFieldValueString(col));
	            }
	
	            sum += 1;
	            lastSleep += 1;
	            
	            // While awaitingFirst is set, each row is initialised and entered with
	            // selectedIndex pointing at it.
	            if (awaitingFirst)
	            {
                	int oldselectedItem = selectedIndex;
                	selectedIndex = sum - 1;
	                dialog.initRow(false, 1, 0, (compact ? 1 : 2), ve);
	                dialog.enterRow(null, 0, 0, ve);
                	selectedIndex = oldselectedItem;
	            }
	
	            if (runScripts || useExecutor)
                	runRowScript(sum - 1);
	            
	            if (cancelled) break;

	            // Rows are reported one by one for the first nine, then in batches at every tenth
	            // row, so 1 to 9 go singly, 10 goes alone and 11 to 20 go together at 20. fillMode
	            // 3 reports rows only when the arrays grow and at the end.
	            if (sum < 10 || sum % 10 == 0)
	            {
	                if (fillMode != 3)
	                {
	                    notifyInserted(lastSleep);
	                    lastSleep = 0;
	                }
	            }

	            connection.MoveNext();
	        }

            if (cancelled) break;

	        // Another page is read only when this page had at least 200 rows. 450 rows give pages
	        // of 200, 200 and 50, and the short last page ends the loop.
	        if (connection.pagedQueries && i2 >= 200)
	        {
	        	rowOffset += 200;
	        	if (!CUtil.Left(sqlQuery, 6).equalsIgnoreCase("pragma"))
	        		limitedQuery = this.sqlQuery + " LIMIT " + this.pageSizeText + " OFFSET " + CUtil.LongToString(rowOffset);
	        	else
	        		limitedQuery = this.sqlQuery;
	        	if (!connection.Execute(limitedQuery))
	        	{
	                CUtil.ShowMessage("Error", "Error filling a ListView!", dialog, dialog.uiHandler);
	                connection.FreeConnection();
	                if (useExecutor) if (executor != null)
	                {
	                	try
	                	{
	                		executor.shutdown();
	                	}
	                	catch (Exception ex0)
	                	{
	                	}
	                }
	                return false;
	        	}
	        	i2 = connection.GetRecordCount();
	        }
	        else
	        	i2 = 0;
        }
        
        // Shutdown does not wait, so queued X29 tasks can still be running when this returns true.
        connection.FreeConnection();
        
        notifyInserted(lastSleep);
        
        if (useExecutor) if (executor != null)
        {
        	try
        	{
        		executor.shutdown();
        	}
        	catch (Exception ex0)
        	{
        	}
        }
        
        return true;
    }
    
    /**
     * On the UI thread the reported count grows by the batch size, and the adapter is told the
     * rows start at the old reported count.
     */
    void notifyInserted(final int inserts)
    {
        if (inserts == 0) return;

        CUtil.RunOnUiThread(false, dialog.uiHandler, new UiAction()
        {
        	@Override
        	public void run()
        	{
        		int i2 = insertedCount.getAndAdd(inserts);
        		GridAdapter ra = (GridAdapter)listView.getAdapter();
            	if (ra != null)
        		{
        			ra.rowsInserted(i2, inserts);
        			ra.rowsInserted(i2 - 1, 0);
        		}
        	}
        });
    }
    
    /**
     * Always waits for the fill thread. With withTimer it also waits without limit for the
     * executor, which ends only after shutdown has been requested and queued tasks have finished.
     */
    void awaitExecutor(boolean withTimer)
    {
    	while (loading)
    		CUtil.sleep(100);
    	
    	if (!withTimer) return;
    	
    	if (useExecutor) if (executor != null)
        {
        	try
        	{
        		executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
        	}
        	catch (Exception ex0)
        	{
        	}
        }
    }
    
    void stopExecutor(boolean freeExecutor)
    {
    	// cancelled is set before shutdown so the fill loop stops and tasks still queued return at
    	// once.
    	cancelled = true;

    	if (useExecutor) if (executor != null)
        {
        	try
        	{
        		executor.shutdown();
        	}
        	catch (Exception ex0)
        	{
        	}
        }
    	
    	if (freeExecutor)
    	{
    		// The executor is dropped only after it has terminated, so isBusy stays true until
    		// then.
    		awaitExecutor(true);
    		
	    	if (useExecutor) if (executor != null)
	        {
	        	try
	        	{
	        		executor = null;
	        	}
	        	catch (Exception ex0)
	        	{
	        	}
	        }
    	}
    }
    
    public void stopItems()
    {
    	// Like disposeItems, this uses the cached count and never waits for a fill.
    	if (items == null) return;
    	
    	int cnt = getCachedCount();
        for (int i = 0; i < cnt; i++)
            if (items[i] != null)
                items[i].stop();
    }

    @Override
    public boolean detachView()
    {
        // Only the list view reference is dropped; the container and bounds remain for the setters
        // and applyLayout.
        if (listView != null && selectOnTouch)
        	listView.setOnTouchListener(null);
        
        listView = null;
        
        return true;
    }

    @Override
    public View getView()
    {
        return container;
    }

    @Override
    public int getRowCount()
    {
        return getCount();
    }

    @Override
    public int getWidth()
    {
        return bounds[dialog.modeIndex].getWidth();
    }

    @Override
    public int getHeight()
    {
        return bounds[dialog.modeIndex].getHeight();
    }

    @Override
    public int getX()
    {
        return bounds[dialog.modeIndex].getX();
    }

    @Override
    public int getY()
    {
        return bounds[dialog.modeIndex].getY();
    }
    
    void updatePadding()
    {
        if (container != null)
        {
        	// The standard style gets a 2-pixel padding on every side, and any other style gets
        	// none.
        	if (style == DisplayStyle.STANDARD)
        		container.setPadding(2, 2, 2, 2);
        	else
        		container.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public void applyLayout()
    {
        int modeIndex = dialog.modeIndex;
        
        if (container != null)
        {
        	// The container is repositioned from the current mode's bounds even when the mode did
        	// not change.
        	android.widget.AbsoluteLayout.LayoutParams lp = new android.widget.AbsoluteLayout.LayoutParams(dialog.toPixels(bounds[modeIndex].getWidth(), 1),
        																									dialog.toPixels(bounds[modeIndex].getHeight(), 2),
        																									dialog.toPixels(bounds[modeIndex].getX(), 1),
        																									dialog.toPixels(bounds[modeIndex].getY(), 2));
        																									
        	container.setLayoutParams(lp);
        }
        
        boolean recreated = false;
        if (listView != null)
        {
        	if (lastMode != modeIndex)
        	{
        		// When both modes share grid type and span count, the existing grid is kept and
        		// only its cell size and adapter change; otherwise the whole view is rebuilt
        		// through attachView.
        		if (gridTypes[0] == gridTypes[1] && columnCounts[0] == columnCounts[1])
        		{
        			if (gridTypes[modeIndex] == 2/*HORIZONTAL*/)
        		        ((HorizontalGridView)listView).setRowHeight(dialog.toPixels(sizes[modeIndex].height, 2));
        			else
        		        ((VerticalGridView)listView).setColumnWidth(dialog.toPixels(sizes[modeIndex].width, 1));
        			
        			GridAdapter ra = new GridAdapter(GridControl.this);
        			listView.setAdapter(ra);
        		}
        		else
        		{
        			View v = getView();
		        	AbsoluteLayout pnl = (AbsoluteLayout)v.getParent();
        			// viewId is read before detaching so the rebuilt view goes back at the same
        			// child position in the parent.
        			int pos = viewId;
		        	detachView();
				    pnl.removeView(v);
        			attachView(pnl, pos, dialog, null);

        			GridAdapter ra = new GridAdapter(GridControl.this);
        			listView.setAdapter(ra);
        			
        			recreated = true;
        		}
        	}
        	
        	if (!recreated)
        	{
	        	onShow();
	        	
		        android.widget.AbsoluteLayout.LayoutParams layoutParams = new android.widget.AbsoluteLayout.LayoutParams(dialog.toPixels(bounds[modeIndex].getWidth(), 1),
        																											dialog.toPixels(bounds[modeIndex].getHeight(), 2),
        																											0, 0);
		
		        listView.setLayoutParams(layoutParams);
        	}
        }
        
        lastMode = dialog.modeIndex;
        updatePadding();
        
        // Every created row then updates its own layout for the current mode.
        for (int i = 0; i < getCachedCount(); i++)
        	items[i].updateLayout();
    }

    @Override
    public void onHide()
    {
    }

    @Override
    public void onShow()
    {
    }
    
    @Override
    public void setColor(String value)
    {
        color=value;
        
        // A color text that parses to a negative number gives a background of 0.
        if (CUtil.StringToInt(color) < 0)
        	backgroundColor = 0;
        else
        	backgroundColor = CUtil.ParseColor(color, dialog.subProjectPrefix);
        try
        {
        	// The color goes to the container and is applied only once a list view is attached.
        	if (listView != null)
        		container.setBackgroundColor(backgroundColor);
        }
        catch (Exception ex)
        {
        }
    }
    
    @Override
    public String getTag()
    {
        return tag;
    }

    public void setViewId(int position)
    {
        this.viewId = position;
        // The position is also used as the container's Android view id.
        container.setId(position);
    }

    @Override
    public void setStyle(DisplayStyle value)
    {
        style=value;
        // A style change only redraws the container and resets padding; rows are not rebuilt.
        if (container != null)
        {
        	container.standardStyle = value == DisplayStyle.STANDARD;
        	container.invalidate();
        }
        
        updatePadding();
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public void setTitle(String title)
    {
        this.title = title;
    }

    @Override
    public void setInteractive(boolean value)
    {
        interactive=value;
        // When interaction is turned off the grid is disabled and an intercept listener that
        // returns true takes every touch away from the rows; turning it on removes that listener.
        if (listView != null)
        {
        	if (gridTypes[dialog.modeIndex] == 2/*HORIZONTAL*/)
        	{
        		((HorizontalGridView)listView).setEnabled(value);
        		((HorizontalGridView)listView).setOnTouchInterceptListener(value ? null : new BaseGridView.OnTouchInterceptListener()
		        {
        			@Override
        			public boolean onInterceptTouchEvent(MotionEvent ev)
        			{
		    			return true;
		    		}
        		});
        	}
        	else
        	{
        		((VerticalGridView)listView).setEnabled(value);
        		((VerticalGridView)listView).setOnTouchInterceptListener(value ? null : new BaseGridView.OnTouchInterceptListener()
		        {
        			@Override
        			public boolean onInterceptTouchEvent(MotionEvent ev)
        			{
		    			return true;
		    		}
        		});
        	}
        }
    }
}
