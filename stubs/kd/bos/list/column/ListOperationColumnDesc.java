// Stand-in for the platform's operation column of a list: its operation items per row.
package kd.bos.list.column;

import java.util.List;

public class ListOperationColumnDesc {
    private final List<String> operationKeys;

    public ListOperationColumnDesc(List<String> operationKeys) {
        this.operationKeys = operationKeys;
    }

    public List<String> getOperationKeys() {
        return operationKeys;
    }
}
