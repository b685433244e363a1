/*
 * Stand-in for the platform's metadata categories; only forms are read.
 */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
