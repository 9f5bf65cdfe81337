// Stand-in for the platform's event after rows were picked in a basedata selection list: the rows picked
// (header and entry keys) and the values typed instead of picking.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRowCollection selected;
    private final List<Object> inputValues;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection selected, List<Object> inputValues) {
        super(source);
        this.selected = selected;
        this.inputValues = inputValues == null ? new ArrayList<>() : inputValues;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return selected;
    }

    public List<Object> getInputValues() {
        return inputValues;
    }
}
