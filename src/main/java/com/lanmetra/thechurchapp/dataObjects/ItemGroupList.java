/*
 * Holds button items in numbered groups. ensureGroup grows the outer list on demand, so either
 * addItem can target any group index. Groups skipped over while growing stay null until something
 * is added to them. Readers use getItems and hasItems, which treat a missing group, a null group
 * and an empty group alike.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Numbered groups of button items; group 0 holds the buttons above the content ("prebuttons")
 * and group 1 those below it ("postbuttons"). In json it is an array of arrays of items.
 */
public class ItemGroupList extends ArrayList<ArrayList<NavigationItem>>
{
	public ItemGroupList()
	{
		super();
	}

	/**
	 * The group, created (with any groups before it) when missing.
	 */
	private ArrayList<NavigationItem> ensureGroup(int groupIndex)
	{
		// Adding to group 2 of an empty list first adds null slots 0 and 1 and then slot 2; only
		// slot 2 gets a real list.
		while (size() <= groupIndex)
			add(null);

		ArrayList<NavigationItem> group = get(groupIndex);
		if (group == null)
		{
			group = new ArrayList<NavigationItem>();
			set(groupIndex, group);
		}
		return group;
	}

	/**
	 * Appends the item to the group.
	 */
	public void addItem(int groupIndex, NavigationItem item)
	{
		ensureGroup(groupIndex).add(item);
	}

	/**
	 * Inserts the item at itemIndex of the group; an index past the end appends.
	 */
	public void addItem(int groupIndex, int itemIndex, NavigationItem item)
	{
		ArrayList<NavigationItem> group = ensureGroup(groupIndex);
		// The index is clamped into range: with two items, itemIndex 5 inserts at 2 and itemIndex
		// -3 inserts at 0.
		group.add(Math.max(0, Math.min(itemIndex, group.size())), item);
	}

	/**
	 * Null for a group that does not exist.
	 */
	public List<NavigationItem> getItems(int groupIndex)
	{
		// A padding slot also returns null, since it is stored as null.
		return (groupIndex >= 0 && groupIndex < size()) ? get(groupIndex) : null;
	}

	public boolean hasItems()
	{
		for (int i = 0; i < size(); i++)
		{
			// Stops at the first group with at least one item; null and empty groups do not count.
			if (hasItems(i))
				return true;
		}
		return false;
	}

	public boolean hasItems(int groupIndex)
	{
		List<NavigationItem> group = getItems(groupIndex);
		return group != null && !group.isEmpty();
	}
}
