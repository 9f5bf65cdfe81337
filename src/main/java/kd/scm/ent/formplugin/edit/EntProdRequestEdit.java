package kd.scm.ent.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.StringConversionUtil;
import kd.scm.common.util.ValidateDataUtil;
import kd.scm.ent.common.plugin.AbstractEntBillPlugIn;
import kd.scm.malcore.enums.MallStatusEnum;

// 录入请求界面
public class EntProdRequestEdit extends AbstractEntBillPlugIn implements HyperLinkClickListener,
		RowClickEventListener, BeforeF7SelectListener, BasedataFuzzySearchListener {

	private static Log log = LogFactory.getLog(EntProdRequestEdit.class);

	private static final String ENTRY_ENTITY = "entryentity";

	private static final String ORG = "org";
	private static final String SUPPLIER = "supplier";
	private static final String BIZPARTER = "bizpartner";

	// 分录字段
	private static final String PROD_SEQ = "seq";
	private static final String PROD_NUMBER = "goods";
	private static final String PROD_CLASS = "class";
	private static final String PROD_UNIT = "unit";
	private static final String PROD_PRICE = "price";
	private static final String PROD_TAXPRICE = "taxprice";
	private static final String PROD_SHOPPRICE = "shopprice";
	private static final String PROD_TAXRATE = "taxrate";
	private static final String PROD_MALLSTATUS = "mallstatus";
	private static final String YYYY_MM_DD = "yyyy-MM-dd";
	private static final String PRICEEFFECTDATE = "priceeffectdate";
	private static final String PRICEINVALIDDATE = "priceinvaliddate";

	private static final String BIZTYPE_UPLOAD = "1";
	private static final String BIZTYPE_DOWNLOAD = "2";

	// 页面打开调用
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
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
		if (null != getModel().getValue("protocolid") && !model.getValue("biztype").equals("2")) {

			view.setVisible(true, "bar_export", "bar_import", "bar_refresh", "quickcreategoods");

		} else {
			view.setVisible(false, "bar_export", "bar_import", "bar_refresh", "quickcreategoods");
		}
		setMustInput(model);
		// 协议生效日期失效日期
		DynamicObject protocol = (DynamicObject) getModel().getValue("protocolid");
		if (protocol != null) {
			Date protocolEffectDate = protocol.getDate("effectdate");
			Date protocolInvalidDate = protocol.getDate("invaliddate");
			// Protocol dates are cached as yyyy-MM-dd strings for later checks on this page.
			getPageCache().put("protocolEffectDate", DateUtil.date2str(protocolEffectDate, YYYY_MM_DD));
			getPageCache().put("protocolInvalidDate", DateUtil.date2str(protocolInvalidDate, YYYY_MM_DD));
		}
		// 获取是否开启上架申请扣点显示阶梯价
		String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
		if (Boolean.parseBoolean(param)) {
			getView().setVisible(true, "pricetype", "ladderprice");
		} else {
			getView().setVisible(false, "pricetype", "ladderprice");

		}
		// 根据货品获取商品增加下录
		setEntryValueByGoods();

		String biztype = (String) getModel().getValue("biztype");
		if ("2".equals(biztype)) {
			downloadView();
		}
		setBtnStatusByProtocolDiff();
		// 如果给商城的状态是已拒绝，则显示再次提交
		Object cfmstatus = getModel().getValue("cfmstatus");
		// Confirmation status C or D shows the resubmit button.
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
				(DynamicObject) getModel().getDataEntity(true).getDynamicObject("protocolid");
		// For differentarea protocols, download requests can add and delete rows. Other business
		// types show purplan instead.
		if (null != protocolid && protocolid.getBoolean("differentarea")) {
			getView().setVisible(false, "proentryseq");
			if ("2".equals(biztype) && protocolid.getBoolean("differentarea")) { //下载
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
		List<Long> goodsIds = entryEntity.stream().filter(entry -> entry.getDynamicObject("goods") != null)
				.map(entry -> entry.getDynamicObject("goods").getLong("id")).collect(Collectors.toList());

		// This must run after setProtocolEffectDefaultValue. The clamp against the row's invalid
		// date relies on that date having already been filled from the protocol.
		this.setGoodsEffectDateToEntry(goodsIds);

	}

	// 分录上生效日期失效日期为空时取协议上的日期
	private void setProtocolEffectDefaultValue() {
		// 协议日期设置
		// 生效日期 失效日期，取业务协议当中的生效失效日期
		DynamicObject protocol = (DynamicObject) getModel().getValue("protocolid");
		if (protocol == null) {
			return;

		}
		Date protocolEffectDate = protocol.getDate("effectdate");
		Date protocolInvalidDate = protocol.getDate("invaliddate");
		getPageCache().put("protocolEffectDate", DateUtil.date2str(protocolEffectDate, YYYY_MM_DD));
		getPageCache().put("protocolInvalidDate", DateUtil.date2str(protocolInvalidDate, YYYY_MM_DD));
		DynamicObject dynamicObject = getModel().getDataEntity(true);
		DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
		// Values are written between beginInit and endInit, and the grid is refreshed with
		// updateView afterwards.
		getModel().beginInit();
		for (DynamicObject entry : entryEntity) {
			if (entry.get("goods") == null) {
				continue;
			}
			// Only empty dates are filled, so dates already on the row are kept. Rows without
			// goods are left untouched.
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
		if (protocol != null) {
			qFilter.and(new QFilter("protocol", "=", protocol.getLong("id")));
		} else {
			// 不是就取无协议的
			qFilter.and(new QFilter("protocol", "=", 0L).or(new QFilter("protocol", "is null", 0L)));
		}
		DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool", "id,goods,priceinvaliddate",
				qFilter.toArray());
		Map<Long, Date> prodAndDateMap = new HashMap<>(prodPools.size());
		// If several pool rows share one goods id, the last row in the query result wins.
		prodPools.forEach(prod -> prodAndDateMap.put(prod.getLong("goods"), prod.getDate("priceinvaliddate")));
		// 查找分录，修改生效日期值
		DynamicObject dynamicObject = getModel().getDataEntity(true);
		DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
		getModel().beginInit();
		for (DynamicObject entry : entryEntity) {
			long entryGoodsId = entry.getLong("goods_id");
			if (prodAndDateMap.get(entryGoodsId) != null) {
				// The effect date is the pool's invalid date plus one day. For example, a pool
				// invalid on day N gives an effect date of day N+1. If that is after the row's
				// invalid date, it is clamped to the invalid date, so the effect date is never
				// later than the invalid date.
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
		IDataModel model = getModel();
		DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
		for (int rowIndex = 0; rowIndex < entrys.size(); rowIndex++) {
			DynamicObject entry = entrys.get(rowIndex);
			if (entry.get(PROD_NUMBER) == null) {
				// Rows without goods lose their prices, class, unit and barcode. Their dates are
				// cleared only when the row has no protocol entry.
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
		if (itemKey.equalsIgnoreCase("bar_save") || itemKey.equalsIgnoreCase("bar_submit")) {
			DynamicObject dataEntity =getModel().getDataEntity(true);
			DynamicObject protocolid =
					(DynamicObject) dataEntity.getDynamicObject("protocolid");
			// 差异性协议不校验分录重复
			if (null != protocolid && protocolid.getBoolean("differentarea")) {
				return;
			}
			// If the duplicate-goods check fails, save or submit is cancelled.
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
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		FormShowParameter showParameter = getView().getFormShowParameter();
		String selectcol = (String) showParameter.getCustomParam("allProd");
		List<String> allProd = StringConversionUtil.conversion(selectcol);
		String biztype = (String) showParameter.getCustomParam("biztype");
		// The "download" show parameter maps to biztype "2".
		if ("download".equals(biztype)) {
			model.setValue("biztype", "2");
		}
		String materialIdsJson = (String) showParameter.getCustomParam("materialIds");
		List<String> materialIds = StringConversionUtil.conversion(materialIdsJson);
		// 可选供应或协议
		Long protocolId = (Long) showParameter.getCustomParam("protocolId");

		// 设置协议
		if (null != protocolId) {
			model.setValue("protocolid", protocolId);
			// 协议赋默认组织
			DynamicObject protocol = (DynamicObject) getModel().getValue("protocolid");
			// The protocol is read back from the model after being set by id, and its org becomes
			// the default org.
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
			model.deleteEntryData(ENTRY_ENTITY);
			List<Long> list = new ArrayList<>(materialIds.size());
			for (String str : materialIds) {
				// Long.parseLong throws on any id that is not numeric.
				list.add(Long.parseLong(str));
			}
			// 产品对照后
			Map<Long, Long> materiaId_goodMap = new HashMap<Long, Long>(1024);
			Map<String, Long> entry_goodMap = new HashMap<String, Long>();
			Map<String, DynamicObject> entry_bdMap = new HashMap<String, DynamicObject>();
			// When protocolId is null, String.valueOf passes the text "null", not a null
			// reference.
			setGoodIds(materiaId_goodMap, list, entry_goodMap, entry_bdMap, String.valueOf(protocolId));
			setEntryProtocolData(list, entry_goodMap, entry_bdMap);
		}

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
				( Boolean.parseBoolean((String) AppCache.get(getView().getParentView().getPageId()).get("resubmit", String.class))
						||Boolean.parseBoolean((String) AppCache.get(getView().getPageId()).get("resubmit", String.class))
				)
		) {
					// Both flags are removed so the cleanup runs only once.
					AppCache.get(getView().getParentView().getPageId()).remove("resubmit");
					AppCache.get(getView().getPageId()).remove("resubmit");
					DynamicObjectCollection entrys = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
					List<Integer> indexs = new ArrayList<>(entrys.size());
					for (DynamicObject row : entrys) {
						String entryresult = row.getString("entryresult");
						if ("1".equals(entryresult)) {
							// seq is 1-based while row indexes are 0-based. Rows whose entryresult
							// is "1" are removed.
							indexs.add(row.getInt("seq") - 1);
						}
					}
					if (indexs.size() > 0) {
						int[] removeIndexs = new int[indexs.size()];
						for (int i = 0; i < indexs.size(); i++) {
							removeIndexs[i] = indexs.get(i);
						}
						// This is set before the rows are deleted, so it is already in the page
						// cache while the deletion runs.
						getPageCache().put("option", "resubmit");
						getModel().deleteEntryRows("entryentity", removeIndexs);
					}
					// Rows removed here while the page opens do not count as user changes.
					getModel().setDataChanged(false);
		}

	}
	// 设置管控价格修改和背景色
	private void setPricelimit() {
		// 遍历数据
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection entryCols = dataEntity.getDynamicObjectCollection("entryentity");
		Set<Long> goodsIds = new HashSet<>(16);
		// 获取货品信息
		for (DynamicObject row : entryCols) {
			DynamicObject goods = row.getDynamicObject(PROD_NUMBER);
			if (null != goods) {
				String mallstatus = goods.getString(PROD_MALLSTATUS);
				// Goods in TEMPSTATUS are not looked up in the price pool.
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
			// seq minus 1 gives the row index used for the cell style.
			setPricelimitValue(goods, row.getInt(PROD_SEQ) - 1, reqTaxPrice, prodPoolMap, cellStyles);
		}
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
		if (goodsIds.size() > 0) {
			QFilter qFilter = new QFilter("goods.id", "in", goodsIds);
			DynamicObjectCollection ent_prodpools = QueryServiceHelper.query("ent_prodpool",
					"goods.id,id,taxprice,protocol,protocolentry", qFilter.toArray());
			for (DynamicObject row : ent_prodpools) {
				// The key joins goods id, protocol and protocol entry as strings with no
				// separator, so one goods item with several protocol entries gets one map entry
				// per entry. The same key format is used for price log rows below, so log rows
				// replace pool rows.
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

}
