package com.garberex.appcompat.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

/**
 * Stand-in for the maker's UI library alert dialog builder (obfuscated member names kept), over
 * the platform AlertDialog: g(int)/h(CharSequence) title, c(CharSequence) message, d(int, l)
 * negative button, e(int, l) positive button, f(CharSequence, l) positive button, field q the
 * window type (0 = the default).
 */
public class COUIAlertDialogBuilder {
    /** Window type of the dialog; 0 keeps the default. */
    public int q;

    protected final Context mContext;
    private CharSequence mTitle;
    private CharSequence mMessage;
    private CharSequence mPositiveText;
    private DialogInterface.OnClickListener mPositiveListener;
    private CharSequence mNegativeText;
    private DialogInterface.OnClickListener mNegativeListener;
    private boolean mCancelable = true;

    public COUIAlertDialogBuilder(Context context) {
        mContext = context;
    }

    public COUIAlertDialogBuilder g(int titleId) {
        mTitle = mContext.getText(titleId);
        return this;
    }

    public COUIAlertDialogBuilder h(CharSequence title) {
        mTitle = title;
        return this;
    }

    public COUIAlertDialogBuilder c(CharSequence message) {
        mMessage = message;
        return this;
    }

    public COUIAlertDialogBuilder d(int textId, DialogInterface.OnClickListener listener) {
        mNegativeText = mContext.getText(textId);
        mNegativeListener = listener;
        return this;
    }

    public COUIAlertDialogBuilder e(int textId, DialogInterface.OnClickListener listener) {
        mPositiveText = mContext.getText(textId);
        mPositiveListener = listener;
        return this;
    }

    public COUIAlertDialogBuilder f(CharSequence text, DialogInterface.OnClickListener listener) {
        mPositiveText = text;
        mPositiveListener = listener;
        return this;
    }

    public COUIAlertDialogBuilder setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return this;
    }

    /** A view under the message; none here. */
    protected View createContentView() {
        return null;
    }

    public AlertDialog create() {
        AlertDialog dialog = new AlertDialog(mContext);
        if (mTitle != null) {
            dialog.setTitle(mTitle);
        }
        if (mMessage != null) {
            dialog.setMessage(mMessage);
        }
        if (mPositiveText != null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, mPositiveText, mPositiveListener);
        }
        if (mNegativeText != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mNegativeText, mNegativeListener);
        }
        View content = createContentView();
        if (content != null) {
            dialog.setView(content);
        }
        dialog.setCancelable(mCancelable);
        dialog.setCanceledOnTouchOutside(mCancelable);
        Window window = dialog.getWindow();
        if (q != 0 && window != null) {
            window.setType(q);
        }
        return dialog;
    }

    public AlertDialog show() {
        AlertDialog dialog = create();
        dialog.show();
        return dialog;
    }
}
