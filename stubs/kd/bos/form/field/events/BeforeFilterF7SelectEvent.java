// Stand-in for the platform's event before a list filter field opens its selection list.
package kd.bos.form.field.events;

import kd.bos.form.events.CancelEvent;

public class BeforeFilterF7SelectEvent extends CancelEvent {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final String refEntityId;

    public BeforeFilterF7SelectEvent(Object source, String fieldName, String refEntityId) {
        super(source);
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRefEntityId() {
        return refEntityId;
    }
}
