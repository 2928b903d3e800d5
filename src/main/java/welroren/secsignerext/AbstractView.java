/*
 * Base for views that reach the host, configuration and data store through a navigator, and build
 * views by name for displayView to hand to the host.
 */
package welroren.secsignerext;

import welroren.common.GeneralOptions;

public abstract class AbstractView {

	protected ViewNavigator navigator;

	public void onAttached() {
		// Do nothing here
	}

	/**
	 * The navigator is set before onAttached runs, so the hook can already use getCore, getConfig
	 * and getDataStore; before any navigator is set, these throw NullPointerException.
	 */
	public void attach(ViewNavigator navigator) {
		setNavigator(navigator);
		onAttached();
	}

	public void setNavigator(ViewNavigator navigator) {
		this.navigator = navigator;
	}

	public ViewNavigator getNavigator() {
		return navigator;
	}

	public ViewHost getCore() {
		return navigator.getCore();
	}

	public GeneralOptions getConfig() {
		return navigator.getConfig();
	}

	public DataStore getDataStore() {
		return navigator.getDataStore();
	}

	public void displayView(String viewName) {
		getCore().show(createView(viewName));
	}

	public abstract View2 createView(String viewName);
	
	public static String getMessage(int id) {
		return Messages.getText(id);
	}
	
	public static String formatMessage(int id, String arg) {
		return Messages.formatWithArg(id, arg);
	}

}
