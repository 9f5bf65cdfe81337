/*
 * Backs the product change request list. setFilter limits rows by origin and audit status, by the
 * suppliers linked to the current user and, once chosen, by purchasing orgs kept in the page
 * cache. The org F7 is replaced by a custom picker whose orgclose callback fills that cache and
 * refreshes the list. Submit first warns, with bill numbers, about changes that will clear linked
 * SPUs. A successful confirm opens a dialog whose callback runs cfmagree or cfmdisagree with the
 * entered opinion and then refreshes the list.
 */
package kd.scm.ent.formplugin.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.malcore.util.prodinfochange.MalProdInfoChangeUtil;

public class EntProdChangeManageList extends AbstractListPlugin {

	/**
	 * 增加过滤信息,来源为2的变更单只展示审核通过的
	 *
	 * @param e
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> qFilters = e.getQFilters();

		// 来源为2时限制展示状态为审核通过的变更单
		QFilter qFilter = new QFilter("origin", "=", "1");
		// Origin 1 change requests always qualify; origin 2 ones only once their billstatus is
		// audited.
		qFilter.or(new QFilter("origin", "=", "2").and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal())));
		//限制供应商,商品管理员确认时过滤当前登录商品，防止数据串供应商
		List<Long> userOfBizPartner = BizPartnerUtil.getSupplierByUserOfBizPartner();
		// Restricts rows to the suppliers resolved for the current user through business partners.
		qFilter.and("supplier", "in", userOfBizPartner);
		// Orgs chosen in the purchasing-org picker (orgclose) limit the rows to those orgs.
		String orgIds = this.getPageCache().get("orgIdList");
		if (StringUtils.isNotEmpty(orgIds)) {
			// The cache holds ids joined by commas, so "101,102" becomes [101L, 102L]; an empty or
			// missing value leaves orgs unrestricted.
			qFilter.and("org", "in",
					Arrays.stream(orgIds.split(",")).map(Long::valueOf).collect(Collectors.toList()));
		}
		qFilters.add(qFilter);
	}
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		// 弹出采购组织选择界面
		if ("bos_org".equals(args.getRefEntityId())) {
			Map<String, Object> paramMap = new HashMap<>(8);
			// The orgType value purorg is passed to ent_orgselect as its only parameter.
			paramMap.put("orgType", "purorg");
			// Opens the custom purchasing-org picker. Its result returns through the orgclose
			// callback, which filters the list by the chosen orgs.
			OpenFormUtil.openDynamicPage(this.getView(), "ent_orgselect", ShowType.Modal, paramMap,
					new CloseCallBack(this, "orgclose"));
			// 阻止默认打开标准组织选择界面
			args.setCancel(true);
		}
	}


	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		ListSelectedRowCollection listSelectedData = args.getListSelectedData();
		// Primary keys of the selected rows are read for every operation, though only submit uses
		// them.
		Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
		switch (operateKey) {
			case "submit":
				submitOp(primaryKeyValues);
				break;
			default:
				break;
		}
	}

	private void submitOp(Object[] primaryKeyValues) {
		//校验属性变更内容影响SPU信息
		Map<Object, DynamicObject> prodChangeDyns = BusinessDataServiceHelper.loadFromCache(primaryKeyValues,"ent_prodchange_manage");
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Object, DynamicObject> entry : prodChangeDyns.entrySet()) {
			DynamicObject dyn = entry.getValue();
			if(MalProdInfoChangeUtil.checkAttributeChangeInfluenceSPU(dyn)){
				sb.append(dyn.getString("billno")).append("\n");
			}
		}
		// The warning is an OK-only confirm with no callback, and args is not cancelled here, so
		// the submit still goes ahead.
		if(sb.length()>0){
			this.getView().showConfirm(ResManager.loadKDString("变更内容涉及SPU信息，变更后将清空关联SPU，请知悉。", "EntProdInfoChangeEdit_3", "scm-ent-formplugin", new Object[0]) + "\n" + sb.toString(),
					MessageBoxOptions.OK,null);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// 反馈结果
		if ("confirm".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			// 组装信息
			IListView listview = (IListView) this.getView();
			ListSelectedRowCollection selectCol = listview.getSelectedRows();
			Object[] primaryKeyValues = selectCol.getPrimaryKeyValues();
			Map<String, Object> paramMap = new HashMap<>(8);
			List<Long> prodChgIds = new ArrayList<>(primaryKeyValues.length);
			for(Object primaryKeyValue : primaryKeyValues){
				// Each selected key is cast to Long; the ids are sent to pbd_goodschgcfm together
				// with origin "ent".
				prodChgIds.add((Long)primaryKeyValue);
			}
			paramMap.put("prodChgIds", prodChgIds);
			paramMap.put("origin", "ent");
			OpenFormUtil.openDynamicPage(this.getView(), "pbd_goodschgcfm", ShowType.Modal, paramMap,
					new CloseCallBack(this, "callbackid"));
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if (closedCallBackEvent.getActionId().equals("callbackid")) {
			@SuppressWarnings("unchecked")
			Map<String, String> paramMap = (Map<String, String>) closedCallBackEvent.getReturnData();
			// A decision is made only when the dialog returns opKey confirm. Result B runs
			// cfmagree and any other result runs cfmdisagree, both carrying the opinion. The list
			// refreshes either way, even when the dialog returned nothing.
			if (paramMap != null && "confirm".equals(paramMap.get("opKey"))) {
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue("opinion", paramMap.get("opinion"));
				if ("B".equals(paramMap.get("result"))) {
					this.getView().invokeOperation("cfmagree", operateOption);
				} else {
					this.getView().invokeOperation("cfmdisagree", operateOption);
				}
			}
			this.getView().invokeOperation("refresh");
		} else if ("orgclose".equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
			List<String> orgIdList = (List<String>) returnData.get("orgIdList");
			// The selected org ids are stored comma-joined in the page cache, which setFilter
			// reads on the refresh that follows.
			this.getPageCache().put("orgIdList", String.join(",", orgIdList));
			((IListView) this.getView()).refresh();
		}
	}
}
