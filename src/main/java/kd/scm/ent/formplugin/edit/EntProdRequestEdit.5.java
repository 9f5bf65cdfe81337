package kd.scm.ent.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.BaseDataViewDetailUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.ent.common.plugin.AbstractEntBillPlugIn;

/**
 * 商城商品变更，编辑页面
 */
public class EntProdRequestEdit extends AbstractEntBillPlugIn implements HyperLinkClickListener, RowClickEventListener, BeforeF7SelectListener, BasedataFuzzySearchListener {

	/**
	 * 由含税单价计算单价
	 */
	private void calTaxprice(IDataModel model, int rowIndex1, String taxPriceField) {
		// Rows without goods are skipped because taxrate and taxtype come from the goods.
		DynamicObject entryprod = (DynamicObject) model.getValue("goods", rowIndex1);
		if (null == entryprod) {
			return;
		}
		BigDecimal taxPrice = BigDecimal.ZERO;
		BigDecimal price = BigDecimal.ZERO;
		if (null != model.getValue(taxPriceField, rowIndex1)) {
			taxPrice = (BigDecimal) model.getValue(taxPriceField, rowIndex1);
		}else{
			return;
		}
		BigDecimal taxRate = entryprod.getBigDecimal("taxrate");
		int taxtype = entryprod.getInt("taxtype");
		// taxtype 0 means the goods price includes tax. Other values use the plain calculation.
		// Both round to 2 decimals.
		if (0 == taxtype) {// 含税
			price = CalculateUtils.calPriceIsPriceInTax(taxRate, taxPrice, 2);
		} else {
			price = CalculateUtils.calPrice(taxPrice, taxRate, 2);
		}
		model.setValue("price", price, rowIndex1);
		// shopprice keeps the entered tax price unchanged, and only price is derived.
		model.setValue("shopprice", taxPrice, rowIndex1);
	}

	/**
	 * 协议变更联动修改默认值
	 */

	private void doProtocaolIDChange(Object oldValue) {

		// The switch is only confirmed when some row already has goods. With no goods, the
		// protocol change is applied straight away.
		DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("entryentity");
		boolean isTip = true;
		for (DynamicObject row : entrys) {
			if (row.getDynamicObject("goods") != null) {
				isTip = false;
				break;
			}
		}
		if (!isTip) {
			// The old protocol id is cached so that answering No can restore it. With no old value
			// nothing is cached, and the No branch restores null.
			if (oldValue != null) {
				String protocolId = ((DynamicObject) oldValue).getString("id");
				this.getPageCache().put("doProtocolChangeOldValue", protocolId);
			}
			// The callback id "protocolid" is matched in confirmCallBack, which finishes or
			// reverts the switch.
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("protocolid", this);
			String confirmTip = ResManager.loadKDString("协议切换将清空分录，是否继续？", "EntSupRequestEdit_9", "scm-ent-formplugin", new Object[0]);
			this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
		} else {
			protocolChange(this.getModel());
			setOrgData((AbstractFormDataModel) this.getModel());
			setMustInput(this.getModel());

			// 设置上传/下载按钮的是否显示   以及  选择商品按钮的隐藏和显示
			setProtocolLinkBtn();
			// 按协议差异设置按钮的显示隐藏状态
			setBtnStatusByProtocolDiff();
		}
	}
	
	//设置上传/下载按钮的是否显示   以及  选择商品按钮的隐藏和显示
	public void setProtocolLinkBtn(){
		DynamicObject protocolid = getModel().getDataEntity(true).getDynamicObject("protocolid");
		//判断协议ID是否为空，不为空还是显示平台商品的相关按钮
		if(null!=getModel().getValue("protocolid") && !getModel().getValue("biztype").equals("2")){
			this.getView().setVisible(Boolean.TRUE , new String[]{"bar_export" , "bar_import", "bar_refresh" , "quickcreategoods" });
		}else{
			this.getView().setVisible(Boolean.FALSE, new String[]{"bar_export" , "bar_import", "bar_refresh" , "quickcreategoods" });
		}
		
		//判断协议是否区分区域
		if(null!= protocolid && protocolid.getBoolean("differentarea")){
			//区分区域时隐藏 排序、添加分录、删除分录按钮
			this.getView().setVisible(Boolean.FALSE, new String[]{"proentryseq","newentry","deleteentry"});
		}else{
			this.getView().setVisible(Boolean.TRUE, new String[]{"proentryseq","newentry","deleteentry"});
		}
	}

	/**
	 * 校验价格生效日期，不合法时还原旧值
	 */
	private void doPriceEffectDateChange(PropertyChangedArgs changeArgs) {
		String protocolEffectDateStr = this.getPageCache().get("protocolEffectDate");
		Object newValue = changeArgs.getChangeSet()[0].getNewValue();
		Object oldValue = changeArgs.getChangeSet()[0].getOldValue();
		int rowIndex = changeArgs.getChangeSet()[0].getRowIndex();
		String biztype = (String) this.getModel().getValue("biztype");
		// No date checks run when the date is cleared or when biztype is "2". The protocol date is
		// checked first, then the row's own invalid date, and only the first failure is reported.
		if (newValue != null && !biztype.equals("2")) {
			if (StringUtils.isNotBlank(protocolEffectDateStr)) {
				// The cached protocol date is a yyyy-MM-dd string. protocolChange removes it when
				// the protocol is cleared, and then this check is skipped.
				Date protocolEffectDate = DateUtil.string2date(protocolEffectDateStr, "yyyy-MM-dd");
				// after() is strict, so a price effective date on the same day as the protocol
				// effective date is accepted.
				if (null != newValue && protocolEffectDate.after((Date) newValue)) {
					this.getView()
							.showErrorNotification(ResManager.loadKDString("价格生效日期不能早于协议生效日期。",
									"EntProdRequestEdit_7", "scm-ent-formplugin", new Object[0]));
					// beginInit/endInit put the old value back without firing property-changed
					// again, so this check does not re-run on its own revert. updateView is needed
					// because values set during init are not pushed to the grid.
					this.getModel().beginInit();
					this.getModel().setValue("priceeffectdate", oldValue, rowIndex);
					this.getModel().endInit();
					this.getView().updateView("entryentity");
					return;
				}
			}

			Object priceInvalidDate = this.getModel().getValue("priceinvaliddate", rowIndex);
			if (null != newValue && priceInvalidDate != null && ((Date) newValue).after((Date) priceInvalidDate)) {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("价格生效日期不能晚于价格失效日期。",
								"EntProdRequestEdit_9", "scm-ent-formplugin", new Object[0]));
				this.getModel().beginInit();
				this.getModel().setValue("priceeffectdate", oldValue, rowIndex);
				this.getModel().endInit();
				this.getView().updateView("entryentity");
				return;
			}
		}
	}

	/**
	 * 校验价格失效日期，不合法时还原旧值
	 */
	private void doPriceInvalidDateChange(PropertyChangedArgs changeArgs) {
		String protocolInvalidDateStr = this.getPageCache().get("protocolInvalidDate");
		Object newValue = changeArgs.getChangeSet()[0].getNewValue();
		Object oldValue = changeArgs.getChangeSet()[0].getOldValue();
		int rowIndex = changeArgs.getChangeSet()[0].getRowIndex();
		String biztype = (String) this.getModel().getValue("biztype");
		if (newValue != null && !biztype.equals("2")) {
			if (StringUtils.isNotBlank(protocolInvalidDateStr)) {
				Date protocolInvalidDate = DateUtil.string2date(protocolInvalidDateStr, "yyyy-MM-dd");
				// before() is strict, so a price invalid date equal to the protocol invalid date
				// is accepted.
				if (null != newValue && protocolInvalidDate.before((Date) newValue)) {
					this.getView()
							.showErrorNotification(ResManager.loadKDString("价格失效日期不能晚于协议失效日期。",
									"EntProdRequestEdit_8", "scm-ent-formplugin", new Object[0]));
					this.getModel().beginInit();
					this.getModel().setValue("priceinvaliddate", oldValue, rowIndex);
					this.getModel().endInit();
					this.getView().updateView("entryentity");
					return;
				}
			}

			Object priceEffectDate = this.getModel().getValue("priceeffectdate", rowIndex);
			if (null != newValue && priceEffectDate != null && ((Date) newValue).before((Date) priceEffectDate)) {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("价格失效日期不能早于价格生效日期。",
								"EntProdRequestEdit_10", "scm-ent-formplugin", new Object[0]));
				this.getModel().beginInit();
				this.getModel().setValue("priceinvaliddate", oldValue, rowIndex);
				this.getModel().endInit();
				this.getView().updateView("entryentity");
				return;
			}
		}
	}

	private void setMustInput(IDataModel model) {
		BasedataEdit goods = this.getView().getControl("goods");
		BasedataEdit classs = this.getView().getControl("class");
		DecimalEdit taxprice = this.getView().getControl("taxprice");
		// taxprice is always required. goods and class are required only when no protocol supplies
		// the rows.
		taxprice.setMustInput(true);
		if (null != model.getValue("protocolid")) {
			goods.setMustInput(false);
			classs.setMustInput(false);
		} else {
			goods.setMustInput(true);
			classs.setMustInput(true);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		if (StringUtils.equals("protocolid", messageBoxClosedEvent.getCallBackId())) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				protocolChange(this.getModel());
				setOrgData((AbstractFormDataModel) this.getModel());
				setMustInput(this.getModel());
			} else {
				// The previous protocol is restored inside init mode so the change handler does
				// not prompt again.
				this.getModel().beginInit();
				String oldValue = this.getPageCache().get("doProtocolChangeOldValue");
				if (oldValue == null) {
					this.getModel().setValue("protocolid", null);
				} else {
					this.getModel().setValue("protocolid", Long.valueOf(oldValue));
				}
				this.getModel().endInit();
				this.getView().updateView("protocolid");
			}
			// 设置上传/下载按钮的是否显示   以及  选择商品按钮的隐藏和显示
			setProtocolLinkBtn();
			// 按协议差异设置按钮的显示隐藏状态
			setBtnStatusByProtocolDiff();
			
			// The cached old value is dropped so a later switch from an empty protocol does not
			// restore a stale id.
			this.getPageCache().remove("doProtocolChangeOldValue");
		}
		if (StringUtils.equals("orgChangeConfirm", messageBoxClosedEvent.getCallBackId())) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				doOrgChangeConfirm();
			} else {
				// This mirrors the protocol revert: the previous org comes from the page cache,
				// and null is restored when none was cached.
				this.getModel().beginInit();
				String oldValue = this.getPageCache().get("doOrgChangeOldValue");
				if (oldValue == null) {
					this.getModel().setValue("org", null);
				} else {
					this.getModel().setValue("org", Long.valueOf(oldValue));
				}
				this.getModel().endInit();
				this.getView().updateView("org");
			}
			this.getPageCache().remove("doOrgChangeOldValue");
		}
		if (StringUtils.equals("minorderqty", messageBoxClosedEvent.getCallBackId())) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				// 最小采购量有修改,需清空subentryentity分录
				IEntryOperate entryOperate = (IEntryOperate) this.getModel();
				// Yes means the minimum order quantity change is kept, and all subentryentity rows
				// are deleted.
				entryOperate.deleteEntryData("subentryentity");
			} else {
				// Expects the previous quantity and its row index to have been cached under
				// "minorderqty" and "rowIndex". This setValue runs outside init mode, so change
				// events fire for it.
				String qtyStr = this.getPageCache().get("minorderqty");
				String rowIndex = this.getPageCache().get("rowIndex");
				this.getModel().setValue("minorderqty", new BigDecimal(qtyStr),
						Integer.parseInt(rowIndex));
			}
		}
		if (StringUtils.equals("quickcreategoods", messageBoxClosedEvent.getCallBackId())) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				showGoodClass(true);
			} else {
				showGoodClass(false);
			}
		}

	}
	
	/**
	 * 协议编码变更 重新查询协议并赋值
	 */
	private void protocolChange(IDataModel model) {
		// Both branches clear the entry first. The protocol branch then refills it from the
		// protocol and resets the protocol dates.
		if (null == model.getValue("protocolid")) {
			model.deleteEntryData("entryentity");
			this.getPageCache().remove("protocolEffectDate");
			this.getPageCache().remove("protocolInvalidDate");
		} else {
			model.deleteEntryData("entryentity");
			DynamicObject protocolid = (DynamicObject) model.getValue("protocolid");
			setDefaultEntryData(protocolid.getString("id"));
			setProtocolEffectDefaultValue();
		}
	}

	/**
	 * 设置协议商品和信息
	 */
	private void setDefaultEntryData(String protocolId) {
		// 获取协议ID，取协议明细中的物料
		QFilter qFilter = new QFilter("id", "=", Long.parseLong(protocolId));
		// Returns one row per protocol detail line, and idList keeps that order for
		// setEntryProtocolData.
		DynamicObjectCollection entryCol = QueryServiceHelper.query("pmm_protocol",
				"entryentity1.material", qFilter.toArray());
		List<Long> idList = new ArrayList<>(1024);
		for (DynamicObject row : entryCol) {
			idList.add(row.getLong("entryentity1.material"));
		}
		Map<Long, Long> materiaId_goodMap = new HashMap<>(1024);
		Map<String, Long> entry_goodMap = new HashMap<>();
		Map<String, DynamicObject> entry_bdMap = new HashMap<>();
		// 配置商品赋值
		setGoodIds(materiaId_goodMap, idList, entry_goodMap, entry_bdMap, protocolId);
		// 赋值操作
		setEntryProtocolData(idList, entry_goodMap, entry_bdMap);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.getModel();
		// 默认供应商
		BasedataEdit supplier1 = this.getView().getControl("supplier");
		supplier1.addBeforeF7SelectListener(this);
		BasedataEdit org = this.getView().getControl("org");
		org.addBeforeF7SelectListener(this);
		EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");
		entryGrid.addHyperClickListener(this);
		entryGrid.addRowClickListener(this);
		BasedataEdit goodsListener = this.getView().getControl("goods");
		goodsListener.addBeforeF7SelectListener(this);
		goodsListener.addBasedataFuzzySearchListener(this);
		BasedataEdit classListener = this.getView().getControl("class");
		classListener.addBeforeF7SelectListener(this);

		BasedataEdit protocolid = this.getView().getControl("protocolid");
		protocolid.addBeforeF7SelectListener(this);
		// The default detail view is cancelled, and the protocol is opened as ent_protocol
		// instead.
		protocolid.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
			beforeF7ViewDetailEvent.setCancel(true);
			this.getView().showForm(BaseDataViewDetailUtil.buildShowParam(beforeF7ViewDetailEvent.getPkId(),
					"ent_protocol", "ent_protocol"));
		});
	}

	/**
	 * 记录分录当前点击行
	 */
	public void entryRowClick(RowClickEvent evt) {
		Control source = (Control) evt.getSource();
		if (StringUtils.equals("entryentity", source.getKey())) {
			int row = evt.getRow();
			// The clicked row index is cached as a string under "row".
			this.getPageCache().put("row", String.valueOf(row));
		}
	}

	public static final DynamicObject getSupplier(String supplierId) {
		QFilter idFilter = new QFilter("id", "=", Long.parseLong(supplierId));
		QFilter[] filters = { idFilter };
		String select = "id,createorg,group,entry_bank,bank.name,bankaccount,accountname,isdefault_bank,bizpartnerid";
		DynamicObject suppliers = BusinessDataServiceHelper.loadSingle("bd_supplier", select, filters);
		// Returns null when no supplier matches the id.
		return null != suppliers ? suppliers : null;
	}

	/**
	 * 分录商品的商城价取含税单价，并上架保存
	 */
	private void setShopprice() {
		DynamicObjectCollection rows = null;
		rows = this.getModel().getEntryEntity("entryentity");
		List<Object> prodList = new ArrayList<>();
		for (DynamicObject row : rows) {
			if (row.getDynamicObject("goods") != null) {
				prodList.add(row.getDynamicObject("goods").getPkValue());
			}
		}
		List<Long> list = new ArrayList<>(prodList.size());
		for (Object str : prodList) {
			// Primary keys are converted through their string form to Long for the "in" filter.
			list.add(Long.parseLong(String.valueOf(str)));
		}
		QFilter fileter = new QFilter("id", "in", list);
		QFilter[] filters = { fileter };
		String selectFields = DynamicObjectUtil.getSelectfields("pbd_goods", false);
		DynamicObject[] goodObjs = BusinessDataServiceHelper.load("pbd_goods", selectFields, filters);
		for (DynamicObject goodObj : goodObjs) {
			// The mall price is copied from the goods tax price, and every loaded goods is set to
			// mall status "A" before one batch save.
			goodObj.set("shopprice", goodObj.getString("taxprice"));
			goodObj.set("mallstatus", "A");
		}
		SaveServiceHelper.save(goodObjs);
	}

	/**
	 * 点击分录商品超链接，打开商品查看页面
	 */
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		DynamicObjectCollection rows = null;
		rows = this.getModel().getEntryEntity("entryentity");
		DynamicObject dynamicObject = (DynamicObject) rows.get(evt.getRowIndex());
		DynamicObject goods = (DynamicObject) dynamicObject.get("goods");
		String productId = goods.getString("id");
		this.getView().showForm(BillFormUtil.assembleShowBillFormParam("ent_prodmanage", ShowType.MainNewTabPage,
				OperationStatus.VIEW, Long.parseLong(productId), null, null));
	}

	/**
	 * 按字段设置F7选择的过滤条件
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent selectEvent) {
		String key = selectEvent.getProperty().getName();
		int rowIndex = selectEvent.getRow();
		ListShowParameter showParameter = (ListShowParameter) selectEvent.getFormShowParameter();
		Map<String, Boolean> paraMap = SrmCommonUtil.getSrmParameter();

		switch (key) {
			case "goods":
				// Goods and protocol selection are blocked until an approving org is chosen,
				// because their filters depend on it.
				if (this.getModel().getValue("org") == null) {
					selectEvent.setCancel(true);
					this.getView().showTipNotification(
							ResManager.loadKDString("请先选择审批单位。", "EntPriceRequestEdit_1", "scm-ent-formplugin",
									new Object[0]));
				} else {
					setGoodsFilter(showParameter, paraMap, rowIndex);
				}
				break;
			case "class":
				setClassFilter(showParameter, paraMap);
				break;
			case "protocolid":
				if (this.getModel().getValue("org") == null) {
					selectEvent.setCancel(true);
					this.getView().showTipNotification(
							ResManager.loadKDString("请先选择审批单位。", "EntPriceRequestEdit_1", "scm-ent-formplugin",
									new Object[0]));
				} else {
					setProtocolFilter(showParameter);
				}
				break;
			case "supplier":
				setSupplierFilter(showParameter);
				break;
			case "org":
				// Only a click opens the ent_orgselect dialog limited to purchasing orgs. Its
				// result returns through the "orgclose" callback, and other sources keep the
				// default F7.
				if ("click".equals(selectEvent.getSourceMethod())){
					selectEvent.setCancel(true);
					Map<String, Object> paramMap = new HashMap<>(8);
					paramMap.put("orgType","purorg");
					OpenFormUtil.openDynamicPage(this.getView(), "ent_orgselect", ShowType.Modal, paramMap, new CloseCallBack(this, "orgclose"));
				}
				break;
			default:
				break;
		}
	}

	private void setClassFilter(ListShowParameter showParameter, Map<String, Boolean> paraMap) {
		// The Boolean from the parameter map is unboxed. With category control on, the list uses
		// the filter serialized in the page cache under "qFilter2".
		if (paraMap.get("iscategoryctl")) {
			QFilter qFilter2 = QFilter.fromSerializedString(this.getPageCache().get("qFilter2"));
			showParameter.getListFilterParameter().setFilter(qFilter2);
		}
	}
}
