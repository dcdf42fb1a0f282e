package ru.pelrevel.full.hfpgate;

import java.io.File;
import java.util.ArrayList;

/**
 * One row of the main screen's folder list.
 */
public interface Item
{
	File getFile();

	String getTitle();

	String getFileName();

	int getIconResource();

	ArrayList<Item> getChilds();
}
