// Stand-in for the host platform's kinds of confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete
}
