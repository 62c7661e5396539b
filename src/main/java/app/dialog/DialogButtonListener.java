/*
 * One callback method, so a lambda or a small class such as UpdateDialogListener can serve as the
 * dialog's listener.
 */
package app.dialog;

/**
 * Result listener of the security alert dialog (COUISecurityAlertDialogBuilder.J): the button
 * pressed and whether the dialog's check box was checked.
 */
public interface DialogButtonListener {
    void onButtonClick(int which, boolean checked);
}
