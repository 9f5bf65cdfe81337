/*
 * Form plugin for a reject record raised against a protocol bill, whose id arrives in the custom
 * parameter priceproid. afterCreateNewData pre-fills the record. beforeDoOperation blocks the save
 * when the current user fails the permission check in the protocol's organization.
 * afterDoOperation runs the reject operation on the protocol only after the record has saved. The
 * priceproid parameter must hold a numeric id, because both save paths parse it with
 * Long.parseLong.
 */
package kd.scm.ent.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.plugin.AbstractMalBillPlugIn;
import kd.scm.common.util.ExceptionUtil;

public class EntRejectEdit extends AbstractMalBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        // The rejector is stored as the user's name text, loaded by the current user id.
        // priceproid is copied unchanged from the caller's parameters, and origin is set to 1.
        DynamicObject bos_user = BusinessDataServiceHelper
                .loadSingle(Long.valueOf(RequestContext.get().getCurrUserId()), "bos_user");
        model.setValue("rejector", bos_user.getString("name"));
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        model.setValue("priceproid", param.get("priceproid"));
        model.setValue("rejectdate", TimeServiceHelper.now());
        model.setValue("origin", "1");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if (StringUtils.equals(operate.getOperateKey(), "save")) {
            long currUserId = RequestContext.get().getCurrUserId();
            FormShowParameter parameter = this.getView().getFormShowParameter();
            Map<String, Object> param = parameter.getCustomParams();
            Long pid = Long.parseLong(String.valueOf(param.get("priceproid")));
            QFilter qFilter = new QFilter("id", "=", pid);
            // Only the protocol's org id is queried. When no protocol matches, no permission check
            // runs and the save goes ahead.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("ent_protocol", "org.id", qFilter.toArray());
            if (null != dynamicObject) {
                long orgId = dynamicObject.getLong("org.id");
                int permission =
                        PermissionServiceHelper.checkPermission(Long.valueOf(currUserId), Long.valueOf(orgId),
                                "/DNE/KK2RNOZ", "ent_protocol", "2UYL3L4LO1Y6");
                // A result of 0 is treated as no permission: the user sees an error and the save
                // is cancelled.
                if (permission == 0) {
                    String msg = ResManager.loadKDString("无“协议查询”的“打回”权限，请联系管理员。", "EntRejectEdit_0",
                            "scm-ent-formplugin", new Object[0]);
                    this.getView().showErrorNotification(msg);
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
        // The protocol is rejected only after the reject record has saved successfully. The view
        // then closes if the reject succeeded; otherwise its errors are shown and the view stays.
        if (event.getOperationResult() != null && event.getOperationResult().isSuccess()) {
            switch (operateKey) {
                case "save":
                    if (this.doRejectProtocol()) {
                        this.getView().close();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private boolean doRejectProtocol() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Long pid = Long.parseLong(String.valueOf(param.get("priceproid")));
        OperateOption option = OperateOption.create();
        // isStrict false and ishasright true are passed as operation variables to the reject
        // operation, which runs on the single protocol id.
        option.setVariableValue("isStrict", "false");
        option.setVariableValue("ishasright", "true");
        List<Long> pks = new ArrayList<>(1024);
        pks.add(pid);
        // 执行协议打回
        OperationResult result = OperationServiceHelper.executeOperate("reject", "ent_protocol", pks.toArray(), option);
        // On failure, all error and validation messages are shown together, and the false result
        // keeps the view open.
        if (!result.isSuccess()) {
            this.getView().showErrorNotification(ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo()));
        }
        return result.isSuccess();
    }
}
