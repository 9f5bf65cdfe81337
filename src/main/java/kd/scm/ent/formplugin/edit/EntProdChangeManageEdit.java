/*
 * Form plugin for a product information change bill. It shapes what the bill shows and drives the
 * confirm flow. After binding, it hides buttons by status and origin. It splits the change rows
 * into a visible grid plus two rich-text old/new comparisons, and hides picture and attribute
 * sections that have nothing in them. Submit warns when the change touches SPU data. A successful
 * confirm opens a modal confirmation page, whose answer triggers an agree or disagree operation
 * followed by a refresh. The org lookup is limited to purchase orgs the user may use, or replaced
 * by a custom picker on click.
 */
package kd.scm.ent.formplugin.edit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.plugin.AbstractMalBillPlugIn;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.malcore.util.prodinfochange.MalProdInfoChangeUtil;

/**
 * 商品信息变更处理
 *
 */
public class EntProdChangeManageEdit extends AbstractMalBillPlugIn implements BeforeF7SelectListener {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        buttonView();
        entryView();
        pictureView();
        contentView();
    }

    private void buttonView(){
        String billStatus = (String) this.getModel().getValue("billstatus");
        String cfmStatus = (String) this.getModel().getValue("cfmstatus");
        String origin = (String) this.getModel().getValue("origin");
        // The confirm button survives only when the bill is audited, cfmstatus is A and origin is
        // 2. Failing any one of these hides it.
        if (!BillStatusEnum.AUDIT.getVal().equals(billStatus)  || !"A".equals(cfmStatus) || !"2".equals(origin)){
            // 细粒度控制:不可见
            this.getView().setVisible(Boolean.FALSE, "bar_confirm");
        }
        //来源为2时隐藏提交按钮
        if ("2".equals(origin)) {
            this.getView().setVisible(Boolean.FALSE,"barsubmit");
        }
    }

    private void entryView(){
        // This works on the live data entity. Rows are removed from its entry collection only for
        // display, and a clone is restored afterwards.
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entryentity");
        Map<String,String> contentValue = new HashMap<>(8);
        Map<String,String> specificationValue = new HashMap<>(8);
        // The clone is taken before the loop removes anything, so it still holds every row,
        // including the attribute, content and specification rows.
        DynamicObjectCollection entryClone = (DynamicObjectCollection)entrys.clone();
        for(Iterator<DynamicObject> iterator = entrys.iterator();iterator.hasNext();){
            DynamicObject entry = iterator.next();
            // Attribute entry rows are simply dropped from the grid. Content and specification tag
            // rows are dropped too, but their old and new values are kept for the rich-text
            // editors. If several rows share a tag, the last one's values win.
            if("prodattributeentry".equals(entry.getString("entryname")) ){
                iterator.remove();
            }else if("content_tag".equals(entry.getString("fieldname"))){
                //内容文本标签
                contentValue.put("oldValue", entry.getString("oldvalue"));
                contentValue.put("newValue", entry.getString("newvalue"));
                iterator.remove();
            }else if("specification_tag".equals(entry.getString("fieldname"))){
                //规格文本标签
                specificationValue.put("oldValue", entry.getString("oldvalue"));
                specificationValue.put("newValue", entry.getString("newvalue"));
                iterator.remove();
            }
        }
        if (entrys.isEmpty()){
            // When no ordinary change row remains, the grid's container is hidden.
            this.getView().setVisible(Boolean.FALSE,"advconap");
        }
        // The steps run in a fixed order: set the filtered rows, refresh the grid, then put the
        // clone back. The client therefore shows only the filtered rows while the model keeps all
        // of them. Restoring before the refresh would show the full list.
        this.getModel().getDataEntity(true).set("entryentity",entrys);
        this.getView().updateView("entryentity");
        this.getModel().getDataEntity(true).set("entryentity",entryClone);
        // An empty map means no content tag row was found, so the section is hidden instead of
        // showing empty editors.
        if (contentValue.isEmpty()){
            this.getView().setVisible(Boolean.FALSE,"contentcontainer");
        }else{
            richTextView("content",contentValue);
        }
        if (specificationValue.isEmpty()){
            this.getView().setVisible(Boolean.FALSE,"specificationcontainer");
        }else{
            richTextView("specification",specificationValue);
        }
    }

    private void pictureView(){
        boolean hasPictureChange = false;
        // Each picture has a new field and an old-prefixed field, such as picture1 and
        // oldpicture1, plus a container named picture1container. That container is hidden only
        // when both values are blank.
        List<String> pictureList = Arrays.asList("thumbnail","picture1","picture2","picture3","picture4");
        for (String picture: pictureList){
            if (pictureValueIsBlank(picture)){
                this.getView().setVisible(Boolean.FALSE,picture+"container");
            }else{
                hasPictureChange = true;
            }
        }
        // The outer picture section hides only when all five pictures are blank in both old and
        // new form.
        if (!hasPictureChange){
            this.getView().setVisible(Boolean.FALSE,"picturecontainer");
        }
    }

    private boolean pictureValueIsBlank(String fieldName){
        String newValue = (String) this.getModel().getValue(fieldName);
        String oldValue = (String) this.getModel().getValue("old"+fieldName);
        return StringUtils.isBlank(newValue) && StringUtils.isBlank(oldValue);
    }

    private void contentView(){
        boolean attributeHasChange = false;
        List<String> attributes = Arrays.asList("attributeadd","attributedelete","attributeupdate");
        for (String attribute : attributes){
            // Each of the add, delete and update texts has its own container. The outer attribute
            // section hides only when all three are blank.
            String attributeValue = (String) this.getModel().getValue(attribute);
            if (StringUtils.isBlank(attributeValue)){
                this.getView().setVisible(Boolean.FALSE,attribute+"container");
            }else{
                attributeHasChange = true;
            }
        }
        if (!attributeHasChange){
            this.getView().setVisible(Boolean.FALSE,"attributecontainer");
        }
    }

    private void richTextView(String fieldName,Map<String,String> textValue){
        // Controls follow a naming pattern. For content, oldcontentrichtext shows the old value
        // and contentrichtext the new one.
        RichTextEditor oldRichText = this.getControl("old"+fieldName+"richtext");
        RichTextEditor newRichText = this.getControl(fieldName+"richtext");
        oldRichText.setText(textValue.get("oldValue"));
        newRichText.setText(textValue.get("newValue"));
    }

    //提交时，若变更内容涉及 SPU 信息，弹窗提示变更后将清空 SPU 关联
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        DynamicObject prodChgDyn = this.getModel().getDataEntity(true);
        // The dialog only informs: it has no callback and this method does not cancel the submit,
        // so the submit goes ahead either way.
        if ("submit".equals(operateKey) && MalProdInfoChangeUtil.checkAttributeChangeInfluenceSPU(prodChgDyn)) {
            this.getView().showConfirm(ResManager.loadKDString("\u53d8\u66f4\u5185\u5bb9\u6d89\u53caSPU\u4fe1\u606f\uff0c\u53d8\u66f4\u540e\u5c06\u6e05\u7a7a\u5173\u8054SPU\uff0c\u8bf7\u77e5\u6089\u3002",
                            "EntProdInfoChangeEdit_3", "scm-ent-formplugin", new Object[0]), MessageBoxOptions.OK,
                    null);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only a successful confirm opens the confirmation page. The page receives this bill's id
        // in a one-item list with origin ent, and its closing comes back to closedCallBack under
        // callbackid.
        if ("confirm".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            Map<String, Object> paramMap = new HashMap<>(8);
            List<Long> prodChgIds = new ArrayList<>(8);
            prodChgIds.add((Long) this.getModel().getValue("id"));
            paramMap.put("prodChgIds", prodChgIds);
            paramMap.put("origin", "ent");
            OpenFormUtil.openDynamicPage(this.getView(), "pbd_goodschgcfm", ShowType.Modal, paramMap,new CloseCallBack(this,"callbackid"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The page returns opKey, result and opinion, and only opKey confirm leads to a decision.
        // Result B with a passing checkChangeValid invokes cfmagree. Any other result, or a failed
        // check, invokes cfmdisagree. Both carry the opinion as an operation variable.
        if (closedCallBackEvent.getActionId().equals("callbackid")) {
            Map<String, String> paramMap = (Map<String, String>)closedCallBackEvent.getReturnData();
            if (paramMap != null && "confirm".equals(paramMap.get("opKey"))) {
                String result = paramMap.get("result");
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("opinion",paramMap.get("opinion"));
                if ("B".equals(result) && checkChangeValid()) {
                    this.getView().invokeOperation("cfmagree",operateOption);
                } else {
                    this.getView().invokeOperation("cfmdisagree",operateOption);
                }
            }
            // Refresh runs whenever the confirmation page closes, even if no decision was made, so
            // the form reloads the bill's current state.
            this.getView().invokeOperation("refresh");
        } else if ("orgclose".equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            List<String> orgIdList = (List<String>) ((Map<String, Object>) closedCallBackEvent.getReturnData()).get("orgIdList");
            // The org picker returns ids as strings, and the last one is used. For example,
            // ["100","200"] sets org 200.
            this.getModel().setValue("org", Long.valueOf(orgIdList.get(orgIdList.size() - 1)));
        }
    }

    //变更影响订单中的商品信息且商品已关联订单时，不允许确认
    private boolean checkChangeValid(){
        // The result is false only when the changed fields affect mall orders and some mall order
        // entry already references this product's prod_id. In that case a tip is shown, and the
        // caller then takes the disagree path.
        boolean result = true;
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        if (MalProdInfoChangeUtil.checkChangeFieldInfluenceMalOrder(dynamicObject)){
            if (QueryServiceHelper.exists("mal_order",
                    new QFilter("entryentity.goods","=",dynamicObject.getLong("prod_id")).toArray())){
                this.getView().showTipNotification(ResManager.loadKDString( "\u5546\u54c1\u5df2\u5173\u8054\u8ba2\u5355\uff0c\u90e8\u5206\u4fe1\u606f\u4e0d\u80fd\u4fee\u6539\uff0c\u65e0\u6cd5\u786e\u8ba4\u53d8\u66f4\u5355\u3002", "EntProdChangeManageEdit_0",
                        "scm-ent-formplugin", new Object[0]));
                result = false;
            }
        }
        return result;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgEdit = this.getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        if ("org".equalsIgnoreCase(fieldKey)) {
            // A click cancels the standard list and opens the custom purchase-org picker, whose
            // result arrives under orgclose. Other ways of opening the lookup just restrict it to
            // purchase orgs the user holds full permission for.
            if("click".equals(evt.getSourceMethod())){
                //点击时打开自定义选择组织界面
                evt.setCancel(true);
                Map<String, Object> paramMap = new HashMap<>(8);
                paramMap.put("orgType", "purorg");
                OpenFormUtil.openDynamicPage(this.getView(), "ent_orgselect", ShowType.Modal, paramMap,
                        new CloseCallBack(this, "orgclose"));
            }else{
                List<Long> purOrgIds = OrgUtil.getUserHasAllPurPermissionOrgs();
                evt.addCustomQFilter(new QFilter("id", "in", purOrgIds));
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing never prompts about unsaved changes.
        e.setCheckDataChange(Boolean.FALSE);
    }
}
