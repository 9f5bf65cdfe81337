// Stand-in for the platform's base data model of a dynamic form.
package kd.bos.mvc.base;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.host.HostView;

public class BaseModel extends AbstractFormDataModel {
    public BaseModel(String entity, HostView view) {
        super(entity, view);
    }
}
