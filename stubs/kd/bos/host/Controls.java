// Part of the stand-in host: creates the control of a kind named in a form's schema or implied by a field.
package kd.bos.host;

import kd.bos.form.control.Control;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.Toolbar;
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
            case "text":
            case "decimal":
            case "integer":
            case "long":
            case "boolean":
            case "date":
                return new FieldEdit();
            default:
                return new Control();
        }
    }
}
