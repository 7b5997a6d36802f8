/*
 * Sets ActionType.Dev in its constructor, so every instance is typed as a developer action, and
 * names DebugActivity as the activity to start, with hasData always true.
 */
package com.lanmetra.thechurchapp.handlers.debug;


import com.lanmetra.thechurchapp.DebugActivity;
import com.lanmetra.thechurchapp.handlers.common.ActionType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Opens the debug screen with the app's diagnostics (handler names containing "debug").
 */
public class DebugHandler extends NavigationHandler {

	public DebugHandler() {
		super();
		this.type = ActionType.Dev;
	}

	@Override
	public boolean hasData() {
		// The diagnostics are gathered by the screen itself.
		return true;
	}

	@Override
	public Class<?> getTargetActivityClass() {
		return DebugActivity.class;
	}
}
