/*
 * Stand-in for the platform's page show types used when a form is opened.
 */
package kd.bos.form;

public enum ShowType {
    MainNewTabPage,
    InContainer,
    Modal
}
