/*
 * Customizes the product request list. The caption and visible columns depend on
 * MalOrderUtil.getDefaultMalVersion, and rows are limited by the service filter plus a
 * self-platform filter. The goods_name link opens a goods view. Resubmit runs in two phases:
 * beforeDoOperation validates the single selected request and can cancel it, and after a
 * successful resubmit afterDoOperation writes a flag to the page cache and invokes copy. The
 * validation blocks only requests with confirm status C or D and no protocol, and only when some
 * of their goods in ent_prodpool are in a state that conflicts with the request's business type.
 */
package kd.scm.ent.formplugin.list;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.ICardCustomFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.HyperLinkClickUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.ent.business.service.EntBillFilterService;
import kd.scm.ent.business.service.impl.EntBillFilterServiceImpl;
import kd.scm.ent.common.plugin.AbstractEntListPlugIn;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 商城商品申请列表插件
 *
 */
public class EntProdRequestList extends AbstractEntListPlugIn implements ICardCustomFilter {

    /**
     * Business type for listing requests, as checkResubmit reads it from the biztype field.
     */
    private static final String BIZTYPE_UPLOAD = "1";// 业务类型 上架

    /**
     * Business type for delisting requests, as checkResubmit reads it from the biztype field.
     */
    private static final String BIZTYPE_DOWNLOAD = "2";// 业务类型 下架

    /**
     * 客户打开表单前事件
     *
     * @param e 事件参数
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The parent runs first. The caption is replaced only when getDefaultMalVersion returns
        // false; otherwise the configured caption stays.
        super.preOpenForm(e);
        if (!MalOrderUtil.getDefaultMalVersion()) {
            e.getFormShowParameter().setCaption(ResManager
                    .loadKDString("上架申请", "EntProdRequestEdit_25", "scm-ent-formplugin"));
        }
    }

    /**
     * 客户端函数 创建列表列之前调用
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        malVersionView(args);
    }

    /**
     * 适配新老版本商城参数配置。
     * <p>
     * 如果是老版本则隐藏：所属协议，列的界面设置为不展示。
     * <p>
     *
     * @param args 双层列表客户端函数 创建列表列之前调用 事件参数
     */
    private void malVersionView(BeforeCreateListColumnsArgs args) {
        boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();

        // With the flag true the set is empty and the loop below hides nothing; with false it
        // hides the protocol bill number column.
        Set<String> hideColumns = malVersionHideColumns(defaultMalVersion);

        List<IListColumn> listColumns = args.getListColumns();
        for (IListColumn listColumn : listColumns) {
            // Only ListColumn instances are matched by field key, so other IListColumn kinds keep
            // their visibility even if their key is in the set.
            if (listColumn instanceof ListColumn) {
                String listFieldKey = listColumn.getListFieldKey();
                if (hideColumns.contains(listFieldKey)) {
                    listColumn.setVisible(0);
                }
            }
        }
    }

    /**
     * Returns the list field keys to hide: with isMalNewVersion false the set holds only
     * protocolid.billno, and with true it is empty.
     */
    private Set<String> malVersionHideColumns(boolean isMalNewVersion) {
        Set<String> hideColumns = new HashSet<>(16);

        if (!isMalNewVersion) {
            hideColumns.add("protocolid.billno");
        }

        return hideColumns;

    }

    /**
     * 客户端函数 设置过滤条件
     *
     * @param e 事件参数
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Parent filters are kept and the two below are appended, so a row must satisfy all of
        // them.
        super.setFilter(e);
        List<QFilter> qFilterList = e.getQFilters();
        EntBillFilterService service = new EntBillFilterServiceImpl();
        qFilterList.add(service.getEntProdrequestQfilter());
        qFilterList.add(new QFilter("platform", QCP.equals, EcPlatformEnum.ECPLATFORM_SELF.getVal()));
    }

    @Override
    public QFilter getCustomFilter() {
        // Returns the same bizpartner filter that getListFilter builds, exposed through
        // ICardCustomFilter.
        return getListFilter();
    }

    @Override
    public List<QFilter> getCustomFilterList() {
        return null;
    }

    public QFilter getListFilter() {
        return BizPartnerUtil.assembleQFilterBizPartner();
    }

    /**
     * 工具栏按钮点击前事件
     *
     * @param evt 事件参数
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only the goods_name link is taken over. Cancelling stops the default handling, and the
        // utility opens the goods view from the request's entry goods and entry id fields.
        if (StringUtils.equals("goods_name", args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            HyperLinkClickUtil.MallGoodsView(getView(), "ent_prodrequest",
                    "entryentity.goods", "entryentity.id", "ent_prodmanage");
        }
    }

    /**
     * 操作执行前
     *
     * @param args 事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to FormOperate to read the operation key.
        FormOperate operate = (FormOperate) args.getSource();
        if (StringUtils.equals(operate.getOperateKey(), "resubmit")) {
            checkResubmit(args);
        }
    }

    /**
     * 操作执行后
     *
     * @param afterDoOperationEventArgs 事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (StringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "resubmit")
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // The flag is written to this page's AppCache before copy is invoked, so it is already
            // present when the copy operation runs.
            AppCache.get(getView().getPageId()).put("resubmit", "true");
            getView().invokeOperation("copy");
        }
    }

    /**
     * 重新申请校验
     *
     * @param args 事件参数
     */
    private void checkResubmit(BeforeDoOperationEventArgs args) {
        BillList list = getView().getControl("billlistap");
        Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
        // This passes only when exactly one row is selected. Zero or several rows fall to the else
        // branch, which shows a tip and cancels.
        if (objects.length != 0 && objects.length <= 1) {
            // The primary key is converted to a long through its string form.
            QFilter qFilter = new QFilter("id", QCP.equals, Long.parseLong(String.valueOf(objects[0])));
            // The query includes entry fields, so the loops below read one entry's result and
            // goods per returned row, while header fields are read from the first row.
            DynamicObjectCollection dynamicObjectCol = QueryServiceHelper.query("ent_prodrequest",
                    "biztype,protocolid.id protocolid,protocolid.protocolstatus protocolstatus,cfmstatus,entryentity.entryresult,entryentity.goods",
                    qFilter.toArray());
            if (dynamicObjectCol.size() > 0) {
                String cfmStatus = dynamicObjectCol.get(0).getString("cfmstatus");
                // A request in any other confirm status passes without further checks.
                if ("C".equals(cfmStatus) || "D".equals(cfmStatus)) {
                    long protocolid = dynamicObjectCol.get(0).getLong("protocolid");
                    String biztype = dynamicObjectCol.get(0).getString("biztype");
                    Set<Long> goodIDs = new HashSet<>(1024);
                    // For status C only entries whose result is "0" are collected. A zero goods id
                    // is skipped in both branches.
                    if ("C".equals(cfmStatus)) {
                        for (DynamicObject row : dynamicObjectCol) {
                            String result = row.getString("entryentity.entryresult");
                            long good = row.getLong("entryentity.goods");
                            if ("0".equals(result) && 0L != good) {
                                goodIDs.add(good);
                            }
                        }
                    }

                    // For status D every entry's non-zero goods is collected, whatever its result.
                    if ("D".equals(cfmStatus)) {
                        for (DynamicObject row : dynamicObjectCol) {
                            long good = row.getLong("entryentity.goods");
                            if (0L != good) {
                                goodIDs.add(good);
                            }
                        }
                    }

                    // A request linked to a protocol is not checked here, and the resubmit
                    // proceeds.
                    if (protocolid == 0) {
                        resubmitNoProtocolCheck(args, goodIDs, biztype);
                    }
                }
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("有且只能选择一张单据操作。", "EntProdRequestList_6", "scm-ent-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * 非协议商品重新申请校验
     * <p>
     * 审核驳回则可以编辑，但是若其商品明细中部分商品已上架无法重新申请，需要手工创建新申请单重新申请。
     * 若该商品明细中部分商品已下架也无法重新申请。
     * <p>
     *
     * @param args 事件参数
     */
    private void resubmitNoProtocolCheck(BeforeDoOperationEventArgs args, Set<Long> goodIDs, String biztype) {
        // An empty set, for example status C with no entry result "0", leaves the operation
        // uncancelled.
        if (goodIDs.size() > 0) {
            StringBuilder goodsNumber = new StringBuilder();
            QFilter qFilter = new QFilter("goods", QCP.in, goodIDs);
            DynamicObjectCollection goodPools = QueryServiceHelper.query("ent_prodpool",
                    "id,mallstatus,protocol,goods.number number", qFilter.toArray());

            // A set, so goods found in several pool rows are listed once in the message.
            Set<String> goodsNumbers = new HashSet<>(16);
            for (DynamicObject goodPool : goodPools) {
                // A pool row linked to a protocol blocks the resubmit whatever the business type.
                if (goodPool.getLong("protocol") != 0L) {
                    goodsNumbers.add(goodPool.getString("number"));
                    continue;
                }
                String mallStatus = goodPool.getString("mallstatus");
                // Example: with biztype "1", a pool row with protocol 0 and a mallstatus equal to
                // MallStatusEnum.SOLD's value adds its goods number, and the resubmit is
                // cancelled.
                if (BIZTYPE_UPLOAD.equals(biztype)
                        && (MallStatusEnum.SOLD.getVal().equals(mallStatus) || MallStatusEnum.UNSOLD.getVal().equals(mallStatus))) {
                    goodsNumbers.add(goodPool.getString("number"));
                    continue;
                }
                // For biztype "2" the rule is reversed: a row whose status is neither SOLD nor
                // UNSOLD blocks. Any other biztype blocks only through the protocol check.
                if (BIZTYPE_DOWNLOAD.equals(biztype)
                        && !(MallStatusEnum.SOLD.getVal().equals(mallStatus) || MallStatusEnum.UNSOLD.getVal().equals(mallStatus))) {
                    goodsNumbers.add(goodPool.getString("number"));
                }
            }

            if (goodsNumbers.size() > 0) {
                // Numbers are joined in set iteration order, one per line, not in entry order.
                for (String key : goodsNumbers) {
                    goodsNumber.append(key).append('\n');
                }
                String msg = ResManager.loadKDString(
                        "商品明细中部分商品已上架/已关联协议，不支持重新申请，请手工新增上架申请单。",
                        "EntProdRequestList_5", "scm-ent-formplugin");
                // The delisting wording replaces the listing message only for biztype "2".
                if (BIZTYPE_DOWNLOAD.equals(biztype)) {
                    msg = ResManager.loadKDString(
                            "商品明细中部分商品已下架/已关联协议，不支持重新申请，请手工新增下架申请单。",
                            "EntSupRequestEdit_14", "scm-ent-formplugin");
                }
                getView().showMessage(msg, goodsNumber.toString(), MessageTypes.Default);
                // The operation is cancelled after the message is shown, and only when at least
                // one goods number was found.
                args.setCancel(true);
            }
        }
    }

}
