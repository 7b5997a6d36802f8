/*
 * Binds the connection bar layout to a ConnectionBarData and a ColorPalette. Setters and observed
 * changes record bits in dirtyFlags and request a rebind. executeBindings later takes those bits
 * and updates only the affected views: visibility and text when the data changes, colours when the
 * theme changes, and both after invalidateAll. The click listeners are attached once in the
 * constructor and read the data field at click time.
 */
package databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.ConnectionBarData;
import com.lanmetra.thechurchapp.s_BCR84X.R;

/**
 * Binding for the connection bar. Variable 2 is the ConnectionBarData (observed, so
 * toggleExpandedState() refreshes the bar), variable 10 the "theme" ColorPalette. The bar shows
 * while the data is visible; its action row shows while it is expandable and expanded. Tapping the
 * text toggles the expanded state; the action buttons dispatch downloads, giving, website and the
 * status page.
 */
public class ConnectionBarBinding extends ViewDataBinding {

    /**
     * This layout includes no other layouts.
     */
    private static final ViewDataBinding.IncludedLayouts includes = null;

    /**
     * Maps view ids to slots in the array that mapBindings fills.
     */
    private static final SparseIntArray viewsWithIds = new SparseIntArray();

    static {
        // The value is each view's slot in the bound-views array; the root is slot 0.
        viewsWithIds.put(R.id.connection_bar_text, 1);
        viewsWithIds.put(R.id.connection_bar_actions, 2);
        viewsWithIds.put(R.id.connection_bar_downloads, 3);
        viewsWithIds.put(R.id.connection_bar_giving, 4);
        viewsWithIds.put(R.id.connection_bar_website, 5);
        viewsWithIds.put(R.id.connection_bar_status, 6);
    }

    /** Variable id of the ConnectionBarData. */
    public static final int VARIABLE_CONNECTION_BAR_DATA = 2;

    /** Variable id of the theme palette. */
    public static final int VARIABLE_THEME = 10;

    // 0x1: a property of the observed data changed, 0x2: data variable set, 0x4: theme variable
    // set, 0x8: invalidateAll.
    private long dirtyFlags = -1L;

    /**
     * Slot 0, the layout root.
     */
    @NonNull
    public final LinearLayout connectionBar;

    @NonNull
    public final TextView connectionBarText;

    @NonNull
    public final LinearLayout connectionBarActions;

    @NonNull
    public final Button connectionBarDownloads;

    @NonNull
    public final Button connectionBarGiving;

    @NonNull
    public final Button connectionBarWebsite;

    @NonNull
    public final Button connectionBarStatus;

    /**
     * Read by executeBindings and by the click listeners; it may be null until
     * setConnectionBarData runs.
     */
    @Nullable
    private ConnectionBarData connectionBarData;

    @Nullable
    private ColorPalette theme;

    public ConnectionBarBinding(@Nullable DataBindingComponent bindings, @NonNull View root) {
        // 7 slots: the root plus the six id views listed in the static block.
        this(bindings, root, ViewDataBinding.mapBindings(bindings, root, 7, includes, viewsWithIds));
    }

    private ConnectionBarBinding(DataBindingComponent bindings, View root, Object[] boundViews) {
        // One local field: the observed ConnectionBarData.
        super(bindings, root, 1);
        this.connectionBar = (LinearLayout) boundViews[0];
        this.connectionBarText = (TextView) boundViews[1];
        this.connectionBarActions = (LinearLayout) boundViews[2];
        this.connectionBarDownloads = (Button) boundViews[3];
        this.connectionBarGiving = (Button) boundViews[4];
        this.connectionBarWebsite = (Button) boundViews[5];
        this.connectionBarStatus = (Button) boundViews[6];
        // Clears the layout tag on the root; setRootTag then stores this binding on the root
        // instead.
        this.connectionBar.setTag(null);
        setRootTag(root);

        // The listeners read the current variable at click time, so they are set once here.
        this.connectionBarText.setOnClickListener(v -> {
            // Copied to a local so a concurrent setConnectionBarData cannot change it between the
            // null check and the call.
            ConnectionBarData data = connectionBarData;
            // A bar that is not expandable ignores taps on its text.
            if (data != null && data.getExpandable()) {
                data.toggleExpandedState();
            }
        });
        this.connectionBarDownloads.setOnClickListener(v -> {
            ConnectionBarData data = connectionBarData;
            if (data != null) {
                data.dispatchMediaDownloads();
            }
        });
        this.connectionBarGiving.setOnClickListener(v -> {
            ConnectionBarData data = connectionBarData;
            if (data != null) {
                data.dispatchGiving();
            }
        });
        this.connectionBarWebsite.setOnClickListener(v -> {
            ConnectionBarData data = connectionBarData;
            if (data != null) {
                data.dispatchWebsite();
            }
        });
        this.connectionBarStatus.setOnClickListener(v -> {
            ConnectionBarData data = connectionBarData;
            if (data != null) {
                data.dispatchStatusPage();
            }
        });
        // Schedules the first bind, so the views take their values before any variable is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigning rather than OR-ing is enough, because 0x8 is in both masks that
            // executeBindings tests.
            dirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Unknown ids return false and change nothing.
        boolean variableSet = true;
        if (VARIABLE_CONNECTION_BAR_DATA == variableId) {
            setConnectionBarData((ConnectionBarData) variable);
        } else if (VARIABLE_THEME == variableId) {
            setTheme((ColorPalette) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setConnectionBarData(@Nullable ConnectionBarData connectionBarData) {
        // Slot 0 now observes the new data and stops observing the previous object, so
        // onFieldChange follows only the current data; null just unregisters.
        updateRegistration(0, connectionBarData);
        this.connectionBarData = connectionBarData;
        synchronized(this) {
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(VARIABLE_CONNECTION_BAR_DATA);
        // The variable bit stays set until the scheduled executeBindings pass clears it.
        super.requestRebind();
    }

    @Nullable
    public ConnectionBarData getConnectionBarData() {
        return connectionBarData;
    }

    /**
     * The palette is not registered for observation: changes inside it reach the views only when
     * setTheme is called again or invalidateAll runs.
     */
    public void setTheme(@Nullable ColorPalette theme) {
        this.theme = theme;
        synchronized(this) {
            dirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(VARIABLE_THEME);
        super.requestRebind();
    }

    @Nullable
    public ColorPalette getTheme() {
        return theme;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the only registered field, so other ids report no change and do not rebind.
        if (localFieldId == 0) {
            // Any change of the data (notifyChange reports every property) rebinds the bar.
            synchronized(this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are read and cleared together under the lock, so bits set while the views are
        // updating are kept for the next pass.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        ConnectionBarData data = this.connectionBarData;
        ColorPalette theme = this.theme;

        // 0xb is 0x1 | 0x2 | 0x8. Example: after setTheme alone, the flags are 0x4, 0x4 & 0xb is
        // 0, and this block is skipped. The initial -1 sets every bit, so the first pass runs both
        // blocks.
        if ((dirtyFlags & 0xbL) != 0) {
            // With null data the bar is hidden and its text cleared.
            boolean visible = data != null && data.getVisible();
            // The actions show only while the data is both expandable and expanded; an expanded
            // flag on a non-expandable bar keeps them hidden.
            boolean expanded = data != null && data.getExpandable() && data.getExpanded();
            String text = data != null ? data.getText() : null;

            this.connectionBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            this.connectionBarText.setText(text);
            this.connectionBarActions.setVisibility(expanded ? View.VISIBLE : View.GONE);
        }
        // 0xc is 0x4 | 0x8. A null theme leaves the colours already on the views.
        if ((dirtyFlags & 0xcL) != 0 && theme != null) {
            // The bar uses the palette's block colour, its text the block accent.
            int background = theme.getBlockColor();
            int foreground = theme.getBlockAccentColor();
            this.connectionBar.setBackgroundColor(background);
            this.connectionBarText.setTextColor(foreground);
            this.connectionBarDownloads.setTextColor(foreground);
            this.connectionBarGiving.setTextColor(foreground);
            this.connectionBarWebsite.setTextColor(foreground);
            this.connectionBarStatus.setTextColor(foreground);
        }
    }
}
