/*
 * Backs an enterprise product-management list: it checks the mall license before the list opens,
 * before new data is set up and before each operation, and it keeps a goods-class tree and the
 * list filter tied to one fixed standard and to the user's suppliers. Most work happens in
 * afterDoOperation, which checks the selection and then hands off to preview, in-stock, allot or
 * unallot, info change, purchase package or image import. The page cache carries state between
 * steps. "select" is written by selectCheck, pruned by removeProd and read in confirmCallBack.
 * "nodeId" passes from beforeDoOperation to beforeShowBill, "entryid" from listRowClick to
 * showLadderPrice, and "infoChangId" and the "pakage_*" keys wait for a confirm callback.
 */
package kd.scm.ent.formplugin.list;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.MalFeeHandleHelper;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.StringConversionUtil;
import kd.scm.ent.business.model.prod.Sku;
import kd.scm.ent.business.service.EntProdManageAuditService;
import kd.scm.ent.business.service.impl.EntProdManageAuditServiceImpl;
import kd.scm.ent.common.plugin.AbstractEntBuildTreeListPlugIn;
import kd.scm.ent.common.util.EntProdManageUtil;
import kd.scm.malcore.domain.LadderPriceInfo;

/**
 * 企业管理后台—商品管理
 */
public class EntProdManageList extends AbstractEntBuildTreeListPlugIn implements ListRowClickListener {
    private static Log log = LogFactory.getLog(EntProdManageList.class);
    private static final String CONFIRMDOWN = "confirmdowm";
    /**
     * Confirm callback id matched in confirmCallBack; on Yes it opens a new ent_prodrequest bill
     * with the cached selection as "allProd".
     */
    private static final String CONFIRMUP = "confirmup";
    /**
     * Confirm callback id matched in confirmCallBack; on Yes it opens a new ent_pricerequest bill
     * with the cached selection as "allProd".
     */
    private static final String CONFIRM = "confirm";
    private static final String DOWNLOADCHECK = "downloadCheck";
    /**
     * Set by promptMessage when some selected products are unapproved; on Yes, confirmCallBack
     * opens ent_instock with the pruned "select" list.
     */
    private static final String CONFIRMINSTOCK = "confirmInstock";
    /**
     * Hidden both when the tree is initialised and when its toolbar is initialised, so the
     * tree-button panel stays hidden whichever event runs last.
     */
    private static final String KEY_TREEBUTTONPANEL = "flexpanel_treebtn";
    /**
     * Preview form used by showDetailPage when MalOrderUtil.getDefaultMalVersion() is false.
     */
    private static final String MAL_PRODUCTDETAIL = "mal_productdetail";
    // 底层模型的根节点id.
    private static final String FINALROOTID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    /**
     * Close-callback id for the allot dialog; closedCallBack uses it to pick the "allot succeeded"
     * message.
     */
    private static final String ALLOTCALLBACK = "allotcallback";
    /**
     * Close-callback id for the unallot dialog; closedCallBack uses it to pick the "unallot
     * succeeded" message.
     */
    private static final String UNALLOTCALLBACK = "unallotcallback";
    // 商品关联订单时提示确认标识
    private static final String INFO_CHANGE_CONFIRM = "infoChangeConfirm";

    /**
     * Formats operation-column cells. It only acts on rows whose entity type has a property whose
     * name contains "protocolentry"; other rows go straight to super.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        if (e.getSource() instanceof ListOperationColumnDesc) {
            // Scans every property of the row's entity type; one name containing "protocolentry"
            // is enough to go on.
            DataEntityPropertyCollection dataModelProperties = e.getRowData().getDataEntityType().getProperties();
            boolean isContain = false;
            for (IDataEntityProperty iDataEntityProperty : dataModelProperties) {
                if (iDataEntityProperty.getName().contains("protocolentry")) {
                    isContain = true;
                }
            }
            if (!isContain) {
                return;
            }
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
            // Price type defaults to "A" when the row has no protocol-entry product pool, so only
            // a pool with type "B" can show the ladder-price link.
            String pricetype = "A";
            if (null != e.getRowData().get("protocolentry.prodpool")) {
                pricetype = ((DynamicObject) e.getRowData().get("protocolentry.prodpool")).getString("pricetype");
            }
            // Hides every item except the ladder-price item, which is shown only for type "B". For
            // example, pool type "B" leaves just viewladdderprice visible, while type "A" hides
            // all items in the column.
            for (OperationColItem operationColItem : operationColItems) {
                if ("viewladdderprice".equalsIgnoreCase(operationColItem.getOperationKey()) && "B".equals(pricetype)) {
                    operationColItem.setVisible(true);
                } else {
                    operationColItem.setVisible(false);
                }
            }
        }
        super.packageData(e);
    }

    /**
     * * 表单打开前校验license
     *
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_PMAL");
        // If the PRO_PMAL group check fails, the open is cancelled and the platform shows the
        // license message and the substitute form from the check result.
        if (!checkResult.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(checkResult.getMsg());
            e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        if (null != evt.getCurrentListSelectedRow()) {
            Object entryPrimaryKeyValue = evt.getCurrentListSelectedRow().getEntryPrimaryKeyValue();
            getPageCache().put("entryid", String.valueOf(entryPrimaryKeyValue));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Boolean.parseBoolean gives true only for "true" in any case, so a missing or other
        // parameter value hides the ladderprice control.
        String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
        if (Boolean.parseBoolean(param)) {
            this.getView().setVisible(Boolean.TRUE, "ladderprice");
        } else {
            this.getView().setVisible(Boolean.FALSE, "ladderprice");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Repeats the license check on new data; on failure it only shows the message and skips
        // caching the "new" flag.
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_PMAL");
        if (!checkResult.getHasLicense()) {
            getView().showMessage(checkResult.getMsg());
            return;
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        // Copies the "new" custom parameter into the cache. setFilter tests only whether the key
        // exists, so any value, even "false", drops the supplier restriction.
        Object newFlag = param.get("new");
        if (null != newFlag) {
            getPageCache().put("new", String.valueOf(newFlag));
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String clickKey = evt.getItemKey();
        // Only the tblinfochange toolbar item gets extra handling here; every other key goes
        // through untouched.
        switch (clickKey) {
            case "tblinfochange":
                infoChangeClick(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 信息变更按钮
     *
     * @param evt
     */
    private void infoChangeClick(final BeforeItemClickEvent evt) {
        IListView listview = (IListView) this.getView();
        Object[] primaryKeyValues = listview.getSelectedRows().getPrimaryKeyValues();
        if (primaryKeyValues.length == 0) {
            return;
        }
        if (primaryKeyValues.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("仅支持同时对一个商品进行信息变更。", "EntProdManageList_29", "scm-ent-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_PMAL");
        if (!checkResult.getHasLicense()) {
            args.setCancel(true);
            args.setCancelMessage(checkResult.getMsg());
            return;
        }
        if (operateKey.equalsIgnoreCase("new")) {
            TreeView treeView = this.getView().getControl("treeview");
            // No focused node, or the root node, clears "nodeId", so beforeShowBill passes a null
            // "node" to the new bill.
            String nodeId = treeView.getTreeState().getFocusNodeId();
            if (null == nodeId) {
                this.getPageCache().remove("nodeId");
                return;
            }
            if (nodeId.equals(FINALROOTID)) {
                getPageCache().remove("nodeId");
                return;
            }
            // Only a level-3 goods class counts. For example, focusing a level-2 class loads no
            // rows and clears "nodeId", while a level-3 class stores its id for beforeShowBill.
            // Long.parseLong expects a numeric id, which is why the root id is handled first.
            QFilter filters = new QFilter("level", "=", Integer.parseInt("3")).and(
                    new QFilter("id", "=", Long.parseLong(nodeId)));
            DynamicObject[] goodses = BusinessDataServiceHelper.load("mdr_goodsclass", "id", new QFilter[]{filters});
            if (goodses.length == 0) {
                getPageCache().remove("nodeId");
            } else {
                getPageCache().put("nodeId", nodeId);
            }
        } else if (operateKey.equalsIgnoreCase("infochange")) {
            IListView listview = (IListView) this.getView();
            Object[] primaryKeyValues = listview.getSelectedRows().getPrimaryKeyValues();
            // An empty selection cancels silently. More than one row cancels with a tip. With
            // exactly one row the operation runs, and afterDoOperation then calls
            // prodInfoChangeOp.
            if (primaryKeyValues.length == 0) {
                args.setCancel(true);
                return;
            }
            if (primaryKeyValues.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持同时对一个商品进行信息变更。", "EntProdManageList_29", "scm-ent-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

        } else if (operateKey.equalsIgnoreCase("viewladdderprice")) {
            // showLadderPrice may cancel the operation itself when the product has no ladder
            // prices.
            showLadderPrice(args);

        }
    }

    /**
     * 加入采购套餐前校验所选商品：须为已审核且属于同一商家。
     * 校验通过后将商家及商品id（逗号分隔）写入页面缓存
     *
     * @param e
     */
    private void checkAddtopackege(final AfterDoOperationEventArgs e) {
        IListView listview = (IListView) this.getView();
        // An empty selection ends the method with no message.
        Object[] selectCol = listview.getSelectedRows().getPrimaryKeyValues();
        if (selectCol.length == 0) {
            return;
        }
        if (null != selectCol) {
            // Primary keys are parsed as Long, so every selected key must have a numeric string
            // form.
            ArrayList<Long> proIds = new ArrayList<>(selectCol.length);
            for (Object s : selectCol) {
                proIds.add(Long.parseLong(s.toString()));
            }
            QFilter idFilter = new QFilter("id", "in", proIds);
            QFilter[] filters = new QFilter[]{idFilter};
            String selectFields = "id,number,name,createorg,status,supplier,supplier.name";
            DynamicObjectCollection col = QueryServiceHelper.query("ent_prodmanage", selectFields, filters);
            StringBuilder msg = new StringBuilder(64);
            // Collects distinct supplier ids from every returned row, approved or not, and the
            // single-supplier rule below is checked against this set.
            Set<Long> suppliers = new HashSet<Long>(selectCol.length); //供应商
            Set<String> prodList = new HashSet<String>(col.size()); //商品列表
            List<Long> errorids = new ArrayList<>(selectCol.length);
            String suppliername = null;
            for (DynamicObject prod : col) {
                Long supplier = prod.getLong("supplier");
                if (supplier != null) {
                    suppliers.add(supplier);
                }
                // Overwritten on every row, so the cached supplier name is the one on the last row
                // read.
                suppliername = prod.getString("supplier.name");
                Long proid = prod.getLong("id");
                // Only status "C" (approved) products are kept. Each rejected id gets one message
                // line, and the errorids check stops a repeated row from adding a second line.
                if (!"C".equals(prod.getString("status"))) { //商品未审核
                    if (!errorids.contains(proid)) {
                        errorids.add(proid);
                        msg.append(ResManager.loadKDString("商品{0}：只有已审核的商品才允许加入采购套餐。\r\n", "EntProdManageList_36", "scm-ent-formplugin", new Object[]{(prod.getString("number") + prod.getString("name"))}));
                    }
                    continue;
                }
                prodList.add(String.valueOf(prod.getLong("id")));
            }
            String appId = AppMetadataCache.getAppInfo("ent").getId();
            // The user needs at least one organisation with the given permission on
            // ent_packageselection in the "ent" app. An empty list stops the flow with a tip
            // before any cache is written.
            HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(UserServiceHelper.getCurrentUserId(), "02", true, appId, "ent_packageselection", "47156aff000000ac");
            List<Long> orgids = hasPermOrgResult.getHasPermOrgs();

            if (orgids.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("无“采购套餐”的“新增”权限，请联系管理员。", "EntProdManageList_39", "scm-ent-formplugin", new Object[0]));
                return;
            }

            // Exactly one distinct supplier is required. Zero or two or more stop the flow here,
            // before any approval messages are shown.
            if (suppliers.size() > 1 || suppliers.size() == 0) { //多供应商
                this.getView().showTipNotification(ResManager.loadKDString("请选择同一所属商家的商品加入采购套餐。", "EntProdManageList_38", "scm-ent-formplugin", new Object[0]));
                return;
            }
            // When every selected product was rejected, only the collected messages are shown and
            // nothing is cached.
            if (prodList.size() == 0 && msg.length() > 0) { //全部不符合要求
                this.getView().showTipNotification(msg.toString());
                return;
            }
            // Caches the supplier, the supplier name and the comma-joined ids for addPackege,
            // which reads and removes them either now or after the "addtopackege" confirm.
            // prodList is a HashSet, so the id order may not match the selection order.
            this.getPageCache().put("pakage_suplier", suppliers.iterator().next().toString());
            this.getPageCache().put("pakage_suppliername", suppliername);
            this.getPageCache().put("pakage_prodlist", String.join(",", prodList));
            if (msg.length() > 0) { //弹确认框
                // For example, 5 selected with 3 approved shows a confirm that 5 were chosen and 3
                // qualify. Yes then reaches addPackege through confirmCallBack, carrying only the
                // 3 approved ids.
                String error = String.format(ResManager.loadKDString("已选 %1$s条数据加入采购套餐，符合条件的%2$s条，是否继续？", "EntProdManageList_40", "scm-ent-formplugin", new Object[0]), selectCol.length, prodList.size());
                this.getView().showConfirm(error, msg.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("addtopackege"));
            } else {
                addPackege();
            }
        }
    }

    /**
     * 显示阶梯价格
     *
     * @param args
     */
    private void showLadderPrice(final BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection selectCol = ((IListView) this.getView()).getSelectedRows();
        // Starts from the entry key of the first selected row. An entry key cached by a row click
        // takes priority and is removed once read.
        Object entryPrimaryKeyValue = selectCol.get(0).getEntryPrimaryKeyValue();
        if (null != getPageCache().get("entryid")) {
            entryPrimaryKeyValue = getPageCache().get("entryid");
            getPageCache().remove("entryid");
        }
        QFilter qFilter = new QFilter("protocolentry.id", "=", Long.parseLong(String.valueOf(entryPrimaryKeyValue)));
        // Looks up the product-pool reference and its price entries for that protocol entry.
        DynamicObjectCollection pools = QueryServiceHelper.query("pmm_prodmanage", "protocolentry.prodpool,protocolentry.prodpool.priceentry", qFilter.toArray());
        // A single result row, or none, is taken to mean the product has no ladder-price entries.
        // In that case the operation is cancelled and the ladder-price form is not opened.
        if (pools.size() <= 1) {
            String msg = ResManager.loadKDString("商品未录阶梯价。",
                    "EntProdManageList_34", "scm-ent-formplugin", new Object[]{});
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
            return;
        }

        // The pool id is taken from the first returned row. The pool is then queried again for its
        // currency and for the quantity range and price of each price entry.
        qFilter = new QFilter("id", "=", pools.get(0).getLong("protocolentry.prodpool"));
        DynamicObjectCollection pmm_prodpools = QueryServiceHelper.query("pmm_prodpool", "goods.curr,priceentry.qtyto,priceentry.qtyfrom,priceentry.ladprice", qFilter.toArray());
        List<LadderPriceInfo> ladderPriceInfos = new ArrayList<>(1024);
        for (DynamicObject info : pmm_prodpools) {
            BigDecimal qtyto = info.getBigDecimal("priceentry.qtyto");
            BigDecimal qtyfrom = info.getBigDecimal("priceentry.qtyfrom");
            BigDecimal ladprice = info.getBigDecimal("priceentry.ladprice");
            ladderPriceInfos.add(new LadderPriceInfo(qtyfrom, qtyto, ladprice, info.getLong("goods.curr")));
        }
        // Sorts the tiers by their lower quantity bound so they appear in ascending order. For
        // example, tiers starting at 10, 1 and 50 become 1, 10, 50.
        ladderPriceInfos = ladderPriceInfos.stream()
                .sorted(Comparator.comparing(LadderPriceInfo::getQtyfrom))
                .collect(Collectors.toList());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pbd_ladderprice");
        // Opens pbd_ladderprice as a modal with status "1" and the tiers serialised to JSON. The
        // close callback id "setladderprice" is bound to this class.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> detailParamMap = new HashMap<>();
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "setladderprice"));
        detailParamMap.put("status", "1");
        detailParamMap.put("ladderPrices", SerializationUtils.toJsonString(ladderPriceInfos));
        showParameter.setCustomParams(detailParamMap);
        this.getView().showForm(showParameter);
    }

    /**
     * 商品信息变更逻辑
     */
    private void prodInfoChangeOp() {
        // 列表中选择商品进行信息变更操作
        IListView listview = (IListView) this.getView();
        // beforeDoOperation has already ensured exactly one selected row, so index 0 is the
        // product being changed.
        Object[] primaryKeyValues = listview.getSelectedRows().getPrimaryKeyValues();
        // Cached before validation, because when a confirm is shown the form is opened later from
        // confirmCallBack, which reads this id.
        this.getPageCache().put("infoChangId", primaryKeyValues[0].toString());
        // 商品的校验: 如果该商品没有下过订单，则不弹窗提示。
        if (!prodInfoChangeValid(primaryKeyValues)) {
            return;
        }
        // 打开信息变更表单
        OpenFormUtil.openBasePage(getView(), "ent_prodinfochange", primaryKeyValues[0], BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
    }

    /**
     * 信息变更校验
     * 如果该商品没有下过订单，则不弹窗提示。
     *
     * @param primaryKeyValues 所选商品
     * @return true校验通过  false已关联订单，已弹出提示
     */
    private boolean prodInfoChangeValid(Object[] primaryKeyValues) {
        // 已下过订单的商品，点击信息变更按钮弹出提示框。
        QFilter qFilter = new QFilter("entryentity.goods", "=", primaryKeyValues[0]);
        // Any mal_order entry row whose goods field equals this product counts as an order. When
        // one exists, the restriction notice is shown and the caller stops, and the form opens
        // later from the INFO_CHANGE_CONFIRM callback.
        boolean exists = QueryServiceHelper.exists("mal_order", qFilter.toArray());
        // 未下过订单的商品，点击按钮直接打开信息变更表单。
        if (exists) {
            this.getView().showConfirm(ResManager.loadKDString("商品已关联订单，商品名称、规格型号、税率编码、商品详情、商品参数、包装清单、售后保障字段无法修改。", "EntProdManageList_33", "scm-ent-formplugin", new Object[0]),
                    MessageBoxOptions.OK, new ConfirmCallBackListener(INFO_CHANGE_CONFIRM, this));
            return false;
        }
        return true;
    }

    /**
     * 初始化商品树信息
     */
    public void initializeTree(EventObject e) {
        // 获取底层模型的root节点数据
        TreeNode rootNode = getCloudData("944841720602823680");
        ITreeModel treeModel = this.getTreeModel();
        TreeView treeView = this.getView().getControl("treeview");
        if (null == treeModel.getRoot() || treeModel.getRoot().getText().equals(ResManager.loadKDString("全部", "EntProdManageList_1", "scm-ent-formplugin", new Object[0]))) {
            treeModel.setRoot(rootNode);
            // 创建一级分类节点.
            treeView.addNode(rootNode);
        }
        this.getView().setVisible(Boolean.FALSE, KEY_TREEBUTTONPANEL);
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        List<QFilter> filter = getTreeModel().getTreeFilter();
        filter.clear();
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter sourceFilter = new QFilter("standard", "=", Long.parseLong("944841720602823680"));
        filter.add(sourceFilter);
        filter.add(enableFilter);
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        this.getView().setVisible(Boolean.FALSE, KEY_TREEBUTTONPANEL);
    }

    @Override
    public void setFilter(final SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        QFilter qfilter = new QFilter("standard", "=", Long.parseLong("944841720602823680"));
        // The status rule admits approved products (status "C"), plus unapproved products whose
        // origin is "1". For example, a draft with origin "2" fails both branches.
        QFilter qFilter = new QFilter("origin", "=", "1").and(new QFilter("status", "!=", "C"));
        QFilter cfmStatus = new QFilter("status", "=", "C").or(qFilter);
        qfilter.and(cfmStatus);
        qFilters.add(qfilter);
        if (null == this.getPageCache().get("new")) {
            // Suppliers come from the current user's business partners, and the list shows only
            // their products.
            List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
            QFilter supqfilter = new QFilter("supplier", "in", supIdList);
            qFilters.add(supqfilter);
        }
    }

    /**
     * 操作前检查：所选商品须属于同一供应商
     *
     * @return
     */
    private Map<String, Object> operateCheck() {
        IListView listview = (IListView) this.getView();
        Object[] selectCol = listview.getSelectedRows().getPrimaryKeyValues();
        Map<String, Object> paramMap = new HashMap<String, Object>(1024);
        if (null != selectCol) {
            ArrayList<Long> proIds = new ArrayList<Long>();
            List<DynamicObject> suppliers = new ArrayList<>();
            for (Object s : selectCol) {
                proIds.add(Long.parseLong(s.toString()));
            }
            QFilter idFilter = new QFilter("id", "in", proIds);
            QFilter[] filters = new QFilter[]{idFilter};
            String selectFields = "id,number,name,category,unit,model,price,taxrate,taxprice,mallstatus,supplier,description,status";
            DynamicObject[] prodcol = BusinessDataServiceHelper.load("ent_prodmanage", selectFields, filters);
            ArrayList<DynamicObject> supplierList = new ArrayList<DynamicObject>();
            for (DynamicObject prod : prodcol) {
                DynamicObject supplier = (DynamicObject) prod.get("supplier");
                supplierList.add(supplier);
            }
            suppliers = supplierList.stream().distinct().collect(Collectors.toList());
            // Suppliers are compared as loaded objects after distinct(). More than one distinct
            // supplier stops the operation with an empty result; products without a supplier pass
            // a null supplier.
            if (suppliers.size() > 1) {
                listview.showTipNotification(ResManager.loadKDString("此处一次只能对一家供应商的内容进行操作。", "EntProdManageList_28", "scm-ent-formplugin", new Object[0]));
                return paramMap;
            } else {
                // Reads index 0 of the distinct list. A null entry, for a product with no
                // supplier, puts a null value, and the key still makes the map non-empty.
                paramMap.put("supplier", null == suppliers.get(0) ? null : suppliers.get(0).getLong("id"));
            }
            return paramMap;
        }
        return paramMap;
    }

    /**
     * 商品选择检查
     *
     * @return
     */
    private ArrayList<String> selectCheck(boolean ismulti) {
        IListView listview = (IListView) this.getView();
        Object[] selectCol = listview.getSelectedRows().getPrimaryKeyValues();
        if (null != selectCol) {
            if (ismulti) { //批量
                // Only warns; it does not stop the method. The empty list returned below is what
                // makes the caller stop.
                if (selectCol.length < 1) { //至少选择一件
                    listview.showTipNotification(
                            ResManager.loadKDString("请至少选择一件商品。", "EntProdManageList_3", "scm-ent-formplugin", new Object[0]));
                }
            }
            if (!ismulti) { //专选
                if (selectCol.length != 1) { //不可多选
                    listview.showTipNotification(
                            ResManager.loadKDString("有且只能选择一件商品预览。", "EntProdManageList_4", "scm-ent-formplugin", new Object[0]));
                    selectCol = null;
                }
            }

            ArrayList<String> list = new ArrayList<String>();
            if (null != selectCol) {
                for (Object s : selectCol) {
                    list.add(s.toString());
                }
            }
            IPageCache cache = this.getPageCache();
            // Overwrites any earlier selection, so promptMessage and confirmCallBack always see
            // the latest checked selection.
            cache.put("select", String.join(",", list));
            return list;
        }
        return null;
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        String billStatus = e.getParameter().getBillStatus().toString();
        Map<String, Object> customParams = e.getParameter().getCustomParams();
        Object iscopy = customParams.get("iscopy");
        if ("ADDNEW".equalsIgnoreCase(billStatus) && iscopy == null) {
            String nodeId = getPageCache().get("nodeId");
            if (null != nodeId) {
                e.getParameter().setCustomParam("node", nodeId);
            } else {
                e.getParameter().setCustomParam("node", null);
            }
        }
    }

    /**
     * 打开商品预览页
     */
    private void showDetailPage(Long productId) {
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> detailParamMap = new HashMap<>();
        if (MalOrderUtil.getDefaultMalVersion()) {
            showParameter.setFormId("mal_newproductdetail");
            detailParamMap.put("productSelfId", String.valueOf(productId));
        } else {
            showParameter.setFormId(MAL_PRODUCTDETAIL);
            DynamicObject productDyn = BusinessDataServiceHelper.loadSingle(productId, "pmm_prodmanage");
            detailParamMap.put("productDyn", productDyn);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        detailParamMap.put("origin", "sup");
        showParameter.setCaption(ResManager.loadKDString("商品预览", "EntProdManageList_6", "scm-ent-formplugin", new Object[0]));
        showParameter.setCustomParams(detailParamMap);
        this.getView().showForm(showParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // compareTo equal to 0 means the result is exactly MessageBoxResult.Yes.
        if (CONFIRMUP.equals(callBackId) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            Map<String, Object> param = new HashMap<String, Object>();
            ArrayList<String> selectCol = StringConversionUtil.conversion(this.getPageCache().get("select"));
            String selectcols = String.join(",", selectCol);
            param.put("allProd", selectcols);
            this.getView()
                    .showForm(BillFormUtil.assembleShowBillFormParam("ent_prodrequest", ShowType.MainNewTabPage, OperationStatus.ADDNEW, 0L, param, null));
        }

        if (CONFIRM.equals(callBackId) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            Map<String, Object> param = new HashMap<String, Object>();
            ArrayList<String> selectCol = StringConversionUtil.conversion(this.getPageCache().get("select"));
            String selectcols = String.join(",", selectCol);
            param.put("allProd", selectcols);
            this.getView()
                    .showForm(BillFormUtil.assembleShowBillFormParam("ent_pricerequest", ShowType.MainNewTabPage, OperationStatus.ADDNEW, 0L, param, null));
        }
        if (CONFIRMINSTOCK.equals(callBackId) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            Map<String, Object> param = new HashMap<String, Object>();
            // By this point promptMessage has removed unapproved products from "select", so the
            // in-stock bill receives only approved ids.
            ArrayList<String> selectCol = StringConversionUtil.conversion(this.getPageCache().get("select"));
            String selectcols = String.join(",", selectCol);
            log.info("$$$$217" + selectcols);
            param.put("allProd", selectcols);
            this.getView()
                    .showForm(BillFormUtil.assembleShowBillFormParam("ent_instock", ShowType.MainNewTabPage, OperationStatus.ADDNEW, 0L, param, null));
        }
        // This branch does not check the result. However the notice box is closed, it opens the
        // info-change form for the cached id with "hasOrder" set to "true".
        if (INFO_CHANGE_CONFIRM.equals(callBackId)) {
            Map<String, Object> customParams = new HashMap<>(8);
            // 信息变更ID，通过pageCache进行传递
            String infoChangId = this.getPageCache().get("infoChangId");
            customParams.put("hasOrder", "true");
            // 打开信息变更表单
            OpenFormUtil.openBasePage(
                    getView(), "ent_prodinfochange", Long.valueOf(infoChangId), BillOperationStatus.EDIT, ShowType.MainNewTabPage, customParams, null);
        }
        // The package page opens only on Yes; the cached "pakage_*" values were stored by
        // checkAddtopackege before the confirm.
        if ("addtopackege".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            addPackege();
        }
    }

    /**
     * 打开采购套餐新增页，传入参数为商品列表、当前商家
     */
    private void addPackege() {
        String prodliststr = this.getPageCache().get("pakage_prodlist");
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("allprodids", prodliststr);
        param.put("cur_supplier", this.getPageCache().get("pakage_suplier"));
        param.put("cur_suppliername", this.getPageCache().get("pakage_suppliername"));
        this.getPageCache().remove("pakage_suppliername");
        this.getPageCache().remove("pakage_suplier");
        this.getPageCache().remove("pakage_prodlist");

        this.getView().showForm(BillFormUtil.assembleShowBillFormParam("ent_packageselection", ShowType.MainNewTabPage, OperationStatus.ADDNEW, 0L, param, null));
    }

    /**
     * 分配以及反分配方法
     *
     * @param operate 操作状态
     */
    public void allotAndUnallot(String operate) {
        BillList list = this.getView().getControl("billlistap");
        Map<String, Object> paramMap = new HashMap<String, Object>();
        Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
        StringBuilder idStr = new StringBuilder();
        for (int i = 0; i < objects.length; i++) {
            idStr.append(objects[i]).append(',');
            // 清理商品在Redis的缓存
            MalFeeHandleHelper.clearRedisCacheByGoodsKey(objects[i].toString());
        }
        // Drops the trailing comma, so ids 11 and 12 give "11,12". From afterDoOperation this runs
        // only after selectCheck found at least one row, so the string always ends with a comma to
        // drop.
        paramMap.put("goodid", idStr.substring(0, idStr.length() - 1));
        paramMap.put("operate", operate);
        DynamicObject[] surcharges = EntProdManageUtil.getSurCharge(paramMap, operate);
        // 分配商品
        if ("allot".equals(operate)) {
            // 操作校验
            Map<String, Object> checkResult = operateCheck();
            if (checkResult.isEmpty()) {
                return;
            }
            Object supplierObj = checkResult.get("supplier");
            // Without any surcharge scheme, allot stops with a notice to set one up first.
            if (surcharges.length <= 0) {
                this.getView().showConfirm(ResManager.loadKDString("请先维护附加费方案。", "EntProdManageList_24",
                        "scm-ent-formplugin", new Object[0]), MessageBoxOptions.OK);
                return;
            }
            paramMap.put("supplier", supplierObj);

            this.getView().showForm(BillFormUtil
                    .assembleShowDynamicFormParam("ent_prodmanageallot", paramMap, new CloseCallBack(this, ALLOTCALLBACK), ShowType.Modal));
        } else {
            //反分配商品
            if (surcharges.length <= 0) {
                this.getView().showConfirm(ResManager.loadKDString("当前所选商品无附加费，无需取消。", "EntProdManageList_25",
                        "scm-ent-formplugin", new Object[0]), MessageBoxOptions.OK);
                return;
            }
            this.getView().showForm(BillFormUtil
                    .assembleShowDynamicFormParam("ent_prodmanageallot", paramMap, new CloseCallBack(this, UNALLOTCALLBACK), ShowType.Modal));
        }
    }

    /**
     * 同步SPU
     *
     * @param prodIds 商品主键
     */
    private void syncSpu(List<Object> prodIds) {
        EntProdManageAuditService entProdManageAuditService = new EntProdManageAuditServiceImpl();
        List<Sku> skus = initSKu(prodIds);
        Map<String, Object> res = entProdManageAuditService.writeBackSpu(skus);
        if (res.get("msg") != null) {
            StringBuilder msg = (StringBuilder) res.get("msg");
            this.getView().showMessage(
                    ResManager.loadKDString("商品关联SPU失败。", "EntProdRequestEdit_20", "scm-ent-formplugin", new Object[0]), msg.toString(), MessageTypes.Default);
        }
    }

    /**
     * 初始化商品信息
     *
     * @param prodIds 商品主键集合
     * @return SKU信息列表
     */
    private List<Sku> initSKu(List<Object> prodIds) {
        QFilter qFilter = new QFilter("id", "in", prodIds);
        // Excludes products whose spunumber is null or a single space.
        qFilter.and("spunumber", "is not null", " ").and("spunumber", "!=", " ");
        DynamicObject[] prods = BusinessDataServiceHelper.load("ent_prodmanage", "id,number,spunumber,createorg,supplier,"
                + "prodattributeentry.prodattribute,prodattributeentry.prodattributevalue", qFilter.toArray());

        List<Sku> skus = new ArrayList<>(prods.length);
        for (DynamicObject dynamicObject : prods) {
            Sku sku = new Sku();
            sku.setId(dynamicObject.getLong("id"));
            // The "_id" suffix reads the id held by the createorg and supplier references, not the
            // loaded objects.
            sku.setCreateOrg(dynamicObject.getLong("createorg_id"));
            sku.setNumber(dynamicObject.getString("number"));
            sku.setSpu(dynamicObject.getString("spunumber"));
            sku.setSupplier(dynamicObject.getLong("supplier_id"));
            DynamicObjectCollection prodattributeentry = dynamicObject.getDynamicObjectCollection("prodattributeentry");
            Set<Long> baseAttributeValues = new HashSet<>(prodattributeentry.size());
            Set<Long> saleAttributeValues = new HashSet<>(prodattributeentry.size());
            for (DynamicObject entry : prodattributeentry) {
                DynamicObject prodattribute = entry.getDynamicObject("prodattribute");
                if ("1".equals(prodattribute.getString("attributetype"))) {
                    baseAttributeValues.add(entry.getLong("prodattributevalue_id"));
                } else if ("2".equals(prodattribute.getString("attributetype"))) {
                    saleAttributeValues.add(entry.getLong("prodattributevalue_id"));
                }
            }
            sku.setBaseAttributeValues(baseAttributeValues);
            sku.setSaleAttributeValues(saleAttributeValues);
            skus.add(sku);
        }
        return skus;
    }

    /**
     * 分配以及反分配回调刷新
     */
    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            // With null return data, the ALLOTCALLBACK case has no break, so control falls into
            // UNALLOTCALLBACK. That case finds the same null data and reaches its break without
            // refreshing.
            case ALLOTCALLBACK:
                if (null != closedCallBackEvent.getReturnData()) {
                    Map<?, ?> returnData = (Map<?, ?>) closedCallBackEvent.getReturnData();
                    if (null != returnData.get("success")) {
                        if (returnData.get("success").equals("true")) {
                            this.getView().showSuccessNotification(
                                    ResManager.loadKDString("分配成功。", "EntProdManageList_26", "scm-ent-formplugin", new Object[0]));
                        }
                    }
                    IListView listview = (IListView) this.getView();
                    listview.refresh();
                    break;
                }
            case UNALLOTCALLBACK:
                if (null != closedCallBackEvent.getReturnData()) {
                    Map<?, ?> returnData = (Map<?, ?>) closedCallBackEvent.getReturnData();
                    if (null != returnData.get("success")) {
                        if (returnData.get("success").equals("true")) {
                            this.getView().showSuccessNotification(ResManager.loadKDString("取消分配成功。", "EntProdManageList_27", "scm-ent-formplugin", new Object[0]));
                        }
                    }
                    IListView listview = (IListView) this.getView();
                    listview.refresh();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 判断权限中心的权限
     *
     * @param billtype billtype
     * @param permitem permitem
     * @param orgid    orgid
     * @return
     */
    private int checkHasPermission(String billtype, String permitem, Long orgid) {
        String appId = AppMetadataCache.getAppInfo("ent").getId();

        int hasPermResult = PermissionServiceHelper.checkPermission(Long.valueOf(UserServiceHelper.getCurrentUserId()), orgid, appId, billtype, permitem);
        return hasPermResult;
    }

    /**
     * 操作成功后按操作标识执行预览、转入库、分配、信息变更、加入采购套餐、导入图片等后续处理
     *
     * @param args
     */
    @SuppressWarnings("unchecked")
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String itemKey = args.getOperateKey();
        if ("submit".equals(itemKey) && !args.getOperationResult().getSuccessPkIds().isEmpty()) {
            this.syncSpu(args.getOperationResult().getSuccessPkIds());
        }
        OperationResult result = args.getOperationResult();//获取操作结果信息
        if (null != result) {
            if (result.isSuccess()) {
                if (itemKey.equalsIgnoreCase("refresh") || itemKey.equalsIgnoreCase("close")) {
                    return;
                }
                ArrayList<String> selectCol = new ArrayList<String>();
                // Import and export skip the selection check, so for them "select" is not
                // rewritten. Every other key goes through selectCheck, which rewrites the cache,
                // and preview needs exactly one row.
                if (!(Arrays.asList("importdata", "exportlist", "exportlistbyselectfields", "exportlist_expt").contains(itemKey))) {
                    if ("preview".equals(itemKey)) {
                        selectCol = selectCheck(false);
                    } else {
                        selectCol = selectCheck(true);
                    }
                    if (null == selectCol || selectCol.size() < 1) {
                        return;
                    }
                }
                switch (itemKey) {
                    case "preview":
                        IListView listview = (IListView) this.getView();
                        Object[] productIds = listview.getSelectedRows().getPrimaryKeyValues();
                        // Casts the primary key to Long; previewCheck must pass before the preview
                        // page opens.
                        if (!previewCheck((Long) productIds[0])) {
                            return;
                        }
                        showDetailPage((Long) productIds[0]);
                        break;
                    case "instock":
                        Map<String, Object> instockCheckMap = operateCheck();
                        if (instockCheckMap.isEmpty()) {
                            return;
                        }
                        Object supObj = instockCheckMap.get("supplier");
                        // promptMessage returns true when it has shown a message or confirm; the
                        // in-stock bill then opens only from the CONFIRMINSTOCK callback. False
                        // means every product is approved, and the bill opens at once with the
                        // supplier.
                        boolean flag = promptMessage("tblinstock");
                        if (!flag) {
                            Map<String, Object> param = new HashMap<String, Object>();
                            String selectcols = String.join(",", selectCol);
                            param.put("allProd", selectcols);
                            param.put("supplier", supObj);
                            this.getView().showForm(BillFormUtil.assembleShowBillFormParam("ent_instock", ShowType.MainNewTabPage, OperationStatus.ADDNEW, 0L, param, null));
                        }
                        break;
                    case "allot":
                    case "unallot":
                        allotAndUnallot(itemKey);
                        break;
                    case "infochange":
                        prodInfoChangeOp();
                        break;
                    case "addtopackege":
                        checkAddtopackege(args);
                        break;
                    case "batchimportimage": //导入图片
                        List<Long> idList = new ArrayList<>(selectCol.size());
                        for (String str : selectCol) {
                            idList.add(Long.parseLong(str));
                        }
                        DynamicObjectCollection dynList = QueryServiceHelper.query("ent_prodmanage",
                                "id,supplier", new QFilter("id", "in", idList).toArray());
                        // Distinct supplier ids of the chosen products.
                        Set<Long> supplierIds = new HashSet<>(dynList.size());
                        dynList.forEach(t -> supplierIds.add(t.getLong("supplier")));
                        // More than one distinct supplier stops the image import.
                        if (supplierIds.size() > 1) {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择同一个供应商的商品。", "EntProdManageList_31", "scm-ent-formplugin", new Object[0]));
                            return;
                        }
                        // At most 100 products per import. For example, 101 rows from one supplier
                        // show a tip and stop.
                        if (idList.size() > 100) {
                            this.getView().showTipNotification(ResManager.loadKDString("选择的商品数量超过100个，请重新选择。", "EntProdManageList_32", "scm-ent-formplugin", new Object[0]));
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
                        break;
                    default:
                        break;
                }
            } else {
                return;
            }
        }
    }

    /**
     * 预览前校验商品必填信息
     *
     * @return
     */
    private boolean previewCheck(Long productId) {
        QFilter filter = new QFilter("id", "=", productId);
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject[] prods = BusinessDataServiceHelper
                .load("ent_prodmanage", "number,mallstatus,status,name,unit,category,source,taxprice,thumbnail", filters);
        StringBuilder sb = new StringBuilder();

        if (prods[0].getString("name") == null) {
            sb.append(ResManager.loadKDString("请填写“商品名称”。", "EntProdManageList_7", "scm-ent-formplugin", new Object[0])).append('\n');
        }
        if (prods[0].getString("unit") == null) {
            sb.append(ResManager.loadKDString("请填写“计量单位”。", "EntProdManageList_8", "scm-ent-formplugin", new Object[0])).append('\n');
        }

        if (StringUtils.isBlank(prods[0].getString("source"))) {
            sb.append(ResManager.loadKDString("请填写“商品来源”。", "EntProdManageList_9", "scm-ent-formplugin", new Object[0])).append('\n');
        }

        // A zero BigDecimal with scale 10 prints as "0E-10", so a zero tax-inclusive price is
        // reported as missing.
        if (prods[0].getString("taxprice").equals("0E-10")) {
            sb.append(ResManager.loadKDString("请填写“含税单价”。", "EntProdManageList_10", "scm-ent-formplugin", new Object[0])).append('\n');
        }

        // Only an empty-string thumbnail path counts as a missing main image.
        if ("".equals(prods[0].getString("thumbnail"))) {
            sb.append(ResManager.loadKDString("请上传“商品主图”。", "EntProdManageList_11", "scm-ent-formplugin", new Object[0])).append('\n');
        }

        if (sb.length() > 0) {
            this.getView().showMessage(
                    ResManager.loadKDString("无法预览商品，请录入以下信息。", "EntProdManageList_12", "scm-ent-formplugin", new Object[0]), String.valueOf(sb),
                    MessageTypes.Default);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks the cached selection for the given toolbar key. Only "tblinstock" has a rule:
     * products not in status "C" are removed from "select" and listed. It returns true once it has
     * shown a message, and false when nothing was removed.
     */
    private boolean promptMessage(String key) {
        ArrayList<String> selectCols = StringConversionUtil.conversion(this.getPageCache().get("select"));
        List<Long> list = new ArrayList<>(selectCols.size());
        for (String str : selectCols) {
            list.add(Long.parseLong(str));
        }
        QFilter filter = new QFilter("id", "in", list);
        QFilter[] filters = new QFilter[]{filter};
        StringBuilder sb = new StringBuilder();
        String confirm = "";
        DynamicObject[] prods = BusinessDataServiceHelper
                .load("ent_prodmanage", "number,mallstatus,status", filters);
        // For example, with "select" = "5,6,7" and product 6 unapproved, the cache becomes "5,7"
        // and a confirm lists product 6. Yes then opens in-stock for 5 and 7.
        for (DynamicObject prod : prods) {
            if ("tblinstock".equals(key)) {
                if (!"C".equalsIgnoreCase(prod.getString("status"))) {
                    confirm = CONFIRMINSTOCK;
                    sb.append(MessageFormat.format(ResManager.loadKDString("商品编码：{0}的商品还未审核。", "EntProdManageList_17", "scm-ent-formplugin", new Object[0]), prod.getString("number"))).append('\n');
                    this.removeProd(prod.getPkValue().toString());
                    continue;
                }

            }

        }
        filter = new QFilter("id", "in", list);
        filters = new QFilter[]{filter};
        // Re-reads the cache after removeProd has pruned it, to tell whether any product is left.
        ArrayList<String> selectList = StringConversionUtil.conversion(this.getPageCache().get("select"));
        // Every product was removed, so only a message is shown, with no confirm and no bill.
        if (sb.length() > 0 && selectList.size() == 0) {
            this.getView().showMessage(
                    ResManager.loadKDString("所选商品均不符合规则。", "EntProdManageList_21", "scm-ent-formplugin", new Object[0]), String.valueOf(sb),
                    MessageTypes.Default);
            return true;
        }
        if (sb.length() > 0) {
            this.getView().showConfirm(ResManager.loadKDString("以下商品不符合规则，请确认是否继续？", "EntProdManageList_22", "scm-ent-formplugin", new Object[0]),
                    String.valueOf(sb), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(confirm));
            return true;
        }

        return false;

    }

    /**
     * Removes every entry equal to the given key, ignoring case, from the cached selection and
     * writes the rest back.
     */
    private void removeProd(String prodpk) {
        ArrayList<String> selectCols = StringConversionUtil.conversion(this.getPageCache().get("select"));
        // Walks backwards so that removing at index i does not shift entries still to be checked.
        for (int i = selectCols.size() - 1; i >= 0; i--) {
            if (prodpk.equalsIgnoreCase(selectCols.get(i))) {
                selectCols.remove(i);
            }
        }
        IPageCache cache = this.getPageCache();
        cache.put("select", String.join(",", selectCols));

    }
}
