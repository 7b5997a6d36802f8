/*
 * Data binding dispatcher for the app's layouts: given a layout resource id and the inflated root
 * view or views, it returns the matching generated binding class. layoutIds maps each supported
 * layout to a local index from 1 to 9, which the switch statements use. The root view's tag then
 * chooses among configuration variants of one layout, such as the landscape and sw720dp
 * media_bottom_controls. getLayoutId goes the other way, turning a root tag into a layout id.
 * collectDependencies adds the library mapper so that its bindings are found too.
 */
package com.lanmetra.thechurchapp;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import databinding.ConnectionBarBinding;
import databinding.MediaAlbumViewBinding;
import databinding.MediaBackgroundViewBinding;
import databinding.MediaBottomControlsBinding;
import databinding.MediaBottomControlsLandBinding;
import databinding.MediaBottomControlsSw720Binding;
import databinding.MediaInfoViewBinding;
import databinding.MediaInfoViewLandBinding;
import databinding.MediaLayoutBinding;
import databinding.MediaVideoFrameBinding;
import databinding.SettingsIconHeaderBinding;
import databinding.SplashBinding;

import com.lanmetra.thechurchapp.s_BCR84X.R;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Capacity nine matches the nine layouts put below; an id missing here reads back as 0, which
   * getDataBinder treats as not handled by this mapper.
   */
  private static final SparseIntArray layoutIds = new SparseIntArray(9);

  static {
    layoutIds.put(R.layout.connection_bar, 1);
    layoutIds.put(R.layout.media_album_view, 2);
    layoutIds.put(R.layout.media_background_view, 3);
    layoutIds.put(R.layout.media_bottom_controls, 4);
    layoutIds.put(R.layout.media_info_view, 5);
    layoutIds.put(R.layout.media_layout, 6);
    layoutIds.put(R.layout.media_video_frame, 7);
    layoutIds.put(R.layout.settings_icon_header, 8);
    layoutIds.put(R.layout.splash, 9);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // The data binding library's base adapters mapper is listed as a dependency, so lookups this
    // mapper cannot answer can be answered there.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /** The layout of a binding root tag, or 0 when the tag is none of these layouts'. */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Several tags can name one layout: the three media_bottom_controls folders all resolve to
    // R.layout.media_bottom_controls, and the two media_info_view folders resolve to
    // R.layout.media_info_view.
    switch (tag) {
      case "layout/connection_bar_0": return R.layout.connection_bar;
      case "layout/media_album_view_0": return R.layout.media_album_view;
      case "layout/media_background_view_0": return R.layout.media_background_view;
      case "layout/media_bottom_controls_0":
      case "layout-land/media_bottom_controls_0":
      case "layout-sw720dp/media_bottom_controls_0": return R.layout.media_bottom_controls;
      case "layout/media_info_view_0":
      case "layout-land/media_info_view_0": return R.layout.media_info_view;
      case "layout/media_layout_0": return R.layout.media_layout;
      case "layout/media_video_frame_0": return R.layout.media_video_frame;
      case "layout/settings_icon_header_0": return R.layout.settings_icon_header;
      case "layout/splash_0": return R.layout.splash;
      default: return 0;
    }
  }

  /** Names of the binding variable ids the bindings use; null for any other id. */
  @Override
  public String convertBrIdToString(int id) {
    // Unlisted ids, including gaps such as 1 or 3, return null.
    switch (id) {
      case 0: return "_all";
      case 2: return "connectionBarData";
      case 6: return "item";
      case 9: return "playback";
      case 10: return "theme";
      case 17: return "systemInsets";
      default: return null;
    }
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // For example, R.layout.splash gives 9 and reaches the splash case; a layout not put in
    // layoutIds gives 0, and the method returns null without touching the view.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A binding root is identified only by its tag, so an untagged view of a known layout throws
      // instead of returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          if ("layout/connection_bar_0".equals(tag)) {
            return new ConnectionBarBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for connection_bar is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/media_album_view_0".equals(tag)) {
            // This binding's constructor takes a view array, so the single view is wrapped in a
            // one-element array.
            return new MediaAlbumViewBinding(bindingComponent, new View[]{view});
          }
          throw new IllegalArgumentException("The tag for media_album_view is invalid. Received: " + tag);
        }
        case  3: {
          if ("layout/media_background_view_0".equals(tag)) {
            return new MediaBackgroundViewBinding(bindingComponent, new View[]{view});
          }
          throw new IllegalArgumentException("The tag for media_background_view is invalid. Received: " + tag);
        }
        // One layout id covers three resource folders; the tag in the inflated root, e.g.
        // "layout-land/media_bottom_controls_0", picks MediaBottomControlsLandBinding over the
        // default or sw720dp class.
        case  4: {
          if ("layout-sw720dp/media_bottom_controls_0".equals(tag)) {
            return new MediaBottomControlsSw720Binding(bindingComponent, view);
          }
          if ("layout/media_bottom_controls_0".equals(tag)) {
            return new MediaBottomControlsBinding(bindingComponent, view);
          }
          if ("layout-land/media_bottom_controls_0".equals(tag)) {
            return new MediaBottomControlsLandBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for media_bottom_controls is invalid. Received: " + tag);
        }
        case  5: {
          if ("layout/media_info_view_0".equals(tag)) {
            return new MediaInfoViewBinding(bindingComponent, view);
          }
          if ("layout-land/media_info_view_0".equals(tag)) {
            return new MediaInfoViewLandBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for media_info_view is invalid. Received: " + tag);
        }
        case  6: {
          if ("layout/media_layout_0".equals(tag)) {
            return new MediaLayoutBinding(bindingComponent, new View[]{view});
          }
          throw new IllegalArgumentException("The tag for media_layout is invalid. Received: " + tag);
        }
        case  7: {
          if ("layout/media_video_frame_0".equals(tag)) {
            return new MediaVideoFrameBinding(bindingComponent, new View[]{view});
          }
          throw new IllegalArgumentException("The tag for media_video_frame is invalid. Received: " + tag);
        }
        case  8: {
          if ("layout/settings_icon_header_0".equals(tag)) {
            return new SettingsIconHeaderBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for settings_icon_header is invalid. Received: " + tag);
        }
        case  9: {
          if ("layout/splash_0".equals(tag)) {
            return new SplashBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for splash is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // A null or empty array yields null before any tag is read, since views[0] is the only tag
    // consulted.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Only the four layouts whose bindings take view arrays are handled; any other known layout
      // reaching this overload falls through and returns null.
      switch(localizedLayoutId) {
        case  2: {
          if ("layout/media_album_view_0".equals(tag)) {
            return new MediaAlbumViewBinding(bindingComponent, views);
          }
          throw new IllegalArgumentException("The tag for media_album_view is invalid. Received: " + tag);
        }
        case  3: {
          if ("layout/media_background_view_0".equals(tag)) {
            return new MediaBackgroundViewBinding(bindingComponent, views);
          }
          throw new IllegalArgumentException("The tag for media_background_view is invalid. Received: " + tag);
        }
        case  6: {
          if ("layout/media_layout_0".equals(tag)) {
            return new MediaLayoutBinding(bindingComponent, views);
          }
          throw new IllegalArgumentException("The tag for media_layout is invalid. Received: " + tag);
        }
        case  7: {
          if ("layout/media_video_frame_0".equals(tag)) {
            return new MediaVideoFrameBinding(bindingComponent, views);
          }
          throw new IllegalArgumentException("The tag for media_video_frame is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }
}
