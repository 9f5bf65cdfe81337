/*
 * Lists surcharge schemes in a popup grid and, on confirm, adds the selected schemes to products
 * or removes them. Each product keeps them in three comma-separated fields (id, name, amount) that
 * line up by position. When the form's data is created, the grid is filled from ent_surcharge. For
 * "unallot" it shows the schemes of the login user's suppliers that the products in the "goodid"
 * custom parameter already carry; otherwise it shows the schemes of the passed supplier. After a
 * successful "confirm", the products are loaded and the selected rows' id, project name and cost
 * are read. allot or unallot then rebuilds the three strings, saves every product in one call,
 * returns {"success":"true"} to the parent and closes the view.
 */
package kd.scm.ent.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.BizPartnerUtil;

public class EntProdManageAllotPlugin extends AbstractFormPlugin {
	
	private static final String ENTRY_ENTITY = "entryentity";
	
	/**
	 * Field keys on ent_prodmanage for the three position-aligned lists; index k of each list
	 * describes the same surcharge.
	 */
	public static final String surchargeid="surchargeid";
	public static final String surchargename="surchargename";
	public static final String surchargeamount="surchargeamount";
	
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		refreshEntry();
	}

	/**
	 * Fills one grid row per matching surcharge, ordered by number, setting the basedata field
	 * "number" to the surcharge id. Any operate value other than "unallot", null included, uses
	 * the supplier filter.
	 */
	private void refreshEntry() {
		FormShowParameter param = this.getView().getFormShowParameter();
		String operate = (String)param.getCustomParam("operate");
		Long supplier = (Long)param.getCustomParam("supplier");
		
		ORM orm = ORM.create();
		String orderby = "number";
		
		
		
		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		TableValueSetter vs = new TableValueSetter(new String[0]);
		if("unallot".equals(operate)){
			List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();//获取登陆人下的供应商
			Set<Long> idSet = getsurchangeByGoodsId();
			// Both conditions must hold, so only schemes that the user's suppliers own and that
			// the products already carry can be removed.
			QFilter filters = new QFilter("supplier", "in", supIdList);
			filters.and(new QFilter("id", "in", idSet));
			
			DataSet ds = orm.queryDataSet("ent_surcharge", "ent_surcharge", assembleSelectProdFilds(), new QFilter[]{filters}, orderby);
			
			// Closes the DataSet whether or not iteration fails; a close error is attached as
			// suppressed to the first error so it does not hide it.
			Throwable primaryError = null;
			try {
				Iterator<Row> rows = ds.iterator();
				int index = 0;

				while (rows.hasNext()) {
					Row row = rows.next();
					// The row index passed here places the value on entry row index of the batch
					// created below.
					vs.set("number", row.getString("id"), index);
					index++;
				}
			} catch (Throwable t) {
				primaryError = t;
				throw t;
			} finally {
				if (ds != null) {
					if (primaryError != null) {
						try {
							ds.close();
						} catch (Throwable closeError) {
							primaryError.addSuppressed(closeError);
						}
					} else {
						ds.close();
					}
				}
			}
		}else{
			QFilter filters = new QFilter("supplier", "=", supplier);
			
			DataSet ds = orm.queryDataSet("ent_surcharge", "ent_surcharge", assembleSelectProdFilds(), new QFilter[]{filters}, orderby);
			
			Throwable primaryError = null;
			try {
				Iterator<Row> rows = ds.iterator();
				int index = 0;

				while (rows.hasNext()) {
					Row row = rows.next();
					vs.set("number", row.getString("id"), index);
					index++;
				}
			} catch (Throwable t) {
				primaryError = t;
				throw t;
			} finally {
				if (ds != null) {
					if (primaryError != null) {
						try {
							ds.close();
						} catch (Throwable closeError) {
							primaryError.addSuppressed(closeError);
						}
					} else {
						ds.close();
					}
				}
			}
		}
		// Old rows are cleared first so recreating the data does not stack the new rows on top of
		// earlier ones.
		model.deleteEntryData(ENTRY_ENTITY);
		model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
	}
	
	/**
	 * Splits "goodid" on commas and skips empty parts, so "10,,12" gives products 10 and 12. It
	 * loads those products and gathers every id in their surchargeid lists. When the parameter is
	 * absent or empty, an empty set is returned. A part that is not a number throws
	 * NumberFormatException.
	 */
	public Set<Long> getsurchangeByGoodsId(){
		Set<Long>  idSet  =new HashSet<Long>();
		
		Set<Long>  ids  =new HashSet<Long>();
		String[] idsArray;
		FormShowParameter param = this.getView().getFormShowParameter();
		String idStr = null;
		if (param.getCustomParams().containsKey("goodid")) {
			idStr = (String)param.getCustomParam("goodid");
			
		}
		if(null != idStr && !idStr.isEmpty()) {
			idsArray=idStr.split(",");
			for(String str : idsArray) {
				if(StringUtils.isNotEmpty(str))
					ids.add(Long.valueOf(str));
			}
			DynamicObject[] goods=getGoodsByIds(ids);
			for (DynamicObject good : goods) {
				String[] surchanges = good.getString("surchargeid").split(",");
				for(String surd : surchanges) {
					if(StringUtils.isNotEmpty(surd))
						idSet.add(Long.valueOf(surd));
				}
			}
		}
		return idSet;
	}
	
	
	/**
	 * Of these fields, refreshEntry reads only id; the grid's basedata field shows the rest.
	 */
	private String assembleSelectProdFilds() {
		String selectFields = "id,number,project.id,project.number,project.name,cost,maxcost,remark,supplier.id,supplier.name,supplier.number";
		return selectFields;
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		OperationResult result = args.getOperationResult();
		// A missing or failed operation result stops here, so no product is touched.
		if (null == result || !result.isSuccess()) {
			return;
		}
		String itemkey = args.getOperateKey();
		switch (itemkey) {
		case "confirm":
			confirmOperate();
			break;
		}
	}
	
	private void confirmOperate() {
		
		FormShowParameter param = this.getView().getFormShowParameter();
		String operate = (String)param.getCustomParam("operate");
		// Selection is checked before "goodid" is parsed; here each comma part must parse as a
		// long, since empty parts are not skipped.
		if(!checkSelct()) return;
		
		String idStr = (String)param.getCustomParam("goodid");
		String[] idsArray=idStr.split(",");
		Set<Long>  ids=new HashSet<Long>(idsArray.length *2);
		for(String id : idsArray) {
			ids.add(Long.valueOf(id));
		}
		DynamicObject[] goods=getGoodsByIds(ids);
		DynamicObject entryRow;
		DynamicObject surc;
		EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
		int[] selectrows = grid.getEntryState().getSelectedRows();
		// These three arrays are filled in selection order and stay index-aligned when passed to
		// allot or unallot.
		String[] surchargeids = new String[selectrows.length];
		String[] surchargenames = new String[selectrows.length];
		String[] surchargeamounts = new String[selectrows.length];
		for (int i = 0; i < selectrows.length; i++) {
			entryRow = getModel().getEntryRowEntity(ENTRY_ENTITY, selectrows[i]);
			// The "number" field holds the surcharge record, which supplies its primary key,
			// project name and cost.
			surc = entryRow.getDynamicObject("number");
			surchargeids[i] = surc.getPkValue().toString();
			surchargenames[i] = surc.getDynamicObject("project").getString("name");
			surchargeamounts[i] = surc.getString("cost");
		}
		
		// Only the exact value "allot" adds; every other operate value removes.
		if("allot".equals(operate)) {
			allot(goods,surchargeids,surchargenames,surchargeamounts);
		}else {
			unallot(goods,surchargeids,surchargenames,surchargeamounts);
		}
	}
	
	/**
	 * For each product, collects the positions of the selected ids and rebuilds the three lists
	 * without those positions. Example: ids "5,7,9" with amounts "￥1.00,￥2.50,￥3.00"; removing 7
	 * gives indexSet {1}, leaving "5,9" and "￥1.00,￥3.00".
	 */
	public void unallot(DynamicObject[] goods,String[] surchargeids,String[] surchargenames,String[] surchargeamounts) {
		
		StringBuffer idStr = null;
		StringBuffer nameStr = null;
		StringBuffer amountStr = null;
		Set<Integer> indexSet = null;
		
		int index =0;
		for(int i=0;i<goods.length;i++) {
			idStr = new StringBuffer();
			nameStr = new StringBuffer();
			amountStr = new StringBuffer();
			indexSet = new HashSet<Integer>();
			idStr.append(goods[i].getString(surchargeid));
			nameStr.append(goods[i].getString(surchargename));
			amountStr.append(goods[i].getString(surchargeamount));
			
			String[] ids = goods[i].getString(surchargeid).split(",");
			String[] names = goods[i].getString(surchargename).split(",");
			String[] amounts = goods[i].getString(surchargeamount).split(",");
			for(int j=0;j<surchargeids.length;j++) {
				// contains is a plain substring test on the whole list, so "17" matches "7".
				// getIndex then looks for an exact element; when there is none it returns
				// length+1, a position the rebuild loop never reaches, so nothing is dropped.
				if(idStr.toString().contains(surchargeids[j])) {
					index = getIndex(ids,surchargeids[j]);
					indexSet.add(index);
				}
			}
			idStr.setLength(0);
			nameStr.setLength(0);
			amountStr.setLength(0);
			for(int j=0;j<ids.length;j++) {
				if(!indexSet.contains(j)) {
					if(amounts[j].length()>=1) {
						// The first character, the currency sign written by allot, is cut off
						// before parsing. The value is then rounded again to two decimals, so
						// "￥2.5" becomes "￥2.50".
						BigDecimal amount = new BigDecimal(amounts[j].substring(1));
						String amo = String.valueOf(amount.setScale(2, RoundingMode.HALF_UP));
						amountStr.append('￥').append(amo).append(',');
					}
					idStr.append(ids[j]).append(',');
					nameStr.append(names[j]).append(',');
				}
			}
			// The trailing comma added after each kept entry is cut off; when nothing is kept an
			// empty text is stored.
			goods[i].set(surchargeid, idStr.length()==0 ? "" :  idStr.toString().substring(0, idStr.toString().length()-1));
			goods[i].set(surchargename, nameStr.length()==0 ? "" : nameStr.toString().substring(0, nameStr.toString().length()-1));
			goods[i].set(surchargeamount, amountStr.length()==0 ? "" : amountStr.toString().substring(0, amountStr.toString().length()-1));
		}
		// The entity type is taken from the first product, and all products are saved in a single
		// batch call.
		SaveServiceHelper.save(goods[0].getDataEntityType(), goods);
		
		Map<String, String> isSuccess = new HashMap<>();
		isSuccess.put("success","true");
		this.getView().returnDataToParent(isSuccess);
		this.getView().close();
		
	}
	/**
	 * Scans from the end, so with duplicates the last matching position is returned. The
	 * out-of-range result length+1 signals "not found".
	 */
	public int getIndex(String[] array,String str) {
		int index = array.length+1;
		for(int k = array.length-1 ;k>=0 ;k--) {
			if(str.equals(array[k])) {
				return k;
			}
		}
		return index;
	}
	
	/**
	 * Appends each selected id not already in a product's list, along with its name and its amount
	 * formatted as "￥" plus two decimals. Example: existing "5", selecting 7 with cost 2.5 yields
	 * "5,7" and "…,￥2.50".
	 */
	public void allot(DynamicObject[] goods,String[] surchargeids,String[] surchargenames,String[] surchargeamounts) {
		
		StringBuilder idStr = null;
		StringBuilder nameStr = null;
		StringBuilder amountStr = null;
		
		for(int i=0;i<goods.length;i++) {
			idStr = new StringBuilder();
			nameStr = new StringBuilder();
			amountStr = new StringBuilder();
			idStr.append(goods[i].getString(surchargeid));
			nameStr.append(goods[i].getString(surchargename));
			amountStr.append(goods[i].getString(surchargeamount));
			
			// A separator is added only after a non-empty existing list; new entries carry their
			// own trailing comma.
			if(idStr.length() >0) {
				idStr.append(',');
				nameStr.append(',');
				amountStr.append(',');
			}
			for(int j=0;j<surchargeids.length;j++) {
				// An id already present as a whole element of the list is skipped, so repeated
				// allotment adds no duplicates.
				if(!Arrays.asList(idStr.toString().split(",")).contains(surchargeids[j])) {
					idStr.append(surchargeids[j]).append(',');
					BigDecimal amount = new BigDecimal(surchargeamounts[j]);
					// HALF_UP rounding stores "3.456" as "3.46".
					String amo = String.valueOf(amount.setScale(2, RoundingMode.HALF_UP));
					nameStr.append(surchargenames[j]).append(',');
					amountStr.append('￥').append(amo).append(',');
				}
			}
			
			// The 255-character limits are checked with the trailing comma still present. When any
			// field exceeds its limit, a tip is shown and the method returns without saving any
			// product, including products already changed in memory earlier in the loop.
			if(idStr.length() > 255) {
				this.getView().showTipNotification(
						ResManager.loadKDString("字段“附加费方案ID”输入长度超过限定范围：0≤长度≤255。",
								"EntProdManageAllotPlugin_1", "scm-ent-formplugin", new Object[0]));
				
				return;
			}
			
			if(nameStr.length() > 255) {
				this.getView().showTipNotification(
						ResManager.loadKDString("字段“附加费方案名称”输入长度超过限定范围：0≤长度≤255。",
								"EntProdManageAllotPlugin_2", "scm-ent-formplugin", new Object[0]));
				
				return;
			}
			
			
			if(amountStr.length() > 255) {
				this.getView().showTipNotification(
						ResManager.loadKDString("字段“附加费金额”输入长度超过限定范围：0≤长度≤255。",
								"EntProdManageAllotPlugin_3", "scm-ent-formplugin", new Object[0]));
				
				return;
			}
				
			
			
			// idStr ends with a comma at this point: a non-empty old list got one appended, and an
			// empty old list means at least one selected id was added. Cutting the last character
			// therefore removes exactly that comma.
			goods[i].set(surchargeid, idStr.toString().substring(0, idStr.toString().length()-1));
			goods[i].set(surchargename, nameStr.toString().substring(0, nameStr.toString().length()-1));
			goods[i].set(surchargeamount, amountStr.toString().substring(0, amountStr.toString().length()-1));
		}
		SaveServiceHelper.save(goods[0].getDataEntityType(), goods);
		
		Map<String, String> isSuccess = new HashMap<>();
		isSuccess.put("success","true");
		this.getView().returnDataToParent(isSuccess);
		this.getView().close();
	
	}
	
	
	/**
	 * Loads the products with only the fields that allot and unallot read and rewrite.
	 */
	public DynamicObject[] getGoodsByIds(Set<Long>  ids) {
		QFilter prodfilter = new QFilter("id", "in", ids);
		DynamicObject[] prodArray = BusinessDataServiceHelper.load("ent_prodmanage", "id,number,surchargename,surchargeid,surchargeamount", new QFilter[] {prodfilter});
		return prodArray;
	}
	
	/**
	 * Returns false after showing a tip when no grid row is selected, so confirmOperate stops
	 * before loading any product.
	 */
	public boolean checkSelct() {
		EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
		int[] selectrows = grid.getEntryState().getSelectedRows();
		if (null == selectrows || selectrows.length < 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("至少选择一种附加费方案。", 
							"EntProdManageAllotPlugin_0", "scm-ent-formplugin", new Object[0]));
			return false;
		}
		return true;
	}
	
}
