/*
 * Mall inbound record list plugin. setFilter limits rows to the current user's authorised business
 * partners. A click on the goods name link is cancelled and replaced by the mall goods view, which
 * is located through the entry's goods and entry id fields of ent_instock and shown with
 * ent_prodmanage.
 */
package kd.scm.ent.formplugin.list;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.HyperLinkClickUtil;
import kd.scm.ent.common.plugin.AbstractEntListPlugIn;

/**
 * @Description 商城入库记录列表插件
 */

public class EntInstockList extends AbstractEntListPlugIn {

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        qFilters.add(BizPartnerUtil.assembleQFilterBizPartner());
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if (StringUtils.equals("goods_name", args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            HyperLinkClickUtil.MallGoodsView(this.getView(), "ent_instock", "entryentity.goods", "entryentity.id", "ent_prodmanage");
        }
    }
}
