/*
 * Holds the string names of the analytics events the app reports, one per screen or action;
 * interface fields are implicitly final, so implementers and callers read them as constants.
 */
package com.dalrotec.control.center.analytics;

public interface AnalyticsEvent {
	
	// Control Center broadcast event
	public static String EVENT_CONTROL_CENTER 			= "ControlCenter";
	
	// Game Center broadcast event
	public static String EVENT_GAME_CENTER	 			= "RecommendedGames";
	
	// Settings home
	public static String EVENT_SETTINGS_HOME 			= "SettingsHome";
	
	// Game Downloaded event
	public static String EVENT_DOWNLOAD 				= "Download";
	
	// Recommends event broadcast
	public static String EVENT_RECOMMENDS				= "Recommends";
	
}
