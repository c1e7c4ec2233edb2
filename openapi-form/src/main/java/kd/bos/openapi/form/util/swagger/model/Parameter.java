/*
 * Bean for one non-body request parameter, with its name, location, description, required flag,
 * example and schema.
 */
package kd.bos.openapi.form.util.swagger.model;

/**
 * 请求参数；in 为其位置，如 header、query
 */
public class Parameter {

    private String name;
    private String in;
    private String description;
    /**
     * Boxed, so an unset flag stays null, which differs from false.
     */
    private Boolean required;
    /**
     * Object, so the example can hold any JSON value, such as a number or a string.
     */
    private Object example;
    private Schema schema;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIn() {
        return in;
    }

    public void setIn(String in) {
        this.in = in;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public Object getExample() {
        return example;
    }

    public void setExample(Object example) {
        this.example = example;
    }

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }
}
