// Stand-in for the SCM common module's base of tree lists whose tree the plug-in builds.
package kd.scm.common.parent;

import kd.bos.list.plugin.AbstractTreeListPlugin;

public abstract class TreeListBuildTreePlugin extends AbstractTreeListPlugin {
}
