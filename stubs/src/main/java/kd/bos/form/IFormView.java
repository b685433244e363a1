/*
 * Stand-in for the platform's form view: only passed along by the product, never called.
 */
package kd.bos.form;

public interface IFormView {
}
