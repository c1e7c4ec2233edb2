// Stand-in for the host platform: an entry that links rows of another bill.
package kd.bos.entity.property;

public class LinkEntryProp extends EntryProp {
}
