/*
 * Builds an AlertDialog from the fragment's arguments and reports the choice to the host activity,
 * which must implement OnItemClickListener or onAttach throws. items_count gives the number of
 * rows, and missing texts or values default to empty. Tapping a row passes its index and value;
 * Cancel passes -1 and an empty value. Both carry the file and tags stored by SetItems, which stay
 * null if it was not called.
 */
package ru.pelrevel.full.hfpgate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.File;

/**
 * List of choices built from the arguments items_count, items_text_N, items_val_N, list_title
 * and cancel_text. The chosen position and its value go to the host activity with the file and
 * tags given to SetItems; Cancel gives -1.
 */
public class ListAlertDialogFragment extends DialogFragment {

	public interface OnItemClickListener {
		public void OnListAlertDialogClick(int which, String value, File file, String popUpTag, String listTag, String mesId);
	}

	private File file = null;
	private String popUpTag = null;
	private String listTag = null;
	private String mesId = null;
	OnItemClickListener lListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			lListener = (OnItemClickListener) activity;
		} catch (ClassCastException e) {
			// The new exception names the activity, so a host that lacks the interface is easy to
			// find.
			throw new ClassCastException(activity.toString() + " must implement OnItemClickListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// The count arrives as a string and goes through NativeLib.atoi; a missing count gives "0"
		// and no rows.
		int count = NativeLib.atoi(args.getString("items_count", "0"));
		String[] texts = new String[count];
		final String[] values = new String[count];
		for (int i = 0; i < count; i++) {
			texts[i] = args.getString("items_text_" + i, "");
			values[i] = args.getString("items_val_" + i, "");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(args.getString("list_title", ""))
				.setItems(texts, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which indexes texts and values alike, so the value reported is the one
						// stored for the tapped row.
						lListener.OnListAlertDialogClick(which, values[which], file, popUpTag, listTag, mesId);
					}
				})
				.setNegativeButton(args.getString("cancel_text", "Cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						lListener.OnListAlertDialogClick(-1, "", file, popUpTag, listTag, mesId);
					}
				});
		return builder.create();
	}

	/**
	 * Call before showing, as with DeleteFolderAlertDialogFragment.
	 */
	public void SetItems(File file, String popUpTag, String listTag, String mesId) {
		this.file = file;
		this.popUpTag = popUpTag;
		this.listTag = listTag;
		this.mesId = mesId;
	}
}
