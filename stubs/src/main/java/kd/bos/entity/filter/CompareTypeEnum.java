// Stand-in for the host platform: the compare types of a filter condition (only those the product lists).
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL,
    NOTEQUAL,
    GREATER,
    GREATEROREQUAL,
    LESS,
    LESSOREQUAL,
    LIKE,
    NOTLIKE,
    IN,
    NOTIN,
    ISNULL,
    ISNOTNULL
}
