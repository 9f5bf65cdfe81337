// Stand-in for the platform's listener of rows picked in a basedata selection list.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
