/*
 * Draws the media detail screen for a MediaDetailHandler: poster artwork, a video play overlay, a
 * share menu, texts, a divider and two button grids. It starts audio or video playback through the
 * shared PlaybackController. initializeContent runs the setup steps in a fixed order once the view
 * exists, and setupPosterContainer sizes the poster before setupPosterImage reads that size for
 * the image request. The fragment registers as a PlaylistLibrary listener in onCreateView and
 * unregisters in onDestroyView, so download-state changes between those calls refresh the download
 * icon.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.ActionMenuView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.gridlayout.widget.GridLayout;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistUtil;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.Analytics;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.LayoutUtils;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.TCAShareActionProvider;

import com.bumptech.glide.Glide;
import com.lanmetra.util.ImageLoader;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MediaDetailFragment extends HandlerFragment implements PlaylistLibrary.Listener {
  private static final String TAG = "MediaDetailFragment";

  private static final int ID_ARTWORK           = R.id.detail_artwork;
  private static final int ID_PREBUTTONS        = R.id.detail_pre_buttons;
  private static final int ID_POSTBUTTONS       = R.id.detail_post_buttons;
  private static final int ID_TITLE             = R.id.detail_title;
  private static final int ID_SUBTITLE          = R.id.detail_subtitle;
  private static final int ID_DESCRIPTION       = R.id.detail_description;
  private static final int ID_POSTER_CONTAINER  = R.id.detail_poster_container;
  private static final int ID_ALT1              = R.id.detail_alt1;
  private static final int ID_ALT2              = R.id.detail_alt2;
  private static final int ID_ALT3              = R.id.detail_alt3;

  /**
   * The plain layout is used for each navigation button; one of the two listen layouts is chosen
   * by whether the item can be downloaded.
   */
  private static final int LAYOUT_BUTTON = R.layout.button;
  private static final int LAYOUT_LISTEN_BUTTON_NO_DOWNLOAD = R.layout.button_listen_no_download;
  private static final int LAYOUT_LISTEN_BUTTON_WITH_DOWNLOAD = R.layout.button_listen_with_download;

  /**
   * The handler this fragment renders; it must be set before initializeContent runs, since the
   * setup methods read it directly.
   */
  private MediaDetailHandler mediaDetail = null;
  private PlaylistItem item = null;



  /**
   * Leaves mediaDetail null; only the constructor that takes a handler makes the fragment ready to
   * draw.
   */
  public MediaDetailFragment() {
    super();

    mediaDetail = null;
  }

  @SuppressLint("ValidFragment")
  public MediaDetailFragment(MediaDetailHandler handler) {
    super(handler);
    mediaDetail = handler;
  }




  /**
   * Sets width, height, top margin and a column-alternating gravity on a view once it is in the
   * grid.
   */
  private void addViewToGrid(final View view, GridLayout grid, int width, int height,
                             int topMargin) {
    // The view is added before its params are edited, so the child count used for gravity already
    // includes it.
    grid.addView(view);

    // set up params
    GridLayout.LayoutParams glp = (GridLayout.LayoutParams ) view.getLayoutParams();
    // Odd counts (first, third, ...) get gravity LEFT and even counts get RIGHT, alternating the two
    // columns of the grid.
    int gravity = (grid.getChildCount() % 2 == 1) ? Gravity.LEFT : Gravity.RIGHT;
    glp.setGravity(gravity);
    // A width of -1 from getButtonWidthForGridLayout equals MATCH_PARENT in Android layout params.
    glp.width = width;
    glp.height = height;
    glp.topMargin = topMargin;

    view.setLayoutParams(glp);
  }

  /**
   * Reads the download state from the library's entry for the detail item. Online or unknown items
   * start a download and log an analytics event only when downloadItem returns true; pending,
   * in-progress or completed items open the mediaDownloads screen instead; any other state does
   * nothing.
   */
  private void downloadAudio() {
    PlaylistItem item = PlaylistLibrary.getItem(mediaDetail.getPlaylistItem());

    boolean success = false;

    switch (item.downloadState) {
      case ONLINE_FILE:
      case UNKNOWN:
        success = PlaylistLibrary.downloadItem(item);

        if (success)
          Analytics.INSTANCE.logAnalyticsEvent("download_started_from_media_detail", null);

        break;
      case DOWNLOAD_PENDING:
      case DOWNLOAD_IN_PROGRESS:
      case DOWNLOAD_COMPLETE:
        NavigationHandler.navigate("mediaDownloads", (String) null, getContext());
        break;
      default:
        break;
    }
  }

  /**
   * Returns null when there is no audio, which setupButtonGrid treats as no extra view. Both
   * listen layouts wire their main action to playAudio and tint the listen icon and label with the
   * primary accent; only the download layout has an action cap, which calls downloadAudio.
   */
  @SuppressWarnings("deprecation")
  private ViewGroup getAudioButtonView(boolean hasAudio, boolean hasDownloads) {
    ViewGroup vg = null;

    if (hasAudio) {
      ColorPalette palette = ApplicationInstance.getThemePalette();

      if (hasDownloads) {
        vg = (ViewGroup ) ViewUtils.inflate(LAYOUT_LISTEN_BUTTON_WITH_DOWNLOAD, null, getActivity());

        View downloadActionCap = vg.findViewById(R.id.detail_play_audio_button_action_cap);

        ViewUtils.tintBackground(downloadActionCap, palette.block);

        downloadActionCap.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            downloadAudio();
          }
        });
      } else
        vg = (ViewGroup ) ViewUtils.inflate(LAYOUT_LISTEN_BUTTON_NO_DOWNLOAD, null, getActivity());

      // listen action
      View listenAction = vg.findViewById(R.id.detail_play_audio_button_action_main);
      listenAction.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          playAudio();
        }
      });

      ViewUtils.tintBackground(listenAction, palette.block);

      // set coloring for listen callouts
      View imgListen = vg.findViewById(R.id.button_listen_imageview);
      ViewUtils.tintBackground(imgListen, palette.primaryAccent);
      ViewUtils.setTextColor(vg, R.id.button_listen_textview, palette.primaryAccent);
    }

    return vg;
  }

  /**
   * For a two-column grid each button gets half of the grid width minus one scaled column gap;
   * with a 1080 px display, a ratio of 0.9 and a scaled gap of 20 px that is (972 - 20) / 2 = 476
   * px. A null grid or any other column count returns -1.
   */
  private int getButtonWidthForGridLayout(GridLayout grid) {
    int buttonWidth = -1;

    // only two-column grids get a computed button width
    if (grid != null && grid.getColumnCount() == 2) {
      final int displayWidth = DeviceUtils.getDisplayMetrics().widthPixels;
      final int buttonColumnSpacing = getActivity().getResources().getDimensionPixelSize(R.dimen.button_column_spacing);

      float gridWidth = AppUtil.getFloatResource(R.dimen.detail_button_grid_width_ratio) * displayWidth;
      buttonWidth = (int ) ((gridWidth - ViewUtils.scaleDimension(buttonColumnSpacing)) / 2.0f);

      Log.d(TAG, "2 column grid --> gridWidth(px)=" + gridWidth + " buttonWidth (px)=" + buttonWidth);
    }

    return buttonWidth;
  }

  /**
   * Wraps the shared player singleton; hasPlayer checks it for null before any playback call.
   */
  private PlaybackController getPlayer() {
    return PlaybackController.getInstance();
  }

  private boolean hasPlayer() {
    return (getPlayer() != null);
  }

  /**
   * Keeps the player's current playlist, or the saved one when the current list has no items, if
   * comparePlaylist returns true for it and the detail's playlist; otherwise it switches to the
   * detail's playlist. Playback starts at index 0 with false as the last argument, where the video
   * overlay passes true. Without a player, a toast reports the error instead.
   */
  private void playAudio() {
    if (hasPlayer()) {
      // get the playlist that the player is currently using
      List<PlaylistItem> currentPlaylist = getPlayer().getPlaylist();

      // try to load the saved playlist if the playlist isn't set
      if (!StringUtils.hasItems(currentPlaylist))
        currentPlaylist = getPlayer().loadSavedPlaylist();

      // get the playlist for the detail item
      List<PlaylistItem> targetPlaylist = mediaDetail.getPlaylist();

      // compare the playlists - if the playlist contains different items, then use the media detail's playlist
      boolean comparePlaylists = PlaylistUtil.comparePlaylist(targetPlaylist, currentPlaylist);
      List<PlaylistItem> playlistToUse = (comparePlaylists) ? currentPlaylist : targetPlaylist;

      getPlayer().autoPlay = true;
      getPlayer().setPlaylistAndPlay(playlistToUse, 0, false);
      getPlayer().openPlaylistHandler(getActivity());
    } else {
      AppUtil.showToast(getActivity(), getString(R.string.error_player_not_ready));
    }
  }

  /**
   * Complete, pending and in-progress downloads get their own icons; any other state gets the
   * plain download icon. The icon view may be absent, in which case nothing changes.
   */
  private void setDownloadIcon(PlaylistItem item) {
    int iconResId;

    switch (item.downloadState) {
      case DOWNLOAD_COMPLETE:
        iconResId = R.drawable.icon_button_downloaded_mediadetail;
        break;
      case DOWNLOAD_PENDING:
      case DOWNLOAD_IN_PROGRESS:
        iconResId = R.drawable.icon_button_downloading_mediadetail;
        break;
      default:
        iconResId = R.drawable.icon_button_download;
        break;
    }

    // retrieve the icon
    ImageView imgDownloadIcon = (ImageView ) findViewById(R.id.detail_play_audio_icon_download);

    if (imgDownloadIcon != null) {
      imgDownloadIcon.setBackgroundResource(iconResId);
      ViewUtils.tintBackground(imgDownloadIcon, ApplicationInstance.getThemePalette().primaryAccent);
    }
  }

  /**
   * Rebuilds the grid from scratch on each call, so running setup again does not duplicate
   * buttons. The extra view, when given, goes in first and so takes the left column. Each
   * navigation item then gets a themed button that navigates to its handler or shows an error.
   */
  private void setupButtonGrid(final GridLayout grid, List<NavigationItem> navItems, int height,
                               int topMargin, ViewGroup extraView) {
    if (grid != null) {
      grid.removeAllViews();

      int buttonWidth = getButtonWidthForGridLayout(grid);

      if (extraView != null)
        addViewToGrid(extraView, grid, buttonWidth, height, topMargin);

      // adds the buttons to the grid
      if (navItems != null) {
        // Items whose hideItem returns true take no grid cell, so each later button moves over one
        // column.
        for (final NavigationItem item : navItems) {
          // do not add this button unless necessary
          if (item.hideItem())
            continue;

          final Button button = (Button ) ViewUtils.inflate(LAYOUT_BUTTON, null, getActivity());

          ColorPalette palette = ApplicationInstance.getThemePalette();
          ViewUtils.tintBackground(button, palette.block);
          ViewUtils.tintText(button, palette.primaryAccent);

          button.setText(item.getName());
          button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              NavigationHandler.navigateOrShowError(item.getNavigationHandler(), getActivity());
            }
          });

          addViewToGrid(button, grid, buttonWidth, height, topMargin);
        }
      }
    }
  }

  /**
   * Sub-handler index 0 feeds the pre-buttons grid, led by the listen button when there is audio,
   * and index 1 feeds the post-buttons grid. getPlaylistItem must not return null here, since
   * isDownloadable is called on it.
   */
  private void setupButtons() {
    final boolean hasAudio = mediaDetail.hasAudio();
    final boolean hasDownloads = mediaDetail.getPlaylistItem().isDownloadable();
    ViewGroup audioButtonView = getAudioButtonView(hasAudio, hasDownloads);

    GridLayout preButtonsGrid = (GridLayout) getView().findViewById(ID_PREBUTTONS);
    GridLayout postButtonsGrid = (GridLayout) getView().findViewById(ID_POSTBUTTONS);

    // get dimensions
    final int buttonHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.button_height);
    final int buttonVerticalSpacing = getActivity().getResources().getDimensionPixelSize(R.dimen.button_top_margin);

    // set up the button grids
    setupButtonGrid(preButtonsGrid, mediaDetail.getButtons(0), buttonHeight, buttonVerticalSpacing, audioButtonView);
    setupButtonGrid(postButtonsGrid, mediaDetail.getButtons(1), buttonHeight, buttonVerticalSpacing, null);

    // set up the download icon
    setupDownloadIcon();
  }

  /**
   * Colors the divider whenever it exists, but shows it in place of the button container only when
   * the detail has sharing data and a description but no audio and no first-group buttons. On a
   * tablet in portrait the second group must also be empty; phones and landscape tablets need only
   * the first conditions. Otherwise the layout's own visibility is left as it is.
   */
  private void setupDivider() {
    View dividerView = findViewById(R.id.detail_divider);

    if (dividerView != null) {
      ColorPalette palette = ApplicationInstance.getThemePalette();
      dividerView.setBackgroundColor(ColorUtil.parseColorOrDefault(palette.block));
    }

    ViewGroup buttonContainer = (ViewGroup ) findViewById(R.id.button_container);

    // see if we need to set up the divider
    boolean setupDivider;

    // Both views are null-checked here, so the block at the end can use them without further
    // checks.
    if (dividerView != null && buttonContainer != null && mediaDetail.hasActionSheetData() && mediaDetail.description != null
        && !mediaDetail.hasAudio() && !mediaDetail.hasButtons(0)) {
      if (DeviceUtils.isTablet()) {
        Configuration config = getActivity().getResources().getConfiguration();

        if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
          setupDivider = !mediaDetail.hasButtons(1);
        else
          setupDivider = true;
      } else
        setupDivider = true;
    } else
      setupDivider = false;

    if (setupDivider) {
      buttonContainer.setVisibility(View.GONE);
      dividerView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The library lookup is skipped when no download icon view is attached.
   */
  private void setupDownloadIcon() {
    if (findViewById(R.id.detail_play_audio_icon_download) != null) {
      PlaylistItem item = PlaylistLibrary.getItem(mediaDetail.getPlaylistItem());
      setDownloadIcon(item);
    }
  }

  /**
   * Sizes the poster to a ratio of the display width with a 16:9 shape: height is width times
   * 0.5625, so a 1000 px wide poster is 562 px tall after the int cast. The action bar spacer
   * margins are zeroed only for activities that are not FullscreenFragmentActivity. The poster
   * image is loaded at the end, so its request sees the new size.
   */
  private void setupPosterContainer() {
    ViewGroup posterContainer = (ViewGroup ) findViewById(ID_POSTER_CONTAINER);

    if (posterContainer != null) {
      // change the width and height
      ViewGroup.LayoutParams lp = posterContainer.getLayoutParams();
      lp.width = (int ) (DeviceUtils.getDisplayMetrics().widthPixels * AppUtil.getFloatResource(R.dimen.detail_poster_width_ratio));
      lp.height = (int ) (lp.width * 0.5625f);

      posterContainer.setLayoutParams(lp);

      ColorPalette palette = ApplicationInstance.getThemePalette();
      posterContainer.setBackgroundColor(ColorUtil.parseColorOrDefault(palette.block));

      // set margins if this activity does not have a fullscreen theme
      ViewGroup actionBarSpacer = (ViewGroup ) findViewById(R.id.action_bar_spacer);

      if (actionBarSpacer != null && !(getActivity() instanceof FullscreenFragmentActivity)) {
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams ) actionBarSpacer
            .getLayoutParams();
        llp.setMargins(0, 0, 0, 0);
        actionBarSpacer.setLayoutParams(llp);
      }
    }

    // set up the artwork too
    setupPosterImage();
  }

  /**
   * Uses the container's size just set by setupPosterContainer, or a square of the screen width
   * when there is no container. That one size drives the progress view, the image URL and Glide's
   * override. If no URL comes back, the artwork view is left untouched.
   */
  private void setupPosterImage() {
    final int imageWidth;
    final int imageHeight;
    final ViewGroup posterContainer = (ViewGroup ) findViewById(ID_POSTER_CONTAINER);

    if (posterContainer != null) {
      ViewGroup.LayoutParams lp = posterContainer.getLayoutParams();

      imageWidth = lp.width;
      imageHeight = lp.height;
    } else {
      final int screenWidth = DeviceUtils.getScreenWidth();

      imageWidth = screenWidth;
      imageHeight = screenWidth;
    }

    // set up the progress image view
    LayoutUtils.setupProgressView(Glide.with(this), contentRootView, imageWidth, imageHeight);

    // set up the artwork
    ImageView artworkImageView = (ImageView ) findViewById(ID_ARTWORK);

    if (artworkImageView != null) {
      URL imageUrl = mediaDetail.getImageUrl(false, imageWidth);

      if (imageUrl != null) {
        String imageUrlString = imageUrl.toString();
        ImageLoader
            .load(imageUrlString, Glide.with(this))
            .override(imageWidth, imageHeight)
            .into(artworkImageView);
      }
    }
  }

  /**
   * Sets up the share menu with the handler's sharing data. The menu is hidden when there is no
   * sharing content, including when the handler is null.
   */
  private void setupSharingView() {
    ActionMenuView shareActionMenuView = (ActionMenuView ) findViewById(R.id.detail_share_action_menu_view);
    final SharingData sharingData = (mediaDetail != null) ? mediaDetail.sharingData : null;

    if (shareActionMenuView != null) {
      shareActionMenuView.setPopupTheme(com.lanmetra.thechurchapp.s_BCR84X.R.style.ThemeOverlay_AppCompat_Light);
      TCAShareActionProvider.setup(getActivity(), shareActionMenuView.getMenu(), sharingData, null);

      // get the share item, change color and then set it
      MenuItem shareItem = shareActionMenuView.getMenu().findItem(
          R.id.menuitem_share);

      if (shareItem != null) {
        Drawable shareDrawable = shareItem.getIcon();
        // The icon is wrapped and mutated before tinting, so the tint applies to this instance and
        // not to other users of the same drawable resource.
        shareDrawable = DrawableCompat.wrap(shareDrawable);
        shareDrawable = shareDrawable.mutate();
        DrawableCompat.setTint(shareDrawable, ColorUtil.parseColorOrDefault(ApplicationInstance.getThemePalette().secondaryAccent));
        shareItem.setIcon(shareDrawable);
      }
    }

    // set whether is is visible or not
    boolean isShareable = sharingData != null && sharingData.hasContent();
    ViewUtils.setVisible(shareActionMenuView, isShareable);
  }

  /**
   * The title uses the primary accent and every other text the secondary one; the three alt lines
   * come from getExtraSubtitle at indexes 0 to 2, and the description goes through the HTML
   * setter.
   */
  private void setupTextViews() {
    ColorPalette palette = ApplicationInstance.getThemePalette();

    ViewUtils.setText(getView(), ID_TITLE, mediaDetail.title, true);
    ViewUtils.setTextColor(getView(), ID_TITLE, palette.primaryAccent);

    ViewUtils.setText(getView(), ID_SUBTITLE, mediaDetail.subtitle, true);
    ViewUtils.setTextColor(getView(), ID_SUBTITLE, palette.secondaryAccent);

    ViewUtils.setText(getView(), ID_ALT1, mediaDetail.getExtraSubtitle(0), true);
    ViewUtils.setTextColor(getView(), ID_ALT1, palette.secondaryAccent);

    ViewUtils.setText(getView(), ID_ALT2, mediaDetail.getExtraSubtitle(1), true);
    ViewUtils.setTextColor(getView(), ID_ALT2, palette.secondaryAccent);

    ViewUtils.setText(getView(), ID_ALT3, mediaDetail.getExtraSubtitle(2), true);
    ViewUtils.setTextColor(getView(), ID_ALT3, palette.secondaryAccent);

    ViewUtils.setHtmlText(getView(), ID_DESCRIPTION, mediaDetail.description, false);
    ViewUtils.setTextColor(getView(), ID_DESCRIPTION, palette.secondaryAccent);
  }

  /**
   * Shows the overlay play button only when there is video, and clears its click listener
   * otherwise. A click chooses the playlist the same way playAudio does but passes true as the
   * last argument to setPlaylistAndPlay; unlike playAudio, it does nothing when the player is
   * missing.
   */
  private void setupVideoLayout() {
    final boolean hasVideo = mediaDetail.hasVideo();

    // set up the intermediary play button
    showIntermediaryPlayButton(hasVideo);

    // set up the player when the play button is clicked
    ImageButton videoPlayButton = (ImageButton ) findViewById(R.id.video_play_button_overlay);

    if (videoPlayButton != null) {
      videoPlayButton.setOnClickListener(!hasVideo ? null : new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (hasPlayer()) {
            // get the playlist that the player is currently using
            List<PlaylistItem> currentPlaylist = getPlayer().getPlaylist();

            // try to load the saved playlist if the playlist isn't set
            if (!StringUtils.hasItems(currentPlaylist))
              currentPlaylist = getPlayer().loadSavedPlaylist();

            // get the playlist for the detail item
            List<PlaylistItem> targetPlaylist = mediaDetail.getPlaylist();

            // compare the playlists - if the playlist contains different items, then use the media detail's playlist
            boolean comparePlaylists = PlaylistUtil.comparePlaylist(targetPlaylist, currentPlaylist);
            List<PlaylistItem> playlistToUse = (comparePlaylists) ? currentPlaylist : targetPlaylist;

            getPlayer().autoPlay = true;
            getPlayer().setPlaylistAndPlay(playlistToUse, 0, true);
            getPlayer().openPlaylistHandler(getActivity());
          }
        }
      });
    }
  }




  @Override
  public int getLayoutResourceId() {
    return R.layout.detail;
  }

  /**
   * Phones are held to the supported orientations, while tablets keep rotating freely.
   * initializePlaylist runs before the setup steps, so they see the handler's playlist state.
   */
  @Override
  public void initializeContent() {
    // maintain screen orientation if it is not a tablet
    if (!DeviceUtils.isTablet()) {
      Activity a = getActivity();
      a.setRequestedOrientation(getSupportedOrientations());
    }

    mediaDetail.initializePlaylist();

    setupPosterContainer();
    setupVideoLayout();
    setupSharingView();
    setupTextViews();
    setupDivider();
    setupButtons();

    String headerTitle = mediaDetail.getHeaderTitle();
    setTitle(headerTitle);

    // set hasMedia flag
    final boolean hasMedia = (mediaDetail.hasAudio() || mediaDetail.hasVideo());

    // hasMedia is updated before refreshOptionsMenu, so the rebuilt menu sees the current value.
    if (mediaDetail.hasMedia != hasMedia)
      mediaDetail.hasMedia = hasMedia;

    // refresh the options menu
    refreshOptionsMenu();

    // The content is shown only after every setup step has run.
    showContent();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = super.onCreateView(inflater, container, savedInstanceState);

    ColorPalette palette = ApplicationInstance.getThemePalette();
    setBackgroundColor(ColorUtil.parseColorOrDefault(palette.primary));

    // Paired with the removal in onDestroyView, so library callbacks arrive only while the view
    // exists.
    PlaylistLibrary.addListener(this);

    return rootView;
  }

  @Override
  public void onDestroyView() {
    PlaylistLibrary.removeListener(this);

    super.onDestroyView();
  }

  /**
   * Only updates for the item shown on this screen change the icon; the updated item is used
   * directly, with no library lookup.
   */
  @Override
  public void onItemUpdated(PlaylistItem updatedItem) {
    if (updatedItem.matches(mediaDetail.getPlaylistItem()))
      setDownloadIcon(updatedItem);
  }

  /**
   * A library-wide change names no single item, so the shown item's entry is fetched again; a
   * missing handler or item skips the update.
   */
  @Override
  public void onLibraryChanged() {
    // download state may have changed
    if (mediaDetail != null && mediaDetail.getPlaylistItem() != null) {
      PlaylistItem item = PlaylistLibrary.getItem(mediaDetail.getPlaylistItem());
      setDownloadIcon(item);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Refreshes the icon from the library's current state on each resume.
    setupDownloadIcon();
  }

  @Override
  public void onTabActive(boolean fromTabBar) {
    super.onTabActive(fromTabBar);

    // Only activation from the tab bar refreshes the icon.
    if (fromTabBar)
      setupDownloadIcon();
  }

  public void showIntermediaryPlayButton(boolean show) {
    View videoPlayButton = findViewById(R.id.video_play_button_overlay);
    ViewUtils.setVisibility(videoPlayButton, show, View.INVISIBLE, false);
  }

  /**
   * Ignores the options passed in and always uses the display options of the theming instance.
   */
  @Override
  protected void updateLoadingView(DisplayOptions displayOptions) {
    super.updateLoadingView(ApplicationInstance.getInstanceForTheming().displayOptions);
  }
}
