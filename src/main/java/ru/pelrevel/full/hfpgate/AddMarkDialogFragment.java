package ru.pelrevel.full.hfpgate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;

/**
 * Dialog that asks for a numeric mark id and hands the parsed value to the hosting activity
 * through OnMarkEnteredListener.
 */
public class AddMarkDialogFragment extends DialogFragment {

	// interface to be implemented by containing activity
	public interface OnMarkEnteredListener {
		public void OnMarkEntered(int iMarkId);
	}

	private int iID = 0;

	OnMarkEnteredListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Activity calling this fragment must implement OnMarkEnteredListener
		// this is used to pass the entered mark id to containing activity
		try {
			// Fails as soon as the fragment is attached, not later on OK. The rethrown exception
			// names the activity that lacks the interface.
			mListener = (OnMarkEnteredListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnMarkEnteredListener");
		}

	}

	/**
	 * Sets the value that onStart puts into the field. Call it before the dialog is shown.
	 */
	public void SetItems(int iMarkId) {
		iID = iMarkId;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder.setView(
				inflater.inflate(R.layout.add_mark_dialog_fragment, null))
				// Add action buttons
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						EditText et = getDialog().findViewById(
								R.id.etMarkId);
						// The trimmed text goes through NativeLib.atoi. That result replaces iID
						// and is what the listener receives.
						iID = NativeLib.atoi(et.getText().toString().trim());
						mListener.OnMarkEntered(iID);
					}
				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The dialog is shown inside super.onStart(), so its views can be found only after that
		// call. The field is refilled from iID every time onStart runs.
		EditText et = getDialog().findViewById(R.id.etMarkId);
		et.setText("" + iID);
	}
}
