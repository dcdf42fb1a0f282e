package ru.pelrevel.full.hfpgate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.File;

/**
 * Yes/No confirmation whose answer goes to the host activity together with the folder and tags
 * given to SetItems.
 */
public class DeleteFolderAlertDialogFragment extends DialogFragment {

	private File dirToDelete=null;
	private String tag1=null;
	private String tag2=null;
	private String tag3=null;
	public interface OnKeyListener {
		public void OnDfDialogKeyPressed(int answ, File dir, String tag1, String tag2, String tag3);
	}
	OnKeyListener kListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Keep the host as the listener for button events
			kListener=(OnKeyListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement OnKeyListener");
		}
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
		{
		// getArguments() must be set before showing; the defaults apply only to missing keys.
		String message_text= getArguments().getString("message_text", "???");
		String yes_text   =getArguments().getString("yes_text", "Yes");
		String no_text    =getArguments().getString("no_text", "No");
		dirToDelete=(File)getArguments().getSerializable("dir_to_delete");
		tag1=getArguments().getString("tag1");
		tag2=getArguments().getString("tag2");
		tag3=getArguments().getString("tag3");
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message_text)
			   .setPositiveButton(yes_text, new DialogInterface.OnClickListener()
					{
					public void onClick(DialogInterface dialog, int id)
						{
						// 1 means yes and 0 means no; the file and tags are passed back unchanged.
						kListener.OnDfDialogKeyPressed(1, dirToDelete, tag1, tag2, tag3);
						}
					}
				)
				.setNegativeButton(no_text, new DialogInterface.OnClickListener()
					{
					public void onClick(DialogInterface dialog, int id)
						{
						kListener.OnDfDialogKeyPressed(0, dirToDelete, tag1, tag2, tag3);
						}
					}
				);
		// Create the AlertDialog object and return it
		return builder.create();
	}

	/**
	 * Call after setArguments and before showing. The values go into the arguments bundle too, so
	 * a recreated fragment reports them unchanged.
	 */
	public void SetItems(File dirToDelete, String tag1, String tag2, String tag3)
		{
		this.dirToDelete=dirToDelete;
		this.tag1=tag1;
		this.tag2=tag2;
		this.tag3=tag3;
		getArguments().putSerializable("dir_to_delete", dirToDelete);
		getArguments().putString("tag1", tag1);
		getArguments().putString("tag2", tag2);
		getArguments().putString("tag3", tag3);
		}
}
