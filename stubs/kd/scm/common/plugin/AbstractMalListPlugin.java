// Stand-in for the SCM common module's mall list plug-in base.
package kd.scm.common.plugin;

import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractMalListPlugin extends AbstractListPlugin {
}
