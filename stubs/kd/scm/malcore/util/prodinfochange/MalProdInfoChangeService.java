// Stand-in for the mall-core module's product change service: the server work of the "create" operation of
// the product change form (ent_prodinfochange). It compares the form's data with the stored product
// (ent_prodmanage) and saves a change bill (ent_prodchange_manage) with what differs.
package kd.scm.malcore.util.prodinfochange;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MalProdInfoChangeService {
    /** The product fields the change form offers. */
    private static final List<String> FIELDS = Arrays.asList("name", "model", "taxrateid", "content_tag", "specification_tag",
        "attributeremark", "packinglist", "guarantee");
    private static final List<String> ATTRIBUTE_FIELDS = Arrays.asList("prodattribute", "prodattributevalue");
    private static final List<String> PICTURES = Arrays.asList("thumbnail", "picture1", "picture2", "picture3", "picture4");

    /** Saves the change bill of the product shown in the change form, in status "A" (saved). */
    public static void create(DynamicObject prodInfo) {
        DynamicObject prod = BusinessDataServiceHelper.loadSingle(prodInfo.getPkValue(), "ent_prodmanage");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ent_prodchange_manage");
        bill.set("billstatus", "A");
        bill.set("prod", prod.getPkValue());
        bill.set("supplier", prod.getLong("supplier_id"));
        bill.set("org", prod.getLong("createorg_id"));
        bill.set("origin", "1");
        bill.set("creator", RequestContext.get().getCurrUserId());
        bill.set("createtime", TimeServiceHelper.now());
        addChanges(bill, "", FIELDS, prod, prodInfo);
        // attribute rows are paired by row id: a row missing on one side was added or deleted
        Map<Object, DynamicObject> oldRows = new HashMap<>();
        for (DynamicObject row : prod.getDynamicObjectCollection("prodattributeentry")) {
            oldRows.put(row.getPkValue(), row);
        }
        // and the texts of the attribute area: one line per added, deleted and changed row
        StringBuilder added = new StringBuilder();
        StringBuilder updated = new StringBuilder();
        StringBuilder deleted = new StringBuilder();
        for (DynamicObject row : prodInfo.getDynamicObjectCollection("prodattributeentry")) {
            DynamicObject oldRow = oldRows.remove(row.getPkValue());
            if (addChanges(bill, "prodattributeentry", ATTRIBUTE_FIELDS, oldRow, row)) {
                if (oldRow == null) {
                    line(added, attribute(row));
                } else {
                    boolean sameAttribute = text(oldRow, "prodattribute").equals(text(row, "prodattribute"));
                    line(updated, attribute(oldRow) + " -> " + (sameAttribute ? row.getString("prodattributevalue.name") : attribute(row)));
                }
            }
        }
        for (DynamicObject row : oldRows.values()) {
            if (addChanges(bill, "prodattributeentry", ATTRIBUTE_FIELDS, row, null)) {
                line(deleted, attribute(row));
            }
        }
        bill.set("attributeadd", added.toString());
        bill.set("attributeupdate", updated.toString());
        bill.set("attributedelete", deleted.toString());
        for (String picture : PICTURES) {
            if (!text(prod, picture).equals(text(prodInfo, picture))) {
                bill.set("old" + picture, text(prod, picture));
                bill.set(picture, text(prodInfo, picture));
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    /**
     * One entry row per field whose value differs between the old and the new object (either may be missing);
     * whether any differs.
     */
    private static boolean addChanges(DynamicObject bill, String entryName, List<String> fields, DynamicObject oldObj, DynamicObject newObj) {
        boolean changed = false;
        for (String field : fields) {
            String oldValue = text(oldObj, field);
            String newValue = text(newObj, field);
            if (!oldValue.equals(newValue)) {
                DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
                row.set("entryname", entryName);
                row.set("fieldname", field);
                row.set("oldvalue", oldValue);
                row.set("newvalue", newValue);
                changed = true;
            }
        }
        return changed;
    }

    /** An attribute row as "attribute name: value name". */
    private static String attribute(DynamicObject row) {
        return row.getString("prodattribute.prodattributename.name") + ": " + row.getString("prodattributevalue.name");
    }

    private static void line(StringBuilder text, String line) {
        text.append(text.length() == 0 ? "" : "\n").append(line);
    }

    /** A field's value as text: a basedata value by its id, nothing as "". */
    private static String text(DynamicObject obj, String field) {
        Object value = obj == null ? null : obj.get(field);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? "" : value.toString();
    }
}
