/*
 * Drives the product-pool list of the mall product management form. It trims filter fields and
 * list columns according to whether MalOrderUtil reports the new mall version. It also guards the
 * upload, download, price-adjust and relate-protocol operations with queries against product,
 * pool, protocol and request bills. Checks run in beforeDoOperation and cancel the operation with
 * a tip when they fail, while follow-up forms open in afterDoOperation or in the confirm and close
 * callbacks. Upload passes product, pool and supplier ids from beforeDoOperation to
 * afterDoOperation through the page cache, and relating a protocol stores the product set,
 * excluded protocol ids and supplier there for the protocol picker and its close callback.
 */
package kd.scm.ent.formplugin.list;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.parent.TreeListBuildTreePlugin;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 商城商品管理---商品池列表
 *
 */
public class EntProdManageProdPoolList extends TreeListBuildTreePlugin {
    /**
     * Callback id for the confirm shown when some products to be related have no protocol;
     * confirmCallBack opens the protocol picker only when that dialog is answered with Yes.
     */
    private static final String RELATE_PROTOCOL_CONFIRM = "relateProtocolConfirm";
    /**
     * Action id given to the protocol picker's close callback; closedCallBack routes exactly this
     * id to protocolF7CallBack and ignores every other id.
     */
    private static final String OPEN_PROTOCOL_F7_CALL_BACK = "openProtocolF7CallBack";
    /**
     * Page-cache key for the JSON set of product ids chosen for relate-protocol, written in
     * relateProtocolOp and read back in protocolF7CallBack after the picker closes in a later
     * request.
     */
    private static final String RELATE_PROTOCOL_OP_PROD_ID_SET = "relateProtocolOpProdIDSet";
    /**
     * Callback id for the download confirm that downloadValid raises when at least one selected
     * row has protocol status "B"; confirmCallBack then performs the download itself.
     */
    private static final String DOWNLOAD_CONFIRM = "downloadConfirm";
    /**
     * Key for the comma-joined selected product ids, used both as a page-cache key between the two
     * upload phases and as a parameter name for the request form opened by upload, download and
     * relate-protocol.
     */
    public final static String CACHE_ALL_PROD = "allProd";
    /**
     * Key for the comma-joined pool ids; on upload they come from uploadStatusValid, on download
     * from the selected rows.
     */
    public final static String CACHE_PROD_POOL_IDS = "prodPoolIds";
    /**
     * Key for the supplier id; the page cache only holds strings, so afterDoOperation converts the
     * cached text back to Long before passing it on.
     */
    public final static String CACHE_SUPPLIER = "supplier";

    /**
     * Removes filter fields that do not apply to the active mall version. The common filter and
     * the scheme filter get separate hide sets because the scheme filter also offers keys such as
     * "prodpool.mallstatus" and "barcode".
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 是否启用商城新版本
        boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();
        // 商城旧版本‘是否是协议商品’过滤字段隐藏、新版本‘商城状态’过滤字段隐藏
        hideFilterColumn(args.getCommonFilterColumns(), getHideCommonColumn(defaultMalVersion));
        hideFilterColumn(args.getSchemeFilterColumns(), getHideSchemeColumn(defaultMalVersion));
    }

    /**
     * 常用过滤版本隐藏列
     */
    private Set<String> getHideCommonColumn(boolean isMalNewVersion) {
        // The old version hides "isprotocolprod" and the new version hides "mallstatus"; the
        // branches exclude each other, so the set always holds exactly one key.
        Set<String> hideColumnsKey = new HashSet<>(8);
        if (!isMalNewVersion) {
            hideColumnsKey.add("isprotocolprod");
        } else {
            hideColumnsKey.add("mallstatus");
        }
        return hideColumnsKey;
    }

    /**
     * 过滤方案版本隐藏列
     */
    private Set<String> getHideSchemeColumn(boolean isMalNewVersion) {
        // Same split as the common filter, but the old version hides three scheme keys, while the
        // new version still hides only "mallstatus".
        Set<String> hideColumnsKey = new HashSet<>(8);
        if (!isMalNewVersion) {
            hideColumnsKey.add("prodpool.mallstatus");
            hideColumnsKey.add("isprotocolprod");
            hideColumnsKey.add("barcode");
        } else {
            hideColumnsKey.add("mallstatus");
        }
        return hideColumnsKey;
    }

    /**
     * Removes matching columns in place through the iterator, which avoids the
     * ConcurrentModificationException that removing inside a for-each loop would throw. Columns
     * whose field name is not in the set stay in the list, and an empty set leaves the list
     * unchanged.
     */
    private void hideFilterColumn(List<FilterColumn> filterColumns, Set<String> hideCommonColumn) {
        Iterator<FilterColumn> iterator = filterColumns.iterator();
        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            String fieldName = filterColumn.getFieldName();
            if (hideCommonColumn.contains(fieldName)) {
                iterator.remove();
            }
        }
    }

    /**
     * Runs before the grid columns are created, so the visibility and freezing set in
     * malVersionView apply to the grid the user sees.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 商城版本视图控制
        malVersionView(args);
    }

    /**
     * 新旧版本商城列表显示控制
     */
    private void malVersionView(BeforeCreateListColumnsArgs args) {
        // 是否显示新版本
        boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();
        // 隐藏列
        Set<String> hideColumns = malVersionHideColumns(defaultMalVersion);
        // 显示列
        Set<String> showColumns = malVersionShowColumns(defaultMalVersion);
        // 冻结列
        Set<String> fixedColumns = malVersionFixedColumns(defaultMalVersion);
        // Only ListColumn instances are handled, because setFixed is called on that class; other
        // column types keep their defaults. The hide check runs before the show check, so a key
        // present in both sets ends up visible.
        List<IListColumn> listColumns = args.getListColumns();
        for (IListColumn listColumn : listColumns) {
            if (listColumn instanceof ListColumn) {
                String listFieldKey = listColumn.getListFieldKey();
                // 列冻结
                if (fixedColumns.contains(listFieldKey)) {
                    ListColumn listOperationColumn = (ListColumn) listColumn;
                    listOperationColumn.setFixed(true);
                }
                if (hideColumns.contains(listFieldKey)) {
                    // Visibility is passed as an int here: 0 hides the column and 1 shows it.
                    listColumn.setVisible(0);
                }
                if (showColumns.contains(listFieldKey)) {
                    listColumn.setVisible(1);
                }
            }
        }
    }

    /**
     * 商城版本视图控制--冻结
     */
    private Set<String> malVersionFixedColumns(boolean isNewMalVersion) {
        // Freezes number, name and thumbnail only in the new version; the old version gets an
        // empty set, so no column is frozen.
        Set<String> fixedColumns = new HashSet<>(16);
        if (isNewMalVersion) {
            fixedColumns.add("number");
            fixedColumns.add("name");
            fixedColumns.add("thumbnail");
        }
        return fixedColumns;
    }

    /**
     * 商城版本视图控制--隐藏列
     */
    private Set<String> malVersionHideColumns(boolean isNewMalVersion) {
        // The old version hides a fixed list of protocol and pool fields that only the new version
        // uses. The new version hides nothing by default and instead takes the set from the
        // "hideFields" custom parameter of the show parameter, if the opener passed one.
        Set<String> hideColumns = new HashSet<>(16);
        if (!isNewMalVersion) {
            hideColumns.add("isprotocolprod");
            hideColumns.add("supplier.name");
            hideColumns.add("prodpool.mallstatus");
            hideColumns.add("prodpool.salestatus");
            hideColumns.add("prodpool.taxprice");
            hideColumns.add("prodpool.priceeffectdate");
            hideColumns.add("prodpool.priceinvaliddate");
            hideColumns.add("prodpool.effectstatus");
            hideColumns.add("protocol.protocolname");
            hideColumns.add("protocol.protocolstatus");
            hideColumns.add("prodpool.minorderqty");
            hideColumns.add("prodpool.leadtime");
            hideColumns.add("barcode");
            hideColumns.add("prodpool.purplan.name");
        } else {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object hideFieldJson = customParams.get("hideFields");
            if (hideFieldJson != null) {
                // The JSON text is deserialized into a Set that replaces the empty default;
                // without the parameter, hideColumns stays empty and no column is hidden.
                hideColumns = SerializationUtils.fromJsonString((String) hideFieldJson, Set.class);
            }
        }
        return hideColumns;
    }

    /**
     * 商城版本视图控制--显示列
     */
    private Set<String> malVersionShowColumns(boolean isNewMalVersion) {
        // Columns forced visible only in the old version; in the new version the set is empty, so
        // no column is forced visible by malVersionView.
        Set<String> showColumns = new HashSet<>(16);
        if (!isNewMalVersion) {
            showColumns.add("taxprice");
            showColumns.add("mallstatus");
            showColumns.add("surchargename");
            showColumns.add("surchargeamount");
        }
        return showColumns;
    }

    /**
     * For the org reference in the filter, opens the "ent_orgselect" page in a modal with org type
     * "purorg" instead of the standard lookup. Cancelling the event keeps the standard F7 from
     * opening as well; the page closes with callback id "orgclose".
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        if ("bos_org".equals(args.getRefEntityId())) {
            Map<String, Object> paramMap = new HashMap<>(8);
            paramMap.put("orgType", "purorg");
            OpenFormUtil.openDynamicPage(this.getView(), "ent_orgselect", ShowType.Modal, paramMap, new CloseCallBack(this, "orgclose"));
            args.setCancel(true);
        }
    }

    /**
     * In the old mall version, hides the relate-protocol, import-image and info-change toolbar
     * items after each data binding, because those actions are only used by the new version.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (!MalOrderUtil.getDefaultMalVersion()) {
            getView().setVisible(Boolean.FALSE, "tblrelateprotocol", "tblimportimage", "bar_infochange");
        }
    }

    /**
     * Dispatches pre-operation checks by operate key. A failing check calls setCancel(true), so
     * afterDoOperation only acts on operations that passed; any other key passes through
     * untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            case "upload":
                uploadOp(args);
                break;
            case "download":
                // Download re-reads the selection from the database so the checks see current
                // statuses rather than what the grid last showed.
                DynamicObjectCollection prodDynColl = querySelectedProdDynColl();
                downloadOpValid(args, prodDynColl);
                break;
            case "adjprice":
                adjustOp(args);
                break;
            default:
                break;
        }
    }

    /**
     * Validates an upload and caches its ids for afterDoOperation, which then opens the upload
     * request form. The checks run in order: a non-empty selection, one supplier and one protocol,
     * an enabled supplier, audited products with an uploadable pool status, and no pending request
     * or change bill. The first failure shows its message and cancels the operation.
     */
    private void uploadOp(BeforeDoOperationEventArgs args) {
        IListView listview = (IListView) getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // 未选择提示
        if (primaryKeyValues.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请至少选择一件商品。", "EntProdManageList_3",
                "scm-ent-formplugin"));
            args.setCancel(true);
            return;
        }
        // 查询出商品和商品池信息
        DynamicObject[] prodDynArray = BusinessDataServiceHelper.load("ent_prodmanage",
            "id,status,supplier,protocolentry.prodpool,protocolentry.protocol",
            new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
        // 当前选择数据分录
        Object[] entryPrimaryKeyValues = selectedRows.getEntryPrimaryKeyValues();
        // When entry keys are present, the selected protocol entries drive every later check. When
        // the first entry key is null, the rows were picked at header level, and the first
        // protocol entry of each loaded product is used instead; for example, two header rows
        // yield their two first-entry ids.
        Set<Long> entryIdSet = new HashSet<>(entryPrimaryKeyValues.length);
        if (entryPrimaryKeyValues[0] != null) {
            for (Object entryPrimaryKeyValue : entryPrimaryKeyValues) {
                entryIdSet.add((Long) entryPrimaryKeyValue);
            }
        } else {
            // 无分录默认用第一条
            for (DynamicObject dynamicObject : prodDynArray) {
                // Relies on each product having at least one protocol entry, since get(0) is
                // called on the collection without a size check.
                entryIdSet.add(dynamicObject.getDynamicObjectCollection("protocolentry").get(0).getLong("id"));
            }
        }
        // 选中的数据中存在无协议商品和有协议商品
        if (!uploadConsistencyValid(prodDynArray, entryIdSet)) {
            args.setCancel(true);
            return;
        }
        // After uploadConsistencyValid has passed, every loaded product has this supplier, so the
        // first product represents the whole batch.
        Long supplierId = prodDynArray[0].getLong("supplier_id");
        // "-1" is the no-protocol marker that uploadStatusValid and uploadProdAuditValid test for.
        // The inner loop stops at the first selected entry of each product, and consistency was
        // already checked, so any matching entry gives the same protocol id.
        String protocolId = "-1";
        // 获取选中分录的协议
        for (DynamicObject prod : prodDynArray) {
            DynamicObjectCollection entry = prod.getDynamicObjectCollection("protocolentry");
            for (DynamicObject dynamicObject : entry) {
                if (entryIdSet.contains(dynamicObject.getLong("id"))) {
                    DynamicObject protocol = dynamicObject.getDynamicObject("protocol");
                    if (protocol != null) {
                        protocolId = protocol.getString("id");
                    }
                    break;
                }
            }
        }
        // 选择商品的供应商生效
        if (!supplierEffectValid(supplierId)) {
            args.setCancel(true);
            return;
        }
        // Filled by uploadStatusValid with the pool id of each selected entry it accepts, and
        // joined into the cached pool-id string below.
        List<String> prodPoolIdList = new ArrayList<>(primaryKeyValues.length);
        // 选择商品必须已审核、存在可上架商品。若为有协议商品，是否存在多个协议或不同协议头
        boolean uploadStatusValid = uploadStatusValid(prodDynArray, entryIdSet, protocolId, prodPoolIdList);
        if (!uploadStatusValid) {
            args.setCancel(true);
            return;
        }
        // 选择商品存在未审校校核成功的上架申请单以及变更申请
        if (!uploadProdAuditValid(primaryKeyValues, protocolId)) {
            args.setCancel(true);
            return;
        }
        // 参数封装
        String prodPoolCols = String.join(",", prodPoolIdList);
        List<String> prodIdList = new ArrayList<>(primaryKeyValues.length);
        for (Object primaryKeyValue : primaryKeyValues) {
            prodIdList.add(primaryKeyValue.toString());
        }
        String selectCols = String.join(",", prodIdList);
        // 设值参数
        getView().getPageCache().put(CACHE_ALL_PROD, selectCols);
        getView().getPageCache().put(CACHE_PROD_POOL_IDS, prodPoolCols);
        getView().getPageCache().put(CACHE_SUPPLIER, String.valueOf(supplierId));
    }

    /**
     * Stops the download at once when nothing is selected; otherwise downloadValid decides whether
     * the operation continues.
     */
    private void downloadOpValid(BeforeDoOperationEventArgs args, DynamicObjectCollection prodDynColl) {
        if (prodDynColl.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请至少选择一件商品。", "EntProdManageList_3",
                "scm-ent-formplugin"));
            args.setCancel(true);
            return;
        }
        // 下架验证
        boolean downloadValid = downloadValid(prodDynColl);
        if (!downloadValid) {
            args.setCancel(true);
        }
    }

    /**
     * 下架验证
     */
    private boolean downloadValid(DynamicObjectCollection prodDynColl) {
        // Compares each row with the previous one for protocol, audit org and supplier, and checks
        // that its mall status allows a download; the first mismatch shows a tip and returns
        // false. After the loop, pending bills are checked. If any row has protocol status "B", a
        // confirm is shown and false is returned, so the operation is cancelled and the
        // DOWNLOAD_CONFIRM callback takes over.
        boolean haveEffectProtocol = false;
        Long protocolId = null;
        Long auditOrg = null;
        Long supplierId = null;
        Set<Long> prodIds = new HashSet<>(prodDynColl.size());
        for (DynamicObject prodDyn : prodDynColl) {
            // 商城状态为待上架/已上架才能下架
            if (!MallStatusEnum.SOLD.getVal().equals(prodDyn.getString("mallstatus")) && !MallStatusEnum.UNSOLD.getVal().equals(prodDyn.getString("mallstatus"))) {
                // Rows whose pool mall status is neither SOLD nor UNSOLD fail at once, before any
                // of the cross-row comparisons below.
                getView().showTipNotification(ResManager.loadKDString("仅支持对待上架/已上架的商品下架。",
                        "EntProdManageProdPoolList_4",
                        "scm-ent-formplugin"));
                return false;
            }
            // 判断是否有生效状态的协议
            if ("B".equals(prodDyn.getString("protocolstatus"))) {
                // A single row with status "B" is enough to require the confirm, and the loop
                // keeps running so the other rules are still checked for every row.
                haveEffectProtocol = true;
            }
            // 批量选择的商品应为同一个协议商品头
            if (protocolId != null && protocolId != prodDyn.getLong("protocol")) {
                // 若下架商品为无协议商品，与上一个下架商品的商品协议头是否一致
                if (protocolId == 0 || prodDyn.getLong("protocol") == 0) {
                    // The code treats protocol id 0 as no protocol. Mixing 0 with a non-zero id
                    // gets the "handle separately" message, while two different non-zero ids get
                    // the "different protocol" message.
                    getView().showTipNotification(ResManager.loadKDString("选中数据中存在无协议的商品及有协议的商品，请分开走下架流程。",
                            "GoodsManageProdPoolList_28",
                            "scm-pmm-formplugin"));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("批量选择的商品中协议不同，仅支持对同一个协议下的商品批量下架。",
                            "GoodsManageProdPoolList_27",
                            "scm-pmm-formplugin"));
                }
                return false;
            }
            // Remembers this row's protocol so the next row is compared against it; for example,
            // rows with protocols 5, 5, 7 fail on the third row. Audit org and supplier below
            // follow the same pattern.
            protocolId = prodDyn.getLong("protocol");
            // 仅支持商品分录中审批组织相同的商品分录一起下架
            if (auditOrg != null && auditOrg != prodDyn.getLong("auditorg")) {
                getView().showTipNotification(ResManager.loadKDString("仅支持商品分录中审批组织相同的商品分录一起下架。",
                        "GoodsManageProdPoolList_30",
                        "scm-pmm-formplugin"));
                return false;
            }
            auditOrg = prodDyn.getLong("auditorg");
            if (supplierId != null && supplierId != prodDyn.getLong("supplier")) {
                getView().showTipNotification(ResManager.loadKDString("仅支持批量选择同一个供应商的商品分录一起下架。",
                        "GoodsManageProdPoolList_31",
                        "scm-pmm-formplugin"));
                return false;
            }
            supplierId = prodDyn.getLong("supplier");
            // Product ids are collected only for rows that passed every check and are used as the
            // filter in checkProdOtherBill.
            prodIds.add(prodDyn.getLong("id"));
        }
        // 校验是否存在未确认的变更单以及下架申请单
        if (!checkProdOtherBill(protocolId, prodIds)) {
            return false;
        }
        // 下架提示-部分商品关联的协议生效中，下架后无法搜到商品，确定要下架商品 ？
        if (haveEffectProtocol) {
            // Returns false after showing the confirm so that this operation is cancelled;
            // answering Yes makes confirmCallBack run the download itself.
            getView().showConfirm(ResManager.loadKDString("部分商品关联的协议生效中，下架后无法搜到商品，确定要下架商品吗？",
                    "EntProdManageProdPoolList_8", "scm-ent-formplugin"),
                MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(DOWNLOAD_CONFIRM));
            return false;
        }
        return true;
    }

    /**
     * 获取选中商品（对应商品池）是否存在变更单、下架申请单、在审批流中、待确认的变更单不允许下架
     */
    private boolean checkProdOtherBill(Long protocolId, Set<Long> prodIds) {
        // Collects messages from two queries: change bills in "pmm_prodchange_manage" with
        // cfmstatus "A" for these products, and requests in "pmm_prodaudit" with biztype "2" for
        // the same products and protocol. Any hit adds one line per row, and all lines are shown
        // in one dialog with a false result; when both queries return nothing, the check passes.
        QFilter qFilter = new QFilter("prod", "in", prodIds);
        qFilter.and("cfmstatus", "=", "A");
        DynamicObjectCollection prodChangeManages = QueryServiceHelper.query("pmm_prodchange_manage",
                "billno,prod.number",
                qFilter.toArray());
        StringBuilder sb = new StringBuilder();
        for (DynamicObject prodChangeManage : prodChangeManages) {
            String msg = ResManager.loadKDString("商品%1$s存在待确认的变更单：%2$s，不允许下架。",
                    "GoodsManageProdPoolList_25",
                    "scm-pmm-formplugin");
            sb.append(String.format(msg, prodChangeManage.getString("prod.number"),
                    prodChangeManage.getString("billno"))).append("\n");
        }
        // The protocol filter uses the id shared by all rows checked in downloadValid, so only
        // requests under that one protocol count.
        QFilter qFilterRequest = new QFilter("entryentity.goods", "in", prodIds);
        qFilterRequest.and("cfmstatus", "=", "A");
        qFilterRequest.and("biztype", "=", "2");
        qFilterRequest.and("protocolid", "=", protocolId);
        DynamicObjectCollection prodRequests = QueryServiceHelper.query("pmm_prodaudit",
                "billno,entryentity.goods.id goods,entryentity.goods.number goodsnumber",
                qFilterRequest.toArray());
        for (DynamicObject prodRequest : prodRequests) {
            String msg = ResManager.loadKDString("商品%1$s存在待审批的下架申请单：%2$s，不允许下架。",
                    "GoodsManageProdPoolList_29",
                    "scm-pmm-formplugin");
            sb.append(String.format(msg, prodRequest.getString("goodsnumber"), prodRequest.getString("billno"))).append(
                    "\n");
        }
        // Messages from both queries go into one builder, so the user sees every blocking bill at
        // once instead of one at a time.
        if (sb.length() > 0) {
            getView().showMessage(ResManager.loadKDString("下架失败",
                    "GoodsManageProdPoolList_26",
                    "scm-pmm-formplugin"), sb.toString(), MessageTypes.Default);
            return false;
        }
        return true;
    }

    /**
     * Opens a new "ent_prodrequest" bill in a main tab. It passes biztype "download", the
     * comma-joined product and pool ids, and the supplier of the first row, which downloadValid
     * has checked to be shared by all rows. The caller must pass a non-empty collection, because
     * get(0) is read without a check.
     */
    private void downloadToProdRequest(DynamicObjectCollection prodDynColl) {
        Map<String, Object> params = new HashMap<>(8);
        // 该参数用于区分上下架
        params.put("biztype", "download");
        List<String> prodPoolIds = new ArrayList<>(prodDynColl.size());
        List<String> prodIds = new ArrayList<>(prodDynColl.size());
        for (DynamicObject prodDyn : prodDynColl) {
            prodPoolIds.add(prodDyn.getString("prodpool"));
            prodIds.add(prodDyn.getString("id"));
        }
        params.put(CACHE_ALL_PROD, String.join(",", prodIds));
        params.put(CACHE_PROD_POOL_IDS, String.join(",", prodPoolIds));
        params.put(CACHE_SUPPLIER, prodDynColl.get(0).getLong("supplier"));
        getView().showForm(BillFormUtil.assembleShowBillFormParam(
                "ent_prodrequest",
                ShowType.MainNewTabPage,
                OperationStatus.ADDNEW,
                0L, params,
                null));
    }

    /**
     * Checks every product against the first product's supplier and every selected entry against
     * the first selected entry's protocol, using "-1" for an entry without a protocol. An empty
     * protocolId means not yet set, which is different from "-1". For example, entries with null
     * and then 8 give the mixed message; entries 8 and 9 give the different-protocol message.
     */
    private boolean uploadConsistencyValid(DynamicObject[] prodDynArray, Set<Long> entryIdSet) {
        String protocolId = "";
        String supplier = "";
        for (DynamicObject prodDyn : prodDynArray) {
            String supplierId = prodDyn.getString("supplier_id");
            // 批量选择的商品均为相同供应商,本组织内均是单供应维护，因为没有加规则，此处作为防呆
            if (StringUtils.isBlank(supplier)) {
                supplier = supplierId;
            } else if (!supplier.equals(supplierId)) {
                getView().showTipNotification(ResManager.loadKDString("此处一次只能对一家供应商的内容进行操作。",
                        "EntProdManageList_28",
                        "scm-ent-formplugin"));
                return false;
            }
            DynamicObjectCollection protocolEntry = prodDyn.getDynamicObjectCollection("protocolentry");
            for (DynamicObject entry : protocolEntry) {
                if (!entryIdSet.contains(entry.getLong("id"))) {
                    continue;
                }
                DynamicObject protocolDyn = entry.getDynamicObject("protocol");
                // 首次循环获取协议
                if (StringUtils.isBlank(protocolId)) {
                    protocolId =
                            protocolDyn == null ? "-1" : protocolDyn.getString("id");
                    continue;
                }
                // 批量选择的协议均应一致，若为无协议商品，与其他协议进行比较
                if (protocolDyn == null && !protocolId.equals("-1") || protocolDyn != null && protocolId.equals(
                        "-1")) {
                    getView().showTipNotification(ResManager.loadKDString("选中数据中存在无协议的商品及有协议的商品，请分开走上架流程。",
                            "EntProdManageProdPoolList_10",
                            "scm-ent-formplugin"));
                    return false;
                }
                // 批量选择的协议均应应为同一个协议头
                if (protocolDyn != null && !protocolId.equals(protocolDyn.getString("id"))) {
                    getView().showTipNotification(ResManager.loadKDString("批量选择的商品中协议不同，仅支持对同一个协议下的商品批量上架。",
                            "EntProdManageProdPoolList_11",
                            "scm-ent-formplugin"));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 选择商品的供应商生效的验证
     */
    private boolean supplierEffectValid(Long supplierId) {
        // Reads one supplier row by id. An enable value of "0" and a mall status of "C" each block
        // the upload with their own tip, and the enable check runs first.
        DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier",
                "id,enable,mallstatus",
                new QFilter[]{new QFilter("id", "=", supplierId)});
        String enable = supplier.getString("enable");
        String mallStatus = supplier.getString("mallstatus");
        if ("0".equals(enable)) {
            getView().showTipNotification(ResManager.loadKDString("商品供应商已禁用，商品无法上架。",
                    "EntProdManageProdPoolList_25",
                    "scm-ent-formplugin"));
            return false;
        }
        if ("C".equals(mallStatus)) {
            getView().showTipNotification(ResManager.loadKDString("商品供应商已冻结，商品无法上架。",
                    "EntProdManageProdPoolList_26",
                    "scm-ent-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Runs two checks in order. First it looks for "ent_prodrequest" bills with biztype "1" on
     * these products whose cfmstatus is not B, C or D, narrowed to the selected protocol unless
     * protocolId is "-1". Then it looks for "ent_prodchange_manage" change bills with cfmstatus
     * "A". Each check lists the product and bill numbers it finds and returns false on any hit.
     */
    private boolean uploadProdAuditValid(Object[] primaryKeyValues, String protocolId) {
        // 选择商品存在未审校校核成功的上架申请单
        QFilter qFilter = new QFilter("entryentity.goods", "in", primaryKeyValues);
        // 协议Id不为“-1”，说明是有协议
        if (!"-1".equals(protocolId)) {
            // Long.valueOf needs numeric text; this branch only runs for an id taken from a
            // protocol object, because the "-1" marker is excluded above.
            qFilter.and(new QFilter("protocolid", "=", Long.valueOf(protocolId)));
        }
        qFilter.and(new QFilter("cfmstatus", "!=", "B")).and(new QFilter("cfmstatus", "!=",
                "D")).and(new QFilter("cfmstatus", "!=", "C"));
        qFilter.and("biztype", "=", "1");
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("ent_prodrequest",
                "id,billno,entryentity.goods.id goods,entryentity.goods.number goodsnumber", new QFilter[]{qFilter});
        // Each returned row is one request entry, so a request with several selected goods adds
        // one line per product.
        if (dynamicObjects.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (DynamicObject dynamicObject : dynamicObjects) {
                String msg = ResManager.loadKDString("商品编码：%1$s，上架申请单：%2$s", "EntProdManageProdPoolList_20",
                        "scm-pmm-formplugin");
                sb.append(String.format(msg, dynamicObject.getString("goodsnumber"), dynamicObject.getString("billno"))).append("\n");
            }
            getView().showMessage(ResManager.loadKDString("选中的部分商品存在未审批的上架申请单，请先审批通过。",
                            "EntProdManageProdPoolList_12",
                            "scm-ent-formplugin"),
                    sb.toString(), MessageTypes.Default);
            return false;
        }
        // 选择商品存在待确认的变更单，不允许上架
        QFilter qFilterChange = new QFilter("prod", "in", primaryKeyValues);
        qFilterChange.and("cfmstatus", "=", "A");
        DynamicObjectCollection prodChangeManages = QueryServiceHelper.query("ent_prodchange_manage",
                "billno,prod.number",
                qFilterChange.toArray());
        StringBuilder sb = new StringBuilder();
        for (DynamicObject prodChangeManage : prodChangeManages) {
            String msg = ResManager.loadKDString("商品%1$s存在待确认的变更单：%2$s，不允许上架。",
                    "GoodsManageProdPoolList_24",
                    "scm-pmm-formplugin");
            sb.append(String.format(msg, prodChangeManage.getString("prod.number"),
                    prodChangeManage.getString("billno"))).append("\n");
        }
        if (sb.length() > 0) {
            getView().showMessage(ResManager.loadKDString("上架失败",
                    "GoodsManageProdPoolList_32",
                    "scm-pmm-formplugin"), sb.toString(), MessageTypes.Default);
            return false;
        }
        return true;
    }

    /**
     * Requires every product to have the AUDIT status, then decides by each selected entry's pool
     * mall status. SOLDOUT, BACKMODIFY and TEMPSTATUS may be uploaded when there is no protocol or
     * the protocol status is "B"; UNSOLD and SOLD fail with their own tips. An entry with any
     * other status passes, and its pool id is appended to prodPoolIdList.
     */
    private boolean uploadStatusValid(DynamicObject[] prodDynArray, Set<Long> entryIdSet, String protocolId,
                                      List<String> prodPoolIdList) {
        for (DynamicObject prodDyn : prodDynArray) {
            if (!BillStatusEnum.AUDIT.getVal().equals(prodDyn.getString("status"))) {
                getView().showTipNotification(ResManager.loadKDString("商品还未审核，不允许上架。",
                        "EntProdManageProdPoolList_7",
                        "scm-ent-formplugin"));
                return false;
            }
            DynamicObjectCollection protocolEntry = prodDyn.getDynamicObjectCollection("protocolentry");
            for (DynamicObject entry : protocolEntry) {
                if (!entryIdSet.contains(entry.getLong("id"))) {
                    continue;
                }
                // 验证商品池的商城状态
                DynamicObject prodPoolDyn = entry.getDynamicObject("prodpool");
                // Reads the pool of each selected entry without a null check, so every selected
                // entry must reference a pool.
                String mallStatus = prodPoolDyn.getString("mallstatus");
                if (MallStatusEnum.SOLDOUT.getVal().equals(mallStatus) || MallStatusEnum.BACKMODIFY.getVal().equals(mallStatus) || MallStatusEnum.TEMPSTATUS.getVal().equals(mallStatus)) {
                    DynamicObject protocolDyn = entry.getDynamicObject("protocol");
                    // 判断协议状态--无协议或生效中，才能更新为上架
                    if (!"-1".equals(protocolId) && !"B".equals(protocolDyn.getString("protocolstatus"))) {
                        getView().showTipNotification(ResManager.loadKDString("仅支持生效中的协议或无协议的商品上架。",
                                "EntProdManageProdPoolList_0",
                                "scm-ent-formplugin"));
                        return false;
                    }
                } else if (MallStatusEnum.UNSOLD.getVal().equals(mallStatus)) {
                    getView().showTipNotification(ResManager.loadKDString("商品未生效，待生效后自动上架，无需人工处理。",
                            "EntProdManageProdPoolList_13",
                            "scm-ent-formplugin"));
                    return false;
                } else if (MallStatusEnum.SOLD.getVal().equals(mallStatus)) {
                    getView().showTipNotification(ResManager.loadKDString("部分商品已上架，无需重复上架，请重新勾选。",
                            "EntProdManageProdPoolList_21",
                            "scm-ent-formplugin"));
                    return false;
                }
                // 获取商品池Id
                prodPoolIdList.add(prodPoolDyn.getString("id"));
            }
        }
        return true;
    }

    /**
     * Checks for a non-empty selection and then runs adjustValid. After that it serializes the
     * distinct pool ids to JSON and opens a new "ent_pricerequest" bill with the first row's
     * supplier, which adjustValid proved common to all rows.
     */
    private void adjustOp(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection prodDynColl = querySelectedProdDynColl();
        if (prodDynColl.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请至少选择一件商品。", "EntProdManageList_3",
                    "scm-ent-formplugin"));
            args.setCancel(true);
            return;
        }

        if (!adjustValid(prodDynColl)) {
            args.setCancel(true);
            return;
        }

        Set<Long> prodPoolIdSet = new HashSet<>(prodDynColl.size());
        // A set is used because several rows can point to the same pool, and the price request
        // needs each pool only once.
        prodDynColl.forEach(prodDyn -> prodPoolIdSet.add(prodDyn.getLong("prodpool")));
        Map<String, Object> param = new HashMap<>();
        param.put("prodPoolIdSet", SerializationUtils.toJsonString(prodPoolIdSet));
        param.put("supplier", prodDynColl.get(0).getLong("supplier"));
        getView().showForm(BillFormUtil.assembleShowBillFormParam("ent_pricerequest",
                ShowType.MainNewTabPage,
                OperationStatus.ADDNEW,
                0L, param,
                null));
    }

    /**
     * 价格调整校验
     */
    private boolean adjustValid(DynamicObjectCollection prodDynColl) {
        // Each row must match the first row's supplier and audit org, have a blank protocol status
        // or status "A" or "B", and have mall status SOLD or UNSOLD. After the loop, any
        // "ent_pricerequest" with cfmstatus "A" on one of the pools blocks the adjustment and
        // lists every hit.
        String auditOrgId = "";
        String supplier = "";
        // 批量调价选择的商品必须同一家供应商、同一审批组织
        Set<Long> prodPoolIdSet = new HashSet<>(prodDynColl.size());
        for (DynamicObject prodDyn : prodDynColl) {
            // 判断是否同一家供应商
            String supplierId = prodDyn.getString("supplier");
            if (StringUtils.isBlank(supplier)) {
                supplier = supplierId;
            } else if (!supplier.equals(supplierId)) {
                getView().showTipNotification(ResManager.loadKDString("此处一次只能对一家供应商的内容进行操作。",
                        "EntProdManageList_28",
                        "scm-ent-formplugin"));
                return false;
            }
            // 有协议商品，协议需为未生效，或者生效中
            String protocolStatus = prodDyn.getString("protocolstatus");
            // A blank status means the row has no protocol, which is allowed; only rows with a
            // protocol in some other status are rejected.
            if (StringUtils.isNotBlank(protocolStatus) && !"A".equals(protocolStatus) && !"B".equals(protocolStatus)) {
                getView().showTipNotification(ResManager.loadKDString("仅支持对未生效或生效中的协议商品进行调价。",
                        "EntProdManageProdPoolList_15",
                        "scm-ent-formplugin"));
                return false;
            }
            // 判断审批单位是否是同一个
            String auditOrg = prodDyn.getString("auditorg");
            if (StringUtils.isBlank(auditOrgId)) {
                auditOrgId = auditOrg;
            } else if (!auditOrgId.equals(auditOrg)) {
                getView().showTipNotification(ResManager.loadKDString("提交调价申请的商品对应的审批单位需相同。",
                        "EntProdManageProdPoolList_16",
                        "scm-ent-formplugin"));
                return false;
            }
            String mallStatus = prodDyn.getString("mallstatus");
            if (!MallStatusEnum.SOLD.getVal().equals(mallStatus) && !MallStatusEnum.UNSOLD.getVal().equals(mallStatus)) {
                getView().showTipNotification(ResManager.loadKDString("仅支持对已上架或待上架的商品进行调价。",
                        "EntProdManageProdPoolList_17",
                        "scm-ent-formplugin"));
                return false;
            }
            prodPoolIdSet.add(prodDyn.getLong("prodpool"));
        }

        // 提交调价申请之前，验证有价格调整单未关闭、不允许再次提交调价申请
        QFilter qFilter = new QFilter("entryentity.prodpool", "in", prodPoolIdSet);
        qFilter.and(new QFilter("cfmstatus", "=", "A"));
        DynamicObjectCollection priceRequestDynColl = QueryServiceHelper.query("ent_pricerequest",
                "id,cfmstatus,entryentity.goods.number goods,entryentity.prodpool.protocol.billno protocol",
                qFilter.toArray());
        StringBuilder sb = new StringBuilder();
        for (DynamicObject priceRequestDyn : priceRequestDynColl) {
            String prodNumber = priceRequestDyn.getString("goods");
            // The query aliases the protocol bill number as "protocol"; a null value chooses the
            // shorter message that names only the product.
            if (priceRequestDyn.getString("protocol") == null) {
                sb.append(String.format(ResManager.loadKDString("商品“%1$s”有待审批的调价申请，不能再次提起调价申请。",
                        "EntProdManageProdPoolList_28",
                        "scm-ent-formplugin"), prodNumber)).append("\n");
            } else {
                sb.append(String.format(ResManager.loadKDString("存在待审批的调价申请，不能再次提起调价申请。商品编码：%1$s，协议编码：%2$s。",
                        "EntProdManageProdPoolList_18",
                        "scm-ent-formplugin"), prodNumber, priceRequestDyn.getString("protocol"))).append("\n");
            }
        }
        if (sb.length() > 0) {
            getView().showMessage(ResManager.loadKDString("所选商品不符合规则。",
                            "EntProdManageProdPoolList_19",
                            "scm-ent-formplugin"),
                    String.valueOf(sb), MessageTypes.Default);
            return false;
        }
        return true;
    }

    /**
     * Ignores missing or failed results and the refresh and close keys, then continues by operate
     * key. Upload opens the request form from cached ids, relate-protocol starts the picker flow,
     * and download either runs the pool download or opens a download request.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        if (null == result || !result.isSuccess()) {
            return;
        }
        String itemKey = args.getOperateKey();
        if (itemKey.equalsIgnoreCase("refresh") || itemKey.equalsIgnoreCase("close")) {
            return;
        }
        switch (itemKey) {
            case "upload": {
                // 上架
                Map<String, Object> param = new HashMap<>(8);
                // 选择所有商品
                String allProd = this.getPageCache().get(CACHE_ALL_PROD);
                if (StringUtils.isNotEmpty(allProd)) {
                    param.put(CACHE_ALL_PROD, allProd);
                    // 获取商品池Id
                    String prodPoolIds = this.getPageCache().get(CACHE_PROD_POOL_IDS);
                    param.put(CACHE_PROD_POOL_IDS, prodPoolIds);
                    // 供应商
                    String supplierId = this.getPageCache().get(CACHE_SUPPLIER);
                    // The supplier is added only when cached, and its text is converted back to
                    // Long for the form parameter.
                    if (StringUtils.isNotEmpty(supplierId)) {
                        param.put(CACHE_SUPPLIER, Long.valueOf(supplierId));
                    }
                    getView().showForm(BillFormUtil.assembleShowBillFormParam(
                            "ent_prodrequest",
                            ShowType.MainNewTabPage,
                            OperationStatus.ADDNEW,
                            0L, param,
                            null));
                }
                break;
            }
            case "relateprotocol":
                // Runs only after the relateprotocol operation itself reported success, so the
                // protocol checks start from a completed operation.
                relateProtocolOp();
                break;
            case "download":
                // 下架-基于商城老版
                if (!MalOrderUtil.getDefaultMalVersion()) {
                    downloadOp(querySelectedProdDynColl());
                    break;
                } else {
                    // 商城新版，跳申请单
                    downloadToProdRequest(querySelectedProdDynColl());
                }
            default:
                break;
        }
    }

    /**
     * Reloads the rows by header id and stops when the data has changed and nothing comes back, or
     * when the user lacks the protocol query permission. Every product must be audited and share
     * one supplier. Protocol ids of the products and of their pending requests are cached for the
     * picker's exclusion filter. If any product has no protocol, a confirm comes first; otherwise
     * the picker opens at once.
     */
    private void relateProtocolOp() {
        // 选中分录数据最新的id
        DynamicObjectCollection prodDynColl = queryProdDynCollByPKId();
        if (prodDynColl.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("数据已更新，请刷新后再次选择。",
                    "EntProdManageList_30",
                    "scm-ent-formplugin"));
            return;
        }

        if (!checkHasProtocolViewPermission()) {
            return;
        }

        // The set removes duplicate product ids, because queryProdDynCollByPKId returns one row
        // for each protocol entry of a product.
        Set<Long> prodIDSet = new HashSet<>(prodDynColl.size());
        List<Long> protocolIdList = new ArrayList<>(prodDynColl.size());
        boolean containNoProtocol = false;
        String supplier = "";
        for (DynamicObject prodDyn : prodDynColl) {
            if (!BillStatusEnum.AUDIT.getVal().equals(prodDyn.getString("status"))) {
                getView().showTipNotification(ResManager.loadKDString("商品还未审核，不允许关联商城协议。",
                        "EntProdManageProdPoolList_14",
                        "scm-ent-formplugin"));
                return;
            }
            prodIDSet.add(prodDyn.getLong("id"));
            // The code treats protocol id 0 as no protocol, which sets the flag that triggers the
            // confirm below.
            long protocol = prodDyn.getLong("protocol");
            // 判断无协议
            if (protocol == 0) {
                containNoProtocol = true;
            } else {
                protocolIdList.add(protocol);
            }
            // 批量选择的商品应为同一个供应商
            if (StringUtils.isBlank(supplier)) {
                supplier = prodDyn.getString("supplier");
                continue;
            }
            if (!supplier.equals(prodDyn.getString("supplier"))) {
                getView().showTipNotification(ResManager.loadKDString("仅支持对同一个供应商的商品关联无清单协议。",
                        "EntProdManageProdPoolList_29",
                        "scm-ent-formplugin"));
                return;
            }

        }
        // Appends to protocolIdList the protocolid of each "pmm_prodaudit" request for these
        // products with cfmstatus "E" or "A", so those protocols are excluded from the picker as
        // well.
        getProtocolQFilter(prodIDSet, protocolIdList);
        // 存储关联生效商品Id
        getPageCache().put(RELATE_PROTOCOL_OP_PROD_ID_SET, SerializationUtils.toJsonString(prodIDSet));
        // 存储协议头Id
        getPageCache().put("protocolIdList", SerializationUtils.toJsonString(protocolIdList));
        // 供应商
        getPageCache().put("relateSupplier", supplier);

        // 包含无协议商品，确认关联，
        if (containNoProtocol) {
            getView().showConfirm(ResManager.loadKDString("该商品已设置为非协议商品，关联协议则更新价格及适用组织范围，确认要关联吗？",
                    "EntProdManageProdPoolList_1",
                    "scm-ent-formplugin"),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(RELATE_PROTOCOL_CONFIRM));
            return;
        }
        openProtocolF7();
    }

    private void getProtocolQFilter(Set<Long> prodIDSet, List<Long> protocolIdList) {
        QFilter qFilter = new QFilter("entryentity.goods", "in", prodIDSet);
        qFilter.and(new QFilter("cfmstatus", "=", "E").or(new QFilter("cfmstatus", "=",
                "A")));
        DynamicObjectCollection prodAudits = QueryServiceHelper.query("pmm_prodaudit",
                "protocolid", qFilter.toArray());
        prodAudits.forEach(prodAudit -> protocolIdList.add(prodAudit.getLong("protocolid")));
    }

    /**
     * Builds the picker filter for "ent_priceprotocol_bd": party B must be the cached supplier,
     * the protocol status must be A or B, the protocol must be audited, its confirm status must be
     * C, it must have no entry rows, and its id must not be in the cached list. The picker opens
     * as a 960 by 580 single-select modal with the close callback.
     */
    private void openProtocolF7() {
        IFormView view = getView();
        // 获取供应商
        String relateSupplier = getPageCache().get("relateSupplier");
        // 商品供应商
        QFilter protocolQFilter = new QFilter("partyb", "=", Long.valueOf(relateSupplier));
        protocolQFilter.and(new QFilter("protocolstatus", "=", "A").or("protocolstatus", "=",
                "B"));
        protocolQFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()));
        protocolQFilter.and(new QFilter("confirmstatus", "=", "C"));
        // 为无清单协议
        protocolQFilter.and(new QFilter("entryentity", "=", null));

        String protocolIdListJson = getPageCache().get("protocolIdList");
        // The id exclusion is only added when cached list text exists.
        if (StringUtils.isNotBlank(protocolIdListJson)) {
            List<Long> protocolIdList = SerializationUtils.fromJsonString(protocolIdListJson, List.class);
            protocolQFilter.and(new QFilter("id", "not in", protocolIdList));
        }
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setLookUp(true);
        listShowParameter.getListFilterParameter().setFilter(protocolQFilter);
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("ent_priceprotocol_bd");
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // With single selection, protocolF7CallBack can rely on the first returned row being the
        // chosen protocol.
        listShowParameter.setMultiSelect(false);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, OPEN_PROTOCOL_F7_CALL_BACK));
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(listShowParameter);
    }

    /**
     * Runs the "download" operation of "ent_prodpool" on the pool id of each row, with ishasright
     * true and isStrict false. On failure, every error message is joined, and the title shows
     * whether some pools succeeded, based on a non-empty success id list. On success, the list is
     * refreshed. The return value is the operation's success flag.
     */
    private boolean downloadOp(DynamicObjectCollection prodDynColl) {
        List<Long> prodPoolIdList = new ArrayList<>(prodDynColl.size());
        for (DynamicObject dynamicObject : prodDynColl) {
            prodPoolIdList.add(dynamicObject.getLong("prodpool"));
        }
        OperateOption option = OperateOption.create();
        // 已有权限
        option.setVariableValue("ishasright", String.valueOf(true));
        // 不严格校验
        option.setVariableValue("isStrict", String.valueOf(false));
        OperationResult operationResult = OperationServiceHelper.executeOperate("download",
                "ent_prodpool", prodPoolIdList.toArray(new Object[0]), option);
        if (!operationResult.isSuccess()) {
            StringBuilder messageError = new StringBuilder();
            operationResult.getAllErrorOrValidateInfo().forEach(
                    r -> messageError.append(r.getMessage()).append("\n\t"));
            if (operationResult.getSuccessPkIds().size() > 0) {
                getView().showMessage(ResManager.loadKDString("部分商品下架失败。",
                                "EntProdManageProdPoolList_5",
                                "scm-ent-formplugin"),
                        messageError.toString(), MessageTypes.Default);
            } else {
                getView().showMessage(ResManager.loadKDString("下架失败",
                                "EntProdManageProdPoolList_6",
                                "scm-ent-formplugin"),
                        messageError.toString(), MessageTypes.Default);
            }
            return false;
        } else {
            BillList billList = getControl("billlistap");
            billList.refresh();
        }
        return true;
    }

    /**
     * 查询选中的商城商品数据（因两种筛选，选中数据带上商城状态、供应商、商品池id、协议、协议状态、审批组织），在还没过滤的情况下
     */
    private DynamicObjectCollection querySelectedProdDynColl() {
        // Returns an empty collection when nothing is selected. By default it filters on header
        // ids, which returns one row per protocol entry of each product. When entry keys are
        // present and the first is not null, it filters on protocolentry.id, so only the chosen
        // entries come back; for example, two entries of one product give two rows with the same
        // id but different pools.
        IListView listview = (IListView) getView();
        ListSelectedRowCollection selectCol = listview.getSelectedRows();
        if (selectCol.isEmpty()) {
            return new DynamicObjectCollection();
        }
        Object[] entryPrimaryKeyValues = selectCol.getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", "in", entryPrimaryKeyValues);
        if (selectCol.getEntryPrimaryKeyValues().length > 0 && selectCol.getEntryPrimaryKeyValues()[0] != null) {
            entryPrimaryKeyValues = selectCol.getEntryPrimaryKeyValues();
            qFilter = new QFilter("protocolentry.id", "in", entryPrimaryKeyValues);
        }
        return QueryServiceHelper.query("ent_prodmanage", "id,supplier,protocolentry.prodpool.id prodpool," +
                        "protocolentry.prodpool.mallstatus mallstatus,protocolentry.prodpool.auditorg auditorg," +
                        "protocolentry.protocol.id protocol," +
                        "protocolentry.protocol.protocolstatus protocolstatus",
                qFilter.toArray());
    }

    /**
     * 查询选中的商城商品数据（因两种筛选，选中数据带上商城状态、供应商、商品池id、协议、协议状态、审批组织），在还没过滤的情况下。根据id查询，防止数据联动刷新
     */
    private DynamicObjectCollection queryProdDynCollByPKId() {
        // Always filters on header ids, so every protocol entry of each selected product is
        // returned, with status added for the audit check in relateProtocolOp.
        IListView listview = (IListView) getView();
        ListSelectedRowCollection selectCol = listview.getSelectedRows();
        Object[] primaryKeyValues = selectCol.getPrimaryKeyValues();
        return QueryServiceHelper.query("ent_prodmanage", "id,supplier,status," +
                        "protocolentry.prodpool.id prodpool,protocolentry.prodpool.mallstatus mallstatus,protocolentry.prodpool.auditorg auditorg," +
                        "protocolentry.protocol.id protocol," +
                        "protocolentry.protocol.protocolstatus protocolstatus" ,
                new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
    }

    /**
     * Handles the two confirm ids; a result other than Yes does nothing. For the relate confirm it
     * opens the protocol picker. For the download confirm it re-reads the selection, then opens a
     * download request in the new version or runs downloadOp in the old version and shows a
     * success tip when that returns true.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (RELATE_PROTOCOL_CONFIRM.equals(callBackId)) {
            if (messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) != 0) {
                return;
            }
            openProtocolF7();
        }
        if (DOWNLOAD_CONFIRM.equals(callBackId)) {
            if (messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) != 0) {
                return;
            }
            DynamicObjectCollection prodDynColl = querySelectedProdDynColl();
            if (MalOrderUtil.getDefaultMalVersion()) {
                downloadToProdRequest(querySelectedProdDynColl());
            }
            if (!MalOrderUtil.getDefaultMalVersion() && downloadOp(prodDynColl)) {
                getView().showSuccessNotification(ResManager.loadKDString("下架成功",
                        "EntProdManageProdPoolList_22",
                        "scm-ent-formplugin"));
            }

        }
    }

    /**
     * Only the protocol picker's action id is routed here; the "orgclose" id and any other id
     * reach nothing beyond the base class handling.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case OPEN_PROTOCOL_F7_CALL_BACK:
                protocolF7CallBack(closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    /**
     * 协议F7选择返回
     */
    private void protocolF7CallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A null return means the picker closed without a selection. Otherwise it loads the chosen
        // protocol and its orgs, blocks the relation if these products already have open upload
        // requests under that protocol, and blocks it if the org and period overlap with current
        // pool protocols. Only then does it open an upload request carrying the protocol id.
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        // 选中商品Id
        Set<Long> relateProtocolOpProdIdSet = SerializationUtils.fromJsonString(getPageCache().get(RELATE_PROTOCOL_OP_PROD_ID_SET),
                Set.class);
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
        // The picker is single-select, so index 0 is the chosen protocol.
        Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
        // The query flattens both entry collections, so one protocol can give several rows; the
        // org set below removes the repeats, and row 0 supplies header fields such as dates and
        // isgoodvisible.
        DynamicObjectCollection pmmProtocolDynColl = QueryServiceHelper.query("pmm_protocol",
                "id,purmode,isgoodvisible,effectdate,invaliddate,entryentity.orgname.id orgname," +
                        "entryentity1.materialname materialname",
                new QFilter[]{new QFilter("id", "=", primaryKeyValue)});
        // 协议头中适用的组织
        Set<Long> protocolOrgSet = new HashSet<>(pmmProtocolDynColl.size());
        for (DynamicObject dynamicObject : pmmProtocolDynColl) {
            protocolOrgSet.add(dynamicObject.getLong("orgname"));
        }

        // 提交关联无清单协议审批，验证有上架申请单未关闭、不允许再次提交关联无清单协议审批，集合：协议单号，商品编码
        QFilter prodRequestQFilter = new QFilter("entryentity.goods", "in", relateProtocolOpProdIdSet);
        prodRequestQFilter.and(new QFilter("protocolid", "=", primaryKeyValue));
        prodRequestQFilter.and(new QFilter("cfmstatus", "=", "E").or(new QFilter("cfmstatus",
                "=", "A")));
        DynamicObjectCollection prodRequestDynColl = QueryServiceHelper.query("ent_prodrequest",
                "id,protocolid.id protocolid,protocolid.billno protocolbillno," +
                        "entryentity.goods.id goods,entryentity.goods.number goodsnumber",
                prodRequestQFilter.toArray());
        //提交关联无清单协议审批
        StringBuilder requestSb = new StringBuilder();
        for (DynamicObject dynamicObject : prodRequestDynColl) {
            requestSb.append(String.format(ResManager.loadKDString(
                            "商品编码：%1$s，协议编码：%2$s",
                            "EntProdManageProdPoolList_23",
                            "scm-ent-formplugin"), dynamicObject.getString("goodsnumber"),
                    dynamicObject.getString("protocolbillno")));
        }
        // Any open request found stops the flow before the pools are loaded, so the overlap check
        // never runs in that case.
        if (requestSb.length() > 0) {
            getView().showMessage(ResManager.loadKDString("部分商品的协议已存在未审核的上架申请单，请查看详情。",
                            "EntProdManageProdPoolList_24",
                            "scm-ent-formplugin"),
                    requestSb.toString(), MessageTypes.Default);
            return;
        }

        // 选中商品池
        DynamicObject[] prodPoolDynArray = BusinessDataServiceHelper.load(
                "ent_prodpool",
                "id,protocol,goods,isgoodvisible,entryentity.orgname",
                new QFilter[]{new QFilter("goods", "in", relateProtocolOpProdIdSet)});

        // 通过协议下适用的组织是否与商品额定的组织相交来判断
        StringBuilder sb = checkOrgIntersection(prodPoolDynArray, pmmProtocolDynColl.get(0),
                protocolOrgSet);
        if (sb.length() > 0) {
            getView().showMessage(ResManager.loadKDString("部分商品的协议有效期存在交叉，无法提交，请查看详情。",
                            "EntProdManageProdPoolList_3",
                            "scm-ent-formplugin"),
                    sb.toString(), MessageTypes.Default);
            return;
        }

        // Takes the supplier from the first pool's goods, which relateProtocolOp made common to
        // all products; at least one pool must match the product set.
        Long supplierId = prodPoolDynArray[0].getDynamicObject("goods").getDynamicObject("supplier").getLong("id");
        List<String> prodIdList = new ArrayList<>(relateProtocolOpProdIdSet.size());
        relateProtocolOpProdIdSet.forEach(prodId -> prodIdList.add(String.valueOf(prodId)));
        // 走上架流程，其中商品来源于'关联协议
        Map<String, Object> param = new HashMap<>(8);
        String selectCols = String.join(",", prodIdList);
        // The request form gets the product ids, the supplier and the chosen protocol id, so the
        // upload it starts is tied to that protocol.
        param.put(CACHE_ALL_PROD, selectCols);
        param.put(CACHE_SUPPLIER, supplierId);
        param.put("protocolId", primaryKeyValue);
        getView().showForm(BillFormUtil.assembleShowBillFormParam(
                "ent_prodrequest",
                ShowType.MainNewTabPage,
                OperationStatus.ADDNEW,
                0L, param,
                null));
    }

    /**
     * For each pool whose current protocol exists, whose status is not C or D, and whose period
     * overlaps the chosen protocol, it adds lines to the report. If either side has isgoodvisible
     * set, one line is added. Otherwise one line is added for every chosen-protocol org that also
     * appears in the pool's org entries; for example, orgs {1,2} against {2,3} give one line, and
     * {1,2} against {1,2} give two.
     */
    private StringBuilder checkOrgIntersection(DynamicObject[] prodPoolDynArray, DynamicObject pmmProtocolDyn,
                                               Set<Long> protocolOrgSet) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject prodPoolDyn : prodPoolDynArray) {
            DynamicObject protocol = prodPoolDyn.getDynamicObject("protocol");
            DynamicObject goods = prodPoolDyn.getDynamicObject("goods");
            if (protocol == null || "C".equals(protocol.getString("protocolstatus")) || "D".equals(protocol.getString(
                    "protocolstatus"))) {
                continue;
            }
            // Pools whose current protocol period does not overlap the chosen one are skipped
            // before any org comparison.
            if (!checkProtocolDateIntersection(protocol, pmmProtocolDyn)) {
                continue;
            }
            // 判断是否全组织
            if (prodPoolDyn.getBoolean("isgoodvisible") || pmmProtocolDyn.getBoolean("isgoodvisible")) {
                sb.append(String.format(ResManager.loadKDString(
                                "协议编号：%1$s，履约单位：%2$s，生效期间：%3$s~%4$s，商品编号：%5$s",
                                "EntProdManageProdPoolList_2",
                                "scm-ent-formplugin"), protocol.getString("billno"),
                        protocol.getDynamicObject("org").getString("name"),
                        DateUtil.date2str(protocol.getDate("effectdate"), "yyyy-MM-dd"),
                        DateUtil.date2str(protocol.getDate("invaliddate"), "yyyy-MM-dd"),
                        goods.getString("number")));
                continue;
            }
            DynamicObjectCollection entryEntity = prodPoolDyn.getDynamicObjectCollection("entryentity");
            Set<Long> poolOrgSet = new HashSet<>(entryEntity.size());
            for (DynamicObject dynamicObject : entryEntity) {
                poolOrgSet.add(dynamicObject.getDynamicObject("orgname").getLong("id"));
            }
            for (Long protocolOrgId : protocolOrgSet) {
                if (poolOrgSet.contains(protocolOrgId)) {
                    sb.append(String.format(ResManager.loadKDString(
                                    "协议编号：%1$s，履约单位：%2$s，生效期间：%3$s~%4$s，商品编号：%5$s",
                                    "EntProdManageProdPoolList_2",
                                    "scm-ent-formplugin"), protocol.getString("billno"),
                            protocol.getDynamicObject("org").getString("name"),
                            DateUtil.date2str(protocol.getDate("effectdate"), "yyyy-MM-dd"),
                            DateUtil.date2str(protocol.getDate("invaliddate"), "yyyy-MM-dd"),
                            goods.getString("number")));
                }
            }
        }
        return sb;
    }

    /**
     * Treats a null invalid date as an open end. Both open ends overlap. With one side open, the
     * other side's end must fall after the open side's start. Two closed ranges overlap
     * inclusively; for example, day ranges 1–10 and 10–20 give 10<=10 and 20>=1, so they overlap,
     * while 11–20 does not because 11<=10 fails.
     */
    private boolean checkProtocolDateIntersection(DynamicObject protocol, DynamicObject pmmProtocolDyn) {
        Date oldEffectDate = protocol.getDate("effectdate");
        Date oldInvalidDate = protocol.getDate("invaliddate");
        Date newEffectDate = pmmProtocolDyn.getDate("effectdate");
        Date newInvalidDate = pmmProtocolDyn.getDate("invaliddate");
        if (oldInvalidDate == null && newInvalidDate == null) {
            return true;
        }
        if (oldInvalidDate == null && newInvalidDate.after(oldEffectDate)) {
            return true;
        }
        if (newInvalidDate == null && oldInvalidDate.after(newEffectDate)) {
            return true;
        }
        if (oldInvalidDate == null || newInvalidDate == null) {
            return false;
        }
        // 两个期间重叠（含一方完全包含另一方）
        return newEffectDate.compareTo(oldInvalidDate) <= 0 && newInvalidDate.compareTo(oldEffectDate) >= 0;
    }

    /**
     * Only a click on the protocol name is taken over: the default action is cancelled, the
     * protocol of the current entry is looked up by protocolentry.id, and "ent_protocol" opens in
     * view mode in a main tab. Clicks on other fields keep their default behavior.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        BillList list = this.getView().getControl("billlistap");
        Object entryPrimaryKeyValue = list.getCurrentSelectedRowInfo().getEntryPrimaryKeyValue();
        if ("protocol_protocolname".equals(fieldName)) {
            args.setCancel(true);

            DynamicObject prodDyn = QueryServiceHelper.queryOne("ent_prodmanage",
                    "protocolentry.id,protocolentry.protocol protocol",
                    new QFilter[]{new QFilter("protocolentry.id", "=", entryPrimaryKeyValue)});
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("ent_protocol");
            showParameter.setPkId(prodDyn.getLong("protocol"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }

    }
    /** 检查是否有“协议”的“查询”权限 */
    private boolean checkHasProtocolViewPermission() {
        // Checks the current user's permission on "ent_protocol" in the "ent" app for the fixed
        // permission item; without it, an error tip is shown and relateProtocolOp stops.
        String appId = AppMetadataCache.getAppInfo("ent").getId();
        boolean hasPermResult = PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(), appId,
                "ent_protocol", "47150e89000000ac");
        if (!hasPermResult) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“协议查询”的“查询”权限，请联系管理员。",
                    "EntProdManageProdPoolList_27", "scm-ent-formplugin"));
            return false;
        }
        return true;
    }
}
