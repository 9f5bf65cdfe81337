// Stand-in for the platform's portal card filter: a list plug-in that implements it gives the portal
// cards built on its list the filter the cards apply to their data.
package kd.bos.portal.plugin;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface ICardCustomFilter {
    /** The filter a card applies, or null. */
    QFilter getCustomFilter();

    /** Several filters a card applies together, or null. */
    List<QFilter> getCustomFilterList();
}
