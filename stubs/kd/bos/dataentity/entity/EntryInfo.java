// Stand-in for the platform's paging state of one entry of a data object: total rows and page size.
package kd.bos.dataentity.entity;

public class EntryInfo {
    private int rowCount;
    private int pageSize;

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
