/*
 * Bean for a single tag; equals and hashCode use only name, so tags with the same name, including
 * two null names, are equal in sets and maps.
 */
package kd.bos.openapi.form.util.swagger.model;

import java.util.Objects;

/**
 * 接口分类（应用名称），按名称相等
 */
public class Tag {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tag && Objects.equals(name, ((Tag) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
