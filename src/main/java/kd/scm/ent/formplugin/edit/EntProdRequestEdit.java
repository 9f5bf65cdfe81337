package kd.scm.ent.formplugin.edit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.constant.BillAssistConstant;
import kd.scm.common.util.BaseDataViewDetailUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.common.util.StringConversionUtil;
import kd.scm.common.util.ValidateDataUtil;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.ent.common.plugin.AbstractEntBillPlugIn;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.malcore.util.MalFuzzySearchUtil;

// 录入请求界面
public class EntProdRequestEdit extends AbstractEntBillPlugIn implements HyperLinkClickListener,
		RowClickEventListener, BeforeF7SelectListener, BasedataFuzzySearchListener {

	/**
	 * Logger for the excluded goods id lists built in setGoodsFilter and for failed delete or save
	 * results of goods records.
	 */
	private static Log log = LogFactory.getLog(EntProdRequestEdit.class);

	/**
	 * Key of the goods entry grid. Many methods use the literal "entryentity" instead, so renaming
	 * the entry means changing both this constant and those literals.
	 */
	private static final String ENTRY_ENTITY = "entryentity";

	/**
	 * Header field keys; afterCreateNewData reads supplier and org through them to build the
	 * category filters in setQFilter.
	 */
	private static final String ORG = "org";
	private static final String SUPPLIER = "supplier";
	private static final String BIZPARTER = "bizpartner";

	// 分录字段
	private static final String PROD_SEQ = "seq";
	/**
	 * Entry field keys used by setEntryValueByGoods and setPricelimit. PROD_NUMBER is the goods
	 * reference of a row, and PROD_SEQ is the 1-based row number that several methods turn into a
	 * grid index by subtracting one.
	 */
	private static final String PROD_NUMBER = "goods";
	private static final String PROD_CLASS = "class";
	private static final String PROD_UNIT = "unit";
	private static final String PROD_PRICE = "price";
	private static final String PROD_TAXPRICE = "taxprice";
	private static final String PROD_SHOPPRICE = "shopprice";
	private static final String PROD_TAXRATE = "taxrate";
	private static final String PROD_MALLSTATUS = "mallstatus";
	/**
	 * Pattern of the protocol dates kept in the page cache. The date handlers parse those strings
	 * with the literal "yyyy-MM-dd", so this constant and those literals must stay equal.
	 */
	private static final String YYYY_MM_DD = "yyyy-MM-dd";
	private static final String PRICEEFFECTDATE = "priceeffectdate";
	private static final String PRICEINVALIDDATE = "priceinvaliddate";

	/**
	 * Values of the header biztype field. afterCreateNewData writes "2" when the caller passes the
	 * custom param biztype "download"; most branches below choose between upload ("1") and
	 * download ("2") behaviour by comparing against these two values.
	 */
	private static final String BIZTYPE_UPLOAD = "1";
	private static final String BIZTYPE_DOWNLOAD = "2";

	// 页面打开调用
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// The caption is replaced only when MalOrderUtil.getDefaultMalVersion() returns false;
		// otherwise the form keeps its configured caption.
		super.preOpenForm(e);
		// 标准版设置名称
		// 标准版本变更界面名称
		if (!MalOrderUtil.getDefaultMalVersion()) {
			e.getFormShowParameter()
					.setCaption(ResManager.loadKDString("上架申请", "EntProdRequestEdit_25", "scm-mal-formplugin"));
		}

	}

	// 布局完成后调用
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 标准版设置名称
		// 标准版本变更界面
		if (!MalOrderUtil.getDefaultMalVersion()) {
			// 标准版隐藏控件
			getView().setVisible(false, "bar_export", "protocolid", "protocolentry", "proentryseq", "material",
					"materialname", "proprice", "protaxrate", "protaxprice", "promodel", "prounit", "auxpty",
					"priceeffectdate", "priceinvaliddate", "advconbaritemap", "leadtime", "minorderqty", "barcode",
					"purorgnap");
			// 标准版隐藏控件
			getView().setEnable(false, "org");
		}
		IFormView view = getView();
		IDataModel model = getModel();
		// Import, export, refresh and quick-create show only on a bill linked to a protocol whose
		// biztype is not "2"; setProtocolLinkBtn and afterDoOperation apply the same rule again
		// after protocol changes and saves.
		if (null != getModel().getValue("protocolid") && !model.getValue("biztype").equals(BIZTYPE_DOWNLOAD)) {

			view.setVisible(true, "bar_export", "bar_import", "bar_refresh", "quickcreategoods");

		} else {
			view.setVisible(false, "bar_export", "bar_import", "bar_refresh", "quickcreategoods");
		}
		// Tax price is always required, goods and category only when no protocol is set, because
		// rows built from protocol entries may have no goods yet.
		setMustInput(model);
		// 协议生效日期失效日期
		DynamicObject protocol = (DynamicObject) getModel().getValue("protocolid");
		// The protocol dates are cached as yyyy-MM-dd strings so later edits
		// (prodChangePriceEffectValueSet and the two date validators) can compare against them
		// without reloading the protocol. Without a protocol the cache keeps whatever it held.
		if (protocol != null) {
			Date protocolEffectDate = protocol.getDate("effectdate");
			Date protocolInvalidDate = protocol.getDate("invaliddate");
			getPageCache().put("protocolEffectDate", DateUtil.date2str(protocolEffectDate, YYYY_MM_DD));
			getPageCache().put("protocolInvalidDate", DateUtil.date2str(protocolInvalidDate, YYYY_MM_DD));
		}
		// 获取是否开启上架申请扣点显示阶梯价
		String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
		// Boolean.parseBoolean treats only "true" in any letter case as on, so a missing or empty
		// parameter hides the price type and ladder price columns.
		if (Boolean.parseBoolean(param)) {
			getView().setVisible(true, "pricetype", "ladderprice");
		} else {
			getView().setVisible(false, "pricetype", "ladderprice");

		}
		// 根据货品获取商品增加下录
		setEntryValueByGoods();

		// Download bills then get the reduced toolbar and locked entry columns; this runs after
		// the visibility block above, so its hiding wins for the buttons it names.
		String biztype = (String) getModel().getValue("biztype");
		if (BIZTYPE_DOWNLOAD.equals(biztype)) {
			downloadView();
		}
		// Runs after downloadView and decides the new/delete entry and purchase plan buttons from
		// the protocol's differentarea flag and the biztype.
		setBtnStatusByProtocolDiff();
		// 如果给商城的状态是已拒绝，则显示再次提交
		Object cfmstatus = getModel().getValue("cfmstatus");
		// Resubmit is offered only for cfmstatus "C" or "D", the same two states that
		// checkResubmit inspects before the operation runs.
		if ("C".equals(cfmstatus) || "D".equals(cfmstatus)) {
			getView().setVisible(true, "resubmit");
		} else {
			getView().setVisible(false, "resubmit");
		}
	}
	/**
	 * 根据差异性协议隐藏字段和按钮
	 */
	private void setBtnStatusByProtocolDiff() {
		String biztype = (String) getModel().getValue("biztype");
		DynamicObject protocolid =
				getModel().getDataEntity(true).getDynamicObject("protocolid");
		// Three outcomes: a differentarea protocol on a download bill shows new/delete entry and
		// hides purplan; a differentarea protocol on any other bill hides new/delete and shows
		// purplan; no protocol, or one without differentarea, shows sequence, new and delete and
		// hides purplan. The sequence button is hidden whenever the protocol has differentarea.
		if (null != protocolid && protocolid.getBoolean("differentarea")) {
			getView().setVisible(false, "proentryseq");
			if (BIZTYPE_DOWNLOAD.equals(biztype) && protocolid.getBoolean("differentarea")) { //下载
				getView().setVisible(true, "newentry", "deleteentry");
				getView().setVisible(false, "purplan");
			} else {
				getView().setVisible(false, "newentry", "deleteentry");
				getView().setVisible(true, "purplan");
			}
		} else {
			getView().setVisible(false, "purplan");
			getView().setVisible(true, "proentryseq", "newentry", "deleteentry");
		}
	}

	// 下载只显示必要的菜单和按钮，字段置灰
	private void downloadView() {
		getView().setVisible(false, "bar_export", "quickcreategoods", "bar_import", "bar_refresh",

				"advconbaritemap");
		// Org and protocol are locked on download bills, so the goods filters and pool lookups
		// that depend on them keep the values the bill was created with.
		getView().setEnable(Boolean.FALSE, new String[] { "org", "protocolid" });
		// 下载时分录字段不可编辑
		getView().setEnable(false, -1, "priceeffectdate", "priceinvaliddate", "class", "pricetype", "taxprice",
				"minorderqty", "leadtime");
	}

	// 设置价格生效日期默认值
	private void setPriceEffectDefaultValue() {
		// 设置协议日期为取协议上的值
		setProtocolEffectDefaultValue();
		// 设置货品日期为取货品价格池的下架日期加上1天，没有则置为协议日期
		DynamicObject dynamicObject = getModel().getDataEntity(true);
		DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
		// Only rows with goods contribute ids; a goods item on several rows just repeats its id in
		// the IN filter used below.
		List<Long> goodsIds = entryEntity.stream().filter(entry -> entry.getDynamicObject("goods") != null)
				.map(entry -> entry.getDynamicObject("goods").getLong("id")).collect(Collectors.toList());

		// Runs after the protocol defaults, so a pool date found for a goods item overwrites the
		// protocol date just filled in, while rows without a matching pool keep the protocol
		// dates.
		this.setGoodsEffectDateToEntry(goodsIds);

	}

	// 分录上生效日期失效日期为空时取协议上的日期
	private void setProtocolEffectDefaultValue() {
		// 协议日期设置
		// 生效日期 失效日期，取业务协议当中的生效失效日期
		DynamicObject protocol = (DynamicObject) getModel().getValue("protocolid");
		// With no protocol the method returns before touching the cache or any row.
		if (protocol == null) {
			return;

		}
		Date protocolEffectDate = protocol.getDate("effectdate");
		Date protocolInvalidDate = protocol.getDate("invaliddate");
		getPageCache().put("protocolEffectDate", DateUtil.date2str(protocolEffectDate, YYYY_MM_DD));
		getPageCache().put("protocolInvalidDate", DateUtil.date2str(protocolInvalidDate, YYYY_MM_DD));
		DynamicObject dynamicObject = getModel().getDataEntity(true);
		DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
		// The dates are written straight to the entry objects rather than through model.setValue,
		// so no change handler validates them, and updateView is needed afterwards to show them in
		// the grid.
		getModel().beginInit();
		for (DynamicObject entry : entryEntity) {
			if (entry.get("goods") == null) {
				continue;
			}
			// Only empty dates are filled; a date already on the row, for example copied from a
			// product pool, is kept. Rows without goods were skipped just above and stay empty.
			if (null == entry.getDate(PRICEEFFECTDATE)) {
				entry.set(PRICEEFFECTDATE, protocolEffectDate);
			}
			if (null == entry.getDate(PRICEINVALIDDATE)) {
				entry.set(PRICEINVALIDDATE, protocolInvalidDate);
			}
		}
		getModel().endInit();
		this.getView().updateView(ENTRY_ENTITY);
	}

	// 根据商品查找价格池中的date
	private void setGoodsEffectDateToEntry(List<Long> goodsIds) {
		// 查询出失效日期
		QFilter qFilter = new QFilter("goods", "in", goodsIds);
		// 判断是否是协议上架
		DynamicObject protocol = (DynamicObject) getModel().getValue("protocolid");
		// Pool records are limited to the bill's protocol, or to records with protocol 0 or null
		// when the bill has none, so a goods item pooled under several protocols takes the date of
		// the matching pool.
		if (protocol != null) {
			qFilter.and(new QFilter("protocol", "=", protocol.getLong("id")));
		} else {
			// 不是就取无协议的
			qFilter.and(new QFilter("protocol", "=", 0L).or(new QFilter("protocol", "is null", 0L)));
		}
		DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool", "id,goods,priceinvaliddate",
				qFilter.toArray());
		// One date per goods id; when several pool records match the same goods, the record
		// iterated last decides the date.
		Map<Long, Date> prodAndDateMap = new HashMap<>(prodPools.size());
		prodPools.forEach(prod -> prodAndDateMap.put(prod.getLong("goods"), prod.getDate("priceinvaliddate")));
		// 查找分录，修改生效日期值
		DynamicObject dynamicObject = getModel().getDataEntity(true);
		DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
		getModel().beginInit();
		for (DynamicObject entry : entryEntity) {
			long entryGoodsId = entry.getLong("goods_id");
			if (prodAndDateMap.get(entryGoodsId) != null) {
				// Effect date = pool invalid date plus one day, capped at the row's own invalid
				// date. Example: pool invalid day D gives effect day D+1; if the row already ends
				// on D, D+1 is after it and the effect date becomes D. Rows whose goods have no
				// pool date, or a null one, keep their current effect date.
				Date addDays = DateUtil.addDays(prodAndDateMap.get(entryGoodsId), 1);
				entry.set(PRICEEFFECTDATE, addDays);
				Object priceInvalidDate = entry.get(PRICEINVALIDDATE);
				if (priceInvalidDate != null && addDays.after((Date) priceInvalidDate)) {
					entry.set(PRICEEFFECTDATE, priceInvalidDate);
				}
			}
		}
		getModel().endInit();
		this.getView().updateView(ENTRY_ENTITY);
	}

	private void setEntryValueByGoods() {
		// Clears price, tax price, shop price, category, unit and barcode on every row without
		// goods through model.setValue, so the cleared values reach the grid. Dates are cleared
		// only on rows without a protocol entry, so protocol rows keep the protocol's dates; rows
		// with goods are left alone.
		IDataModel model = getModel();
		DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
		for (int rowIndex = 0; rowIndex < entrys.size(); rowIndex++) {
			DynamicObject entry = entrys.get(rowIndex);
			if (entry.get(PROD_NUMBER) == null) {
				model.setValue(PROD_PRICE, null, rowIndex);
				model.setValue(PROD_TAXPRICE, null, rowIndex);
				model.setValue(PROD_SHOPPRICE, null, rowIndex);
				model.setValue(PROD_CLASS, null, rowIndex);
				model.setValue(PROD_UNIT, null, rowIndex);
				model.setValue("barcode", null, rowIndex);
				if (null == model.getValue("protocolentry", rowIndex)) {
					model.setValue(PRICEEFFECTDATE, null, rowIndex);
					model.setValue(PRICEINVALIDDATE, null, rowIndex);
				}
			}
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		// The duplicate check runs before a save or submit started from the toolbar. A
		// differentarea protocol skips it, because checkGoodsUnqiue in beforeDoOperation checks
		// duplicates per purchase plan instead.
		if (itemKey.equalsIgnoreCase("bar_save") || itemKey.equalsIgnoreCase("bar_submit")) {
			DynamicObject dataEntity =getModel().getDataEntity(true);
			DynamicObject protocolid =
					dataEntity.getDynamicObject("protocolid");
			// 差异性协议不校验分录重复
			if (null != protocolid && protocolid.getBoolean("differentarea")) {
				return;
			}
			// When ValidateDataUtil reports the same goods on two rows it returns false and the
			// click is cancelled, so the save or submit operation never starts.
			if (!ValidateDataUtil.EntryDuplicateValidate(this.getView(),
					getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY), "goods")){
				evt.setCancel(true);
				return;
			}
		}
	}

	/*
	 * 新建数据后调用
	 */
	@Override
	public void afterCreateNewData(EventObject eventobject) {
		super.afterCreateNewData(eventobject);
		// New bills are filled from custom params of the opening view: allProd, biztype,
		// materialIds, protocolId and, later in setSupplierData, supplier. The allProd branch
		// takes precedence over materialIds, and at most one of them builds rows.
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		FormShowParameter showParameter = getView().getFormShowParameter();
		String selectcol = (String) showParameter.getCustomParam("allProd");
		List<String> allProd = StringConversionUtil.conversion(selectcol);
		String biztype = (String) showParameter.getCustomParam("biztype");
		// Callers pass "download" while the field stores "2"; any other value leaves biztype at
		// its default.
		if ("download".equals(biztype)) {
			model.setValue("biztype", BIZTYPE_DOWNLOAD);
		}
		String materialIdsJson = (String) showParameter.getCustomParam("materialIds");
		List<String> materialIds = StringConversionUtil.conversion(materialIdsJson);
		// 可选供应或协议
		Long protocolId = (Long) showParameter.getCustomParam("protocolId");

		// 设置协议
		model.beginInit();
		// A given protocol also sets the header org to the protocol's org. protocolId is cast to
		// Long, so callers must pass a Long, not a string.
		if (null != protocolId) {
			model.setValue("protocolid", protocolId);
			// 协议赋默认组织
			DynamicObject protocol = (DynamicObject) getModel().getValue("protocolid");
			getModel().setValue("org", protocol.getDynamicObject("org"));
		} else {
			model.setValue("protocolid", null);
		}

		// 常规上架
		if (null != allProd && allProd.size() > 0) {
			model.deleteEntryData(ENTRY_ENTITY);
			if (null == protocolId) {
				// 下方货品
				setEntryData();
			} else {
				// 下方协议商品
				setProtocolProd(allProd);
			}

		}
		// 常规里取关联的
		else if (null != materialIds && materialIds.size() > 0) {
			// Material ids are first mapped to goods by setGoodIds, which also fills entry_goodMap
			// (keys "protocolEntryId_goodsId") and entry_bdMap (protocol entry records by entry
			// id); setEntryProtocolData then turns both maps into rows. setGoodIds replaces the
			// contents of list with the mapped goods ids.
			model.deleteEntryData(ENTRY_ENTITY);
			List<Long> list = new ArrayList<>(materialIds.size());
			for (String str : materialIds) {
				list.add(Long.parseLong(str));
			}
			// 产品对照后
			Map<Long, Long> materiaId_goodMap = new HashMap<Long, Long>(1024);
			Map<String, Long> entry_goodMap = new HashMap<String, Long>();
			Map<String, DynamicObject> entry_bdMap = new HashMap<String, DynamicObject>();
			setGoodIds(materiaId_goodMap, list, entry_goodMap, entry_bdMap, String.valueOf(protocolId));
			setEntryProtocolData(list, entry_goodMap, entry_bdMap);
		}
		model.endInit();

		// 设置操作人
		model.setValue("person", RequestContext.get().getUserId());

		// 设置供应商明细
		setSupplierData(model);
		// 组织
		setOrgData(model);
		// 按供应商和组织设置过滤条件
		setQFilter(getModel().getDataEntity().getDynamicObject(SUPPLIER), getModel().getDataEntity().getDynamicObject(ORG));
		// 设置默认本位币
		if (StringUtils.isNotBlank(MalOrderUtil.getDefaultCurrency())) {
			// A blank default currency leaves curr unchanged.
			model.setValue("curr", MalOrderUtil.getDefaultCurrency());
		}
		setMustInput(model);
		// 设置价格生效日期默认值
		setPriceEffectDefaultValue();
		// 展示阶梯价
		setDefaultLadPrice();
		// 设置管控价格
		setPricelimit();
		// 判断是否是再次提交，是则移除已处理成功的分录
		if (getView().getParentView()!=null &&
				( Boolean.parseBoolean(AppCache.get(getView().getParentView().getPageId()).get("resubmit", String.class))
						||Boolean.parseBoolean(AppCache.get(getView().getPageId()).get("resubmit", String.class))
				)
		) {
					// The resubmit flag is removed from both the parent page's and this page's app
					// cache, so only the first bill created after the resubmit is trimmed. Rows
					// whose entryresult is "1" are deleted by index seq-1; for example results
					// "1","0","1" on seq 1 to 3 delete indexes 0 and 2. option "resubmit" lets
					// beforeDeleteRow accept the deletion even for rows linked to protocol
					// entries.
					AppCache.get(getView().getParentView().getPageId()).remove("resubmit");
					AppCache.get(getView().getPageId()).remove("resubmit");
					DynamicObjectCollection entrys = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
					List<Integer> indexs = new ArrayList<>(entrys.size());
					for (DynamicObject row : entrys) {
						String entryresult = row.getString("entryresult");
						if ("1".equals(entryresult)) {
							indexs.add(row.getInt("seq") - 1);
						}
					}
					if (indexs.size() > 0) {
						int[] removeIndexs = new int[indexs.size()];
						for (int i = 0; i < indexs.size(); i++) {
							removeIndexs[i] = indexs.get(i);
						}
						getPageCache().put("option", "resubmit");
						getModel().deleteEntryRows("entryentity", removeIndexs);
					}
					// The trimmed bill is marked unchanged so the trimming does not count as a
					// user edit.
					getModel().setDataChanged(false);
		}

	}
	// 设置管控价格修改和背景色
	private void setPricelimit() {
		// 遍历数据
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		// Deviation is computed for every row, but only goods whose mallstatus is not TEMPSTATUS
		// are looked up in product pools; TEMPSTATUS goods are compared against their own taxprice
		// in setPricelimitValue.
		DynamicObjectCollection entryCols = dataEntity.getDynamicObjectCollection("entryentity");
		Set<Long> goodsIds = new HashSet<>(16);
		// 获取货品信息
		for (DynamicObject row : entryCols) {
			DynamicObject goods = row.getDynamicObject(PROD_NUMBER);
			if (null != goods) {
				String mallstatus = goods.getString(PROD_MALLSTATUS);
				if (!MallStatusEnum.TEMPSTATUS.getVal().equals(mallstatus)) {
					goodsIds.add(goods.getLong("id"));
				}
			}
		}
		Map<String, DynamicObject> prodPoolMap = getProPoolMap(goodsIds);
		// 设置核心管控价格修改值
		EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
		ArrayList<CellStyle> cellStyles = new ArrayList<>();
		for (DynamicObject row : entryCols) {
			DynamicObject goods = row.getDynamicObject(PROD_NUMBER);
			BigDecimal reqTaxPrice = row.getBigDecimal(PROD_TAXPRICE);
			// seq-1 is used as the grid row index, so this relies on seq numbering the rows 1 to n
			// in order.
			setPricelimitValue(goods, row.getInt(PROD_SEQ) - 1, reqTaxPrice, prodPoolMap, cellStyles);
		}
		// Styles for all rows are collected first and applied in one setCellStyle call.
		if (cellStyles.size() > 0) {
			grid.setCellStyle(cellStyles);
		}

	}

	// 获取价格池上价格
	private Map<String, DynamicObject> getProPoolMap(Set<Long> goodsIds) {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		// 获取货品上的管控价格
		Map<String, DynamicObject> prodPoolMap = new HashMap<>(16);
		String billstatus = dataEntity.getString("billstatus");
		// An empty id set returns an empty map without any query.
		if (goodsIds.size() > 0) {
			QFilter qFilter = new QFilter("goods.id", "in", goodsIds);
			DynamicObjectCollection ent_prodpools = QueryServiceHelper.query("ent_prodpool",
					"goods.id,id,taxprice,protocol,protocolentry", qFilter.toArray());
			for (DynamicObject row : ent_prodpools) {
				// Key = goods id + protocol id + protocol entry id, concatenated as strings with
				// no separator; goods 12 with no protocol and no entry gives "1200".
				// setPricelimitValue builds the same key for each row to find its baseline.
				String key = row.getString("goods.id") + row.getString("protocol") + row.getString("protocolentry");
				prodPoolMap.put(key, row);
			}
			// 如果已提交的从调价
			if (!"A".equals(billstatus) && !"B".equals(billstatus)) {
				String id = dataEntity.getString("id");
				QFilter logQFilter = new QFilter("goods.id", "in", goodsIds);
				logQFilter.and(new QFilter("srcbillid", "=", id));
				DynamicObjectCollection newPricelog = QueryServiceHelper.query("ent_newpricelog",
						"adjustdate,goods.id,id,lastprice taxprice,goodspool.protocol protocol,goodspool.protocolentry protocolentry",
						logQFilter.toArray(), "adjustdate asc");
				for (DynamicObject row : newPricelog) {
					String key = row.getString("goods.id") + row.getString("protocol") + row.getString("protocolentry");
					prodPoolMap.put(key, row);
				}
			}
		}
		return prodPoolMap;

	}

	/**
	 * 商城管理-商品申请单编辑插件
	 */

    /**
     * 设置实际价格偏离值
     *
     * @param goods
     * @param seq
     * @param taxPrice
     * @param prodPoolMap
     * @param styles
     */
    private void setPricelimitValue(DynamicObject goods, int seq, BigDecimal taxPrice, Map<String, DynamicObject> prodPoolMap, ArrayList<CellStyle> styles) {
        // A missing protocol or protocol entry contributes "0" to the pool key. seq is the 0-based
        // row index here, not the seq field of the row.
        String protocolEntryId = "0";
        String protocolId = "0";
        BigDecimal hundred = new BigDecimal("100");
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject protocol = dataEntity.getDynamicObject("protocolid");
        DynamicObject protocolentry = null;
        if (null != getModel().getValue("protocolentry", seq)) {
            protocolentry = (DynamicObject) getModel().getValue("protocolentry", seq);
            protocolEntryId = protocolentry.getString("id");
        }
        BigDecimal comparetaxprice = BigDecimal.ZERO;
        if (null != protocol) {
            protocolId = protocol.getString("id");
        }
        // Rows without goods are skipped entirely, so their deviation fields keep whatever value
        // they had before.
        if (null != goods) {
            String mallstatus = goods.getString("mallstatus");
            //如果是草稿态商品取商品的含税单价
            if (MallStatusEnum.TEMPSTATUS.getVal().equals(mallstatus)) {
                comparetaxprice = goods.getBigDecimal("taxprice");
            } else {
                //根据商品+协议号+协议行取商品池价格
                String key = goods.getString("id") + protocolId + protocolEntryId;
                if (null != prodPoolMap.get(key)) {
                    DynamicObject prodPool = prodPoolMap.get(key);
                    comparetaxprice = prodPool.getBigDecimal("taxprice");
                } else { //取不到则只取商品含税单价
                    comparetaxprice = goods.getBigDecimal("taxprice");
                }
            }
            //业务类型为2时取申请含税单价
            String biztype = dataEntity.getString("biztype");
            // On a download bill the baseline is the requested price itself, so every row with
            // goods shows "-".
            if (BIZTYPE_DOWNLOAD.equals(biztype)) {
                comparetaxprice = taxPrice;
            }
            if (comparetaxprice.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal priceDiff = taxPrice.subtract(comparetaxprice);
                if (priceDiff.compareTo(BigDecimal.ZERO) != 0) {
                    // Deviation = (request - baseline) / baseline, rounded half-up to 4 decimals,
                    // times 100, at scale 2. Example: request 110 against baseline 100 gives
                    // 0.1000, then 10.0000, shown "10.00%" in red (#D9001B); request 95 gives
                    // "-5.00%" in grey (#404040). setScale(2) needs no rounding mode because a
                    // 4-decimal ratio times 100 has at most two decimals.
                    BigDecimal pricelimit = priceDiff.divide(comparetaxprice, 4, RoundingMode.HALF_UP).multiply(hundred).setScale(2);
                    if (priceDiff.compareTo(BigDecimal.ZERO) > 0) {
                        getModel().setValue("pricelimit", pricelimit + "%", seq);
                        styles.add(getCellStyle("#D9001B", "pricelimit", seq));
                    } else {
                        getModel().setValue("pricelimit", pricelimit + "%", seq);
                        styles.add(getCellStyle("#404040", "pricelimit", seq));
                    }
                } else {
                    // Equal prices show "-" in grey, as does a zero or negative baseline in the
                    // branch below.
                    getModel().setValue("pricelimit", "-", seq);
                    styles.add(getCellStyle("#404040", "pricelimit", seq));
                }
            } else {
                getModel().setValue("pricelimit", "-", seq);
                styles.add(getCellStyle("#404040", "pricelimit", seq));
            }
            // beforesetprice keeps the baseline used above, whichever source it came from (goods
            // price, pool price, price log or the request price).
            getModel().setValue("beforesetprice", comparetaxprice, seq);
            // Deviation from the protocol entry's own taxprice follows the same formula, colours
            // and "-" cases; rows without a protocol entry leave protocolpricelimit unchanged.
            if (null != protocolentry) {
                BigDecimal protaxprice = protocolentry.getBigDecimal("taxprice");
                if (protaxprice.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal protocolPriceDiff = taxPrice.subtract(protaxprice);
                    if (protocolPriceDiff.compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal protocolpricelimit = protocolPriceDiff.divide(protaxprice, 4, RoundingMode.HALF_UP).multiply(hundred).setScale(2);

                        if (protocolPriceDiff.compareTo(BigDecimal.ZERO) > 0) {
                            getModel().setValue("protocolpricelimit", protocolpricelimit + "%", seq);
                            styles.add(getCellStyle("#D9001B", "protocolpricelimit", seq));
                        } else {
                            getModel().setValue("protocolpricelimit", protocolpricelimit + "%", seq);
                            styles.add(getCellStyle("#404040", "protocolpricelimit", seq));
                        }
                    } else {
                        getModel().setValue("protocolpricelimit", "-", seq);
                        styles.add(getCellStyle("#404040", "protocolpricelimit", seq));
                    }
                } else {
                    getModel().setValue("protocolpricelimit", "-", seq);
                    styles.add(getCellStyle("#404040", "protocolpricelimit", seq));
                }
            }
        }
    }

    /**
     * Sets only foreground colour, row and field key; the caller collects the styles and applies
     * them together to the grid.
     */
    private CellStyle getCellStyle(String color, String fieldKey, int entryRowIndex) {
        CellStyle cs = new CellStyle();
        cs.setForeColor(color);
        cs.setRow(entryRowIndex);
        cs.setFieldKey(fieldKey);
        return cs;
    }


    /**
     * 如果有引用协议保存，要设置协议的阶梯价默认
     */
    private void setDefaultLadPrice() {
        FormShowParameter showParameter = getView().getFormShowParameter();
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // The selector flattens priceentry, so the query returns one result per price tier of each
        // pool record; the tiers are then grouped under the same goods+protocol+entry key that
        // setPricelimitValue uses.
        String selector = "goods,protocol,protocolentry,auditorg,goods.id,priceentry.qtyfrom,priceentry.qtyto,priceentry.ladprice";
        DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
        List<Long> goodsIds = new ArrayList<>(1024);
        for (DynamicObject aGoods : entryentity) {
            if (null != aGoods.getDynamicObject("goods")) {
                Long goodId = aGoods.getDynamicObject("goods").getLong("id");
                goodsIds.add(goodId);
            }
        }
        QFilter qf = new QFilter("goods.id", "in", goodsIds); //商品
        //如果是从商品池来，按商品ID+协议ID+协议分录ID去商品池获取价格
        Map<String, Object> customParams = showParameter.getCustomParams();

        // Without a protocolId param, pools are limited to the prodPoolIds passed by the caller,
        // or to all pools of the row goods when that param is absent; with one, to that protocol's
        // pools.
        if (null == showParameter.getCustomParam("protocolId")) {
            String selectcol = (String) showParameter.getCustomParam("prodPoolIds");//ids
            ArrayList<String> allProd = StringConversionUtil.conversion(selectcol);
            if (null != allProd) {
                List<Long> list = new ArrayList<>(1024);
                for (String str : allProd) {
                    list.add(Long.parseLong(str));
                }
                if (list.size() > 0) {
                    qf.and(new QFilter("id", "in", list));
                }
            }
        } else {//从当前协议来
            if (null != customParams.get("protocolId")) {
                Long proticolId = Long.parseLong(String.valueOf(customParams.get("protocolId")));
                qf.and(new QFilter("protocol", "=", proticolId));
            }
        }
        DynamicObjectCollection prodpools = QueryServiceHelper.query("pmm_prodpool", selector, qf.toArray());
        // Tier results are grouped per key, and each key's list keeps the query order.
        Map<String, List<DynamicObject>> good_PoolsMap = new HashMap<>(1024); //商品 ID +协议 ID +协议分录ID -商品池阶梯价记录
        for (int i = 0; i < prodpools.size(); i++) {
            DynamicObject prod = prodpools.get(i);
            String key = prod.getString("goods.id") + prod.getString("protocol") + prod.getString("protocolentry");
            List<DynamicObject> pools = new ArrayList<>(1024);
            if (null != good_PoolsMap.get(key)) {
                pools = good_PoolsMap.get(key);
            }
            pools.add(prod);
            good_PoolsMap.put(key, pools);
        }
        IEntryOperate entryOperate = getModel();
        for (DynamicObject aGoods : entryentity) {
            if (aGoods != null && null != aGoods.get("goods")) {
                String goodsId = aGoods.getString("goods.id");
                // The row key uses the header protocol and the row's own protocol entry, with "0"
                // for each missing part. Rows whose key has no pool tiers keep their sub-entries
                // and price type unchanged.
                String protocolId = "0";
                if (null != dataEntity.get("protocolid")) {
                    protocolId = dataEntity.getString("protocolid.id");
                }
                String protocolentryId = "0";
                if (null != aGoods.get("protocolentry")) {
                    protocolentryId = aGoods.getString("protocolentry.id");
                }
                String key = goodsId + protocolId + protocolentryId;
                List<DynamicObject> pools = good_PoolsMap.get(key);
                if (pools == null) {
                    continue;
                }
                // The parent row must be made current before deleteEntryData and createNewEntryRow
                // on subentryentity, because those calls act on the current parent row. Old tiers
                // are cleared before the pool tiers are added.
                int entrySeq = aGoods.getInt("seq") - 1;
                entryOperate.setEntryCurrentRowIndex("entryentity", entrySeq);
                entryOperate.deleteEntryData("subentryentity");
                boolean ispricetype = false;
                for (DynamicObject pool : pools) {
                    BigDecimal qtyto = pool.getBigDecimal("priceentry.qtyto");
                    BigDecimal qtyfrom = pool.getBigDecimal("priceentry.qtyfrom");
                    BigDecimal ladprice = pool.getBigDecimal("priceentry.ladprice");
                    // Tiers with a zero ladder price are skipped; when every tier of the key is
                    // zero the row ends up with type "A" and no sub rows.
                    if (ladprice.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    int subRow = entryOperate.createNewEntryRow("subentryentity");
                    getModel().setValue("qtyto", qtyto, subRow, entrySeq);
                    getModel().setValue("qtyfrom", qtyfrom, subRow, entrySeq);
                    getModel().setValue("ladprice", ladprice, subRow, entrySeq);
                    // subkey holds the tier's qtyfrom.
                    getModel().setValue("subkey", qtyfrom, subRow, entrySeq);
                    ispricetype = true;
                }
                // At least one written tier gives the row type "B"; otherwise it gets "A" and the
                // already empty sub entry is cleared again.
                if (ispricetype) {
                    getModel().setValue("pricetype", "B", entrySeq); //商城价格类型-阶梯价
                } else {
                    getModel().setValue("pricetype", "A", entrySeq); //商城价格类型-固定价
                    entryOperate.deleteEntryData("subentryentity");
                }
            }
        }
    }


    /**
     * 设置维护协议来源数据
     *
     * @param allProd
     */
    private void setProtocolProd(List<String> allProd) {
        // The ids must be numeric strings, or Long.parseLong throws. Rows follow the order of the
        // loaded goods array, and ids that load no goods produce no row.
        List<Long> list = new ArrayList<>(allProd.size());
        for (String str : allProd) {
            list.add(Long.parseLong(str));
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        String selectFields = "id,number,name,category,unit,model,price,taxprice,mallstatus,supplier,description,status,barcode";
        QFilter qFilter = new QFilter("id", "in", list);
        DynamicObject[] prods = BusinessDataServiceHelper.load("ent_prodmanage", selectFields, new QFilter[]{qFilter});
        TableValueSetter vs = new TableValueSetter(new String[]{});
        int seq = 0;
        for (int i = 0; i < prods.length; i++) {
            DynamicObject prod = prods[i];
            vs.set("seq", seq + 1, seq);
            vs.set("goods", prod.getLong("id"), seq);
            // Category and unit are stored by id; unit is set only when the goods has one, and
            // shopprice starts equal to taxprice.
            vs.set("class", (DynamicObject) prod.get("category") == null ? null : ((DynamicObject) prod.get("category")).getLong("id"), seq);
            if (null != prod.get("unit")) {
                vs.set("unit", (DynamicObject) prod.get("unit") == null ? null : ((DynamicObject) prod.get("unit")).getLong("id"), seq);
            }
            vs.set("price", prod.get("price"), seq);
            vs.set("taxprice", prod.get("taxprice"), seq);
            vs.set("shopprice", prod.get("taxprice"), seq);
            vs.set("barcode", prod.get("barcode"), seq);
            seq++;
        }
        // All rows are created in one batch from the TableValueSetter, whose row index is the seq
        // counter.
        model.batchCreateNewEntryRow("entryentity", vs);
    }

    /**
     * 设置采购组织
     *
     * @param model
     */
    private void setOrgData(AbstractFormDataModel model) {
        // An org already set, for example from the protocol in afterCreateNewData, is kept as it
        // is.
        if (this.getModel().getValue("org") != null) return;
        DynamicObject supplier = (DynamicObject) model.getValue("supplier");
        // supfilterpk starts as "0", so the request lookup always runs; without a supplier it
        // searches requests of supplier 0.
        String supfilterpk = "0";
        DynamicObject org = null;
        if (null != supplier) {
            if (null != supplier.getPkValue()) {
                supfilterpk = supplier.getPkValue().toString();
            }
        }
        if (StringUtils.isNotEmpty(supfilterpk)) {
            QFilter supfilter = new QFilter("supplier", "=", Long.parseLong(supfilterpk));
            supfilter.and("cfmstatus", "=", "B");
            // Takes the org of an ent_suprequest of this supplier with cfmstatus "B"; when several
            // match, loadSingle returns just one of them.
            DynamicObject auditorg = BusinessDataServiceHelper.loadSingle("ent_suprequest", "org", new QFilter[]{supfilter});
            if (null != auditorg) {
                org = auditorg.getDynamicObject("org");
            }
        }
        if (null != org) {
            // That org is used only when bos_org marks it fispurchase "1"; otherwise, as when no
            // request matched, the root org from OrgUnitServiceHelper becomes the default.
            QFilter idFilter = new QFilter("id", "=", Long.parseLong(org.getPkValue().toString()));
            idFilter.and("fispurchase", "=", "1");
            QFilter[] filters = new QFilter[]{idFilter};
            String select = "id"; //查询字符串
            DynamicObject purOrg = QueryServiceHelper.queryOne("bos_org", select, filters);
            if (null != purOrg) {
                model.setValue("org", org);
            }
        }

        if (model.getValue("org") == null) {//采购组织为空默认根组织
            model.setValue("org", OrgUnitServiceHelper.getRootOrgId());
        }
    }

    /**
     * 设置供应商信息
     *
     * @param model
     */
    private void setSupplierData(AbstractFormDataModel model) {
        FormShowParameter showParameter = getView().getFormShowParameter();
        // A supplier custom param must be a Long. Without it the supplier is derived from the
        // current user's business partner.
        Long supplierPrt = (Long) showParameter.getCustomParam("supplier");
        Boolean hasSupplierParam = Objects.nonNull(supplierPrt);
        if (!hasSupplierParam) {
            RequestContext rc = RequestContext.get();
            long bizPartnerId = 0L;
            // The partner comes from the request context first, then from bos_bizpartneruser for
            // the current user; when neither yields one, bizPartnerId stays 0 and the supplier
            // query below runs for partner 0.
            if (null != rc.getBizPartnerId()) {
                bizPartnerId = rc.getBizPartnerId();
            } else {
                //查询当前用户的商务伙伴
                DynamicObject bizpartneruser = QueryServiceHelper.queryOne("bos_bizpartneruser", "bizpartner", new QFilter[]{new QFilter("user", "=", RequestContext.get().getUserId())});
                if (null != bizpartneruser) {
                    bizPartnerId = bizpartneruser.getLong("bizpartner");
                }
            }
            QFilter qFilter = new QFilter("bizpartner", "=", bizPartnerId);
            DynamicObjectCollection supcol = QueryServiceHelper.query("bd_supplier", "id,bizpartner,mallstatus", qFilter.toArray());
            // The first supplier of that partner with mallstatus "B" is taken together with its
            // partner; sup.get(0) is the first selected column, the id. With no such supplier,
            // supplier and bizpartner stay empty.
            for (DynamicObject sup : supcol) {
                String mallStatus = sup.getString("mallstatus");
                if ("B".equals(mallStatus)) {
                    model.setValue("supplier", sup.get(0));
                    long bizpartner = sup.getLong("bizpartner");
                    model.setValue("bizpartner", bizpartner);
                    break;
                }
            }
        } else {
            QFilter qFilter = new QFilter("id", "=", supplierPrt);
            DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier", "id,name,number,bizpartner", new QFilter[]{qFilter});

            // The filter is on one id, so at most one supplier loads; when none loads, the param
            // is not applied at all.
            for (DynamicObject dyn:suppliers) {
                model.setValue("supplier", supplierPrt);
                DynamicObject bizpartnerdy = (DynamicObject) dyn.get("bizpartner");
                if (null != bizpartnerdy) {
                    model.setValue("bizpartner", bizpartnerdy.getLong("id"));
                }
            }
        }
    }

    /**
     * 根据维护协议分录来获取阶梯价
     *
     * @param protocolEntryIds
     */
    private Map<String, List<DynamicObject>> getLadPriceMapByProtocolEntryID(Set<String> protocolEntryIds) {
        // Returns protocol entry id → tier rows. The query flattens entryentity1 and its
        // subentryentity, so each result row is one tier; the string keys match the keys of
        // entry_bdMap. An empty id set returns an empty map without querying.
        Map<String, List<DynamicObject>> entryId_LadPriceMap = new HashMap<>(1024); //协议分录ID -阶梯价记录（行）
        if (protocolEntryIds.size() == 0)
            return entryId_LadPriceMap;
        Set<Long> newEntryIdSet = new HashSet<>(1024);
        for (String key : protocolEntryIds) {
            // The entry ids must be numeric strings.
            newEntryIdSet.add(Long.parseLong(key));
        }
        String ladSelectors = "entryentity1.id,entryentity1.subentryentity.qtyfrom,entryentity1.subentryentity.qtyto,entryentity1.subentryentity.ladprice";
        QFilter qFilter = new QFilter("entryentity1.id", "in", newEntryIdSet);
        DynamicObjectCollection pmm_protocols = QueryServiceHelper.query("pmm_protocol", ladSelectors, qFilter.toArray());
        for (DynamicObject row : pmm_protocols) {
            String entryId = row.getString("entryentity1.id");
            List<DynamicObject> ladpriceEntrys = new ArrayList<>(1024);
            if (null != entryId_LadPriceMap.get(entryId)) {
                ladpriceEntrys = entryId_LadPriceMap.get(entryId);
            }
            ladpriceEntrys.add(row);
            entryId_LadPriceMap.put(entryId, ladpriceEntrys);
        }
        return entryId_LadPriceMap;
    }

    /**
     * 将协议分录值设置到商城商品申请单制定行上
     * 设置物料、辅助属性、时间、价格类型、最小起订量、交货期
     *
     * @param vs
     * @param seq
     * @param entryInfo
     */
    private void setEntryDataByProtocol(TableValueSetter vs, int seq, DynamicObject entryInfo) {
        // Material and auxpty are copied both as object and as *_id so the batch-created row has
        // its id columns set too. auxpty may come as a DynamicObject or a raw id, and auxpty_id is
        // taken from whichever form is present.
        if (null != entryInfo.getDynamicObject("material")) {
            vs.set("material", entryInfo.getDynamicObject("material"), seq);
            vs.set("material_id", entryInfo.getDynamicObject("material").getPkValue(), seq);
        }
        if (null != entryInfo.get("auxpty")) {
            vs.set("auxpty", entryInfo.get("auxpty"), seq);
            if (entryInfo.get("auxpty") instanceof DynamicObject) {
                vs.set("auxpty_id", entryInfo.getDynamicObject("auxpty").getLong("id"), seq);
            } else {
                vs.set("auxpty_id", entryInfo.get("auxpty"), seq);
            }
        }
        // Dates, minimum order quantity and lead time always come from the protocol entry, even
        // when they are null there.
        vs.set("priceeffectdate", entryInfo.getDate("priceeffectdate"), seq);
        vs.set("priceinvaliddate", entryInfo.getDate("priceinvaliddate"), seq);
        vs.set("pricetype", entryInfo.get("entrypricetype"), seq);//商品分录价格类型不一定有阶梯价-> 商城价格类型
        vs.set("minorderqty", entryInfo.get("minorderqty"), seq);
        vs.set("leadtime", entryInfo.get("leadtime"), seq);
    }

    /**
     * 快速带出协议时，取协议阶梯价带出来
     *
     * @param seq_ladPricemap
     */
    private void setLadderPriceFromProtocol(Map<Integer, Object> seq_ladPricemap) {
        IEntryOperate entryOperate = getModel();
        for (Map.Entry<Integer, Object> map : seq_ladPricemap.entrySet()) {
            // Each value is a list of maps built by DynamicObjectUtil.object2MapByQuery, keyed by
            // full query paths such as "entryentity1.subentryentity.qtyfrom"; the map key is the
            // row index.
            List<Object> subRows = (List<Object>) map.getValue();
            entryOperate.setEntryCurrentRowIndex("entryentity", (int) map.getKey());
            // Existing tiers of the row are cleared first, so an empty list leaves the row without
            // tiers and with its taxprice unchanged.
            entryOperate.deleteEntryData("subentryentity");
            List<LadderPriceInfo> ladderPriceInfos = new ArrayList<>(1024);
            for (Object subRow : subRows) {
                // The parent row is made current before every new sub row so each tier is created
                // under it.
                entryOperate.setEntryCurrentRowIndex("entryentity", (int) map.getKey());
                Map<String, Object> subRowMap = (Map<String, Object>) subRow;
                int subIndex = entryOperate.createNewEntryRow("subentryentity");
                // Missing quantities or prices become 0; values go through String.valueOf so any
                // numeric type from the query parses.
                BigDecimal qtyfrom = BigDecimal.ZERO;
                if (null != subRowMap.get("entryentity1.subentryentity.qtyfrom")) {
                    qtyfrom = new BigDecimal(String.valueOf(subRowMap.get("entryentity1.subentryentity.qtyfrom")));
                }
                BigDecimal qtyto = BigDecimal.ZERO;
                if (null != subRowMap.get("entryentity1.subentryentity.qtyto")) {
                    qtyto = new BigDecimal(String.valueOf(subRowMap.get("entryentity1.subentryentity.qtyto")));
                }
                BigDecimal ladprice = BigDecimal.ZERO;
                if (null != subRowMap.get("entryentity1.subentryentity.ladprice")) {
                    ladprice = new BigDecimal(String.valueOf(subRowMap.get("entryentity1.subentryentity.ladprice")));
                }
                getModel().setValue("qtyfrom", qtyfrom, subIndex, (int) map.getKey());
                getModel().setValue("qtyto", qtyto, subIndex, (int) map.getKey());
                getModel().setValue("ladprice", ladprice, subIndex, (int) map.getKey());
                getModel().setValue("subkey", subRowMap.get("entryentity1.subentryentity.qtyfrom"), subIndex, (int) map.getKey());
                LadderPriceInfo info = new LadderPriceInfo(qtyfrom, qtyto, ladprice, 0L);
                ladderPriceInfos.add(info);
            }
            // Sorted by qtyfrom, the lowest tier's price becomes the row's taxprice and shopprice.
            // Example: tiers 10-20 at 9.5 and 1-10 at 10 give taxprice 10.
            ladderPriceInfos = ladderPriceInfos.stream().sorted(Comparator.comparing(LadderPriceInfo::getQtyfrom)).collect(Collectors.toList());
            if (ladderPriceInfos.size() > 0) {
                //商品单行
                DynamicObject entryprod = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get((int) map.getKey());
                BigDecimal ladprice = ladderPriceInfos.get(0).getLadprice();
                getModel().setValue("taxprice", ladprice, (int) map.getKey());
                //设置不含税单价
                DynamicObject prod = entryprod.getDynamicObject("goods");
                BigDecimal price = BigDecimal.ZERO;
                if (null != prod) {
                    // Net price: taxtype 0 uses calPriceIsPriceInTax(taxRate, ladprice, 2), any
                    // other taxtype calPrice(ladprice, taxRate, 2); both round to 2 decimals. Rows
                    // without goods get only the taxprice.
                    BigDecimal taxRate = prod.getBigDecimal("taxrate");
                    int taxtype = prod.getInt("taxtype");
                    if (0 == taxtype) {
                        price = CalculateUtils.calPriceIsPriceInTax(taxRate, ladprice, 2);
                    } else {
                        price = CalculateUtils.calPrice(ladprice, taxRate, 2);
                    }
                    getModel().setValue("price", price, (int) map.getKey());
                    getModel().setValue("shopprice", ladprice, (int) map.getKey());
                }
            }

        }

    }


	/*
	 * Edit form plugin of the enterprise product request: fills the entry table from protocol data
	 * and product pools, handles the after-copy, after-load and after-operation hooks, and dispatches
	 * property changes.
	 */

    /**
     * @description: set一行空数据
     * @param vs
     * @param seq
     */
    private void setEntryForNull( TableValueSetter vs, int seq ){
        // Placeholder row that holds only seq, so a protocol entry without mapped goods still gets
        // a row that setEntryDataByProtocol can fill.
        vs.set( "seq", seq + 1, seq );
        vs.set( "goods", null , seq );
        vs.set( "class", null , seq );
        vs.set( "unit", null , seq );
        vs.set( "price", null, seq );
        vs.set( "taxprice", null, seq );
        vs.set( "shopprice", null, seq );
    }


    /**
     * 
     * @Description 设置明细协议价
     *
     * @param list
     * @param entry_goodMap
     * @param entry_bdMap 
     */
    private void setEntryProtocolData( List<Long> list, Map<String, Long> entry_goodMap, Map<String, DynamicObject> entry_bdMap ) {
        // entry_goodMap keys are "protocolEntryId_goodsId", with "null" as goods part when a
        // material has no goods; the part before "_" is the protocol entry id used to find the
        // entry record and its tiers. ladPriceMap covers every entry in entry_bdMap.
        Map< String, List< DynamicObject > > ladPriceMap = getLadPriceMapByProtocolEntryID( entry_bdMap.keySet() );

        
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 查询字段
        String selectFields = "id,number,name,category,unit,model,price,taxprice,mallstatus,supplier,description,status,barcode";
        QFilter qFilter = new QFilter( "id", "in", list );
        // list holds the goods ids produced by setGoodIds; their ent_prodmanage records supply
        // category, unit, prices and barcode.
        DynamicObject[] prods = BusinessDataServiceHelper.load( "ent_prodmanage", selectFields, new QFilter[] { qFilter } );
        Map< Long, DynamicObject > id_goodMap = new HashMap< Long, DynamicObject >( 1024 );
        for ( DynamicObject goods : prods ) {
            id_goodMap.put( goods.getLong( "id" ), goods );
        }
        TableValueSetter vs = new TableValueSetter();
        int seq = 0;
        Map<Integer,Object> seq_LadPricemap = new HashMap<>(1024);
        // 如果查询结果为空，则需要根据entry_goodMap赋值
        if ( prods.length == 0 ) {
            // When none of the goods load, including when no material mapped to any goods, rows
            // are built from protocol entries alone without goods; entries whose id is 0 are
            // skipped.
            seq = 0;
            Map.Entry< String, Long > entryGoods = null;

            for ( Iterator< Map.Entry< String, Long > > iter = entry_goodMap.entrySet().iterator(); iter.hasNext(); ) {
                entryGoods = iter.next();
                String[] entryId_materialId = entryGoods.getKey().split( "_" );
                if(Long.parseLong( entryId_materialId[0] )==0){
                    continue;
                }
                vs.set( "protocolentry", entryId_materialId[0], seq );
                
                if ( entry_bdMap.containsKey( entryId_materialId[0] ) ) {
                    DynamicObject entryInfo = entry_bdMap.get( entryId_materialId[0] );
                    
                    setEntryDataByProtocol( vs, seq, entryInfo );
                    
                    // Only entries priced as "B" record tier rows; the list may be empty, which
                    // later just clears that row's tiers.
                    if ( "B".equals( entryInfo.get( "entrypricetype" ) ) ) {
                        List<DynamicObject> ladPrices = ladPriceMap.get( entryId_materialId[0] );
                        List<Object> subRows = new ArrayList<>(1024);
                        if ( null != ladPrices  &&  ladPrices.size() > 0 ) {
                            for ( DynamicObject subRow : ladPrices ) {
                                Map<String,Object> subRowMap = DynamicObjectUtil.object2MapByQuery( subRow );
                                subRows.add( subRowMap );
                            }
                        }
                        seq_LadPricemap.put( seq, subRows );
                    }
                }
                seq++;
            }
            
            // Rows are created in one batch inside init and the grid refreshed; tiers are applied
            // afterwards, because the sub-entry calls need the parent rows to exist.
            model.beginInit();
            model.batchCreateNewEntryRow( "entryentity", vs );
            model.endInit();
            
            this.getView().updateView( "entryentity" );

            setLadderPriceFromProtocol( seq_LadPricemap );
            
            
            return;
        }

        seq = 0;
        // id_goodMap根据entry_goodMap的id
        for ( Iterator< Map.Entry< String, Long > > iter = entry_goodMap.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry< String, Long > entryGoods = iter.next();
            String[] entryId_materialId = entryGoods.getKey().split( "_" );
            // Entry 0 without goods is skipped; any other entry without goods gets a placeholder
            // row.
            if ( null == entryGoods.getValue() ) {
                if(Long.parseLong( entryId_materialId[0] )==0){
                    continue;
                }
                setEntryForNull( vs, seq );
            } else if ( id_goodMap.containsKey( entryGoods.getValue() ) ) {
                // Mapped goods that did not load get a placeholder row in the else branch below.
                DynamicObject prod = id_goodMap.get( entryGoods.getValue() );
                if ( null != prod ) {
                    vs.set( "seq", seq + 1, seq );
                    vs.set( "goods", prod.getLong( "id" ), seq );
                    vs.set( "class", (DynamicObject) prod.get( "category" ) == null ? null
                            : ( (DynamicObject) prod.get( "category" ) ).getLong( "id" ), seq );
                    if ( null != prod.get( "unit" ) ) {
                        vs.set( "unit", (DynamicObject) prod.get( "unit" ) == null ? null
                                : ( (DynamicObject) prod.get( "unit" ) ).getLong( "id" ), seq );
                    }
                    vs.set( "price", prod.get( "price" ), seq );
                    vs.set( "taxprice", prod.get( "taxprice" ), seq );
                    vs.set( "shopprice", prod.get( "taxprice" ), seq );
                    vs.set("barcode", prod.get("barcode"),seq);
                }
            } else {
                setEntryForNull( vs, seq );
            }
            // The protocol entry link is set on every written row, as the string id taken from the
            // key.
            vs.set( "protocolentry", entryId_materialId[0], seq );
            if ( entry_bdMap.containsKey( entryId_materialId[0] ) ) {
                DynamicObject entryInfo = entry_bdMap.get( entryId_materialId[0] );
                setEntryDataByProtocol( vs, seq, entryInfo );
                if ( "B".equals( entryInfo.get( "entrypricetype" ) ) ) {
                    List<DynamicObject> ladPrices = ladPriceMap.get( entryId_materialId[0] );
                    List<Object> subRows = new ArrayList<>(1024);
                    if ( null != ladPrices  &&  ladPrices.size() > 0 ) {
                        for ( DynamicObject subRow : ladPrices ) {
                            Map<String,Object> subRowMap = DynamicObjectUtil.object2MapByQuery( subRow );
                            subRows.add( subRowMap );
                        }
                    }
                    seq_LadPricemap.put( seq, subRows );
                }
            }
            seq++;
        }
        
        
        model.beginInit();
        model.batchCreateNewEntryRow( "entryentity", vs );
        model.endInit();
        
        this.getView().updateView( "entryentity" );

        setLadderPriceFromProtocol( seq_LadPricemap );
    }

    
    /**
     * 
     * @Description 设置明细单据数据
     */
    private void setEntryData() {
        // The prodPoolIds param must be present, since its list is iterated directly, and each id
        // must be numeric.
        String prodPoolIdsJson = (String) this.getView().getFormShowParameter().getCustomParam( "prodPoolIds" );
        List< String > prodPoolIds = StringConversionUtil.conversion( prodPoolIdsJson );
        // 现设置好商品id
        List< Long > list = new ArrayList< Long >( prodPoolIds.size() ); // 商品id
        for ( String str : prodPoolIds ) {
            list.add( Long.parseLong( str ) );
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        QFilter qFilter = new QFilter( "id", "in", list );
        String selector = "id,auditorg,goods.id goods,goods.category category,unit,taxprice,price,protocol,protocolentry,priceeffectdate,priceinvaliddate,minorderqty,leadtime";
        DynamicObjectCollection prodpools = QueryServiceHelper.query( "ent_prodpool", selector, qFilter.toArray() );
        
        // At least one pool must match: the header protocol comes from the first pool record, and
        // the loop below leaves the org of the last record iterated.
        model.setValue( "protocolid", prodpools.get( 0 ).getLong( "protocol" ) );
        
        Set<Long> protocolEntryIds = new HashSet<>(1024);
        Map<Long,DynamicObject> proEntry_EntryDynMap = new HashMap<>(1024);
        
        for(DynamicObject row:prodpools){
            protocolEntryIds.add( row.getLong( "protocolentry" ) );
            model.setValue( "org", row.getLong( "auditorg" ) );
        }
        
        // Material and auxpty of the pools' protocol entries are read from ent_protocolentry_bd by
        // entryid in one query for all pools.
        if(protocolEntryIds.size() > 0){
            selector = "material,materialgroup,unit,auxpty,entryid";
            qFilter = new QFilter( "entryid", "in", protocolEntryIds );
            DynamicObjectCollection proEntrys = QueryServiceHelper.query( "ent_protocolentry_bd", selector,
                    qFilter.toArray() );
            
            for(DynamicObject row:proEntrys){
                proEntry_EntryDynMap.put( row.getLong( "entryid" ), row );
            }
        }
        
        TableValueSetter vs = new TableValueSetter();
        int seq = 0;
        
        
        for ( int i = 0; i < prodpools.size(); i++ ) {
            
            DynamicObject prodPool = prodpools.get( i );
            vs.set( "seq", seq + 1, seq );
            vs.set( "goods", prodPool.getLong( "goods" ), seq );
            vs.set( "class", prodPool.getLong( "category" ), seq );
            vs.set( "unit", prodPool.getLong( "unit" ), seq );
            vs.set( "price", prodPool.get( "price" ), seq );
            vs.set( "taxprice", prodPool.get( "taxprice" ), seq );
            vs.set( "shopprice", prodPool.get( "taxprice" ), seq );  // 商城价格
            
            // Dates, minimum quantity and lead time come from the pool record as stored.
            vs.set( "priceeffectdate", prodPool.get( "priceeffectdate" ), seq );
            vs.set( "priceinvaliddate", prodPool.get( "priceinvaliddate" ), seq );
            vs.set( "minorderqty", prodPool.get( "minorderqty" ), seq );
            vs.set( "leadtime", prodPool.get( "leadtime" ), seq );
            
            // Protocol entry, material and auxpty are set only when the pool's entry was found;
            // other rows keep them empty.
            if ( proEntry_EntryDynMap.containsKey( prodPool.getLong( "protocolentry" ) ) ) {
                DynamicObject row = proEntry_EntryDynMap.get( prodPool.getLong( "protocolentry" ) );
                
                vs.set( "protocolentry", prodPool.getLong( "protocolentry" ), seq );
                vs.set( "material", row.getLong( "material" ), seq );
                
                if(null != row.get( "auxpty" )) {
                    vs.set( "auxpty", row.get( "auxpty" ), seq );
                    if(row.get( "auxpty" ) instanceof DynamicObject) {
                        vs.set( "auxpty_id", row.getDynamicObject( "auxpty" ).getLong( "id" ), seq );
                    }else {
                        vs.set( "auxpty_id", row.get( "auxpty" ), seq );
                    }
                }
                
            }
            seq++;
        }
        
        // Batch creation without its own beginInit/endInit; afterCreateNewData calls this inside
        // its init block.
        model.batchCreateNewEntryRow( "entryentity", vs );
    }

    /**
     * 
     * @Description 根据物料设置商品id
     *
     * @param materiaId_goodMap
     * @param list
     * @param entry_goodMap
     * @param entry_bdMap
     * @return List<Long>
     */
    private List< Long > setGoodIds( Map< Long, Long > materiaId_goodMap, List< Long > list, Map< String, Long > entry_goodMap, Map< String, DynamicObject > entry_bdMap,
                                     String protocolId ) {

        /** 物料品牌、供应商品牌的商品 **/
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The supplier comes from the custom param (a Long) or from the header; with neither, 0 is
        // used and goods of supplier 0 are searched.
        Long supplierPrt = 0L;
        if ( null != showParameter.getCustomParam( "supplier" ) ) {
            supplierPrt =  (Long) showParameter.getCustomParam( "supplier" );
        } else if ( null != this.getModel().getValue( "supplier" ) ){
            DynamicObject sup = (DynamicObject) this.getModel().getValue( "supplier" );
            supplierPrt =  sup.getLong( "id" );
        }
        // 查询供应商对应的商品
        Set<Long> goodsIdSet = new HashSet<>(1024);
        // Only goods of this supplier may be mapped to materials; the set is checked for every
        // mapping below.
        QFilter qFilter = new QFilter( "supplier", "=", supplierPrt );
        DynamicObjectCollection ent_prodmanages = QueryServiceHelper.query( "ent_prodmanage", "id", qFilter.toArray() );
        for(DynamicObject info : ent_prodmanages){
            goodsIdSet.add( info.getLong( "id" ) );
        }
        
        // 当前协议下的商品，不用获取
        QFilter filter = new QFilter( "protocol", "in", Long.valueOf( protocolId ) );
        // Goods already in this protocol's pools with mallstatus SOLD or UNSOLD are excluded from
        // the mapping, so they are not requested again.
        filter.and( "mallstatus","in",Arrays.asList( MallStatusEnum.SOLD.getVal(),MallStatusEnum.UNSOLD.getVal() ) );
        DynamicObjectCollection prodPools = QueryServiceHelper.query( "ent_prodpool", "id,goods", filter.toArray() );
        List<Long> goodsIdList = new ArrayList<>( prodPools.size() );
        prodPools.forEach( prodPool->{ goodsIdList.add( prodPool.getLong( "goods" ) ); });
        /*** 物料品牌、供应商品牌的商品,保存的最新品牌为商品 ***/
        Map< Long, Date> materiaId_dateMap = new HashMap<>( 1024 );
        // Mappings of the given materials to goods outside that pool list; at this point list
        // still holds material ids.
        qFilter = new QFilter( "material", "in", list );
        qFilter.and( new QFilter( "goods", "not in", goodsIdList ) );
        String selectors = "goods,material,modifytime";
        DynamicObjectCollection pmmProdmatmappings = QueryServiceHelper.query( "pmm_prodmatmapping", selectors,
                                                                               qFilter.toArray() );
        for ( DynamicObject info : pmmProdmatmappings ) {
            Long materialId = info.getLong( "material" );
            Long goodId = info.getLong( "goods" );
            Date upDate = info.getDate( "modifytime" );
            
            // 跳过物资账号没有的商品
            if( !goodsIdSet.contains( goodId ) ){
                continue;
            }
            
            // Mappings with material 0 or goods 0 are ignored.
            if ( 0L == materialId.longValue() || 0L == goodId.longValue() ) {
                continue;
            }
            // When several goods map to one material, the mapping with the later modifytime wins.
            // Example: goods 7 modified on day 1 and goods 9 on day 3 for material 100 leave 100 →
            // 9; equal times keep the first one seen.
            if ( null != materiaId_dateMap.get( materialId ) ) {
                Date beforeupDat = materiaId_dateMap.get( materialId );
                if ( upDate.after( beforeupDat ) ) {
                    materiaId_goodMap.put( materialId, goodId );
                    materiaId_dateMap.put( materialId, upDate );
                }
            } else {
                materiaId_goodMap.put( materialId, goodId );
                materiaId_dateMap.put( materialId, upDate );
            }
        }

        // entryMap maps protocol entry id → material id. A custom param "entrymapping" (a JSON
        // map) is used as it is; otherwise the map is built from the ent_protocol record.
        Map< String, String > entryMap = null;
        String entryMapStr = (String) this.getView().getFormShowParameter().getCustomParam( "entrymapping" ); // 协议产品明细id_物料id

        if ( null == this.getView().getFormShowParameter().getCustomParam( "entrymapping" ) ) {
            qFilter = new QFilter( "id", "=", Long.parseLong( protocolId ) );
            String selector = "entryentity.material,entryentity.materialname,partyb,entryentity.id,entryentity.purplanid";
            DynamicObjectCollection ent_protocolCol = QueryServiceHelper.query( "ent_protocol", selector, qFilter.toArray() );
            entryMap = new HashMap<>( );

            if ( ent_protocolCol.size() > 0 ) {
                // 通过物料id和物料名称，找出对应 的协议明细id
                if ( 0L != ent_protocolCol.get( 0 ).getLong( "entryentity.purplanid" ) ) { //有需求计划
                    // The purplanid of the first result row decides the branch for all rows.
                    // Nonzero: entries are deduplicated by material + material name + plan,
                    // keeping the first entry of each key. Zero: every entry is mapped.
                    Set<String> materialIdSet = new HashSet<String>(1024);
                    for ( DynamicObject protocol : ent_protocolCol ) {
                        Long purplanid = protocol.getLong( "entryentity.purplanid" );
                        materialIdSet.add( protocol.getString( "entryentity.material" ) + protocol.getString( "entryentity.materialname" ) + purplanid );
                    }
                    // 同一物料、物料名称、需求计划只取第一条明细
                    for ( DynamicObject protocol : ent_protocolCol ) {
                        String materialId = protocol.getString( "entryentity.material" );
                        String materialName = protocol.getString( "entryentity.materialname" );
                        String purplanid = protocol.getString( "entryentity.purplanid" );

                        String key = materialId + materialName + purplanid;
                        // Set.remove returns true only the first time a key is met, so later
                        // entries with the same key are skipped.
                        if ( materialIdSet.remove( key ) ) {
                            entryMap.put( protocol.getString( "entryentity.id" ), materialId );
                        }
                    }
            }else {                
                for ( DynamicObject protocol : ent_protocolCol ) {
                    entryMap.put( protocol.getString( "entryentity.id" ),protocol.getString( "entryentity.material" ));
                }
            }                
            }
        } else {
            entryMap = (Map< String, String >) SerializationUtils.fromJsonString( entryMapStr, Map.class );
        }

        Set< Long > goodIDs = new HashSet< Long >( 1024 );
        Map.Entry< Long, Long > materialMap = null;

        for ( Iterator< Map.Entry< Long, Long > > iter = materiaId_goodMap.entrySet().iterator(); iter.hasNext(); ) {
            materialMap = iter.next();
            goodIDs.add( materialMap.getValue() );
        }
        // The caller's list is emptied and refilled with the distinct mapped goods ids; callers
        // pass it on to setEntryProtocolData as goods ids.
        list.clear();
        list.addAll( goodIDs );

        // 根据映射给entry_goodMap赋值
        Set< Long > entryIdSet = new HashSet< Long >( 1024 );
        StringBuilder stringBuilder = new StringBuilder();
        for ( Iterator< Map.Entry< String, String > > iter = entryMap.entrySet().iterator(); iter.hasNext(); ) {
         
            Map.Entry< String, String > map = iter.next();
            String proEntryId = map.getKey();
            String proMaterialId = map.getValue();
            // Material ids must be numeric, and a material without mapped goods gives null.
            // Example: entry 501 with material 100 mapped to goods 9 yields key "501_9" → 9;
            // without a mapping, "501_null" → null.
            Long goodId = materiaId_goodMap.get( Long.parseLong( proMaterialId ) );
            stringBuilder.setLength( 0 );
            stringBuilder.append( proEntryId ).append( '_' ).append( goodId );
            entry_goodMap.put( stringBuilder.toString(), goodId );
            // Entry ids must be numeric too; they select the ent_protocolentry_bd records below.
            entryIdSet.add( Long.parseLong( proEntryId ) );
        }


        // 设置协议对应的bd信息
        String entProtocolentrySel = DynamicObjectUtil.getSelectfields( "ent_protocolentry_bd", false );
        qFilter = new QFilter( "entryid", "in", entryIdSet );
        // Loads all fields of ent_protocolentry_bd for these entries; setEntryDataByProtocol reads
        // material, auxpty, dates, price type, minimum quantity and lead time from them.
        DynamicObject[] pmmProtocolsBd = BusinessDataServiceHelper.load( "ent_protocolentry_bd", entProtocolentrySel, qFilter.toArray() );
        for(DynamicObject dyn : pmmProtocolsBd){
            // Keyed by the record's protocol entry id ("entryid") as a string. setEntryProtocolData
            // looks rows up by the part of each entry_goodMap key before the underscore.
            entry_bdMap.put( dyn.getString( "entryid" ), dyn );
        }

        // Returns the same list object that was passed in.
        return list;
    }
    
    @Override
    public void afterCopyData( EventObject e ) {
        // For a bill opened by copy after a resubmit, rows are trimmed the same way as in
        // afterCreateNewData; the flag is read from the parent page or this page and removed from
        // both.
        super.afterCopyData( e );
        // 复制+来源为重提时，只显示审核不通过的记录
        if(null != getView().getParentView() && ((Boolean.parseBoolean( AppCache.get( getView().getParentView().getPageId() ).get( "resubmit", String.class ) )
                || Boolean.parseBoolean( AppCache.get( getView().getPageId() ).get( "resubmit", String.class ) )) )){
            AppCache.get( getView().getParentView().getPageId() ).remove( "resubmit" );
            AppCache.get( getView().getPageId() ).remove( "resubmit" );
            DynamicObjectCollection entrys = this.getModel().getDataEntity( true ).getDynamicObjectCollection( "entryentity" );
            List<Integer> indexs = new ArrayList<>( entrys.size() );
            for(DynamicObject row : entrys){
                String entryresult = row.getString( "entryresult" );
                if("1".equals( entryresult )){
                    indexs.add( row.getInt( "seq" ) - 1 );
                }
            }
            if(indexs.size() > 0){
                int[] removeIndexs = new int[indexs.size()];
                for ( int i = 0 ; i < indexs.size() ; i++ ) {
                    removeIndexs[i] = indexs.get( i );
                }
                // 记录操作
                this.getPageCache().put( "option", "resubmit" );
                this.getModel().deleteEntryRows( "entryentity", removeIndexs );                
            }
            getModel().setDataChanged( false );
        }
        // Deviation is recomputed for the remaining rows, whether or not the copy came from a
        // resubmit.
        setPricelimit();
    }

    @Override
    public void afterLoadData( EventObject e ) {
        super.afterLoadData( e );
        // For every row with goods, the goods are re-read from ent_prodmanage, one query per row,
        // and unit and category are overwritten; prices are filled only when the stored taxprice
        // is exactly zero.
        IDataModel model = this.getModel();
        DynamicObjectCollection entries = model.getEntryEntity( "entryentity" );

        for ( int i = 0; i < entries.size(); i++ ) {
            if ( entries.get( i ).getDynamicObject( "goods" ) != null ) {
                String prodid = entries.get( i ).getDynamicObject( "goods" ).getPkValue().toString();
                QFilter idFilter = new QFilter( "id", "=", Long.parseLong( prodid ) );
                QFilter[] filters = { idFilter };
                String selectFields = "id,number,name,category,unit,model,price,taxrate,taxprice,mallstatus,supplier,description,status";
                DynamicObject prod = QueryServiceHelper.queryOne( "ent_prodmanage", selectFields, filters );
                model.setValue( "unit", prod.get( "unit" ), i );
                model.setValue( "class", prod.get( "category" ), i );
                if ( entries.get( i ).getBigDecimal( "taxprice" ).compareTo( BigDecimal.ZERO ) == 0 ) {
                    model.setValue( "taxprice", prod.get( "taxprice" ), i );
                    model.setValue( "price", prod.get( "price" ), i );
                }
            }
        }

        setPricelimit();
        // The refreshed values and deviations do not count as user edits.
        getModel().setDataChanged( false );
    }

    @Override
    public void afterDoOperation( AfterDoOperationEventArgs args ) {
        super.afterDoOperation( args );
        String key = ( (AbstractOperate) args.getSource() ).getOperateKey();
        // After a successful submit the view reloads, then setShopprice copies taxprice into
        // shopprice and sets mallstatus "A" on the pbd_goods records of the rows.
        if ( "submit".equals( key ) && args.getOperationResult().isSuccess() ) {
            this.getView().invokeOperation( "refresh" );
            setShopprice(); // 设置商城价格
        }
        if ( "unaudit".equals( key ) ) {
            this.getView().invokeOperation( "refresh" );
        }
        // Same button rule as afterBindData, applied again after save and submit.
        if ( "save".equals( key ) || "submit".equals( key ) ) {
            if ( null != this.getModel().getValue( "protocolid" ) && !this.getModel().getValue( "biztype" ).equals( BIZTYPE_DOWNLOAD ) ) {
                this.getView().setVisible( Boolean.TRUE, new String[] { "bar_export", "bar_import", "bar_refresh", "quickcreategoods" } );
            } else {
                this.getView().setVisible( Boolean.FALSE, new String[] { "bar_export", "bar_import", "bar_refresh", "quickcreategoods" } );
            }
        }
        // 复制+重提
        if ( "resubmit".equals( key ) && args.getOperationResult().isSuccess() ) {
            // The flag is stored under this page id before copy runs; afterCopyData and
            // afterCreateNewData look for it under their own and their parent page ids and remove
            // it once used.
            AppCache.get( this.getView().getPageId() ).put( "resubmit", "true" );
            this.getView().invokeOperation( "copy" );
        }
    }

    @Override
    public void propertyChanged( PropertyChangedArgs e ) {
        // 映射属性值改变插件
        super.propertyChanged( e );
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Only the first entry of the change set is read, so a change applied to several rows at
        // once is handled for its first row only.
        String property = e.getProperty().getName();
        DynamicObject supplier = null;
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object oldValue = e.getChangeSet()[0].getOldValue();

        switch ( property ) {
            case "supplier":
                // The null supplier argument is replaced by the header value inside
                // doSupplierChange.
                doSupplierChange( supplier, model );
                break;
            case "org":
                doOrgChange( oldValue );
                break;
            case "goods":
                // Three steps in this order: prices, pool link and tiers; then price dates; then
                // the deviation, which needs the new taxprice.
                doProdChange( model, property, rowIndex, oldValue );
                doProdChangeAndEffectDeal( model, property, rowIndex );
                doPriceLimitChange( e ); // 商城价格
                break;
            case "taxprice":
                // Recomputes net and shop price, then the deviation against the pool baseline.
                doTaxrateChange( model, property, e, view );
                doPriceLimitChange( e ); // 商城价格
                break;
            case "protocolid":
                // May ask for confirmation first; the change is then finished in confirmCallBack
                // under "protocolid".
                doProtocaolIDChange( oldValue );
                break;
            case "priceeffectdate":
                doPriceEffectDateChange( e );
                break;
            case "priceinvaliddate":
                doPriceInvalidDateChange( e );
                break;
            case "pricetype":
                // 价格类型
                doPriceTypeChange( e );
                break;
            case "minorderqty":
                // 最小起订量
                doMinorderqtyChange( e );
                break;
            default:
                break;
        }
    }


    /**
     * 限价值改变
     *
     * @param args args
     */
    private void doPriceLimitChange(PropertyChangedArgs args) {
        // Only the changed row is recomputed, and only when it has goods.
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        Set<Long> goodsIds = new HashSet<>(16);
        EntryGrid entryGrid;
        DynamicObject goods;
        if (null != getModel().getValue("goods", rowIndex)) {
            goods = (DynamicObject) getModel().getValue("goods", rowIndex);
            // 若商品在产品库中状态为暂存意味新增，没有保存产品，并未在产品库中生成数据，不需要取用
            String mallstatus = goods.getString("mallstatus");
            if (!MallStatusEnum.TEMPSTATUS.getVal()
                    .equals(mallstatus)) {
                // TEMPSTATUS goods leave the set empty, so getProPoolMap skips its queries and
                // setPricelimitValue uses the goods' own taxprice.
                goodsIds.add(goods.getLong("id"));
            }
            Map<String, DynamicObject> prodPoolMap = getProPoolMap(goodsIds);

            // An empty taxprice counts as 0, so against a baseline of 100 the row shows
            // "-100.00%".
            BigDecimal reqTaxPrice = BigDecimal.ZERO;
            if (null != getModel().getValue("taxprice", rowIndex)) {
                reqTaxPrice = (BigDecimal) getModel().getValue("taxprice", rowIndex);
            }

            entryGrid = getView().getControl("entryentity");
            ArrayList<CellStyle> cellStyles = new ArrayList<>();
            setPricelimitValue(goods, rowIndex, reqTaxPrice, prodPoolMap, cellStyles);
            if (cellStyles.size() > 0) {
                entryGrid.setCellStyle(cellStyles);
            }
        }
    }

    /**
     * 起订量值改变
     *
     * @param args args
     */
    private void doMinorderqtyChange(PropertyChangedArgs args) {
        Object newValue = args.getChangeSet()[0].getNewValue();
        Object oldValue = args.getChangeSet()[0].getOldValue();
        BigDecimal newMinOrderQty = CommonUtil.getBigDecimalPro(newValue);
        // Values are compared with compareTo, so 5 and 5.00 count as equal and the handler stops.
        if (newMinOrderQty.compareTo(CommonUtil.getBigDecimalPro(oldValue)) == 0) {
            return;
        }
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        IDataModel model = this.getModel();
        // The stored quantity is floored to a whole number: 5.7 becomes 5.
        model.setValue("minorderqty", newMinOrderQty.setScale(0, RoundingMode.FLOOR), rowIndex);
        DynamicObjectCollection entryCol = model.getDataEntity(true).getDynamicObjectCollection("entryentity");
        DynamicObject row = entryCol.get(rowIndex);
        DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
        // Tiers are adjusted only when the row has at least two; otherwise only the floored
        // quantity is kept.
        if (subentryentity.size() > 1) {
            DynamicObject subrow = subentryentity.get(0);
            // A zero quantity makes the first tier start at 0.
            if (newMinOrderQty.compareTo(BigDecimal.ZERO) == 0) {
                model.setValue("qtyfrom", BigDecimal.ZERO, 0, rowIndex);
            } else {
                BigDecimal minqty = new BigDecimal(String.valueOf(newValue));
                BigDecimal qtyto = subrow.getBigDecimal("qtyto");
                if (minqty.compareTo(BigDecimal.ZERO) == 0) {
                    model.setValue("qtyfrom", BigDecimal.ZERO, 0, rowIndex);
                    return;
                }
                // Example with first tier 1-10: a new minimum of 4 makes it 4-10; a minimum of 10
                // or more no longer fits the first tier, so the tiers are cleared at once or after
                // confirmation.
                if (minqty.compareTo(qtyto) < 0) {
                    model.setValue("qtyfrom", minqty, 0, rowIndex);
                } else {
                    // With the row's pricetype "A" the tiers of this row are dropped at once.
                    // Otherwise the user is asked first.
                    if ("A".equals(model.getValue("pricetype", rowIndex))) {
                        IEntryOperate entryOperate = this.getModel();
                        entryOperate.setEntryCurrentRowIndex("entryentity", rowIndex);
                        entryOperate.deleteEntryData("subentryentity");
                    } else {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                                "minorderqty", this);
                        String confirmTip =
                                ResManager.loadKDString("已存在阶梯价，修改起订量后清空阶梯价，需重设。", "EntSupRequestEdit_15",
                                        "scm-ent-formplugin", new Object[0]);
                        // The old quantity and row index are cached for confirmCallBack under
                        // "minorderqty".
                        this.getPageCache().put("minorderqty", String.valueOf(oldValue));
                        this.getPageCache().put("rowIndex", String.valueOf(rowIndex));
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                confirmCallBacks);
                    }
                }
            }
        }
    }

    /**
     * 价格类型变更
     *
     * @param args
     */
    private void doPriceTypeChange(PropertyChangedArgs args) {
        Object newValue = args.getChangeSet()[0].getNewValue();
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        // Type "A" disables the ladder price cell of that row; any other type enables it and takes
        // a tier price as the tax price.
        if ("A".equals(newValue)) {
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"ladderprice"});
        } else {
            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"ladderprice"});
            setTaxpriceByLadprice(rowIndex);
        }
    }

    private void setTaxpriceByLadprice(int rowIndex) {
        DynamicObjectCollection entryCol = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        DynamicObject row = entryCol.get(rowIndex);
        DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
        // Needs at least two tiers. The first tier in stored order, not the one with the lowest
        // qtyfrom, gives the tax price.
        if (subentryentity.size() > 1) {
            List<LadderPriceInfo> ladderPriceInfos = new ArrayList<>(1024);
            for (DynamicObject subRow : subentryentity) {
                LadderPriceInfo info = new LadderPriceInfo(subRow.getBigDecimal("qtyfrom"),
                        subRow.getBigDecimal("qtyto"),
                        subRow.getBigDecimal("ladprice"),
                        0L);
                ladderPriceInfos.add(info);
            }
            if (ladderPriceInfos.size() > 0) {
                this.getModel().setValue("taxprice", ladderPriceInfos.get(0).getLadprice(), rowIndex);
            }
        }
    }

    private void doSupplierChange(DynamicObject supplier, IDataModel model) {
        // 根据供应商带出商务伙伴，并重设过滤条件
        supplier = this.getModel().getDataEntity().getDynamicObject("supplier");
        // A cleared supplier changes nothing: bizpartner and the cached category filters keep
        // their values.
        if (supplier == null) {
            return;
        }
        DynamicObject bizpartner = supplier.getDynamicObject("bizpartner");
        model.setValue("bizpartner", bizpartner);
        // The cached category filters are rebuilt for the new supplier with the current org.
        setQFilter(supplier, this.getModel().getDataEntity().getDynamicObject("org"));
    }

    /**
     * 审批单位变化
     *
     * @param oldValue oldValue
     */
    private void doOrgChange(Object oldValue) {
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // A protocol asks first even when the entry has no rows.
        boolean isTip = null == this.getModel().getValue("protocolid");
        for (DynamicObject row : entrys) {
            if (this.getModel().getValue("protocolid") != null) {
                isTip = false;
                break;
            }
            if (row.getDynamicObject("goods") != null) {
                isTip = false;
                break;
            }
        }
        // Confirmation is needed when a protocol is set or any row has goods; the old org id is
        // cached so a No answer in confirmCallBack can restore it.
        if (!isTip) {
            if (oldValue != null) {
                String orgId = ((DynamicObject) oldValue).getString("id");
                this.getPageCache().put("doOrgChangeOldValue", orgId);
            }
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("orgChangeConfirm", this);
            String confirmTip = ResManager.loadKDString("审批单位切换将清空商城协议和分录，是否继续？", "EntProdRequestEdit_14",
                    "scm-ent-formplugin", new Object[0]);
            this.getView()
                    .showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        } else {
            // With no protocol and no goods on any row the change is applied directly.
            doOrgChangeConfirm();
        }
    }

    private void doOrgChangeConfirm() {
        // Category filters are rebuilt for the new org first.
        setQFilter(this.getModel().getDataEntity().getDynamicObject("supplier"),
                this.getModel()
                        .getDataEntity().getDynamicObject("org"));
        // Clearing the protocol inside init does not run doProtocaolIDChange, so no second
        // confirmation appears.
        this.getModel().beginInit();
        this.getModel().setValue("protocolid", null);
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        List<Object> goodsIds = new ArrayList<>(entryEntity.size());
        for (DynamicObject entry : entryEntity) {
            DynamicObject goods = entry.getDynamicObject("goods");
            // Goods with status "A" on the rows are deleted while the rows still reference them;
            // other goods stay.
            if (goods != null && "A".equals(goods.getString("status"))) {
                goodsIds.add(goods.getLong("id"));
            }
        }
        deleteSaveGoods(goodsIds);
        this.getModel().deleteEntryData("entryentity");
        this.getModel().endInit();
        this.getView().updateView();
    }

    /**
     * 商品变化时的处理
     */
    private void doProdChange(IDataModel model, String property, int rowIndex, Object oldValue) {
        // 变更后对象
        DynamicObject newObject = (DynamicObject) model.getValue(property, rowIndex);
        String biztype = (String) this.getModel().getValue("biztype");
        // A cleared goods field resets the row's price, deviation and barcode fields. Dates,
        // minimum quantity and lead time are cleared only without a protocol entry, so protocol
        // rows keep the protocol's values; download bills also lose the protocol link, material
        // and auxpty.
        if (newObject == null) {
            model.setValue("price", null, rowIndex);
            model.setValue("taxprice", null, rowIndex);
            model.setValue("shopprice", null, rowIndex);
            model.setValue("class", null, rowIndex);
            model.setValue("unit", null, rowIndex);
            model.setValue("beforesetprice", null, rowIndex);
            model.setValue("pricelimit", null, rowIndex);
            model.setValue("protocolpricelimit", null, rowIndex);
            if (null == model.getValue("protocolentry", rowIndex)) {
                model.setValue("priceeffectdate", null, rowIndex);
                model.setValue("priceinvaliddate", null, rowIndex);
                model.setValue("minorderqty", null, rowIndex);
                model.setValue("leadtime", null, rowIndex);
            }
            model.setValue("barcode", null, rowIndex);
            if (BIZTYPE_DOWNLOAD.equals(biztype)) {
                model.setValue("protocolentry", null, rowIndex);
                model.setValue("material", null, rowIndex);
                model.setValue("auxpty", null, rowIndex);
            }
            // The removed goods is deleted through deleteSaveGoods when its status is "A"; the
            // row's tiers are cleared as well.
            if (null != oldValue) {
                List<Object> goodIds = new ArrayList<>(1024);
                DynamicObject good = (DynamicObject) oldValue;
                if ("A".equals(good.getString("status"))) {
                    goodIds.add(good.getLong("id"));
                }
                if (goodIds.size() > 0) {
                    deleteSaveGoods(goodIds);
                }
            }
            IEntryOperate entryOperate = this.getModel();
            entryOperate.setEntryCurrentRowIndex("entryentity", rowIndex);
            entryOperate.deleteEntryData("subentryentity");
            return;
        }
        // 没有分录时不带出其余信息
        DynamicObjectCollection oldRows = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // With no rows at all no further data is filled.
        if (oldRows == null || oldRows.size() == 0) {
            return;
        }
        DynamicObject prod = (DynamicObject) model.getValue(property, rowIndex);
        setProdPriceData(model, rowIndex, prod, oldValue);
        DynamicObject cate = (DynamicObject) prod.get("category");
        if (null != cate) {
            model.setValue("class", cate, rowIndex);
        }
        String barcode = prod.getString("barcode");
        model.setValue("barcode", barcode, rowIndex);
        Long goodsId = newObject.getLong("id");
        Object protocolid = this.getModel().getValue("protocolid");
        // Pool tiers are looked up by goods and the header protocol; for a differentarea protocol
        // the row's protocol entry narrows the search.
        QFilter qFilter = new QFilter("goods" + ".id", "=", goodsId);
        if (null != protocolid) {
            DynamicObject protocolInfo = (DynamicObject) protocolid;
            qFilter.and(new QFilter("protocol" + ".id", "=", protocolInfo.getLong("id")));
            if (protocolInfo.getBoolean("differentarea")) {
                Object protocolentry = this.getModel().getValue("protocolentry", rowIndex);
                if (null != protocolentry) {
                    DynamicObject protocolentryDyn = (DynamicObject) protocolentry;
                    qFilter.and(new QFilter("protocolentry" + ".id", "=", protocolentryDyn.getLong("id")));
                }
            }
        }
        DynamicObjectCollection pmm_prodpool = QueryServiceHelper.query("pmm_prodpool",
                "priceentry.qtyto,priceentry.qtyfrom,priceentry.ladprice", qFilter.toArray());
        IDataModel dataModel = this.getModel();
        // The selector flattens priceentry, so more than one result means several tiers or several
        // pools: the tiers are rebuilt and the type set to "B". Exactly one result sets "A"
        // without touching sub rows; no result changes neither.
        if (pmm_prodpool.size() > 1) {
            IEntryOperate entryOperate = this.getModel();
            entryOperate.setEntryCurrentRowIndex("entryentity", rowIndex);
            entryOperate.deleteEntryData("subentryentity");
            for (DynamicObject pool : pmm_prodpool) {
                int subRow = entryOperate.createNewEntryRow("subentryentity");
                BigDecimal qtyto = pool.getBigDecimal("priceentry.qtyto");
                BigDecimal qtyfrom = pool.getBigDecimal("priceentry.qtyfrom");
                BigDecimal ladprice = pool.getBigDecimal("priceentry.ladprice");
                dataModel.setValue("qtyto", qtyto, subRow, rowIndex);
                dataModel.setValue("qtyfrom", qtyfrom, subRow, rowIndex);
                dataModel.setValue("ladprice", ladprice, subRow, rowIndex);
            }
            dataModel.setValue("pricetype", "B", rowIndex);
        } else if (pmm_prodpool.size() > 0) {
            dataModel.setValue("pricetype", "A", rowIndex);
        }
    }

    private void setProdPriceData(IDataModel model, int rowIndex, DynamicObject prod, Object oldValue) {
        // 只取产品库中已上架或已下架的数据
        long prodId = prod.getLong("id");
        // Only pools with mallstatus SOLD or UNSOLD are considered.
        QFilter qFilter = new QFilter("goods", "=", prodId);
        QFilter mallstatusQFilter = new QFilter("mallstatus", "=", MallStatusEnum.SOLD.getVal());
        mallstatusQFilter.or(new QFilter("mallstatus", "=", MallStatusEnum.UNSOLD.getVal()));
        qFilter.and(mallstatusQFilter);
        Object protocol = getModel().getValue("protocolid");
        // With a protocol, the pool must belong to it, and to the row's protocol entry when one is
        // set.
        if (protocol != null) {
            DynamicObject protocolDyn = (DynamicObject) protocol;
            qFilter.and(new QFilter("protocol_id", "=", protocolDyn.getLong("id")));
            Object protocolentry = getModel().getValue("protocolentry", rowIndex);
            long protocolEntryId = 0;
            if (null != protocolentry) {
                DynamicObject protocolentryDyn = (DynamicObject) protocolentry;
                protocolEntryId = protocolentryDyn.getLong("id");
                qFilter.and(new QFilter("protocolentry.id", "=", protocolEntryId));
            }
            // Entries already used by other rows carrying the same goods are excluded, so the same
            // goods on another row picks up a different entry's pool.
            Set<Long> protocolEntryIds = new HashSet<>(1024);
            DynamicObject dataEntity = getModel().getDataEntity(true);
            DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entryCol) {
                if (null != row.get("protocolentry") && null != row.get("goods")) {
                    DynamicObject protocolentryDyn = row.getDynamicObject("protocolentry");
                    // 和当前的协议单分录id相等且和当前商品也一致，或商品不同，直接跳过
                    if ((protocolEntryId == protocolentryDyn.getLong("id")
                            && prodId == row.getDynamicObject("goods").getLong("id"))
                            || prodId != row.getDynamicObject("goods").getLong("id")) {
                        continue;
                    }
                    protocolEntryIds.add(protocolentryDyn.getLong("id"));
                }
            }
            if (protocolEntryIds.size() > 0) {
                qFilter.and(new QFilter("protocolentry.id", "not in", protocolEntryIds));
            }
        }
        DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool",
                "id,goods,unit,taxprice,price,minorderqty,leadtime,priceeffectdate,priceinvaliddate,protocolentry"
                        + ".id protocolentry,protocolentry.material material,protocolentry.auxpty auxpty"
                , qFilter.toArray());
        String biztype = (String) this.getModel().getValue("biztype");
        // Every matching pool overwrites the row in turn, so with several matches the last one
        // wins. Download bills also take protocol entry, material and auxpty from the pool.
        for (DynamicObject prodPool : prodPools) {
            model.setValue("price", prodPool.getBigDecimal("price"), rowIndex);
            model.setValue("taxprice", prodPool.getBigDecimal("taxprice"), rowIndex);
            model.setValue("shopprice", prodPool.getBigDecimal("taxprice"), rowIndex);
            model.setValue("unit", prodPool.getLong("unit"), rowIndex);
            model.setValue("priceeffectdate", prodPool.getDate("priceeffectdate"), rowIndex);
            model.setValue("priceinvaliddate", prodPool.getDate("priceinvaliddate"), rowIndex);
            model.setValue("minorderqty", prodPool.get("minorderqty"), rowIndex);
            model.setValue("leadtime", prodPool.get("leadtime"), rowIndex);
            if (BIZTYPE_DOWNLOAD.equals(biztype)) {
                model.setValue("protocolentry", prodPool.getLong("protocolentry"), rowIndex);
                model.setValue("material", prodPool.getLong("material"), rowIndex);
                model.setValue("auxpty", prodPool.getLong("auxpty"), rowIndex);
            }
        }
        // A download bill without a matching pool loses its protocol link, material and auxpty.
        if (BIZTYPE_DOWNLOAD.equals(biztype) && prodPools.size() == 0) {
            model.setValue("protocolentry", null, rowIndex);
            model.setValue("material", null, rowIndex);
            model.setValue("auxpty", null, rowIndex);
        }
        BigDecimal taxpriceB = new BigDecimal(model.getValue("taxprice", rowIndex) + "");
        BigDecimal price = prod.getBigDecimal("price");
        DynamicObject unit = prod.getDynamicObject("unit");
        // For goods with status "A" and a positive taxprice, that price, the recomputed net and
        // shop price and the goods' unit replace the pool values.
        if ("A".equals(prod.getString("status"))) {
            taxpriceB = prod.getBigDecimal("taxprice");
            if (taxpriceB.compareTo(BigDecimal.ZERO) > 0) {
                this.getModel().setValue("taxprice", taxpriceB, rowIndex);
                calTaxprice(model, rowIndex, "taxprice");
                model.setValue("unit", unit, rowIndex);
            }
        }
        // After that, any non-null price, taxprice, shopprice or unit on the goods record
        // overrides what the pool supplied.
        if (null != price) {
            model.setValue("price", price, rowIndex);
        }
        BigDecimal taxPrice = prod.getBigDecimal("taxprice");
        if (null != taxPrice) {
            model.setValue("taxprice", taxPrice, rowIndex);
        }
        BigDecimal shopPrice = prod.getBigDecimal("shopprice");
        if (null != shopPrice) {
            model.setValue("shopprice", shopPrice, rowIndex);
        }
        if (null != unit) {
            model.setValue("unit", unit, rowIndex);
        }
        Object pricetype = this.getModel().getValue("pricetype", rowIndex);
        // Tiers are dropped when goods were replaced or the row is priced as "A". The sub-entry
        // delete acts on the current parent row, so the row is made current first.
        if (null != oldValue || "A".equals(pricetype)) {
            this.getModel().setEntryCurrentRowIndex("entryentity", rowIndex);
            this.getModel().deleteEntryData("subentryentity");
        }
    }

    private void doProdChangeAndEffectDeal(IDataModel model, String property, int rowIndex) {
        // Dates follow the goods: cleared when goods are removed from a row without a protocol
        // entry, otherwise filled by prodChangePriceEffectValueSet.
        DynamicObject prod = (DynamicObject) model.getValue(property, rowIndex);
        if (prod == null) {
            if (null == model.getValue("protocolentry", rowIndex)) {
                // 非协议品价格有效期、失效期为空
                model.setValue("priceeffectdate", null, rowIndex);
                model.setValue("priceinvaliddate", null, rowIndex);
            }
            return;
        }
        prodChangePriceEffectValueSet(rowIndex, prod);
    }

    /**
     * 商品变更-价格生效落地
     *
     * @param rowIndex rowIndex
     * @param prod     prod
     */
    private void prodChangePriceEffectValueSet(int rowIndex, DynamicObject prod) {
        String biztype = (String) getModel().getValue("biztype");
        // Download bills keep the dates they have.
        if (BIZTYPE_DOWNLOAD.equals(biztype)) {
            return;
        }
        String protocolEffectDateStr = getPageCache().get("protocolEffectDate");
        // Empty dates take the cached protocol dates; dates already filled stay.
        if (StringUtils.isNotBlank(protocolEffectDateStr)
                && null == this.getModel().getValue("priceeffectdate", rowIndex)) {
            getModel().setValue("priceeffectdate",
                    DateUtil.string2date(protocolEffectDateStr, "yyyy-MM-dd"),
                    rowIndex);
        }
        String protocolInvalidDateStr = getPageCache().get("protocolInvalidDate");
        if (StringUtils.isNotBlank(protocolInvalidDateStr)
                && null == this.getModel().getValue("priceinvaliddate", rowIndex)) {
            getModel().setValue("priceinvaliddate",
                    DateUtil.string2date(protocolInvalidDateStr, "yyyy-MM-dd"),
                    rowIndex);
        }
        // setGoodsEffectDateToEntry then applies the pool date (pool invalid date plus one day) to
        // every row carrying this goods, not only the changed row.
        List<Long> goodsIds = new ArrayList<>(8);
        goodsIds.add(prod.getLong("id"));
        setGoodsEffectDateToEntry(goodsIds);
    }

    /**
     * 税率改变后事件
     *
     * @param model    model 模型
     * @param property property
     * @param args     args
     * @param view     视图
     */
    private void doTaxrateChange(IDataModel model, String property, PropertyChangedArgs args, IFormView view) {
        // The row comes from the first change; calTaxprice reads the new taxprice back from the
        // model.
        int taxRowIndex = args.getChangeSet()[0].getRowIndex();
        IEntryOperate entryOperate = this.getModel();
        DynamicObject entry = entryOperate.getEntryRowEntity("entryentity", taxRowIndex);
        DynamicObject entryprod = entry.getDynamicObject("goods");
        // With no goods on the row, taxprice is cleared through the model, so the view shows it.
        // No recalculation follows.
        if (null == entryprod) {
            model.setValue("taxprice", null, taxRowIndex);
            return;
        }
        calTaxprice(model, taxRowIndex, property);
    }

	/**
	 * 商城商品变更，编辑页面
	 */

	/**
	 * 由含税单价计算单价
	 */
	private void calTaxprice(IDataModel model, int rowIndex, String taxPriceField) {
		// No goods or no tax price leaves price and shopprice unchanged.
		DynamicObject entryprod = (DynamicObject) model.getValue("goods", rowIndex);
		if (null == entryprod) {
			return;
		}
		BigDecimal taxPrice = BigDecimal.ZERO;
		BigDecimal price = BigDecimal.ZERO;
		if (null != model.getValue(taxPriceField, rowIndex)) {
			taxPrice = (BigDecimal) model.getValue(taxPriceField, rowIndex);
		}else{
			return;
		}
		// Tax rate and tax type come from the goods record: taxtype 0 uses
		// calPriceIsPriceInTax(taxRate, taxPrice, 2), any other calPrice(taxPrice, taxRate, 2),
		// both at 2 decimals. shopprice always mirrors the tax price.
		BigDecimal taxRate = entryprod.getBigDecimal("taxrate");
		int taxtype = entryprod.getInt("taxtype");
		if (0 == taxtype) {// 含税
			price = CalculateUtils.calPriceIsPriceInTax(taxRate, taxPrice, 2);
		} else {
			price = CalculateUtils.calPrice(taxPrice, taxRate, 2);
		}
		model.setValue("price", price, rowIndex);
		model.setValue("shopprice", taxPrice, rowIndex);
	}

	/**
	 * 协议变更联动修改默认值
	 */

	private void doProtocaolIDChange(Object oldValue) {

		DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("entryentity");
		// Unlike doOrgChange, only rows with goods require confirmation; a bill with rows but no
		// goods switches at once.
		boolean isTip = true;
		for (DynamicObject row : entrys) {
			if (row.getDynamicObject("goods") != null) {
				isTip = false;
				break;
			}
		}
		if (!isTip) {
			if (oldValue != null) {
				String protocolId = ((DynamicObject) oldValue).getString("id");
				// The old protocol id is cached so a No answer restores it.
				this.getPageCache().put("doProtocolChangeOldValue", protocolId);
			}
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("protocolid", this);
			String confirmTip = ResManager.loadKDString("协议切换将清空分录，是否继续？", "EntSupRequestEdit_9", "scm-ent-formplugin", new Object[0]);
			this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
		} else {
			// Rows are rebuilt from the new protocol, the org filled if empty, required flags
			// updated and buttons reset; confirmCallBack runs the same steps after a Yes.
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
		// Import/export follow the same rule as afterBindData. doProtocaolIDChange and
		// confirmCallBack both call setBtnStatusByProtocolDiff after this, so for new and delete
		// entry the later call decides.
		DynamicObject protocolid = getModel().getDataEntity(true).getDynamicObject("protocolid");
		//判断协议ID是否为空，不为空还是显示平台商品的相关按钮
		if(null!=getModel().getValue("protocolid") && !getModel().getValue("biztype").equals(BIZTYPE_DOWNLOAD)){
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
		// Empty values and download bills are not checked.
		if (newValue != null && !biztype.equals(BIZTYPE_DOWNLOAD)) {
			if (StringUtils.isNotBlank(protocolEffectDateStr)) {
				Date protocolEffectDate = DateUtil.string2date(protocolEffectDateStr, "yyyy-MM-dd");
				// A date before the cached protocol effect date is rejected; for example protocol
				// effect day D and new value D-1. Without cached protocol dates this check is
				// skipped.
				if (null != newValue && protocolEffectDate.after((Date) newValue)) {
					this.getView()
							.showErrorNotification(ResManager.loadKDString("价格生效日期不能早于协议生效日期。",
									"EntProdRequestEdit_7", "scm-ent-formplugin", new Object[0]));
					// The old value is restored inside init so the restore does not run this check
					// again, and the grid is refreshed to show it.
					this.getModel().beginInit();
					this.getModel().setValue("priceeffectdate", oldValue, rowIndex);
					this.getModel().endInit();
					this.getView().updateView("entryentity");
					return;
				}
			}

			// Once the protocol check has passed, the effect date must not be after the row's
			// invalid date; an equal date is accepted.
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
		// Mirror of doPriceEffectDateChange: the invalid date must not be after the cached
		// protocol invalid date nor before the row's effect date; equal dates pass, and a rejected
		// value is rolled back inside init.
		String protocolInvalidDateStr = this.getPageCache().get("protocolInvalidDate");
		Object newValue = changeArgs.getChangeSet()[0].getNewValue();
		Object oldValue = changeArgs.getChangeSet()[0].getOldValue();
		int rowIndex = changeArgs.getChangeSet()[0].getRowIndex();
		String biztype = (String) this.getModel().getValue("biztype");
		if (newValue != null && !biztype.equals(BIZTYPE_DOWNLOAD)) {
			if (StringUtils.isNotBlank(protocolInvalidDateStr)) {
				Date protocolInvalidDate = DateUtil.string2date(protocolInvalidDateStr, "yyyy-MM-dd");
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
		// Tax price is required on every bill; goods and category only when there is no protocol.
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
				// Yes rebuilds rows from the new protocol, fills the org if empty and updates the
				// required flags.
				protocolChange(this.getModel());
				setOrgData((AbstractFormDataModel) this.getModel());
				setMustInput(this.getModel());
			} else {
				// No restores the cached old protocol inside init, so doProtocaolIDChange does not
				// fire again; with no cached value the field is cleared.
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
			
			// The cached old value is dropped after either answer.
			this.getPageCache().remove("doProtocolChangeOldValue");
		}
		if (StringUtils.equals("orgChangeConfirm", messageBoxClosedEvent.getCallBackId())) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				// Yes clears protocol and rows; No restores the cached org the same way the
				// protocol is restored above.
				doOrgChangeConfirm();
			} else {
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
				IEntryOperate entryOperate = this.getModel();
				// Yes means the minimum order quantity change is kept, and the subentryentity rows
				// of the changed row are deleted.
				entryOperate.setEntryCurrentRowIndex("entryentity", Integer.parseInt(this.getPageCache().get("rowIndex")));
				entryOperate.deleteEntryData("subentryentity");
			} else {
				// No puts the cached old quantity back on the cached row through setValue, so
				// doMinorderqtyChange handles that value again.
				String qtyStr = this.getPageCache().get("minorderqty");
				String rowIndex = this.getPageCache().get("rowIndex");
				this.getModel().setValue("minorderqty", new BigDecimal(qtyStr),
						Integer.parseInt(rowIndex));
			}
		}
		if (StringUtils.equals("quickcreategoods", messageBoxClosedEvent.getCallBackId())) {
			// Yes marks all selected rows for new goods, replacing existing goods; No marks only
			// rows without goods.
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
		// Without a protocol the rows and cached protocol dates are cleared; with one the rows are
		// rebuilt from its entries, then empty dates filled and the dates cached again.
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
		// Materials come from the pmm_protocol entries (entryentity1), one result per entry.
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
		BasedataEdit supplierEdit = this.getView().getControl("supplier");
		// Supplier, org, goods, category and protocol F7s all go through beforeF7Select.
		supplierEdit.addBeforeF7SelectListener(this);
		BasedataEdit org = this.getView().getControl("org");
		org.addBeforeF7SelectListener(this);
		EntryGrid entryGrid = getView().getControl("entryentity");
		// Hyperlinks in the grid open the goods record, and row clicks cache the clicked row
		// index.
		entryGrid.addHyperClickListener(this);
		entryGrid.addRowClickListener(this);
		BasedataEdit goodsListener = this.getView().getControl("goods");
		goodsListener.addBeforeF7SelectListener(this);
		goodsListener.addBasedataFuzzySearchListener(this);
		BasedataEdit classListener = this.getView().getControl("class");
		classListener.addBeforeF7SelectListener(this);

		BasedataEdit protocolid = this.getView().getControl("protocolid");
		protocolid.addBeforeF7SelectListener(this);
		// The protocol detail view is replaced by the ent_protocol form built by
		// BaseDataViewDetailUtil.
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
		// The cached "row" index is preferred over the grid selection by viewPurOrg,
		// setLadderPrice and doSetladderprice; only doSetladderprice removes it.
		if (StringUtils.equals("entryentity", source.getKey())) {
			int row = evt.getRow();
			this.getPageCache().put("row", String.valueOf(row));
		}
	}

	public static final DynamicObject getSupplier(String supplierId) {
		QFilter idFilter = new QFilter("id", "=", Long.parseLong(supplierId));
		QFilter[] filters = { idFilter };
		String select = "id,createorg,group,entry_bank,bank.name,bankaccount,accountname,isdefault_bank,bizpartnerid";
		// Returns the loaded supplier or null when the id matches none; the id must be numeric.
		DynamicObject suppliers = BusinessDataServiceHelper.loadSingle("bd_supplier", select, filters);
		return null != suppliers ? suppliers : null;
	}

	/**
	 * 分录商品的商城价取含税单价，并上架保存
	 */
	private void setShopprice() {
		DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
		List<Object> prodList = new ArrayList<>();
		for (DynamicObject row : rows) {
			// Rows without goods are skipped.
			if (row.getDynamicObject("goods") != null) {
				prodList.add(row.getDynamicObject("goods").getPkValue());
			}
		}
		List<Long> list = new ArrayList<>(prodList.size());
		for (Object str : prodList) {
			list.add(Long.parseLong(String.valueOf(str)));
		}
		QFilter fileter = new QFilter("id", "in", list);
		QFilter[] filters = { fileter };
		String selectFields = DynamicObjectUtil.getSelectfields("pbd_goods", false);
		DynamicObject[] goodObjs = BusinessDataServiceHelper.load("pbd_goods", selectFields, filters);
		for (DynamicObject goodObj : goodObjs) {
			// shopprice is set from taxprice read as a string and mallstatus to "A"; the records
			// are saved directly through SaveServiceHelper, not through a form operation.
			goodObj.set("shopprice", goodObj.getString("taxprice"));
			goodObj.set("mallstatus", "A");
		}
		SaveServiceHelper.save(goodObjs);
	}

	/**
	 * 点击分录商品超链接，打开商品查看页面
	 */
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
		// Any hyperlink in the grid opens the row's goods record in view mode in a new tab; the
		// row must have goods.
		DynamicObject dynamicObject = rows.get(evt.getRowIndex());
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
		// SRM parameters; iscategoryctl among them switches category filtering on.
		Map<String, Boolean> paraMap = SrmCommonUtil.getSrmParameter();

		switch (key) {
			case "goods":
				// Goods and protocol cannot be picked before an org is chosen, since their filters
				// depend on it.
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
				// Clicking the org F7 opens ent_orgselect as a modal with orgType "purorg" instead
				// of the list; its result arrives in closedCallBack under "orgclose". Other source
				// methods keep the default list.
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
		// Uses the serialized filter cached by setQFilter; iscategoryctl must be present in the
		// map, since the Boolean is unboxed.
		if (paraMap.get("iscategoryctl")) {
			QFilter qFilter2 = QFilter.fromSerializedString(this.getPageCache().get("qFilter2"));
			showParameter.getListFilterParameter().setFilter(qFilter2);
		}
	}

    /**
     * 设置商品过滤
     */
    private void setGoodsFilter(ListShowParameter showParameter, Map<String, Boolean> paraMap,int rowIndex)
    {
        // 首先获取商品目录
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Category control adds the goods category filter cached by setQFilter.
        if (paraMap.get("iscategoryctl"))
        {
            QFilter qFilter = QFilter.fromSerializedString(this.getPageCache().get("qFilter"));
            showParameter.getListFilterParameter().setFilter(qFilter);
        }

        DynamicObject supplierdy = dataEntity.getDynamicObject("supplier");
        if (null == supplierdy)
        {
            // Without a supplier no further restriction is added and the list is not filtered by
            // supplier.
            return;
        }
        // Base filter: goods of the header supplier under the fixed goods standard id, the same id
        // createEntProdmanage gives new goods.
        QFilter filter = new QFilter("supplier", "=", supplierdy.getLong("id")).and(new QFilter("standard", "=", Long.parseLong("944841720602823680")));
        Set<Long> goodsSet = new HashSet<Long>(1024);
        // 判断当前单据是否有协议，有协议的商品不在选择范围内
        Object protocolid = this.getModel().getValue("protocolid");
        String biztype = (String) this.getModel().getValue("biztype");
        Object protocolentry = getModel().getValue("protocolentry",rowIndex);
        if (null != protocolid)
        {

            // Goods in requests of the same protocol and biztype with cfmstatus "A" are excluded;
            // for a differentarea protocol only those requested under the current row's protocol
            // entry.
            QFilter qFilter = new QFilter("protocolid", "=", ((DynamicObject) protocolid).getPkValue());
            qFilter.and("biztype", "=", biztype);
            qFilter.and(new QFilter("cfmstatus", "=", "A"));
            DynamicObjectCollection prodRequests = QueryServiceHelper.query("ent_prodrequest", "protocolid,entryentity.goods,entryentity.protocolentry", qFilter.toArray());
            for (DynamicObject row : prodRequests)
            {
                // For a protocol split by area, a goods item is excluded only if it was requested
                // under the same protocol entry as the current row. The same goods stays
                // selectable under other entries, and a row without an entry excludes none.
                if (((DynamicObject) protocolid).getBoolean("differentarea"))
                {
                    Long protocolentryId = null == protocolentry ? null : ((DynamicObject) protocolentry).getLong("id");
                    if (null != protocolentryId && protocolentryId.equals(row.getLong("entryentity.protocolentry")))
                    {
                        goodsSet.add(row.getLong("entryentity.goods"));
                    }
                }
                else
                {
                    goodsSet.add(row.getLong("entryentity.goods"));
                }
            }
            // Upload with a protocol: goods already in this protocol's pools, apart from SOLDOUT
            // or BACKMODIFY ones, are excluded. For differentarea only pools of the row's entry or
            // of the entry's purchase plan count.
            if (BIZTYPE_UPLOAD.equals(biztype))
            {

                QFilter prodPoolQFilter = new QFilter("protocol", "=", ((DynamicObject) protocolid).getPkValue());
                prodPoolQFilter.and(new QFilter("mallstatus", "!=", MallStatusEnum.SOLDOUT.getVal()).and("mallstatus", "!=", MallStatusEnum.BACKMODIFY.getVal()));
                DynamicObjectCollection prodPools = QueryServiceHelper.query("ent_prodpool", "goods,protocol,protocolentry,protocolentry.purplanid", prodPoolQFilter.toArray());
                for (DynamicObject prodPool : prodPools)
                {
                    //区分协议类型
                    if( dataEntity.getDynamicObject("protocolid").getBoolean("differentarea")){
                        DynamicObject protocolentryDyn = (DynamicObject) protocolentry;
                        // A row without a protocol entry matches no pool record here.
                        if (null == protocolentryDyn) {
                            continue;
                        }
                        Long protocolentryId = protocolentryDyn.getLong("id");
                        Long purplanid = protocolentryDyn.getDynamicObject("purplanid").getLong("id");
                        if (protocolentryId.equals(prodPool.getLong("protocolentry")) || purplanid.equals(prodPool.getLong("protocolentry.purplanid")))
                        {
                            goodsSet.add(prodPool.getLong("goods"));
                        }
                    }else{
                        goodsSet.add(prodPool.getLong("goods"));
                    }


                }
                // Goods that conflict with other protocols of the supplier are excluded too,
                // unless the protocol is differentarea and the row has no protocol entry.
                if(!getModel().getDataEntity().getDynamicObject("protocolid").getBoolean("differentarea")||null!=getModel().getValue("protocolentry",rowIndex)){
                    Set<Long> goodsIdsByCOnflict = getGoodsIdsByConflict(rowIndex);
                    if (goodsIdsByCOnflict.size() > 0)
                    {
                        filter.and("id", "not in", goodsIdsByCOnflict);
                        log.info("goodsIdsByCOnflict" + SerializationUtils.toJsonString(goodsIdsByCOnflict));
                    }
                }

            }
            else
            {
                // Download with a protocol: only goods whose pool under this protocol is SOLD or
                // UNSOLD.
                filter.and(new QFilter("protocolentry.prodpool.mallstatus", "in", Arrays.asList(MallStatusEnum.SOLD.getVal(), MallStatusEnum.UNSOLD.getVal())));
                filter.and(new QFilter("protocolentry.protocol", "=", ((DynamicObject) protocolid).getPkValue()));

                // For differentarea, a row with an entry sees only goods pooled under that entry;
                // a row without one sees only pool records whose goods and entry pair is not yet
                // on any row.
                if( dataEntity.getDynamicObject("protocolid").getBoolean("differentarea")){
                    //采购目录
                    if(null!=protocolentry){
                        DynamicObject protocolentryDyn = (DynamicObject) protocolentry;
                        filter.and(new QFilter("protocolentry.prodpool.protocolentry", "=", protocolentryDyn.getLong("id")));
                    }else{
                        DynamicObjectCollection entProdmanages = QueryServiceHelper.query("ent_prodmanage", "protocolentry.prodpool,id,protocolentry.prodpool.protocolentry", filter.toArray());
                        Map<String, Long> goods_poolIdMap = new HashMap<String, Long>(1024);
                        for (DynamicObject row : entProdmanages)
                        {
                            // Key "goodsId_entryId", for example "12_501", matching the key built
                            // below from each row's goods_id and protocolentry_id.
                            String key = row.getString("id") + "_" + row.getString("protocolentry.prodpool.protocolentry");
                            goods_poolIdMap.put(key, row.getLong("protocolentry.prodpool"));
                        }
                        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
                        for (DynamicObject row : entryCol)
                        {
                            if (null != row.get("goods") && null != row.get("protocolentry"))
                            {
                                String key = row.getString("goods_id") + "_" + row.getString("protocolentry_id");
                                goods_poolIdMap.remove(key);
                            }
                        }
                        // When every pair is already on a row, no pool filter is added.
                        if (goods_poolIdMap.size() > 0)
                        {
                            Set<Long> poolIds = new HashSet<Long>(1024);
                            for (Map.Entry<String, Long> map : goods_poolIdMap.entrySet())
                            {
                                poolIds.add(map.getValue());
                            }
                            filter.and(new QFilter("protocolentry.prodpool", "in", poolIds));
                        }
                    }
                }
            }
        }
        else
        {
            // Without a protocol, upload offers goods whose pool is SOLDOUT, TEMPSTATUS or
            // BACKMODIFY, download goods whose pool is SOLD or UNSOLD; both require pools with
            // protocol 0.
            if (BIZTYPE_UPLOAD.equals(biztype))
            {
                filter.and(new QFilter("protocolentry.prodpool.mallstatus", "=", MallStatusEnum.SOLDOUT.getVal())
                    .or("protocolentry.prodpool.mallstatus", "=", MallStatusEnum.TEMPSTATUS.getVal())
                    .or("protocolentry.prodpool.mallstatus", "=", MallStatusEnum.BACKMODIFY.getVal()));
            }
            else
            {
                filter.and(new QFilter("protocolentry.prodpool.mallstatus", "in", Arrays.asList(MallStatusEnum.SOLD.getVal(), MallStatusEnum.UNSOLD.getVal())));
            }
            filter.and(new QFilter("protocolentry.protocol", "=", 0L));
        }

        // 判断当前单据的商品是否有重复的，有重复的也不在选择范围内
        DynamicObjectCollection newObject = dataEntity.getDynamicObjectCollection("entryentity");
        // Goods already on any row are excluded unless the protocol is differentarea.
        if (null == protocolid|| !dataEntity.getDynamicObject("protocolid").getBoolean("differentarea"))
        {
            List<Object> list = new ArrayList<Object>(newObject.size());
            for (DynamicObject dyn : newObject)
            {
                Object goodsid = dyn.get("goods.id");
                if (null != goodsid)
                {
                    list.add(dyn.get("goods.id"));
                }
            }
            if (list.size() > 0)
            {

                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", list));
                log.info("list" + SerializationUtils.toJsonString(list));
            }
        }
        //按品区分的协议只需要处理同一个品目的商品不去过滤
        if (null != protocolid&& dataEntity.getDynamicObject("protocolid").getBoolean("differentarea")&&null!=protocolentry)
        {
            // For differentarea with a protocol entry, only goods on rows of the same purchase
            // plan are excluded, so the same goods can be taken again under another plan. Upload
            // bills then allow single selection only.
            long purplanid = ((DynamicObject)protocolentry).getDynamicObject("purplanid").getLong("id");
            List<Object> list = new ArrayList<Object>(newObject.size());
            for (DynamicObject dyn : newObject)
            {
                Object goodsid = dyn.get("goods.id");
                if(dyn.getDynamicObject("protocolentry")==null){
                    continue;
                }
                long tarPurPlanid =  dyn.getDynamicObject("protocolentry").getDynamicObject("purplanid").getLong("id");
                //当前的商品品目 与采购目录一致才进行过滤 [用户过滤商品的时候可能会分录上选择了同品目不同采购目录的情况]
                if (null != goodsid&&purplanid==tarPurPlanid)
                {
                    list.add(dyn.get("goods.id"));
                }
            }
            if (list.size() > 0)
            {

                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", list));
                log.info("list1" + SerializationUtils.toJsonString(list));
            }
            if(BIZTYPE_UPLOAD.equals(biztype)){
                showParameter.setMultiSelect(false);
            }
        }
        // The accumulated goods set is excluded last; filter.and adds to the filter in place, and
        // the filter is then appended to the list filters.
        if (goodsSet.size() > 0)
        {
            filter.and("id", "not in", goodsSet);
            log.info("goodsSet" + SerializationUtils.toJsonString(goodsSet));
        }
        showParameter.getListFilterParameter().getQFilters().add(filter);
        // 支持合并行
        showParameter.setCustomParam("ismergerows", true);
    }

    /**
     * 设置供应商过滤
     */
    private void setSupplierFilter(ListShowParameter showParameter)
    {
        // Suppliers are limited to the business partner ids returned by
        // BizPartnerUtil.getBizPartnerId().
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("bizpartner", "in", BizPartnerUtil.getBizPartnerId()));
    }

    /**
     * 设置协议过滤
     */
    private void setProtocolFilter(ListShowParameter showParameter)
    {
        // Protocols need confirmstatus "C", billstatus "C" and protocolstatus "A" or "B".
        QFilter qFilter = new QFilter("confirmstatus", "=", "C");
        qFilter.and(new QFilter("billstatus", "=", "C"));
        QFilter cfmStatusQFilter = new QFilter("protocolstatus", "=", "A");
        cfmStatusQFilter.or(new QFilter("protocolstatus", "=", "B"));
        qFilter.and(new QFilter("billstatus", "=", "C"));
        qFilter.and(cfmStatusQFilter);
        // 查询出供应商
        if (null != this.getModel().getValue("supplier"))
        {
            // With a header supplier the protocol's partyb must be that supplier; otherwise
            // BizPartnerUtil supplies the partner filter.
            DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplier");
            qFilter.and(new QFilter("partyb", "=", supplier.getLong("id")));
        }
        else
        {
            // 获取供应商的协议
            qFilter.and(BizPartnerUtil.assembleQFilterBizPartner());
        }
        // 通过供应商和采购组织查询协议
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // org is set here because beforeF7Select cancels protocol selection without one.
        qFilter.and("org", "=", org.getLong("id"));
        Set<Long> protocolIDS = new HashSet<>(1024);
        DynamicObjectCollection protocolCols = QueryServiceHelper.query("ent_protocol", "id", qFilter.toArray());
        for (DynamicObject info : protocolCols)
        {
            protocolIDS.add(info.getLong("id"));
        }
        // Protocols that already have a request with cfmstatus "E" or "A" are removed from the
        // choice.
        qFilter = new QFilter("protocolid", "in", protocolIDS);
        QFilter entReqcfmStatusQFilter = new QFilter("cfmstatus", "=", "E");
        entReqcfmStatusQFilter.or(new QFilter("cfmstatus", "=", "A"));
        qFilter.and(entReqcfmStatusQFilter);
        DynamicObjectCollection prodrequestCols = QueryServiceHelper.query("ent_prodrequest", "protocolid", qFilter.toArray());
        for (DynamicObject info : prodrequestCols)
        {
            protocolIDS.remove(info.getLong("protocolid"));
        }
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", protocolIDS));
    }

    /**
     * 切换供应商或采购组织后，设置商品目录合法性校验
     */
    private void setQFilter(DynamicObject supplier, DynamicObject org)
    {
        Map<String, Boolean> paraMap = SrmCommonUtil.getSrmParameter();
        // Runs only with category control on and both supplier and org set; otherwise the filters
        // cached earlier stay in the page cache.
        if (paraMap.get("iscategoryctl") && null != supplier && null != org)
        {
            // The categories allowed for this supplier and org become two cached filters:
            // "qFilter" on goods category for the goods F7 and "qFilter2" on category id for the
            // category F7.
            Set<Long> categorys = SrmCommonUtil.getGoodsCategoryBySupplier_Org(SrmCommonUtil.getPkValue(supplier), SrmCommonUtil.getPkValue(org));
            // 过滤商品目录，要在自身品目的基础上做过滤
            QFilter qFilter = new QFilter("category", "in", categorys);
            this.getPageCache().put("qFilter", qFilter.toSerializedString());
            // 添加品目过滤
            QFilter qFilter2 = new QFilter("id", "in", categorys);
            this.getPageCache().put("qFilter2", qFilter2.toSerializedString());
        }
    }

    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e)
    {
        super.queryImportBasedata(e);
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        for (Map.Entry<BasedataItem, List<Object>> map : searchResult.entrySet())
        {
            // Imported goods are looked up by an exact match of the search key value, and the
            // first id found is added; no match leaves the result as it was.
            if ("goods".equals(map.getKey().getFieldKey()))
            {
                String searchKey = map.getKey().getSearchKey();
                String searchValue = map.getKey().getSearchValue();
                QFilter qFilter = new QFilter(searchKey, "=", searchValue);
                DynamicObjectCollection prods = QueryServiceHelper.query(map.getKey().getEntityNumber(), "id", qFilter.toArray());
                if (prods.size() > 0)
                {
                    map.getValue().add(prods.get(0).getLong("id"));
                }
            }
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e)
    {
        super.beforeDeleteRow(e);
        int[] rowIndexs = e.getRowIndexs();
        List<Long> goodIds = new ArrayList<Long>(1024);
        boolean isDel = true;
        // Draft goods (status "A") are collected from every row, and any row with a protocol
        // entry marks the deletion.
        for (int index : rowIndexs)
        {
            if (null != this.getModel().getValue("goods", index))
            {
                DynamicObject good = (DynamicObject) this.getModel().getValue("goods", index);
                // 草稿状态的商品才需要删除
                if ("A".equals(good.getString("status")))
                {
                    goodIds.add(good.getLong("id"));
                }
            }
            // 当前需求关联的有协议时，不允许删除该分录数据
            if (null != this.getModel().getValue("protocolentry", index))
            {
                isDel = false;
            }
        }
        String option = this.getPageCache().get("option");
        String biztype = (String) this.getModel().getValue("biztype");

        // Deletion rules: with option "deleteentry" on an upload bill, rows linked to protocol
        // entries cannot be deleted and an error is shown, while download bills allow it; "save"
        // or no recorded option cancels every deletion; "resubmit" lets it through. Example:
        // deleting one protocol row of an upload bill through deleteentry is cancelled with the
        // message.
        if (!isDel && option != null && !"save".equals(option) && !"resubmit".equals(option) && BIZTYPE_UPLOAD.equals(biztype))
        {
            if ("deleteentry".equals(option))
            {
                String msg = ResManager.loadKDString("关联协议清单的商品明细分录不允许删除。", "PmmProdAuditProtocolEdit_3", "scm-pmm-formplugin");
                this.getView().showErrorNotification(msg);
            }
            e.setCancel(true);
        }
        if ("save".equals(option) || option == null)
        {
            e.setCancel(true);
        }
        // The option is consumed here, so it governs a single deletion.
        this.getPageCache().remove("option");
        if (goodIds.size() > 0 && !e.isCancel())
        {
            // Draft goods ids of rows that are really deleted are passed to afterDeleteRow through
            // the page cache as JSON.
            this.getPageCache().put("goods", SerializationUtils.toJsonString(goodIds));
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e)
    {
        super.afterDeleteRow(e);
        // Nothing cached means the deleted rows carried no goods with status "A".
        if (null == this.getPageCache().get("goods"))
        {
            return;
        }
        List<Object> goods = (List<Object>) SerializationUtils.fromJsonString(this.getPageCache().get("goods"), List.class);
        // The ids apply to this deletion only.
        this.getPageCache().remove("goods");
        deleteSaveGoods(goods);
    }


    /**
     * 删除商品
     */
    private void deleteSaveGoods(List<Object> goods)
    {
        List<Long> goodIds = new ArrayList<Long>(goods.size());
        for (Object id : goods)
        {
            goodIds.add(Long.parseLong(String.valueOf(id)));
        }
        if (goodIds.size() > 0)
        {
            // The delete runs with isStrict "false" and ishasright "true".
            OperateOption saveOption = OperateOption.create();
            saveOption.setVariableValue("isStrict", "false");
            // 是否需要检验数据权限
            saveOption.setVariableValue("ishasright", "true");
            OperationResult deleteResullt = OperationServiceHelper.executeOperate("delete", "ent_prodmanage", goodIds.toArray(), saveOption);
            // A failed delete is only logged.
            if (!deleteResullt.isSuccess())
            {
                log.error(ExceptionUtil.getErrorInfoDetails(deleteResullt.getAllErrorOrValidateInfo()));
            }
            else
            {
                // After a successful delete the current bill is saved directly through
                // SaveServiceHelper, outside the form's save operation and its beforeDoOperation
                // checks.
                SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity(true)});
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args)
    {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if (StringUtils.equals(operate.getOperateKey(), "new"))
        {
            // Clearing the custom params on "new" keeps afterCreateNewData from rebuilding rows
            // from the params this form was opened with.
            this.getView().getFormShowParameter().getCustomParams().clear();
        }
        if (StringUtils.equals(operate.getOperateKey(), "save") || StringUtils.equals(operate.getOperateKey(), "submit"))
        {            
            // option "save" makes beforeDeleteRow cancel any row deletion until the option is
            // consumed.
            this.getPageCache().put("option", "save");
            checkGoodsUnqiue(args);
        }
        if (StringUtils.equals(operate.getOperateKey(), "deleteentry"))
        {
            this.getPageCache().put("option", "deleteentry");
        }

        // Export and import need a saved bill; a primary key of 0 means it has not been saved yet.
        if ((StringUtils.equals(operate.getOperateKey(), "exportlist") || StringUtils.equals(operate.getOperateKey(), "importdata"))
            && this.getModel().getDataEntity(true).getPkValue().equals(0L))
        {
            String msg = ResManager.loadKDString("请先保存一下。", "EntSupRequestEdit_11", "scm-ent-formplugin");
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
        }
        if (StringUtils.equals(operate.getOperateKey(), "quickcreategoods"))
        {
            checkQuickCreateGoods(args);
        }

        if (StringUtils.equals(operate.getOperateKey(), "batchimportimage"))
        {
            checkBatchImportImage(args);
        }
        if (StringUtils.equals(operate.getOperateKey(), "setladderprice"))
        {
            setLadderPrice(args);
        }
        if (StringUtils.equals(operate.getOperateKey(), "viewpurorg"))
        {
            viewPurOrg(args);
        }

        if (StringUtils.equals(operate.getOperateKey(), "resubmit"))
        {
            checkResubmit(args);
        }
    }


    private void checkResubmit(BeforeDoOperationEventArgs args)
    {
        DynamicObject info = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCol = info.getDynamicObjectCollection("entryentity");
        String cfmStatus = info.getString("cfmstatus");
        // Only cfmstatus "C" or "D" is checked: "C" collects goods of rows whose entryresult is
        // "0", "D" goods of all rows.
        if ("C".equals(cfmStatus) || "D".equals(cfmStatus))
        {
            long protocolid = 0L;
            if (null != info.get("protocolid"))
            {
                protocolid = info.getLong("protocolid" + ".id");
            }
            String biztype = info.getString("biztype");
            Set<Long> goodIDs = new HashSet<>(1024);
            if ("C".equals(cfmStatus))
            {
                // 协议汇总中,找到所有的协议通过的商品
                for (DynamicObject row : entryCol)
                {
                    if (null == row.get("goods"))
                    {
                        continue;
                    }
                    String result = row.getString("entryresult");
                    long good = row.getLong("goods.id");
                    if ("0".equals(result) && 0L != good)
                    {
                        goodIDs.add(good);
                    }
                }
            }
            if ("D".equals(cfmStatus))
            {
                for (DynamicObject row : entryCol)
                {
                    if (null == row.get("goods"))
                    {
                        continue;
                    }
                    long good = row.getLong("goods.id");
                    if (0L != good)
                    {
                        goodIDs.add(good);
                    }
                }
            }
            // 不关联协议
            if (protocolid == 0L)
            {
                // Only bills without a protocol get the pool check.
                resubmitNoProtocolCheck(args, goodIDs, biztype);
            }
        }
    }

	/**
	 * 商品申请单插件
	 *
	 */


    private void resubmitNoProtocolCheck(BeforeDoOperationEventArgs args, Set<Long> goodIDs, String biztype) {
        if (goodIDs.size() > 0) {
            StringBuilder goodsNumber = new StringBuilder();
            QFilter qFilter = new QFilter("goods", "in", goodIDs);
            DynamicObjectCollection goodPools = QueryServiceHelper.query("ent_prodpool",
                    "id,mallstatus,protocol,goods.number number", qFilter.toArray());
            Set<String> goodsNumbers = new HashSet<>(16);
            for (DynamicObject goodPool : goodPools) {
                // A goods item blocks resubmission if any of its pools has a protocol; upload is
                // also blocked by pools that are SOLD or UNSOLD, download by pools in any other
                // status. Example: an upload resubmit with goods whose pool is SOLD lists that
                // goods number and is cancelled.
                if (goodPool.getLong("protocol") != 0) {
                    goodsNumbers.add(goodPool.getString("number"));
                    continue;
                }
                String mallStatus = goodPool.getString("mallstatus");
                if (BIZTYPE_UPLOAD.equals(biztype) && (MallStatusEnum.SOLD.getVal().equals(mallStatus) || MallStatusEnum.UNSOLD.getVal().equals(mallStatus))) {
                    goodsNumbers.add(goodPool.getString("number"));
                    continue;
                }
                if (BIZTYPE_DOWNLOAD.equals(biztype) && (!MallStatusEnum.SOLD.getVal().equals(mallStatus) && !MallStatusEnum.UNSOLD.getVal().equals(mallStatus))) {
                    goodsNumbers.add(goodPool.getString("number"));
                    continue;
                }

            }
            if (goodsNumbers.size() > 0) {
                for (String key : goodsNumbers) {
                    // Numbers are listed one per line as the message detail; the set removes
                    // repeats.
                    goodsNumber.append(key).append('\n');
                }
                String msg = ResManager.loadKDString("商品明细中部分商品已上架/已关联协议，不支持重新申请，请手工新增上架申请单。", "EntProdRequestList_5", "scm-ent-formplugin");
                if (BIZTYPE_DOWNLOAD.equals(biztype)) {
                    msg = ResManager.loadKDString("商品明细中部分商品已下架/已关联协议，不支持重新申请，请手工新增下架申请单。", "EntSupRequestEdit_14", "scm-ent-formplugin");
                }
                this.getView().showMessage(msg, goodsNumber.toString(), MessageTypes.Default);
                args.setCancel(true);
            }
        }

    }

    /**
     * 跨标段协议校验 明细行中商品是否唯一
     */
    private void checkGoodsUnqiue(BeforeDoOperationEventArgs args) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
        DynamicObject protocolid = dataEntity.getDynamicObject("protocolid");
        // Only differentarea protocols are checked; here every row with goods must have a protocol
        // entry with a purchase plan.
        if (null != protocolid && protocolid.getBoolean("differentarea")) {
            Map<String, List<Integer>> purPlanId_SeqsMap = new HashMap<>(1024);
            for (DynamicObject row : entryCol) {
                if (null == row.getDynamicObject("goods")) {
                    continue;
                }
                List<Integer> seqs = new ArrayList<>(1024);
                // Key = purchase plan id + goods id as strings; rows sharing both are duplicates.
                // Example: seq 2 and 5 both with plan 30 and goods 12 give key "3012" twice, and
                // both rows are reported.
                String key = row.getDynamicObject("protocolentry").getDynamicObject("purplanid").getString("id")
                        + row.getDynamicObject("goods").getString("id");
                if (null != purPlanId_SeqsMap.get(key)) {
                    seqs = purPlanId_SeqsMap.get(key);
                }
                seqs.add(row.getInt("seq"));
                purPlanId_SeqsMap.put(key, seqs);
            }
            List<Integer> seqList = new ArrayList<>(1024);
            for (Map.Entry<String, List<Integer>> map : purPlanId_SeqsMap.entrySet()) {
                if (map.getValue().size() > 1) {
                    seqList.addAll(map.getValue());
                }
            }

            if (seqList.size() > 0) {
                // Row numbers are sorted, and each row is looked up at seq-1.
                Collections.sort(seqList);
                StringBuilder stringBuilder = new StringBuilder();
                for (Integer seq : seqList) {
                    DynamicObject row = entryCol.get(seq - 1);
                    String number = row.getDynamicObject("goods").getString("number");
                    String msg = ResManager.loadKDString("第{0}行，商品编码：{1}；", "EntProdRequestEdit_24", "scm-ent-formplugin",
                            new Object[]{seq, number});
                    stringBuilder.append(msg).append('\n');
                }
                String titleMsg = ResManager.loadKDString("一个采购方案下不允许出现重复商品。",
                        "EntProdRequestEdit_23", "scm-ent-formplugin");
                this.getView().showMessage(titleMsg, stringBuilder.toString(), MessageTypes.Default);
                args.setCancel(true);
            }
        }
    }

    private void viewPurOrg(BeforeDoOperationEventArgs args) {
        EntryGrid grid = this.getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
        // The row cached by entryRowClick wins over the first selected row; without a cached row a
        // selection is required.
        int rowIndex = selectRows[0];
        if (null != this.getPageCache().get("row")) {
            rowIndex = Integer.parseInt(this.getPageCache().get("row"));
        }
        DynamicObject row = entryCol.get(rowIndex);
        DynamicObject goods = row.getDynamicObject("goods");
        DynamicObject protocolentry = row.getDynamicObject("protocolentry");
        DynamicObject protocolid = dataEntity.getDynamicObject("protocolid");
        // The condition reduces to "the row has no goods", with or without a protocol.
        if ((null == goods && null == protocolid) || (null != protocolid && null == goods)) {
            String msg = ResManager.loadKDString("请先录入商品再查看采购组织范围。", "EntProdRequestEdit_21", "scm-ent-formplugin");
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
            return;
        }
        Map<String, Object> detailParamMap = new HashMap<>();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ent_orgscopesetting");
        List<Long> goodsIds = new ArrayList<>(1024);
        if (null != goods) {
            goodsIds.add(goods.getLong("id"));
        }
        // goodsid is passed as a list with at most one id; protocol entry and protocol data are
        // added when present.
        detailParamMap.put("goodsid", goodsIds);
        if (null != protocolentry) {
            detailParamMap.put("protocolentryid", protocolentry.getLong("id"));
        }
        if (null != protocolid) {
            detailParamMap.put("protocolid", protocolid.getLong("id"));
            detailParamMap.put("differentarea", protocolid.getBoolean("differentarea"));
        }
        //查看
        detailParamMap.put("status", "0");
        showParameter.setCustomParams(detailParamMap);
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "viewpurorg"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    private void setLadderPrice(BeforeDoOperationEventArgs args) {
        EntryGrid grid = this.getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
        int rowIndex = selectRows[0];
        if (null != this.getPageCache().get("row")) {
            rowIndex = Integer.parseInt(this.getPageCache().get("row"));
        }
        DynamicObject row = entryCol.get(rowIndex);
        // Only rows not priced as "A" can edit tiers.
        if ("A".equals(row.getString("pricetype"))) {
            String msg = ResManager.loadKDString("只有价格类型为阶梯价才能设置阶梯价。",
                    "EntProdRequestEdit_22", "scm-ent-formplugin");
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
            return;
        }
        BigDecimal minorderqty = row.getBigDecimal("minorderqty");
        if (minorderqty.compareTo(BigDecimal.ZERO) == 0) {
            minorderqty = BigDecimal.ZERO;
        }

        DynamicObjectCollection subEntryRows = row.getDynamicObjectCollection("subentryentity");
        List<LadderPriceInfo> ladderPriceInfos = new ArrayList<>(1024);
        for (DynamicObject subrow : subEntryRows) {
            // Tiers with a positive price are taken over; tiers at 0 or below are dropped.
            if (subrow.getBigDecimal("ladprice").compareTo(BigDecimal.ZERO) > 0) {
                LadderPriceInfo info = new LadderPriceInfo(subrow.getBigDecimal("qtyfrom"),
                        subrow.getBigDecimal("qtyto"), subrow.getBigDecimal("ladprice"),
                        dataEntity.getDynamicObject("curr").getLong("id"));
                ladderPriceInfos.add(info);
            }
        }
        BigDecimal price = row.getBigDecimal("taxprice");
        // With fewer than two tiers, two default tiers are offered from the minimum order
        // quantity. Example: minimum 5 and taxprice 20 give 5-6 at 20 and 6-0 at 20. The header
        // currency must be set.
        if (ladderPriceInfos.size() < 2) {
            ladderPriceInfos.clear();
            ladderPriceInfos.add(new LadderPriceInfo(minorderqty, minorderqty.add(BigDecimal.ONE), price,
                    dataEntity.getDynamicObject("curr").getLong("id")));
            ladderPriceInfos.add(new LadderPriceInfo(minorderqty.add(BigDecimal.ONE), BigDecimal.ZERO, price,
                    dataEntity.getDynamicObject("curr").getLong("id")));
        }

        //ladderPriceInfos 根据从哪个开始排序

        ladderPriceInfos =
                ladderPriceInfos.stream().sorted(Comparator.comparing(LadderPriceInfo::getQtyfrom)).collect(Collectors.toList());

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pbd_ladderprice");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> detailParamMap = new HashMap<>();
        detailParamMap.put("ladderPrices", SerializationUtils.toJsonString(ladderPriceInfos));
        Object billstatus = this.getModel().getValue("billstatus");
        Object biztype = this.getModel().getValue("biztype");
        // The tier form is editable ("0") only for billstatus "A" on an upload bill; otherwise it
        // opens read-only ("1").
        if ("A".equals(billstatus) && BIZTYPE_UPLOAD.equals(biztype)) {
            detailParamMap.put("status", "0");
        } else {
            detailParamMap.put("status", "1");
        }
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "setladderprice"));
        showParameter.setCustomParams(detailParamMap);
        this.getView().showForm(showParameter);
    }

    @Override
    public void initialize() {
    }

    /**
     * 批量导入图片
     */
    private void checkBatchImportImage(BeforeDoOperationEventArgs args) {
        EntryGrid grid = this.getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        // A selection is required.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "EntProdRequestEdit_15", "scm-ent-formplugin"));
            args.setCancel(true);
            return;
        }
        List<Long> idList = new ArrayList<>(1024);
        DynamicObjectCollection entryCol = this.getModel().getDataEntity(true).getDynamicObjectCollection(
                "entryentity");
        for (int seq : selectRows) {
            DynamicObject row = entryCol.get(seq);
            DynamicObject goods = row.getDynamicObject("goods");
            if (null != goods) {
                idList.add(goods.getLong("id"));
            }
        }
        DynamicObjectCollection dynList = QueryServiceHelper.query("ent_prodmanage", "id,supplier",
                new QFilter("id", "in", idList).toArray());
        // All selected goods must belong to one supplier, and at most 100 goods may be selected;
        // rows without goods are ignored.
        Set<Long> supplierIds = new HashSet<>(dynList.size());
        dynList.forEach(t -> supplierIds.add(t.getLong("supplier")));
        if (supplierIds.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择同一个供应商的商品。", "EntProdManageList_31", "scm-ent-formplugin"));
            args.setCancel(true);
            return;
        }
        if (idList.size() > 100) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的商品数量超过100个，请重新选择。", "EntProdManageList_32", "scm-ent-formplugin"));
            args.setCancel(true);
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ent_importpicture");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> detailParamMap = new HashMap<>();
        detailParamMap.put("goodsIds", idList);
        detailParamMap.put("origin", "ent");
        showParameter.setCustomParams(detailParamMap);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (StringUtils.equals(actionId, "quickcreategoods")) {
            Object returnData = e.getReturnData();
            if (null != returnData) {
                // The quick-create list returns the chosen category; its key becomes the category
                // id of the new goods.
                Object classId = ((ListSelectedRowCollection) e.getReturnData()).get(0).getPrimaryKeyValue();
                // The bill is saved only when goods were created and set on the rows.
                if (quickCreateGoods(classId)) {
                    doQuickCreateOp();
                }
            }
        }
        if (StringUtils.equals(actionId, "setladderprice")) {
            doSetladderprice(e);
        }
        if (StringUtils.equals(actionId, "orgclose")) {
            if (null != e.getReturnData()) {
                @SuppressWarnings("unchecked")
                Map<String, Object> returnData = (HashMap<String, Object>) e.getReturnData();
                @SuppressWarnings("unchecked")
                List<String> orgIdList = (List<String>) returnData.get("orgIdList");
                // Each returned id is set in turn, so the last one in the list stays as the org.
                for (String orgId : orgIdList) {
                    this.getModel().setValue("org", Long.valueOf(orgId));
                }
                this.getView().updateView("org");
            }
        }
    }

    private void doQuickCreateOp() {
        OperateOption operateOption = OperateOption.create();
        // The save runs without its standard message; success shows the quick-create message and
        // failure goes through CommonUtil.check.
        operateOption.setVariableValue("isshowmessage", "false");
        OperationResult operationResult = this.getView().invokeOperation("save", operateOption);
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("商品创建成功。", "EntProdRequestEdit_27", "scm-ent-formplugin"));
        } else {
            CommonUtil.check(operationResult);
        }
    }

    private void doSetladderprice(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (null != returnData) {
            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            // The tier form returns its rows under "entry" as LadderPriceInfo objects.
            List<LadderPriceInfo> entryList = (List<LadderPriceInfo>) returnDataMap.get("entry");
            TableValueSetter vs = new TableValueSetter();
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // The tiers of the current entry row are replaced; price keeps the price of the first
            // returned tier.
            model.deleteEntryData("subentryentity");
            int index = 0;
            BigDecimal price = BigDecimal.ZERO;
            for (LadderPriceInfo info : entryList) {
                vs.set("qtyfrom", info.getQtyfrom(), index);
                vs.set("qtyto", info.getQtyto(), index);
                vs.set("ladprice", info.getLadprice(), index);
                if (index == 0) {
                    price = info.getLadprice();
                }
                index++;
            }
            model.beginInit();
            model.batchCreateNewEntryRow("subentryentity", vs);
            model.endInit();
            this.getView().updateView("subentryentity");

            EntryGrid grid = this.getView().getControl("entryentity");
            int[] selectRows = grid.getSelectRows();
            // The tax price goes to the row cached by entryRowClick, else to the first selected
            // row; the cached row is removed here.
            int rowIndex = selectRows[0];
            if (null != this.getPageCache().get("row")) {
                rowIndex = Integer.parseInt(this.getPageCache().get("row"));
                this.getPageCache().remove("row");
            }
            this.getModel().setValue("taxprice", price, rowIndex);
        }
    }

    private boolean quickCreateGoods(Object classId) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
        // The header bizpartner must be set.
        long bizpartner = dataEntity.getDynamicObject("bizpartner").getLong("id");
        DynamicObject supplierDyn = getSupplierDyn(bizpartner);
        List<DynamicObject> prods = new ArrayList<>(1024);
        Map<Integer, DynamicObject> seq_GoodsMap = new HashMap<>(1024);
        String indexstr = this.getPageCache().get("index");
        // Rows to fill come from the "index" cache written by showGoodClass; without it nothing is
        // created.
        if (null == indexstr || StringUtils.isEmpty(indexstr)) {
            this.getPageCache().remove("index");
            return false;
        }
        List<Integer> indexs = (List<Integer>) SerializationUtils.fromJsonString(indexstr, List.class);
        for (int seq : indexs) {
            DynamicObject row = entryCol.get(seq);
            DynamicObject protocolentry = row.getDynamicObject("protocolentry");
            // Rows without a protocol entry or with an empty material name get no goods.
            if (null == protocolentry || protocolentry.getString("materialname").isEmpty()) {
                continue;
            }
            DynamicObject goods = createEntProdmanage(row, bizpartner, classId, supplierDyn);
            prods.add(goods);
            // Goods are keyed by the row's 1-based seq while indexs holds 0-based positions, hence
            // the seq + 1 lookup below: index 3 looks up seq 4.
            seq_GoodsMap.put(row.getInt("seq"), goods);
        }
        // The index cache is removed before saving, so a failed save needs a new selection.
        this.getPageCache().remove("index");
        if (prods.size() > 0) {
            OperateOption saveOption = OperateOption.create();
            saveOption.setVariableValue("isStrict", "false");
            saveOption.setVariableValue("ishasright", "true");

            OperationResult saveResullt = OperationServiceHelper.executeOperate("save", "ent_prodmanage",
                    prods.toArray(new DynamicObject[0]), saveOption);
            // A failed save is logged and shown to the user. No row receives goods, and the sub
            // entries stay as they were.
            if (!saveResullt.isSuccess()) {
                log.info(ExceptionUtil.getErrorInfoDetails(saveResullt.getAllErrorOrValidateInfo()));
                this.getView().showErrorNotification(ExceptionUtil.getErrorInfoDetails(saveResullt.getAllErrorOrValidateInfo()));
                return false;
            } else {
                //创建成功
                IEntryOperate entryOperate = this.getModel();
                for (int seq : indexs) {
                    if (null != seq_GoodsMap.get(seq + 1)) {
                        DynamicObject googds = seq_GoodsMap.get(seq + 1);
                        // Setting goods runs the goods change handling for the row, and its tiers
                        // are cleared afterwards.
                        this.getModel().setValue("goods", googds, seq);
                        entryOperate.setEntryCurrentRowIndex("entryentity", seq);
                        entryOperate.deleteEntryData("subentryentity");
                    }
                }
            }
        }
        // Goods were created and set on the rows only when there were any to save.
        return prods.size() > 0;
    }

    private void checkQuickCreateGoods(BeforeDoOperationEventArgs args) {
        EntryGrid grid = this.getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        // A selection is required.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一条数据。", "EntProdRequestEdit_15",
                            "scm-ent-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
        boolean isExistGoods = false;
        boolean isEmptyGoods = true;
        for (int seq : selectRows) {
            DynamicObject row = entryCol.get(seq);
            DynamicObject protocolentry = row.getDynamicObject("protocolentry");
            // Only rows with a protocol entry and a material name count. If there are none,
            // nothing can be created; if any of them already has goods, the user is asked whether
            // to overwrite.
            if (null != protocolentry && !protocolentry.getString("materialname").isEmpty()) {
                isEmptyGoods = false;
                if (null != row.getDynamicObject("goods")) {
                    isExistGoods = true;
                }
            }
        }
        if (isEmptyGoods) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有找到物料，无法自动创建商品。", "EntProdRequestEdit_16",
                            "scm-ent-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        if (isExistGoods) {
            ConfirmCallBackListener confirmCallBacks =
                    new ConfirmCallBackListener("quickcreategoods", this);
            String confirmTip = "";
            if (selectRows.length == 1) {
                confirmTip = ResManager.loadKDString("该行已存在商品，是否覆盖？", "EntProdRequestEdit_18",
                        "scm-ent-formplugin", new Object[0]);
            } else {
                confirmTip = ResManager.loadKDString("部分行中已存在商品，是否覆盖？",
                        "EntProdRequestEdit_19", "scm-ent-formplugin", new Object[0]);
            }
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    confirmCallBacks);
        } else {
            this.showGoodClass(false);
        }
    }

    private void showGoodClass(boolean isYesNo) {
        // 弹出商品分类列表界面
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
        // The header bizpartner must be set.
        long bizpartner = dataEntity.getDynamicObject("bizpartner").getLong("id");
        DynamicObject supplier = this.getSupplierDyn(bizpartner);
        // This goods object is built from the first selected row with a material name, with
        // category 0, only to look up the code rule. It is not saved here. The header bizpartner
        // must be set.
        DynamicObject goods = null;
        List<Integer> indexs = new ArrayList<Integer>(1024);
        EntryGrid grid = this.getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        for (int index : selectRows) {
            DynamicObject row = entryCol.get(index);
            // With isYesNo every selected row is marked; without it only rows with a material name
            // and no goods.
            if (isYesNo) {
                indexs.add(index);
            }
            DynamicObject protocolentry = row.getDynamicObject("protocolentry");
            if (null != protocolentry && !protocolentry.getString("materialname").isEmpty()) {
                if (null == goods) {
                    goods = this.createEntProdmanage(row, bizpartner, 0L, supplier);
                }
                if (!isYesNo && null == row.getDynamicObject("goods")) {
                    indexs.add(index);
                }
            }
        }
        // No marked rows means nothing to create.
        if (indexs.size() == 0) {
            return;
        }
        this.getPageCache().put("index", SerializationUtils.toJsonString(indexs));

        String orgId = null;
        // The code rule is looked up without an org for the sample goods; without a rule the user
        // is told to enable one and nothing opens.
        CodeRuleInfo codeRule =
                CodeRuleServiceHelper.getCodeRule("ent_prodmanage", goods, orgId);
        if (null != codeRule) {
            //将物料集合物料id转化为物料分组集合并去重
            Set<Long> materialGroupIds = getMaterialGroupIdsByMaterialIds(indexs);
            //2.通过物料分组分别找到对应的商品分类，并转换成map进行保存（Map<物料分组ID,List<商品分类ID>>）
            Map<Long,List<Long>> categoryMatMapping = getCategoryMatMappingByMaterialGroupIds(materialGroupIds);
            //3.当物料分组只有一个并且商品分类只有一个，则自动创建对应商品
            if(materialGroupIds.size()==1&&!categoryMatMapping.isEmpty()&&categoryMatMapping.entrySet().iterator().next().getValue().size() ==1){
                if (quickCreateGoods(categoryMatMapping.get(materialGroupIds.iterator().next()).get(0))) {
                    this.doQuickCreateOp();
                }
                return;
            }
            //4.获取map中所有商品分类的交集id(前提物料分组之间可选商品必须有交集)
            List<Long> categoryMappingsIntersection = getCategoryMappingsIntersection(categoryMatMapping);
            //当物料可选商品有交集为空并且有map中有可选商品列表时则提示并结束操作
            if(categoryMappingsIntersection.isEmpty()&&!categoryMatMapping.isEmpty()){
                this.getView().showTipNotification(
                        ResManager.loadKDString("物料可选商品分类无交集，请分开创建商品。", "EntProdRequestEdit_26",
                                "scm-pmm-formplugin", new Object[0]));
                return;
            }

            // The class standard found by this number is passed to the list as groupStandard.
            QFilter classQfilter = new QFilter("number", QCP.equals, "00000801");
            DynamicObjectCollection classStards = QueryServiceHelper.query("bd_goodsclassstandard", "id", classQfilter.toArray());

            StyleCss css = new StyleCss();
            css.setWidth("960px");
            css.setHeight("580px");
            ListShowParameter parameter = new ListShowParameter();
            parameter.setFormId("bd_item_classtreelistf7");
            parameter.setBillFormId("mdr_goodsclass");
            parameter.getOpenStyle().setShowType(ShowType.Default);
            parameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "quickcreategoods"));
            // 是否带标题头
            parameter.setShowTitle(false);
            // 设为查询器
            parameter.setLookUp(true);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.getOpenStyle().setInlineStyleCss(css);
            // 设置为否：单选
            parameter.setMultiSelect(false);
            parameter.setHasRight(true);
            // 根据用户权限过滤出已启用的第三层分类
            QFilter qFilter = new QFilter("level", QCP.equals, 3);
            // 商品分类：启用才能使用
            qFilter.and("enable", QCP.equals, "1");
            qFilter.and("standard.number", QCP.equals, "00000801");
            //合格商品的分类
            if(!categoryMappingsIntersection.isEmpty()){
                qFilter.and("id",QCP.in,categoryMappingsIntersection);
            }
            parameter.getListFilterParameter().getQFilters().add(qFilter);
            Map<String, Object> paramMap = new HashMap<String, Object>(1024);
            if (classStards.size() > 0) {
                paramMap.put("groupStandard", classStards.get(0).getLong("id"));
            }
            parameter.getCustomParams().putAll(paramMap);
            this.getView().showForm(parameter);
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请联系采购方启用商品编码规则。", "EntProdRequestEdit_17",
                            "scm-ent-formplugin", new Object[0]));
        }
    }

    private Set<Long> getMaterialGroupIdsByMaterialIds(List<Integer> indexs){
        //物料ID的集合
        List<Long> materialIds = new ArrayList<>(indexs.size());
        for(Integer index : indexs){
            // Rows are read by index, and rows without material are skipped.
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", index);
            DynamicObject material = entryRowEntity.getDynamicObject("material");
            if(material != null){
                materialIds.add(material.getLong("id"));
            }
        }
        QFilter qFilter = new QFilter("material.id", QCP.in, materialIds);
        qFilter.and(new QFilter("standard", QCP.equals, BillAssistConstant.MATERIAL_STANDARD_ID));
        Set<Long> materialGroupIds = new HashSet<>(materialIds.size());
        // The DataSet is closed by try-with-resources; groups come from bd_materialgroupdetail
        // under BillAssistConstant.MATERIAL_STANDARD_ID.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialgroupdetail", "group.id group", qFilter.toArray(), null)){
                dataSet.forEach(row ->
                    materialGroupIds.add(row.getLong("group"))
                );
        }
        return materialGroupIds;
    }

    /**
     * Maps material group id to the enabled goods categories of the fixed goods standard; a group
     * without mappings gets no key.
     */
    private Map<Long,List<Long>> getCategoryMatMappingByMaterialGroupIds(Set<Long> materialGroupIds){
        //分类物料对应关系实体标识
        final String CATEGORYMATMAPPING = "pmm_categorymatmapping";
        //物料分组字段
        final String MATERIALGROUP = "materialgroup";
        //商品分类id
        final String GOODSCATEGORY = "goodscategory";

        //获取该物料分组下所对应的商品分类Ids List<商品分类id>
        Map<Long,List<Long>> categoryMatMapping=new HashMap<>(materialGroupIds.size());
        QFilter mappingQFilter = new QFilter(MATERIALGROUP+".id", QCP.in, materialGroupIds);
        mappingQFilter.and(GOODSCATEGORY + ".standard.id", QCP.equals, 944841720602823680L);
        mappingQFilter.and(GOODSCATEGORY + ".enable", QCP.equals, "1");
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), CATEGORYMATMAPPING,MATERIALGROUP+","+GOODSCATEGORY, mappingQFilter.toArray(), null)){
            dataSet.forEach(row ->{
                List<Long> materialGroup = categoryMatMapping.computeIfAbsent(row.getLong(MATERIALGROUP), k -> new ArrayList<>());
                materialGroup.add(row.getLong(GOODSCATEGORY));
            });
            return categoryMatMapping;
        }

    }

    private List<Long> getCategoryMappingsIntersection(Map<Long,List<Long>> categoryMatMapping){
        List<Long> goodsCategoryIds=new ArrayList<>(categoryMatMapping.size());
        if(categoryMatMapping.isEmpty()){
            return goodsCategoryIds;
        }
        int i = 0;
        // The first group's list is taken as is and narrowed by retainAll with each later list, so
        // the map's first list itself ends up holding the result. Example: lists [5,6,7], [6,7,8]
        // and [7,9] give [7].
        for(Map.Entry<Long,List<Long>> entry : categoryMatMapping.entrySet()){
            i++;
            List<Long> value = entry.getValue();
            if(i == 1){
                goodsCategoryIds = value;
                continue;
            }
            goodsCategoryIds.retainAll(value);
        }
        return goodsCategoryIds;
    }

    private DynamicObject getSupplierDyn(long bizpartner) {
        QFilter qFilter = new QFilter("bizpartner", "=", bizpartner);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // The supplier filter is added only when the header has one, stored either as object or as
        // raw id; queryOne returns one match or null.
        if (null != dataEntity.get("supplier")) {
            if (dataEntity.get("supplier") instanceof DynamicObject) {
                qFilter.and(new QFilter("id", "=", dataEntity.getDynamicObject("supplier").getLong("id")));
            } else {
                Long supplierId = Long.parseLong(String.valueOf(dataEntity.get("supplier")));
                qFilter.and(new QFilter("id", "=", supplierId));
            }
        }
        DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "id,createorg.id", qFilter.toArray());
        return supplier;
    }

    private DynamicObject createEntProdmanage(DynamicObject row, long bizpartner, Object classId,
            DynamicObject supplier) {
        // The new goods object gets its primary key here, so its id is known before it is saved.
        DynamicObject entGood = ORM.create().newDynamicObject("ent_prodmanage");
        ORM.create().setPrimaryKey(entGood);// 自动设置主键id
        DynamicObject protocolentry = row.getDynamicObject("protocolentry");
        // Name, prices, tax rate and unit come from the row's protocol entry, which must be set.
        entGood.set("name", protocolentry.getString("materialname"));
        entGood.set("price", protocolentry.getBigDecimal("price"));
        if (null != protocolentry.getDynamicObject("taxrateid")) {
            entGood.set("taxrateid", protocolentry.getDynamicObject("taxrateid"));
            entGood.set("taxrate", protocolentry.getBigDecimal("taxrate"));
        }
        entGood.set("taxprice", protocolentry.getBigDecimal("taxprice"));// 含税单价
        entGood.set("unit", protocolentry.getDynamicObject("unit"));
        // classId must convert to a long; showGoodClass passes 0L only to look up the code rule.
        entGood.set("category_id", Long.parseLong(String.valueOf(classId)));
        // 商品来源
        entGood.set("origin", "1");
        // 状态、网店状态、启用状态、税率类型、来源的默认值
        entGood.set("status", "A");
        entGood.set("enable", "1");
        entGood.set("mallstatus", "F");
        entGood.set("taxtype", "1");
        entGood.set("source", "1");
        // 国标
        entGood.set("standard", Long.parseLong("944841720602823680"));
        entGood.set("bizpartner", bizpartner);
        if (null != supplier) {
            // Supplier and create org are set only when getSupplierDyn found a supplier.
            entGood.set("supplier_id", supplier.getLong("id"));
            entGood.set("createorg_id", supplier.getLong("createorg.id"));
        }
        entGood.set("creator_id", RequestContext.get().getCurrUserId());

        DynamicObject protocolid =  this.getModel().getDataEntity(true).getDynamicObject("protocolid");
        if(null != protocolid){
            // The currency comes from the header protocol when one is set.
            entGood.set("curr" ,protocolid.getDynamicObject("curr"));
        }

        return entGood;
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        IDataModel model = this.getModel();
        // Each bill row is matched to its imported source row by id.
        DynamicObjectCollection billentrys = (DynamicObjectCollection)model.getValue("entryentity");
        List<Object> dataList = (List<Object>)e.getSourceData().get("entryentity");

        for (DynamicObject row : billentrys) {
            int seq = row.getInt("seq") -1;
            for(Object obj : dataList) {

                Map<String, Object> entry = (Map<String, Object>) obj;
                // A source row without goods clears the goods on both the model and the entity.
                if(row.getString("id").equals(entry.get("id")) && entry.get("goods") == null) {
                    //如果引入数据未指定商品
                    model.setValue("goods", null, seq);
                    row.set("goods", null);
                }
            }
            //含税单价
            BigDecimal taxprice = row.getBigDecimal("taxprice");
            //触发商品change事件
            doProdChange(model, "goods", seq, null);
            // The doProdChange call above refills the row from its goods and pools; the imported
            // taxprice, captured before that call, is put back and net and shop price are
            // recomputed from it.
            if(null == row.getDynamicObject("goods")) {
                continue;
            }
            model.setValue("taxprice", taxprice, seq);
            calTaxprice(model, seq, "taxprice");
        }

    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String,Object> supplierCOl = (Map<String,Object>) e.getSourceData().get("supplier");
        Map<String,Object> protocolidCol = (Map<String,Object>) e.getSourceData().get("protocolid");
        // Source data must contain supplier and protocolid maps; the stored bill is found by
        // billno.
        Object supNumber = supplierCOl.get("number");
        Object proBillno = protocolidCol.get("billno");
        Object billno = e.getSourceData().get("billno");
        QFilter prodFilter = new QFilter("billno", QCP.equals, billno);
        DynamicObjectCollection prodreques = QueryServiceHelper.query("ent_prodrequest",
                "bizpartner,curr,supplier.number,protocolid.billno,protocolid.effectdate,protocolid.invaliddate", prodFilter.toArray());
        // A billno that matches no request cancels the import.
        if(prodreques.size() == 0){
            String msg = ResManager.loadKDString("引入失败：该数据不存在。",
                    "EntProdRequestEdit_4", "scm-ent-formplugin", new Object[0]);
            e.setCancel(true);
            e.setCancelMessage(String.format(msg));
            e.setFireAfterImportData(false);
            return;
        }

        String srcNumber = prodreques.get(0).getString("supplier.number");
        String srcBillno = prodreques.get(0).getString("protocolid.billno");
        Date proEffectDate = prodreques.get(0).getDate("protocolid.effectdate");
        Date proInvalidDate = prodreques.get(0).getDate("protocolid.invaliddate");
        // Supplier number and protocol billno in the file must equal the stored bill's values.
        if(null == supNumber || !supNumber.equals(srcNumber)){
            String msg = ResManager.loadKDString("引入失败：引入商家编码与当前单据商家编码不一致。",
                    "EntProdRequestEdit_5", "scm-ent-formplugin", new Object[0]);
            e.setCancel(true);
            e.setCancelMessage(String.format(msg));
            e.setFireAfterImportData(false);
            return;
        }else if(null == proBillno || !proBillno.equals(srcBillno)){
            String msg = ResManager.loadKDString("引入失败：引入协议编码与当前单据协议编码不一致。",
                    "EntProdRequestEdit_6", "scm-ent-formplugin", new Object[0]);
            e.setCancel(true);
            e.setCancelMessage(String.format(msg));
            e.setFireAfterImportData(false);
            return;
        }
        List<Object> entryCOl = (List<Object>)e.getSourceData().get("entryentity");
        // Each row's dates are checked against the stored protocol dates and against each other;
        // the first failing row cancels the whole import with a message at row i. Example: an
        // effect date before the protocol effect date fails the row.
        for(int i=0; i<entryCOl.size(); i++){
            Map<String,Object> row = (Map<String,Object>) entryCOl.get(i);
            String priceEffectDateStr = (String)row.get("priceeffectdate");
            String priceInvalidDateStr = (String)row.get("priceinvaliddate");
            Date priceEffectDate;
            Date priceInvalidDate;
            if(null != priceEffectDateStr){
                priceEffectDate = DateUtil.string2date(priceEffectDateStr, "yyyy-MM-dd");
                if(priceEffectDate.before(proEffectDate)){
                    String msg = ResManager.loadKDString("价格生效日期不能早于协议生效日期。",
                            "EntProdRequestEdit_11", "scm-ent-formplugin", new Object[0]);
                    e.setCancel(true);
                    e.addCancelMessage(0, i, msg);
                    e.setFireAfterImportData(false);
                    return;
                }
            }
            if(null != priceInvalidDateStr){
                priceInvalidDate = DateUtil.string2date(priceInvalidDateStr, "yyyy-MM-dd");
                if(priceInvalidDate.after(proInvalidDate)){
                    String msg = ResManager.loadKDString("价格失效日期不能晚于协议失效日期。",
                            "EntProdRequestEdit_12", "scm-ent-formplugin", new Object[0]);
                    e.setCancel(true);
                    e.addCancelMessage(0, i, msg);
                    e.setFireAfterImportData(false);
                    return;
                }
            }
            if(null != priceEffectDateStr && null != priceInvalidDateStr){
                priceEffectDate = DateUtil.string2date(priceEffectDateStr, "yyyy-MM-dd");
                priceInvalidDate = DateUtil.string2date(priceInvalidDateStr, "yyyy-MM-dd");
                if(priceEffectDate.after(priceInvalidDate)){
                    String msg = ResManager.loadKDString("价格生效日期不能晚于价格失效日期。",
                            "EntProdRequestEdit_13", "scm-ent-formplugin", new Object[0]);
                    e.setCancel(true);
                    e.addCancelMessage(0, i, msg);
                    e.setFireAfterImportData(false);
                    return;
                }
            }

        }

    }


	@Override
	public void handleData(BasedataFuzzySearchEvent event) {
    	List<Object> queryData = event.getQueryData();
    	// Fuzzy search results with the same number are reduced to one.
    	MalFuzzySearchUtil.queryDataDuplicatesRemoveByNumber(queryData);
	}

    /**
     * 获取冲突商品id集合
     * @param rowIndex
     * @return
     */
    private Set<Long> getGoodsIdsByConflict(int rowIndex) {
    	// Collects goods that conflict with the current protocol: pool goods of other protocols,
    	// goods requested under other protocols and, for differentarea, goods of other rows whose
    	// plans share orgs.
    	Set<Long> remoeGoodsIds=new HashSet<Long>(1024);  //存储所有生效的冲突商品ID
    	DynamicObjectCollection entryCol = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
    	DynamicObject protocol = (DynamicObject) this.getModel().getValue("protocolid"); //协议
    	DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplier");   //乙方
        // Without protocol or supplier nothing is excluded.
        if (protocol == null || supplier == null) return remoeGoodsIds;
		    	
    	/**************数据准备*************/
		Long srcProtocolId = protocol.getLong("id");
		boolean differentarea = protocol.getBoolean("differentarea");   //分场地开标
		Date effectdate = protocol.getDate("effectdate");
		// The invalid date is taken to the end of that day, so a protocol ending on the day
		// another starts still overlaps it.
		Date invaliddate = DateUtil.string2date(DateUtil.getFormatEndDate(protocol.getDate("invaliddate")),"yyyy-MM-dd HH:mm:ss"); //失效日期 取到时分秒	
		String purmode = protocol.getString("purmode");  //采购方式
        QFilter qFilter = new QFilter("partyb.id", "=", supplier.getLong("id"));
        // Other protocols of the same partyb with billstatus "C" whose dates overlap this one's;
        // for example current days 1-10 and another 10-20 overlap.
        qFilter.and(new QFilter("effectdate", "<=", invaliddate));
        qFilter.and(new QFilter("invaliddate", ">=", effectdate));
        qFilter.and(new QFilter("billstatus", "=","C"));
        
        Map<Long,Map<String,Object>> protocolId_DynMap = getProtocolMap(qFilter);
        Set<Long> conflictIds=new HashSet<Long>(1024);  //冲突的协议ID集合
        
		Map<String, Object> srcDataMap = protocolId_DynMap.get(srcProtocolId);  //当前商品所在行对应的协议信息
		// The current protocol must be among the results, since its map entry is read directly.
		Set<Long> srcOrgSet=(Set<Long>)srcDataMap.get("orgs");      //当前商品所在行对应的协议所选组织信息
		// For differentarea the org set of the row's protocol entry replaces the protocol's; the
		// row must have a protocol entry.
		if(differentarea) {
			DynamicObject row = entryCol.get(rowIndex);
			Long protocolentryId = row.getDynamicObject("protocolentry").getLong("id");//获取行上协议信息
	        Map<Long,Object> entryOrgs=(Map<Long, Object>) srcDataMap.get("entryOrgs");
	        if(null != entryOrgs.get(protocolentryId)) {
		        srcOrgSet=(Set<Long>) entryOrgs.get(protocolentryId);      //当前商品协议标的物所选组织信息
	        }
		}
         
        /**************开始扫描符合条件的协议*********************/
        for(Map.Entry<Long,Map<String,Object>> map:protocolId_DynMap.entrySet()) {//循环map，判断是否冲突
        	Long id=map.getKey();      //协议标的物所在协议ID
       		if(srcProtocolId.equals(id)) {
       			continue;
       		}
       		Map<String,Object> dataMap=map.getValue();//协议map值：含组织和生效失效日期
       		Date tarEffectdate=(Date) dataMap.get("effectdate");
       		Date tarInvaliddate=(Date) dataMap.get("invaliddate");
       		Set<Long> tarOrgSet=(Set<Long>) dataMap.get("orgs");//协议标的物所选组织信息

       		// getDiffOrgId returns the shared orgs, or the current set when the other protocol has
       		// none.
       		Set<Long> diffOrgIds=getDiffOrgId(srcOrgSet,tarOrgSet);
       		// Another protocol conflicts when the dates overlap and either the current purmode is
       		// "1" or the org check above is non-empty.
       		if(null!=tarEffectdate&&null!=tarInvaliddate&&//判断生效日期
       				!effectdate.after(tarInvaliddate)
       				&&!invaliddate.before(tarEffectdate)  //判断失效日期
       				&&(purmode.equals("1")|| diffOrgIds.size()>0)) {//采购方式或组织信息
       			conflictIds.add(id);  //添加符合条件的协议
       		}
       	}
       		
     //通过上一步获取到的符合时间、组织限制的协议，从商品池中获取对应商品信息
       if(conflictIds.size()>0) {   //符合条件的协议集合不为空
           // Pool records of conflicting protocols with protocol status "A" or "B", mallstatus "A"
           // or "B" and salestatus "A" or "C".
           QFilter prodPoolFilter = new QFilter("protocol.id", "in", conflictIds);
	       QFilter protocolStatus=new QFilter("protocol.protocolstatus", "=","A");
	       protocolStatus.or(new QFilter("protocol.protocolstatus", "=","B"));
	       QFilter malstatus=new QFilter("mallstatus", "=","A");
	       malstatus.or(new QFilter("mallstatus", "=","B"));
	       QFilter salestatus=new QFilter("salestatus", "=","A");
	       salestatus.or(new QFilter("salestatus", "=","C"));
	       prodPoolFilter.and(protocolStatus).and(malstatus).and(salestatus);
             
           String prodSectlors = "id,goods.id,entryentity.orgname,protocolentry.purplanid";
           DynamicObjectCollection prodDynColl = QueryServiceHelper.query("pmm_prodpool", prodSectlors, new QFilter[] { prodPoolFilter });
           boolean isgoodvisible=(Boolean) srcDataMap.get("isgoodvisible");//判断商品是否全选组织
           
           for(DynamicObject row:prodDynColl) {//循环商品，跳过不在所选组织内的商品，其余加入待删除商品集合
            	// Unless the current protocol is visible to all orgs (isgoodvisible), pool rows
            	// for orgs outside the current set are skipped; rows with org 0 are always
            	// included.
            	if(!isgoodvisible&&!srcOrgSet.contains(row.getLong("entryentity.orgname"))&&0!=row.getLong("entryentity.orgname")) {
            		continue;
            	}
            	remoeGoodsIds.add(row.getLong("goods.id"));
            }
       }
        //从商品采购申请单中取得冲突商品
        Set<Long> goodsIdsByProdRequest = getGoodsIdsByProdRequest(supplier.getLong("id"),srcProtocolId,rowIndex);
        // Goods requested under other protocols are added.
        remoeGoodsIds.addAll(goodsIdsByProdRequest);
        
        
      //分场地采购
        if(differentarea) {
        	// For differentarea, goods of other rows whose plan shares an org with the current
        	// row's plan are added too.
        	Set<Long> goodsIds=getConflictGoodsIdsByPurPlan(rowIndex, srcProtocolId);
          remoeGoodsIds.addAll(goodsIds);
        }
       return remoeGoodsIds;
    }

	/**
	 * 获取分场地采购冲突商品
	 * @param rowIndex
	 * @param srcProtocolId
	 * @return
	 */
	private Set<Long> getConflictGoodsIdsByPurPlan(int rowIndex, Long srcProtocolId) {
		DynamicObjectCollection entryCols = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		QFilter qFilter = new QFilter("protocol.id", "=", srcProtocolId);
		String selectors="id,entryentity.org";
		// Purchase plans of this protocol, one result per plan entry, grouped into plan id → org
		// ids.
		DynamicObjectCollection pmmPurPlans=QueryServiceHelper.query("pmm_purchaseplan", selectors, qFilter.toArray());
		Map<Long,List<Long>> purPlanMap=new HashMap<Long,List<Long>>(1024);
		for(DynamicObject row:pmmPurPlans) {
			List<Long> orgIds=new ArrayList<Long>(1024);
			if(null!=purPlanMap.get(row.getLong("id"))) {
				orgIds=purPlanMap.get(row.getLong("id"));
			}
			orgIds.add(row.getLong("entryentity.org"));
			purPlanMap.put(row.getLong("id"), orgIds);
		}
		
		Set<Long> goodsIds=new HashSet<Long>(1024);
		// Every row with goods must have a protocol entry whose plan is listed above.
		Long curPurPlanId = entryCols.get(rowIndex).getDynamicObject("protocolentry").getLong("purplanid.id");
		List<Long> curOrgIds = purPlanMap.get(curPurPlanId);
		for(DynamicObject row:entryCols) {
			// Other rows with goods are compared by org overlap: current plan orgs {1,2} and a
			// row's plan orgs {2,4} exclude that row's goods.
			if(null!=row.get("goods")&&(row.getInt("seq")-1)!=rowIndex) {
				long purPlanId = row.getDynamicObject("protocolentry").getLong("purplanid.id");
				List<Long> tarOrgIds=purPlanMap.get(purPlanId);
				for(Long orgId:curOrgIds) {
					if(tarOrgIds.contains(orgId)) {
						goodsIds.add(row.getLong("goods.id"));
						break;
					}
				}
			}
		}
		return goodsIds;
	}

	/**
	 *  获取协议map参数信息
	 * @param qFilter   参数
	 * @return   
	 * (long(单据主键对应值))<"effectdate",Date(生效日期)>— orgs<long(orgID)>
	 */
	private Map<Long,Map<String,Object>> getProtocolMap(QFilter qFilter){
		   String selectors = "id,effectdate,invaliddate,purmode,entryentity.orgname,differentarea,isgoodvisible";
		   Map<Long,Map<String,Object>> protocolId_DynMap=new HashMap<Long, Map<String,Object>>(1024);
		   // One result per protocol entry, so the orgs of all entries are collected per protocol.
		   DynamicObjectCollection pmmProtocols = QueryServiceHelper.query("pmm_protocol", selectors, qFilter.toArray());//查询协议信息
		   
		   Set<Long> differentareaProtocolIds=new HashSet<Long>(1024);//分场地开标
  	       for(DynamicObject row:pmmProtocols) {
  	    	   Long id=row.getLong("id");//获取当前协议ID
  	    	   if(row.getBoolean("differentarea")) {
  	    		   differentareaProtocolIds.add(id);//取出分场地开标的协议Id
  	    	   }
  	    	   Date effectdate = row.getDate("effectdate");
  	    	   Date invaliddate = row.getDate("invaliddate");//获取冲突协议的数据信息
  	    	   Map<String,Object> dataMap=new HashMap<String,Object>(1024);
  	    	   Set<Long> orgIDSet=new HashSet<Long>(1024);
  	    	   if(null != protocolId_DynMap.get(id)) {
  	    		   dataMap=protocolId_DynMap.get(id);//获取map信息，如果不存在，重新定义
  	    		   orgIDSet=(Set<Long>) dataMap.get("orgs");//获取信息协议中选择的组织信息
  	    	   }
  	    	   // Protocols with purmode "1" get no orgs, and entries with org 0 add none.
  	    	   if(!"1".equals(row.getString("purmode"))&&row.getLong("entryentity.orgname")!=0) {//采购方式不为1，且组织信息非空
  	    		   orgIDSet.add(row.getLong("entryentity.orgname"));//将信息、组织添加到map中
  	    	   }
  	    	   dataMap.put("effectdate", effectdate);    //生效日期
               dataMap.put("invaliddate", invaliddate);  //失效日期
               dataMap.put("orgs", orgIDSet);            //可见组织信息
               dataMap.put("isgoodvisible", row.getBoolean("isgoodvisible"));  //是否全选组织
               protocolId_DynMap.put(id, dataMap);
  	       }
		   // For differentarea protocols a second query maps each entryentity1 entry to the orgs
		   // of its purchase plan, stored under "entryOrgs" keyed by entry id.
		   if(differentareaProtocolIds.size()>0) {
			   qFilter=new QFilter("id","in",differentareaProtocolIds);
			   selectors="id,effectdate,invaliddate,purmode,entryentity1.id,entryentity1.purplanid,entryentity1.purorg,differentarea";
			   pmmProtocols = QueryServiceHelper.query("pmm_protocol", selectors, qFilter.toArray());//查询分场地采购匹配的组织的
			   Map<Long,Set<Long>> purPlanId_OrgsMap=new HashMap<Long,Set<Long>>(1024);
			   Map<Long,Long> entryId_purPlanIdMap=new HashMap<Long,Long>(1024);
			   Map<Long,List<Long>> protocolId_entrysMap=new HashMap<Long,List<Long>>(1024);
			   for(DynamicObject row:pmmProtocols) {
  				  Long id = row.getLong("id");
  				  Long entryId = row.getLong("entryentity1.id");
  				  
  				  List<Long> entrys=new ArrayList<Long>(1024);
				  if(null != protocolId_entrysMap.get(id)) {
					  entrys=protocolId_entrysMap.get(id);
				  }
				  entrys.add(entryId);
				  protocolId_entrysMap.put(id, entrys);
				  
  				  Long purplanid = row.getLong("entryentity1.purplanid");
  				  Long purorg = row.getLong("entryentity1.purorg");
  				  Set<Long> orgIds=new HashSet<Long>(1024);
  				  if(null!=purPlanId_OrgsMap.get(purplanid)) {
  					  orgIds=purPlanId_OrgsMap.get(purplanid);
  				  }
  				  // Orgs are accumulated per purchase plan across all queried protocols. Example:
  				  // entries 1 and 2 of plan 30 with orgs 7 and 8 give plan 30 → {7,8}, so both
  				  // entries map to {7,8}.
  				  orgIds.add(purorg);
  				  purPlanId_OrgsMap.put(purplanid, orgIds);
  				  
  				  entryId_purPlanIdMap.put(entryId, purplanid);
  			   }
			   for(Map.Entry<Long,Map<String, Object>> map:protocolId_DynMap.entrySet()) {
				   Map<String, Object> value=map.getValue();
				   if(differentareaProtocolIds.contains(map.getKey())) {
					    List<Long> protocolEntryIds = protocolId_entrysMap.get(map.getKey());
					    Map<Long,Object> newValueMap=new HashMap<Long,Object>(1024);
					    for(Long entryId:protocolEntryIds) {
					    	Long purPlanId = entryId_purPlanIdMap.get(entryId);
					    	Set<Long> orgIds = purPlanId_OrgsMap.get(purPlanId);
					    	newValueMap.put(entryId, orgIds);
					    }
					    value.put("entryOrgs", newValueMap);
					    protocolId_DynMap.put(map.getKey(), value);
				   }
			   }
		   }
		return protocolId_DynMap;
	}

	private Set<Long> getGoodsIdsByProdRequest(long supId,Long srcProtocolId,int rowIndex) {
		Set<Long> removeGoodsIds=new HashSet<Long>(1024);  //存储所有生效的冲突商品ID
    	DynamicObjectCollection entryCol = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
   	    DynamicObject protocol = (DynamicObject) this.getModel().getValue("protocolid"); //协议
        if (protocol == null ) return removeGoodsIds;
        boolean differentarea = protocol.getBoolean("differentarea");   //分场地开标
        
        // Upload requests of the supplier with cfmstatus "A" or billstatus "A".
        QFilter filter = new QFilter("supplier.id", "in", supId); //乙方
        
        QFilter statusFilter=new QFilter("cfmstatus", "=", "A");
        statusFilter.or(new QFilter("billstatus", "=", "A"));
        filter.and(statusFilter);
        
        filter.and(new QFilter("biztype", "=", BIZTYPE_UPLOAD));
        
        String prodSectlors = "id,entryentity.goods.id,protocolid,billno,protocolid.differentarea,entryentity.protocolentry";
        DynamicObjectCollection prodDynColl = QueryServiceHelper.query("ent_prodrequest", prodSectlors, new QFilter[] { filter });
        Map<Long,List<Long>> protocolId_GoodsIdMap = new HashMap<Long, List<Long>>(1024);    //待比较的协议+商品
        Set<Long> differentAreaProtocols=new HashSet<Long>(1024); 					//存储商品采购申请单中分场地的协议Id
        Map<Long,Long> protocolEntryId_GoodsIdMap=new HashMap<Long,Long>(1024);        
        for(DynamicObject prod:prodDynColl) {
        	Long protocolId = prod.getLong("protocolid");
        	Long goodsId = prod.getLong("entryentity.goods.id");
        	// Requests without a protocol or without goods are ignored.
        	if(null==protocolId||protocolId.equals(0L)) {
        		continue;
        	}
        	if(null==goodsId||goodsId.equals(0L)) {
        		continue;
        	}
        	List<Long> goodsIds=new ArrayList<Long>(1024);
        	if(null != protocolId_GoodsIdMap.get(protocolId)) {
        		goodsIds=protocolId_GoodsIdMap.get(protocolId);
        	}
        	goodsIds.add(goodsId);
        	protocolId_GoodsIdMap.put(protocolId, goodsIds); //将符合条件的protocolId对应的商品ID加入到集合中
        	
        	//如果有分场地采购，则另外取值比较
        	if(prod.getBoolean("protocolid.differentarea")) {
        		// For differentarea protocols each protocol entry keeps one goods id; a later
        		// request row for the same entry overwrites it.
        		differentAreaProtocols.add(protocolId);
        		protocolEntryId_GoodsIdMap.put(prod.getLong("entryentity.protocolentry"), goodsId);
        	}
        }
        if(protocolId_GoodsIdMap.size()>0) {
           QFilter qFilter=new QFilter("id","in",protocolId_GoodsIdMap.keySet());
           // The current protocol is queried too, since its dates and orgs are needed for the
           // comparison.
           qFilter.or(new QFilter("id", "=", srcProtocolId));            //当前商品所在协议信息也需要加入
           Map<Long,Map<String,Object>> protocolId_DynMap=getProtocolMap(qFilter);

 		   Map<String, Object> srcDataMap = protocolId_DynMap.get(srcProtocolId);
		   // The dates are taken as stored, without the end-of-day adjustment made in
		   // getGoodsIdsByConflict.
		   Date effectdate = (Date) srcDataMap.get("effectdate");           //生效时间
		   Date invaliddate = (Date) srcDataMap.get("invaliddate");//获取冲突协议的数据信息
		   Set<Long> srcOrgSet=(Set<Long>)srcDataMap.get("orgs");      //当前商品所在行对应的协议所选组织信息
		   // For differentarea the row must have a protocol entry; its org set replaces the
		   // protocol's when one is found.
		   if(differentarea) {
			   DynamicObject row = entryCol.get(rowIndex);
			   Long protocolentryId = row.getDynamicObject("protocolentry").getLong("id");//获取行上协议信息
			    
			   Map<Long,Object> entryOrgs=(Map<Long, Object>) srcDataMap.get("entryOrgs");
			   if(null != entryOrgs.get(protocolentryId)) {
				   srcOrgSet=(Set<Long>) entryOrgs.get(protocolentryId);      //当前商品协议标的物所选组织信息
			   }
		   }
           String purmode = protocol.getString("purmode");  //采购方式
            
           for(Map.Entry<Long,Map<String,Object>> map:protocolId_DynMap.entrySet()) {//循环map，判断是否冲突
        	  Long id=map.getKey();      //协议标的物所在协议ID
           	  if(srcProtocolId.equals(id)) {
           	     continue;
           	  }
           	  Map<String,Object> dataMap=map.getValue();
           	  Date tarEffectdate=(Date) dataMap.get("effectdate");
           	  Date tarInvaliddate=(Date) dataMap.get("invaliddate");
           	  Set<Long> tarOrgSet = (Set<Long>) dataMap.get("orgs");//协议标的物所选组织信息
              Set<Long> diffOrgIds=getDiffOrgId(srcOrgSet, tarOrgSet);
           	  
           	  // The two protocols' dates must overlap.
           	  if(null!=tarEffectdate&&null!=tarInvaliddate
           			  &&!effectdate.after(tarInvaliddate)
           			  &&!invaliddate.before(tarEffectdate)) {     //有效时间有交集
           		   // For a differentarea protocol, each entry whose orgs share an org with the
           		   // current set excludes the goods requested under that entry.
           		   if(differentAreaProtocols.contains(map.getKey())) {
           			   Map<Long,Object> entryOrgs=(Map<Long, Object>) dataMap.get("entryOrgs");
           			   
           			   for(Map.Entry<Long,Object> entryOrgsMap:entryOrgs.entrySet()) {
           				   Set<Long> orgs = (Set<Long>) entryOrgsMap.getValue();
           				   diffOrgIds = getDiffOrgId(srcOrgSet, orgs);
           				   if(diffOrgIds.size()>0&&(null!=protocolEntryId_GoodsIdMap.get(entryOrgsMap.getKey()))) {
           					   removeGoodsIds.add(protocolEntryId_GoodsIdMap.get(entryOrgsMap.getKey()));//将符合条件的商品Id加入到待删除Id集合
           				   }
           			   }
           		   }else {
           			   // Otherwise purmode "1" of the current protocol, or shared orgs, excludes
           			   // every goods requested under that protocol.
           			   if(purmode.equals("1")||diffOrgIds.size()>0) {
           				   if(null==protocolId_GoodsIdMap.get(id)) {
           					   continue;
           				   }
           				   removeGoodsIds.addAll(protocolId_GoodsIdMap.get(id));//将符合条件的商品Id加入到待删除Id集合
           			   }
           		   }
           		   
           	   }
            }
         }
		return removeGoodsIds;
	}
	
	/**
	 * 获取两组组织ID的交集，目标集合为空时返回当前组织ID集合
	 * @param srcOrgs  当前组织ID集合
	 * @param tarOrgs 目标组织ID集合
	 * @return
	 */
	private Set<Long> getDiffOrgId(Set<Long> srcOrgs,Set<Long> tarOrgs) {
		Set<Long> differOrgIds=new HashSet<Long>(1024);
		// Example: current {1,2,3} and target {2,5} give {2}. An empty target returns the current
		// set itself, not a copy, so callers must not change the result.
		if(tarOrgs.size()==0) {
			return srcOrgs;
		}
		for(Long id:srcOrgs) {
			if(tarOrgs.contains(id)) {
				differOrgIds.add(id);
			}
		}
		return differOrgIds;
	}

}
