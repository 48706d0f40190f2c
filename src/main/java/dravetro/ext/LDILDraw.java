package dravetro.ext;

import static dravetro.ext.LDIExternalActionResult.enc;
import static dravetro.ext.LDIExternalActionResult.request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import dravetro.base.LDILogger;
import dravetro.context.LDIContext;

/**
 * Client of the LDraw Official Model Repository. The base URL is the system property ldraw.url,
 * by default the real site.
 */
public class LDILDraw {

	/**
	 * The model files of the sets found for the key: a row each with URL_WEB (the file, else the
	 * set's page) and URL_IMAGE. <code>null</code> and a log line on a failure.
	 */
	public static List<LDIExternalActionResult> searchOMR(String key, boolean reload, LDIContext ctx,
			LDILogger logger) {
		String base = System.getProperty("ldraw.url", "https://library.ldraw.org");
		return request("omr_search", key, base + "/omr/sets?search=" + enc(key), reload, ctx, logger, o -> {
			ArrayList<LDIExternalActionResult> res = new ArrayList<>();
			JSONArray sets = o.getJSONArray("sets");
			for (int i = 0; i < sets.length(); i++) {
				JSONObject s = sets.getJSONObject(i);
				JSONArray models = s.getJSONArray("models");
				for (int j = 0; j < models.length(); j++) {
					JSONObject m = models.getJSONObject(j);
					LDIExternalActionResult r = new LDIExternalActionResult("[OMR] " + s.getString("set_number")
							+ " " + s.getString("name") + " (" + s.optInt("year") + "): " + m.getString("file"));
					r.actions.add(new LDIEAWeblink(m.has("url") ? m.getString("url") : s.getString("page")));
					if (s.optString("image", null) != null) {
						r.actions.add(new LDIEAImage(s.getString("image")));
					}
					res.add(r);
				}
			}
			return res;
		});
	}
}
