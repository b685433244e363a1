/*
 * Stand-in for the platform's base-data field interface: a field that references records of
 * another entity.
 */
package kd.bos.entity.property;

public interface IBasedataField {

    /** Number of the referenced entity. */
    String getBaseEntityId();
}
