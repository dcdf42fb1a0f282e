package ru.pelrevel.full.hfpgate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Shows the items as rows, each open folder followed by its children, which are read again
 * from disk whenever the rows are rebuilt.
 */
public class ListAdapter extends BaseAdapter
{
	private final Context context;
	private final ArrayList<Item> topItems;
	private final HashSet<File> openFolders = new HashSet<File>();
	private ArrayList<Item> rows = new ArrayList<Item>();
	private ArrayList<Integer> levels = new ArrayList<Integer>();

	public ListAdapter(Context context, ArrayList<Item> items)
	{
		this.context = context;
		this.topItems = items;
		buildRows(items, 0);
	}

	private void buildRows(ArrayList<Item> items, int level)
	{
		for (Item item : items)
		{
			rows.add(item);
			levels.add(level);
			if (openFolders.contains(item.getFile())) buildRows(item.getChilds(), level + 1);
		}
	}

	/**
	 * Re-reads the open folders and redraws.
	 */
	public void refreshList()
	{
		rows = new ArrayList<Item>();
		levels = new ArrayList<Integer>();
		buildRows(topItems, 0);
		notifyDataSetChanged();
	}

	/**
	 * Opens a closed folder and closes an open one; a file row is left as it is.
	 */
	public void clickOnItem(int position)
	{
		File file = rows.get(position).getFile();
		if (!file.isDirectory()) return;
		if (!openFolders.remove(file)) openFolders.add(file);
		refreshList();
	}

	public Item clickLongOnItem(int position)
	{
		return rows.get(position);
	}

	@Override
	public int getCount()
	{
		return rows.size();
	}

	@Override
	public Object getItem(int position)
	{
		return rows.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		if (view == null) view = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
		Item item = rows.get(position);
		view.setPadding(levels.get(position) * 32, 4, 4, 4);
		((ImageView) view.findViewById(R.id.itemIcon)).setImageResource(item.getIconResource());
		((TextView) view.findViewById(R.id.itemTitle)).setText(item.getTitle());
		return view;
	}
}
