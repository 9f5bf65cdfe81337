/*
 * Drives a form for entering several attribute values under one attribute class for a supplier.
 * The supplier defaults to, and is restricted to, suppliers linked to the current user's business
 * partner. The class comes from the opener's custom parameters. Entry rows are checked for
 * duplicate names and may get numbers from a coding rule. After the form saves successfully, each
 * entry row is copied into a new ent_prodattributevalue record and all of them are saved in one
 * batch operation.
 */
package kd.scm.ent.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.CodeRuleUtil;
import kd.scm.common.util.CommonUtil;

/**
 * 编辑明细，商品属性内容插件
 */
public class EntProdAttributeContent extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(EntProdAttributeContent.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering on the supplier control is what makes beforeF7Select run for supplier
        // lookups.
        BasedataEdit supplierEdit = this.getView().getControl("supplier");
        supplierEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        if (StringUtils.equals(fieldKey,"supplier")) {
            //供应商只能选择当前用户所属商务伙伴对应的供应商
            List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
            // Adds an id-in filter to the lookup list so that only suppliers in supIdList can be
            // picked.
            QFilter filter = new QFilter("id", "in", supIdList);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
        // Defaults to the first linked supplier when there is one; otherwise the supplier stays
        // blank.
        if (supIdList.size() > 0) {
            getModel().setValue("supplier",supIdList.get(0));
        }
        // Comes from the prodAttributeClass custom parameter set by the opening form and is later
        // written into each saved record's group field.
        getModel().setValue("prodattributeclass",this.getCustomParams().get("prodAttributeClass"));
    }

    private Map<String,Object> getCustomParams() {
        return this.getView().getFormShowParameter().getCustomParams();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        // The row index comes from the first change in the set and is used only by the name check.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (name){
            case "name":
                this.checkSameData(model,rowIndex);
                break;
        }
    }

    private void checkSameData(IDataModel model,int rowIndex) {
        IFormView view = this.getView();
        if (null == model.getValue("name",rowIndex)) {
            return ;
        }
        Object name = model.getValue("name",rowIndex);
        // Scans every entry row. Seq is 1-based, so rowIndex + 1 identifies the edited row and
        // keeps it from matching itself. Example: if row index 2 (seq 3) is set to a name already
        // on seq 1, the message reports row 1 and the name is cleared.
        DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection("entryentity");
        for (DynamicObject row : entrys) {
            String rowName = row.getString("name");
            if (null != name && name.equals(rowName) && rowIndex + 1 != row.getInt("seq")) {
                String msg = ResManager.loadKDString("在第{0}行存在相同的属性内容。", "EntProdAttributeContent_2", "scm-ent-formplugin",new Object[]{row.getInt("seq")});
                view.showErrorNotification(msg);
                model.setValue("name", null);
                // Stops at the first match, so only one conflicting row is reported.
                return ;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
        switch (operateKey) {
            case "cancel":
                // The cancel operation is itself cancelled and the view simply closes, so no
                // cancel operation logic runs.
                event.setCancel(true);
                this.getView().close();
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("save".equals(afterDoOperationEventArgs.getOperateKey())) {
            OperationResult result = afterDoOperationEventArgs.getOperationResult();
            // Attribute values are written only after the form save succeeds, so a failed save
            // creates no records.
            if(result.isSuccess()){
                // 保存属性值
                this.saveProduct();
            }
        }
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
        RowDataEntity[] selectedDatas = e.getRowDataEntities();
        // When several rows are added at once, only the first one gets a default number.
        int rowIndex = selectedDatas[0].getRowIndex();
        //为属性值编码设置默认值
        setDefaultNumber(rowIndex);
    }

    /**
     * 为属性值编码设置默认值
     */
    private void setDefaultNumber(int rowIndex) {
        //属性值编码为null时不处理，否则利用编码规则生成编码
        if (Objects.isNull(this.getModel().getValue("number",rowIndex))) {
            // Generation happens only when the row already holds a number; a null number leaves
            // the row untouched.
            return;
        }

        String billno = null;
        try {
            billno = CodeRuleUtil.getCodeRule("ent_prodattributevalue");
        } catch (Exception e) {
            log.info("属性值编码设置：" + rowIndex + "行" + e.getMessage());
        } finally {
            // The finally block writes billno even if the rule lookup threw, which sets the number
            // to null. The field stays editable unless a code was obtained.
            this.getModel().setValue("number",billno,rowIndex);
            if (billno != null) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"number"});
            }
        }
    }

    /**
     * 保存属性值设置
     */
    private void saveProduct() {
        DynamicObject sourceDyo = getModel().getDataEntity(true);
        DynamicObjectCollection entryDyoCol = (DynamicObjectCollection) sourceDyo.get("entryentity");
        Object supplier = getModel().getValue("supplier");
        Object prodAttributeClass = getModel().getValue("prodattributeclass");
        // With no entry rows, nothing is created or saved.
        if (CollectionUtils.isEmpty(entryDyoCol)) {
            return;
        }
        List<DynamicObject> prodAttributeValueList = new ArrayList<>();
        for (DynamicObject entryDyo : entryDyoCol) {
            // Each entry row becomes a fresh record, so saving twice creates a second set of
            // records rather than updating the first.
            DynamicObject prodAttributeValue = BusinessDataServiceHelper.newDynamicObject("ent_prodattributevalue");
            prodAttributeValue.set("number",entryDyo.getString("number"));
            prodAttributeValue.set("name",entryDyo.getString("name"));
            // Every record gets fixed status C, enable 1 and origin 1, and the current user as
            // creator.
            prodAttributeValue.set("status","C");
            prodAttributeValue.set("enable","1");
            prodAttributeValue.set("origin","1");
            prodAttributeValue.set("creator", RequestContext.get().getCurrUserId());
            prodAttributeValue.set("supplier",supplier);
            prodAttributeValue.set("group",prodAttributeClass);
            prodAttributeValueList.add(prodAttributeValue);
        }
        DynamicObject[] prods = prodAttributeValueList.toArray(new DynamicObject[0]);
        // 调用属性值的保存操作
        OperateOption option = OperateOption.create();
        // Operation variables are passed as the strings "false" and "true".
        option.setVariableValue("isStrict",String.valueOf(false));
        option.setVariableValue("ishasright",String.valueOf(true));
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "ent_prodattributevalue", prods, option);
        CommonUtil.check(operationResult);
    }
}
