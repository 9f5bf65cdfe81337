// Stand-in for the platform's event raised before a basedata field shows the detail of its record.
package kd.bos.form.field.events;

import kd.bos.form.events.CancelEvent;

public class BeforeF7ViewDetailEvent extends CancelEvent {
    private static final long serialVersionUID = 1L;
    private final Object pkId;

    public BeforeF7ViewDetailEvent(Object source, Object pkId) {
        super(source);
        this.pkId = pkId;
    }

    public Object getPkId() {
        return pkId;
    }
}
