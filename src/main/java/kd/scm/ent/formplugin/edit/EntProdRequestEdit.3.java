package kd.scm.ent.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.StringConversionUtil;
import kd.scm.ent.common.plugin.AbstractEntBillPlugIn;
import kd.scm.malcore.enums.MallStatusEnum;

/*
 * Edit form plugin of the enterprise product request: fills the entry table from protocol data
 * and product pools, handles the after-copy, after-load and after-operation hooks, and dispatches
 * property changes.
 */
public class EntProdRequestEdit extends AbstractEntBillPlugIn implements HyperLinkClickListener, RowClickEventListener, BeforeF7SelectListener, BasedataFuzzySearchListener  {

    /**
     * @description: set一行空数据
     * @param vs
     * @param seq
     */
    private void setEntryForNull( TableValueSetter vs, int seq ){
        // seq is the 0-based row index, and the stored sequence number is 1-based. protocolentry
        // is left for the caller to set.
        vs.set( "seq", seq + 1, seq );
        vs.set( "goods", null , seq );
        vs.set( "class", null , seq );
        vs.set( "unit", null , seq );
        vs.set( "price", null, seq );
        vs.set( "taxprice", null, seq );
        vs.set( "shopprice", null, seq );
    }


    /**
     * 
     * @Description 设置明细协议价
     *
     * @param list
     * @param entry_goodMap
     * @param entry_bdMap 
     */
    private void setEntryProtocolData( List<Long> list, Map<String, Long> entry_goodMap, Map<String, DynamicObject> entry_bdMap ) {
        // Ladder prices are looked up by protocol entry id as a string, which matches the keys of
        // entry_bdMap.
        Map< String, List< DynamicObject > > ladPriceMap = getLadPriceMapByProtocolEntryID( entry_bdMap.keySet() );

        
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 查询字段
        String selectFields = "id,number,name,category,unit,model,price,taxprice,mallstatus,supplier,description,status,barcode";
        QFilter qFilter = new QFilter( "id", "in", list );
        DynamicObject[] prods = BusinessDataServiceHelper.load( "ent_prodmanage", selectFields, new QFilter[] { qFilter } );
        Map< Long, DynamicObject > id_goodMap = new HashMap< Long, DynamicObject >( 1024 );
        for ( DynamicObject goods : prods ) {
            id_goodMap.put( goods.getLong( "id" ), goods );
        }
        TableValueSetter vs = new TableValueSetter();
        int seq = 0;
        // Ladder rows are keyed by the same 0-based index used in vs. They can only be applied
        // after the rows exist.
        Map<Integer,Object> seq_LadPricemap = new HashMap<>(1024);
        // 如果查询结果为空，则需要根据entry_goodMap赋值
        if ( prods.length == 0 ) {
            seq = 0;
            Map.Entry< String, Long > map1 = null;

            for ( Iterator< Map.Entry< String, Long > > iter = entry_goodMap.entrySet().iterator(); iter.hasNext(); ) {
                map1 = iter.next();
                String[] entryId_materialId = map1.getKey().split( "_" );
                // Keys are "protocolEntryId_goodsId", and entries whose protocol entry id is 0 get
                // no row. seq advances only for rows that are written.
                if(Long.parseLong( entryId_materialId[0] )==0){
                    continue;
                }
                vs.set( "protocolentry", entryId_materialId[0], seq );
                
                if ( entry_bdMap.containsKey( entryId_materialId[0] ) ) {
                    DynamicObject entryInfo = entry_bdMap.get( entryId_materialId[0] );
                    
                    setEntryDataByProtocol( vs, seq, entryInfo );
                    
                    if ( "B".equals( entryInfo.get( "entrypricetype" ) ) ) {
                        List<DynamicObject> ladPrices = ladPriceMap.get( entryId_materialId[0] );
                        List<Object> subRows = new ArrayList<>(1024);
                        if ( null != ladPrices  &&  ladPrices.size() > 0 ) {
                            for ( DynamicObject subRow : ladPrices ) {
                                Map<String,Object> subRowMap = DynamicObjectUtil.object2MapByQuery( subRow );
                                subRows.add( subRowMap );
                            }
                        }
                        // Rows of price type "B" are recorded even when no ladder rows exist, and
                        // then get an empty list.
                        seq_LadPricemap.put( seq, subRows );
                    }
                }
                seq++;
            }
            
            // The rows are created between beginInit and endInit, then the grid is refreshed.
            // Ladder prices are applied last because they address these rows by index.
            model.beginInit();
            model.batchCreateNewEntryRow( "entryentity", vs );
            model.endInit();
            
            this.getView().updateView( "entryentity" );

            setLadderPriceFromProtocol( seq_LadPricemap );
            
            
            // When no product loaded, the main loop below is not run.
            return;
        }

        seq = 0;
        // id_goodMap根据entry_goodMap的id
        for ( Iterator< Map.Entry< String, Long > > iter = entry_goodMap.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry< String, Long > map1 = iter.next();
            String[] entryId_materialId = map1.getKey().split( "_" );
            if ( null == map1.getValue() ) {
                // The zero-id skip applies only when no goods were found. A mapped goods with
                // entry id 0 still gets a row.
                if(Long.parseLong( entryId_materialId[0] )==0){
                    continue;
                }
                setEntryForNull( vs, seq );
            } else if ( id_goodMap.containsKey( map1.getValue() ) ) {
                DynamicObject prod = id_goodMap.get( map1.getValue() );
                if ( null != prod ) {
                    vs.set( "seq", seq + 1, seq );
                    vs.set( "goods", prod.getLong( "id" ), seq );
                    vs.set( "class", (DynamicObject) prod.get( "category" ) == null ? null
                            : ( (DynamicObject) prod.get( "category" ) ).getLong( "id" ), seq );
                    // When the product has no unit, unit is not set for this row.
                    if ( null != prod.get( "unit" ) ) {
                        vs.set( "unit", (DynamicObject) prod.get( "unit" ) == null ? null
                                : ( (DynamicObject) prod.get( "unit" ) ).getLong( "id" ), seq );
                    }
                    vs.set( "price", prod.get( "price" ), seq );
                    vs.set( "taxprice", prod.get( "taxprice" ), seq );
                    // The mall price starts out equal to the tax-inclusive price.
                    vs.set( "shopprice", prod.get( "taxprice" ), seq );
                    vs.set("barcode", prod.get("barcode"),seq);
                }
            } else {
                setEntryForNull( vs, seq );
            }
            // Every written row carries its protocol entry id, including empty rows.
            vs.set( "protocolentry", entryId_materialId[0], seq );
            if ( entry_bdMap.containsKey( entryId_materialId[0] ) ) {
                DynamicObject entryInfo = entry_bdMap.get( entryId_materialId[0] );
                // This runs after the product values, so any field it writes again for this row
                // replaces them.
                setEntryDataByProtocol( vs, seq, entryInfo );
                if ( "B".equals( entryInfo.get( "entrypricetype" ) ) ) {
                    List<DynamicObject> ladPrices = ladPriceMap.get( entryId_materialId[0] );
                    List<Object> subRows = new ArrayList<>(1024);
                    if ( null != ladPrices  &&  ladPrices.size() > 0 ) {
                        for ( DynamicObject subRow : ladPrices ) {
                            Map<String,Object> subRowMap = DynamicObjectUtil.object2MapByQuery( subRow );
                            subRows.add( subRowMap );
                        }
                    }
                    seq_LadPricemap.put( seq, subRows );
                }
            }
            seq++;
        }
        
        
        model.beginInit();
        model.batchCreateNewEntryRow( "entryentity", vs );
        model.endInit();
        
        this.getView().updateView( "entryentity" );

        setLadderPriceFromProtocol( seq_LadPricemap );
    }

    
    /**
     * 
     * @Description 设置明细单据数据
     */
    private void setEntryData() {
        String prodPoolIdsJson = (String) this.getView().getFormShowParameter().getCustomParam( "prodPoolIds" );
        List< String > prodPoolIds = StringConversionUtil.conversion( prodPoolIdsJson );
        // 现设置好商品id
        List< Long > list = new ArrayList< Long >( prodPoolIds.size() ); // 商品id
        for ( String str : prodPoolIds ) {
            // Every pool id must be numeric, or parseLong throws.
            list.add( Long.parseLong( str ) );
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        QFilter qFilter = new QFilter( "id", "in", list );
        String selector = "id,auditorg,goods.id goods,goods.category category,unit,taxprice,price,protocol,protocolentry,priceeffectdate,priceinvaliddate,minorderqty,leadtime";
        DynamicObjectCollection prodpools = QueryServiceHelper.query( "ent_prodpool", selector, qFilter.toArray() );
        
        // This needs at least one matching product pool, since get(0) throws on an empty result.
        // The protocol is taken from the first pool only.
        model.setValue( "protocolid", ((DynamicObject)prodpools.get( 0 )).getLong( "protocol" ) );
        
        Set<Long> protocolEntryIds = new HashSet<>(1024);
        Map<Long,DynamicObject> proEntry_EntryDynMap = new HashMap<>(1024);
        
        for(DynamicObject row:prodpools){
            protocolEntryIds.add( row.getLong( "protocolentry" ) );
            // org is set once per pool, so the last pool's audit org remains.
            model.setValue( "org", row.getLong( "auditorg" ) );
        }
        
        // The protocol entry query is skipped when no ids were collected.
        if(protocolEntryIds.size() > 0){
            selector = "material,materialgroup,unit,auxpty,entryid";
            qFilter = new QFilter( "entryid", "in", protocolEntryIds );
            DynamicObjectCollection proEntrys = QueryServiceHelper.query( "ent_protocolentry_bd", selector,
                    qFilter.toArray() );
            
            for(DynamicObject row:proEntrys){
                proEntry_EntryDynMap.put( row.getLong( "entryid" ), row );
            }
        }
        
        TableValueSetter vs = new TableValueSetter();
        int seq = 0;
        
        
        for ( int i = 0; i < prodpools.size(); i++ ) {
            
            DynamicObject prodPool = (DynamicObject) prodpools.get( i );
            vs.set( "seq", seq + 1, seq );
            vs.set( "goods", prodPool.getLong( "goods" ), seq );
            vs.set( "class", prodPool.getLong( "category" ), seq );
            vs.set( "unit", prodPool.getLong( "unit" ), seq );
            vs.set( "price", prodPool.get( "price" ), seq );
            vs.set( "taxprice", prodPool.get( "taxprice" ), seq );
            vs.set( "shopprice", prodPool.get( "taxprice" ), seq );  // 商城价格
            
            vs.set( "priceeffectdate", prodPool.get( "priceeffectdate" ), seq );
            vs.set( "priceinvaliddate", prodPool.get( "priceinvaliddate" ), seq );
            vs.set( "minorderqty", prodPool.get( "minorderqty" ), seq );
            vs.set( "leadtime", prodPool.get( "leadtime" ), seq );
            
            // Only pools whose protocol entry was found get protocolentry, material and auxpty.
            if ( proEntry_EntryDynMap.containsKey( (Long) prodPool.getLong( "protocolentry" ) ) ) {
                DynamicObject row = proEntry_EntryDynMap.get( prodPool.getLong( "protocolentry" ) );
                
                vs.set( "protocolentry", prodPool.getLong( "protocolentry" ), seq );
                vs.set( "material", row.getLong( "material" ), seq );
                
                if(null != row.get( "auxpty" )) {
                    vs.set( "auxpty", row.get( "auxpty" ), seq );
                    // auxpty may come back as an object or as a bare id, and auxpty_id takes the
                    // id either way.
                    if(row.get( "auxpty" ) instanceof DynamicObject) {
                        vs.set( "auxpty_id", row.getDynamicObject( "auxpty" ).getLong( "id" ), seq );
                    }else {
                        vs.set( "auxpty_id", row.get( "auxpty" ), seq );
                    }
                }
                
            }
            seq++;
        }
        
        model.batchCreateNewEntryRow( "entryentity", vs );
    }

    /**
     * 
     * @Description 根据物料设置商品id
     *
     * @param materiaId_goodMap
     * @param list
     * @param entry_goodMap
     * @param entry_bdMap
     * @return List<Long>
     */
    private List< Long > setGoodIds( Map< Long, Long > materiaId_goodMap, List< Long > list, Map< String, Long > entry_goodMap, Map< String, DynamicObject > entry_bdMap,
                                     String protocolId ) {

        /** 物料品牌、供应商品牌的商品 **/
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The supplier comes from the "supplier" show parameter first, which must be a Long, and
        // otherwise from the model. It stays 0 when neither is present.
        Long supplierPrt = 0L;
        if ( null != showParameter.getCustomParam( "supplier" ) ) {
            supplierPrt =  (Long) showParameter.getCustomParam( "supplier" );
        } else if ( null != this.getModel().getValue( "supplier" ) ){
            DynamicObject sup = (DynamicObject) this.getModel().getValue( "supplier" );
            supplierPrt =  sup.getLong( "id" );
        }
        // 查询供应商对应的商品
        Set<Long> goodsIdSet = new HashSet<>(1024);
        QFilter qFilter = new QFilter( "supplier", "=", supplierPrt );
        DynamicObjectCollection ent_prodmanages = QueryServiceHelper.query( "ent_prodmanage", "id", qFilter.toArray() );
        for(DynamicObject info : ent_prodmanages){
            goodsIdSet.add( info.getLong( "id" ) );
        }
        
        // 当前协议下的商品，不用获取
        QFilter filter = new QFilter( "protocol", "in", Long.valueOf( protocolId ) );
        filter.and( "mallstatus","in",Arrays.asList( MallStatusEnum.SOLD.getVal(),MallStatusEnum.UNSOLD.getVal() ) );
        DynamicObjectCollection prodPools = QueryServiceHelper.query( "ent_prodpool", "id,goods", filter.toArray() );
        List<Long> goodsIdList = new ArrayList<>( prodPools.size() );
        prodPools.forEach( prodPool->{ goodsIdList.add( prodPool.getLong( "goods" ) ); });
        /*** 物料品牌、供应商品牌的商品,保存的最新品牌为商品 ***/
        Map< Long, Date> materiaId_dateMap = new HashMap<>( 1024 );
        qFilter = new QFilter( "material", "in", list );
        // Goods already in this protocol's pool with a SOLD or UNSOLD mall status are excluded
        // from the mapping.
        qFilter.and( new QFilter( "goods", "not in", goodsIdList ) );
        String selectors = "goods,material,modifytime";
        DynamicObjectCollection pmmProdmatmappings = QueryServiceHelper.query( "pmm_prodmatmapping", selectors,
                                                                               qFilter.toArray() );
        for ( DynamicObject info : pmmProdmatmappings ) {
            Long materialId = info.getLong( "material" );
            Long goodId = info.getLong( "goods" );
            Date upDate = info.getDate( "modifytime" );
            
            // 跳过物资账号没有的商品
            if( !goodsIdSet.contains( goodId ) ){
                continue;
            }
            
            if ( 0L == materialId.longValue() || 0L == goodId.longValue() ) {
                continue;
            }
            // Each material keeps the goods with the latest modifytime, and a tie keeps the first
            // one seen. Example: material 5 mapped to goods 10 and later to goods 11 ends with 11.
            if ( null != materiaId_dateMap.get( materialId ) ) {
                Date beforeupDat = materiaId_dateMap.get( materialId );
                if ( upDate.after( beforeupDat ) ) {
                    materiaId_goodMap.put( materialId, goodId );
                    materiaId_dateMap.put( materialId, upDate );
                }
            } else {
                materiaId_goodMap.put( materialId, goodId );
                materiaId_dateMap.put( materialId, upDate );
            }
        }

        Map< String, String > entryMap = null;
        String entryMapStr = (String) this.getView().getFormShowParameter().getCustomParam( "entrymapping" ); // 协议产品明细id_物料id

        if ( null == this.getView().getFormShowParameter().getCustomParam( "entrymapping" ) ) {
            qFilter = new QFilter( "id", "=", Long.parseLong( protocolId ) );
            String selector = "entryentity.material,entryentity.materialname,partyb,entryentity.id,entryentity.purplanid";
            DynamicObjectCollection ent_protocolCol = QueryServiceHelper.query( "ent_protocol", selector, qFilter.toArray() );
            entryMap = new HashMap<>( );

            if ( ent_protocolCol.size() > 0 ) {
                // 通过物料id和物料名称，找出对应 的协议明细id
                if ( 0L != ((DynamicObject)ent_protocolCol.get( 0 )).getLong( "entryentity.purplanid" ) ) { //有需求计划
                    Set<String> materialIdSet = new HashSet<String>(1024);
                    for ( DynamicObject protocol : ent_protocolCol ) {
                        Long purplanid = protocol.getLong( "entryentity.purplanid" );
                        materialIdSet.add( protocol.getString( "entryentity.material" ) + protocol.getString( "entryentity.materialname" ) + purplanid );
                    }
                    // 同一物料、物料名称、需求计划只取第一条明细
                    for ( DynamicObject protocol : ent_protocolCol ) {
                        String materialId = protocol.getString( "entryentity.material" );
                        String materialName = protocol.getString( "entryentity.materialname" );
                        String purplanid = protocol.getString( "entryentity.purplanid" );

                        String key = materialId + materialName + purplanid;
                        // remove succeeds only the first time a key is seen. Only the first
                        // protocol entry per material, name and plan is mapped, and later
                        // duplicates are dropped. The key parts are joined without a separator.
                        if ( materialIdSet.remove( key ) ) {
                            entryMap.put( protocol.getString( "entryentity.id" ), materialId );
                        }
                    }
            }else {                
                for ( DynamicObject protocol : ent_protocolCol ) {
                    entryMap.put( protocol.getString( "entryentity.id" ),protocol.getString( "entryentity.material" ));
                }
            }                
            }
        } else {
            // The JSON map must hold protocol entry id to material id, both as numeric strings.
            entryMap = (Map< String, String >) SerializationUtils.fromJsonString( entryMapStr, Map.class );
        }

        Set< Long > goodIDs = new HashSet< Long >( 1024 );
        Map.Entry< Long, Long > materialMap = null;

        for ( Iterator< Map.Entry< Long, Long > > iter = materiaId_goodMap.entrySet().iterator(); iter.hasNext(); ) {
            materialMap = iter.next();
            goodIDs.add( materialMap.getValue() );
        }
        // The list passed in holds material ids and is used for the mapping query above. Here it
        // is cleared and refilled with the chosen goods ids, so the caller's list changes in place
        // and is also returned.
        list.clear();
        list.addAll( goodIDs );

        // 根据映射给entry_goodMap赋值
        Set< Long > entryIdSet = new HashSet< Long >( 1024 );
        StringBuilder stringBuilder = new StringBuilder();
        for ( Iterator< Map.Entry< String, String > > iter = entryMap.entrySet().iterator(); iter.hasNext(); ) {
         
            Map.Entry< String, String > map = iter.next();
            String proEntryId = map.getKey();
            String proMaterialId = map.getValue();
            // The material id must parse as a long. If no goods were chosen for that material,
            // goodId is null and the key becomes "entryId_null" with a null value. The row builder
            // turns such keys into empty rows. Example: entry "901" with material "5" mapped to
            // goods 11 gives key "901_11".
            Long goodId = materiaId_goodMap.get( Long.parseLong( proMaterialId ) );
            stringBuilder.setLength( 0 );
            stringBuilder.append( proEntryId ).append( '_' ).append( goodId );
            entry_goodMap.put( stringBuilder.toString(), goodId );
            entryIdSet.add( Long.parseLong( proEntryId ) );
        }


        // 设置协议对应的bd信息
        String entProtocolentrySel = DynamicObjectUtil.getSelectfields( "ent_protocolentry_bd", false );
        qFilter = new QFilter( "entryid", "in", entryIdSet );
        DynamicObject[] pmmProtocolsBd = BusinessDataServiceHelper.load( "ent_protocolentry_bd", entProtocolentrySel, qFilter.toArray() );
        for(DynamicObject dyn : pmmProtocolsBd){
            // Keyed by the record's "id" as a string. setEntryProtocolData looks rows up by the
            // part of each entry_goodMap key before the underscore.
            entry_bdMap.put( dyn.getString( "id" ), dyn );
        }

        return list;
    }
    
    @Override
    public void afterCopyData( EventObject e ) {
        super.afterCopyData( e );
        // 复制+来源为重提时，只显示审核不通过的记录
        if(null != getView().getParentView() && ((Boolean.parseBoolean( (String) AppCache.get( getView().getParentView().getPageId() ).get( "resubmit", String.class ) )
                || Boolean.parseBoolean( (String) AppCache.get( getView().getPageId() ).get( "resubmit", String.class ) )) )){
            // Both flags are cleared so that a later copy is not filtered again.
            AppCache.get( getView().getParentView().getPageId() ).remove( "resubmit" );
            AppCache.get( getView().getPageId() ).remove( "resubmit" );
            DynamicObjectCollection entrys = this.getModel().getDataEntity( true ).getDynamicObjectCollection( "entryentity" );
            List<Integer> indexs = new ArrayList<>( entrys.size() );
            for(DynamicObject row : entrys){
                String entryresult = row.getString( "entryresult" );
                if("1".equals( entryresult )){
                    // seq is 1-based, so it is converted to a 0-based row index for
                    // deleteEntryRows.
                    indexs.add( row.getInt( "seq" ) - 1 );
                }
            }
            if(indexs.size() > 0){
                int[] removeIndexs = new int[indexs.size()];
                for ( int i = 0 ; i < indexs.size() ; i++ ) {
                    removeIndexs[i] = indexs.get( i );
                }
                // 记录操作
                this.getPageCache().put( "option", "resubmit" );
                this.getModel().deleteEntryRows( "entryentity", removeIndexs );                
            }
            // The filtered copy starts out unmodified.
            getModel().setDataChanged( false );
        }
        setPricelimit();
    }

    @Override
    public void afterLoadData( EventObject e ) {
        super.afterLoadData( e );
        IDataModel model = this.getModel();
        DynamicObjectCollection entries = (DynamicObjectCollection) model.getEntryEntity( "entryentity" );

        for ( int i = 0; i < entries.size(); i++ ) {
            if ( ((DynamicObject) entries.get( i )).getDynamicObject( "goods" ) != null ) {
                String prodid = ((DynamicObject) entries.get( i )).getDynamicObject( "goods" ).getPkValue().toString();
                // This runs one product query per entry row that has goods.
                QFilter idFilter = new QFilter( "id", "=", Long.parseLong( prodid ) );
                QFilter[] filters = { idFilter };
                String selectFields = "id,number,name,category,unit,model,price,taxrate,taxprice,mallstatus,supplier,description,status";
                DynamicObject prod = QueryServiceHelper.queryOne( "ent_prodmanage", selectFields, filters );
                model.setValue( "unit", prod.get( "unit" ), i );
                model.setValue( "class", prod.get( "category" ), i );
                // Prices are refreshed from the product only when the row's tax price is zero.
                // compareTo treats 0.00 as zero.
                if ( ( (DynamicObject) entries.get( i ) ).getBigDecimal( "taxprice" ).compareTo( BigDecimal.ZERO ) == 0 ) {
                    model.setValue( "taxprice", prod.get( "taxprice" ), i );
                    model.setValue( "price", prod.get( "price" ), i );
                }
            }
        }

        setPricelimit();
        // The values refreshed on load do not mark the form as changed.
        getModel().setDataChanged( false );
    }

    @Override
    public void afterDoOperation( AfterDoOperationEventArgs args ) {
        super.afterDoOperation( args );
        String key = ( (AbstractOperate) args.getSource() ).getOperateKey();
        if ( "submit".equals( key ) && args.getOperationResult().isSuccess() ) {
            // The refresh runs before setShopprice, so the mall price is set on the refreshed
            // data.
            this.getView().invokeOperation( "refresh" );
            setShopprice(); // 设置商城价格
        }
        if ( "unaudit".equals( key ) ) {
            this.getView().invokeOperation( "refresh" );
        }
        if ( "save".equals( key ) || "submit".equals( key ) ) {
            // The toolbar buttons are shown only when a protocol is set and biztype is not "2".
            if ( null != this.getModel().getValue( "protocolid" ) && !this.getModel().getValue( "biztype" ).equals( "2" ) ) {
                this.getView().setVisible( Boolean.TRUE, new String[] { "bar_export", "bar_import", "bar_refresh", "quickcreategoods" } );
            } else {
                this.getView().setVisible( Boolean.FALSE, new String[] { "bar_export", "bar_import", "bar_refresh", "quickcreategoods" } );
            }
        }
        // 复制+重提
        if ( "resubmit".equals( key ) && args.getOperationResult().isSuccess() ) {
            // The flag is stored under this page before copy is invoked. afterCopyData of the
            // copied form reads it through its parent view.
            AppCache.get( this.getView().getPageId() ).put( "resubmit", "true" );
            this.getView().invokeOperation( "copy" );
        }
    }

    @Override
    public void propertyChanged( PropertyChangedArgs arg0 ) {
        // 映射属性值改变插件
        super.propertyChanged( arg0 );
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String property = arg0.getProperty().getName();
        DynamicObject supplier = null;
        // Only the first change in the change set supplies the row index and old value.
        int rowIndex = arg0.getChangeSet()[0].getRowIndex();
        Object oldValue = arg0.getChangeSet()[0].getOldValue();

        switch ( property ) {
            case "supplier":
                // supplier is never assigned in this method, so doSupplierChange always receives
                // null.
                doSupplierChange( supplier, model );
                break;
            case "org":
                doOrgChange( oldValue );
                break;
            case "goods":
                // For goods the handlers run in this order: product change, then its dependent
                // fields, then the mall price.
                doProdChange( model, property, rowIndex, oldValue );
                doProdChangeAndEffectDeal( model, property, rowIndex );
                doPriceLimitChange( arg0 ); // 商城价格
                break;
            case "taxprice":
                doTaxrateChange( model, property, arg0, view );
                doPriceLimitChange( arg0 ); // 商城价格
                break;
            case "protocolid":
                doProtocaolIDChange( oldValue );
                break;
            case "priceeffectdate":
                doPriceEffectDateChange( arg0 );
                break;
            case "priceinvaliddate":
                doPriceInvalidDateChange( arg0 );
                break;
            case "pricetype":
                // 价格类型
                doPriceTypeChange( arg0 );
                break;
            case "minorderqty":
                // 最小起订量
                doMinorderqtyChange( arg0 );
                break;
            default:
                break;
        }
    }

}
