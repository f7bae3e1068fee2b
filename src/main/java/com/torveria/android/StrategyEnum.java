package com.torveria.android;

/**
 * The ways of telling the user about a downloaded new version, chosen with
 * PushLink.setCurrentStrategy.
 */
public enum StrategyEnum {
	STATUS_BAR, FRIENDLY_POPUP, ANNOYING_POPUP, NINJA, CUSTOM
}
