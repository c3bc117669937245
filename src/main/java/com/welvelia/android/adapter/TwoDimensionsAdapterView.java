/*
 * Abstract ViewGroup that binds to a GridAdapter and tracks a centered cell and a selected cell as
 * row and column pairs, where -1 means none. setAdapter copies the adapter's counts and registers
 * an AdapterDataObserver. The observer's callbacks set dataChanged and pass control to the
 * subclass through onDataSetChanged, while a null or zero-item adapter triggers onEmpty instead.
 * Each protected setter keeps the replaced value in the matching previous field, and the four
 * positions survive instance state saving through SavedState.
 */
package com.welvelia.android.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.EventListener;

public abstract class TwoDimensionsAdapterView<T extends GridAdapter> extends ViewGroup {

    public interface OnItemClickedListener extends EventListener {
        void onItemClicked(TwoDimensionsAdapterView<?> parent, View view, int position, int id);
    }

    public interface OnItemSelectedListener extends EventListener {
        void onItemSelected(TwoDimensionsAdapterView<?> parent, View view, int position, int id);
    }

    /**
     * This will be used to pass data that should eventually be saved
     * by the Android framework.
     */
    static class SavedState extends BaseSavedState {

        /**
         * Rebuilds a state from a parcel written by writeToParcel; newArray only allocates an
         * empty array of the requested size.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        int centeredRow;
        int centeredColumn;
        int selectedRow;
        int selectedColumn;

        /**
         * Reads the superclass state, then the four ints in exactly the order writeToParcel writes
         * them (centered row, centered column, selected row, selected column); changing one order
         * without the other swaps the values.
         */
        SavedState(Parcel in) {
            super(in);
            this.centeredRow = in.readInt();
            this.centeredColumn = in.readInt();
            this.selectedRow = in.readInt();
            this.selectedColumn = in.readInt();
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public String toString() {
            return "ImageAdapterView.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + " centeredRow=" + this.centeredRow
                    + " centeredColumn=" + this.centeredColumn
                    + " selectedRow=" + this.selectedRow
                    + " selectedColumn=" + this.selectedColumn + "}";
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.centeredRow);
            dest.writeInt(this.centeredColumn);
            dest.writeInt(this.selectedRow);
            dest.writeInt(this.selectedColumn);
        }

    }

    /**
     * This is the adapter
     */
    protected T adapter;

    /**
     * Positions start at -1, meaning no cell. Only the three-argument constructor moves the
     * centered pair to 0,0, so views built with the other constructors start with no centered
     * cell.
     */
    protected int centeredRow = -1;

    protected int centeredColumn = -1;

    /**
     * Each previous field holds the value its setter last replaced, and setAdapter resets all four
     * to -1 so a new adapter starts with no history.
     */
    protected int previousCenteredRow = -1;

    protected int previousCenteredColumn = -1;

    protected int selectedRow = -1;

    protected int selectedColumn = -1;

    protected int previousSelectedRow = -1;

    protected int previousSelectedColumn = -1;

    /**
     * The item count
     */
    protected int itemCount;

    /**
     * The rows
     */
    protected int rowCount;

    /**
     * The columns
     */
    protected int columnCount;

    protected OnItemClickedListener onItemClickedListener;
    protected OnItemSelectedListener onItemSelectedListener;

    private DataSetObserver dataObserver;

    /**
     * Set to true by restored centering and by both observer callbacks; this class never sets it
     * back to false.
     */
    boolean dataChanged;

    public TwoDimensionsAdapterView(Context context) {
        super(context);
    }

    public TwoDimensionsAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoDimensionsAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        resetCentered();
    }

    /**
     * Resets the centered row and columns
     */
    private void resetCentered() {
        setCenteredRow(0);
        setCenteredColumn(0);
    }

    /**
     * Called from both AdapterDataObserver callbacks after dataChanged is set, and after
     * onInvalidated has cleared the positions.
     */
    protected abstract void onDataSetChanged();

    /**
     * Called by setAdapter when the adapter is null or reports a count of exactly 0.
     */
    protected abstract void onEmpty();

    public T getAdapter() {
        return this.adapter;
    }

    public int getCenteredColumn() {
        return this.centeredColumn;
    }

    public int getCenteredRow() {
        return this.centeredRow;
    }

    public int getSelectedColumn() {
        return this.selectedColumn;
    }

    public int getSelectedRow() {
        return this.selectedRow;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onRestoreInstanceState(android.os.Parcelable)
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {

        // The cast requires a SavedState, so any other Parcelable throws ClassCastException; the
        // superclass receives only the wrapped state.
        SavedState ss = (SavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());

        // A pair is restored only when both its row and its column are non-negative, so a saved -1
        // leaves the current values unchanged; restoring the centered pair also raises
        // dataChanged.
        if (ss.centeredRow >= 0 && ss.centeredColumn >= 0) {
            // mark the data as changed
            this.dataChanged = true;

            // we restore the centered values
            setCenteredRow(ss.centeredRow);
            setCenteredColumn(ss.centeredColumn);
        }

        if (ss.selectedRow >= 0 && ss.selectedColumn >= 0) {
            // we restore the selected values
            setSelectedRow(ss.selectedRow);
            setSelectedColumn(ss.selectedColumn);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onSaveInstanceState()
     */
    @Override
    public Parcelable onSaveInstanceState() {

        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        // remember the current centered values
        if (this.getCenteredRow() >= 0) {
            // Each value is copied when non-negative and written as -1 otherwise, so a value of -5
            // is saved as -1, which the checks in onRestoreInstanceState treat as none.
            ss.centeredRow = this.getCenteredRow();
        } else {
            ss.centeredRow = -1;
        }

        if (this.getCenteredColumn() >= 0) {
            ss.centeredColumn = this.getCenteredColumn();
        } else {
            ss.centeredColumn = -1;
        }

        // remember the current selected values
        if (this.getSelectedRow() >= 0) {
            ss.selectedRow = this.getSelectedRow();
        } else {
            ss.selectedRow = -1;
        }

        if (this.getSelectedColumn() >= 0) {
            ss.selectedColumn = this.getSelectedColumn();
        } else {
            ss.selectedColumn = -1;
        }

        return ss;

    }

    /**
     * Set the adapter that will be used to render the views on the selector.
     *
     * @param adapter
     */
    public void setAdapter(T adapter) {
        // remove the observer etc
        if (this.adapter != null) {
            // unregister the data observer
            this.adapter.unregisterObserver(this.dataObserver);
        }

        // The old adapter's observer was unregistered just above, before the swap, so the replaced
        // adapter no longer calls back into this view; the previous fields are cleared next so no
        // history carries over.
        this.adapter = adapter;

        // invalidate previous values
        this.previousCenteredRow = -1;
        this.previousCenteredColumn = -1;
        this.previousSelectedRow = -1;
        this.previousSelectedColumn = -1;

        if (adapter != null) {
            this.itemCount = adapter.getCount();
            this.rowCount = adapter.getRowCount();
            this.columnCount = adapter.getColumnCount();
            this.dataObserver = new AdapterDataObserver();
            this.adapter.registerObserver(this.dataObserver);

            // A count of 0 or below clears both positions directly, leaving the previous fields at
            // -1. onEmpty runs only for exactly 0, so -1 rows by 3 columns (count -3) clears the
            // positions without calling onEmpty.
            if (this.itemCount <= 0) {
                this.centeredRow = -1;
                this.centeredColumn = -1;
                this.selectedRow = -1;
                this.selectedColumn = -1;
            }

            // the adapter is empty
            if (this.itemCount == 0) {
                onEmpty();
            }
        } else {
            // A null adapter calls onEmpty but keeps the current positions and counts.
            onEmpty();
        }
    }

    /**
     * The current value moves into the previous field before it is overwritten: with 2 stored,
     * setCenteredColumn(5) leaves previous at 2 and current at 5.
     */
    protected void setCenteredColumn(int centeredColumn) {
        this.previousCenteredColumn = this.centeredColumn;
        this.centeredColumn = centeredColumn;
    }

    protected void setCenteredRow(int centeredRow) {
        this.previousCenteredRow = this.centeredRow;
        this.centeredRow = centeredRow;
    }

    /**
     *
     * Register a callback to be invoked when this view is clicked.
     * <p>
     * This method always throws a {@code RuntimeException} because it makes no sense to set a click listener on an
     * adapter view; use setOnItemClickedListener instead.
     * </p>
     *
     * @param listener
     *            The callback that will run
     * @exception RuntimeException
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Always throws, so clicks must be observed through setOnItemClickedListener.
        throw new RuntimeException("Don't call setOnClickListener for an AdapterView. "
                + "You probably want setOnItemListener instead");
    }

    /**
     * Set the listener that will be called when an item is clicked.
     *
     * @param listener
     *            The OnItemClickedListener that will be called
     */
    public void setOnItemClickedListener(OnItemClickedListener listener) {
        this.onItemClickedListener = listener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    protected void setSelectedColumn(int selectedColumn) {
        this.previousSelectedColumn = this.selectedColumn;
        this.selectedColumn = selectedColumn;
    }

    protected void setSelectedRow(int selectedRow) {
        this.previousSelectedRow = this.selectedRow;
        this.selectedRow = selectedRow;
    }

    /**
     * Inner class, so the callbacks write this view's fields directly; setAdapter creates a new
     * instance for each adapter it is given.
     */
    class AdapterDataObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            TwoDimensionsAdapterView.this.dataChanged = true;

            onDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            // Invalidation assigns -1 to the fields directly instead of going through the setters,
            // so the previous fields keep the values they already held.
            TwoDimensionsAdapterView.this.dataChanged = true;

            TwoDimensionsAdapterView.this.centeredRow = -1;

            TwoDimensionsAdapterView.this.centeredColumn = -1;

            TwoDimensionsAdapterView.this.selectedRow = -1;

            TwoDimensionsAdapterView.this.selectedColumn = -1;

            onDataSetChanged();
        }
    }

}
