// Stand-in for the host platform: an item of a list box.
package kd.bos.entity;

public class ListboxItem {

    private final String id;
    private final String text;

    public ListboxItem(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
