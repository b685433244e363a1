/*
 * Stand-in for the platform's date field property: a date-time field shown as a date (Date value).
 */
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {

    public DateProp(String name) {
        super(name);
    }
}
