/*
 * Keeps the price and tax-inclusive price of a goods price record in step, and fills an entry grid
 * with the confirmed price adjustments for that goods. propertyChanged routes price edits to
 * calTaxPriceByPrice and taxprice or taxrate edits to calPriceByTaxPrice. Both round to the
 * currency's price precision and set writingBack around the write, so the event raised by their
 * own setValue is dropped instead of recomputing the other field. afterBindData reads adjustment
 * documents once per data binding and appends their matching entries as rows.
 */
package kd.scm.ent.formplugin.edit;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.mvc.base.BaseModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.ent.common.plugin.AbstractEntBillPlugIn;

/**
 * @description 商品价格管理
 */
public class EntPriceManageEdit extends AbstractEntBillPlugIn {

    /**
     * This flag is set just before a computed price is written back and cleared right after, so the
     * change event from that write (if the value changed) is skipped. Without it, price and taxprice
     * would keep recomputing each other.
     */
    private boolean writingBack = false;
    private String PRICE = "price";
    private String TAXPRICE = "taxprice";
    private String TAXRATE = "taxrate";
    private String TAXTYPE = "taxtype";
    private BigDecimal ZERO = BigDecimal.ZERO;

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 跳过由计算结果回写触发的一次变更
        if (writingBack) {
            // Resetting here as well as after setValue means one skipped event clears the flag, so
            // the next real edit is handled.
            writingBack = false;
            return;
        }
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        //根据含税单价和税率，计算不含税单价；
        //根据不含税单价和税率，计算含税单价
        switch (propertyName) {
        case "price":
            calTaxPriceByPrice(model);
            break;
        case "taxprice":
            calPriceByTaxPrice(model);
            break;
        // A tax rate change recomputes price from taxprice, so the tax-inclusive price stays fixed
        // and the net price follows.
        case "taxrate":
            calPriceByTaxPrice(model);
            break;
        default:
            break;
        }
    }
    
    /**
     * 根据含税单价和税率，计算不含税单价
     * @param model
     */
    public void calPriceByTaxPrice(IDataModel model) {
        //计税类型
        String taxType = (String)model.getValue(TAXTYPE);
        // Missing tax price or rate count as zero, so the calculation always gets numbers.
        BigDecimal taxPrice = null == model.getValue(TAXPRICE) ? ZERO: (BigDecimal) model.getValue(TAXPRICE);
        BigDecimal taxRate = null == model.getValue(TAXRATE) ? ZERO: (BigDecimal) model.getValue(TAXRATE);
        // 当前单价精度
        int scale = getPricePrecision(model);
        BigDecimal price = null;
        // Tax type "1" uses calPrice; every other value, null included, uses calPriceIsPriceInTax,
        // with the arguments in the other order.
        if("1".equals(taxType)){
            price = CalculateUtils.calPrice(taxPrice, taxRate, scale);
        }else{
        	//价格模式为含税价
            price = CalculateUtils.calPriceIsPriceInTax(taxRate, taxPrice, scale);
        }
        writingBack = true;
        model.setValue(PRICE, price);
        writingBack = false;
    }
    
    /**
     * 根据不含税单价和税率，计算含税单价
     * @param model
     */
    public void calTaxPriceByPrice(IDataModel model) {
        //取值
        BigDecimal price = null==model.getValue(PRICE)? ZERO: (BigDecimal)model.getValue(PRICE);
        BigDecimal taxRate = null==model.getValue(TAXRATE)?ZERO: (BigDecimal)model.getValue(TAXRATE);
        //当前单价精度
        int scale = getPricePrecision(model);
        // The tax-inclusive price is computed from the net price and rate at the currency scale,
        // then written to taxprice.
        BigDecimal taxPrice = CalculateUtils.calTaxPrice(price, taxRate, scale);
        writingBack = true;
        model.setValue(TAXPRICE, taxPrice);
        writingBack = false;
    }
    
    /**
     * 获取当前单价精度（取币种的单价精度）
     * @return
     */
    protected int getPricePrecision(IDataModel datamodel) {
        // Falls back to 6 decimals when no currency is set; a currency with priceprecision 2 gives
        // scale 2.
        int pricePrecision = 6;//默认6位
        Object currency = datamodel.getValue("curr");
        if (null != currency && currency instanceof DynamicObject) {
            DynamicObject curr = (DynamicObject) currency;
            pricePrecision = curr.getInt("priceprecision");
        }
        return pricePrecision;
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化商品调价单分录数据
        BaseModel model = (BaseModel)this.getModel();
        String prodid = model.getDataEntity().getPkValue().toString();
        // 根据商品id，查询确认状态为B的调价单，按确认日期降序
        String selectFields = "id,org,cfmdate,entryentity,entryentity.goods,entryentity.taxprice_old,entryentity.shopprice_old,entryentity.taxprice," +
                "entryentity.shopprice,entryentity.note";
        // The record's primary key is parsed as a Long, so it must be numeric.
        QFilter idfilter = new QFilter("entryentity.goods", "=", Long.valueOf(prodid));
        QFilter statusfilter = new QFilter("cfmstatus", "=", "B");
        QFilter[] filters = new QFilter[]{idfilter,statusfilter};
        String orderBys = "cfmdate desc";
        // Documents come newest confirmation date first, so the rows follow that order.
        DynamicObject[] adjustPriceCol = BusinessDataServiceHelper.load("pmm_priceaudit", selectFields, filters, orderBys);
        TableValueSetter vs = new TableValueSetter(new String[0]);
        DynamicObjectCollection entries;
        int row=0;
        // 遍历调价单数据集
        for (DynamicObject adjustPrice : adjustPriceCol) {
            entries = adjustPrice.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry:entries){
                DynamicObject prod = entry.getDynamicObject("goods");
                // 比较商品
                if(prodid.equals(prod.getPkValue().toString())){
                    BigDecimal taxprice = entry.getBigDecimal("taxprice");
                    BigDecimal oldtaxprice = entry.getBigDecimal("taxprice_old");
                    BigDecimal shopprice = entry.getBigDecimal("shopprice");
                    BigDecimal oldshopprice = entry.getBigDecimal("shopprice_old");
                    String note = entry.getString("note");
                    DynamicObject org = adjustPrice.getDynamicObject("org");
                    Date adjustdate =  adjustPrice.getDate("cfmdate");
                    // row runs across all documents, so seq counts 1, 2, 3 through the whole grid;
                    // two matches in one document and one in another give seq 1 to 3.
                    vs.set("seq", row+1,row);
                    vs.set("taxprice_old", oldtaxprice, row);
                    vs.set("shopprice_old", oldshopprice, row);
                    vs.set("taxprice_new", taxprice, row);
                    vs.set("shopprice_new", shopprice, row);
                    vs.set("adjustdate", adjustdate, row);
                    vs.set("note",note,row);
                    vs.set("auditorg",org.getPkValue(),row);
                    row++;
                }
            }
        }
        //数据批量新增到分录
        model.batchCreateNewEntryRow("entryentity", vs);
    }
}
