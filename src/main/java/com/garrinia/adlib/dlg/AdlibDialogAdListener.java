/*
 * Callbacks for the dialog's two buttons, each fired after the dialog has dismissed.
 */
package com.garrinia.adlib.dlg;

public interface AdlibDialogAdListener {
    public void onLeftClicked();

    public void onRightClicked();
}
