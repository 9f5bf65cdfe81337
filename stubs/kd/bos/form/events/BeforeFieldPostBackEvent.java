// Stand-in for the platform's event before a field's typed value is posted back.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeFieldPostBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeFieldPostBackEvent(Object source) {
        super(source);
    }
}
