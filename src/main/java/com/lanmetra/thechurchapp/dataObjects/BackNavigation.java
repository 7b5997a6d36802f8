/*
 * Holds an ordered list of navigation items and returns the handler of the last one, which gives
 * the most recent entry of a back stack.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.List;

public class BackNavigation
{
	@Expose
	public List<NavigationItem> items;

	public NavigationHandler getLastNavigationHandler()
	{
		NavigationHandler lastNavigationHandler = null;
		
		// A null list, an empty list or a null last item all give null rather than throwing.
		if (items != null && items.size() > 0)
		{
			NavigationItem lastNavigationItem = items.get(items.size() - 1);
			
			if (lastNavigationItem != null)
			{
				lastNavigationHandler = lastNavigationItem.getNavigationHandler(); 
			}
		}
		
		return lastNavigationHandler;
	}
}
