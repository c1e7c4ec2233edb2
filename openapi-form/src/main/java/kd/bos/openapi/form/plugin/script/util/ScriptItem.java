/*
 * One script-help entry whose displayed values are each exposed as a key-value Field for the help
 * list. The id joins the category id and the number with a hyphen, for example
 * OPENAPI.REQUEST-request_param. The group is a new dynamic object, of a small one-field type,
 * holding the category's display name.
 */
package kd.bos.openapi.form.plugin.script.util;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.openapi.common.constant.MultiLangEnumBridge;

/**
 * 脚本帮助的一个条目；各项为帮助列表中的字段名与值
 */
public class ScriptItem {

    /**
     * Built once at class load and shared by all items. Its only field is name, which is the one
     * value getGroup sets.
     */
    private static final MainEntityType GROUP_TYPE = EntityMetadataCache.build("isc_help_group",
            JSONObject.parseObject("{\"fields\": [{\"name\": \"name\", \"type\": \"text\"}]}"));

    private final ScriptCategoryEnum category;
    private final String number;
    private final MultiLangEnumBridge name;
    private final String content;

    /**
     * Package-private, so only code in this package, such as ScriptItemEnum, creates items.
     */
    ScriptItem(ScriptCategoryEnum category, String number, MultiLangEnumBridge name, String content) {
        this.category = category;
        this.number = number;
        this.name = name;
        this.content = content;
    }

    public Field<String> getId() {
        return new Field<>("id", category.getId() + "-" + number);
    }

    public Field<String> getNumber() {
        return new Field<>("number", number);
    }

    public Field<LocaleString> getName() {
        return new Field<>("name", new LocaleString(name.loadKDString()));
    }

    /**
     * 分组为所属分类
     */
    public Field<DynamicObject> getGroup() {
        // A new object on each call, so no caller alters a shared group.
        DynamicObject group = new DynamicObject(GROUP_TYPE);
        group.set("name", category.getName());
        return new Field<>("group", group);
    }

    public Field<String> getAuthor() {
        return new Field<>("author", "OpenAPI");
    }

    public Field<String> getContent() {
        return new Field<>("content", content);
    }

    /**
     * Returns the category id, not this item's own id.
     */
    public String getParentId() {
        return category.getId();
    }

    /**
     * Pairs a help-list column key with its value.
     */
    public static class Field<T> {

        private final String key;
        private final T value;

        Field(String key, T value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public T getValue() {
            return value;
        }
    }
}
