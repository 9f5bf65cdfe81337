// Stand-in for the platform's rich text editor: keeps the text shown in it.
package kd.bos.form.control;

public class RichTextEditor extends Control {
    private String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
