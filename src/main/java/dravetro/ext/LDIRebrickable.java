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
 * Client of the Rebrickable API v3: set search, one set, a set's inventory. The base URL is the
 * system property rebrickable.url, by default the real site. Every method returns
 * <code>null</code> and logs a line on a failure.
 */
public class LDIRebrickable {

	private static String base() {
		return System.getProperty("rebrickable.url", "https://rebrickable.com");
	}

	/**
	 * The sets found for the key: a row each with RB_SET, URL_WEB and URL_IMAGE.
	 */
	public static List<LDIExternalActionResult> quickSearch(String key, boolean reload, LDIContext ctx,
			LDILogger logger) {
		return request("rb_search", key, base() + "/api/v3/lego/sets/?search=" + enc(key), reload, ctx, logger, o -> {
			ArrayList<LDIExternalActionResult> res = new ArrayList<>();
			JSONArray sets = o.getJSONArray("results");
			for (int i = 0; i < sets.length(); i++) {
				JSONObject s = sets.getJSONObject(i);
				LDIExternalActionResult r = setResult(s);
				r.actions.add(0, new LDIEARebrickableSet(s.getString("set_num")));
				res.add(r);
			}
			return res;
		});
	}

	/**
	 * The set of the number as one row with URL_WEB, URL_IMAGE, RB_INVENTORY and RB_PBG.
	 */
	public static List<LDIExternalActionResult> searchSet(String set, boolean reload, LDIContext ctx,
			LDILogger logger) {
		return request("rb_set", set, base() + "/api/v3/lego/sets/" + enc(set) + "/", reload, ctx, logger, o -> {
			LDIExternalActionResult r = setResult(o);
			String num = o.getString("set_num");
			r.actions.add(new LDIEARebrickableInventory(num));
			r.actions.add(new LDIEARebrickablePbg(base() + "/sets/" + enc(num) + "/ldcad.pbg"));
			return List.of(r);
		});
	}

	/**
	 * The inventory lines of the set: a row each with PART (the LDraw number and colour, 16 for a
	 * colour without an LDraw id) and URL_IMAGE.
	 */
	public static List<LDIExternalActionResult> getInventory(String set, boolean reload, LDIContext ctx,
			LDILogger logger) {
		return request("rb_inv", set, base() + "/api/v3/lego/sets/" + enc(set) + "/parts/", reload, ctx, logger, o -> {
			ArrayList<LDIExternalActionResult> res = new ArrayList<>();
			JSONArray lines = o.getJSONArray("results");
			for (int i = 0; i < lines.length(); i++) {
				JSONObject l = lines.getJSONObject(i);
				JSONObject p = l.getJSONObject("part");
				JSONObject c = l.getJSONObject("color");
				Object ldraw = p.optQuery("/external_ids/LDraw/0");
				Object colId = c.optQuery("/external_ids/LDraw/ext_ids/0");
				int amount = l.getInt("quantity");
				LDIExternalActionResult r = new LDIExternalActionResult(p.getString("part_num") + " "
						+ p.getString("name") + ", " + c.getString("name") + " x" + amount
						+ (l.optBoolean("is_spare") ? " (spare)" : ""));
				r.actions.add(new LDIEAPart((ldraw != null ? ldraw.toString() : p.getString("part_num")) + ".dat",
						p.getString("name"), colId instanceof Number ? ((Number) colId).intValue() : 16, amount));
				addImage(r, p.optString("part_img_url", null));
				res.add(r);
			}
			return res;
		});
	}

	private static LDIExternalActionResult setResult(JSONObject s) {
		LDIExternalActionResult r = new LDIExternalActionResult("[RB] " + s.getString("set_num") + " "
				+ s.getString("name") + " (" + s.optInt("year") + ", " + s.optInt("num_parts") + " parts)");
		r.actions.add(new LDIEAWeblink(s.getString("set_url")));
		addImage(r, s.optString("set_img_url", null));
		return r;
	}

	private static void addImage(LDIExternalActionResult r, String url) {
		if (url != null) {
			r.actions.add(new LDIEAImage(url));
		}
	}
}
