// Stand-in for the platform's confirm types.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait
}
