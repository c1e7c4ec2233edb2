// Stand-in for the host platform: the upgrade run. After the upgrade SQL of a version it calls every
// registered upgrade step (META-INF/services/kd.bos.service.upgrade.IUpgradeService) and collects
// what each reports; a step that throws is reported as failed with its message.
package kd.bos.service.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class UpgradeRunner {

    public static List<UpgradeResult> run(String ver, String dbKey) {
        List<UpgradeResult> results = new ArrayList<>();
        for (IUpgradeService step : ServiceLoader.load(IUpgradeService.class)) {
            try {
                results.add(step.afterExecuteSqlWithResult(ver, "0", dbKey, null));
            } catch (RuntimeException e) {
                UpgradeResult result = new UpgradeResult();
                result.setSuccess(false);
                result.setErrorInfo(e.getMessage());
                results.add(result);
            }
        }
        return results;
    }
}
