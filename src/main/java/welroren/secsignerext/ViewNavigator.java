/*
 * Keeps a name-to-view registry and the current view name, and passes host, configuration and data
 * store requests through to the core context.
 */
package welroren.secsignerext;

import java.util.Hashtable;

import welroren.common.GeneralOptions;

public class ViewNavigator {

	private CoreContext core;
	private Hashtable<String, AbstractView> views = new Hashtable<>();
	private String currentViewName;

	public ViewNavigator(CoreContext core) {
		this.core = core;
	}

	public void setCurrentViewName(String currentViewName) {
		this.currentViewName = currentViewName;
	}

	public AbstractView getCurrentView() {
		return findView(currentViewName);
	}

	public AbstractView findView(String name) {
		return null;
	}

	public ViewHost getCore() {
		return core.getViewHost();
	}

	public GeneralOptions getConfig() {
		return core.getAppConfig();
	}

	public DataStore getDataStore() {
		return core.getDataStore();
	}

	/**
	 * Hashtable rejects null, so a null name or view throws NullPointerException; registering a
	 * name again replaces the earlier view.
	 */
	public void registerView(String name, AbstractView view) {
		views.put(name, view);
	}
	
	public AbstractView getView(String name) {
		if (views.containsKey(name)) {
			return views.get(name);
		}
		return null;
	}

}
