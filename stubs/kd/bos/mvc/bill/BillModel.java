// Stand-in for the platform's bill data model.
package kd.bos.mvc.bill;

import kd.bos.entity.datamodel.IBillModel;
import kd.bos.host.HostView;
import kd.bos.mvc.base.BaseModel;

public class BillModel extends BaseModel implements IBillModel {
    public BillModel(String entity, HostView view) {
        super(entity, view);
    }

    @Override
    public boolean isFromImport() {
        return fromImport;
    }
}
