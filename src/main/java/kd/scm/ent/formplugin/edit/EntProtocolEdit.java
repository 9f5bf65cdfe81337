/*
 * Form plugin for a protocol bill whose entry grid drives three modal dialogs: a purchase-plan
 * detail opened from a hyperlink on the purplanid column, a ladder-price editor for one entry row,
 * and a per-organization entry editor. registerListener wires the grid so that hyperlink and row
 * clicks reach this class. entryRowClick caches the clicked row index in the page cache, and
 * setLadderPrice reads it back when the grid has no selection. beforeDoOperation routes the
 * orgentryset and setladderprice operation keys to their dialog builders. afterBindData shows or
 * hides the price-type and ladder-price columns from a system control parameter, and each dialog
 * carries a close callback naming this class and an action id.
 */
package kd.scm.ent.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.ent.common.plugin.AbstractEntBillPlugIn;
import kd.scm.malcore.domain.LadderPriceInfo;

public class EntProtocolEdit extends AbstractEntBillPlugIn implements HyperLinkClickListener, RowClickEventListener {

    /**
     * Only the purplanid column reacts. The row's plan id is passed to the dialog as purplanId,
     * and the close callback carries the action id purplanid.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        int rowIndex = e.getRowIndex();
        if ("purplanid".equals(fieldName)) {
            DynamicObject purplanDyn = (DynamicObject) this.getModel().getValue("purplanid", rowIndex);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ent_purchaseorgshow");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> detailParamMap = new HashMap<>();
            detailParamMap.put("purplanId", purplanDyn.getLong("id"));
            showParameter.setCustomParams(detailParamMap);
            showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "purplanid"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // The two key checks are independent, so each operation key opens at most its own dialog.
        // Any other key passes through after the base class handling.
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        if ("orgentryset".equals(operateKey)) {
            this.showPurOrgEntrySetForm(e);
        }
        if (StringUtils.equals(operateKey, "setladderprice")) {
            this.setLadderPrice(e);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control source = (Control) evt.getSource();
        if (StringUtils.equals("entryentity", source.getKey())) {
            // 获取选中行号
            int row = evt.getRow();
            // The index is stored as a string in the page cache so it outlives this event.
            // setLadderPrice parses it back when the grid reports no selected row.
            this.getPageCache().put("row", String.valueOf(row));

        }
    }

    /**
     * 数据绑定后控制阶梯价格显隐
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Boolean.parseBoolean yields true only for the text true, in any case, so a missing or
        // different value hides both columns.
        String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
        if (Boolean.parseBoolean(param)) {
            this.getView().setVisible(Boolean.TRUE, new String[] { "entrypricetype", "ladderprice" });
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] { "entrypricetype", "ladderprice" });
        }
    }

    /**
     * 打开阶梯价设置界面
     */
    private void setLadderPrice(BeforeDoOperationEventArgs args) {
        // Each validation failure below cancels the setladderprice operation. On success the
        // dialog opens and the operation continues.
        EntryGrid grid = this.getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
        // The current grid selection takes precedence. The row index cached by entryRowClick is
        // only the fallback when no row is selected, and only while that row still exists.
        int rowIndex = selectRows.length > 0 ? selectRows[0] : -1;
        if (rowIndex < 0 && null != this.getPageCache().get("row")) {
            rowIndex = Integer.parseInt(this.getPageCache().get("row"));
        }
        // For example, if the cache holds 5 but the entry now has only 3 rows, then 5 >= 3 and the
        // user is asked to select a row.
        if (rowIndex < 0 || rowIndex >= entryCol.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "EntProtocolEdit_1",
                    "scm-ent-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        DynamicObject row = entryCol.get(rowIndex);
        // Rows whose price type is A are refused. Any other value, including an empty one, goes on
        // to the ladder editor.
        if ("A".equals(row.getString("entrypricetype"))) {
            String msg = ResManager.loadKDString("只有价格类型为阶梯价才能设置阶梯价。", "EntProtocolEdit_0",
                    "scm-ent-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
            return;
        }

        BigDecimal minorderqty = row.getBigDecimal("minorderqty");
        if (minorderqty.compareTo(BigDecimal.ZERO) == 0) {
            minorderqty = BigDecimal.ZERO;
        }
        DynamicObjectCollection subEntryRows = row.getDynamicObjectCollection("subentryentity");
        List<LadderPriceInfo> ladderPriceInfos = new ArrayList<>(1024);
        // Only tiers with a price above zero are carried over, and each is tagged with the header
        // currency id.
        for (DynamicObject subrow : subEntryRows) {
            if (subrow.getBigDecimal("ladprice").compareTo(BigDecimal.ZERO) > 0) {
                LadderPriceInfo info = new LadderPriceInfo(subrow.getBigDecimal("qtyfrom"),
                        subrow.getBigDecimal("qtyto"), subrow.getBigDecimal("ladprice"),
                        dataEntity.getDynamicObject("curr").getLong("id"));
                ladderPriceInfos.add(info);
            }
        }

        BigDecimal price = row.getBigDecimal("taxprice");
        // With fewer than two priced tiers, any kept tier is discarded and two default tiers are
        // built from the minimum order quantity and the tax price. For example, minorderqty 10 and
        // taxprice 5 give a tier from 10 to 11 at 5 and a tier from 11 to 0 at 5, where the last
        // upper bound is zero.
        if (ladderPriceInfos.size() < 2) {
            ladderPriceInfos.clear();
            ladderPriceInfos.add(new LadderPriceInfo(minorderqty, minorderqty.add(BigDecimal.ONE), price,
                    dataEntity.getDynamicObject("curr").getLong("id")));
            ladderPriceInfos.add(new LadderPriceInfo(minorderqty.add(BigDecimal.ONE), BigDecimal.ZERO, price,
                    dataEntity.getDynamicObject("curr").getLong("id")));
        }
        // 按阶梯起始数量升序排序
        ladderPriceInfos =
                ladderPriceInfos.stream().sorted(Comparator.comparing(LadderPriceInfo::getQtyfrom)).collect(Collectors
                        .toList());

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pbd_ladderprice");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> detailParamMap = new HashMap<>();
        // The tier list travels to the dialog as a JSON string, together with status 1 and the
        // setladderprice callback id.
        detailParamMap.put("ladderPrices", SerializationUtils.toJsonString(ladderPriceInfos));
        detailParamMap.put("status", "1");
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "setladderprice"));
        showParameter.setCustomParams(detailParamMap);
        this.getView().showForm(showParameter);
    }

    /**
     * 显示各个采购组织下物料行
     */
    private void showPurOrgEntrySetForm(BeforeDoOperationEventArgs e) {
        DynamicObjectCollection entryCol =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // The map stays empty when the entry has no rows, and the dialog is still opened with it.
        Map<Long, List<Map<String, Object>>> purPlan_rowProsMap = new HashMap<>(1024);

        if (entryCol.size() > 0) {

            // 准备各个申请计划对应各个采购组织对应的物料
            Map<String, List<Map<String, Object>>> purPlanOrg_rowProsMap = new HashMap<>(1024);
            Set<String> purPlanIds = new HashSet<>(1024);
            // Rows are grouped under the key planId_orgId, so rows that share both ids land in one
            // list in entry order.
            for (DynamicObject row : entryCol) {
                // dyn2Object
                Map<String, Object> objectMap = DynamicObjectUtil.object2MapByQuery(row);
                String purPlanId = row.getString("purplanid.id");
                String purorgId = row.getString("purorg.id");
                String key = purPlanId + "_" + purorgId;
                List<Map<String, Object>> rowsPros = new ArrayList<>();
                if (null != purPlanOrg_rowProsMap.get(key)) {
                    rowsPros = purPlanOrg_rowProsMap.get(key);
                }
                rowsPros.add(objectMap);
                purPlanOrg_rowProsMap.put(key, rowsPros);
                purPlanIds.add(purPlanId);
            }
            // 根据purPlanId分组,先循环申请计划
            for (String purPlanId : purPlanIds) {
                // 再循环采购组织
                for (Map.Entry<String, List<Map<String, Object>>> map : purPlanOrg_rowProsMap.entrySet()) {
                    // Keys are matched by the prefix planId_. The first matching group in map
                    // iteration order fills the plan's slot, and later groups for the same plan
                    // are skipped. For example, keys 1_7, 1_8 and 2_7 give plan 1 the rows of
                    // whichever of 1_7 or 1_8 is met first, and give plan 2 the rows of 2_7.
                    if (map.getKey().startsWith(purPlanId + "_")) {
                        List<Map<String, Object>> rowsPros = new ArrayList<>();
                        if (null != purPlan_rowProsMap.get(Long.parseLong(purPlanId))) {
                            // 每个申请计划只取第一个采购组织的物料
                            continue;
                        } else {
                            rowsPros.addAll(map.getValue());
                        }
                        purPlan_rowProsMap.put(Long.parseLong(purPlanId), rowsPros);
                    }
                }
            }
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ent_purorgentryset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> detailParamMap = new HashMap<>();
        // The map is keyed by plan id as a long. loccurr and curr fall back to 0L when unset, and
        // lock is always true.
        detailParamMap.put("entrypros", purPlan_rowProsMap);
        detailParamMap.put("protocolId", this.getModel().getDataEntity().getPkValue());
        detailParamMap.put("loccurr",
                this.getModel().getDataEntity().getDynamicObject("loccurr") != null ? this.getModel().getDataEntity()
                        .getDynamicObject("loccurr").getPkValue() : 0L);
        detailParamMap.put("curr", this.getModel().getDataEntity().getDynamicObject("curr") != null ? this.getModel()
                .getDataEntity().getDynamicObject("curr").getPkValue() : 0L);
        detailParamMap.put("lock", true);
        detailParamMap.put("orgId", this.getModel().getDataEntity().getDynamicObject("org").getLong("id"));
        showParameter.setCustomParams(detailParamMap);
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "orgentryset"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void registerListener(EventObject e) {
        // Without these registrations the grid would not deliver hyperlink or row clicks.
        // hyperLinkClick and entryRowClick would then never run, and the row cache would stay
        // empty.
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
        entryGrid.addRowClickListener(this);
    }
}
