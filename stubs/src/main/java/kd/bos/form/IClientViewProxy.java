// Stand-in for the host platform: properties the server sets on the client's controls.
package kd.bos.form;

public interface IClientViewProxy {

    void setFieldProperty(String key, String property, Object value);
}
