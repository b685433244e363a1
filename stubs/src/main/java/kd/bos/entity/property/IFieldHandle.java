/*
 * Stand-in for the platform's field marker: implemented by the properties that are real fields
 * (not entries).
 */
package kd.bos.entity.property;

public interface IFieldHandle {
}
