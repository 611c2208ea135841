package daldalio.gui;

import daldalio.ApplicationContext;

/**
 * A repeating timer run on the GUI thread by the main window. It registers itself when made.
 */
public class GuiTimer {

	private final int delay;
	private final Runnable runnable;
	private volatile boolean running = false;

	public GuiTimer(int delayMs, Runnable runnable) {
		this.delay = delayMs;
		this.runnable = runnable;
		ApplicationContext.getInstance().addRepeatableGuiTimer(this);
	}

	public void start() {
		running = true;
		ApplicationContext.getInstance().startRepeatableGuiTimer(this);
	}

	public void stop() {
		running = false;
		ApplicationContext.getInstance().stopRepeatableGuiTimer(this);
	}

	public boolean isRunning() {
		return running;
	}

	public int getDelay() {
		return delay;
	}

	public Runnable getRunnable() {
		return runnable;
	}
}
