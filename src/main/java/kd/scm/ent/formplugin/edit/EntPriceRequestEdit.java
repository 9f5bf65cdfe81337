/*
 * Drives the edit form of a price adjustment request bill: it fills the goods entry from product
 * pools, recomputes prices as the user edits them, and keeps the price-change percentages and
 * their cell colours current. A new bill is filled in afterCreateNewData from form custom
 * parameters. Goods picked later reach the same allotEntryData path through afterF7Select, each
 * time after deleteNewEmptyData has dropped rows without a pool. Edits flow through
 * propertyChanged, which recomputes the untaxed price, ladder price and limits for a changed tax
 * price, and asks before an org change clears the entry. Modal pages return through closedCallBack
 * keyed by action id, and the page cache carries the clicked row index and the prior org id
 * between a handler and its callback.
 */
package kd.scm.ent.formplugin.edit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.constant.CalConstant;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.ent.business.service.EntPriceRequestValidatorService;
import kd.scm.ent.business.service.impl.EntPriceRequestValidatorServiceImpl;
import kd.scm.ent.common.plugin.AbstractEntBillPlugIn;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 调价申请编辑插件
 */
public class EntPriceRequestEdit extends AbstractEntBillPlugIn
		implements HyperLinkClickListener, RowClickEventListener, CellClickListener, BeforeF7SelectListener, AfterF7SelectListener {

	// 分录
	private static final String ENTRY_ENTITY = "entryentity";
	// 调价
	private static final String BTN_ADJUST = "bar_adjust";
	// 审核状态
	private static final String CFMSTATUS = "cfmstatus";
	// 调价方式
	private static final String MODE = "adjustmode";
	// 调价类型
	private static final String TYPE = "adjusttype";
	/**
	 * Key of the percentage value in the map returned by the bulk adjust page; it is read only
	 * when the returned mode is 1.
	 */
	private static final String PERCENT = "percent";

	// 调价金额
	private static final String AMOUNT = "amount";

	// 审批单位
	private static final String ORG = "org";

	// 调整价格弹框
	private static final String ADJUSTPRICE = "adjustPrice";
	// 供应商标识
	private static final String SUPPLIER = "supplier";
	// 商务伙伴
	private static final String BIZPARTER = "bizpartner";

	// 商品明细——序号
	private static final String PROD_SEQ = "seq";
	// 商品明细——商品编码
	private static final String PROD_NUMBER = "goods";
	// 商品明细——品类
	private static final String PROD_CLASS = "class";
	// 商品明细——参考计量单位
	private static final String PROD_UNIT = "unit";
	// 商品明细——调整后单价
	private static final String PROD_PRICE = "price";
	// 商品明细——原单价
	private static final String PROD_PRICEOLD = "price_old";
	// 商品明细——调整后含税单价
	private static final String PROD_TAXPRICE = "taxprice";
	// 商品明细——原含税单价
	private static final String PROD_TAXPRICEOLD = "taxprice_old";

	// 商品明细——调整后专柜价
	private static final String PROD_SHOPPRICE = "shopprice";
	// 商品明细——原专柜价
	private static final String PROD_SHOPPRICEOLD = "shopprice_old";
	// 商品明细——参考税率 税率
	private static final String PROD_TAXRATE = "taxrate";
	// 商品明细——品类
	private static final String PROD_CATEGORY = "category";
	// 商品明细——税率对象
	private static final String PROD_TAXRATEID_ID = "taxrateid_id";
	/**
	 * Entry field holding the product pool reference; rows without it count as empty and are
	 * dropped by deleteNewEmptyData.
	 */
	public static final String PRODPOOL = "prodpool";

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
	}

	/**
	 * Builds a new bill from custom parameters. A comma-separated goods id list in allProd is
	 * first turned into a JSON set of pool ids, taking only pools whose mall status is SOLD or
	 * UNSOLD. That set, whether passed in directly or derived this way, then fills the entry. Each
	 * parameter is set to null once it has been used. All writes happen between beginInit and
	 * endInit, and the explicit updateView calls afterwards refresh the header fields and the
	 * entry on the form.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter showParameter = getView().getFormShowParameter();
		DynamicObjectCollection prodPoolDynColl = null;
		getModel().beginInit();
		// 商品价格管理列表按所选商品（allProd）发起时，取这些商品上架、未上架的商品池
		if (StringUtils.isNotBlank(showParameter.getCustomParam("allProd")) && showParameter.getCustomParams().get("prodPoolIdSet") == null) {
			// Example: allProd "11,12" becomes the filter goods in [11, 12]; Long.valueOf throws
			// NumberFormatException on any non-numeric piece.
			QFilter goodsFilter = new QFilter("goods", "in", Arrays.stream(((String) showParameter.getCustomParams().get("allProd")).split(",")).map(Long::valueOf).collect(Collectors.toList()));
			goodsFilter.and(new QFilter("mallstatus", "in", Arrays.asList(MallStatusEnum.SOLD.getVal(), MallStatusEnum.UNSOLD.getVal())));
			Set<Long> poolIds = QueryServiceHelper.query("ent_prodpool", "id", goodsFilter.toArray()).stream().map(pool -> pool.getLong("id")).collect(Collectors.toSet());
			showParameter.setCustomParam("prodPoolIdSet", SerializationUtils.toJsonString(poolIds));
			showParameter.setCustomParam("allProd", null);
		}
		if (showParameter.getCustomParams().get("prodPoolIdSet") != null) {
			Set<Long> prodPoolIdSet = SerializationUtils.fromJsonString((String) showParameter.getCustomParams().get("prodPoolIdSet"), Set.class);
			prodPoolDynColl = QueryServiceHelper.query("ent_prodpool", getSelectProperties(),
					new QFilter[] { new QFilter("id", "in", prodPoolIdSet) });
			// Rows without a pool must be removed before allotEntryData runs, because its
			// duplicate check reads the pool of every existing row.
			deleteNewEmptyData();
			allotEntryData(prodPoolDynColl);
			showParameter.setCustomParam("prodPoolIdSet", null);
		}
		// 默认币别
		if (StringUtils.isNotBlank(MalOrderUtil.getDefaultCurrency())) {
			getModel().setValue("curr", MalOrderUtil.getDefaultCurrency());
		}

		// 分配表头数据
		allotHeadData(prodPoolDynColl);
		// Init ends only after allotHeadData has filled the header, so the supplier and org writes
		// there also happen inside init; allotHeadData therefore sets the business partner itself
		// rather than relying on the supplier case of propertyChanged.
		getModel().endInit();
		getView().updateView(ORG);
		getView().updateView(SUPPLIER);
		getView().updateView(BIZPARTER);
		getView().updateView("person");
		getView().updateView(ENTRY_ENTITY);
		getPageCache().remove("isCreateNewData");
	}

	/**
	 * Runs on every bind, for new and loaded bills alike. It hides the protocol number and locks
	 * the org unless MalOrderUtil reports the default mall version. It shows the price type and
	 * ladder price columns only when the latestladderprice system parameter parses as true. It
	 * then refreshes the limit columns and shows the resubmit button only for cfmstatus "D".
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		if (!MalOrderUtil.getDefaultMalVersion()) {
			getView().setVisible(false, new String[] { "protocolnumber" });
			// 审批单位不可编辑
			getView().setEnable(false, new String[] { ORG });
		}

		// Boolean.parseBoolean yields false for a null parameter, so the ladder columns stay
		// hidden unless the parameter is explicitly true.
		String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
		if (Boolean.parseBoolean(param)) {
			// pricetype-ladderprice
			getView().setVisible(true, new String[] { "pricetype", "ladderprice" });
		} else {
			getView().setVisible(false, new String[] { "pricetype", "ladderprice" });
		}
		setPricelimit();

		Object cfmstatus = getModel().getValue("cfmstatus");
		if ("D".equals(cfmstatus)) {
			getView().setVisible(true, new String[] { "resubmit" });
		} else {
			getView().setVisible(false, new String[] { "resubmit" });
		}
	}

	/**
	 * 分配表头数据
	 * 
	 * @param prodPoolDynColl
	 */
	private void allotHeadData(DynamicObjectCollection prodPoolDynColl) {
		// Sets the header defaults. The person is the current user. The supplier comes from the
		// supplier custom parameter when present, otherwise from the partner's suppliers. The org
		// comes from the first pool's auditorg, or from setOrgData when the pool collection is
		// null or empty.
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		FormShowParameter showParameter = getView().getFormShowParameter();
		model.setValue("person", RequestContext.get().getUserId());

		// 供应商
		Long supplierPrt = (Long) showParameter.getCustomParam(SUPPLIER);
		// The cast requires the supplier parameter to be a Long. The loop over the matching record
		// sets the supplier id and, when the supplier has one, its business partner id.
		if (Objects.nonNull(supplierPrt)) {
			QFilter enterFilter = new QFilter("id", "=", supplierPrt);
			DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier", "id,name,number,bizpartner",
					new QFilter[] { enterFilter });
			for (DynamicObject dyn : suppliers) {
				model.setValue(SUPPLIER, supplierPrt);
				DynamicObject bizpartnerdy = (DynamicObject) dyn.get("bizpartner");
				if (null != bizpartnerdy){
					model.setValue(BIZPARTER, bizpartnerdy.getLong("id"));
				}
			}
		} else {
			// 供应商默认取商城状态为B的供应商
			DynamicObjectCollection supcol = BizPartnerUtil.getSupplierCollByBizPartner();
			// Every supplier with mall status B is written in turn, so with several matches the
			// last one stays; with none, supplier and partner stay empty. The first selected
			// column of each record is used as the supplier id.
			for (DynamicObject sup : supcol) {
				String mallStatus = sup.getString("mallstatus");
				if ("B".equals(mallStatus)) {
					model.setValue(SUPPLIER, sup.get(0));
					long bizpartner = sup.getLong("bizpartner");
					model.setValue(BIZPARTER, bizpartner);
				}
			}
		}
		if (prodPoolDynColl != null && !prodPoolDynColl.isEmpty()) {
			model.setValue(ORG, prodPoolDynColl.get(0).getLong("auditorg"));
		} else {
			setOrgData(model);
		}
	}

	/**
	 * Leaves an org that is already set untouched. Otherwise it looks for a supplier request in
	 * cfmstatus B for the current supplier, and uses that request's org only when bos_org marks it
	 * as a purchase org (fispurchase 1). In every other case it sets the root org, so the org is
	 * not left empty.
	 */
	private void setOrgData(AbstractFormDataModel model) {
		// 如果值存在，直接返回
		if (getModel().getValue(ORG) != null) {
			return;
		}
		DynamicObject supplier = (DynamicObject) model.getValue(SUPPLIER);
		// The value starts as "0", so the isNotEmpty check below always passes and the query runs
		// even without a supplier, matching supplier 0.
		String supfilterpk = "0";
		DynamicObject org = null;
		if (null != supplier && null != supplier.getPkValue()) {
			supfilterpk = supplier.getPkValue().toString();
		}
		if (StringUtils.isNotEmpty(supfilterpk)) {
			QFilter supfilter = new QFilter("supplier", "=", Long.parseLong(supfilterpk));
			supfilter.and("cfmstatus", "=", "B");
			// loadSingle gets only this filter; when several requests match, the single record it
			// returns decides the org.
			DynamicObject auditorg = BusinessDataServiceHelper.loadSingle("ent_suprequest", "org",
					new QFilter[] { supfilter });
			if (null != auditorg) {
				org = auditorg.getDynamicObject(ORG);
			}
		}
		if (null != org) {
			QFilter idFilter = new QFilter("id", "=", Long.parseLong(org.getPkValue().toString()));
			idFilter.and("fispurchase", "=", "1");
			QFilter[] filters = { idFilter };
			String select = "id";
			DynamicObject purchaseOrg = QueryServiceHelper.queryOne("bos_org", select, filters);
			if (null != purchaseOrg) {
				model.setValue(ORG, org);
			}
		}
		if (model.getValue(ORG) == null) {
			model.setValue(ORG, OrgUnitServiceHelper.getRootOrgId());
		}
	}

	/**
	 * 分配商品明细
	 * 
	 * @param prodPoolDynColl
	 */
	private void allotEntryData(DynamicObjectCollection prodPoolDynColl) {
		// Appends one entry row for each pool record not already on the bill, then walks every row
		// to rebuild its ladder sub-entries. It expects records with the columns goods, unit,
		// category, price, taxprice, taxrate, taxrateid and prodpool; both callers alias their
		// queries to these names.
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		// Dereferences the pool of every existing row, so callers must remove rows lacking a pool
		// beforehand through deleteNewEmptyData.
		Set<Long> prodPoolIds = model.getDataEntity(true).getDynamicObjectCollection("entryentity").stream().map(k -> (k.getDynamicObject(PRODPOOL).getLong("id"))).collect(Collectors.toSet());
		
		if (null != prodPoolDynColl && prodPoolDynColl.size() > 0) {
			TableValueSetter vs = new TableValueSetter();
			int index = 0;
			for (int i = 0; i < prodPoolDynColl.size(); i++) {
				DynamicObject prodPoolDyn = prodPoolDynColl.get(i);
				// Pools already on the bill are skipped; the setter index counts only the added rows.
				if (!prodPoolIds.contains(prodPoolDyn.getLong("prodpool"))) {
					
					// 商品实体的标识
					vs.set(PROD_NUMBER, prodPoolDyn.getLong("goods"), index);
					// 参考计量单位
					vs.set(PROD_UNIT, prodPoolDyn.getLong("unit"), index);
					// 品类Id
					vs.set(PROD_CLASS, prodPoolDyn.getLong("category"), index);
					// Old and new prices are both seeded from the pool. With taxprice 100,
					// taxprice_old and taxprice are both 100, so the limit column later shows "-"
					// until the price is edited.
					vs.set(PROD_PRICEOLD, prodPoolDyn.getBigDecimal("price"), index);
					vs.set(PROD_TAXPRICEOLD, prodPoolDyn.getBigDecimal("taxprice"), index);
					// 含税单价
					vs.set(PROD_TAXPRICE, prodPoolDyn.getBigDecimal("taxprice"), index);
					// 单价
					vs.set(PROD_PRICE, prodPoolDyn.getBigDecimal("price"), index);
					vs.set(PROD_TAXRATE, prodPoolDyn.getBigDecimal("taxrate"), index);
					vs.set(PROD_TAXRATEID_ID, prodPoolDyn.getLong("taxrateid"), index);
					vs.set("prodpool", prodPoolDyn.getLong("prodpool"), index);
					index++;
				}
			}
			// New rows go after the existing ones; the loop below then covers old and new rows
			// alike.
			model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);

			// 根据商品池阶梯价设置价格类型及阶梯价分录
			DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
			for (DynamicObject row : entrys) {
				DynamicObject goods = row.getDynamicObject("goods");
				// The row index is derived from the 1-based seq, so seq must match the row
				// position: seq 3 is index 2.
				int rowIndex = row.getInt("seq") - 1;
				if (null == goods) {
	                IEntryOperate entryOperate = getModel();
	                // Sub-entry operations act on the entry's current row, so focus must move to
	                // this row before its ladder rows are deleted.
	                entryOperate.setEntryCurrentRowIndex(ENTRY_ENTITY, rowIndex); // 移动焦点
	                entryOperate.deleteEntryData("subentryentity");
					continue;
				}
				
				Long goodsId = goods.getLong("id");
				// When the row has a pool, the ladder query is narrowed to that pool's id as well
				// as the goods id.
				Object pool = getModel().getValue(PRODPOOL, rowIndex);
				QFilter qFilter = new QFilter("goods.id", "=", goodsId);
				if (null != pool) {
					DynamicObject poolInfo = (DynamicObject) pool;
					qFilter.and(new QFilter("id", "=", poolInfo.getLong("id")));
				}
				// Querying entry fields flattens the result into one record per ladder line of
				// each matching pmm_prodpool.
				DynamicObjectCollection pmm_prodpool = QueryServiceHelper.query("pmm_prodpool",
						"priceentry.qtyto,priceentry.qtyfrom,priceentry.ladprice", qFilter.toArray());
				// A ladder price needs two or more ladder lines. In that case the old sub-rows are
				// replaced by one row per line and pricetype becomes B. With one line or none,
				// pricetype becomes A and any existing sub-rows are left as they are.
				if (pmm_prodpool.size() > 1) {
	                IEntryOperate entryOperate = getModel();
	                entryOperate.setEntryCurrentRowIndex(ENTRY_ENTITY, rowIndex); // 移动焦点
	                entryOperate.deleteEntryData("subentryentity");
					boolean ispricetype = false;
					for (DynamicObject info : pmm_prodpool) {
			                int subRow = entryOperate.createNewEntryRow("subentryentity");
						BigDecimal qtyto = info.getBigDecimal("priceentry.qtyto");
						BigDecimal qtyfrom = info.getBigDecimal("priceentry.qtyfrom");
						BigDecimal ladprice = info.getBigDecimal("priceentry.ladprice");
						// setValue with a sub-row index and a parent row index writes into the
						// sub-entry of entry row rowIndex.
						model.setValue("qtyto", qtyto, subRow, rowIndex);
						model.setValue("qtyfrom", qtyfrom, subRow, rowIndex);
						model.setValue("ladprice", ladprice, subRow, rowIndex);
						ispricetype = true;
					}
					if (ispricetype) {
						getModel().setValue("pricetype", "B", rowIndex);
					} else {
						getModel().setValue("pricetype", "A", rowIndex);
						entryOperate.deleteEntryData("subentryentity");
					}
				} else {
					model.setValue("pricetype", "A", rowIndex);
				}
			}
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = getModel();
		IFormView view = getView();
		String propertyName = e.getProperty().getName();
		switch (propertyName) {
		case SUPPLIER:
			// 供应商
			DynamicObject supplier = getModel().getDataEntity(true).getDynamicObject(propertyName);
			// Clearing the supplier returns without touching the business partner, so the previous
			// partner stays.
			if (supplier == null) {
				return;
			}
			// 供应商-商务伙伴实体
			DynamicObject bizpartner = supplier.getDynamicObject(BIZPARTER);
			// 商务伙伴
			getModel().setValue(BIZPARTER, bizpartner);
			break;
		case PROD_TAXPRICE:
			// 当前变更的行下标
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			if (null == model.getValue(propertyName)) {
				return;
			}
			DynamicObject curr = (DynamicObject) getModel().getValue("curr");
			// 币别精度
			int scale = curr.getInt("priceprecision");
			// 含税单价
			BigDecimal taxPrice = (BigDecimal) model.getValue(propertyName, rowIndex);
			// 未含税单价
			BigDecimal price = CalConstant.BIGDECIMAL_ZERO;
			IEntryOperate entryOperate = getModel();
			DynamicObject entry = entryOperate.getEntryRowEntity(ENTRY_ENTITY, rowIndex);
			DynamicObject entryprod = entry.getDynamicObject("goods");// 商品信息
			if (null == entryprod) {
				return;
			}
			// 参考税率
			BigDecimal taxRate = entry.getBigDecimal("taxrate");
			String taxtype = entryprod.getString("taxtype");
			// Goods with taxtype "0" use calPriceIsPriceInTax and all others use calPrice, both
			// with the row's reference tax rate and the currency scale.
			if ("0".equals(taxtype)) {
				price = CalculateUtils.calPriceIsPriceInTax(taxRate, taxPrice, scale);
			} else {
				price = CalculateUtils.calPrice(taxPrice, taxRate, scale);
			}
			// These writes happen under beginInit, so they do not start another change event;
			// otherwise setting taxprice to its own value would re-enter this case.
			getModel().beginInit();
			model.setValue("price", price, rowIndex);
			model.setValue("taxprice", taxPrice, rowIndex);
			getModel().endInit();
			view.updateView(ENTRY_ENTITY);

			IEntryOperate subEntryOperate = getModel();
			subEntryOperate.setEntryCurrentRowIndex(ENTRY_ENTITY, rowIndex); // 移动焦点
			DynamicObjectCollection subentryentity = subEntryOperate.getEntryEntity("subentryentity");
			// Keeps the first ladder row in step with the edited price, but only when that row
			// already holds a positive ladder price. Focus moves first because getEntryEntity for
			// the sub-entry reads the current entry row.
			if (subentryentity.size() > 0 && subentryentity.get(0).getBigDecimal("ladprice").compareTo(BigDecimal.ZERO) > 0) {
				getModel().setValue("ladprice", taxPrice, 0, rowIndex);
			}
			// Recomputes this row's change against the old and protocol prices and recolours its
			// cells.
			doPriceLimitChange(e);
			break;
		case PROD_TAXRATE:
			// Recomputes the untaxed price from the row's tax price and the new rate with a fixed
			// scale of 2, whereas the tax price case uses the currency precision.
			int rowIndex2 = e.getChangeSet()[0].getRowIndex();
			IEntryOperate entryOperate1 = getModel();
			DynamicObject entry1 = entryOperate1.getEntryRowEntity(ENTRY_ENTITY, rowIndex2);
			DynamicObject entryprod1 = entry1.getDynamicObject("goods");// 商品信息
			if (null == entryprod1) {
				return;
			}
			BigDecimal price1 = entry1.getBigDecimal("taxprice");
			BigDecimal taxPrice1 = entry1.getBigDecimal("taxprice");
			BigDecimal taxRate1 = entry1.getBigDecimal("taxrate");
			String taxtype1 = entryprod1.getString("taxtype");
			if ("0".equals(taxtype1)) {
				price1 = CalculateUtils.calPriceIsPriceInTax(taxRate1, taxPrice1, 2);
			} else {
				price1 = CalculateUtils.calPrice(taxPrice1, taxRate1, 2);
			}
			getModel().beginInit();
			model.setValue("price", price1, rowIndex2);
			// Writes taxrate back with the value just read, inside init, so no further change
			// event follows.
			model.setValue("taxrate", taxRate1, rowIndex2);
			getModel().endInit();
			view.updateView(ENTRY_ENTITY);
			break;
		case ORG:
			doOrgChange(e);
			break;
		case PROD_NUMBER:
			prodValueChange(e);
			break;
			default:
				break;
		}
	}

    /**
     * Updates the limit columns of one row after its tax price changed; a row missing goods or a
     * pool is left unchanged. queryOne returns one flattened record, so for a pool with several
     * protocol entries only one entry's price is compared. A null new or old tax price counts as
     * zero, which makes the price limit show "-".
     */
    private void doPriceLimitChange(PropertyChangedArgs e) {
        // 当前变更的行下标
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (null == getModel().getValue("goods", rowIndex) || null == getModel().getValue("prodpool", rowIndex)) {
            return;
        }
        DynamicObject prodpool = (DynamicObject) getModel().getValue("prodpool", rowIndex);
        QFilter qFilter = new QFilter("id", "=", prodpool.getLong("id"));
        DynamicObject ent_prodpools = QueryServiceHelper.queryOne("ent_prodpool",
                "protocolentry.taxprice", qFilter.toArray());
        if (null != ent_prodpools) {
            // 含税单价
            BigDecimal taxPrice = BigDecimal.ZERO;
            if (null != getModel().getValue(PROD_TAXPRICE, rowIndex)) {
                taxPrice = (BigDecimal) getModel().getValue(PROD_TAXPRICE, rowIndex);
            }
            BigDecimal taxprice_old = BigDecimal.ZERO;
            if (null != getModel().getValue(PROD_TAXPRICEOLD, rowIndex)) {
                taxprice_old = (BigDecimal) getModel().getValue(PROD_TAXPRICEOLD, rowIndex);
            }

            // 协议含税单价
            BigDecimal protocolTaxprice = ent_prodpools.getBigDecimal("protocolentry.taxprice");

            EntryGrid grid = getView().getControl(ENTRY_ENTITY);
            ArrayList<CellStyle> cellStyles = new ArrayList<>();

            setPricelimitValue(rowIndex, taxPrice, taxprice_old, protocolTaxprice, cellStyles);
            if (cellStyles.size() > 0) {
                grid.setCellStyle(cellStyles);
            }
        }
    }

    /**
     * Runs when a row's goods changes. Clearing the goods also drops the row's ladder sub-rows. In
     * every case the pool, both price pairs, category, tax rate and the three check fields are
     * reset under init, so none of these resets starts its own handler, such as the tax price
     * recalculation.
     */
    private void prodValueChange(PropertyChangedArgs e) {
		// 当前变更的行下标
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		String name = e.getProperty().getName();
		if (null == getModel().getValue(name, rowIndex)) {
			IEntryOperate entryOperate = getModel();
			entryOperate.setEntryCurrentRowIndex(ENTRY_ENTITY, rowIndex); // 移动焦点
			entryOperate.deleteEntryData("subentryentity");
		}
		getModel().beginInit();
		getModel().setValue("prodpool", null, rowIndex);
		getModel().setValue("taxprice_old", null, rowIndex);
		getModel().setValue("taxprice", null, rowIndex);
		getModel().setValue("price_old", null, rowIndex);
		getModel().setValue("price", null, rowIndex);
		getModel().setValue("class", null, rowIndex);
		getModel().setValue("taxrateid", null, rowIndex);
		getModel().setValue("taxrate", null, rowIndex);

		// 校验字段
		getModel().setValue("protaxprice", null, rowIndex);
		getModel().setValue("protocolpricelimit", null, rowIndex);
		getModel().setValue("pricelimit", null, rowIndex);
		getModel().endInit();
		getView().updateView(ENTRY_ENTITY);
	}

	/**
	 * Asks before an org change clears the entry, but only if some row has goods; with only empty
	 * rows the entry is cleared at once. A non-null old org id is cached under
	 * doOrgChangeOldValue, so confirmCallBack can restore it when the user declines.
	 */
	private void doOrgChange(PropertyChangedArgs e) {
		Object oldValue = e.getChangeSet()[0].getOldValue();

		DynamicObjectCollection entrys = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
		boolean isTip = true;// 是否提示
		for (DynamicObject row : entrys) {
			if (row.getDynamicObject("goods") != null) {
				isTip = false;
				break;
			}
		}

		if (!isTip) {
			// 存放旧值，如果取消修改回写
			if (oldValue != null) {
				String orgId = ((DynamicObject) oldValue).getString("id");
				getPageCache().put("doOrgChangeOldValue", orgId);
			}
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("orgChangeConfirm", this);
			String confirmTip = ResManager.loadKDString("审批单位切换将清空分录，是否继续？", "EntPriceRequestEdit_4", "scm-ent-formplugin",
					new Object[] {});
			getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
		} else {
			doOrgChangeConfirm();
		}
	}

	private void doOrgChangeConfirm() {
		getModel().deleteEntryData(ENTRY_ENTITY);
		getView().updateView(ENTRY_ENTITY);
	}

	@SuppressWarnings({ "unused", "rawtypes" })
	@Override
	public void registerListener(EventObject e) {
		// Hooks up the pickers and the grid. The supplier picker is limited to suppliers whose
		// business partner is among BizPartnerUtil.getBizPartnerId(). The goods picker's before
		// and after select, the grid's hyperlink, cell and row clicks, and the org picker's before
		// select are all routed to this class's handlers.
		super.registerListener(e);
		IDataModel model = getModel();
		// 商家
		BasedataEdit supplier = this.getView().getControl(SUPPLIER);
		supplier.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent evt) {
				ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
				formShowParameter.getListFilterParameter().getQFilters().add(new QFilter(BIZPARTER, "in", BizPartnerUtil.getBizPartnerId()));
			}
		});
		// 商品
		BasedataEdit product = this.getView().getControl("goods");
        product.addBeforeF7SelectListener(this);
        product.addAfterF7SelectListener(this);
        
		EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
		entryGrid.addHyperClickListener(this);
		entryGrid.addCellClickListener(this);
		entryGrid.addRowClickListener(this);
		
		BasedataEdit org = this.getView().getControl(ORG);
		org.addBeforeF7SelectListener(this);
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Caches the clicked entry row index under "row". setLadderPrice and doSetladderprice
		// prefer this cached index over the grid selection, and only doSetladderprice removes it.
		Control source = (Control) evt.getSource();
		if (StringUtils.equals(ENTRY_ENTITY, source.getKey())) {
			int row = evt.getRow();
			getPageCache().put("row", String.valueOf(row));
		}
	}

	/**
	 * 获取供应商信息
	 * 
	 * @param supplierId
	 * @return
	 */
	public static final DynamicObject getSupplier(String supplierId) {
		// Loads one bd_supplier record with its group and bank fields by id. Long.valueOf throws
		// NumberFormatException for a non-numeric id, and the result is null when no supplier
		// matches.
		QFilter idFilter = new QFilter("id", "=", Long.valueOf(supplierId));
		QFilter[] filters = { idFilter };
		String select = "id,createorg,group,entry_bank,bank.name,bankaccount,accountname,isdefault_bank,bizpartnerid";
		DynamicObject suppliers = BusinessDataServiceHelper.loadSingle("bd_supplier", select, filters);
		return null != suppliers ? suppliers : null;
	}

	/**
	 * Collects the pool ids the goods picker excludes. These are the pools on every
	 * ent_pricerequest entry in cfmstatus A, plus the pools on this bill's rows, so such a pool
	 * cannot be picked again.
	 */
	private List<Long> getExistProd() {
		List<Long> prodPoolIdList = new ArrayList<>();
		QFilter statusFilter = new QFilter("cfmstatus", "=", "A");
		String selectProperties = "id,entryentity.prodpool prodpool";
		DynamicObjectCollection priceReqBill = QueryServiceHelper.query("ent_pricerequest", selectProperties,
				new QFilter[] { statusFilter });
		priceReqBill.forEach(bill -> prodPoolIdList.add(bill.getLong("prodpool")));
		
		DynamicObject dynamicObject = getModel().getDataEntity(true);
		DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
		entryEntity.forEach(entry -> prodPoolIdList.add(entry.getLong("prodpool_id")));
		return prodPoolIdList;
	}

	@Override
	public void cellClick(CellClickEvent evt) {
		if (StringUtils.equals("goods", evt.getFieldKey())) {
			DynamicObject supplier = getModel().getDataEntity().getDynamicObject(SUPPLIER);
			if (supplier == null) {
				getView().showConfirm(
						ResManager.loadKDString("请先录入“商家”，再录入商品明细。", "EntPriceRequestEdit_2",
								"scm-ent-formplugin", new Object[] {}),
						MessageBoxOptions.OK);
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		if (StringUtils.equals("orgChangeConfirm", messageBoxClosedEvent.getCallBackId())) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				doOrgChangeConfirm();
			} else {
				getModel().beginInit();
				String oldValue = getPageCache().get("doOrgChangeOldValue");
				if (oldValue == null) {
					getModel().setValue(ORG, null);
				} else {
					getModel().setValue(ORG, Long.valueOf(oldValue));
				}
				getModel().endInit();
				getView().updateView(ORG);
				getPageCache().remove("doOrgChangeOldValue");
			}
		}
	}

	@Override
	public void cellDoubleClick(CellClickEvent evt) {
		if (StringUtils.equals("goods", evt.getFieldKey())) {
			DynamicObject supplier = getModel().getDataEntity().getDynamicObject(SUPPLIER);
			if (supplier == null) {
				getView().showConfirm(
						ResManager.loadKDString("请先录入“商家”，再录入商品明细。", "EntPriceRequestEdit_2",
								"scm-ent-formplugin", new Object[] {}),
						MessageBoxOptions.OK);
			}
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		String fieldName = evt.getFieldName();
		if ("goodsname".equals(fieldName)) {
			DynamicObjectCollection rows = getModel().getEntryEntity(ENTRY_ENTITY);// 商品
			DynamicObject dynamicObject = rows.get(evt.getRowIndex());
			DynamicObject prod = (DynamicObject) dynamicObject.get("goods");
			long prodId = prod.getLong("id");
			getView().showForm(BillFormUtil.assembleShowBillFormParam("ent_prodmanage", ShowType.MainNewTabPage,
					OperationStatus.VIEW, prodId, null, null));

		} else if ("protocolnumber".equals(fieldName)) {
			DynamicObjectCollection rows = getModel().getEntryEntity(ENTRY_ENTITY);
			DynamicObject dynamicObject = rows.get(evt.getRowIndex());
			DynamicObject prodPool = (DynamicObject) dynamicObject.get(PRODPOOL);
			long protocolId = prodPool.getDynamicObject("protocol").getLong("id");
			getView().showForm(BillFormUtil.assembleShowBillFormParam("ent_protocol", ShowType.MainNewTabPage,
					OperationStatus.VIEW, protocolId, null, null));
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case BTN_ADJUST:
			getView().showForm(BillFormUtil.assembleShowDynamicFormParam("ent_adjustprice", null,
					new CloseCallBack(this, ADJUSTPRICE), ShowType.Modal));
			break;

		default:
			break;
		}
	}

	/**
	 * 弹框关闭回调
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
 
		// Routes returns by action id. adjustPrice applies a bulk change to every row's tax price,
		// setladderprice rebuilds the current row's ladder, and orgclose writes the org picked in
		// ent_orgselect.
		IDataModel model = getModel();
		// 调整价格
		if (ADJUSTPRICE.equals(closedCallBackEvent.getActionId())) {
			Object condition = closedCallBackEvent.getReturnData();
			IPageCache cache = getPageCache();
			// 调价条件
			if (condition != null) {
				// 币别
				DynamicObject curr = (DynamicObject) getModel().getValue("curr");
				// 币别精度
				int scale = curr.getInt("priceprecision");
				// 调价申请弹框，返回给父页面对象
				Map<String, Object> map = (condition instanceof Map) ? (Map<String, Object>) condition : new HashMap();
				// 调整方式:百分比/金额
				cache.put(MODE, (String) map.get(MODE));
				// Mode 1 adjusts by percent and mode 2 by amount; type 1 subtracts and any other
				// type adds. Integer.parseInt throws if the returned map lacks either value.
				int mode = Integer.parseInt((String) map.get(MODE));
				// 调价类型：加/减
				cache.put(TYPE, (String) map.get(TYPE));
				int type = Integer.parseInt((String) map.get(TYPE));
				// 获取当前商品明细
				DynamicObjectCollection entryCol = getModel().getEntryEntity(ENTRY_ENTITY);
				DynamicObject prod = new DynamicObject();
				int emptyRowCount = 0;
				for (int i = 0; i < entryCol.size(); i++) {
					DynamicObject entry = entryCol.get(i);
					prod = (DynamicObject) entry.get(PROD_NUMBER);
					if (prod == null) {
						emptyRowCount++;
						continue;
					} else {
						// 原含税单价
						BigDecimal oldprice = entry.getBigDecimal(PROD_TAXPRICEOLD);
						// 调整后含税单价
						BigDecimal price = CalConstant.BIGDECIMAL_ZERO;
						// Example: old tax price 200, percent 10 and type 1 give 200 − 200 × 0.1 =
						// 180; mode 2 with amount 15 and type 2 gives 215. The base is always
						// taxprice_old, so repeating an adjustment does not compound. Dividing by
						// one hundred always terminates, so divide without a scale cannot throw.
						// Any other mode writes zero.
						if (mode == 1) {
							// 百分比
							BigDecimal percent = (BigDecimal) map.get(PERCENT);
							if (type == 1) {
								// 原价 - (原价 * 输入框百分比)
								price = oldprice
										.subtract(oldprice.multiply(
												percent.divide(CalConstant.BIGDECIMAL_ONEHUNDRED)));
							} else {
								// 原价 + (原价 * 输入框百分比)
								price = oldprice
										.add(oldprice.multiply(
												percent.divide(CalConstant.BIGDECIMAL_ONEHUNDRED)));
							}
						} else if (mode == 2) {
							if (type == 1) {
								// 原价 - 输入框金额
								price = oldprice.subtract((BigDecimal) map.get(AMOUNT));
							} else {
								// 原价 + 输入框金额
								price = oldprice.add((BigDecimal) map.get(AMOUNT));
							}
						}
						// Setting taxprice outside init goes through propertyChanged, which
						// derives the untaxed price and updates the row's limit columns.
						model.setValue(PROD_TAXPRICE, price, i);
					}
				}
				// prod holds the last row's goods, so the notice shows only when every row lacks
				// goods. With no rows at all, prod keeps its initial new object and no notice
				// appears.
				if (prod == null && entryCol.size() == emptyRowCount) {
					getView().showErrorNotification(ResManager.loadKDString("请选择相应商品进行调价申请。", "EntPriceRequestEdit_3",
							"scm-ent-formplugin", new Object[] {}));
				}
			}
		} else if ("setladderprice".equals(closedCallBackEvent.getActionId())) {
			doSetladderprice(closedCallBackEvent);
		}
 
		// Each returned org id is set in turn, so the last one stays. Every set passes through
		// propertyChanged and so through doOrgChange.
		if (StringUtils.equals(closedCallBackEvent.getActionId(),"orgclose") && null != closedCallBackEvent.getReturnData()) {
			Map<String, Object> returnData = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
			List<String> orgIdList = (List<String>) returnData.get("orgIdList");
			for (String orgId : orgIdList) {
				getModel().setValue(ORG, Long.valueOf(orgId));
			}
			getView().updateView(ORG);
		}
	}

	/**
	 * Replaces the ladder sub-rows with the returned LadderPriceInfo list, in the order given. It
	 * then writes the first tier's price as the target row's tax price, which in turn recalculates
	 * that row's untaxed price and limits. The target row is the cached clicked row if there is
	 * one, otherwise the first selected row; the cache entry is removed here.
	 */
	private void doSetladderprice(ClosedCallBackEvent e) {
		Object returnData = e.getReturnData();
		if (null != returnData) {
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			List<LadderPriceInfo> entryList = (List<LadderPriceInfo>) returnDataMap.get("entry");

			TableValueSetter vs = new TableValueSetter();
			AbstractFormDataModel model = (AbstractFormDataModel) getModel();
			// Deletes the sub-rows of the entry's current row before the new tiers are added.
			model.deleteEntryData("subentryentity");
			int index = 0;
			BigDecimal price = BigDecimal.ZERO;
			for (LadderPriceInfo info : entryList) {
				vs.set("qtyfrom", info.getQtyfrom(), index);
				vs.set("qtyto", info.getQtyto(), index);
				vs.set("ladprice", info.getLadprice(), index);
				
				// Only the first tier's price is kept: tiers 1–10 at 9.5 and 10–0 at 9 make the
				// tax price 9.5. An empty list leaves the price at zero.
				if (index == 0) {
					price = info.getLadprice();
				}
				index++;
			}
			model.beginInit();
			model.batchCreateNewEntryRow("subentryentity", vs);
			model.endInit();
			getView().updateView("subentryentity");
			
			EntryGrid grid = getView().getControl(ENTRY_ENTITY);
			int[] selectRows = grid.getSelectRows();
			int rowIndex = selectRows.length > 0 ? selectRows[0] : -1;
			if (null != getPageCache().get("row")) {
				rowIndex = Integer.parseInt(getPageCache().get("row"));
				getPageCache().remove("row");
			}
			getModel().setValue(PROD_TAXPRICE, price, rowIndex);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		IDataModel model = getModel();
		switch (key) {
        case "save":
            // 专柜价取含税单价
            DynamicObjectCollection entities = model.getEntryEntity(ENTRY_ENTITY);
            for (DynamicObject entitiy : entities) {
                entitiy.set(PROD_SHOPPRICE, entitiy.get(PROD_TAXPRICE));
            }
            break;
        case "submit":
            EntPriceRequestValidatorService entPriceRequestValidatorService = new EntPriceRequestValidatorServiceImpl();
            StringBuilder msg = entPriceRequestValidatorService.checkGoodsProtocol(new DynamicObject[] { getModel().getDataEntity(true) });
            if (msg.length() > 0) {
                getView().showConfirm(
                    ResManager.loadKDString("部分商品已关联协议，数据已改变，请重新发起调价申请。", "EntPriceRequestEdit_9",
                            "scm-ent-formplugin", new Object[]{}), msg.toString(), MessageBoxOptions.OK, ConfirmTypes.Default,
                    new ConfirmCallBackListener("confirm"));
                getView().updateView();
                args.setCancel(true);
            }

            // 专柜价取含税单价
            entities = model.getEntryEntity(ENTRY_ENTITY);
            for (DynamicObject entitiy : entities) {
                entitiy.set(PROD_SHOPPRICE, entitiy.get(PROD_TAXPRICE));
            }
            break;
		case "setladderprice":
			setLadderPrice(args);
			break;
		case "resubmit":
			if (!copyValid()) {
				args.setCancel(true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Allows resubmit only for a bill in cfmstatus D whose every row's pool is still found among
	 * its goods' protocol entries with mall status SOLD or UNSOLD. Rows without a pool or goods
	 * use id 0 in the lookup. The goods numbers of failing rows are collected one per line and
	 * shown in a single message before returning false.
	 */
	private boolean copyValid() {
		DynamicObject info = getModel().getDataEntity(true);
		DynamicObjectCollection entryCol = info.getDynamicObjectCollection(ENTRY_ENTITY);
		if (!"D".equals(info.getString("cfmstatus"))) {
			getView().showTipNotification(
					ResManager.loadKDString("仅支持选择一条不同意的申请单重新提交申请。", "EntPriceRequestEdit_8",
							"scm-ent-formplugin", new Object[] {}));
			return false;
		}

		List<Long> prodPoolIdList = new ArrayList<Long>(16);
		Map<Long, String> prodPoolIdMap = new HashMap<Long, String>(16);
		List<Long> goodsIdList = new ArrayList<Long>(16);
		for (DynamicObject row : entryCol) {
			long prodPoolId = 0L;
			if (null != row.get(PRODPOOL)) {
				prodPoolId = row.getLong("prodpool.id");
			}
			long goodsId = 0L;
			if (null != row.get(PROD_NUMBER)) {
				goodsId = row.getLong("goods.id");
			}
			prodPoolIdList.add(prodPoolId);
			prodPoolIdMap.put(prodPoolId, row.getString("goods.number"));
			goodsIdList.add(goodsId);
		}
		// A flattened query that yields one record per protocol entry of the listed goods, with
		// that entry's pool id and the pool's mall status.
		DynamicObjectCollection prods = QueryServiceHelper.query("ent_prodmanage",
				"id,number,protocolentry.prodpool prodpool,protocolentry.prodpool.mallstatus mallstatus",
				new QFilter[] { new QFilter("id", "in", goodsIdList) });
		StringBuilder prodNumber = new StringBuilder();
		Map<Long, String> prodOfProdPool = new HashMap<>(prods.size());
		Map<Long, String> numberOfProdPool = new HashMap<>(prods.size());
		prods.forEach(prod -> prodOfProdPool.put(prod.getLong("prodpool"), prod.getString("mallstatus")));
		for (DynamicObject prod : prods) {
			prodOfProdPool.put(prod.getLong("prodpool"), prod.getString("mallstatus"));
			numberOfProdPool.put(prod.getLong("prodpool"), prod.getString("number"));
		}
		// A pool missing from the goods' protocol entries is reported by the row's goods number; a
		// pool that is found is reported when its status is neither SOLD nor UNSOLD. Example: with
		// pool 7 SOLD and pool 8 in another status, only the number tied to pool 8 is listed.
		for (Long prodPoolId : prodPoolIdList) {
			if (!prodOfProdPool.containsKey(prodPoolId)) {
				prodNumber.append(prodPoolIdMap.get(prodPoolId)).append("\n");
			} else {
				String mallStatus = prodOfProdPool.get(prodPoolId);
				if (!MallStatusEnum.SOLD.getVal().equals(mallStatus)
						&& !MallStatusEnum.UNSOLD.getVal().equals(mallStatus)) {
					prodNumber.append(numberOfProdPool.get(prodPoolId)).append("\n");
				}
			}
		}
		if (prodNumber.length() > 0) {
			String title = ResManager.loadKDString("商品明细中部分商品上架状态已变更/已关联协议，不支持重新申请，请手工新增调价申请单。", "EntPriceRequestEdit_7", "scm-ent-formplugin", new Object[] {});
			getView().showMessage(title, prodNumber.toString(), MessageTypes.Default);
			return false;
		}
		return true;
	}

    private void setLadderPrice(BeforeDoOperationEventArgs args) {
		// 当前选中行
		EntryGrid grid = getView().getControl(ENTRY_ENTITY);
		int[] selectRows = grid.getSelectRows();
		DynamicObject dataEntity = getModel().getDataEntity(true);
		DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection(ENTRY_ENTITY);
		// The cached clicked row takes precedence over the grid selection and is left in the
		// cache, because doSetladderprice reads it when the page returns.
		int rowIndex = selectRows.length > 0 ? selectRows[0] : -1;
		if (null != getPageCache().get("row")) {
			rowIndex = Integer.parseInt(getPageCache().get("row"));
		}
		if (rowIndex < 0) {
			args.setCancel(true);
			return;
		}
		DynamicObject row = entryCol.get(rowIndex);
		// Rows with pricetype A may not open the ladder page.
		if ("A".equals(row.getString("pricetype"))) {
			String msg = ResManager.loadKDString("只有价格类型为阶梯价才能设置阶梯价。", "EntPriceRequestEdit_6", "scm-ent-formplugin", new Object[0]);
			getView().showErrorNotification(msg);
			args.setCancel(true);
			return;
		}
		BigDecimal minorderqty = BigDecimal.ZERO;
		// 起订量取商品池的最小起订量
		DynamicObject prodpool = row.getDynamicObject(PRODPOOL);
		// A missing pool or a zero minorderqty leaves the minimum at zero.
		if (null != prodpool && prodpool.getBigDecimal("minorderqty").compareTo(BigDecimal.ZERO) != 0) {
			minorderqty = prodpool.getBigDecimal("minorderqty");
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("pbd_ladderprice");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, Object> detailParamMap = new HashMap<>();
		DynamicObjectCollection subEntryRows = row.getDynamicObjectCollection("subentryentity");
		List<LadderPriceInfo> ladderPriceInfos = new ArrayList<LadderPriceInfo>(1024);
		for (DynamicObject subrow : subEntryRows) {
			if (subrow.getBigDecimal("ladprice").compareTo(BigDecimal.ZERO) > 0) {
				LadderPriceInfo info = new LadderPriceInfo(subrow.getBigDecimal("qtyfrom"), subrow.getBigDecimal("qtyto"), subrow.getBigDecimal("ladprice"), dataEntity.getDynamicObject("curr").getLong("id"));

				ladderPriceInfos.add(info);
			}
		}
		BigDecimal price = row.getBigDecimal("taxprice_old");

		// With fewer than two positive tiers, a two-tier default at the old tax price is sent
		// instead. Example: minorderqty 5 and taxprice_old 20 give tiers 5–6 and 6 with qtyto 0,
		// both at 20.
		if (ladderPriceInfos.size() < 2) {
			ladderPriceInfos.clear();
			ladderPriceInfos.add(new LadderPriceInfo(minorderqty, minorderqty.add(BigDecimal.ONE), price, (dataEntity.getDynamicObject("curr").getLong("id"))));
			ladderPriceInfos.add(new LadderPriceInfo(minorderqty.add(BigDecimal.ONE), BigDecimal.ZERO, price, (dataEntity.getDynamicObject("curr").getLong("id"))));
		}
		// Tiers are sorted by qtyfrom and sent as JSON in the ladderPrices parameter; the page's
		// result returns under action id setladderprice.
		ladderPriceInfos = ladderPriceInfos.stream().sorted(Comparator.comparing(LadderPriceInfo::getQtyfrom))
				.collect(Collectors.toList());
		detailParamMap.put("ladderPrices", SerializationUtils.toJsonString(ladderPriceInfos));
		showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "setladderprice"));

		// status is "0" for a bill with no cfmstatus and "1" otherwise.
		Object cfmstatus = getModel().getValue("cfmstatus");
		if (null == cfmstatus) {
			detailParamMap.put("status", "0");
		} else {
			detailParamMap.put("status", "1");
		}
		showParameter.setCustomParams(detailParamMap);
		getView().showForm(showParameter);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		if ("submit".equals(key)) {
			if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
				getModel().setValue(CFMSTATUS, "A");
			}
		}
	}

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        switch (key) {
            case PROD_NUMBER:
                if (getModel().getValue(ORG) == null) {
                    evt.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("请先选择审批单位。", "EntPriceRequestEdit_1",
                        "scm-ent-formplugin", new Object[] {}));
                    return;
                }

                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                formShowParameter.getListFilterParameter().setFilter(getGoodsQFilter());
                break;
            case ORG:
                if ("click".equals(evt.getSourceMethod())) {
                    evt.setCancel(true);
                    Map<String, Object> paramMap = new HashMap<>(8);
                    paramMap.put("orgType", "purorg");
                    OpenFormUtil.openDynamicPage(getView(), "ent_orgselect", ShowType.Modal, paramMap,
                            new CloseCallBack(this, "orgclose"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the goods picker filter on protocol entries. The protocol must be 0 or have status A
     * or B, and the pool must be audited by the chosen org, absent from getExistProd, and in
     * status SOLD or UNSOLD. The entry must also belong to the bill's supplier.
     */
    private QFilter getGoodsQFilter() {
        // 查询有效的协议明细关联的商品
        QFilter prodQFilter = new QFilter("protocolentry.protocol", "=", 0L);
        prodQFilter.or(new QFilter("protocolentry.protocol.protocolstatus", "=", "A"));
        prodQFilter.or(new QFilter("protocolentry.protocol.protocolstatus", "=", "B"));

        DynamicObject auditOrg = (DynamicObject) getModel().getValue(ORG);
        // The goods picker is only opened after beforeF7Select has checked the org. Without a
        // supplier the picker lists no goods (id 0), as the goods cell click has asked for one.
        prodQFilter.and(new QFilter("protocolentry.prodpool.auditorg", "=", auditOrg.getLong("id")));
        // getExistProd runs its query each time the picker opens, so the excluded set includes
        // requests saved since the form opened.
        prodQFilter.and(new QFilter("protocolentry.prodpool", "not in", getExistProd()));
        prodQFilter.and(new QFilter("protocolentry.prodpool.mallstatus", "=", MallStatusEnum.SOLD.getVal()).or(
                "protocolentry.prodpool.mallstatus", "=", MallStatusEnum.UNSOLD.getVal()));
        DynamicObject supplier = (DynamicObject) getModel().getValue(SUPPLIER);
        prodQFilter.and(new QFilter(SUPPLIER, "=", supplier == null ? 0L : supplier.getLong("id")));

        return prodQFilter;
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        BasedataEdit source = (BasedataEdit) evt.getSource();
        String key = source.getProperty().getName();
        if (key.equals("goods")) {
            ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
            if (listSelectedRowCollection.isEmpty() && evt.getInputValues().isEmpty()) {
                return;
            }

            Object[] entryPrimaryKeyValues = evt.getListSelectedRowCollection().getEntryPrimaryKeyValues();
            QFilter filter = new QFilter("protocolentry.id", "in", entryPrimaryKeyValues);
            // An entry key array that is empty or starts with null means the pick did not supply
            // protocol entry ids.
            if (entryPrimaryKeyValues.length == 0 || entryPrimaryKeyValues[0] == null) {
                entryPrimaryKeyValues = evt.getListSelectedRowCollection().getPrimaryKeyValues();
                if (entryPrimaryKeyValues.length == 0 || entryPrimaryKeyValues[0] == null) {
                    // Typed values are parsed with Long.valueOf, so non-numeric input throws.
                    entryPrimaryKeyValues = evt.getInputValues().stream().map(value -> Long.valueOf((String) value)).toArray();
                }

                filter = new QFilter("id", "in", entryPrimaryKeyValues);
                filter.and(new QFilter("protocolentry.prodpool.mallstatus", "=", MallStatusEnum.SOLD.getVal()).or(
                        "protocolentry.prodpool.mallstatus", "=", MallStatusEnum.UNSOLD.getVal()));
            }

            DynamicObjectCollection prodDynColl = QueryServiceHelper.query(
                "ent_prodmanage",
                "id goods,category,protocolentry.prodpool.id prodpool,protocolentry.prodpool.auditorg,protocolentry.prodpool.taxprice taxprice,protocolentry.prodpool.taxrateid taxrateid,protocolentry.prodpool.taxrate taxrate,protocolentry.prodpool.price price,protocolentry.prodpool.unit unit",
                new QFilter[] { filter });
            // Empty rows are removed and new rows appended inside init, then the grid is
            // refreshed. With no matching records the entry is left as is, but the limits below
            // are still recomputed.
            if (!prodDynColl.isEmpty()) {
                getModel().beginInit();
                // 删除未商品明细未选择商品的新行（新行中除分录序号外，其他为空字段）
                deleteNewEmptyData();
                // 分配商品明细
                allotEntryData(prodDynColl);
                // 更新界面
                getModel().endInit();
                getView().updateView(ENTRY_ENTITY);
            }
            // 新增时先选择商品，后带出协议商品时计算涨跌幅
            setPricelimit();
        }
    }

	/**
	 * 删除未商品明细未选择商品的新行（新行中除分录序号外，其他为空字段）
	 */
	private void deleteNewEmptyData() {
		// Removes every row whose prodpool is empty, not only blank new rows: a row with goods but
		// no pool is removed too. It works directly on the data entity through the iterator, and
		// both callers refresh the view afterwards.
		DynamicObject dynamicObject = getModel().getDataEntity(true);
		DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
		Iterator<DynamicObject> iterator = entryEntity.iterator();
		while (iterator.hasNext()) {
			DynamicObject next = iterator.next();
			DynamicObject prodPoolDyn = next.getDynamicObject("prodpool");
			// 判断商品池为空，移除实体中数据
			if (prodPoolDyn == null) {
				iterator.remove();
			}
		}
	}

	private String getSelectProperties() {
		// Aliases the ent_prodpool columns to the names allotEntryData reads: the pool id as
		// prodpool, the goods id as goods and its category as category. auditorg is read by
		// allotHeadData.
		return "id prodpool,auditorg,goods.id goods,goods.category category,taxprice,taxrateid,taxrate,price,unit";
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		setPricelimit();
		getModel().setDataChanged(false);
	}

	private void setPricelimit() {
		// Recomputes the limit columns for every row with goods, using one query for all pools.
		// Records are keyed by pool id, so when a pool has several protocol entries the last
		// record read wins. Rows without a pool compare against a protocol price of zero, which
		// shows "-".
		DynamicObject dataEntity = getModel().getDataEntity(true);
		DynamicObjectCollection entryCols = dataEntity.getDynamicObjectCollection(ENTRY_ENTITY);
		Set<Long> goodsIds = new HashSet<Long>(16);
		for (DynamicObject row : entryCols) {
			DynamicObject prodpool = row.getDynamicObject(PRODPOOL);
			if (null != prodpool) {
				goodsIds.add(prodpool.getLong("id"));
			}
		}

		Map<Long, DynamicObject> prodPoolMap = new HashMap<Long, DynamicObject>(16);
		if (goodsIds.size() > 0) {
			QFilter qFilter = new QFilter("id", "in", goodsIds);
			DynamicObjectCollection ent_prodpools = QueryServiceHelper.query("ent_prodpool",
					"id,protocolentry.taxprice", qFilter.toArray());

			for (DynamicObject row : ent_prodpools) {
				long key = row.getLong("id");
				prodPoolMap.put(key, row);
			}
		}

		EntryGrid grid = getView().getControl(ENTRY_ENTITY);
		ArrayList<CellStyle> cellStyles = new ArrayList<>();

		for (DynamicObject row : entryCols) {
			DynamicObject goods = row.getDynamicObject(PROD_NUMBER);
			if (null != goods) {
				BigDecimal protocolTaxprice = BigDecimal.ZERO;
				if (null != row.get(PRODPOOL)) {
					DynamicObject prodpool = row.getDynamicObject(PRODPOOL);
					long prodpoolId = prodpool.getLong("id");
					protocolTaxprice = prodPoolMap.get(prodpoolId).getBigDecimal("protocolentry.taxprice");
				}

				BigDecimal taxPrice = row.getBigDecimal(PROD_TAXPRICE);// 含税单价
				BigDecimal taxprice_old = row.getBigDecimal(PROD_TAXPRICEOLD);// 原含税单价

				setPricelimitValue(row.getInt("seq") - 1, taxPrice, taxprice_old, protocolTaxprice, cellStyles);
			}
		}

		if (cellStyles.size() > 0) {
			grid.setCellStyle(cellStyles);
		}
	}

    /**
     * Writes two text columns for zero-based row seq and queues their cell colours. pricelimit
     * compares the new tax price with the old one; protocolpricelimit compares it with the
     * protocol price. A difference shows as a percent string, while no difference or a
     * non-positive base shows "-". Both tax prices must be non-null.
     */
    private void setPricelimitValue(int seq, BigDecimal taxPrice, BigDecimal taxprice_old,
                                    BigDecimal protocolTaxprice, ArrayList<CellStyle> cellStyles) {
        BigDecimal hundred = new BigDecimal("100");
        if (taxPrice.compareTo(BigDecimal.ZERO) > 0 && taxprice_old.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal newTaxPrice = taxPrice.subtract(taxprice_old);
            if (newTaxPrice.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal multiply =
                        newTaxPrice.divide(taxprice_old, 4, RoundingMode.HALF_UP).multiply(hundred).setScale(2);
                // A rise gets #D9001B; a fall gets #404040, the same colour used for the "-"
                // cases.
                if (newTaxPrice.compareTo(BigDecimal.ZERO) > 0) {
                    getModel().setValue("pricelimit", multiply + "%", seq);
                    cellStyles.add(getCellStyle("#D9001B", "pricelimit", seq));
                } else {
                    getModel().setValue("pricelimit", multiply + "%", seq);
                    cellStyles.add(getCellStyle("#404040", "pricelimit", seq));
                }
            } else {
                getModel().setValue("pricelimit", "-", seq);
                cellStyles.add(getCellStyle("#404040", "pricelimit", seq));
            }
        } else {
            getModel().setValue("pricelimit", "-", seq);
            cellStyles.add(getCellStyle("#404040", "pricelimit", seq));
        }

        // A null or non-positive protocol price leaves protaxprice unchanged and shows "-".
        if (null != protocolTaxprice) {
            if (protocolTaxprice.compareTo(BigDecimal.ZERO) > 0) {
                getModel().setValue("protaxprice", protocolTaxprice, seq);

                BigDecimal newTaxPrice = taxPrice.subtract(protocolTaxprice);
                if (newTaxPrice.compareTo(BigDecimal.ZERO) != 0) {
                    // This ratio is rounded to two decimals before multiplying, so it moves in
                    // whole percents: 105.33 against 100 gives 0.05, shown as "5.00%". The colour
                    // is #D9001B for any difference, up or down.
                    getModel().setValue("protocolpricelimit",
                            newTaxPrice.divide(protocolTaxprice, 2, RoundingMode.HALF_UP).multiply(hundred) + "%", seq);
                    cellStyles.add(getCellStyle("#D9001B", "protocolpricelimit", seq));
                } else {
                    getModel().setValue("protocolpricelimit", "-", seq);
                    cellStyles.add(getCellStyle("#404040", "protocolpricelimit", seq));
                }
            } else {
                getModel().setValue("protocolpricelimit", "-", seq);
                cellStyles.add(getCellStyle("#404040", "protocolpricelimit", seq));
            }
        } else {
            getModel().setValue("protocolpricelimit", "-", seq);
            cellStyles.add(getCellStyle("#404040", "protocolpricelimit", seq));
        }
    }

	/**
	 * Builds a style that sets only the fore colour of one cell, addressed by field key and
	 * zero-based row.
	 */
	private CellStyle getCellStyle(String foreColor, String fieldName, int seq) {
		CellStyle cs = new CellStyle();
		cs.setForeColor(foreColor);
		cs.setRow(seq);
		cs.setFieldKey(fieldName);
		return cs;
	}
}
