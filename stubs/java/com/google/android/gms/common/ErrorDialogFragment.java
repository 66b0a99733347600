// Stand-in for Google Play services' com.google.android.gms.common.ErrorDialogFragment: a
// DialogFragment that shows a given dialog (e.g. GooglePlayServicesUtil.getErrorDialog's).
package com.google.android.gms.common;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class ErrorDialogFragment extends DialogFragment {
    private Dialog dialog;

    public static ErrorDialogFragment newInstance(Dialog dialog) {
        ErrorDialogFragment f = new ErrorDialogFragment();
        f.dialog = dialog;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog;
    }
}
