/*
 * Stand-in for the platform's multi-language text interface: a text per language, read in the
 * language of the current request.
 */
package kd.bos.dataentity.entity;

public interface ILocaleString {

    /** Text in the current language (null when there is no text at all). */
    String getLocaleValue();
}
