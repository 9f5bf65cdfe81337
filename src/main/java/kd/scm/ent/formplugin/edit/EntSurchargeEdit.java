/*
 * Form plugin for the surcharge bill. A new bill is preset with the supplier and business partner
 * from the user's supplier rows whose mall status is "B". After a successful save, the fee cache
 * for the saved bill is cleared and rebuilt through MalFeeHandleHelper.
 */
package kd.scm.ent.formplugin.edit;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.MalFeeHandleHelper;
import kd.scm.ent.common.plugin.AbstractEntBillPlugIn;

/**
 *附加费 
 */
public class EntSurchargeEdit extends AbstractEntBillPlugIn   {
	
	/**
	 *	供应商
	 */
	private static final String SUPPLIER = "supplier";
	/**
	 * 	商务伙伴
	 */
	private static final String BIZPARTER = "bizpartner";

	@Override
	public void afterCreateNewData(EventObject e) {
		IDataModel model = this.getModel();
		// 加载当前登录用户供应商信息
		DynamicObjectCollection supcol = BizPartnerUtil.getSupplierCollByBizPartner();
		// The loop does not stop at a match, so the last row with status "B" supplies the values;
		// with none, both fields stay empty.
		for (DynamicObject sup : supcol) {
			String mallStatus = sup.getString("mallstatus");// 商城状态角色
			if ("B".equals(mallStatus)) {
				model.setValue(SUPPLIER, sup.get(0));
				long bizpartner = sup.getLong("bizpartner");
				model.setValue(BIZPARTER, Long.valueOf(bizpartner));
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		if (operateKey.equals("save")
				&& operationResult.isSuccess()) {
			// 修改数据后，对缓存进行修改
			String extFeeId = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().get(0).toString();
			MalFeeHandleHelper.clearRedisCacheByExtFeeKey(extFeeId);
			Set<String> idSet = new HashSet<>(1);
			idSet.add(extFeeId);
			MalFeeHandleHelper.updateCacheExtFee(idSet);
		}
	}
	
}
