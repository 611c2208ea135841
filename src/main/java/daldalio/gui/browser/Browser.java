package daldalio.gui.browser;

import daldalio.output.manager.OutputManager;

/**
 * The embedded browser that shows the result pages.
 */
public interface Browser {

	public void gotoUrl(String url);

	public OutputManager getOutputManager();

	public void setOutputManager(OutputManager outputManager);

	public Object getUIElement();

	public void setUIElement(Object browser);
}
