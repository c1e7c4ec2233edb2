// Stand-in for the host platform: the base of permission upgrade steps.
package kd.bos.permission.servicehelper;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.service.upgrade.UpgradeResult;

public abstract class PermUpgradeService {

    public abstract UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);

    /** The stack trace of e as text. */
    public String printMyStatckTrace(Exception e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
