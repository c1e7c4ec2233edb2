/*
 * Holds the schema for one content type; used as map values in RequestBody and Response.
 */
package kd.bos.openapi.form.util.swagger.model;

/**
 * 一种内容类型的结构
 */
public class MediaType {

    private Schema schema;

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }
}
