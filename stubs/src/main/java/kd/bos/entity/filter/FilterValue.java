/*
 * Stand-in for one value of a filter row (kept as text).
 */
package kd.bos.entity.filter;

public class FilterValue {

    private String value;

    public FilterValue() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
