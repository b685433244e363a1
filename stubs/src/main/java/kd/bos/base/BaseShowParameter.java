/*
 * Stand-in for the show parameter of a base-data or bill detail page (a FormShowParameter).
 */
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {
}
