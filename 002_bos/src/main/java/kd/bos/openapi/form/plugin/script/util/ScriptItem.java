package kd.bos.openapi.form.plugin.script.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.openapi.common.util.Pair;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 脚本帮助列表的一行：每项为列表字段标识与其值
 */
public class ScriptItem {

    private static final String AUTHOR = "OpenAPI";

    private final String id;
    private final String number;
    private final String name;
    private final ScriptCategoryEnum category;
    private final String content;

    public ScriptItem(String id, String number, String name, ScriptCategoryEnum category, String content) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.category = category;
        this.content = content;
    }

    public Pair<String, String> getId() {
        return new Pair<>("id", id);
    }

    public Pair<String, String> getNumber() {
        return new Pair<>("number", number);
    }

    public Pair<String, LocaleString> getName() {
        return new Pair<>("name", new LocaleString(name));
    }

    /**
     * 分类：帮助分类的数据，名称为OpenAPI脚本分类的名称
     */
    public Pair<String, DynamicObject> getGroup() {
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("isc_help_category");
        group.set("number", category.getId());
        group.set("name", category.getName());
        return new Pair<>("group", group);
    }

    public Pair<String, String> getAuthor() {
        return new Pair<>("author", AUTHOR);
    }

    public Pair<String, String> getContent() {
        return new Pair<>("content", content);
    }

    public String getParentId() {
        return category.getId();
    }
}
