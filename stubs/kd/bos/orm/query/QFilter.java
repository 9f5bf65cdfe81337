// Stand-in for the platform's query filter. Evaluated for real by kd.bos.host.Query over the store's rows.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    /** Each element: {"and"|"or", QFilter}, applied left to right. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<Object[]> getNests() {
        return nests;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        return fromSerializedString(toSerializedString());
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("p", property);
        o.put("cp", cp);
        Object v = value;
        if (v instanceof Object[]) {
            v = JSON.toJSON(v);
        }
        o.put("v", v instanceof Collection ? new JSONArray(new ArrayList<Object>((Collection<?>) v)) : v);
        JSONArray n = new JSONArray();
        for (Object[] nest : nests) {
            JSONObject e = new JSONObject();
            e.put("op", nest[0]);
            e.put("f", ((QFilter) nest[1]).toJson());
            n.add(e);
        }
        o.put("n", n);
        return o;
    }

    public static QFilter fromSerializedString(String s) {
        return fromJson(JSON.parseObject(s));
    }

    private static QFilter fromJson(JSONObject o) {
        Object v = o.get("v");
        QFilter f = new QFilter(o.getString("p"), o.getString("cp"), v instanceof JSONArray ? new ArrayList<Object>((JSONArray) v) : v);
        JSONArray n = o.getJSONArray("n");
        if (n != null) {
            for (int i = 0; i < n.size(); i++) {
                JSONObject e = n.getJSONObject(i);
                f.nests.add(new Object[] {e.getString("op"), fromJson(e.getJSONObject("f"))});
            }
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return sb.append(')').toString();
    }
}
