/*
 * Shows a full-screen dialog that lists one folder. Readable subfolders come first, then files,
 * with each group sorted and ".." on top when the folder has a parent. A tapped name is resolved
 * against currentPath: a folder is listed in place by refresh, and anything else goes to the
 * listener before the dialog closes. The constructor builds the list and loads the start folder at
 * once, so setFileListener must be called before a choice is made or the choice reaches no one.
 */
package ru.pelrevel.full.hfpgate;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Dialog that lists the folders and files of a folder: ".." goes up, a folder goes in, and a
 * chosen file goes to the listener. Files are filtered by the extension when one is given.
 */
public class FileChooser
{
	public interface FileSelectedListener
	{
		void fileSelected(File file);
	}

	private static final String PARENT_DIR = "..";

	private final Activity activity;
	private final ListView list;
	private final Dialog dialog;
	private final String extension;
	private File currentPath;
	private FileSelectedListener fileListener;

	public FileChooser(Activity activity, String startPath, String extension)
	{
		this.activity = activity;
		// The extension is kept lower-cased with a leading dot, so "TXT" becomes ".txt" and
		// matches "Log.TXT" once that name is lower-cased too; null shows every file.
		this.extension = (extension == null) ? null : "." + extension.toLowerCase(Locale.ROOT);
		dialog = new Dialog(activity);
		list = new ListView(activity);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int which, long id)
			{
				String name = (String) list.getItemAtPosition(which);
				// ".." resolves to the parent of the folder on show; any other name is a child of
				// it.
				File chosen = name.equals(PARENT_DIR) ? currentPath.getParentFile() : new File(currentPath, name);
				if (chosen.isDirectory())
				{
					refresh(chosen);
				}
				else
				{
					if (fileListener != null) fileListener.fileSelected(chosen);
					dialog.dismiss();
				}
			}
		});
		dialog.setContentView(list);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

		File start = new File(startPath == null ? "" : startPath);
		// A path naming a file starts in that file's folder; a null, missing or parentless path
		// falls back to external storage.
		if (!start.isDirectory()) start = start.getParentFile();
		if (start == null || !start.isDirectory()) start = Environment.getExternalStorageDirectory();
		refresh(start);
	}

	public FileChooser setFileListener(FileSelectedListener fileListener)
	{
		this.fileListener = fileListener;
		return this;
	}

	public void showDialog()
	{
		dialog.show();
	}

	private void refresh(File path)
	{
		currentPath = path;
		File[] dirs = path.listFiles(new FileFilter()
		{
			public boolean accept(File file)
			{
				return file.isDirectory() && file.canRead();
			}
		});
		// Files are kept by !isDirectory and the extension only; unlike folders, they get no
		// canRead test.
		File[] files = path.listFiles(new FileFilter()
		{
			public boolean accept(File file)
			{
				return !file.isDirectory() && (extension == null || file.getName().toLowerCase(Locale.ROOT).endsWith(extension));
			}
		});
		ArrayList<String> names = new ArrayList<String>();
		// A root has no parent, so it gets no ".." row.
		if (path.getParentFile() != null) names.add(PARENT_DIR);
		for (File[] group : new File[][] { dirs, files })
		{
			// listFiles gives null for a folder it cannot list; that group is skipped, so the
			// dialog may show only "..".
			if (group == null) continue;
			Arrays.sort(group);
			for (File file : group) names.add(file.getName());
		}
		dialog.setTitle(path.getPath());
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
	}
}
