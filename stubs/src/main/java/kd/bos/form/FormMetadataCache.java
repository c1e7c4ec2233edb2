// Stand-in for the host platform: the runtime configuration of forms, by form number.
package kd.bos.form;

public class FormMetadataCache {

    /** A bill or base-data form shows the entity of the same number. */
    public static FormConfig getFormConfig(String formId) {
        FormConfig config = new FormConfig();
        config.setEntityTypeId(formId);
        return config;
    }
}
