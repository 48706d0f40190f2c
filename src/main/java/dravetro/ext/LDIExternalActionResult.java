package dravetro.ext;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.json.JSONObject;
import org.json.JSONTokener;

import dravetro.base.LDILogger;
import dravetro.context.LDIContext;

/**
 * A row of a web search: a description and the actions it offers. Also holds the request code the
 * clients share.
 */
public class LDIExternalActionResult {
	public final String description;
	public final ArrayList<LDIExternalAction> actions = new ArrayList<>();

	public LDIExternalActionResult(String description) {
		this.description = description;
	}

	/**
	 * Loads a JSON document through the web cache of the context and reads it into rows. The cache
	 * name is <code>kind</code>, '_' and <code>key</code> with every character but ASCII letters,
	 * digits and '-' written as '_' and four hex digits, so it is a safe file name. On a failure
	 * (I/O, an answer that is no JSON or lacks a field) returns <code>null</code> and logs a line.
	 */
	static List<LDIExternalActionResult> request(String kind, String key, String url, boolean reload,
			LDIContext ctx, LDILogger logger, Function<JSONObject, List<LDIExternalActionResult>> reader) {
		StringBuilder name = new StringBuilder(kind + "_");
		for (char c: key.toCharArray()) {
			if (c < 128 && Character.isLetterOrDigit(c) || c == '-')
				name.append(c);
			else
				name.append(String.format("_%04x", (int) c));
		}
		try (InputStream is = ctx.loadCachedWebResource(name.append(".json").toString(), url, reload, logger)) {
			return reader.apply(new JSONObject(new JSONTokener(new InputStreamReader(is, StandardCharsets.UTF_8))));
		} catch (IOException | RuntimeException e) {
			logger.log("web request failed: " + url + ": " + e.getClass().getName() + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Encodes a text for a URL path segment or query value.
	 */
	static String enc(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
