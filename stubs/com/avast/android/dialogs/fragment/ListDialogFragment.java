// Stand-in for the avast android-styled-dialogs ListDialogFragment, written for this project:
// only the members the app calls.
package com.avast.android.dialogs.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;

import com.avast.android.dialogs.iface.IListDialogListener;

/**
 * A single-choice list dialog with a confirm button. Confirming hands the checked item to the
 * hosting activity if it implements IListDialogListener. Everything is kept in the arguments
 * Bundle, so the dialog survives recreation.
 *
 * The only host (DialogActivity) is a transparent activity that exists to show this dialog, so
 * cancelling, or confirming with nothing checked, finishes the host activity.
 */
public class ListDialogFragment extends DialogFragment {

    private static final String TAG = "list_dialog";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CONFIRM_TEXT = "confirm_text";
    private static final String ARG_ITEMS = "items";
    private static final String ARG_SELECTED_ITEM = "selected_item";
    private static final String ARG_REQUEST_CODE = "request_code";

    public static ListDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new ListDialogBuilder(fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final String[] items = args.getStringArray(ARG_ITEMS);
        final int requestCode = args.getInt(ARG_REQUEST_CODE, 0);

        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setSingleChoiceItems(items, args.getInt(ARG_SELECTED_ITEM, -1), null)
                .setPositiveButton(args.getString(ARG_CONFIRM_TEXT), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int checked = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        if (checked == ListView.INVALID_POSITION) {
                            finishHost();
                        } else if (getActivity() instanceof IListDialogListener) {
                            ((IListDialogListener) getActivity())
                                    .onListItemSelected(items[checked], checked, requestCode);
                        }
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        finishHost();
    }

    private void finishHost() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /** Collects the dialog's settings into an arguments Bundle and shows the fragment. */
    public static class ListDialogBuilder {

        private final FragmentManager fragmentManager;
        private final Bundle args = new Bundle();

        ListDialogBuilder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public ListDialogBuilder setTitle(String title) {
            args.putString(ARG_TITLE, title);
            return this;
        }

        public ListDialogBuilder setConfirmButtonText(String text) {
            args.putString(ARG_CONFIRM_TEXT, text);
            return this;
        }

        /** Index of the initially checked item; -1 checks none. */
        public ListDialogBuilder setSelectedItem(int index) {
            args.putInt(ARG_SELECTED_ITEM, index);
            return this;
        }

        public ListDialogBuilder setItems(String[] items) {
            args.putStringArray(ARG_ITEMS, items);
            return this;
        }

        public ListDialogBuilder setRequestCode(int requestCode) {
            args.putInt(ARG_REQUEST_CODE, requestCode);
            return this;
        }

        /** The list is always single choice, the one mode the app asks for. */
        public ListDialogBuilder setChoiceMode(int choiceMode) {
            return this;
        }

        public ListDialogFragment show() {
            ListDialogFragment fragment = new ListDialogFragment();
            fragment.setArguments(args);
            fragment.show(fragmentManager, TAG);
            return fragment;
        }
    }
}
