// Stand-in for the host platform: a step of the upgrade run, called after the upgrade SQL of a version.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
