/*
 * Recursive bean describing a JSON structure; items points to another Schema for array elements,
 * so nesting follows the data's depth. Schema(type) sets only the type, leaving properties,
 * required, items and example null.
 */
package kd.bos.openapi.form.util.swagger.model;

import java.util.List;
import java.util.Map;

/**
 * 数据结构：类型（object、array、string、integer、number、boolean），对象的属性与必填属性，数组的元素，示例
 */
public class Schema {

    private String type;
    /**
     * Values are Object, so a property may hold a Schema or any other value ready for JSON.
     */
    private Map<String, Object> properties;
    /**
     * Names of the properties that must be present.
     */
    private List<String> required;
    private Schema items;
    private Object example;

    public Schema() {
    }

    public Schema(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public List<String> getRequired() {
        return required;
    }

    public void setRequired(List<String> required) {
        this.required = required;
    }

    public Schema getItems() {
        return items;
    }

    public void setItems(Schema items) {
        this.items = items;
    }

    public Object getExample() {
        return example;
    }

    public void setExample(Object example) {
        this.example = example;
    }
}
