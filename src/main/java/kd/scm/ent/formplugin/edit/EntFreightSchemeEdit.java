/*
 * Controls the freight scheme edit form. On a new bill it presets the currency, supplier and
 * business partner. On each entry row it enables the city field only when exactly one province is
 * chosen. Province and city changes rewrite the row's longnumber, which holds either the chosen
 * cities' long numbers or the provinces' long numbers, comma-joined, and the city picker is
 * filtered to children of the row's provinces. Saving runs checkBeforeSave, which city changes
 * also use, and additionally requires a province on every row and at most one scheme per supplier;
 * saving and deleting both clear the Redis cache keyed by the supplier id.
 */
package kd.scm.ent.formplugin.edit;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.MalFeeHandleHelper;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.ent.common.plugin.AbstractEntBillPlugIn;

/**
 * 运费方案编辑页面动态控制插件。
 * 
 */
public class EntFreightSchemeEdit extends AbstractEntBillPlugIn implements BeforeF7SelectListener {

	/**
	 * Field keys on the bill and its entry rows; CTIY is the city field key used by the change
	 * handler, the listener registration and the F7 filter.
	 */
	private static final String SUPPLIER = "supplier";
	private static final String BIZPARTER = "bizpartner";
	private static final String PROVINCE = "province";
	private static final String CTIY = "city";

	@Override
	public void afterCreateNewData(EventObject e) {
		IDataModel model = getModel();
		// These are supplier records tied to the current business partner. Each one whose
		// mallstatus is "B" overwrites supplier and bizpartner, so with several such records the
		// last one wins, and with none both fields stay empty.
		DynamicObjectCollection supcol = BizPartnerUtil.getSupplierCollByBizPartner();
		if (!StringUtils.isBlank(MalOrderUtil.getDefaultCurrency())) {
			getModel().setValue("curr", MalOrderUtil.getDefaultCurrency());
		}
		for (DynamicObject sup : supcol) {
			String mallStatus = sup.getString("mallstatus");
			if ("B".equals(mallStatus)) {
				// Column 0 of the supplier record is written as the supplier value.
				model.setValue(SUPPLIER, sup.get(0));
				// 商业伙伴字段赋值
				long bizpartner = sup.getLong(BIZPARTER);
				model.setValue(BIZPARTER, Long.valueOf(bizpartner));
			}

		}

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IDataModel model = getModel();
		DynamicObjectCollection entries = model.getEntryEntity("entryentity");
		// Reapplies the one-province rule to every loaded row: a row with zero provinces or with
		// two or more has its city locked.
		for (int i = 0; i < entries.size(); i++) {
			DynamicObjectCollection province = (DynamicObjectCollection) model.getValue("province", i);
			if (province.size() == 1) {
				getView().setEnable(Boolean.TRUE, i, new String[]{"city"});
			} else {
				getView().setEnable(Boolean.FALSE, i, new String[]{"city"});
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		IDataModel model = getModel();
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		switch (key) {
			case "newentry":
				DynamicObjectCollection entries = model.getEntryEntity("entryentity");
				// A row just added has no province yet, so its city stays locked until a single
				// province is picked. The code assumes the new row is the last one.
				getView().setEnable(Boolean.FALSE, entries.size() - 1, new String[]{"city"});
				break;
			case "delete":
				DynamicObject supplier = (DynamicObject) getModel().getValue(SUPPLIER);
				if (supplier != null) {
					// Clears cached data for the deleted bill's supplier. Control then falls into
					// the default branch, which does nothing more.
					MalFeeHandleHelper.clearRedisCacheBySupKey(supplier.getString("id"));
				}
			default:
				break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// 省份的输入值，需要保存到编码字段。
		IDataModel model = getModel();
		String name = e.getProperty().getName();
		ChangeData[] changedData = e.getChangeSet();
		// Only the first change's row index is used, so each handled field is treated as a
		// single-row change.
		int rowIndex = changedData[0].getRowIndex();
		switch (name) {
			case PROVINCE:
				// 选择一个省，则选择长编码，多个选择用,分隔。
				DynamicObjectCollection province = (DynamicObjectCollection) model.getValue(PROVINCE, rowIndex);
				// 每次选择省和城市编码均清空。
				model.setValue("longnumber", null, rowIndex);
				model.setValue(CTIY, null, rowIndex);
				// 当前分录只选择了一个省时，才能选城市。
				if (province.size() == 1) {
					getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"city"});
				} else {
					getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"city"});
				}
				// For example, provinces with long numbers X and Y give longnumber "X,Y", while an
				// empty selection gives an empty string rather than null.
				ArrayList<String> proLongNumberList = new ArrayList<>();
				for (DynamicObject pro : province) {
					// Column 1 of each multi-select row holds the referenced base data record,
					// whose longnumber is read.
					String longnumber = ((DynamicObject) pro.get(1)).getString("longnumber");
					proLongNumberList.add(longnumber);
				}
				// 多个省时，编码存储用逗号分隔。
				model.setValue("longnumber", String.join(",", proLongNumberList), rowIndex);
				break;
			case CTIY:
				// 如果填写了城市，则城市编码作为范围编码，否则以省编码作为范围编码
				// 先校验不同分录是否选择同省同市。
				DynamicObjectCollection procoll = (DynamicObjectCollection) model.getValue(PROVINCE, rowIndex);
				// The duplicate check runs over every row, including the one just changed, and on
				// failure it has already shown a tip.
				if (checkBeforeSave(model)) {
					DynamicObjectCollection cities = (DynamicObjectCollection) model.getValue(CTIY, rowIndex);
					// 没有选择城市，再取省的编码。
					if (null == cities || cities.size() == 0) {
						model.setValue("longnumber", null, rowIndex);
						if (procoll.size() == 0) {
							model.setValue("longnumber", null, rowIndex);
						} else {
							model.setValue("longnumber",
									((DynamicObject) procoll.get(0).get(1)).getString("longnumber"),
									rowIndex);
						}
						break;
					}
					ArrayList<String> cityLongNumberList = new ArrayList<>();
					for (DynamicObject city : cities) {
						String longnumber = ((DynamicObject) city.get(1)).getString("longnumber");
						cityLongNumberList.add(longnumber);
					}
					model.setValue("longnumber", String.join(",", cityLongNumberList), rowIndex);
				} else {
					// 校验未通过，清空城市，改用省的编码
					model.setValue(CTIY, null, rowIndex);
					if (procoll.size() == 0) {
						model.setValue("longnumber", null, rowIndex);
					} else {
						model.setValue("longnumber",
								((DynamicObject) procoll.get(0).get(1)).getString("longnumber"),
								rowIndex);
					}
				}
				break;
			default:
				break;
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
		IDataModel model = getModel();
		if (operateKey.equals("save")) {
			// 保存单据，先校验不同分录是否存在同省同城,或者同省未选择城市
			if (!checkBeforeSave(model)) {
				args.setCancel(true);
				return;
			}
			DynamicObject supplier = (DynamicObject) getModel().getValue(SUPPLIER);
			if (supplier != null) {
				// The cache is cleared before the later checks, so it is cleared even when those
				// checks go on to cancel the save.
				MalFeeHandleHelper.clearRedisCacheBySupKey(supplier.getString("id"));
			}
		}
		if (StringUtils.equals(operateKey, "save")) {

			DynamicObjectCollection entries = getModel().getEntryEntity("entryentity");
			// 保存时要求选择省
			for (int i = 0; i < entries.size(); i++) {

				DynamicObject object = entries.get(i);
				String province = object.getString("province");
				// A row whose province value's string form contains "[]" counts as having no
				// province. The loop does not stop at the first such row, so each one shows the
				// notification again.
				if (province.contains("[]")) {
					getView().showErrorNotification(ResManager.loadKDString("请填写 “省”。", "EntFreightSchemeEdit_0",
							"scm-ent-formplugin", new Object[0]));
					args.setCancel(true);

				}

			}
			// 一个供应商只能维护一套运费方案。
			DynamicObjectCollection supplierCol = BizPartnerUtil.getMalSupplierCollByBizPartner();
			ArrayList<Long> supIDList = new ArrayList<>();
			// Only the bill's own supplier, when it is one of the user's mall suppliers, is looked
			// up, excluding this bill's own id. Another scheme of that supplier cancels the save.
			Object billSupID = getModel().getValue("supplier_id");
			// Only a mall supplier equal to the bill's own supplier_id reaches the query. The pk
			// filter keeps an already saved bill from matching itself, so any row found belongs to
			// another scheme.
			for (DynamicObject supplier : supplierCol) {
				if (!Long.valueOf(supplier.getLong("id")).equals(billSupID)) {
					continue;
				}
				supIDList.add(supplier.getLong("id"));
				QFilter supIDFilter = new QFilter("supplier", "in", supIDList);
				QFilter idFilter = new QFilter("id", "!=", getModel().getDataEntity().getPkValue());
				DynamicObjectCollection freight = QueryServiceHelper.query("ent_freightscheme", "id",
						new QFilter[]{supIDFilter, idFilter});
				if (freight.size() > 0) {
					getView().showTipNotification(
							ResManager.loadKDString("一个供应商只能维护一套运费方案。", "EntFreightSchemeEdit_1",
									"scm-ent-formplugin", new Object[0]));
					args.setCancel(true);
				}

			}
		}

	}

	/**
	 * 保存时数据校验。
	 * 
	 * @param model
	 *            单据模型。
	 * @return boolean true 检查通过。
	 */
	private boolean checkBeforeSave(IDataModel model) {
		// Maps a province or city pk to the 1-based row that first used it. Province pks come only
		// from rows without a city, and city pks only from rows with one, so a row with cities
		// never blocks a city-less row that has the same province.
		Map<String, Integer> proMap = new HashMap<>();
		DynamicObjectCollection entries = model.getEntryEntity("entryentity");
		// 不同分录不能选择相同的市；未选市的分录之间不能选择相同的省
		if (null == entries || entries.size() < 1) {
			return true;
		} else {
			for (int i = 0; i < entries.size(); i++) {
				int j = i + 1;
				DynamicObject entry = entries.get(i);
				DynamicObjectCollection city = (DynamicObjectCollection) entry.get(CTIY);
				if (null == city || city.size() == 0) {
					DynamicObjectCollection provinces = (DynamicObjectCollection) entry.get(PROVINCE);
					for (DynamicObject obj : provinces) {
						DynamicObject pro = obj.getDynamicObject(1);
						// For example, if rows 1 and 3 both pick province P with no city, row 3
						// finds P mapped to 1 and reports rows 3 and 1. The method returns false
						// at the first conflict it finds.
						if (null != proMap.get(pro.getPkValue().toString())) {
							getView().showTipNotification(
									MessageFormat.format(ResManager.loadKDString(
											"运费信息第{0}行分录和第{1}行分录存在相同省份且同时未录入市，请修改。",
											"EntFreightSchemeEdit_2", "scm-ent-formplugin", new Object[0]), j,
											proMap.get(pro.getPkValue().toString())));
							return false;
						}
						proMap.put(pro.getPkValue().toString(), j);
					}
				} else {
					for (DynamicObject obj : city) {
						DynamicObject cobj = obj.getDynamicObject(1);
						if (null != proMap.get(cobj.getPkValue().toString())) {
							getView().showTipNotification(MessageFormat.format(
									ResManager.loadKDString("运费信息第{0}行分录和第{1}行分录存在相同市，请修改。",
											"EntFreightSchemeEdit_3", "scm-ent-formplugin", new Object[0]),
									j, proMap.get(cobj.getPkValue().toString())));
							return false;
						}
						proMap.put(cobj.getPkValue().toString(), j);
					}
				}
			}
		}
		return true;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		e.getSource();
		// 注册城市 F7 选择前的过滤事件
		BasedataEdit city = getView().getControl(CTIY);
		// The plugin itself narrows the city picker, in beforeF7Select.
		city.addBeforeF7SelectListener(this);
		// The save toolbar button also gets a click listener.
		addClickListeners("bar_save");
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		IDataModel model = getModel();
		String fieldKey = event.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		int index = event.getRow();
		if (StringUtils.equals(fieldKey, CTIY)) {
			// 根据省份分录选择的省动态过滤
			DynamicObjectCollection province = (DynamicObjectCollection) model.getValue(PROVINCE, index);
			ArrayList<Long> proIDList = new ArrayList<>();
			for (DynamicObject pro : province) {
				// Province ids come from the base data record in column 1 of each selected row.
				Long proID = ((DynamicObject) pro.get(1)).getLong("id");
				proIDList.add(proID);
			}
			// Restricts the city list to records whose parent is one of this row's provinces. When
			// the row has no province, the filter is built with an empty id list.
			QFilter filter = new QFilter("parent", "in", proIDList);
			showParameter.getListFilterParameter().getQFilters().add(filter);
		}
	}
}
