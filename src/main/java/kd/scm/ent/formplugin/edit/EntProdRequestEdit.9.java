package kd.scm.ent.formplugin.edit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.ent.common.plugin.AbstractEntBillPlugIn;
import kd.scm.malcore.util.MalFuzzySearchUtil;

/**
 * Edit plugin for a goods purchase request. The private helpers collect goods IDs that conflict
 * with a row's protocol by supplier, overlapping validity period and shared organizations.
 */
public class EntProdRequestEdit extends AbstractEntBillPlugIn implements HyperLinkClickListener, RowClickEventListener, BeforeF7SelectListener, BasedataFuzzySearchListener {

	@Override
	public void handleData(BasedataFuzzySearchEvent arg0) {
    	List<Object> queryData = arg0.getQueryData();
    	// Fuzzy search results can hold several records with the same number, so duplicates by
    	// number are removed from the list in place.
    	MalFuzzySearchUtil.queryDataDuplicatesRemoveByNumber(queryData);
	}

    /**
     * 获取冲突商品id集合
     * @param rowIndex
     * @return
     */
    private Set<Long> getGoodsIdsByConflict(int rowIndex) {
    	Set<Long> remoeGoodsIds=new HashSet<Long>(1024);  //存储所有生效的冲突商品ID
    	DynamicObjectCollection entryCol = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
    	DynamicObject protocol = (DynamicObject) this.getModel().getValue("protocolid"); //协议
    	DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplier");   //乙方
        // Without a protocol or a supplier there is nothing to compare, so the result is an empty
        // set.
        if (protocol == null || supplier == null) return remoeGoodsIds;
		    	
    	/**************数据准备*************/
		Long srcProtocolId = protocol.getLong("id");
		boolean differentarea = protocol.getBoolean("differentarea");   //分场地开标
		Date effectdate = protocol.getDate("effectdate");
		// The invalid date is pushed to the end of its day, so the protocol still counts as valid
		// during its whole last day.
		Date invaliddate = DateUtil.string2date(DateUtil.getFormatEndDate(protocol.getDate("invaliddate")),"yyyy-MM-dd HH:mm:ss"); //失效日期 取到时分秒	
		String purmode = protocol.getString("purmode");  //采购方式
        QFilter qFilter = new QFilter("partyb.id", "=", supplier.getLong("id"));
        // These two bounds are the usual inclusive overlap test. A target that starts on the
        // source's last day still overlaps.
        qFilter.and(new QFilter("effectdate", "<=", invaliddate));
        qFilter.and(new QFilter("invaliddate", ">=", effectdate));
        qFilter.and(new QFilter("billstatus", "=","C"));
        
        Map<Long,Map<String,Object>> protocolId_DynMap = getProtocolMap(qFilter);
        Set<Long> conflictIds=new HashSet<Long>(1024);  //冲突的协议ID集合
        
		// The current protocol must itself match the filter above, meaning audited (status C) and
		// for this supplier. Otherwise it has no entry in the map.
		Map<String, Object> srcDataMap = protocolId_DynMap.get(srcProtocolId);  //当前商品所在行对应的协议信息
		Set<Long> srcOrgSet=(Set<Long>)srcDataMap.get("orgs");      //当前商品所在行对应的协议所选组织信息
		// In split-site bidding, the row's own protocol entry decides the organizations. If that
		// entry has no organizations, the protocol-level set is kept.
		if(differentarea) {
			DynamicObject row = (DynamicObject)entryCol.get(rowIndex);
			Long protocolentryId = row.getDynamicObject("protocolentry").getLong("id");//获取行上协议信息
	        Map<Long,Object> entryOrgs=(Map<Long, Object>) srcDataMap.get("entryOrgs");
	        if(null != entryOrgs.get(protocolentryId)) {
		        srcOrgSet=(Set<Long>) entryOrgs.get(protocolentryId);      //当前商品协议标的物所选组织信息
	        }
		}
         
        /**************开始扫描符合条件的协议*********************/
        for(Map.Entry<Long,Map<String,Object>> map:protocolId_DynMap.entrySet()) {//循环map，判断是否冲突
        	Long id=map.getKey();      //协议标的物所在协议ID
       		// A protocol never conflicts with itself.
       		if(srcProtocolId.equals(id)) {
       			continue;
       		}
       		Map<String,Object> dataMap=map.getValue();//协议map值：含组织和生效失效日期
       		Date tarEffectdate=(Date) dataMap.get("effectdate");
       		Date tarInvaliddate=(Date) dataMap.get("invaliddate");
       		Set<Long> tarOrgSet=(Set<Long>) dataMap.get("orgs");//协议标的物所选组织信息

       		Set<Long> diffOrgIds=getDiffOrgId(srcOrgSet,tarOrgSet);
       		// Targets with a missing effect or invalid date are never counted. Purchase mode "1"
       		// makes any overlap in time a conflict, whatever the organizations are.
       		if(null!=tarEffectdate&&null!=tarInvaliddate&&//判断生效日期
       				!effectdate.after(tarInvaliddate)
       				&&!invaliddate.before(tarEffectdate)  //判断失效日期
       				&&(purmode.equals("1")|| diffOrgIds.size()>0)) {//采购方式或组织信息
       			conflictIds.add(id);  //添加符合条件的协议
       		}
       	}
       		
     //通过上一步获取到的符合时间、组织限制的协议，从商品池中获取对应商品信息
       if(conflictIds.size()>0) {   //符合条件的协议集合不为空
           QFilter filter3 = new QFilter("protocol.id", "in", conflictIds);
	       QFilter protocolStatus=new QFilter("protocol.protocolstatus", "=","A");
	       protocolStatus.or(new QFilter("protocol.protocolstatus", "=","B"));
	       QFilter malstatus=new QFilter("mallstatus", "=","A");
	       malstatus.or(new QFilter("mallstatus", "=","B"));
	       QFilter salestatus=new QFilter("salestatus", "=","A");
	       salestatus.or(new QFilter("salestatus", "=","C"));
	       filter3.and(protocolStatus).and(malstatus).and(salestatus);
             
           String prodSectlors = "id,goods.id,entryentity.orgname,protocolentry.purplanid";
           DynamicObjectCollection prodDynColl = QueryServiceHelper.query("pmm_prodpool", prodSectlors, new QFilter[] { filter3 });
           boolean isgoodvisible=(Boolean) srcDataMap.get("isgoodvisible");//判断商品是否全选组织
           
           for(DynamicObject row:prodDynColl) {//循环商品，跳过不在所选组织内的商品，其余加入待删除商品集合
            	// A pool row is skipped only when its organization lies outside the source set.
            	// Rows without an organization (0), and sources marked isgoodvisible, always
            	// count.
            	if(!isgoodvisible&&!srcOrgSet.contains(row.getLong("entryentity.orgname"))&&0!=row.getLong("entryentity.orgname")) {
            		continue;
            	}
            	remoeGoodsIds.add(row.getLong("goods.id"));
            }
       }
        //从商品采购申请单中取得冲突商品
        Set<Long> goodsIdsByProdRequest = getGoodsIdsByProdRequest(supplier.getLong("id"),srcProtocolId,rowIndex);
        remoeGoodsIds.addAll(goodsIdsByProdRequest);
        
        
      //分场地采购
        if(differentarea) {
        	// Only split-site protocols add conflicts between rows of this same bill that share a
        	// purchase plan organization.
        	Set<Long> goodsIds=getConflictGoodsIdsByPurPlan(rowIndex, srcProtocolId);
          remoeGoodsIds.addAll(goodsIds);
        }
       return remoeGoodsIds;
    }

	/**
	 * 获取分场地采购冲突商品
	 * @param rowIndex
	 * @param srcProtocolId
	 * @return
	 */
	private Set<Long> getConflictGoodsIdsByPurPlan(int rowIndex, Long srcProtocolId) {
		DynamicObjectCollection entryCols = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		QFilter qFilter1 = new QFilter("protocol.id", "=", srcProtocolId);
		String selectors="id,entryentity.org";
		DynamicObjectCollection pmmPurPlans=QueryServiceHelper.query("pmm_purchaseplan", selectors, qFilter1.toArray());
		Map<Long,List<Long>> purPlanMap=new HashMap<Long,List<Long>>(1024);
		for(DynamicObject row:pmmPurPlans) {
			List<Long> orgIds=new ArrayList<Long>(1024);
			if(null!=purPlanMap.get(row.getLong("id"))) {
				orgIds=purPlanMap.get(row.getLong("id"));
			}
			// The query returns one row per plan entry, so the organizations of each plan are
			// gathered into one list.
			orgIds.add(row.getLong("entryentity.org"));
			purPlanMap.put(row.getLong("id"), orgIds);
		}
		
		Set<Long> goodsIds=new HashSet<Long>(1024);
		Long curPurPlanId = ((DynamicObject)entryCols.get(rowIndex)).getDynamicObject("protocolentry").getLong("purplanid.id");
		List<Long> curOrgIds = purPlanMap.get(curPurPlanId);
		for(DynamicObject row:entryCols) {
			// seq is 1-based, so seq-1 matches rowIndex for the current row, which is excluded.
			// Rows without goods are ignored.
			if(null!=row.get("goods")&&(row.getInt("seq")-1)!=rowIndex) {
				long purPlanId = row.getDynamicObject("protocolentry").getLong("purplanid.id");
				List<Long> tarOrgIds=purPlanMap.get(purPlanId);
				for(Long orgId:curOrgIds) {
					// One shared organization between the two purchase plans is enough to mark the
					// goods.
					if(tarOrgIds.contains(orgId)) {
						goodsIds.add(row.getLong("goods.id"));
						break;
					}
				}
			}
		}
		return goodsIds;
	}

	/**
	 *  获取协议map参数信息
	 * @param qFilter   参数
	 * @return   
	 * (long(单据主键对应值))<"effectdate",Date(生效日期)>— orgs<long(orgID)>
	 */
	private Map<Long,Map<String,Object>> getProtocolMap(QFilter qFilter){
		   String selectors = "id,effectdate,invaliddate,purmode,entryentity.orgname,differentarea,isgoodvisible";
		   Map<Long,Map<String,Object>> protocolId_DynMap=new HashMap<Long, Map<String,Object>>(1024);
		   // The query returns one row per protocol entry, so rows with the same id are merged
		   // into one data map and one organization set.
		   DynamicObjectCollection pmmProtocols = QueryServiceHelper.query("pmm_protocol", selectors, qFilter.toArray());//查询协议信息
		   
		   Set<Long> differentareaProtocolIds=new HashSet<Long>(1024);//分场地开标
  	       for(DynamicObject row:pmmProtocols) {
  	    	   Long id=row.getLong("id");//获取当前协议ID
  	    	   if(row.getBoolean("differentarea")) {
  	    		   differentareaProtocolIds.add(id);//取出分场地开标的协议Id
  	    	   }
  	    	   Date effectdate = row.getDate("effectdate");
  	    	   Date invaliddate = row.getDate("invaliddate");//获取冲突协议的数据信息
  	    	   Map<String,Object> dataMap=new HashMap<String,Object>(1024);
  	    	   Set<Long> orgIDSet=new HashSet<Long>(1024);
  	    	   if(null != protocolId_DynMap.get(id)) {
  	    		   dataMap=protocolId_DynMap.get(id);//获取map信息，如果不存在，重新定义
  	    		   orgIDSet=(Set<Long>) dataMap.get("orgs");//获取信息协议中选择的组织信息
  	    	   }
  	    	   // Purchase mode "1" and entries without an organization add nothing. Such protocols
  	    	   // keep an empty set, which getDiffOrgId treats as matching every organization.
  	    	   if(!"1".equals(row.getString("purmode"))&&row.getLong("entryentity.orgname")!=0) {//采购方式不为1，且组织信息非空
  	    		   orgIDSet.add(row.getLong("entryentity.orgname"));//将信息、组织添加到map中
  	    	   }
  	    	   dataMap.put("effectdate", effectdate);    //生效日期
               dataMap.put("invaliddate", invaliddate);  //失效日期
               dataMap.put("orgs", orgIDSet);            //可见组织信息
               dataMap.put("isgoodvisible", row.getBoolean("isgoodvisible"));  //是否全选组织
               protocolId_DynMap.put(id, dataMap);
  	       }
		   // Split-site protocols also get "entryOrgs". It maps each protocol entry ID to the
		   // organizations of that entry's purchase plan.
		   if(differentareaProtocolIds.size()>0) {
			   qFilter=new QFilter("id","in",differentareaProtocolIds);
			   selectors="id,effectdate,invaliddate,purmode,entryentity1.id,entryentity1.purplanid,entryentity1.purorg,differentarea";
			   pmmProtocols = QueryServiceHelper.query("pmm_protocol", selectors, qFilter.toArray());//查询分场地采购匹配的组织的
			   Map<Long,Set<Long>> purPlanId_OrgsMap=new HashMap<Long,Set<Long>>(1024);
			   Map<Long,Long> entryId_purPlanIdMap=new HashMap<Long,Long>(1024);
			   Map<Long,List<Long>> protocolId_entrysMap=new HashMap<Long,List<Long>>(1024);
			   for(DynamicObject row:pmmProtocols) {
  				  Long id = row.getLong("id");
  				  Long entryId = row.getLong("entryentity1.id");
  				  
  				  List<Long> entrys=new ArrayList<Long>(1024);
				  if(null != protocolId_entrysMap.get(id)) {
					  entrys=protocolId_entrysMap.get(id);
				  }
				  entrys.add(entryId);
				  protocolId_entrysMap.put(id, entrys);
				  
  				  Long purplanid = row.getLong("entryentity1.purplanid");
  				  Long purorg = row.getLong("entryentity1.purorg");
  				  Set<Long> orgIds=new HashSet<Long>(1024);
  				  if(null!=purPlanId_OrgsMap.get(purplanid)) {
  					  orgIds=purPlanId_OrgsMap.get(purplanid);
  				  }
  				  orgIds.add(purorg);
  				  // Entries that point to the same purchase plan share one organization set.
  				  purPlanId_OrgsMap.put(purplanid, orgIds);
  				  
  				  entryId_purPlanIdMap.put(entryId, purplanid);
  			   }
			   for(Map.Entry<Long,Map<String, Object>> map:protocolId_DynMap.entrySet()) {
				   Map<String, Object> value=map.getValue();
				   if(differentareaProtocolIds.contains(map.getKey())) {
					    List<Long> protocolEntryIds = protocolId_entrysMap.get(map.getKey());
					    Map<Long,Object> newValueMap=new HashMap<Long,Object>(1024);
					    for(Long entryId:protocolEntryIds) {
					    	Long purPlanId = entryId_purPlanIdMap.get(entryId);
					    	Set<Long> orgIds = purPlanId_OrgsMap.get(purPlanId);
					    	newValueMap.put(entryId, orgIds);
					    }
					    value.put("entryOrgs", newValueMap);
					    protocolId_DynMap.put(map.getKey(), value);
				   }
			   }
		   }
		return protocolId_DynMap;
	}

	private Set<Long> getGoodsIdsByProdRequest(long supId,Long srcProtocolId,int rowIndex) {
		Set<Long> removeGoodsIds=new HashSet<Long>(1024);  //存储所有生效的冲突商品ID
    	DynamicObjectCollection entryCol = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
   	    DynamicObject protocol = (DynamicObject) this.getModel().getValue("protocolid"); //协议
        if (protocol == null ) return removeGoodsIds;
        boolean differentarea = protocol.getBoolean("differentarea");   //分场地开标
        
        // Only requests of this supplier are considered.
        QFilter filter = new QFilter("supplier.id", "in", supId); //乙方
        
        // Requests count when either their confirmation status or their bill status is A. Only
        // business type "1" is taken.
        QFilter statusFilter=new QFilter("cfmstatus", "=", "A");
        statusFilter.or(new QFilter("billstatus", "=", "A"));
        filter.and(statusFilter);
        
        filter.and(new QFilter("biztype", "=", "1"));
        
        String prodSectlors = "id,entryentity.goods.id,protocolid,billno,protocolid.differentarea,entryentity.protocolentry";
        DynamicObjectCollection prodDynColl = QueryServiceHelper.query("ent_prodrequest", prodSectlors, new QFilter[] { filter });
        Map<Long,List<Long>> protocolId_GoodsIdMap = new HashMap<Long, List<Long>>(1024);    //待比较的协议+商品
        Set<Long> differentAreaProtocols=new HashSet<Long>(1024); 					//存储商品采购申请单中分场地的协议Id
        Map<Long,Long> protocolEntryId_GoodsIdMap=new HashMap<Long,Long>(1024);        
        for(DynamicObject prod:prodDynColl) {
        	Long protocolId = prod.getLong("protocolid");
        	Long goodsId = prod.getLong("entryentity.goods.id");
        	// Rows without a protocol or without goods (0 means unset) cannot be compared and are
        	// skipped.
        	if(null==protocolId||protocolId.equals(0L)) {
        		continue;
        	}
        	if(null==goodsId||goodsId.equals(0L)) {
        		continue;
        	}
        	List<Long> goodsIds=new ArrayList<Long>(1024);
        	if(null != protocolId_GoodsIdMap.get(protocolId)) {
        		goodsIds=protocolId_GoodsIdMap.get(protocolId);
        	}
        	goodsIds.add(goodsId);
        	protocolId_GoodsIdMap.put(protocolId, goodsIds); //将符合条件的protocolId对应的商品ID加入到集合中
        	
        	//如果有分场地采购，则另外取值比较
        	if(prod.getBoolean("protocolid.differentarea")) {
        		differentAreaProtocols.add(protocolId);
        		// For split-site protocols, goods are also kept per protocol entry. A later row
        		// with the same entry replaces the earlier one.
        		protocolEntryId_GoodsIdMap.put(prod.getLong("entryentity.protocolentry"), goodsId);
        	}
        }
        if(protocolId_GoodsIdMap.size()>0) {
           QFilter qFilter=new QFilter("id","in",protocolId_GoodsIdMap.keySet());
           // The current protocol is queried too, so its dates and organizations are available
           // even when no request references it.
           qFilter.or(new QFilter("id", "=", srcProtocolId));            //当前商品所在协议信息也需要加入
           Map<Long,Map<String,Object>> protocolId_DynMap=getProtocolMap(qFilter);

 		   Map<String, Object> srcDataMap = protocolId_DynMap.get(srcProtocolId);
		   Date effectdate = (Date) srcDataMap.get("effectdate");           //生效时间
		   Date invaliddate = (Date) srcDataMap.get("invaliddate");//获取冲突协议的数据信息
		   Set<Long> srcOrgSet=(Set<Long>)srcDataMap.get("orgs");      //当前商品所在行对应的协议所选组织信息
		   if(differentarea) {
			   DynamicObject row = (DynamicObject)entryCol.get(rowIndex);
			   Long protocolentryId = row.getDynamicObject("protocolentry").getLong("id");//获取行上协议信息
			    
			   Map<Long,Object> entryOrgs=(Map<Long, Object>) srcDataMap.get("entryOrgs");
			   if(null != entryOrgs.get(protocolentryId)) {
				   srcOrgSet=(Set<Long>) entryOrgs.get(protocolentryId);      //当前商品协议标的物所选组织信息
			   }
		   }
           String purmode = protocol.getString("purmode");  //采购方式
            
           for(Map.Entry<Long,Map<String,Object>> map:protocolId_DynMap.entrySet()) {//循环map，判断是否冲突
        	  Long id=map.getKey();      //协议标的物所在协议ID
           	  if(srcProtocolId.equals(id)) {
           	     continue;
           	  }
           	  Map<String,Object> dataMap=map.getValue();
           	  Date tarEffectdate=(Date) dataMap.get("effectdate");
           	  Date tarInvaliddate=(Date) dataMap.get("invaliddate");
           	  Set<Long> tarOrgSet = (Set<Long>) dataMap.get("orgs");//协议标的物所选组织信息
              Set<Long> diffOrgIds=getDiffOrgId(srcOrgSet, tarOrgSet);
           	  
           	  if(null!=tarEffectdate&&null!=tarInvaliddate
           			  &&!effectdate.after(tarInvaliddate)
           			  &&!invaliddate.before(tarEffectdate)) {     //有效时间有交集
           		   // Split-site targets are compared entry by entry, using each entry's own
           		   // organizations, and purchase mode is not consulted. Other targets are compared
           		   // at protocol level.
           		   if(differentAreaProtocols.contains(map.getKey())) {
           			   Map<Long,Object> entryOrgs=(Map<Long, Object>) dataMap.get("entryOrgs");
           			   
           			   for(Map.Entry<Long,Object> entryOrgsMap:entryOrgs.entrySet()) {
           				   Set<Long> orgs = (Set<Long>) entryOrgsMap.getValue();
           				   diffOrgIds = getDiffOrgId(srcOrgSet, orgs);
           				   if(diffOrgIds.size()>0&&(null!=protocolEntryId_GoodsIdMap.get(entryOrgsMap.getKey()))) {
           					   removeGoodsIds.add(protocolEntryId_GoodsIdMap.get(entryOrgsMap.getKey()));//将符合条件的商品Id加入到待删除Id集合
           				   }
           			   }
           		   }else {
           			   // A target protocol with no goods in any request adds nothing.
           			   if(purmode.equals("1")||diffOrgIds.size()>0) {
           				   if(null==protocolId_GoodsIdMap.get(id)) {
           					   continue;
           				   }
           				   removeGoodsIds.addAll(protocolId_GoodsIdMap.get(id));//将符合条件的商品Id加入到待删除Id集合
           			   }
           		   }
           		   
           	   }
            }
         }
		return removeGoodsIds;
	}
	
	/**
	 * 获取两组组织ID的交集，目标集合为空时返回当前组织ID集合
	 * @param srcOrgs  当前组织ID集合
	 * @param tarOrgs 目标组织ID集合
	 * @return
	 */
	private Set<Long> getDiffOrgId(Set<Long> srcOrgs,Set<Long> tarOrgs) {
		// Returns the intersection. For example, src {1,2,3} and tar {2,4} give {2}. An empty tar
		// returns src itself, not a copy. An empty result means no conflict by organization.
		Set<Long> differOrgIds=new HashSet<Long>(1024);
		if(tarOrgs.size()==0) {
			return srcOrgs;
		}
		for(Long id:srcOrgs) {
			if(tarOrgs.contains(id)) {
				differOrgIds.add(id);
			}
		}
		return differOrgIds;
	}

}
