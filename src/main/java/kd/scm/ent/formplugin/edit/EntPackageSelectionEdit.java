/*
 * Drives the package selection edit form: it narrows the goods and supplier pickers, fills
 * defaults on a new record, and keeps entry rows consistent as fields change. A new record is
 * filled either from the cur_supplier, cur_suppliername and allprodids show parameters, which load
 * goods rows in one batch, or from the first supplier tied to the user's business partner.
 * Switching the supplier from one value to another asks for confirmation. The old supplier id
 * waits in the page cache under headsupplier until confirmCallBack either clears the rows and
 * resets the approval org, or writes the old supplier back. setOrgBySupplier is shared by creation
 * and supplier change.
 */
package kd.scm.ent.formplugin.edit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.util.BizPartnerUtil;

/**
 * 商品选型单（编辑页）
 */
public class EntPackageSelectionEdit  extends AbstractBasePlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both pickers report to this plugin, so beforeF7Select has to branch on the field name to
        // tell goods from headsupplier.
        BasedataEdit goodsEdit = this.getControl("goods");
        goodsEdit.addBeforeF7SelectListener(this);
        BasedataEdit supplierComponent = this.getControl("headsupplier");
        supplierComponent.addBeforeF7SelectListener(this);
    }
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        if (StringUtils.equals(fieldKey, "goods")) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            // The filter list is taken from the picker's own parameter and cleared, so only the
            // conditions added below apply to the goods list.
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            showParameter.setMultiSelect(true);// 支持多选
            qFilters.clear();
            // With no approval org, the picker is not opened at all: the event is cancelled after
            // the tip is shown.
            if (this.getModel().getValue("createorg") == null) {// 选择审批单位
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择审批单位。", "EntPackageSelectionEdit_0",
                                "scm-ent-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            qFilters.add(new QFilter("source", "=", "1"));// 特供商品
            qFilters.add(new QFilter("status", "=", "C"));// 审核状态已审核
            // The supplier condition is added only when a supplier is already chosen; otherwise
            // goods from every supplier that pass the source and status conditions are listed.
            if (this.getModel().getValue("headsupplier") != null) {// 所属商家
                qFilters.add(new QFilter("supplier.id", "=", ((DynamicObject)this.getModel().getValue("headsupplier")).getPkValue()));
            }
            setF7OpenStyle(showParameter);
        } else if(StringUtils.equals(fieldKey, "headsupplier")){
        	ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            setSupplierFilter(showParameter);
        }
    }

    /**
     * Appends an id-in condition on top of any filters the picker already has, limiting the list
     * to suppliers that BizPartnerUtil links to the current user.
     */
    private void setSupplierFilter(ListShowParameter showParameter) {
        List<QFilter> filterList = showParameter.getListFilterParameter().getQFilters();
        //根据业务伙伴过滤
        List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
        QFilter supQFilter = new QFilter("id", "in", supIdList);
        filterList.add(supQFilter);
    }

    // 设置F7商品选择列表样式
    private void setF7OpenStyle(ListShowParameter showParameter) {
        // These custom params are read by the opened list form; hideFields travels as a JSON
        // string built from the set below.
        showParameter.setCustomParam("ismergerows", true);// 是否合并行显示
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("1152px");
        styleCss.setHeight("696px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // 去除指定字段
        Set<String> hideFields = new HashSet<>(8);
        hideFields.add("status");// 状态
        hideFields.add("prodmatmappingstatus");// 物料码状态
        hideFields.add("protocol.effectdate");
        hideFields.add("protocol.invaliddate");
        showParameter.setCustomParam("hideFields", SerializationUtils.toJsonString(hideFields));
    }

    /**
     * 监听字段修改值
     * 
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    	//修改商品自动填数量
        String property = e.getProperty().getName();
        // Each branch works on the rows named in the change set, so several rows changed at once
        // are all handled.
        ChangeData[] changedData = e.getChangeSet();
        if("goods".equals(property)){
        	for(ChangeData data : changedData){
        		int rowIndex = data.getRowIndex();
        		// A cleared goods value ends the whole method, so any later rows in the same
        		// change set get no default quantity or supplier name.
        		if(data.getNewValue() == null){
        			return;
        		}
        		this.getModel().setValue("qty",BigDecimal.ONE, rowIndex);
        		//商品归属与所属商家同步
        		DynamicObject headsupplier = (DynamicObject) this.getModel().getValue("headsupplier");
        		if(headsupplier != null){
        			this.getModel().setValue("goodssupplier", headsupplier.getString("name"), rowIndex);
        		}
        	}
        }else if("headsupplier".equals(property)){
        	//所属商家改变时，确认后清空商品信息
        	DynamicObject oldValue = (DynamicObject) changedData[0].getOldValue();//所属商家修改前
        	DynamicObject newValue = (DynamicObject) changedData[0].getNewValue();//所属商家修改后
        	
        	// No prompt when a supplier is first set or cleared; only a switch between two
        	// different ids asks. The old id is cached as a string for the No answer in
        	// confirmCallBack.
        	if(newValue!=null && oldValue!=null && !oldValue.getPkValue().equals(newValue.getPkValue())) {
        		this.getPageCache().put("headsupplier", oldValue.getPkValue().toString());
        		String msg = ResManager.loadKDString("切换所属商家，将自动清空商品信息，是否继续？",
	                    "EntPackageSelectionEdit_1", "scm-ent-formplugin", new Object[0]);
	            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("changesupplier"));
        	}
        	
        }else if("isprimary".equals(property)){//保证只能有一个主商品
        	for(ChangeData data : changedData){
        		if(data.getNewValue() != null){
        			boolean isprimary = Boolean.parseBoolean(data.getNewValue().toString());
        			if(isprimary){
        				// Other rows are set to false inside init mode so those writes do not
        				// re-enter this handler; the grid is refreshed afterwards because such
        				// writes are not shown on their own.
        				this.getModel().beginInit();
        				//将其他行的主商品设为否
	        			int rowcount = this.getModel().getEntryEntity("entryentity").size();
	        			int rowIndex = data.getRowIndex();
	        			for(int i = 0; i<rowcount; i++){
	        				if(i != rowIndex){
	        					this.getModel().setValue("isprimary", false, i);
	        				}
	        			}
	        			this.getModel().endInit();
        			}
        		}
        	}
        	this.getView().updateView("entryentity");
        }else if("qty".equals(property)){
        	//qty保留0位小数
        	for(ChangeData data : changedData){
        		// A cleared quantity falls back to 1; otherwise HALF_DOWN to scale 0 turns 2.5
        		// into 2 and 2.6 into 3. The write is done in init mode so it does not fire this
        		// branch again.
        		BigDecimal qty = BigDecimal.ONE;
        		int rowIndex = data.getRowIndex();
        		if(data.getNewValue() != null){
        			qty = new BigDecimal(data.getNewValue().toString());
        			qty = qty.setScale(0, RoundingMode.HALF_DOWN);
        		}
        		this.getModel().beginInit();
        		this.getModel().setValue("qty", qty, rowIndex);
        		this.getModel().endInit();
        	}
        	this.getView().updateView("entryentity");
        }
    }
	
	 @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
         if("changesupplier".equals(e.getCallBackId())){
        	 // On Yes the model already holds the new supplier, so it is passed on as is; the
        	 // cached old id is left in place.
        	 if ("Yes".equals(e.getResultValue())) {
                 //收集数据更新
                 doSupplierChange(this.getModel().getValue("headsupplier"));
            }else{
            	//还原所属商家
            	Object oldValue = this.getPageCache().get("headsupplier");
            	if(oldValue != null){
            		// The old id is written back in init mode so the restore does not raise a
            		// second confirmation, then the cache entry is dropped.
            		this.getModel().beginInit();
 					this.getModel().setValue("headsupplier", Long.parseLong(oldValue.toString()));
 					this.getModel().endInit();
            		this.getPageCache().remove("headsupplier");
            		this.getView().updateView("headsupplier");
            	}
            }
        }
    }
	
	/**
	 * Sets the approval org from the new supplier before the entry rows are cleared and the grid
	 * redrawn; a null supplier changes nothing.
	 */
	private void doSupplierChange(Object newVal) {
        if (newVal == null) {
            return;
        }
        DynamicObject supplier = (DynamicObject)newVal;
        
        //初始化审批单位
        setOrgBySupplier(supplier);
        //清空分录
        this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").clear();
        this.getView().updateView("entryentity");
	}
	
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        //页面参数携带了供应商时，按参数带出默认值
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String supplierPrt = (String) showParameter.getCustomParam("cur_supplier");
        // A cur_supplier show parameter switches to the parameter-driven fill; without it, the
        // first business-partner supplier, if any, becomes the header supplier.
        if(Objects.nonNull(supplierPrt)) {
        	doDefaultValue();
        }else {
	        //业务伙伴--所属商家
	        List<Long> supIdList = getSupplierByUserOfBizPartner();
	        if(supIdList != null && supIdList.size() >= 1) {
	            model.setValue("headsupplier", supIdList.get(0));
	        }
	        
	        //第一行默认为主商品
	        model.setValue("isprimary", true, 0);
	        //根据所属商家获取审批单位和策略
	        DynamicObject supplier = (DynamicObject)model.getValue("headsupplier");
	        // Reads the supplier back from the model, so when no business-partner supplier was
	        // found this is null and the org is left unset.
	        setOrgBySupplier(supplier);
        }
    }
    
    /*
     * 根据页面参数携带的供应商与商品信息初始化单据
     */
    private void doDefaultValue() {
    	// All writes up to endInit are made in init mode, so setting headsupplier and the rows
    	// raises no change events and no supplier-switch prompt.
    	this.getModel().beginInit();
        IDataModel model = this.getModel();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String supplierPrtstr = (String) showParameter.getCustomParam("cur_supplier");
        String cur_suppliername = (String) showParameter.getCustomParam("cur_suppliername");
        long supplierPrt = Long.parseLong(supplierPrtstr);
        String allprodids = (String)showParameter.getCustomParam("allprodids");
        
        model.setValue("headsupplier",supplierPrt);
        
        // allprodids is a comma list of numeric ids, for example "101,102" gives ids 101 and 102;
        // a non-numeric part makes parseLong throw.
        String[] prodids=allprodids.split(",");
        List<Long> selfGoodsIds =new ArrayList<>(allprodids.length());
             
        for(String prodIdStr:prodids) {
	       	  Long prodId=Long.parseLong(prodIdStr);
              selfGoodsIds.add(prodId);
        }
       //初始化 商品重要信息Map，方便快捷查找
       Map<Long, DynamicObject> goodsMap = getGoodsMap(selfGoodsIds);
       TableValueSetter vs = new TableValueSetter(new String[0]);
       // Existing rows are removed first so the batch below becomes the whole entry.
       getModel().deleteEntryData("entryentity");
       
       DynamicObject goods = null;
       // Each pass appends one value to every field, so the setter ends with one row per goods
       // record, all marked non-primary.
       for (Map.Entry<Long, DynamicObject> goodsEntry : goodsMap.entrySet()) {
   			 goods = goodsEntry.getValue();//商品信息
   			 //主商品
   			 vs.addField("isprimary", new Object[] {false});
	         /*来源*/
	   		 vs.addField("source", new Object[] {"pmm_prodmanage"});
	   		 //商品归属
	   		 vs.addField("goodssupplier", new Object[] {cur_suppliername});
   			 vs.addField("goods", new Object[] {goods.getLong("id")});
	   		 //单位
	   		 vs.addField("unit", new Object[] {goods.getLong("unitid")});
       }
       ((AbstractFormDataModel)model).batchCreateNewEntryRow("entryentity", vs);
       getModel().endInit();
       //插入完成后，移除页面缓存中的参数
       this.getPageCache().remove("cur_supplier");
       this.getPageCache().remove("cur_suppliername");
       this.getPageCache().remove("allprodids");
	}
    
    /**
     * An empty id list returns an empty map without querying; duplicate ids collapse to one key,
     * so each goods record appears once.
     */
    private Map<Long, DynamicObject> getGoodsMap(List<Long> selfGoodsIds) {
    	Map<Long, DynamicObject> goodsMap = new HashMap<>(64);
    	if(!selfGoodsIds.isEmpty()) {
    		//按商品id查询商品信息
    		DynamicObjectCollection selfGoodsEntryCol = QueryServiceHelper.query("pmm_prodmanage",
	    	  		"id,name,model,unit.id unitid,unit.name unitname,supplier.name suppliername,thumbnail,shopprice ",
	    			new QFilter[] {
	    					new QFilter("id","in",selfGoodsIds)
	    	    	});
    		for (DynamicObject selfGoodsEntry : selfGoodsEntryCol) {
    			goodsMap.put(selfGoodsEntry.getLong("id"), selfGoodsEntry);
    		}
    	}
    	return goodsMap;
    }
    
    /**
     * 获取登录用户所属供应商（业务伙伴）
     * @return
     */
    private List<Long> getSupplierByUserOfBizPartner() {
        return BizPartnerUtil.getSupplierByUserOfBizPartner();
    }

    /**
     * Sets createorg and ctrlstrategy only when the org checks pass; a null supplier or a failed
     * check leaves both fields as they were.
     */
    private void setOrgBySupplier(DynamicObject  supplier) {
        if (supplier == null) {
            return;
        }
        //当前用户有权限的组织
        String appId = AppMetadataCache.getAppInfo("ent").getId();
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(
                UserServiceHelper.getCurrentUserId(),
                "02", true,
                appId, "ent_packageselection", "47156aff000000ac");
        List<Long> purOrgIds = hasPermOrgResult.getHasPermOrgs();
        // The supplier's own creating org is the default, but a newOrgValue entry in the page
        // cache takes its place.
        long createorg = supplier.getLong("createorg_id");
        if(this.getPageCache().get("newOrgValue") != null) {// 获取当前会话缓存下新主数据的单位
			createorg = Long.parseLong(this.getPageCache().get("newOrgValue"));
		}
        // The org must be among the current user's permitted orgs for this form and also be a
        // purchase org before it is used.
        if (purOrgIds.contains(createorg)) {
            DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org",
                    "id,fispurchase",
                    new QFilter[]{new QFilter("id", "=", createorg)});
            if (orgDyn.getBoolean("fispurchase")) {
            	this.getModel().setValue("createorg",createorg);
                //设置控制策略
        		String ctrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy("pmm_packageselection", String.valueOf(createorg));
        		this.getModel().setValue("ctrlstrategy", ctrlStrgy);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // Only a successful save or submit triggers refresh, so the form shows the stored data
        // afterwards; other operations are ignored.
        switch (operateKey) {
            case "save":
            case "submit":
                if (args.getOperationResult().isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }
}
