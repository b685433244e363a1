/*
 * Stand-in for the show parameter of a mobile form (a FormShowParameter).
 */
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
