// Stand-in for the platform's close callback: who hears a child form's close, under which action id.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {
    private final Object controller;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.controller = plugin;
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.controller = className;
        this.actionId = actionId;
    }

    public Object getController() {
        return controller;
    }

    public String getActionId() {
        return actionId;
    }
}
