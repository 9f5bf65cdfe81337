// Part of the stand-in host: creates the control of a kind named in a form's schema or implied by a field.
package kd.bos.host;

import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;

final class Controls {
    private Controls() {
    }

    static Control create(String kind) {
        switch (kind) {
            case "toolbar":
                return new Toolbar();
            case "richtext":
                return new RichTextEditor();
            case "entrygrid":
                return new EntryGrid();
            case "label":
                return new Label();
            case "button":
                return new Button();
            case "search":
                return new Search();
            case "treeview":
                return new TreeView();
            case "decimal":
                return new DecimalEdit();
            case "text":
            case "integer":
            case "long":
            case "boolean":
            case "date":
                // Text, integer, long, boolean and date fields all get the same generic FieldEdit
                // in this stub; only decimal has its own edit class.
                return new FieldEdit();
            default:
                return new Control();
        }
    }
}
