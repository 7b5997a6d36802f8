/*
 * Enum of trigger anchors that resolves JSON names to constants.
 */
package com.lanmetra.util.trigger;

/**
 * The on-screen anchors a feed-defined trigger can point at. The JSON names are the lower-case
 * constant names ("chat", "kebabmenu").
 */
public enum TriggerKey {
	CHAT,
	KEBABMENU;

	/** The key for a JSON name, or null when it names no anchor. */
	public static TriggerKey fromName(String name) {
		if (name == null) return null;
		for (TriggerKey key : values()) {
			// Trimming and ignoring case make " Chat " give CHAT.
			if (key.name().equalsIgnoreCase(name.trim())) return key;
		}
		return null;
	}
}
