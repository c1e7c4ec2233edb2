// Stand-in for the host platform: a parameter of a SQL statement; it fills the '?' at its
// position in the parameter array, whatever its name.
package kd.bos.db;

public class SqlParameter {

    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
