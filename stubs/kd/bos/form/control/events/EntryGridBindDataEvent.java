// Stand-in for the platform's entry grid bind event: the listener fills getData() with what the grid
// shows (rows of the current page, row count, page count, data count).
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class EntryGridBindDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> data = new HashMap<>();

    public EntryGridBindDataEvent(Object source) {
        super(source);
    }

    public Map<String, Object> getData() {
        return data;
    }
}
