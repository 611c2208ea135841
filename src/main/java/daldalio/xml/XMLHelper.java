/*
 * Parses the global word file with DOCTYPE declarations refused. It makes sure a user publication
 * named after the list exists, then adds each word to the index through the application context.
 * Any failure while parsing or indexing is logged and ends the import, so the words indexed before
 * it stay in the index.
 */
package daldalio.xml;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import daldalio.ApplicationContext;
import daldalio.Debug;
import daldalio.configuration.ConfigFactory;
import daldalio.db.DBFactory;

/**
 * Reads the global word file, globaluserwords.xml in the program directory:
 * &lt;wordlist name="..." language="no"&gt;&lt;word headword="..."&gt;explanation&lt;/word&gt;...&lt;/wordlist&gt;.
 */
public class XMLHelper {

	/**
	 * Adds every word of the global word file to the index, in a local publication of the list's name.
	 */
	public void importGlobalUserDefinedWords() {
		File file = new File(ConfigFactory.getConfigManager().getAbsoluteFilenameInProgramDirectory(File.separator + "globaluserwords.xml"));
		if (!file.exists()) {
			return;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// A file that contains a DOCTYPE fails to parse, and nothing from it is imported.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder().parse(file);
			Element list = doc.getDocumentElement();
			String name = list.getAttribute("name");
			// The publication is created only when none of that name exists, so a second import
			// reuses it.
			if (DBFactory.getDBManager().getPublicationByName(name) == null) {
				DBFactory.getDBManager().createUserPublication(name, list.getAttribute("language"));
			}
			// word elements are found at any depth under the list, not only as direct children.
			NodeList words = list.getElementsByTagName("word");
			for (int i = 0; i < words.getLength(); i++) {
				Element word = (Element) words.item(i);
				// The headword attribute and the trimmed text make the term; the first argument is
				// 0 for every word.
				ApplicationContext.getInstance().createIndexTerm(0, word.getAttribute("headword"), word.getTextContent().trim(), name);
			}
			Debug.info(this, words.getLength() + " global user-defined words imported.");
		} catch (Exception ex) {
			Debug.error(this, "Could not import global user-defined words: " + ex.getMessage());
		}
	}
}
