/*
 * Maps the numeric ids "1" to "12" to placeholder expressions such as "#{now}" or
 * "#{today-Nweek}", each with a translatable label. getFilterValueTypeById turns an id into its
 * expression string, and getText loads the label in the current language.
 */
package kd.bos.openapi.form.util.enums;

import kd.bos.openapi.common.constant.MultiLangEnumBridge;

public enum FilterValueTypeEnum {
    NOW("1",new MultiLangEnumBridge("当前时间","FilterValueTypeEnum_0","bos-open-formplugin"),"#{now}"),
    TODAY("2",new MultiLangEnumBridge("当前日期","FilterValueTypeEnum_1","bos-open-formplugin"),"#{today}"),
    NOW_NDAY("3",new MultiLangEnumBridge("N天前的时间","FilterValueTypeEnum_2","bos-open-formplugin"),"#{now-Nday}"),
    NOW_NHOUR("4",new MultiLangEnumBridge("N小时前的时间","FilterValueTypeEnum_3","bos-open-formplugin"),"#{now-Nhour}"),
    NOW_NMINUTE("5",new MultiLangEnumBridge("N分钟前的时间","FilterValueTypeEnum_4","bos-open-formplugin"),"#{now-Nminute}"),
    NOW_NMONTH("6",new MultiLangEnumBridge("N月前的时间","FilterValueTypeEnum_5","bos-open-formplugin"),"#{now-Nmonth}"),
    NOW_NYEAR("7",new MultiLangEnumBridge("N年前的时间","FilterValueTypeEnum_6","bos-open-formplugin"),"#{now-Nyear}"),
    NOW_NWEEK("8",new MultiLangEnumBridge("N周前的时间","FilterValueTypeEnum_7","bos-open-formplugin"),"#{now-Nweek}"),
    TODAY_NDAY("9",new MultiLangEnumBridge("N天前的日期","FilterValueTypeEnum_8","bos-open-formplugin"),"#{today-Nday}"),
    TODAY_NMONTH("10",new MultiLangEnumBridge("N月前的日期","FilterValueTypeEnum_9","bos-open-formplugin"),"#{today-Nmonth}"),
    TODAY_NYEAR("11",new MultiLangEnumBridge("N年前的日期","FilterValueTypeEnum_10","bos-open-formplugin"),"#{today-Nyear}"),
    TODAY_NWEEK("12",new MultiLangEnumBridge("N周前的日期","FilterValueTypeEnum_11","bos-open-formplugin"),"#{today-Nweek}")
    ;

    public String getValue() {
        return value;
    }

    /**
     * This changes the value on the shared enum constant, so every later call to
     * getFilterValueTypeById sees the new expression.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * These fields are public and non-final, so callers can read or reassign them directly on the
     * shared constants.
     */
    public String id;
    public MultiLangEnumBridge text;
    public String value;

    FilterValueTypeEnum(String id, MultiLangEnumBridge text,String value){
        this.id = id;
        this.text = text;
        this.value = value;
    }
    public String getId(){return id;}
    public String getText(){return text.loadKDString();}


    /**
     * Scans the constants in declaration order and returns the expression of the first id that
     * matches, ignoring case. An unknown id, or null (equalsIgnoreCase is false for null), falls
     * through to the NOW expression. For example, "9" gives "#{today-Nday}" and "13" gives
     * "#{now}".
     */
    public static String getFilterValueTypeById(String id){
        FilterValueTypeEnum[] values = FilterValueTypeEnum.values();
        for(FilterValueTypeEnum value:values){
            if(value.id.equalsIgnoreCase(id)){
                return value.value;
            }
        }
        return NOW.value;
    }
}
