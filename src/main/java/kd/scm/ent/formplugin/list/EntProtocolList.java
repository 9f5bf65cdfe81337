/*
 * Drives the protocol list: it limits rows to approved SRM protocols of the current business
 * partner, checks the selection before some operations, and opens follow-up forms after they
 * succeed. beforeDoOperation requires exactly one selected row for rejectreason, protocolgood and
 * unconfirm. For protocolgood and unconfirm it calls checkProtocolGoods, which queries
 * ent_prodrequest and ent_prodpool and cancels the operation when listing requests or pool goods
 * still depend on the protocol. afterDoOperation then acts on the operation key: rejectreason
 * opens a modal ent_reject form, and closedCallBack refreshes the list when that form closes;
 * protocolgood opens a new ent_prodrequest page seeded with the protocol's materials; confirm and
 * unconfirm refresh the list.
 */
package kd.scm.ent.formplugin.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.ent.common.plugin.AbstractEntListPlugIn;

/**
 * 协议列表插件
 *
 */
public class EntProtocolList extends AbstractEntListPlugIn {

    /**
     * Adds three conditions to the filters the parent already set: the current business partner's
     * scope, bill status C and issrm equal to 1, so the list only shows SRM protocols in that
     * status.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        qFilters.add(BizPartnerUtil.assembleQFilterBizPartner());
        // 只查询单据状态为C的协议
        qFilters.add(new QFilter("billstatus", "=", "C"));
        qFilters.add(new QFilter("issrm", "=", "1"));
    }

    /**
     * Only rejectreason, protocolgood and unconfirm are checked here; every other key passes after
     * the parent's handling.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        if ("rejectreason".equals(key) || "protocolgood".equals(key) || "unconfirm".equals(key)) {
            BillList list = this.getView().getControl("billlistap");
            Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
            // Zero or several selected keys cancel the operation, so the code below and the
            // after-operation handlers see exactly one protocol in objects[0].
            if (objects.length == 0 || objects.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("有且只能选择一张单据操作。", "BillFormUtil_2", "scm-common"));
                args.setCancel(true);
                return;
            }
            // rejectreason needs only the single-row check, while protocolgood and unconfirm also
            // look for dependent listing requests.
            if ("protocolgood".equals(key) || "unconfirm".equals(key)) {
                checkProtocolGoods(args, objects, key);
            }
        }

    }

    /**
     * For protocolgood, listing requests of this protocol with biztype 1 and cfmstatus A or E
     * block the operation. For unconfirm, cfmstatus A, B, C, D or E blocks it, but only while the
     * linked protocol has protocolstatus A or B and confirmstatus C. For example, a request in
     * cfmstatus C blocks unconfirm on its protocol but not protocolgood.
     */
    private void checkProtocolGoods(BeforeDoOperationEventArgs args, Object[] objects,String key) {
        //关联商品前判断该协议是否存在状态为A\E的上架申请
        QFilter qFilter = new QFilter("protocolid","=",Long.parseLong(String.valueOf(objects[0])));
        QFilter cfmStatusQFilter = new QFilter("cfmstatus","=","A");
        cfmStatusQFilter.or(new QFilter("cfmstatus","=","E"));
        if("unconfirm".equals(key)){
            //撤销确认时同时校验B\D\C状态
            cfmStatusQFilter.or(new QFilter("cfmstatus","=","B"));
            cfmStatusQFilter.or(new QFilter("cfmstatus","=","D"));
            cfmStatusQFilter.or(new QFilter("cfmstatus","=","C"));

            QFilter procfmStatusQFilter = new QFilter("protocolid.protocolstatus","=","A");
            procfmStatusQFilter.or(new QFilter("protocolid.protocolstatus","=","B"));
            qFilter.and(procfmStatusQFilter);
            qFilter.and(new QFilter("protocolid.confirmstatus","=","C"));
        }
        // The status alternatives are and-ed in only after the unconfirm branch has added its own,
        // so each key gets its full status set.
        qFilter.and(cfmStatusQFilter);
        qFilter.and("biztype","=","1");
        // Any one matching request is enough to cancel, so only its id is fetched.
        DynamicObject prodRequest = QueryServiceHelper.queryOne("ent_prodrequest",
                "id", qFilter.toArray());
        if (null!=prodRequest){
            //上架中间表有未同意的数据不允许关联商品
            String msg = "";
            if("unconfirm".equals(key)){
                msg = ResManager.loadKDString("协议已关联上架申请，不允许撤销确认。", "EntProtocolList_1", "scm-ent-formplugin");
            }else {
                msg = ResManager.loadKDString("该协议关联的商品正在上架申请中，不支持重复关联商品。", "EntProtocolList_0", "scm-ent-formplugin");
            }
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
        }else {
            //如果没有正在上架的数据，判断商品池是否存在，存在就不允许
            if ("unconfirm".equals(key)){
                //校验商品池中是否存在该协议数据
                QFilter prodPoolQFilter = new QFilter("protocol","=",Long.parseLong(String.valueOf(objects[0])));
                // With no blocking request, unconfirm is still cancelled if any ent_prodpool row
                // references this protocol; protocolgood goes ahead without this check.
                boolean exists = QueryServiceHelper.exists("ent_prodpool",prodPoolQFilter.toArray());
                if (exists){
                    String msg = ResManager.loadKDString("已有商品关联该协议，不允许撤销确认。", "EntProtocolList_2", "scm-ent-formplugin");
                    this.getView().showErrorNotification(msg);
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * Follow-up actions run when the operation result is missing or successful; a failed result
     * leaves the list as it is.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operate = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        if (afterDoOperationEventArgs.getOperationResult() == null || afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            switch (operate) {
                case "rejectreason":// 退回原因
                    rejectData();
                    break;
                case "protocolgood":// 协议商品
                    protocolGoodShowForm();
                    break;
                // confirm and unconfirm both reload the list so the changed confirmation state
                // shows; the case then reaches default and leaves the switch.
                case "confirm":
                case "unconfirm":
                    this.getView().invokeOperation("refresh");
                default:
                    break;
            }
        }

    }

    /**
     * 单据关联上架商品展示表单
     */
    private void protocolGoodShowForm() {
        // Parameters handed to the new ent_prodrequest form: protocol id, material ids, supplier
        // and the entry-to-material map.
        Map<String, Object> paramMap = new HashMap<>();
        BillList list = this.getView().getControl("billlistap");
        // Reads the selection again; beforeDoOperation has already limited it to one row for this
        // key.
        Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
        // 保存协议ID
        paramMap.put("protocolId", objects[0]);

        // 查询条件
        QFilter qFilter = new QFilter("id", "=", Long.parseLong(String.valueOf(objects[0])));
        // The query returns one row per protocol entry, each also carrying the header's partyb, so
        // the first row gives the supplier.
        String selector = "entryentity.material,partyb,entryentity.id,entryentity.materialname,entryentity.purplanid";
        DynamicObjectCollection ent_protocolCol = QueryServiceHelper.query("ent_protocol",
                selector, qFilter.toArray());
        //选中的物料id
        ArrayList<String> selectCol = new ArrayList<>();
        //节点ID->物料ID
        Map<String, String> entryID_materialMap = new HashMap<>();
        if (ent_protocolCol.size()>0){
            // When the first row has a nonzero purplanid, entries are de-duplicated; otherwise
            // every entry's material is passed, repeats included.
            if (0!=ent_protocolCol.get(0).getLong("entryentity.purplanid")){
                //物料ID、物料描述、需求申请ID都相同的分录只放入selectCol一次。
                Set<String> materialIdSet = new HashSet(1024);
                // Example: entries (M1, X, 7), (M1, X, 7), (M2, Y, 7) give keys M1X7 twice and
                // M2Y7, so the set holds two keys and only the first and third entries are kept
                // below.
                for (DynamicObject protocol : ent_protocolCol) {
                    //物料ID+物料描述+需求申请ID
                    materialIdSet.add(protocol.getString("entryentity.material")+
                            protocol.getString("entryentity.materialname")+
                            protocol.getLong("entryentity.purplanid"));
                }

                for (DynamicObject protocol : ent_protocolCol) {
                    String materialId = protocol.getString("entryentity.material");
                    String materialName = protocol.getString("entryentity.materialname");
                    String key = materialId+ materialName+ protocol.getLong("entryentity.purplanid");
                    //key存在于set中，则返回true，并且移除key
                    if (materialIdSet.remove(key)){
                        selectCol.add(protocol.getString("entryentity.material"));
                        entryID_materialMap.put(protocol.getString("entryentity.id"),materialId);
                    }
                }
            }else {
                for (DynamicObject protocol : ent_protocolCol) {
                    selectCol.add(protocol.getString("entryentity.material"));
                    entryID_materialMap.put(protocol.getString("entryentity.id"),protocol.getString("entryentity.material"));
                }
            }
        }

        //获取供应商id。
        Long supplier = ent_protocolCol.get(0).getLong("partyb");
        // Material ids are passed as one comma-separated string.
        String selectcols = String.join(",", selectCol);

        // 保存物料Ids 存在重复数据
        paramMap.put("materialIds", selectcols);
        paramMap.put("supplier",supplier);
        //传递协议物料分录id到物料id的映射
        paramMap.put("entrymapping", SerializationUtils.toJsonString(entryID_materialMap));
        // Opens ent_prodrequest in add mode with primary key 0 on a new main tab, without a close
        // callback.
        this.getView().showForm(BillFormUtil.assembleShowBillFormParam("ent_prodrequest", ShowType.MainNewTabPage,
                OperationStatus.ADDNEW, 0L, paramMap, null));
    }

    /**
     * 退回原因
     */
    private void rejectData() {
        // Passes the selected protocol's key as priceproid to the modal ent_reject form; the
        // callback id rejectresaon must match the one tested in closedCallBack.
        Map<String, Object> paramMap = new HashMap<>();
        DynamicObject reject = BillFormUtil.getSelectData(getView(), "ent_protocol");
        paramMap.put("priceproid", reject.getPkValue());
        this.getView().showForm(BillFormUtil.assembleShowBillFormParam("ent_reject", ShowType.Modal,
                OperationStatus.ADDNEW, 0L, paramMap,
                new CloseCallBack(this, "rejectresaon")));

    }

    /**
     * Only the rejectresaon callback reloads billlistap, so changes made in the reject form show
     * in the list.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (actionId.equals("rejectresaon")) {
            this.getView().updateView("billlistap");
        }
    }

}
