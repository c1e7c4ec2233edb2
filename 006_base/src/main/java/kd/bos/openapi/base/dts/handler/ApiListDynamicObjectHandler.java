package kd.bos.openapi.base.dts.handler;

/**
 * API定义（openapi_apilist）的导入导出处理
 */
public class ApiListDynamicObjectHandler extends BaseApiDynamicObjectHandler {

    public static final String ENTITY = "openapi_apilist";

    public ApiListDynamicObjectHandler() {
        super(ENTITY);
    }
}
