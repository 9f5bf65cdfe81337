/*
 * Edit plugin for changing an existing product's information. When the caller passes the custom
 * parameter hasOrder as "true", it locks the product fields. On the "create" operation it first
 * checks that the product is audited, then copies the two rich-text editors' text into tag fields.
 * After a successful create it loads the newest saved change bill the current user made for this
 * product. If that change touches SPU data, it asks for confirmation and keeps the bill id in the
 * page cache for confirmCallBack; otherwise it opens the bill for editing and closes this form.
 */
package kd.scm.ent.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.malcore.util.prodinfochange.MalProdInfoChangeUtil;

public class EntProdInfoChangeEdit extends EntProdManageEdit implements BeforeF7SelectListener{

	//简易描述
	private static  final String RICHTEXTEDITORAP = "richtexteditorap";
	//规格参数
	private static  final String RICHTEXTEDITORAP1 = "richtexteditorap1";

	/**
	 * Callback id that links the showConfirm in afterDoOperation to its handling in
	 * confirmCallBack.
	 */
	private static final String INFO_CHANGE_CONFIRM = "infoChangeConfirm";

	public void afterBindData(EventObject e){
    	super.afterBindData(e);
    	Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object hasOrder = customParams.get("hasOrder");
		// Compared as the string "true", so a Boolean true passed in the custom params would not
		// match and the fields stay editable.
		if("true".equals(hasOrder)){
			//锁定商品信息字段
            getView().setEnable(Boolean.FALSE, new String[] { "name", "model", "taxrateid", "richtexteditorap",
                    "prodattribute", "prodattributevalue", "attributeremark", "richtexteditorap1", "packinglist",
                    "guarantee", "btnaddrow", "btndelrow" });
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    	super.beforeDoOperation(args);
    	AbstractOperate formOperate = (AbstractOperate)args.getSource();
        String key = formOperate.getOperateKey();
        IDataModel model = this.getModel();
        switch (key) {
        case "create":
        	withSave(model, args);
            break;
        default:
        	break;
        }
    }

    private void withSave(IDataModel model, BeforeDoOperationEventArgs args) {

    	// Cancelling stops the create operation, and the rich-text copying below is skipped.
    	if(!checkValid()){
    		args.setCancel(true);
    		return  ;
    	}
    	//处理富文本
		RichTextEditor richTextEditor = this.getControl(RICHTEXTEDITORAP);
		String text = richTextEditor.getText();
        // Editor text goes into the _tag field and the plain field is cleared; the specification
        // editor below gets the same treatment.
        model.setValue("content_tag", text);
        model.setValue("content","");

        RichTextEditor specificationEditor = this.getControl(RICHTEXTEDITORAP1);
		String specificationText = specificationEditor.getText();
        model.setValue("specification_tag", specificationText);
        model.setValue("specification","");
    }

    private boolean checkValid() {
        Long prodId = (Long)this.getModel().getValue("id");
        QFilter prodQFilter = new QFilter("id", QCP.equals, prodId);
        // Queries by this form's id; if no row comes back the loop does not run and the check
        // passes.
        DynamicObjectCollection prods = QueryServiceHelper.query("ent_prodmanage", "id,status", prodQFilter.toArray());
        for(DynamicObject prod : prods){
        	String status = prod.getString("status");
			if(!BillStatusEnum.AUDIT.getVal().equals(status)) {
				this.getView().showTipNotification(ResManager.loadKDString("商品状态不为已审核，无法变更。", "EntProdInfoChangeEdit_1", "scm-ent-formplugin"));
				return false;
			}
		}
    	return true;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		if (afterDoOperationEventArgs.getOperateKey().equals("create")) {
			if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
				//查询新建的商品变更单,获取内容
				Long prodId = (Long) this.getModel().getValue("id");
				QFilter qFilter = new QFilter("prod", QCP.equals, prodId);
				qFilter.and(new QFilter("creator", QCP.equals, RequestContext.get().getCurrUserId()));
				qFilter.and(new QFilter("billstatus", QCP.equals, BillStatusEnum.SAVE.getVal()));
				// Filters on product, current user as creator and saved status, sorted by
				// createtime descending and limited to 1, so only the newest matching change bill
				// is used; with none found, the form stays open and nothing is opened.
				DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("ent_prodchange_manage", "id,prod,oldthumbnail,thumbnail,oldpicture1,picture1,oldpicture2,picture2,oldpicture3,picture3,oldpicture4,picture4,entryentity.oldvalue,entryentity.newvalue,entryentity.fieldname,entryentity.srcdata,entryentity.entryname,entryentity.srcbillentryid", qFilter.toArray(), "createtime desc", 1);
				if(dynamicObjects.length == 0){
					return;
				}
				DynamicObject prodChgDyn = dynamicObjects[0];
				if (MalProdInfoChangeUtil.checkAttributeChangeInfluenceSPU(prodChgDyn)) {
					this.getView().showConfirm(ResManager.loadKDString("变更内容涉及SPU信息，变更后将清空关联SPU，请知悉。","EntProdInfoChangeEdit_3", "scm-ent-formplugin"), MessageBoxOptions.YesNo, new  ConfirmCallBackListener(INFO_CHANGE_CONFIRM, this));
					// Stored as a string because confirmCallBack reads it back with Long.valueOf.
					this.getPageCache().put("prodChangeId", prodChgDyn.getString("id"));
				} else {
					OpenFormUtil.openBasePage(this.getView(), "ent_prodchange_manage", prodChgDyn.getLong("id"), BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
					this.getView().close();
				}
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if (INFO_CHANGE_CONFIRM.equals(callBackId)) {
			Long prodChangeId = Long.valueOf(this.getPageCache().get("prodChangeId"));
			// Only Yes opens the bill; any other result deletes the change bill created by the
			// operation.
			if (messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
				Map<String, Object> paramMap = new HashMap<>();
				OpenFormUtil.openBasePage(this.getView(), "ent_prodchange_manage", prodChangeId, BillOperationStatus.EDIT, ShowType.MainNewTabPage, paramMap, null);
				this.getView().close();
			} else {
				DeleteServiceHelper.delete("ent_prodchange_manage", new QFilter[]{new QFilter("id", QCP.equals, prodChangeId)});
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
    	super.beforeClosed(e);
		// Turns off the data-change check so that the close() calls after opening the change bill
		// do not prompt about unsaved edits.
		e.setCheckDataChange(false);
	}
}
