package dravetro.ext;

import static dravetro.ext.LDIExternalActionResult.enc;
import static dravetro.ext.LDIExternalActionResult.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import dravetro.base.LDILogger;
import dravetro.context.LDICColor;
import dravetro.context.LDICColorHint;
import dravetro.context.LDIContext;

/**
 * Client of the Bricklink catalog: item search, one catalog item, a set's inventory. The base URL
 * is the system property bricklink.url, by default the real site. Every method returns
 * <code>null</code> and logs a line on a failure.
 */
public class LDIBricklink {

	private static String base() {
		return System.getProperty("bricklink.url", "https://www.bricklink.com");
	}

	/**
	 * The items the autocomplete function suggests for the key.
	 */
	public static List<LDIExternalActionResult> quickSearch(String key, boolean reload, LDIContext ctx,
			LDILogger logger) {
		return request("bl_search", key, base() + "/ajax/clone/search/autocomplete.ajax?suggest_str=" + enc(key),
				reload, ctx, logger, o -> items(o.getJSONArray("products")));
	}

	/**
	 * The items the product search finds for the key, of all types.
	 */
	public static List<LDIExternalActionResult> fullSearch(String key, boolean reload, LDIContext ctx,
			LDILogger logger) {
		return request("bl_product", key, base() + "/ajax/clone/search/searchproduct.ajax?q=" + enc(key),
				reload, ctx, logger, o -> {
			ArrayList<LDIExternalActionResult> res = new ArrayList<>();
			JSONArray types = o.getJSONObject("result").getJSONArray("typeList");
			for (int i = 0; i < types.length(); i++) {
				res.addAll(items(types.getJSONObject(i).getJSONArray("items")));
			}
			return res;
		});
	}

	/**
	 * The catalog item of the id as one row, with its image.
	 */
	public static List<LDIExternalActionResult> getCatalogItem(int id, boolean reload, LDIContext ctx,
			LDILogger logger) {
		return request("bl_item", String.valueOf(id), base() + "/ajax/clone/catalogitem.ajax?id=" + id,
				reload, ctx, logger, o -> {
			LDIExternalActionResult r = item(o);
			r.actions.add(new LDIEAImage(o.getString("strMainImage")));
			return List.of(r);
		});
	}

	/**
	 * The inventory entries of the set, only the regular ones with <code>onlyRegular</code>: a row
	 * each with URL_WEB and, for a part, PART. Bricklink colour numbers become LDraw colours by
	 * the BLID hints of the context's colours, 16 where no colour has the number.
	 */
	public static List<LDIExternalActionResult> getInventory(String item, boolean onlyRegular, boolean reload,
			LDIContext ctx, LDILogger logger) {
		HashMap<Integer, Integer> colIds = new HashMap<>();
		for (LDICColor c: ctx.getColors()) {
			if (c.hints != null) {
				for (LDICColorHint h: c.hints) {
					if (h.key.equals("BLID")) {
						colIds.put(Integer.valueOf(h.value.trim()), c.id);
					}
				}
			}
		}
		return request("bl_inv", item, base() + "/ajax/clone/catalogiteminv.ajax?S=" + enc(item),
				reload, ctx, logger, o -> {
			ArrayList<LDIExternalActionResult> res = new ArrayList<>();
			JSONArray entries = o.getJSONArray("entries");
			for (int i = 0; i < entries.length(); i++) {
				JSONObject e = entries.getJSONObject(i);
				String category = e.getString("category");
				if (onlyRegular && !category.equals("regular")) {
					continue;
				}
				String no = e.getString("strItemNo");
				String name = e.getString("strItemName");
				String type = e.getString("typeItem");
				int amount = e.getInt("nQty");
				LDIExternalActionResult r = new LDIExternalActionResult(no + " " + name + ", "
						+ e.optString("strColorName") + " x" + amount
						+ (category.equals("regular") ? "" : " (" + category + ")"));
				r.actions.add(new LDIEAWeblink(base() + "/v2/catalog/catalogitem.page?" + type + "=" + enc(no)));
				if (type.equals("P")) {
					r.actions.add(new LDIEAPart(no + ".dat", name, colIds.getOrDefault(e.optInt("idColor"), 16), amount));
				}
				res.add(r);
			}
			return res;
		});
	}

	private static List<LDIExternalActionResult> items(JSONArray items) {
		ArrayList<LDIExternalActionResult> res = new ArrayList<>();
		for (int i = 0; i < items.length(); i++) {
			res.add(item(items.getJSONObject(i)));
		}
		return res;
	}

	/**
	 * A row with BL_ITEM and URL_WEB, plus BL_INVENTORY for a set or PART (colour 16) for a part.
	 */
	private static LDIExternalActionResult item(JSONObject i) {
		String no = i.getString("strItemNo");
		String type = i.getString("typeItem");
		int id = i.getInt("idItem");
		LDIExternalActionResult r = new LDIExternalActionResult("[BL " + type + "] " + no + " "
				+ i.getString("strItemName"));
		r.actions.add(new LDIEABricklinkItem(id));
		r.actions.add(new LDIEAWeblink(base() + "/v2/catalog/catalogitem.page?id=" + id));
		if (type.equals("S")) {
			r.actions.add(new LDIEABricklinkInventory(no));
		} else if (type.equals("P")) {
			r.actions.add(new LDIEAPart(no + ".dat", i.getString("strItemName"), 16, 1));
		}
		return r;
	}
}
