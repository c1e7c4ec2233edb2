/*
 * Adds nothing to BaseFilterResult; it gives delete results their own type.
 */
package kd.bos.openapi.api.result;

/**
 * 删除接口的结果
 */
public class ApiDeleteResult extends BaseFilterResult {

    private static final long serialVersionUID = 5520976135148300271L;
}
