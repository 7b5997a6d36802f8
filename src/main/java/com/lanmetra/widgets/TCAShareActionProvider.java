/*
 * Configures a share action provider on a menu item. setup finds the share item, or inflates the
 * share menu to create it. setupMenuItem then gives the item's provider a per-item history file, a
 * share intent built from SharingData and a callback. When its submenu is prepared, the provider
 * calls that callback, lets the base class fill in the share targets, and then retitles any entry
 * that opens a further submenu as See All.
 */
package com.lanmetra.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;

import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.SharingData;

import androidx.appcompat.app.AppCompatActivity;

@SuppressLint("RestrictedApi")
public class TCAShareActionProvider extends ShareActionProvider
{
	private static final int ID_MENU_ITEM_SHARE = R.id.menuitem_share;
	private static final int LAYOUT = R.menu.tca_share_action_provider;
	private TCAShareActionProvider.OnPreparedSubMenuListener onPreparedSubMenuListener = null;

	public interface OnPreparedSubMenuListener
	{
		public void onPrepared();
	}

	//--------------------------------------------------------------------------------
	//	Constructor
	//--------------------------------------------------------------------------------
	public TCAShareActionProvider( Context context )
	{
		super( context );
	}

	public static void setup( Context context, Menu menu, SharingData sharingData, TCAShareActionProvider.OnPreparedSubMenuListener onPreparedSubMenuListener )
	{
		// Does nothing without a menu, without shareable content, or when the context is not an
		// AppCompatActivity, whose menu inflater is needed below.
		if( menu == null || sharingData == null || !sharingData.hasContent() || !( context instanceof AppCompatActivity) )
		{
			return;
		}

		MenuItem item = menu.findItem( ID_MENU_ITEM_SHARE );
		if( item == null )
		{
			((AppCompatActivity)context).getMenuInflater().inflate( LAYOUT, menu );
			item = menu.findItem( ID_MENU_ITEM_SHARE );
		}

		setupMenuItem( context, item, sharingData, onPreparedSubMenuListener );
	}

	@SuppressLint("RestrictedApi")
	public static void setupMenuItem( Context context, MenuItem item, SharingData sharingData, TCAShareActionProvider.OnPreparedSubMenuListener onPreparedSubMenuListener )
	{
		// The item must already hold a TCAShareActionProvider for this cast and the calls below to
		// succeed.
		final TCAShareActionProvider provider = (TCAShareActionProvider) MenuItemCompat.getActionProvider( item );
		// Keeps share rankings separate per item: item id 42 uses share_history_42.xml, while the
		// standard share item uses share_history.xml.
		final String historyFileName = item.getItemId() != ID_MENU_ITEM_SHARE ? String.format( "share_history_%d.xml", item.getItemId() ) : "share_history.xml";
		provider.setShareHistoryFileName( historyFileName );
		provider.setShareIntent( sharingData.toShareIntent() );
		provider.setOnPreparedSubMenuListener( onPreparedSubMenuListener );

		MenuItemCompat.setActionView( item, null );
		MenuItemCompat.setActionProvider( item, provider );
	}

	@Override
	public void onPrepareSubMenu( SubMenu subMenu )
	{
		if( onPreparedSubMenuListener != null )
		{
			onPreparedSubMenuListener.onPrepared();
		}

		// Entries are retitled after this call because the base class adds them here.
		super.onPrepareSubMenu( subMenu );

		for( int i = 0; i < subMenu.size(); i++ )
		{
			MenuItem item = subMenu.getItem( i );
			if( item.hasSubMenu() )
			{
				item.setTitle( "See All" );
			}
		}
	}

	public void setOnPreparedSubMenuListener( TCAShareActionProvider.OnPreparedSubMenuListener onPreparedSubMenuListener )
	{
		this.onPreparedSubMenuListener = onPreparedSubMenuListener;
	}

	@Override
	public boolean hasSubMenu()
	{
		return true;
	}

	@Override
	public View onCreateActionView()
	{
		return null;
	}
}
