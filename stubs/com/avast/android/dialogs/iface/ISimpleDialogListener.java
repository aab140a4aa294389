// Stand-in for the avast android-styled-dialogs ISimpleDialogListener, written for this project:
// only the members the app calls.
package com.avast.android.dialogs.iface;

/** Implemented by an activity that hosts a SimpleDialogFragment and wants its button clicks. */
public interface ISimpleDialogListener {

    void onPositiveButtonClicked(int requestCode);

    void onNegativeButtonClicked(int requestCode);

    void onNeutralButtonClicked(int requestCode);
}
