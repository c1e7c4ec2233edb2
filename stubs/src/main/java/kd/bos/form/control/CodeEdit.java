// Stand-in for the host platform: a code editor; its text is what the server or the user set.
package kd.bos.form.control;

public class CodeEdit extends Control {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
