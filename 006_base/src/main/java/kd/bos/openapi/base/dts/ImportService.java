package kd.bos.openapi.base.dts;

import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * 导入数据的保存结果校验
 */
public class ImportService {

    /**
     * 保存失败时抛出 Data_Invalid，消息为结果中的全部错误
     */
    public static void check(OperationResult result) {
        if (result == null || result.isSuccess()) {
            return;
        }
        String errors = result.getAllErrorOrValidateInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("; "));
        throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("导入数据保存失败：%s", "ImportService_0",
                ResSystemType.BASE.getType()), errors.isEmpty() ? result.getMessage() : errors);
    }
}
