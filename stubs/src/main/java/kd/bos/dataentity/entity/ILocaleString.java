// Stand-in for the host platform: a text held in several languages.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();
}
