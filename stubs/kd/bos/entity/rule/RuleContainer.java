// Stand-in for the platform's container of form rules. The host's forms carry no rules, so raising
// an event runs none.
package kd.bos.entity.rule;

public class RuleContainer<T> {
    public void raise(RaiseEventSource source, T context) {
    }
}
