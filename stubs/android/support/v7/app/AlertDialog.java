// Stand-in for the support library's AlertDialog and its Builder, whose members keep the shrunk
// names that their callers use. It hands the work on to the framework's android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    /** The builder: members named as their callers use them. */
    public static class Builder {
        private final Context context;
        private CharSequence message;
        private View view;
        private boolean cancelable;
        private DialogInterface.OnClickListener positive;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        /** Makes the dialog cancelable. */
        public Builder a() {
            cancelable = true;
            return this;
        }

        /** The message. */
        public Builder b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** The content view. */
        public Builder a(View view) {
            this.view = view;
            return this;
        }

        /** The positive (OK) button. */
        public Builder a(DialogInterface.OnClickListener listener) {
            positive = listener;
            return this;
        }

        /** The negative (Cancel) button. */
        public Builder b(DialogInterface.OnClickListener listener) {
            negative = listener;
            return this;
        }

        /** The cancel listener. */
        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog b() {
            AlertDialog dialog = new AlertDialog(context);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positive != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positive);
            }
            if (negative != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negative);
            }
            dialog.setCancelable(cancelable || cancelListener != null);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
