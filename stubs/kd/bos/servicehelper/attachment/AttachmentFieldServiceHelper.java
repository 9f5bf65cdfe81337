// Stand-in for the platform's attachment field service: saves uploaded files of a page as temporary
// "bd_attachment" records (tempfile "0", status "B") in the stand-in store.
package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentFieldServiceHelper {
    /** One record per attachment map (name, url, uid, entityNum); returns the saved records. */
    public static List<DynamicObject> saveAttachments(String entityNum, String pageId, List<Map<String, Object>> attachments) {
        List<DynamicObject> saved = new ArrayList<>(attachments.size());
        for (Map<String, Object> item : attachments) {
            DynamicObject att = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
            att.set("name", item.get("name"));
            att.set("url", item.get("url"));
            att.set("uid", item.get("uid"));
            att.set("entitynum", item.get("entityNum") == null ? entityNum : item.get("entityNum"));
            att.set("pageid", pageId);
            att.set("tempfile", "0");
            att.set("status", "B");
            saved.add(att);
        }
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        return saved;
    }
}
