package daldalio.language;

/**
 * A language flag that can be on or off.
 */
public interface Flag {

	public boolean isSelected();

	public String getLanguage();
}
