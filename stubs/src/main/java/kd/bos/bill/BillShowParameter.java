// Stand-in for the host platform: opens a bill card, new or on the record of pkId.
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

public class BillShowParameter extends BaseShowParameter {
}
