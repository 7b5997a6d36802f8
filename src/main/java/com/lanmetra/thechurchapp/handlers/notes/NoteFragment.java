/*
 * Shows a note editor in the inherited browser fragment's web view and keeps the note saved. Page
 * callbacks arrive as NoteHandler.CallbackContent, update the rich text toolbar and input state,
 * and schedule a save five seconds after the latest burst; onPause saves at once. A save runs a
 * script that reads title and markdown from the page's markdownEditor and returns JSON, which
 * comes back through the editedData interface to noteHandler.uploadEditedData. Toolbar buttons
 * work the other way and run toggle scripts in the page. The options menu offers a confirmed
 * delete and sharing built from the note's current title and markdown.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.WebViewScriptBridge;
import com.lanmetra.thechurchapp.handlers.browser.BrowserFragment;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.NumberParser;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.RichTextToolbar;
import com.lanmetra.widgets.TCAShareActionProvider;

public class NoteFragment extends BrowserFragment {

    /**
     * Interface name registered with the script bridge and also passed as the result type of the
     * save script, which is what routes that script's result to processEditedData.
     */
    private static final String RESULT_TYPE_EDITED_DATA = "editedData";

    /**
     * Milliseconds for postDelayed; each new callback burst restarts this wait.
     */
    private static final int STATE_SAVE_DELAY = 5000; // 5 seconds

    /**
     * Null when the no-argument constructor is used; the title, menu, upload and sharing paths all
     * check for that and then do nothing.
     */
    private NoteHandler noteHandler = null;
    private boolean inputActive = false;
    /**
     * Set to null in onDestroyView, which dispatchStateSaveHandler treats as the sign to stop
     * scheduling saves.
     */
    private Handler stateSaveHandler = new Handler();
    private Runnable stateSaveRunnable = null;

    public NoteFragment() {

    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.note;
    }

    /**
     * The navigation handler must be a NoteHandler, or the cast fails here.
     */
    public NoteFragment(NavigationHandler navigationItemHandler) {
        super(navigationItemHandler);

        noteHandler = (NoteHandler) navigationItemHandler;
    }

    @Override
    public boolean onBackKeyPressed() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu runs and adds the delete and share items.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A pending save is removed first, then both fields are nulled, so no delayed save can run
        // or be scheduled after the view is gone.
        if (stateSaveHandler != null && stateSaveRunnable != null) {
            stateSaveHandler.removeCallbacks(stateSaveRunnable);
        }

        stateSaveHandler = null;
        stateSaveRunnable = null;
    }

    /**
     * Restarts a delayed call to processEdits, so that a burst of state changes
     * results in a single save.
     */
    private void dispatchStateSaveHandler() {
        if (stateSaveHandler == null) {
            return;
        }

        // One Runnable is reused and removed before each repost, so only the last of quick calls
        // fires: callbacks at 0 s and 3 s give one save at 8 s.
        if (stateSaveRunnable != null) {
            stateSaveHandler.removeCallbacks(stateSaveRunnable);
        } else {
            stateSaveRunnable = new Runnable() {
                @Override
                public void run() {
                    processEdits();
                }
            };
        }

        stateSaveHandler.postDelayed(stateSaveRunnable, STATE_SAVE_DELAY);
    }

    @Override
    protected void refreshToolbar() {
        // Intentionally does nothing.
    }

    /**
     * Builds the title from the note's last update date, or returns null for a new note.
     */
    @Override
    protected String currentPageTitle() {

        // A note whose command is "create" also gets no title, even when it has a created date.
        if (noteHandler == null || noteHandler.createdDate == null || "create".equals(noteHandler.command)) {
            return null;
        }

        // Equal created and updated dates mean the note was never edited, so the created format is
        // used. The date is formatted with a second argument that is true when the device is not a
        // tablet.
        int titleFormatID = noteHandler.createdDate.equals(noteHandler.updatedDate)
                ? R.string.note_title_format_created
                : R.string.note_title_format_edited;
        String format = TheChurchApp.getAppContext().getResources().getString(titleFormatID);
        return String.format(format, FormatUtil.formatDateTime(noteHandler.updatedDate, !DeviceUtils.isTablet()));
    }

    @Override
    protected boolean handleCallbackWithContent(BrowserHandler.CallbackContent content) {
        // Other callback types are rejected with false.
        if (!(content instanceof NoteHandler.CallbackContent)) {
            return false;
        }

        NoteHandler.CallbackContent noteContent = (NoteHandler.CallbackContent) content;

        View rtToolbar = findViewById(R.id.richTextToolbar);
        ViewUtils.setVisible(rtToolbar, noteContent.richFormattingEnabled);

        inputActive = noteContent.inputActive;

        FragmentHostActivity activity = (FragmentHostActivity) getActivity();
        // When input becomes active and the header bar is expanded, the navigation icon is updated
        // as if scrolling up.
        if (inputActive && activity != null && !activity.getHeaderBar().isCollapsed()) {
            activity.updateNavigationIcon(true);
        }

        // Toolbar visibility and input state above are applied even when there are no items, but
        // the result is then false and no save is scheduled.
        if (noteContent.callbackItems == null || noteContent.callbackItems.size() < 1) {
            return false;
        }

        for (NoteHandler.CallbackItem item : noteContent.callbackItems) {
            handleCallbackWithSetting(item.setting);
        }

        // We want a delay to ensure multiple text inputs do not cause an onslaught of state saves

        dispatchStateSaveHandler();

        return true;
    }

    /**
     * Updates the rich text toolbar button matching the callback setting.
     */
    private void handleCallbackWithSetting(NoteHandler.Setting setting) {

        if (setting == null
                || setting.featureType == NoteHandler.Setting.FeatureType.NONE
                || setting.value == null) {

            return;
        }

        // -1 is the "no button" marker; the switch has no default, so any feature type outside the
        // four cases leaves it unchanged.
        int viewID = -1;

        switch (setting.featureType) {
            case EMPHASIS:
                viewID = R.id.button_italic;
                break;

            case STRONG:
                viewID = R.id.button_bold;
                break;

            case ORDERED_LIST:
                viewID = R.id.button_numberedlist;
                break;

            case UNORDERED_LIST:
                viewID = R.id.button_bulletedlist;
                break;
        }

        if (viewID == -1) {
            // Unsupported feature type
            return;
        }

        // The toolbar may be missing from the layout, in which case the setting is ignored.
        RichTextToolbar rtToolbar = (RichTextToolbar) findViewById(R.id.richTextToolbar);
        if (rtToolbar != null) {
            rtToolbar.setChecked(viewID, setting.value);
        }
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();

        // Wire up the rich text toolbar to send JS if it becomes available.

        RichTextToolbar rtToolbar = (RichTextToolbar) findViewById(R.id.richTextToolbar);
        if (rtToolbar == null) {
            return;
        }

        // Each button id maps to one markdownEditor toggle script; unknown ids run nothing. The
        // null result type means onScriptResult never passes these results on, since only
        // editedData is handled there.
        rtToolbar.setDelegate(new RichTextToolbar.ToolbarActionListener() {
            @Override
            public void onActionSelected(int actionId) {
                String script = null;

                switch (actionId) {
                    case R.id.button_bold:
                        script = "markdownEditor.toggleBold()";
                        break;

                    case R.id.button_bulletedlist:
                        script = "markdownEditor.toggleBulletedList()";
                        break;

                    case R.id.button_italic:
                        script = "markdownEditor.toggleItalic()";
                        break;

                    case R.id.button_numberedlist:
                        script = "markdownEditor.toggleNumberedList()";
                        break;
                }

                if (script == null) {
                    return;
                }

                NoteFragment.this.jsManagerCompat.evaluateScript(script, null);
            }
        });
    }

    @Override
    protected WebViewScriptBridge.Listener getJSManagerCompatDelegate() {
        // Only the editedData interface is registered, and only results of that type are
        // forwarded.
        return new WebViewScriptBridge.Listener() {
            @Override
            public String[] getInterfaceNames() {
                return new String[]
                        {
                                RESULT_TYPE_EDITED_DATA
                        };
            }

            @Override
            public void onScriptResult(String result, String type) {
                if (RESULT_TYPE_EDITED_DATA.equals(type)) {
                    processEditedData(result);
                }
            }
        };
    }

    /**
     * The JSON string from the page goes to uploadEditedData unchanged.
     */
    private void processEditedData(String result) {
        // Result is JSON representing title and markdown properties

        if (noteHandler == null) {
            return;
        }

        noteHandler.uploadEditedData(result);
    }

    private void processEdits() {
        String titleArgFormat = "\"%s\" : markdownEditor.getTitle()";
        String markdownArgFormat = "\"%s\" : markdownEditor.getMarkdown()";

        // Expands to (function(){ var json = { "title" : markdownEditor.getTitle(), "markdown" :
        // markdownEditor.getMarkdown() }; return JSON.stringify(json); })(), whose string result
        // returns with type editedData.
        String script = String.format("(function(){ var json = { %s, %s }; return JSON.stringify(json); })()",
                String.format(titleArgFormat, "title"),
                String.format(markdownArgFormat, "markdown"));

        jsManagerCompat.evaluateScript(script, RESULT_TYPE_EDITED_DATA);
    }

    @Override
    public void initializeContent() {
        // Set before super.initializeContent, so that call already runs with the web view title
        // suppressed.
        suppressWebViewTitle = true;

        super.initializeContent();

        refreshOptionsMenu();

        // The title view belongs to the activity, not this fragment, and may be absent; when
        // present it gets the note title size and is centred.
        FadingTextView titleView = (FadingTextView) getActivity().findViewById(R.id.actionbar_title);
        if (titleView != null) {
            titleView.setTextSize(ViewUtils.getDimension(getActivity(), R.dimen.note_title_text_size));
            titleView.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public void onContentScrollVertical(boolean isScrollingUp) {
        super.onContentScrollVertical(isScrollingUp);

        // While the user is typing, scrolling leaves the navigation icon as set by
        // handleCallbackWithContent.
        if (inputActive) {
            return;
        }

        FragmentHostActivity activity = (FragmentHostActivity) getActivity();
        activity.updateNavigationIcon(isScrollingUp);
    }

    @Override
    protected Class getCallbackClass(Uri url) {
        if (url != null && "note".equals(url.getScheme()) && "callback".equals(url.getHost())) {
            return NoteHandler.CallbackContent.class;
        }

        return super.getCallbackClass(url);
    }

    @Override
    public void onPause() {
        // Saves right away so edits since the last delayed save are captured; any pending delayed
        // save is not cancelled here and may still run.
        processEdits();

        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        addMenuItems(menu);
    }

    private void addMenuItems(Menu menu) {

        // With no handler, or when the handler disables actions, neither delete nor share is
        // shown.
        if (noteHandler == null || !noteHandler.actionsEnabled()) {
            return;
        }

        getActivity().getMenuInflater().inflate(R.menu.note_actions_overflow, menu);

        // Delete

        MenuItem deleteMenuItem = menu.findItem(R.id.menuitem_delete);
        // Delete asks for confirmation; "yes" deletes the note, shows a toast and finishes the
        // activity, and "no" only closes the dialog.
        deleteMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.note_delete_confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        noteHandler.deleteItem();
                        Resources resources = getActivity().getResources();
                        Toast.makeText(getActivity(), resources.getString(R.string.notes_delete_one), Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create();
                dialog.show();
                return true;
            }
        });

        // Share

        MenuItem shareMenuItem = menu.findItem(R.id.menuitem_share);
        // Share is hidden when there is no sharing data or it has no content, and the share
        // provider is set up only when shown.
        SharingData sharingData = getSharingData();
        boolean visible = sharingData != null && sharingData.hasContent();
        if (visible) {
            TCAShareActionProvider.setupMenuItem(getActivity(), shareMenuItem, sharingData, null);
        }
        shareMenuItem.setVisible(visible);
    }

    /**
     * Prepare sharing data based on the current note state.
     * @return the SharingData or null if the note has no content.
     */
    private SharingData getSharingData() {
        if (noteHandler == null) {
            return null;
        }

        String title = noteHandler.currentTitle;
        CharSequence markdown = noteHandler.currentMarkdown;

        // If only one of the two is missing, formatting continues; a null markdown with a title
        // becomes the text "null" after the heading.
        if (NumberParser.isNullOrEmpty(title) && markdown == null) {
            return null;
        }

        // A title is added as a markdown heading, e.g. title "Sermon" and markdown "Point one"
        // give "# Sermon\nPoint one".
        CharSequence interpolatedMarkdown = markdown;

        if (!NumberParser.isNullOrEmpty(title)) {
            interpolatedMarkdown = String.format("# %s\n%s", noteHandler.currentTitle, interpolatedMarkdown);
        }

        String html = null;

        // HTML is built only when the text is still a Spanned; String.format returns a String, so
        // once a title is added html stays null.
        if (interpolatedMarkdown instanceof Spanned) {
            html = Html.toHtml((Spanned) interpolatedMarkdown);
        }

        // Plain text comes from toString of the combined text, and the second SharingData argument
        // is null.
        return new SharingData(interpolatedMarkdown.toString(), null, html);
    }
}
