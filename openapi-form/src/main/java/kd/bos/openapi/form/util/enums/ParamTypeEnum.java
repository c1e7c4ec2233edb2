/*
 * Names the parameter types by type name and Java class. One lookup goes by the type name and the
 * other by a property class. getFinalValue then turns a string into a value of the chosen type.
 * When no type matches, the name lookup falls back to OTHER and the class lookup falls back to
 * STRING.
 */
package kd.bos.openapi.form.util.enums;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;

public enum ParamTypeEnum {
    INT("int", Integer.class,false),
    INTEGER("Integer", Integer.class,false),
    DOUBLE("Double", Double.class,false),
    LONG("Long", Long.class,false),
    FLOAT("Float", Float.class,false),
    BOOLEAN("Boolean", Boolean.class,false),
    STRING("String", String.class,false),
    OBJECT("Object", HashMap.class,true),

    ARRAY("Array", ArrayList.class,true),
    ENTRIES("Entries", ArrayList.class,true),
    OTHER("",null,false),
    ;

    private String type;
    private Class clazz;


    /**
     * The needNewInstance flag is received here but not stored.
     */
    ParamTypeEnum(String type,Class clazz,boolean needNewInstance){
        this.type = type;
        this.clazz = clazz;
    }

    public Class getClazz(){
        return clazz;
    }

    public String getType(){
        return type;
    }

    /**
     * Matching ignores case, so "integer" and "INTEGER" both give INTEGER. A null or unknown name
     * falls through to OTHER.
     */
    public static ParamTypeEnum getParamTypeByInputFlag(String type){
        ParamTypeEnum[] values = ParamTypeEnum.values();
        for(ParamTypeEnum value:values){
            if(value.type.equalsIgnoreCase(type)){
                return value;
            }
        }
        return OTHER;
    }

    /**
     * This depends only on the type argument, not on the constant it is called on. If parsing
     * throws, the raw string is returned, so "abc" as INT comes back as "abc". BOOLEAN never
     * throws: any text other than "true" (ignoring case) gives false. LONG has no case of its own,
     * so LONG, OBJECT, ARRAY, ENTRIES and OTHER all go through JSON.parse.
     */
    public Object getFinalValue(ParamTypeEnum type, String value){
        Object result;
        try {
            switch (type) {
                case INT:
                    result = Integer.valueOf(value);
                    break;
                case INTEGER:
                    result = Integer.valueOf(value);
                    break;
                case DOUBLE:
                    result = Double.valueOf(value);
                    break;
                case FLOAT:
                    result = Float.valueOf(value);
                    break;
                case BOOLEAN:
                    result = Boolean.valueOf(value);
                    break;
                case STRING:
                    result = value;
                    break;
                default:
                    result = JSON.parse(value);
                    break;
            }
        }
        catch (Exception e){
            result = value;
        }
        return result;
    }

    /**
     * Returns the first constant whose class equals clazz or whose type equals its simple name.
     * Declaration order decides ties: Integer.class gives INT before INTEGER, and ArrayList.class
     * gives ARRAY before ENTRIES. The primitive int.class matches INT by its simple name "int".
     */
    public static ParamTypeEnum getParamTypeByPropertyType(Class clazz){
        if(null == clazz){
            return STRING;
        }
        ParamTypeEnum[] values = ParamTypeEnum.values();
        for(ParamTypeEnum value:values){
            if(clazz.equals(value.clazz) || clazz.getSimpleName().equalsIgnoreCase(value.type)){
                return value;
            }
        }
        return STRING;
    }
}
