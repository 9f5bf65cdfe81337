// Stand-in for the platform's listener on the rows a basedata field's fuzzy search found.
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {
    void handleData(BasedataFuzzySearchEvent evt);
}
