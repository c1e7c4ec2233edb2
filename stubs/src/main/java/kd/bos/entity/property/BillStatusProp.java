// Stand-in for the host platform: the status field of a bill (A saved, B submitted, C audited).
package kd.bos.entity.property;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;

public class BillStatusProp extends ComboProp {

    public List<StatusItemPro> getStatusItems() {
        return getComboItems().stream().map(it -> new StatusItemPro(it.getValue(), it.getName())).collect(Collectors.toList());
    }

    public static class StatusItemPro {

        private final String statusKey;
        private final LocaleString statusName;

        public StatusItemPro(String statusKey, LocaleString statusName) {
            this.statusKey = statusKey;
            this.statusName = statusName;
        }

        public String getStatusKey() {
            return statusKey;
        }

        public LocaleString getStatusName() {
            return statusName;
        }
    }
}
