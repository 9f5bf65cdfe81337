/*
 * Handles the surcharge plan list: it limits rows to the current business partner and, after a
 * successful allot or unallot, opens the ent_surchargeallot modal for the one selected plan.
 * afterDoOperation passes the plan id and the operation name as form parameters and gives each
 * operation its own callback id. closedCallBack matches that id and shows a success notice when
 * the modal returns success as the string true.
 */
package kd.scm.ent.formplugin.list;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.ent.common.plugin.AbstractEntListPlugIn;

/**
 * 
 * 附加费列表插件，处理方案的分配与取消分配
 * 
 */
public class EntSurchargeList extends AbstractEntListPlugIn {

	/**
	 * The callback ids given to showForm, which closedCallBack matches to choose the success
	 * message.
	 */
	private static final String ALLOTCALLBACK = "allotcallback";
	private static final String UNALLOTCALLBACK = "unallotcallback";

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qFilterList = e.getQFilters();
		qFilterList.add(getListFilter());
	}

	/**
	 * Returns the business-partner filter that setFilter appends to the list query.
	 */
	public QFilter getListFilter() {
		return BizPartnerUtil.assembleQFilterBizPartner();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		OperationResult result = args.getOperationResult();
		// A null or failed result shows nothing and opens no form.
		if (null != result && result.isSuccess()) {
			IFormView view = this.getView();
			Map<String, Object> paramMap = new HashMap();
			BillList list = this.getView().getControl("billlistap");
			String itemKey = args.getOperateKey();
			Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
			String selectid = "";
			switch (itemKey) {
			case "allot":
				// Exactly one selected plan is required, and the loop then copies that single key
				// as a string; zero or several rows show a message and return without opening the
				// form.
				if (objects.length == 1) {
					for (int i = 0; i < objects.length; i++) {
						selectid = objects[i].toString();
					}
				} else {
					view.showMessage(
							ResManager.loadKDString("只能选择一个方案分配。", "EntSurchargeList_1", "scm-ent-formplugin"));
					return;
				}
				// The modal gets the plan id as surid and the operation name, so one form serves
				// both allot and unallot.
				paramMap.put("surid", selectid);
				paramMap.put("operate", "allot");
				this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("ent_surchargeallot",
						paramMap, new CloseCallBack(this, ALLOTCALLBACK), ShowType.Modal));
				break;
			case "unallot":
				if (objects.length == 1) {
					for (int i = 0; i < objects.length; i++) {
						selectid = objects[i].toString();
					}
				} else {
					view.showMessage(
							ResManager.loadKDString("只能选择一个方案取消分配。", "EntSurchargeList_2", "scm-ent-formplugin"));
					return;
				}
				paramMap.put("surid", selectid);
				paramMap.put("operate", "unallot");
				this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("ent_surchargeallot",
						paramMap, new CloseCallBack(this, UNALLOTCALLBACK), ShowType.Modal));
				break;
			default:
				break;
			}

		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
		case ALLOTCALLBACK:
			if (null != closedCallBackEvent.getReturnData()) {
				Map returnData = (Map) closedCallBackEvent.getReturnData();
				// Only the String "true" passes this equals test; a returned Boolean true would
				// not match, so no notice would show.
				if (null != returnData.get("success") && returnData.get("success").equals("true")) {
					this.getView().showSuccessNotification(ResManager.loadKDString("分配成功。", "EntSurchargeList_3", "scm-ent-formplugin"));

				} 
			}
			break;
		case UNALLOTCALLBACK:
			// Same check as for allot, but with the cancel-allotment message.
			if (null != closedCallBackEvent.getReturnData()) {
				Map returnData = (Map) closedCallBackEvent.getReturnData();
				if (null != returnData.get("success") && returnData.get("success").equals("true")) {
					this.getView().showSuccessNotification(ResManager.loadKDString("取消分配成功。", "EntSurchargeList_4", "scm-ent-formplugin"));
				} 
			}
			break;
		default:
			break;
		}

	}

}
