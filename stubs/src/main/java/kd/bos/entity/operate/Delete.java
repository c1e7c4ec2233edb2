// Stand-in for the host platform: the delete operation of a form.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class Delete extends AbstractOperate {
}
