// Stand-in for the platform's search box enter event.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class SearchEnterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String text;
    private List<Map<String, Object>> searchFields;

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    /** With the fields searched: each {"fieldName": [keys], "value": [texts]}. */
    public SearchEnterEvent(Object source, String text, List<Map<String, Object>> searchFields) {
        this(source, text);
        this.searchFields = searchFields;
    }

    public List<Map<String, Object>> getSearchFields() {
        return searchFields;
    }

    /** The keys of the fields searched (the "fieldName" lists of the search fields). */
    @SuppressWarnings("unchecked")
    public List<String> getFieldNames() {
        List<String> names = new ArrayList<>();
        if (searchFields != null) {
            for (Map<String, Object> f : searchFields) {
                Object keys = f.get("fieldName");
                if (keys instanceof List) {
                    names.addAll((List<String>) keys);
                } else if (keys != null) {
                    names.add(keys.toString());
                }
            }
        }
        return names;
    }

    public String getText() {
        return text;
    }
}
