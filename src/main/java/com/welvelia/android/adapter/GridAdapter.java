/*
 * Abstract base for grid data addressed by row and column, with row and column counts fixed at
 * construction. Views register a DataSetObserver, and notifyDataSetChanged sends onChanged to each
 * registered observer, so subclasses call it after their data changes. Subclasses supply the cell
 * views, the view type count and the item ids. isEnabled, isSelectable and isHeader return false
 * for every position unless overridden.
 */
package com.welvelia.android.adapter;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public abstract class GridAdapter {

    /**
     * The row count
     */
    protected int rowCount;

    /**
     * The column count
     */
    protected int columnCount;

    /**
     * Observers
     */
    private final DataSetObservable observable = new DataSetObservable();

    /**
     * If the elements is dirty
     */
    private boolean dirty = true;

    public GridAdapter(int rowCount, int columnCount) {
        super();
        this.rowCount = rowCount;
        this.columnCount = columnCount;
    }

    public abstract View getView(int row, int column, View contentView, ViewGroup parent);

    public abstract int getViewTypeCount();

    public void registerObserver(DataSetObserver dataSetObserver) {
        this.observable.registerObserver(dataSetObserver);
    }

    public void unregisterObserver(DataSetObserver dataSetObserver) {
        this.observable.unregisterObserver(dataSetObserver);
    }

    public boolean isEnabled(int position) {
        return false;
    }

    public boolean isSelectable(int position) {
        return false;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    /**
     * The count is rows times columns: 3 rows by 4 columns gives 12, and a zero count on either
     * axis gives 0.
     */
    public int getCount() {
        return columnCount * rowCount;
    }

    public boolean isHeader(int position) {
        return false;
    }

    public abstract int getItemId(int row, int column);

    public void notifyDataSetChanged() {
        this.observable.notifyChanged();

        this.dirty = true;
    }

}
