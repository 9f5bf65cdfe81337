// Stand-in for the platform's client state of an entry grid: the page shown, rows per page, selected rows.
package kd.bos.form.control;

public class EntryState {
    private final EntryGrid grid;
    private int currentPageIndex = 1;
    private int pageRows = 50;

    EntryState(EntryGrid grid) {
        this.grid = grid;
    }

    /** The page shown, from 1. */
    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    public void setCurrentPageIndex(int currentPageIndex) {
        this.currentPageIndex = currentPageIndex;
    }

    public int getPageRows() {
        return pageRows;
    }

    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
    }

    public int[] getSelectedRows() {
        return grid.getSelectRows();
    }
}
