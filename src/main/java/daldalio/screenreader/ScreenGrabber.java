package daldalio.screenreader;

import daldalio.objects.Coordinate;

/**
 * Reads the text the user points at or copies in other programs, and follows the mouse.
 */
public interface ScreenGrabber {

	public void addMousePositionTimer();

	public void removeMousePositionTimer();

	public Coordinate getCurrentMousePos();

	public Coordinate getCurrentMousePosFromJava();

	public void setReadFromOffice(boolean r);

	public boolean getReadFromOffice();

	public void addLookupTimer();

	public void stopScreenGrabber();

	public String wordFromScreen();

	public String contextFromScreen();

	/**
	 * True when the mouse has not moved since the last look.
	 */
	public boolean mouseOnStablePoint();
}
