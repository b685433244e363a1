/*
 * Stand-in for the show parameter of a report page (a FormShowParameter).
 */
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
}
