/*
 * Shows a paged grid of organizations from bos_org that the user picks from, and hands the chosen
 * ids back to the form that opened it. initialize registers this plugin as the grid's data-bind
 * listener, so the grid's rows come from entryGridBindData rather than from the model.
 * entryGridBindData reads the caller's orgType and orgIds parameters, and fillEntryData queries
 * and pages the rows. search() stores its text and fields in the page cache, where
 * getSearchFilterDetail() later reads them. On the confirm operation, the selected rows' orgid
 * values are returned to the parent and the dialog closes.
 */
package kd.scm.ent.formplugin.edit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.form.BindingContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.OrgUtil;

/**
 * 企业组织选取界面
 */
public class EntOrgSelectEdit extends AbstractFormPlugin implements EntryGridBindDataListener, SearchEnterListener {
    private static final String KEY_ENTRYENTITY = "entryentity";
    /**
     * Page-cache keys written by search() and read by getSearchFilterDetail(); both sides must use
     * the same keys, or the search filter is lost between requests.
     */
    private static final String SEARCHTEXT = "searchtext";
    private static final String SEARCHFIELDS = "searchfields";

    @Override
    public void initialize() {
        super.initialize();
        // 添加自定义控件
        this.getView().addCustomControls(new String[]{"entryentity"});

        // 确定按钮点击监听
        Button bt = getControl("btnok");
        bt.addClickListener(this);
        // 搜索框回车监听
        Search search = getControl("searchap");

        // Pressing Enter in the search box calls search(), which stores the conditions and
        // refreshes the view.
        search.addEnterListener(this);

        // 获取表格
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // 添加表格数据绑定监听
        entryGrid.addDataBindListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A caption passed in by the caller replaces the label text; with no caption, the label
        // keeps its designed text.
        if(!StringUtils.isEmpty(formShowParameter.getCaption())){
            Label labelap = getControl("labelap");
            labelap.setText(formShowParameter.getCaption());
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String orgType = (String) formShowParameter.getCustomParam("orgType");// 组织类型
        String orgIds = (String) formShowParameter.getCustomParam("orgIds");
        // With no orgType, nothing is put into the event data, so the grid gets no rows.
        if (StringUtils.isEmpty(orgType))
            return;
        // Only "purorg" is handled; any other orgType leaves the event data empty, just like a
        // missing one.
        switch (orgType) {
            case "purorg":// 获取采购组织
                List<Long> purOrgIds = OrgUtil.getUserHasAllPurPermissionOrgs();
                // A JSON list passed as orgIds replaces the permission-based list entirely, so the
                // caller can narrow or widen the choices.
                if(null != orgIds){
                    purOrgIds = SerializationUtils.fromJsonString(orgIds, List.class);
                }
                fillEntryData(purOrgIds, getSearchFilterDetail(), e);//调用填充分录数据函数
                break;
        }
    }

    /**
     * 调用填充分录数据函数
     * @param ids
     * @param qFilter
     * @param e
     */
    private void fillEntryData(List<Long> ids, QFilter qFilter, EntryGridBindDataEvent e){

        EntryGrid grid = getView().getControl(KEY_ENTRYENTITY);
        EntityType entityType  = getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY);
        // Keeps only the given ids that are audited and enabled. The search filter, when present,
        // is ANDed on, so a search can only narrow this set.
        QFilter filter = new QFilter("id", "in", ids);
        filter.and(new QFilter("status", "=", BillStatusEnum.AUDIT.getVal()));
        filter.and(new QFilter("enable", "=", "1"));
        if(qFilter != null){
            filter.and(qFilter);
        }
        //从数据库中查询数据
        DynamicObjectCollection purorgs = QueryServiceHelper.query("bos_org",
                "number,name,id,enable,status,orgpattern.name orgpattern", new QFilter[] {filter}, "number");

        int dataSize = purorgs.size();
        // 获取当前定位到的数据位置
        int startIndex = (grid.getEntryState().getCurrentPageIndex() - 1) * grid.getEntryState().getPageRows();
        // A search can leave fewer rows than the current page starts at; the first page is shown then.
        if (startIndex >= dataSize) {
            startIndex = 0;
        }
        // 获取可显示的数据量
        int endIndex = Math.min(startIndex + grid.getPageRow(), dataSize);
        // 定义总单据数据
        List<DynamicObject> allBillList = new ArrayList<>(purorgs.size());
        int index = 0;
        // Builds a row for every queried org, not just the current page, with seq counting from 0
        // in query order.
        for(DynamicObject org : purorgs){
            //创建Dynamic
            DynamicObject rowObj = new DynamicObject(entityType);
            rowObj.set("seq", index);
            rowObj.set("number", org.get("number"));// 组织编号
            rowObj.set("name", org.get("name"));// 组织名称
            rowObj.set("orgid", org.get("id"));// 组织id
            rowObj.set("orgpattern", org.get("orgpattern"));// 组织形态
            allBillList.add(rowObj);
            index++;
        }
        // 转换类型
        DynamicObject[] allBills = allBillList.toArray(new DynamicObject[0]);
        // The model's entry collection is refilled with all rows. setReturnDataToParent reads
        // selected rows from this collection, so it must hold the whole query result.
        getModel().getDataEntity().getDynamicObjectCollection(KEY_ENTRYENTITY).clear();
        getModel().getDataEntity().getDynamicObjectCollection(KEY_ENTRYENTITY).addAll(allBillList);
        getModel().getDataEntity().getDynamicObjectCollection(KEY_ENTRYENTITY).setStartRowIndex(startIndex);
        // Row count and page size are both the full row count, so the model treats all rows as one
        // loaded page while the grid shows only a slice.
        getModel().getDataEntity().getDataEntityState().getEntryInfos().get(KEY_ENTRYENTITY).setRowCount(allBillList.size());
        getModel().getDataEntity().getDataEntityState().getEntryInfos().get(KEY_ENTRYENTITY).setPageSize(allBillList.size());
        // 只获取当前定位到数据数组段
        DynamicObject[] dataEntitys = Arrays.<DynamicObject>copyOfRange(allBills, startIndex, endIndex);

        List<RowDataEntity> objs = new ArrayList<RowDataEntity>(10);
        List<Object> rows = new ArrayList<Object>(10);// 返回到客户端的行数据
        int entryPageSize = grid.getEntryState().getPageRows();// 每页显示的条数
        // If the slice is empty, rows stays empty and only the counts are sent.
        if(dataEntitys != null && dataEntitys.length > 0){

            // 将行数据用RowDataEntity封装
            for(int rowIndex = 0; rowIndex < (endIndex - startIndex); rowIndex ++){
                // Each row index is absolute (startIndex plus offset), so rules and bindings see
                // the row's position in the full list.
                objs.add(new RowDataEntity(rowIndex + startIndex, dataEntitys[rowIndex]));
            }

            // 执行表单现有实体初始化表体行规则
            // 控件存在表单规则时才触发规则
            if(grid.getRuleCount() > 0){
                RuleContainer<FormRuleExecuteContext> ruleContainer= getView().getService(RuleContainer.class);
                ruleContainer.raise(new RaiseEventSource(RaiseEventType.Initialized, objs, entityType), new FormRuleExecuteContext(getView()));
            }
            for(RowDataEntity obj : objs){// obj是RowDataEntity
                BindingContext bindCtx = new BindingContext(entityType, obj.getDataEntity(), obj.getRowIndex());
                rows.add(grid.getRowBindValue(bindCtx));
            }
        }

        // rowcount and datacount both carry the full total; rows carries only the current page.
        e.getData().put("rowcount", dataSize);
        e.getData().put("rows", rows); // rows有多少行数据就可以显示多少行数据
        // The page count rounds up: 45 rows at 20 per page gives 3, exactly 40 rows gives 2, and no
        // rows gives 1. entryPageSize must not be zero, or this division throws.
        e.getData().put("pagecount", ((dataSize - 1)/entryPageSize) + 1);
        e.getData().put("datacount",dataSize); // 数据总数

    }

    /**
     * 搜索回车监听
     * @param searchEnterEvent
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String searchtext = searchEnterEvent.getText();
        List<Map<String, Object>> searchFields = searchEnterEvent.getSearchFields();

        //搜索条件页面缓存
        this.getView().getPageCache().put(SEARCHTEXT,searchtext);

        // Fields are cached only with non-blank text. Older cached fields may remain, but they are
        // ignored while the cached text is blank.
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(searchtext) && searchFields != null) {
            String searchfields = SerializationUtils.toJsonString(searchFields);
            this.getView().getPageCache().put(SEARCHFIELDS,searchfields);
        }

        //防止切换页面后再高级搜索分录数据缺失
        this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").clear();

        this.getView().updateView();
    }

    /**
     * 操作事务前事件（处理确定按钮）
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only the confirm operation returns data; other operations pass through untouched.
        if ("confirm".equals(formOperate.getOperateKey())) {// 确定按钮
            setReturnDataToParent();
        }
    }

    /**
     * 确定按钮执行回传数据到父界面
     */
    private void setReturnDataToParent() {
        Map<String, Object> returnData = new HashMap<>();
        EntryGrid entryentity = this.getControl("entryentity");
        int[] selectRows = entryentity.getSelectRows();
        // With no selection, a tip is shown and the dialog stays open.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "EntOrgSelectEdit_0", "scm-ent-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection entrydata = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        List<String> orgIdList = new ArrayList<>(selectRows.length);
        // Each selected index reads the row at that position in the model's collection, which
        // fillEntryData filled with every queried row in number order.
        for (int i : selectRows) {
            DynamicObject dynamicObject = entrydata.get(i);
            orgIdList.add(dynamicObject.getString("orgid"));// 组织id
        }
        // The caller receives the org ids as strings under "orgIdList".
        returnData.put("orgIdList", orgIdList);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * 获取搜索条件
     * @return
     */
    private QFilter getSearchFilterDetail() {
        // Returns null when there is no search, so fillEntryData applies only the id, status and
        // enable conditions.
        String searchText = this.getView().getPageCache().get(SEARCHTEXT);
        String searchFieldsStr = this.getView().getPageCache().get(SEARCHFIELDS);
        List<Map<String, Object>> searchFields = new ArrayList<>();
        // Both cached values must be non-blank. Otherwise the field list stays empty, and an empty
        // list yields no filter.
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(searchText) && kd.bos.dataentity.utils.StringUtils.isNotBlank(searchFieldsStr)) {
            searchFields = deSerializeSearchFields(searchFieldsStr);
        }
        return getSearchFilterDetail(searchText, searchFields);
    }


    private List<Map<String, Object>> deSerializeSearchFields(String fieldsStr) {
        if (kd.bos.dataentity.utils.StringUtils.isBlank(fieldsStr))
            return null;
        // Turns the cached JSON back into the list of field maps that search() serialized.
        List<Map<String, Object>> fields = SerializationUtils.fromJsonString(fieldsStr, ArrayList.class);
        return fields;
    }

    /**
     *  并行高级搜索转换器逻辑
     * @param searchText
     * @param searchFields
     * @return
     */
    private QFilter getSearchFilterDetail(String searchText, List<Map<String, Object>> searchFields) {
        QFilter qf = null;
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(searchText) && searchFields != null) {
            // Merges values per field name. For example, [{fieldName:[number,name], value:[A]},
            // {fieldName:[name], value:[B]}] gives number → {A} and name → {A,B}, so a value
            // repeated for one field is matched only once.
            Map<String, Set<String>> filterMap = new HashMap(16);
            for (Map<String, Object> searchField : searchFields){
                List<String> fieldNames = (List) searchField.get("fieldName");
                List<String> values = (List) searchField.get("value");
                for(String fieldName : fieldNames){
                    Set<String> fieldNameSet = filterMap.get(fieldName);
                    if(fieldNameSet == null){
                        fieldNameSet = new HashSet<>(16);
                    }
                    for(String fieldValue : values){
                        fieldNameSet.add(fieldValue);
                    }
                    filterMap.put(fieldName, fieldNameSet);
                }
            }
            Set<Map.Entry<String, Set<String>>> entries = filterMap.entrySet();
            // Each field's condition is ORed into the result, so the example gives number like %A%
            // OR name like %A% OR name like %B%. Because OR does not depend on order, the
            // HashMap's iteration order does not change the result.
            for(Map.Entry<String,Set<String>> entry : entries){
                String key = entry.getKey();
                Set<String> value = entry.getValue();
                if(qf == null){
                    qf = getSearchFilterDetail(value,key);
                }else{
                    qf.or(getSearchFilterDetail(value,key));
                }
            }
        }
        return qf;
    }

    /**
     * 采购组织相关搜索过滤转化器
     * @param orgFilters
     * @param name
     * @return
     */
    private static QFilter getSearchFilterDetail(Set<String> orgFilters, String name) {
        QFilter ofilter = null;
        // Returns null for an empty value set, meaning this field adds no condition.
        if(CollectionUtils.isEmpty(orgFilters)){
            return ofilter;
        }
        for(String filter : orgFilters){
            if(ofilter == null){
                // Each value is wrapped in % on both sides, so it matches anywhere in the field,
                // and the values are ORed together.
                ofilter = new QFilter(name, "like","%"+filter+"%");
            }else{
                ofilter.or(new QFilter(name, "like","%"+filter+"%"));
            }
        }
        return ofilter;
    }
}
