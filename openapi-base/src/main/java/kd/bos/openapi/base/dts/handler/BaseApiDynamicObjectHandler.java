/*
 * Checks API records before they are saved. The request URL must not be empty, and no other
 * version-two record may already use the same URL. Once both checks pass, the parent handler
 * copies the source into the record that will be saved. Export adds nothing to the parent
 * behaviour.
 */
package kd.bos.openapi.base.dts.handler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.constant.Version;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class BaseApiDynamicObjectHandler extends BaseOpenDynamicObjectHandler {

    public static Log logger = LogFactory.getLog(BaseApiDynamicObjectHandler.class);

    public BaseApiDynamicObjectHandler(String entity) {
        super(entity);
    }

    @Override
    public DynamicObject beforeSave(DynamicObject source, boolean isNew, Map<String, Object> externInfo, boolean isRef) {
        String url = source.getString("urlformat");
        if (StringUtil.isEmpty(url)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请求地址不能为空。",
                    "BaseApiDynamicObjectHandler_0", ResSystemType.BASE.getType(), new Object[0]));
        }
        // The filter combines an exact URL match with the version-two marker, so records of other
        // versions that share the URL are not counted as conflicts.
        QFilter[] qFilters = QFilterUtil.builder()
                .put("urlformat", "=", url)
                .put(Version.VERSION, "=", Version.TWO.getVer())
                .build();
        // Fetches every matching key, with no practical limit. A non-empty result that lacks the
        // source's own key means another record owns the URL. For example, keys [7] with source
        // key 7 passes as an update of itself, while source key 9 throws. An empty result always
        // passes.
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(this.entity, qFilters, null, Integer.MAX_VALUE);
        if (CollectionUtil.isNotEmpty(primaryKeys)) {
            if (!primaryKeys.contains(source.getPkValue())) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid,
                        String.format(ResManager.loadKDString("已存在请求地址为 %s 的API。",
                                "BaseApiDynamicObjectHandler_1", ResSystemType.BASE.getType(), new Object[0]),
                                url));
            }
        }
        // Runs only after both checks pass, so no target is built for rejected data.
        return super.beforeSave(source, isNew, externInfo, isRef);
    }

    @Override
    public void beforeExport(DynamicObject obj) {
        super.beforeExport(obj);
    }
}
