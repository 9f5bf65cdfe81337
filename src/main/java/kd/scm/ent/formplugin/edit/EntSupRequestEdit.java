/*
 * Form plugin for the mall enterprise entry request bill. On a new bill it fills the
 * administrator, supplier and business partner from the logged-in user. It then copies bank,
 * registration, invoice-type and qualification data into the form from the supplier,
 * business-partner and supplier-registration records. Field changes keep the business partner in
 * step with the supplier and check the dates on qualification rows. F7 pickers are narrowed by
 * filters, and save and submit are cancelled when another open request exists for the same
 * supplier.
 */
package kd.scm.ent.formplugin.edit;

import java.text.MessageFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.plugin.AbstractMalBillPlugIn;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DynamicObjectUtil;

/**
 * 商城企业入驻申请
 *
 */
public class EntSupRequestEdit extends AbstractMalBillPlugIn {

	/**
	 * 供应商
	 */
	private static final String SUPPLIER = "supplier";
	/**
	 * 商务伙伴
	 */
	private static final String BIZPARTER = "bizpartner";
	/**
	 * 	商城管理员
	 */
	private static final String PERSON = "person";
	/**
	 * 	状态
	 */
	private static final String CFMSTATUS = "cfmstatus";
	/**
	 * 	商城角色
	 */
	private static final String MALLSTATUS = "mallstatus";
	/**
	 *	颁发日期 
	 */
	private static final String ISSUEDATE = "issuedate";

	/**
	 * 	有效日期
	 */
	private static final String DATETO = "dateto";
	/**
	 *	最近一次年检日期
	 */
	private static final String CHECKDATE = "checkdate";

	private static final Log log = LogFactory.getLog(EntSupRequestEdit.class.getName());

	/**
	 * Runs before a toolbar click. For the supplier-info button it cancels the click when no
	 * supplier is picked, or when no srm_supplierinfo record references that supplier; only the
	 * second case shows a message. itemClick relies on this check.
	 */
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if (itemKey.equalsIgnoreCase("bar_close")) return;

		switch (itemKey) {
			case "bar_supplierinfo":
				Object object = this.getModel().getValue(SUPPLIER);
				if (!(object instanceof DynamicObject)) {
					evt.setCancel(true);
					break;
				}
				DynamicObject suppInfo = QueryServiceHelper.queryOne("srm_supplierinfo", "id",
						new QFilter[]{new QFilter("supplier", "=", ((DynamicObject) object).getPkValue())});
				if (suppInfo == null) {
					this.getView().showMessage(ResManager.loadKDString("当前供应商未经过准入流程，没有详细的注册信息。",
							"EntSupRequestEdit_0", "scm-ent-formplugin", new Object[0]));
					evt.setCancel(true);
				}
				break;
		}
	}
	
	/**
	 * Defaults a new bill. The person field gets the first pbd_supbizperson record linked to the
	 * logged-in user. The supplier is the first of the user's supplier rows whose mallstatus is
	 * "A", empty or a single space, and the business partner is then read from the chosen
	 * supplier.
	 */
	@Override
	public void afterCreateNewData(EventObject eventobject) {
		super.afterCreateNewData(eventobject);
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		QFilter[] filters = new QFilter[]{
				new QFilter("user", "=",
						Long.valueOf(RequestContext.get().getUserId()))};
		DynamicObject[] supbizperson = BusinessDataServiceHelper.load("pbd_supbizperson",
				"id,mallstatus", filters);
		if (supbizperson.length > 0) {
			model.setValue(PERSON, Long.valueOf(supbizperson[0].getLong("id")));
		}
		DynamicObjectCollection suppcoll = BizPartnerUtil.getSupplierCollByBizPartner();
		for (DynamicObject sup : suppcoll) {
			String mallStatus = sup.getString(MALLSTATUS);
			// The loop stops at the first qualifying row, so with statuses "B", " ", "A" the
			// second row is used.
			if (mallStatus.equals("A") || mallStatus.equals("") || mallStatus.equals(" ")) {
				// Column 0 of the row is used as the supplier id; setDefultValue parses its string
				// form with Long.valueOf.
				model.setValue(SUPPLIER, sup.get(0));
				setDefultValue(model, sup.get(0).toString());
				break;
			}
		}

		// Reads the supplier back from the data entity as an object so its bizpartner reference
		// can be copied; nothing is set when the loop chose no supplier.
		DynamicObject supplier = model.getDataEntity(true).getDynamicObject("supplier");
		if (supplier != null) {
			DynamicObject bizpartner = supplier.getDynamicObject("bizpartner");
			model.setValue("bizpartner", bizpartner);
		}
	}

	/**
	 * 加载页面默认值
	 * 
	 * @param model
	 * @param supplierId
	 */
	private void setDefultValue(AbstractFormDataModel model, String supplierId) {
		// Fills bank, group, org, tax ids, contacts, invoice type and qualification rows. It
		// returns with nothing set when the id matches no bd_supplier record.
		String bankName =null;
		String bankaccount = null;
		String accountname = null;
		DynamicObject supplier = getSupplier(supplierId);
		if (null==supplier) {
			return;
		}
		DynamicObject bizpartner = getBizPartners(BizPartnerUtil.getBizPartnerBySupplier(Long.valueOf(supplierId)));
		DynamicObject srmSupplier = getSrmSupplier(supplierId);
		DynamicObjectCollection bankEntries = supplier.getDynamicObjectCollection("entry_bank");
		// The last entry flagged isdefault_bank wins because the loop does not stop. When none is
		// flagged, bankName is still null and the first entry is used. For entries [X, Y default,
		// Z default] the values come from Z; for [X, Y] they come from X. With no entries all
		// three stay null and the fields below are cleared.
		if (bankEntries.size() > 0) {
			DynamicObject bank=new DynamicObject();
			for (int i = 0; i < bankEntries.size(); i++) {
				 bank = bankEntries.get(i);
				if (bank.getBoolean("isdefault_bank")) {
					bankName = bank.getString("bank.name");
					bankaccount = bank.getString("bankaccount");
					accountname = bank.getString("accountname");
				}
			}
			if (null==bankName) {
				bank = bankEntries.get(0);
				bankName = bank.getString("bank.name");
				bankaccount = bank.getString("bankaccount");
				accountname = bank.getString("accountname");
			}

		}
		model.setValue("bank", bankName);
		model.setValue("account", bankaccount);
		model.setValue("accname", accountname);
		model.setValue("group", supplier.get("group"));
		DynamicObject org = supplier.getDynamicObject("createorg");
		// The creating org is copied only when bos_org finds that id with fispurchase "1";
		// otherwise org keeps its current value.
		if (null != org) {
			QFilter idFilter = new QFilter("id", "=", Long.valueOf(org.getPkValue().toString()));
			idFilter.and("fispurchase", "=", "1");

			QFilter[] filters = new QFilter[] { idFilter };
			String select = "id";
			DynamicObject purOrg = QueryServiceHelper.queryOne("bos_org", select, filters);
			if (null != purOrg) {
				model.setValue("org", org.getPkValue().toString());
			}
		}
		if (bizpartner != null) {
			model.setValue("txregisterno", bizpartner.getString("tx_register_no"));//税务登记号
			model.setValue("societycreditcode", bizpartner.getString("societycreditcode"));//统一社会信用代码 
			model.setValue("orgcode", bizpartner.getString("orgcode"));//组织机构代码
			model.setValue("linkman", bizpartner.getString("linkman"));
			model.setValue("phone", bizpartner.getString("phone"));
			model.setValue("address", bizpartner.getString("address"));
		}

		// 银行信息放入缓存中，判断是否变化
		PageCache pageCache = (PageCache) this.getPageCache();
		// The cached values may be null when the supplier has no bank entries.
		pageCache.put("bank", bankName);
		pageCache.put("account", bankaccount);
		pageCache.put("accname", accountname);

		if (null != srmSupplier) {
			model.setValue("centralpurtype", srmSupplier.get("centralpurtype"));
			model.setValue("bizscope", srmSupplier.get("bizscope"));
			DynamicObject invoicetypeid = (DynamicObject) srmSupplier.get("invoicetypeid");
			// The invoice type is matched to bd_invoicetype by number, and that record's id goes
			// into invoiceid.
			if (null == invoicetypeid) {
				model.setValue("invoiceid", null);
			} else {
				QFilter qfilter = new QFilter("number", "=", invoicetypeid.get("number"));
				DynamicObject invoicetype = QueryServiceHelper.queryOne("bd_invoicetype", "id,name",
						new QFilter[] { qfilter });
				model.setValue("invoiceid", invoicetype.get("id"));
			}

			// 企业资质
			DynamicObjectCollection srmSupEntries = srmSupplier.getDynamicObjectCollection("entry_aptitude");
			// Built with no declared fields; each set call adds a value for row i, and seq counts
			// from 1, so the third qualification gets seq 3.
			TableValueSetter vs = new TableValueSetter(new String[] {});
			for (int i = 0; i < srmSupEntries.size(); i++) {
				DynamicObject entry = srmSupEntries.get(i);
				String aptitudename = entry.getString("aptitudename");
				String aptitudetype = entry.getString("aptitudetype");
				String issueorg = entry.getString("issueorg");
				String aptitudenumber = entry.getString("aptitudenumber");
				String aptitudegrade = entry.getString("aptitudegrade");
				Date issuedate = entry.getDate("issuedate");
				Date dateto = entry.getDate("dateto");
				Date checkdate = entry.getDate("checkdate");
				String aptitudenote =entry.getString("aptitudenote");
				
				vs.set("seq", i + 1, i);
				vs.set("aptitudename", aptitudename, i);
				vs.set("aptitudetype", aptitudetype, i);
				vs.set("issueorg", issueorg, i);
				vs.set("aptitudenumber", aptitudenumber, i);
				vs.set("aptitudegrade", aptitudegrade, i);
				vs.set("issuedate", issuedate, i);
				vs.set("dateto", dateto, i);
				vs.set("checkdate", checkdate, i);
				vs.set("aptitudenote", aptitudenote, i);
				
			}
			// Existing qualification rows are removed only when the registration has rows to copy;
			// the new rows are then added in one batch.
			if (srmSupEntries.size() > 0) {
				model.deleteEntryData("entryentity");
			}
			model.batchCreateNewEntryRow("entryentity", vs);
		}

	}

	/**
	 * Opens the supplier's srm_supplierinfo record read-only in a new main tab. It queries the
	 * record again and reads its id directly, relying on beforeItemClick having cancelled the
	 * click when no record exists.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if ("bar_supplierinfo".equals(itemKey)) {
			Object object = this.getModel().getValue(SUPPLIER);
			if (object instanceof DynamicObject) {
				BillShowParameter billShowParameter = new BillShowParameter();
				billShowParameter.setStatus(OperationStatus.VIEW);
				DynamicObject suppInfo = QueryServiceHelper.queryOne("srm_supplierinfo", "id",
						new QFilter[]{new QFilter("supplier", "=", ((DynamicObject) object).getPkValue())});
				billShowParameter.setPkId(suppInfo.getLong("id"));
				billShowParameter.setBillTypeId("srm_supplierinfo");
				billShowParameter.setFormId("srm_supplierinfo");
				billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(billShowParameter);
			}
		}
	}

	
	/**
	 * 属性变化
	 *
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		String propertyName = args.getProperty().getName();
		//检查字段
		switch (propertyName) {
		// Keeps bizpartner in step with the supplier; clearing the supplier returns early and
		// leaves bizpartner unchanged.
		case SUPPLIER:
			DynamicObject supplier = this.getModel().getDataEntity(true).getDynamicObject(propertyName);
			if (supplier == null) {
				return;
			}
			DynamicObject bizpartner = supplier.getDynamicObject("bizpartner");
			this.getModel().setValue(BIZPARTER, bizpartner);
			break;
		// Date checks use the row index of the first entry in the change set. A rejected value is
		// reset to null, which fires this handler again, and the null then passes because each
		// comparison is null-guarded. The issue date must be neither after now nor after the
		// valid-to date.
		case ISSUEDATE: //颁发日期
			int rowIndex = args.getChangeSet()[0].getRowIndex();
			Date issueDate = (Date) model.getValue(ISSUEDATE,rowIndex);
			Date dateto = (Date) model.getValue(DATETO,rowIndex);
			Date now=new Date();
			if(null!=issueDate&&issueDate.after(now)) {
				view.showMessage(ResManager.loadKDString("签发日期不能晚于当前日期。", "EntSupRequestEdit_1", "scm-ent-formplugin", new Object[0]));
				model.setValue(ISSUEDATE, null, rowIndex);
				return;
			}
			if(null!=issueDate&&null!=dateto&&issueDate.after(dateto)) {
				view.showMessage(ResManager.loadKDString("签发日期不能晚于有效日期。", "EntSupRequestEdit_2", "scm-ent-formplugin", new Object[0]));
				model.setValue(ISSUEDATE, null, rowIndex);
				return;
			}
			break;
		// Valid-to must not be earlier than the current instant, so a date-only value for today,
		// if held as midnight, is rejected at any later time of day. It must also not precede the
		// issue date.
		case DATETO: //有效日期
			rowIndex = args.getChangeSet()[0].getRowIndex();
			issueDate = (Date) model.getValue(ISSUEDATE,rowIndex);
			dateto = (Date) model.getValue(DATETO,rowIndex);
			now=new Date();
			if(null!=dateto&&dateto.before(now)) {
				view.showMessage(ResManager.loadKDString("有效日期必须晚于当前日期。", "EntSupRequestEdit_3", "scm-ent-formplugin", new Object[0]));
				model.setValue(DATETO, null, rowIndex);
				return;
			}
			if(null!=dateto&&null!=issueDate&&dateto.before(issueDate)) {
				view.showMessage(ResManager.loadKDString("有效日期不能早于签发日期。", "EntSupRequestEdit_4", "scm-ent-formplugin", new Object[0]));
				model.setValue(DATETO, null, rowIndex);
				return;
			}
			break;
		// An empty check date is accepted; otherwise it must lie between the issue date, when one
		// is set, and now.
		case CHECKDATE: //最近一次年检日期
			rowIndex = args.getChangeSet()[0].getRowIndex();
			issueDate = (Date) model.getValue(ISSUEDATE,rowIndex);
			now=new Date();
			Date checkdate = (Date) model.getValue(CHECKDATE,rowIndex);
			if(null==checkdate) {
				return;
			}
			if(null!=issueDate&&checkdate.before(issueDate)) {
				view.showMessage(ResManager.loadKDString("最近年检日期不能早于签发日期。", "EntSupRequestEdit_5", "scm-ent-formplugin", new Object[0]));
				model.setValue(CHECKDATE, null, rowIndex);
				return;
			}
			if(checkdate.after(now)) {
				view.showMessage(ResManager.loadKDString("最近年检日期不能晚于当前日期。", "EntSupRequestEdit_6", "scm-ent-formplugin", new Object[0]));
				model.setValue(CHECKDATE, null, rowIndex);
				return;
			}
			break;
		}
	}
	
	/**
	 * The supplier list is limited to suppliers whose bizpartner is in
	 * BizPartnerUtil.getBizPartnerId(), and the person list to records with status "A". Both
	 * filters are appended to the filters already on the list parameter.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit supplier = this.getView().getControl(SUPPLIER);
		supplier.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				formShowParameter.getListFilterParameter().getQFilters()
						.add(new QFilter("bizpartner", "in", BizPartnerUtil.getBizPartnerId()));
			}
		});
		BasedataEdit bizPerson = this.getView().getControl(PERSON);
		bizPerson.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				List<QFilter> qfiltes = formShowParameter.getListFilterParameter().getQFilters();
				qfiltes.add(new QFilter("status", "=", "A"));
				formShowParameter.getListFilterParameter().setQFilters(qfiltes);
			}
		});
	}
	
	/**
	 * Save and submit share one check and are cancelled whenever saveCheck returns true; other
	 * operations are untouched.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String key=((AbstractOperate) args.getSource()).getOperateKey();
		IDataModel model = this.getModel();
		
		switch (key) {
		case "save":
			//发起保存单据前判断商家是否已存在入驻申请
			args.setCancel(saveCheck(model));
			break;
		case "submit":
			//发起保存单据前判断商家是否已存在入驻申请
			args.setCancel(saveCheck(model));
			break;
		}
		
	}

	/**
	 * 保存前校验商家是否已存在入驻申请
	 * 
	 * @param model
	 * @return
	 */
	private boolean saveCheck(IDataModel model) {
		// Returns true, after a tip naming the supplier, when a matching ent_suprequest bill
		// exists. With no supplier set it returns false and does not block.
		DynamicObject supplier = (DynamicObject) model.getValue(SUPPLIER);
		if (null==supplier) {
			return false;
		}
		QFilter filter = new QFilter(SUPPLIER, "=", Long.valueOf(supplier.getLong("id")));
		// Any other request for this supplier in status A or B blocks the operation; the bill being
		// edited is left out, so re-saving an existing A or B request goes ahead.
		QFilter cfmfilter = new QFilter(CFMSTATUS, "=", "A").or(CFMSTATUS, "=", "B");

		// The array filters are combined with AND: same supplier, status A or B, and a different
		// id.
		QFilter[] filters = new QFilter[] { filter, cfmfilter, new QFilter("id", "!=", model.getDataEntity().getPkValue()) };
		String select = "id,cfmstatus";
		DynamicObjectCollection sup = QueryServiceHelper.query("ent_suprequest", select, filters);
		if (sup.size()>0) {
			this.getView().showTipNotification(MessageFormat.format(
					ResManager.loadKDString("商家“{0}”已发起过入驻申请。", "EntSupRequestEdit_7", "scm-ent-formplugin", new Object[] {}), supplier.getString("name")));
			return true;
		}
		return false;
	}
	
	
	/**
	 * @param supplierId 供应商id
	 * @return
	 */
	public static final DynamicObject getSupplier(String supplierId) {

		// Loads the bd_supplier record with the header fields and entry_bank columns that
		// setDefultValue reads. Long.valueOf throws NumberFormatException when supplierId is not a
		// decimal number.
		QFilter idFilter = new QFilter("id", "=", Long.valueOf(supplierId));
		
		QFilter[] filters = new QFilter[] {idFilter };
		String select =
				"id,createorg,group,entry_bank,bank.name,bankaccount,accountname,isdefault_bank,bizpartnerid";
		DynamicObject suppliers = BusinessDataServiceHelper.loadSingle("bd_supplier",select, filters);
		return suppliers;
	}
	/**
	 * 根据商务伙伴id 获取商务伙伴
	 * @param bizpartnerid 商务伙伴id
	 * @return
	 */
	public static final DynamicObject getBizPartners(Long bizpartnerid) {
		// Reads the contact and registration fields that setDefultValue copies; the id comes from
		// BizPartnerUtil.getBizPartnerBySupplier.
		QFilter userFilter = new QFilter("id", "=", bizpartnerid);

		QFilter[] filters = new QFilter[] { userFilter };
		String select = "id,linkman,phone,address,orgcode,societycreditcode,tx_register_no";
		DynamicObject partners = QueryServiceHelper.queryOne("bd_bizpartner", select, filters);
		return partners;
	}
	/**
	 * 根据supplierId获取供应商入驻注册单
	 * 
	 * @param supplierId
	 * @return
	 */
	public static final DynamicObject getSrmSupplier(String supplierId) {
		// Matches on the registration's supplier reference. The select list holds every
		// srm_supplierreg header field plus its entry_aptitude fields, so the qualification rows
		// load with the record.
		QFilter supFilter = new QFilter("supplier", "=", Long.valueOf(supplierId));
		QFilter[] filters = new QFilter[] {supFilter };
		String select = DynamicObjectUtil.getSelectfields("srm_supplierreg", false);
		// 资质分录
		select = DynamicObjectUtil.getEntrySelectfields(select, "srm_supplierreg", "entry_aptitude", false);
		DynamicObject srmSupplier = BusinessDataServiceHelper.loadSingle("srm_supplierreg",select, filters);
		
		return srmSupplier;

	}

}
