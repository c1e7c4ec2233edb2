/*
 * Serializable node of a custom API parameter tree: name, type, example, description and flags,
 * with child nodes in childList. Nesting is expressed twice, once by the children and once by the
 * level number, and the two are set independently by whoever builds the tree. Array and map shapes
 * are marked by arrayLevel and the map flag on the same node rather than by extra nodes.
 */
package kd.bos.openapi.base.custom.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 自定义API的一个参数（树节点）：数组参数的维数为 arrayLevel，Map 参数的子节点依次为键与值
 */
public class CustomApiParam implements Serializable {

    private static final long serialVersionUID = -1097455164530418046L;

    private String paramName;
    private String paramType;
    /**
     * Typed as Object so an example can be a string, a number or a nested structure.
     */
    private Object example;
    private String desc;
    private boolean required;
    private int level;
    private boolean pathVariable;
    private boolean mulValue;
    /**
     * Zero for a non-array parameter; for example, a two-dimensional array parameter has 2 here.
     */
    private int arrayLevel;
    private boolean map;
    /**
     * Starts as an empty list, so a freshly created node can take children through
     * getChildList().add without calling the setter.
     */
    private List<CustomApiParam> childList = new ArrayList<>();

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public Object getExample() {
        return example;
    }

    public void setExample(Object example) {
        this.example = example;
    }

    public boolean isMulValue() {
        return mulValue;
    }

    public void setMulValue(boolean mulValue) {
        this.mulValue = mulValue;
    }

    public int getArrayLevel() {
        return arrayLevel;
    }

    public void setArrayLevel(int arrayLevel) {
        this.arrayLevel = arrayLevel;
    }

    public boolean isMap() {
        return map;
    }

    public void setMap(boolean map) {
        this.map = map;
    }

    /**
     * 没有子节点时为空列表
     */
    public List<CustomApiParam> getChildList() {
        return childList;
    }

    public void setChildList(List<CustomApiParam> childList) {
        // A null argument is replaced with a new empty list, which keeps getChildList from ever
        // returning null and lets callers iterate without a check.
        this.childList = childList == null ? new ArrayList<>() : childList;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * 层级，第一层为1
     */
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isPathVariable() {
        return pathVariable;
    }

    public void setPathVariable(boolean pathVariable) {
        this.pathVariable = pathVariable;
    }
}
