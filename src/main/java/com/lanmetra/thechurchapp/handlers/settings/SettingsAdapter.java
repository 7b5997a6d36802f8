/*
 * Binds settings rows to list item views. It picks a layout per row style and wires each row's
 * controls back to its setting. The view type returned for a row is itself a layout resource id,
 * which createItemView inflates directly, and an optional icon header takes position 0.
 * bindItemView shades the row, then fills its text or input fields, its thumbnail and, for boolean
 * settings, a fresh switch. The handler's itemsEnabled flag is shared state: the master switch
 * sets it and rebinds every row, and the other rows read it to dim and lock themselves.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.BaseArrayAdapter;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.PushUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.widgets.EditTextIme;
import com.lanmetra.widgets.HeaderIconView;

import java.util.List;

public class SettingsAdapter<T> extends BaseArrayAdapter<T> {
	private Context context = null;
	private SettingsHandler settingsHandler = null;

	/**
	 * The handler's row list is the adapter's data. No header is passed when running inside
	 * SettingsActivity, so headerViewEnabled is then false and rows start at position 0.
	 */
	public SettingsAdapter(Context context, View.OnClickListener onClickListener, int itemViewLayoutId, SettingsHandler settingsHandler) {
		super(context, onClickListener, itemViewLayoutId, (List<? extends T>) settingsHandler.tableRows,(context instanceof SettingsActivity) ? null : settingsHandler.header);
		this.context = context;
		this.settingsHandler = settingsHandler;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0 && headerViewEnabled()) {
			return VIEW_TYPE_HEADER;
		} else {
			// Positions after the header are shifted back by itemIndexOffset so that the row
			// lookup skips the header slot.
			return getRowLayout(settingsHandler.tableRows.get(position - this.itemIndexOffset()));
		}
	}

	@Override
	protected boolean headerViewEnabled() {
		// Only an ICON style header gets its own view; any other style or a null header means
		// there is no header row.
		return getHeader() != null && getHeader().getStyle() == Header.HeaderStyle.ICON;
	}

	@Override
	public View createItemView(ViewGroup parent, int itemViewType) {
		// itemViewType is the layout id returned by getRowLayout, so no mapping from type to
		// layout is needed.
		View view = LayoutInflater.from(getContext()).inflate(itemViewType, parent, false);
		return view;
	}

	@Override
	protected View createHeaderView(ViewGroup parent, Header.HeaderStyle headerStyle) {
		return new HeaderIconView.Builder(getContext()).setBackgroundViewId(R.id.header_content).
				setHeader(getHeader()).
				setLayoutId(R.layout.settings_icon_header).build();
	}

	private int getRowLayout(SettingsRow row) {
		// A null row falls back to NONE, and so to the plain settings_row layout, as does any
		// style not listed below.
		SettingsRow.RowStyle style = row != null ? row.style : SettingsRow.RowStyle.NONE;

		switch(style) {
			case SWITCH:
				return R.layout.settings_toggle_row;
			case HEADER:
				return R.layout.settings_row_header;
			case TEXT_INPUT: 
				return R.layout.settings_text_input;
		}
		
		return R.layout.settings_row;
	}

	protected void bindItemView(int position, View view, T item) {
		super.bindItemView(position, view, item);

		SettingsRow row = settingsHandler.tableRows.get(position);
		
		// set row background
		Setting setting = row.setting;

		// Master rows are always fully opaque with their own background. Other setting rows are
		// transparent and drop to 25% opacity while itemsEnabled is false. Rows without a setting
		// keep whatever background the view already had.
		if (setting != null) {
			if (setting.featureType == Setting.FeatureType.MASTER) {
				view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.settings_row_master_background));
				ViewUtils.setViewAlpha(view, 1);
			} else {
				view.setBackgroundColor(0);
				ViewUtils.setViewAlpha(view, settingsHandler.itemsEnabled ? 1 : 0.25f);
			}		
		}

		// set text
		bindRowText(row, view);
		
		// set thumbnail
		bindThumbnail(row, view);		

		// set switch
		bindToggleSwitch(row, view);
	}

	/**
	 * Only rows holding a BooleanSetting get a switch. A new SwitchCompat is built on every bind
	 * and replaces whatever the container held, so a recycled view never keeps a switch or
	 * listener from its previous row.
	 */
	private void bindToggleSwitch(SettingsRow row, View view) {
		// set switch
		if (row != null && row.setting instanceof BooleanSetting) {
			final ViewGroup switchContainer = (ViewGroup)view.findViewById(R.id.setting_control_container);
			ContextThemeWrapper themeWrapper = new ContextThemeWrapper(getContext(), com.lanmetra.thechurchapp.s_BCR84X.R.style.Theme_AppCompat_Light_DarkActionBar);
			final SwitchCompat switchView = new SwitchCompat(themeWrapper);
			if (switchContainer != null) {
				switchContainer.removeAllViews();
				switchContainer.addView(switchView);
			}
			switchView.setFocusable(false);
			// The fixed id lets setToggleChecked find this switch later.
			switchView.setId(R.id.toggle_switch);

			final BooleanSetting booleanSetting = (BooleanSetting)row.setting;
			if (booleanSetting.featureType == Setting.FeatureType.MASTER) {
				switchView.setEnabled(true);
				switchView.setClickable(true);
				// The master switch shows on only when push notifications are enabled and the
				// stored value is true; a saved true with push disabled shows off.
				switchView.setChecked(settingsHandler.isPushNotificationsEnabled && booleanSetting.getBooleanValue());
			} else {
				switchView.setEnabled(settingsHandler.itemsEnabled);
				switchView.setClickable(settingsHandler.itemsEnabled);
				switchView.setFocusable(!settingsHandler.itemsEnabled);
				switchView.setChecked(booleanSetting.getBooleanValue());
			}

			// The listener is attached only after setChecked above, so binding never fires it.
			// Locked non-master switches get no listener at all.
			if (booleanSetting.featureType != Setting.FeatureType.MASTER && !settingsHandler.itemsEnabled) {
				switchView.setOnCheckedChangeListener(null);
			} else {
				switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						booleanSetting.setBooleanValue(isChecked);
						if (booleanSetting.featureType == Setting.FeatureType.MASTER) {
							// Only the master setting is saved here; other boolean values are just
							// set in memory.
							booleanSetting.saveValue();

							if (isChecked && booleanSetting.appKey != null) {
								// register for push if needed
								AppHandler app = settingsHandler.getAssociatedAppHandler();
								if (app != null && app.supportsPushNotifications()) {
									// If the app is not yet registered for push, it registers. If
									// it is already registered but system notifications are off,
									// the user is sent to the notification settings instead.
									if (!PushUtil.isPushRegistered(app)) {
										PushUtil.registerForPush(app);
									} else if (!PushUtil.areSystemNotificationsEnabled()) {
										PushUtil.openNotificationSettings();
									}
								}
							}

							// Rebinding every row carries the new itemsEnabled value to all
							// backgrounds, switches and the master row's on/off label.
							settingsHandler.itemsEnabled = isChecked;
							notifyDataSetChanged();
						}
					}
				});
			}
		}
	}

	private void bindRowText(SettingsRow row, View view) {
		if (row.setting != null) {
			if (row.setting.featureType == Setting.FeatureType.MASTER) {
				// The master row's name becomes the on or off string for itemsEnabled, so it
				// follows each rebind.
				row.setName(context.getResources().getString(settingsHandler.itemsEnabled ? R.string.on : R.string.off));
			}
		}

		switch (row.style) {
			case TEXT_INPUT: {
				final int[] viewIds = new int[] {
					R.id.row_name,
					R.id.row_alt
				};

				// At most two settings are bound, one per field. With one setting, only row_name
				// is wired and row_alt keeps no watcher. Each entry is cast to StringSetting.
				int minIdx = Math.min(viewIds.length, (row.settings != null ? row.settings.size() : 0));
				// A recycled view drops the watchers of its previous row from both fields, bound or not.
				for (int viewId : viewIds) {
					EditTextIme field = (EditTextIme)view.findViewById(viewId);
					Object oldWatcher = field.getTag(viewId);
					if (oldWatcher instanceof TextWatcher) {
						field.removeTextChangedListener((TextWatcher)oldWatcher);
						field.setTag(viewId, null);
					}
				}
				for (int i = 0; i < minIdx; i++) {
					final StringSetting stringSetting = (StringSetting)row.settings.get(i);

					// set the value and listeners
					final EditTextIme editText = (EditTextIme)view.findViewById(viewIds[i]);
					// The text is set before the new watcher is added, so filling the field does
					// not write back into the setting.
					ViewUtils.setViewText(view, viewIds[i], stringSetting.getStringValue(), false);

					editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								InputMethodManager imm = (InputMethodManager)TheChurchApp.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
								editText.clearFocus();
							}

							// Returning false leaves the action to the field's default handling as
							// well.
							return false;
						}
					});

					editText.setOnImeListener(new EditTextIme.ImeListener() {
						@Override
						public void onImeAction(int keyCode, KeyEvent event) {
							// A released back key or a pressed enter key both end editing by
							// clearing focus.
							if ((event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
								|| (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)) {
								editText.clearFocus();
							}
						}
					});

					TextWatcher textWatcher = new TextWatcher() {
						public void afterTextChanged(Editable sequence) { }
						public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

						public void onTextChanged(CharSequence sequence, int start, int before, int count) {
							// Every change writes the full text into the setting; nothing is saved
							// here.
							stringSetting.setStringValue(sequence.toString());
						}
					};
					editText.addTextChangedListener(textWatcher);
					// The watcher is stored as a tag keyed by the field's id, so the next bind of
					// this view can remove it.
					editText.setTag(viewIds[i], textWatcher);
				}
			} break;
			case NONE:
			default: {
				ViewUtils.setViewText(view, R.id.row_name, row.getName(), true);
				// A non-empty sapPropertyKey takes precedence: the text then comes from the
				// current instance's constant for that key instead of the row's alternative.
				ViewUtils.setViewText(view, R.id.row_alt, StringUtils.isNotEmpty(row.sapPropertyKey) ? ApplicationInstance.getCurrentInstance().getConstant(row.sapPropertyKey) : row.getAlternative(), true);
			} break;
		}
	}

	private void bindThumbnail(SettingsRow row, View view) {
		ImageView thumbImage = (ImageView) view.findViewById(R.id.row_thumbnail);
		if (thumbImage != null) {
			// The thumbnail key and the cached bitmap are both chosen for the image view's layout
			// width.
			String thumbKey = row.getOptimalKey(thumbImage.getLayoutParams().width, 0, null);
			if (thumbKey != null) {
				Bitmap thumbImageBitmap = LocalCache.getCachedBitmap(thumbKey,
					thumbImage.getLayoutParams().width);
				thumbImage.setImageBitmap(thumbImageBitmap);
			} else {
				// With no thumbnail key, the row_indicator view is hidden.
				View alternativeImage = view.findViewById(R.id.row_indicator);
				alternativeImage.setVisibility(View.GONE);
			}
		}
	}
	
	// public shortcut to set the toggle away in the UI from the switch in Settings
	public void setToggleChecked(View view, boolean isChecked) {
		SwitchCompat toggle = (SwitchCompat)view.findViewById(R.id.toggle_switch);
		if (toggle != null) {
			// If the state changes, this fires any listener attached in bindToggleSwitch, just as
			// a tap would.
			toggle.setChecked(isChecked);
		}
	}
}
