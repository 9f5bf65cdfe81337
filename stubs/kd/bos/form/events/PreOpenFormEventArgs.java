// Stand-in for the platform's event before a form opens; cancelling keeps it closed.
package kd.bos.form.events;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends CancelEvent {
    private static final long serialVersionUID = 1L;
    private final FormShowParameter formShowParameter;
    private FormShowParameter cancelFormShowParameter;

    public PreOpenFormEventArgs(Object source, FormShowParameter formShowParameter) {
        super(source);
        this.formShowParameter = formShowParameter;
    }

    public void setCancelFormShowParameter(FormShowParameter parameter) {
        this.cancelFormShowParameter = parameter;
    }

    public FormShowParameter getCancelFormShowParameter() {
        return cancelFormShowParameter;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
