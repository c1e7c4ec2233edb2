// Stand-in for the host platform: the editor of a field that picks data of a chosen entity.
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
}
