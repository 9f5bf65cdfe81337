/*
 * Adapts the price protocol list. When it is opened with the custom param prodManageQuery set to
 * "true", the protocolname column becomes a hyperlink. Bills of ent_priceprotocol_bd are shown
 * through the ent_protocol form.
 */
package kd.scm.ent.formplugin.list;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 价格协议列表打开表单插件
 *
 */
public class EntProtocolBdList extends AbstractListPlugin {

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        String prodManageQuery = (String) getView().getFormShowParameter().getCustomParam("prodManageQuery");
        // The param is compared as a string, so a missing param or any other value leaves the
        // columns unchanged.
        if ("true".equals(prodManageQuery)) {
            List<IListColumn> columns = args.getListColumns();
            for (IListColumn column : columns) {
                String fieldKey = column.getListFieldKey();
                if ("protocolname".equals(fieldKey)) {
                    column.setHyperlink(true);
                    // Only the first protocolname column is changed, and the loop stops there.
                    break;
                }
            }
        }

    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter parameter = e.getParameter();
        // Other form ids pass through unchanged.
        if ("ent_priceprotocol_bd".equals(parameter.getFormId())) {
            parameter.setFormId("ent_protocol");
        }
    }
}
