package daldalio.audio;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import daldalio.ApplicationContext;
import daldalio.Debug;
import daldalio.configuration.ConfigFactory;

/**
 * Class for doing a search for audio files corresponding to a 
 * search term + language
 */
public class Search {
	/**
	 * Will fetch a list of links to audio files corresponding to the search
	 * 
	 * @param phrase
	 * @param language
	 */
	public static SearchResult audioSearch(String phrase, String language) {
		// Stays empty when the request fails or the JSON has no soundsXml field. The
		// transformation below then fails and logs it, and the result is empty html with no audio
		// file.
		String xmlResult = "";
		try {
			// Both values are URL-encoded as UTF-8 so spaces and non-ASCII letters survive in the
			// query string, e.g. "hei du" becomes "hei+du".
			String service = ConfigFactory.getConfigManager().getProperty("audio.url", "https://api.dictionary.example/api/audio/v1/soundsxml");
			URL url = URI.create(service + "?term=" + encodeValue(phrase)
					+ "&langMnemonic=" + encodeValue(language)).toURL();
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "application/json");
			// Log the response status code
			Debug.debug("daldalio.audio.Search", "Status code from sounds API " + conn.getResponseCode());

			// Report any errors
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				Debug.error("daldalio.audio.Search", "Could not connect to publications API");
			// Read the response body/reply
			String response;
			try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
				response = br.lines().collect(Collectors.joining());
			}
			// Format string into UTF8
			String encodedResponse = encodeString(response);
			JsonObject jsonObject = JsonParser.parseString(encodedResponse).getAsJsonObject();
			// The reply is a JSON object whose soundsXml field holds the XML document as a string.
			if (jsonObject.has("soundsXml"))
				xmlResult = jsonObject.get("soundsXml").getAsString();
			conn.disconnect();
		} catch (MalformedURLException e) { // then we are offline
			// Every failure in this block, including a JSON parse error, marks the application as
			// offline.
			ApplicationContext.getInstance().setIsOnline(false);
			Debug.debug("daldalio.audio.Search","Detected that we are offline when trying to get soundfileinfo. isOnline is set to false in context: "+e.toString());
			e.printStackTrace();
		} catch (IOException e) { // then we are offline
			ApplicationContext.getInstance().setIsOnline(false);
			Debug.debug("daldalio.audio.Search","Detected that we are offline when trying to get soundfileinfo. isOnline is set to false in context: "+e.toString());
			e.printStackTrace();
		} catch (Exception e) {
			ApplicationContext.getInstance().setIsOnline(false);
			Debug.debug("daldalio.audio.Search","Detected that we are offline when trying to get soundfileinfo. isOnline is set to false in context: "+e.toString());
			e.printStackTrace();
		}
		// Convert XML to html
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			// The stylesheet is read from the templates folder under the program directory, not
			// from the classpath.
			String xsltPath = ConfigFactory.getConfigManager().getProgramDirectory() + File.separator + "templates"
					+ File.separator + "audioSearchResult.xslt";
			File xsltFile = new File(xsltPath);
			Source xmlSource = new StreamSource(new StringReader(xmlResult));
			Source xsltSource = new StreamSource(xsltFile);
			Result result = new StreamResult(outputStream);
			TransformerFactory transFact = TransformerFactory.newInstance();
			// The XML comes from the network, so external DTDs are not resolved
			transFact.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			Transformer trans = transFact.newTransformer(xsltSource);
			trans.transform(xmlSource, result);
		} catch (Exception e) {
			Debug.error("daldalio.audio.Search", "Could not make html of the sounds XML: " + e.toString());
		}
		String html = outputStream.toString(StandardCharsets.UTF_8);
		// Every '#' in the output is escaped, so a '#' inside a link is not read as the start of a
		// URL fragment.
		html = html.replaceAll("#", "%23");
		// A single hit is marked by the stylesheet as "single::html::audiofile". For example,
		// "single::<b>hus</b>::a.mp3" gives html "<b>hus</b>" and audio file "a.mp3". Only the
		// first two "::" pieces are used.
		if (html.indexOf("single::") >= 0) {
			html = html.replaceAll("single::", "");
			String audiofile = html.split("::")[1];
			html = html.split("::")[0];
			return new SearchResult(html, audiofile);
		} else {
			return new SearchResult(html, null);
		}
	}

	/**
	 * UTF-8 is a charset every Java platform must support, so the null branch is not reached in
	 * practice.
	 */
	private static String encodeValue(String value) {
		try {
			return URLEncoder.encode(value, StandardCharsets.UTF_8.toString());
		} catch (UnsupportedEncodingException ex) {
			return null;
		}
	}

	private static String encodeString(String string) {
		byte[] stringBytes = string.getBytes(StandardCharsets.UTF_8);
		return new String(stringBytes, StandardCharsets.UTF_8);
	}

}
