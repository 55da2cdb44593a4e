package it.solbetra.solbetra.upgrade;

/**
 * Helper class that contains configuration values for the upgrade framework.
 */
public class UpgradeConfig {
	
	protected static final String LOG_TAG = "VAUpgrade";
	
	protected static final int MAX_DIALOG_VIEWS = 5;
	
	/**
	 * Days since the last view must be strictly greater than this, so at least 8 whole days.
	 */
	protected static final int MIN_DAYS_BETWEEN_DIALOG_VIEWS = 7;
	
	protected static final String NEW_APP_PACKAGE = "it.solbetra.android";
	
}
