// Part of the stand-in platform: an event whose listeners may cancel what follows.
package kd.bos.form.events;

import java.util.EventObject;

public class CancelEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;
    private String cancelMessage;

    public CancelEvent(Object source) {
        // A null source becomes a new Object; EventObject itself throws on null.
        super(source == null ? new Object() : source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
