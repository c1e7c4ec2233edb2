/*
 * Permission upgrade step that runs after an upgrade SQL file. It passes a fixed mapping table to
 * PermissionServiceHelper.appendPermItemAuthUpgrade, so that permission items already granted on
 * the openapi_3rdapps entity are also granted on third_app and access_strategy_type. The outcome
 * is reported through an UpgradeResult. If the service answers not OK, success is false and the
 * collected process text becomes the error info. If anything throws, the error is logged and
 * rethrown as KDBizException.
 */
package kd.bos.openapi.base.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 新增：第三方应用权限项；
 */
public class ThirdAppAssignPermItemUpgradeService extends PermUpgradeService implements IUpgradeService {

    /**
     * Used only to log the exception before it is rethrown.
     */
    private static Log logger = LogFactory.getLog(ThirdAppAssignPermItemUpgradeService.class);

    /**
     * 旧的权限项新的权限项映射：
     * ①新增：第三方应用、第三方应用的-访问策略类
     */
    private static List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
            new Object[][]{
                    {"openapi_3rdapps","47160c2b000000ac","third_app","47160c2b000000ac",null},
                    {"openapi_3rdapps","47165e8e000000ac","third_app","47165e8e000000ac",null},
                    {"openapi_3rdapps","47156aff000000ac","third_app","47156aff000000ac",null},
                    {"openapi_3rdapps","80513207000000ac","third_app","80513207000000ac",null},
                    {"openapi_3rdapps","4715e1f1000000ac","third_app","4715e1f1000000ac",null},
                    {"openapi_3rdapps","47150e89000000ac","third_app","47150e89000000ac",null},
                    {"openapi_3rdapps","804f6478000000ac","third_app","804f6478000000ac",null},
                    {"openapi_3rdapps","4730fc5d000000ac","third_app","4730fc5d000000ac",null},
                    {"openapi_3rdapps","4715a0df000000ac","third_app","4715a0df000000ac",null},
                    {"openapi_3rdapps","47162f66000000ac","third_app","47162f66000000ac",null},
                    {"openapi_3rdapps","4730fc9f000003ae","third_app","4730fc9f000003ae",null},
                    {"openapi_3rdapps","4730fc9f000004ae","third_app","4730fc9f000004ae",null},
                    {"openapi_3rdapps","47160c2b000000ac","access_strategy_type","47160c2b000000ac",null},
                    {"openapi_3rdapps","47165e8e000000ac","access_strategy_type","47165e8e000000ac",null},
                    {"openapi_3rdapps","47156aff000000ac","access_strategy_type","47156aff000000ac",null},
                    {"openapi_3rdapps","80513207000000ac","access_strategy_type","80513207000000ac",null},
                    {"openapi_3rdapps","4715e1f1000000ac","access_strategy_type","4715e1f1000000ac",null},
                    {"openapi_3rdapps","47150e89000000ac","access_strategy_type","47150e89000000ac",null},
                    {"openapi_3rdapps","804f6478000000ac","access_strategy_type","804f6478000000ac",null},
                    {"openapi_3rdapps","4730fc5d000000ac","access_strategy_type","4730fc5d000000ac",null},
                    {"openapi_3rdapps","4715a0df000000ac","access_strategy_type","4715a0df000000ac",null},
                    {"openapi_3rdapps","47162f66000000ac","access_strategy_type","47162f66000000ac",null},
                    {"openapi_3rdapps","4730fc9f000003ae","access_strategy_type","4730fc9f000003ae",null},
                    {"openapi_3rdapps","4730fc9f000004ae","access_strategy_type","4730fc9f000004ae",null}
            }
    );

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Resource project type passed to every ResManager.loadKDString call, so that localized
        // messages resolve from the BASE set.
        String SYSTEM_TYPE = ResSystemType.BASE.getType();
        final UpgradeResult result = new UpgradeResult();
        // The level is set once, before any work, and no later line changes it, so it stays
        // "warning" on both success and failure.
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("【追加 新增第三方应用权限项-升级程序】升级开始",
                    "ThirdAppAssignPermItemUpgradeService_0",SYSTEM_TYPE, new Object[0]));
            // Buffer the permission service writes progress or error details into. Its text is
            // copied to the result only when the upgrade is not OK.
            StringBuilder pProcessInfo = new StringBuilder();
            // Each row of the mapping lists, in order: source entity, source permission item id,
            // target entity, target permission item id, and a null fifth field. The same twelve
            // item ids appear once for third_app and once for access_strategy_type, giving 24
            // rows, and each id is identical on both sides.
            PermResult upgradeResult = PermissionServiceHelper
                    .appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            // Success depends only on PermResult.isOk(). The buffered text is ignored when the
            // result is OK.
            if (upgradeResult.isOk()){
                result.setSuccess(true);
            }else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(ResManager.loadKDString("【追加 新增第三方应用权限项-升级程序】升级执行完毕",
                    "ThirdAppAssignPermItemUpgradeService_1",SYSTEM_TYPE, new Object[0]));
            return result;
        } catch (Exception e) {
            // Error info and success are set on the local result, but the throw below means the
            // caller never receives this object.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("【追加 新增第三方应用权限项-升级程序】升级执行异常"
                    ,"ThirdAppAssignPermItemUpgradeService_2",SYSTEM_TYPE,new Object[0]);
            logger.error(errorInfo,e);
            // The message combines the localized text with the output of the inherited
            // printMyStatckTrace(e), so the upgrade framework sees both as one failure.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }
}
