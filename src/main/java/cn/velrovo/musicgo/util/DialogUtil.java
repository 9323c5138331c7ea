package cn.velrovo.musicgo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtil {

    public interface ListDialogListener {
        public void onListDialogOK(int id, CharSequence[] items, int selectedId, int selectedIndex);

        public void onListDialogCancel(int id, CharSequence[] items);
    }

    /**
     * A single-choice list. A click reports the item (its id from itemIds, or its index when
     * itemIds is null) and closes the dialog; cancelling reports too.
     */
    @SuppressWarnings("deprecation")
    public static Dialog createListDialog(final Context context, final int id, String title,
            final CharSequence[] items, final int[] itemIds, int checkedIndex,
            final ListDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setSingleChoiceItems(items, checkedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                close(context, id, dialog);
                if (listener != null) {
                    listener.onListDialogOK(id, items, itemIds == null ? which : itemIds[which], which);
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                close(context, id, dialog);
                if (listener != null) {
                    listener.onListDialogCancel(id, items);
                }
            }
        });
        return builder.create();
    }

    // A dialog an Activity manages is removed, so that the next showDialog builds it again with
    // the items of that time.
    @SuppressWarnings("deprecation")
    private static void close(Context context, int id, DialogInterface dialog) {
        dialog.dismiss();
        if (context instanceof Activity) {
            ((Activity) context).removeDialog(id);
        }
    }

    /** A spinner dialog with the message. */
    @SuppressWarnings("deprecation")
    public static Dialog createIndeterminateProgressDialog(Context context, int id, String message,
            boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }
}
