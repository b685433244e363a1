/*
 * Stand-in for the platform's metadata element: anything with a key (entity, entry, field).
 */
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
