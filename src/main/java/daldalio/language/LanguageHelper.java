package daldalio.language;

import java.util.ArrayList;
import java.util.List;

import daldalio.configuration.ConfigFactory;
import daldalio.db.DBFactory;
import daldalio.objects.Language;
import daldalio.objects.Publication;

/**
 * Language codes of the publications, their fullform codes and their flag icons.
 */
public class LanguageHelper {

	private LanguageHelper() {
	}

	/**
	 * The languages of the active publications, each once, in publication order.
	 */
	public static List<String> getActiveLanguageCodeList() {
		return languagesOf(DBFactory.getDBManager().getActivePublicationList());
	}

	public static List<String> getLanguageCodeList() {
		List<String> codes = new ArrayList<String>();
		for (Language language : DBFactory.getDBManager().getLanguageList()) {
			codes.add(language.getMnemonic());
		}
		for (String code : languagesOf(DBFactory.getDBManager().getPublicationList())) {
			if (!codes.contains(code)) {
				codes.add(code);
			}
		}
		return codes;
	}

	private static List<String> languagesOf(List<Publication> publications) {
		List<String> codes = new ArrayList<String>();
		for (Publication pub : publications) {
			if (pub.getLanguage() != null && !codes.contains(pub.getLanguage())) {
				codes.add(pub.getLanguage());
			}
		}
		return codes;
	}

	/**
	 * The code of the language's fullform table, or the language code itself when none is known.
	 */
	public static String getFullformLanguageCode(String language) {
		Language lang = DBFactory.getDBManager().getLanguageByMnemonic(language);
		return lang == null || lang.getFullformCode() == null ? language : lang.getFullformCode();
	}

	/**
	 * images/flag_<code>.png when selected, images/flag_<code>_off.png when not.
	 */
	public static String getIconFileNameForLanguage(String language, boolean selected) {
		return ConfigFactory.getConfigManager().getAbsoluteIconFilename("flag_" + language + (selected ? "" : "_off") + ".png");
	}
}
