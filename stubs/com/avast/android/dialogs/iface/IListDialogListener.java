// Stand-in for the avast android-styled-dialogs IListDialogListener, written for this project:
// only the members the app calls.
package com.avast.android.dialogs.iface;

/** Implemented by an activity that hosts a ListDialogFragment and wants the confirmed choice. */
public interface IListDialogListener {

    void onListItemSelected(CharSequence value, int number, int requestCode);
}
