/*
 * Node for an API in the script reference graph, built on a Triple of id, number and name.
 * Equality and hashing use only the id, so two instances with the same id but a changed number or
 * name compare equal and collapse into one entry in sets and maps. toString shows the number.
 */
package kd.bos.openapi.form.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.util.Triple;

/**
 * 脚本API引用关系图中的一个API：id、编码、名称；按 id 相等，改了编码或名称的同一API仍是同一节点
 */
public class ApiResource extends Triple<Long, String, String> {

    public ApiResource(long id, String number, String name) {
        super(id, number, name);
    }

    public ApiResource(DynamicObject api) {
        // Reads the id, number and name fields from the dynamic object.
        this(api.getLong("id"), api.getString("number"), api.getString("name"));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApiResource && getA().equals(((ApiResource) o).getA());
    }

    @Override
    public int hashCode() {
        return getA().hashCode();
    }

    @Override
    public String toString() {
        return getB();
    }
}
