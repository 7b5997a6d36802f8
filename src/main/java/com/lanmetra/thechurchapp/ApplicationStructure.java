/*
 * Root navigation handler for the home screen: it deserializes the app's top-level navigation
 * items with Gson and routes to MainActivity. createGsonBuilder gives Gson this object as the
 * instance to fill, so parsing updates the existing structure instead of producing a new one.
 */
package com.lanmetra.thechurchapp;

import android.content.Context;
import android.content.Intent;

import app.tabs.ApplicationStructureParser;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionType;
import com.lanmetra.thechurchapp.handlers.common.HandlerTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ApplicationInstance;

import java.lang.reflect.Type;
import java.util.List;

public class ApplicationStructure extends NavigationHandler
{
    /**
     * The top-level navigation items for the app.
     */
    @Expose
    @SerializedName("items")
    public List<NavigationItem> navigationItems;

    public ApplicationStructure()
    {
        type = ActionType.Home;
        handlerName = "home";
    }

    @Override
    public GsonBuilder createBaseGsonBuilder()
    {
        // Only @Expose fields are read or written, and HandlerTypeAdapter.FACTORY decides how
        // handler-typed values are built.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().registerTypeAdapterFactory(HandlerTypeAdapter.FACTORY);
    }

    @Override
    public GsonBuilder createGsonBuilder()
    {
        final ApplicationStructure structure = this;
        // The InstanceCreator returns this same object for every request of this class, so Gson
        // populates navigationItems on the existing structure.
        return createBaseGsonBuilder().registerTypeAdapter(getClass(), new InstanceCreator<ApplicationStructure>() {
            @Override
            public ApplicationStructure createInstance(Type type)
            {
                return structure;
            }
        });
    }

    /**
     * Intent for MainActivity carrying the home instance's appKey.
     */
    @Override
    public Intent getIntent(Context context)
    {
        final Intent intent = super.getIntent(context);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and drops the activities above
        // it; NEW_TASK lets the intent be started from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("appKey", ApplicationInstance.getHomeInstance().getAppKey());
        return intent;
    }

    @Override
    public Class<?> getTargetActivityClass()
    {
        return MainActivity.class;
    }

    public boolean hasContent()
    {
        // False for both a null list and an empty one.
        return (null != navigationItems && navigationItems.size() > 0);
    }

    @Override
    public boolean hasData()
    {
        return true;
    }

    @Override
    public ContentParser getParser()
    {

        return new ApplicationStructureParser();
    }
}
