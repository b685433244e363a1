/*
 * Stand-in for the show parameter of a parameter form (a FormShowParameter).
 */
package kd.bos.parameter;

import kd.bos.form.FormShowParameter;

public class ParameterShowParameter extends FormShowParameter {
}
