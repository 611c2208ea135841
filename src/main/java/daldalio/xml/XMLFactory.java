package daldalio.xml;

/**
 * Hands out the one XML helper of the program.
 */
public class XMLFactory {

	private static XMLHelper xmlHelper;

	private XMLFactory() {
	}

	public static synchronized XMLHelper getXMLHelper() {
		if (xmlHelper == null) {
			xmlHelper = new XMLHelper();
		}
		return xmlHelper;
	}
}
