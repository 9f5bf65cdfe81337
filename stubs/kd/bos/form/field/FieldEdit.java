// Stand-in for the platform's field editor: a control bound to a field of the model.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;

    /** The property of the model field this editor is bound to. */
    public IDataEntityProperty getProperty() {
        return getView().getModel().getProperty(getKey());
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
