/*
 * Handles the supplier mall settlement request list: it limits rows to the current business
 * partner and checks operations against existing requests and the partner's mall state.
 * beforeDoOperation checks keys in a fixed order and calls checkSubmit for submit. The isinvoice
 * toolbar item updates data: it writes fixed invoicing-entity ids into ent_suprequest and
 * mal_order rows by invoice type, and stops early once any request already holds one of those ids.
 * Clicking the supplier_name link opens the supplier's adm_supplier view.
 */
package kd.scm.ent.formplugin.list;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.plugin.AbstractMalListPlugin;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.HyperLinkClickUtil;

/**
 * @description: 供应商入驻申请列表
 * 
 */
public class EntSupRequestList extends AbstractMalListPlugin{
	private static final String MALLSTATUS="mallstatus";
	private static final String SUPPLIER="supplier";
	private static final String CFMSTATUS="cfmstatus";

	/**
	 * Fixed invoicing-entity ids written by the isinvoice update and also used to detect that the
	 * update has already run.
	 */
	private static final Long A = 961634333825754112L;
	private static final Long B = 961639304377984000L;

	private static final Long C = 961639799666521088L;
	private static final Long D = 961640097369875456L;

	@Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilterList = e.getQFilters(); 
        qFilterList.add(BizPartnerUtil.assembleQFilterBizPartner());
    }

	/**
	 * The checks run in order: refresh, close and delete skip all checks; new is blocked when
	 * haveEnterMallRequest is true; submit is blocked when checkSubmit reports a reason.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		if(key.equalsIgnoreCase("refresh")||key.equalsIgnoreCase("close")||key.equalsIgnoreCase("delete")) {
			return;
		}
		//判断是否有待审批的入驻申请，不允许发起“入驻申请”
		if(key.equalsIgnoreCase("new") && BizPartnerUtil.haveEnterMallRequest()) {
			getView().showTipNotification(ResManager.loadKDString("已有待审批或已同意的入驻申请，不允许再发起“入驻申请”。", "EntSupRequestList_1", "scm-ent-formplugin"));
			args.setCancel(true);
			return;
		}
		if(key.equalsIgnoreCase("submit") && checkSubmit()) {
			args.setCancel(true);
			return;
		}
		// new and submit reach this only after their own checks pass, and every other key except
		// modify reaches it too, so all of them are cancelled when allowRequestMall is false.
		if(!BizPartnerUtil.allowRequestMall()&&!key.equalsIgnoreCase("modify")) {
			String msg = ResManager.loadKDString("您管理的所有商家，均已入驻。", "EntSupRequestList_2", "scm-ent-formplugin");
			String msgOne = ResManager.loadKDString("冻结", "EntSupRequestList_3", "scm-ent-formplugin");
			String msgTwo = ResManager.loadKDString("终止，不允许再提交“入驻申请”。", "EntSupRequestList_4", "scm-ent-formplugin");
			// The three localized pieces are joined with "/" into one tip.
			getView().showTipNotification(msg+"/"+msgOne+"/"+msgTwo);
			args.setCancel(true);
			return;
		}
	}
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		if (StringUtils.isEmpty(key)) {
			return;
		}
		// This item runs a data update instead of the normal click handling, and the event is
		// cancelled at each exit below.
		if (key.equalsIgnoreCase("isinvoice")) {
			//判断是否升级脚本是否跑过，查询开票信息主体为升级数据，即升级成功。
			DynamicObjectCollection query = QueryServiceHelper.query("ent_suprequest", "id,invoiceid", new QFilter[] {new QFilter("invoiceid", "in", Arrays.asList(A, B,C,D))});
			// If any request already holds one of the four ids, the update counts as done and
			// nothing is written.
			if (!query.isEmpty()) {
				getView().showSuccessNotification(ResManager.loadKDString("数据已完成升级。", "EntSupRequestList_0", "scm-ent-formplugin"));
				evt.setCancel(true);
				return;

			}
			//查询入驻申请单
			DynamicObject[] load = BusinessDataServiceHelper.load("ent_suprequest", "id,invoicetype,invoiceid", new QFilter[] {new QFilter("invoicetype", "in", Arrays.asList("1","2","3","4"))});
			//根据开票类型设置开票信息主体id
			for (DynamicObject dyn : load) {
				Object invoicetype = dyn.get("invoicetype");
				// Request invoice types 1, 2, 3 and 4 map to A, B, C and D in that order; the load
				// filter admits no other types.
				if ("1".equals(invoicetype)){
					dyn.set("invoiceid", A);
				}else if ("2".equals(invoicetype)){
					dyn.set("invoiceid", B);
				}else if ("3".equals(invoicetype)){
					dyn.set("invoiceid", C);
				}else if ("4".equals(invoicetype)){
					dyn.set("invoiceid", D);
				}
			}
			// All loaded requests are saved, each with its invoiceid set from its type.
			SaveServiceHelper.save(load);

			//订单更新开票信息主体
			DynamicObject[] loadOrder = BusinessDataServiceHelper.load("mal_order", "id,invtype,malinvtype", new QFilter[] {new QFilter("invtype", "in", Arrays.asList("1","2","3"))});
			// Orders use a different mapping: invtype 1, 2 and 3 map to C, D and A.
			for (DynamicObject dyn : loadOrder) {
				Object invoicetype = dyn.get("invtype");
				if ("1".equals(invoicetype)){
					dyn.set("malinvtype", C);
				}else if ("2".equals(invoicetype)){
					dyn.set("malinvtype", D);
				}else if ("3".equals(invoicetype)){
					dyn.set("malinvtype", A);
				}
			}
			SaveServiceHelper.save(loadOrder);
			getView().showSuccessNotification(ResManager.loadKDString("数据已完成升级。", "EntSupRequestList_0", "scm-ent-formplugin"));
			evt.setCancel(true);
		}
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Only the supplier_name link is taken over; it opens the adm_supplier view for the row's
		// supplier field.
		if(StringUtils.equals("supplier_name", args.getHyperLinkClickEvent().getFieldName())) {
			args.setCancel(true);
			HyperLinkClickUtil.MallSupplierView(this.getView(), "ent_suprequest", SUPPLIER, "id",
					"adm_supplier");
		}
	}
	/**
	 * Returns true when submit must be cancelled, after showing the reason: no row is selected,
	 * more than one is selected, or the selected request's supplier already has a request with
	 * cfmstatus A or B. The query does not exclude the selected request, so a selected request
	 * already in A or B also blocks.
	 */
	private boolean checkSubmit() {
		IListView view= (IListView)this.getView();
		ListSelectedRowCollection  selectCol  = view.getSelectedRows();
		if(selectCol.size()==0) {
			view.showTipNotification(ResManager.loadKDString("请选择一行数据再提交。", "EntSupRequestList_5", "scm-ent-formplugin"));
			return true;
		}
		if(selectCol.size()>1) {
			view.showTipNotification(ResManager.loadKDString("每次只能提交一条申请单。", "EntSupRequestList_6", "scm-ent-formplugin"));
			return true;
		}
		ListSelectedRowCollection  col  = selectCol.getBillListSelectedRowCollection();
		// The single selected row's key is parsed as a Long to read its supplier from this list's
		// own bill form.
		QFilter[] reqfilters = {new QFilter("id","=",Long.valueOf(col.get(0).toString()))};
	
		DynamicObject reqObj = QueryServiceHelper.queryOne(view.getBillFormId(), "supplier.id", reqfilters);
		Long supplierId = (Long) reqObj.get("supplier.id");
		QFilter filter = new QFilter(SUPPLIER,"=",supplierId);
		QFilter cfmfilter = new QFilter(CFMSTATUS,"=","A").or(CFMSTATUS,
				"=","B");
		QFilter[] filters = {filter,cfmfilter};
		DynamicObjectCollection sup = QueryServiceHelper.query("ent_suprequest", "id,cfmstatus", filters);
		if(sup.size()>0) {
			getView().showTipNotification(ResManager.loadKDString("商家已发起过入驻申请。", "EntSupRequestList_7", "scm-ent-formplugin"));
			return true;
		}
		return false;
	}
}
