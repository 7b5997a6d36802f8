/*
 * A Field that also carries a handler name and a link and turns them into a navigation item, named
 * after the handler, once both are non-empty. The item is built when setLink is called or on the
 * first getNavigationItem call.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

public class HandlerField extends Field
{

    // Fields
    // ------
    private String handlerName;
    private String link;

    /**
     * Transient, so serialization skips it; getNavigationItem rebuilds it when it is null.
     */
    private transient NavigationItem navigationItem;

    // Methods
    // -------
    
    private NavigationItem createNavigationItem(String name, String handlerName, String link)
    {
        NavigationItem navItem = new NavigationItem(false);
        navItem.setName(name);
        navItem.setNavigationHandler(NavigationHandler.CreateHandler(handlerName, link));
        return navItem;
    }
    
    /**
     * Does nothing unless both the handler name and the link are non-empty.
     */
    private void setNavigationItemIfPossible()
    {
    	
    	if (this.handlerName == null || this.handlerName.equals(""))
    	{
    		return;
    	}
    	if (this.link == null || this.link.equals(""))
    	{
    		return;
    	}
        this.navigationItem = this.createNavigationItem(this.handlerName, this.handlerName, this.link);
    }

    protected void copyTo(HandlerField field)
    {
        super.copyTo(field);

        // The copy shares the same navigation item object.
        field.navigationItem = this.navigationItem;
        field.handlerName = this.handlerName;
        field.link = this.link;
    }

    // Getters and Setters
    // -------------------
    public NavigationItem getNavigationItem()
    {
    	// Once built, the item is kept, so a later setHandler does not rebuild it.
    	if(this.navigationItem == null)
    	{
    		this.setNavigationItemIfPossible();
    	}

        return this.navigationItem;
    }

    
    
    public void setHandler(String handlerName)
    {
        this.handlerName = handlerName;
    }

    
    public void setLink(String link)
    {
        this.link = link;
        this.setNavigationItemIfPossible();
    }
    
    @Override
	public String toString()
	{
		return String.format("%s Handler: %s Link: %s", super.toString(), this.handlerName, this.link);
	}

    @Override
    public HandlerField copy()
    {
        HandlerField copy = new HandlerField();
        this.copyTo(copy);
        return copy;
    }

}
