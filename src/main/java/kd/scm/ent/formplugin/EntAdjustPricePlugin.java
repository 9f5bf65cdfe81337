/*
 * Backs a price-adjustment dialog. Edits to the percent and amount fields are range-checked as
 * they happen, and the outcome of the latest check is kept in the legal flag. The adjustprice
 * operation reads that flag before it runs, so validation in propertyChanged has to happen first.
 * Once the operation completes, the mode, the type and either the percent or the amount are handed
 * back to the opening page, and the dialog closes.
 */
package kd.scm.ent.formplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.constant.CalConstant;

/**
 * 商品价格调整设置
 */
public class EntAdjustPricePlugin extends AbstractFormPlugin {

    /**
     * Operation key that both the before and after operation handlers match on.
     */
    private static final String ADJUSTPRICE = "adjustprice";
    /**
     * These field keys also serve as the keys of the map returned to the parent page, so renaming
     * one changes what the parent reads.
     */
    private static final String MODE = "adjustmode";
    private static final String TYPE = "adjusttype";
    private static final String PERCENT = "percent";
    private static final String AMOUNT = "amount";

    /**
     * 布尔值用于判断输入的合法性
     */
    private boolean legal = true;

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (key) {
            case ADJUSTPRICE:
                // The flag starts true, so an untouched dialog passes. Each percent or amount edit
                // overwrites it, so only the most recent edit decides. An invalid amount followed
                // by a valid percent therefore lets the operation run.
                if (!legal) {
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        IDataModel model = getModel();
        switch (key) {
            case ADJUSTPRICE:
                //将调价方式、调价类型、调价幅度/金额，返回给调用页面
                Map<String, Object> returnData = new HashMap<>();
                // Mode and type are read unconditionally and returned as they are. The mode alone
                // decides which value accompanies them.
                String mode = (String) model.getValue(MODE);
                String type = (String) model.getValue(TYPE);
                returnData.put(MODE, mode);
                returnData.put(TYPE, type);
                // Mode "1" returns only percent and any other mode returns only amount, so the
                // parent receives exactly one of the two keys.
                if (mode.equals("1")) {
                    BigDecimal percent = (BigDecimal) model.getValue(PERCENT);
                    returnData.put(PERCENT, percent);
                } else {
                    BigDecimal amount = (BigDecimal) model.getValue(AMOUNT);
                    returnData.put(AMOUNT, amount);
                }
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;
            default:
                break;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String mode = (String) model.getValue(MODE);
        String type = (String) model.getValue(TYPE);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case PERCENT: // 百分比
                BigDecimal percent = (BigDecimal) model.getValue(PERCENT);
                // Percent is limited only when both mode and type are "1". The range is 0
                // inclusive to 100 exclusive: 99.9 passes, while 100 or -1 is replaced by the
                // previous value and a tip is shown.
                if (mode.equals("1") && type.equals("1") && (percent.compareTo(CalConstant.BIGDECIMAL_ZERO) < 0 || percent.compareTo(CalConstant.BIGDECIMAL_ONEHUNDRED) >= 0)) {
                    model.setValue(PERCENT, e.getChangeSet()[0].getOldValue());
                    this.getView().showTipNotification(ResManager.loadKDString("超出数值范围[0,100)。", "EntProdManageList_0", "scm-ent-formplugin"));
                    legal = false;
                } else {
                    legal = true;
                }
                break;
            case AMOUNT: // 金额
                BigDecimal amount = (BigDecimal) model.getValue(AMOUNT);
                // Amount is limited to 0 through 100000000 inclusive whatever the mode and type
                // are. Unlike percent, an out-of-range amount is rolled back silently, with no
                // notification.
                if (amount.compareTo(CalConstant.BIGDECIMAL_ZERO) >= 0 && amount.compareTo(new BigDecimal("100000000.000")) <= 0) {
                    legal = true;
                } else {
                    model.setValue(AMOUNT, e.getChangeSet()[0].getOldValue());
                    legal = false;
                }
                break;
            default:
                break;
        }
    }
}
