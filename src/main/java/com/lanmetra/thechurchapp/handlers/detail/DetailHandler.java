/*
 * Holds the content of a detail screen in fields that Gson maps through @Expose, plus queries the
 * screen uses to decide what to draw. Button items live in an ItemGroupList indexed by
 * sub-handler, created on the first add. clearData nulls every content field but gives sharingData
 * a fresh object, so hasActionSheetData keeps working after a reset.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.ItemGroupList;
import com.lanmetra.thechurchapp.handlers.common.FragmentCompatNavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

import java.util.List;

public class DetailHandler extends FragmentCompatNavigationHandler {
  @Expose
  public String appTitle;

  @Expose
  public String title;

  @Expose
  public String subtitle;

  @Expose
  @SerializedName("body")
  public String description;

  @Expose
  public ItemGroupList itemGroups;

  @Expose
  public ImageSet images;

  /**
   * Read from the "actionSheet" key but never written back out, since serialize is false.
   */
  @Expose(serialize = false)
  @SerializedName("actionSheet")
  public SharingData sharingData = null;


  // fragment
  protected HandlerFragment fragment = null;




  public DetailHandler() {
    super();

    sharingData = new SharingData();
  }




  /**
   * Both overloads create the group list on first use, so callers never need to check for null
   * before adding.
   */
  public void addButtonItem(int subHandlerIndex, NavigationItem navigationItem) {
    if (itemGroups == null)
      itemGroups = new ItemGroupList();

    itemGroups.addItem(subHandlerIndex, navigationItem);
  }

  public void addButtonItem(int subHandlerIndex, int itemIndex, NavigationItem navigationItem) {
    if (itemGroups == null)
      itemGroups = new ItemGroupList();

    itemGroups.addItem(subHandlerIndex, itemIndex, navigationItem);
  }

  @Override
  public void clearData() {
    super.clearData();

    appTitle = null;
    title = null;
    subtitle = null;
    description = null;
    itemGroups = null;
    images = null;

    sharingData = new SharingData();
  }

  /**
   * Returns null rather than an empty list when no groups exist yet.
   */
  public List<NavigationItem> getButtons(int subHandlerIndex) {
    return (itemGroups != null) ? itemGroups.getItems(subHandlerIndex) : null;
  }

  public String getHeaderTitle() {
    return (header != null) ? header.title : null;
  }

  @Override
  public String getTitle() {
    String superTitle = super.getTitle();
    // The superclass title wins; the local title is only used when that one is null or empty.
    return StringUtils.isNotEmpty(superTitle) ? superTitle : title;
  }

  public boolean hasActionSheetData() {
    return sharingData != null && sharingData.hasContent();
  }

  public boolean hasButtons() {
    return itemGroups != null && itemGroups.hasItems();
  }

  public boolean hasButtons(int subHandlerIndex) {
    return itemGroups != null && itemGroups.hasItems(subHandlerIndex);
  }
}
