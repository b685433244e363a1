/*
 * Stand-in for the platform's form view: the product asks it to show a form.
 */
package kd.bos.form;

public interface IFormView {

    void showForm(FormShowParameter parameter);
}
