/*
 * Stand-in of the app's backend for the tests and the start: the catalogue part (stores, products,
 * prices per store with their history) loaded from catalogue.json, with the product, store, price
 * and forecast requests worked out from it.
 */
package com.weldevex.shoppingscout.backend;

import static com.weldevex.shoppingscout.backend.BackendServer.cents;
import static com.weldevex.shoppingscout.backend.BackendServer.dbl;
import static com.weldevex.shoppingscout.backend.BackendServer.ids;
import static com.weldevex.shoppingscout.backend.BackendServer.list;
import static com.weldevex.shoppingscout.backend.BackendServer.map;
import static com.weldevex.shoppingscout.backend.BackendServer.miles;
import static com.weldevex.shoppingscout.backend.BackendServer.num;
import static com.weldevex.shoppingscout.backend.BackendServer.pub;
import static com.weldevex.shoppingscout.backend.BackendServer.refuse;
import static com.weldevex.shoppingscout.backend.BackendServer.str;

import com.weldevex.shoppingscout.backend.BackendServer.Req;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class Catalogue {

	private static final long DAY = 24L * 60 * 60 * 1000;
	/** A submitted price this close (20%) to a known shelf price is taken as credible. */
	private static final double CREDIBLE = 0.2;
	/** How many of the nearest stores a new store set takes. */
	private static final int STORE_SET_SIZE = 3;

	private final BackendServer server;
	private final long loaded = System.currentTimeMillis();
	final Map<Long, Map<String, Object>> stores = new LinkedHashMap<Long, Map<String, Object>>();
	final Map<Long, Map<String, Object>> products = new LinkedHashMap<Long, Map<String, Object>>();
	private final Map<Long, String> categories = new LinkedHashMap<Long, String>();
	private final List<Object> attributeTypes;
	final List<Object> missions;
	final String jobIncentive;
	private final Map<Long, Set<Long>> favourites = new HashMap<Long, Set<Long>>();
	private final Map<Long, Map<String, Object>> storeSets = new HashMap<Long, Map<String, Object>>();

	Catalogue(BackendServer server) throws IOException {
		this.server = server;
		Map<String, Object> data;
		try (InputStream in = Catalogue.class.getResourceAsStream("catalogue.json")) {
			if (in == null) throw new IOException("catalogue.json is not on the class path");
			data = map(BackendServer.MAPPER.readValue(in, Map.class));
		}
		for (Object o : list(data.get("categories"))) categories.put(num(map(o).get("categoryId")), str(map(o).get("categoryName")));
		for (Object o : list(data.get("stores"))) stores.put(num(map(o).get("id")), map(o));
		for (Object o : list(data.get("products"))) products.put(num(map(o).get("upcFamilyId")), map(o));
		attributeTypes = list(data.get("attributeTypes"));
		missions = list(data.get("missions"));
		jobIncentive = str(data.get("jobIncentive"));
	}

	Map<String, Object> store(long id) {
		Map<String, Object> store = stores.get(id);
		if (store == null) throw refuse(404, "Unknown store " + id);
		return store;
	}

	Map<String, Object> product(long upcFamilyId) {
		Map<String, Object> product = products.get(upcFamilyId);
		if (product == null) throw refuse(404, "Unknown product " + upcFamilyId);
		return product;
	}

	Map<String, Object> productByUpc(String upc) {
		for (Map<String, Object> p : products.values()) {
			if (upc != null && upc.equals(p.get("upc"))) return p;
		}
		return null;
	}

	/** A product sent in by hand (a price submission naming an unknown UPC and a description). */
	Map<String, Object> addProduct(String upc, String name, Object totalSize, Object uom, String imageUrl) {
		long id = server.newId();
		String size = totalSize == null ? null : new BigDecimal(str(totalSize)).stripTrailingZeros().toPlainString() + (uom == null ? "" : " " + uom);
		Map<String, Object> p = map("upcFamilyId", id, "upc", upc, "productName", name, "extendedSize", size,
				"categoryId", 0L, "priceFamilyId", id, "imageUrl", imageUrl, "prices", new LinkedHashMap<String, Object>());
		products.put(id, p);
		return p;
	}

	void addPrice(Map<String, Object> product, long storeId, double price) {
		Map<String, Object> prices = map(product.get("prices"));
		List<Object> history = list(prices.get(Long.toString(storeId)));
		history.add(price);
		prices.put(Long.toString(storeId), history);
	}

	// --- Prices held per store

	private List<Object> history(Map<String, Object> p, long storeId) {
		return list(map(p.get("prices")).get(Long.toString(storeId)));
	}

	/** The current regular price: the last one of the store's history. */
	Double regular(Map<String, Object> p, long storeId) {
		List<Object> history = history(p, storeId);
		return history.isEmpty() ? null : dbl(history.get(history.size() - 1));
	}

	Double promo(Map<String, Object> p, long storeId) {
		return dbl(map(p.get("promo")).get(Long.toString(storeId)));
	}

	/** What the shelf asks now: the promo price when there is one, else the regular price. */
	private Double shelf(Map<String, Object> p, long storeId) {
		Double regular = regular(p, storeId);
		Double promo = promo(p, storeId);
		return regular == null ? null : promo == null ? regular : Math.min(regular, promo);
	}

	/** The reference price: the highest current regular price of all stores. */
	private double reference(Map<String, Object> p) {
		double max = 0;
		for (String storeId : map(p.get("prices")).keySet()) {
			Double regular = regular(p, Long.parseLong(storeId));
			if (regular != null) max = Math.max(max, regular);
		}
		return max;
	}

	private Long cheapestStore(Map<String, Object> p, Iterable<Long> storeIds) {
		Long best = null;
		for (long s : storeIds) {
			if (shelf(p, s) != null && (best == null || shelf(p, s) < shelf(p, best))) best = s;
		}
		return best;
	}

	private Map<String, Object> cheapestProduct(List<Map<String, Object>> candidates, long storeId) {
		Map<String, Object> best = null;
		for (Map<String, Object> p : candidates) {
			if (shelf(p, storeId) != null && (best == null || shelf(p, storeId) < shelf(best, storeId))) best = p;
		}
		return best;
	}

	/** Whether a submitted price (unit price) is close to what the store is known to ask. */
	boolean credible(Map<String, Object> submission, long storeId, Map<String, Object> p) {
		if (Boolean.FALSE.equals(submission.get("inStock"))) return true;
		Double paid = null;
		for (String[] keys : new String[][] { { "regPrice", "regPriceMultiple" }, { "salePrice", "salePriceMultiple" }, { "loyaltyPrice", "loyaltyPriceMultiple" } }) {
			if (paid == null && dbl(submission.get(keys[0])) != null) paid = dbl(submission.get(keys[0])) / Math.max(1, num(submission.get(keys[1])));
		}
		if (paid == null) return false;
		if (p == null || regular(p, storeId) == null) return true;
		Double promo = promo(p, storeId);
		return Math.abs(paid - regular(p, storeId)) <= CREDIBLE * regular(p, storeId) || promo != null && Math.abs(paid - promo) <= CREDIBLE * promo;
	}

	// --- Matching products to terms and item values

	private String text(Map<String, Object> p) {
		return String.join(" ", String.valueOf(p.get("productName")), Objects.toString(p.get("primaryBrand"), ""),
				Objects.toString(p.get("productType"), ""), Objects.toString(categories.get(num(p.get("categoryId"))), "")).toLowerCase();
	}

	private int relevance(Map<String, Object> p, String term) {
		if (term == null || term.trim().isEmpty()) return 1;
		int found = 0;
		String text = text(p);
		for (String word : term.toLowerCase().split("[^a-z0-9%']+")) {
			if (word.length() > 1 && text.contains(word)) found++;
		}
		return found;
	}

	private Map<String, Object> namedProduct(String term) {
		for (Map<String, Object> p : products.values()) {
			if (term != null && term.trim().equalsIgnoreCase(str(p.get("productName")))) return p;
		}
		return null;
	}

	private String attribute(Map<String, Object> p, String type) {
		if ("BRAND".equals(type)) return str(p.get("primaryBrand"));
		if ("SIZE".equals(type)) return str(p.get("extendedSize"));
		return str(map(p.get("attributes")).get(type));
	}

	/**
	 * The products a term and a set of item values (filters) stand for, best match first: a chosen
	 * UPC family is that product, a price family (PRICE_FAMILY_ID) its products; otherwise the
	 * products of the term (a product's exact name stands for its product type), the category
	 * (MPH_NODE_ID) and the attribute values, minus exclusions.
	 */
	List<Map<String, Object>> matching(String term, List<Object> values) {
		Long upcFamily = null;
		Long category = null;
		Long priceFamily = null;
		Set<Long> excluded = new HashSet<Long>();
		Map<String, Set<String>> attributes = new HashMap<String, Set<String>>();
		for (Object o : values) {
			Map<String, Object> v = map(o);
			String type = str(v.get("filterType"));
			if ("UPC_FAMILY_ID".equals(type)) upcFamily = num(v.get("idValue"));
			else if ("UPC_FAMILY_ID_EXCLUSION".equals(type)) excluded.add(num(v.get("idValue")));
			else if ("MPH_NODE_ID".equals(type)) category = num(v.get("idValue"));
			else if ("PRICE_FAMILY_ID".equals(type)) priceFamily = num(v.get("idValue"));
			else if (type != null && !"STORE_ID".equals(type)) attributes.computeIfAbsent(type, k -> new HashSet<String>()).add(str(v.get("nameValue")));
		}
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		if (upcFamily != null) {
			if (products.containsKey(upcFamily) && !excluded.contains(upcFamily)) found.add(products.get(upcFamily));
			return found;
		}
		if (priceFamily != null) {
			for (Map<String, Object> p : products.values()) {
				if (num(p.get("priceFamilyId")) == priceFamily && !excluded.contains(num(p.get("upcFamilyId")))) found.add(p);
			}
			return found;
		}
		Map<String, Object> named = namedProduct(term);
		final String words = named != null ? str(named.get("productType")) : term;
		for (Map<String, Object> p : products.values()) {
			boolean ok = relevance(p, words) > 0 && !excluded.contains(num(p.get("upcFamilyId")))
					&& (category == null || category == num(p.get("categoryId")));
			for (Map.Entry<String, Set<String>> a : attributes.entrySet()) ok = ok && a.getValue().contains(attribute(p, a.getKey()));
			if (ok) found.add(p);
		}
		found.sort(Comparator.comparingInt((Map<String, Object> p) -> -relevance(p, words)));
		return found;
	}

	/** The values a quick-added item gets: its category, and its product when the term names one. */
	List<Object> valuesFor(String term) {
		List<Object> values = new ArrayList<Object>();
		Map<String, Object> named = namedProduct(term);
		List<Map<String, Object>> found = matching(term, new ArrayList<Object>());
		Map<String, Object> best = named != null ? named : found.isEmpty() ? null : found.get(0);
		if (best != null) {
			values.add(map("filterType", "MPH_NODE_ID", "idValue", best.get("categoryId"), "nameValue", categories.get(num(best.get("categoryId")))));
			if (named != null) values.add(map("filterType", "UPC_FAMILY_ID", "idValue", named.get("upcFamilyId"), "nameValue", named.get("productName")));
		}
		return values;
	}

	/** The stores (of the given ones) where one of the item's products has a price. */
	List<Long> availability(String term, List<Object> values, List<Long> storeIds) {
		List<Map<String, Object>> candidates = matching(term, values);
		List<Long> available = new ArrayList<Long>();
		for (long s : storeIds) {
			if (cheapestProduct(candidates, s) != null) available.add(s);
		}
		return available;
	}

	// --- JSON the app reads

	Map<String, Object> storeJson(Map<String, Object> store, Long userId, Double lat, Double lon) {
		Map<String, Object> json = new LinkedHashMap<String, Object>(store);
		json.put("online", Boolean.TRUE.equals(store.get("online")));
		json.put("favorite", userId != null && favourites(userId).contains(num(store.get("id"))));
		json.put("nearby", false);
		json.put("ignorePredefined", false);
		if (lat != null && store.get("latitude") != null) json.put("distance", miles(lat, lon, dbl(store.get("latitude")), dbl(store.get("longitude"))));
		return json;
	}

	private Map<String, Object> priceJson(Map<String, Object> p, long storeId, Map<String, Object> item) {
		Map<String, Object> store = store(storeId);
		List<Object> history = history(p, storeId);
		Map<String, Object> json = map("upcFamilyId", p.get("upcFamilyId"), "priceFamilyId", p.get("priceFamilyId"), "upc", p.get("upc"),
				"productName", p.get("productName"), "primaryBrand", p.get("primaryBrand"), "productType", p.get("productType"),
				"extendedSize", p.get("extendedSize"), "categoryId", p.get("categoryId"), "categoryName", categories.get(num(p.get("categoryId"))),
				"imageUrl", p.get("imageUrl"), "storeId", storeId, "storeName", store.get("shortName"), "storeAddress", store.get("address"),
				"city", store.get("city"), "state", store.get("state"), "postalCode", store.get("postalCode"),
				"latitude", store.get("latitude"), "longitude", store.get("longitude"), "lowestPrice", regular(p, storeId),
				"highestPrice", reference(p), "maxRefPrice", reference(p), "priceMultiple", 1, "inStock", server.accounts.inStock(num(p.get("upcFamilyId")), storeId),
				"marketPriceCount", history.size(), "importAge", Long.toString((System.currentTimeMillis() - (loaded - DAY)) / DAY));
		if (promo(p, storeId) != null) {
			json.put("promoPrice", promo(p, storeId));
			json.put("promoPriceMultiple", 1);
			json.put("promoEndDate", loaded + 7 * DAY);
		}
		if (item != null) {
			json.put("shoppingListItemId", item.get("id"));
			json.put("matchingTerm", item.get("searchTerm"));
		}
		if (Boolean.TRUE.equals(store.get("online"))) json.put("affiliateLink", server.baseUrl() + "/buy?storeId=" + storeId + "&upcFamilyId=" + p.get("upcFamilyId"));
		Map<String, Object> forecast = forecast(num(p.get("priceFamilyId")), storeId);
		if (forecast != null) {
			json.put("estimatedPrice", forecast.get("estimatedPrice"));
			json.put("estimatedPriceMin", forecast.get("estimatedPriceMin"));
			json.put("estimatedPriceMax", forecast.get("estimatedPriceMax"));
			Map<String, Object> regional = map(forecast.get("regional"));
			json.put("estimatedRegionalPrice", regional.get("estimatedRegionalPrice"));
			json.put("estimatedRegionalPriceMin", regional.get("estimatedRegionalPriceMin"));
			json.put("estimatedRegionalPriceMax", regional.get("estimatedRegionalPriceMax"));
		}
		return json;
	}

	/** A SwapProduct over the given stores (cheapest store first), or null when none has a price. */
	Map<String, Object> swapJson(Map<String, Object> p, List<Long> storeIds, boolean withPrices) {
		final Map<String, Object> product = p;
		List<Long> at = new ArrayList<Long>();
		for (long s : storeIds) {
			if (shelf(p, s) != null) at.add(s);
		}
		if (at.isEmpty()) return null;
		at.sort(Comparator.comparingDouble((Long s) -> shelf(product, s)));
		double lowest = shelf(p, at.get(0));
		double reference = reference(p);
		Map<String, Object> json = map("upcFamilyId", p.get("upcFamilyId"), "productName", p.get("productName"), "primaryBrand", p.get("primaryBrand"),
				"productType", p.get("productType"), "lowestPrice", lowest, "imageUrl", p.get("imageUrl"),
				"savings", reference > 0 ? cents(100 - lowest / reference * 100) : 0.0, "maxRefPrice", reference,
				"extendedSize", p.get("extendedSize"), "upc", p.get("upc"), "nutritionInfo", map("upc", p.get("upc")),
				"productDesc", p.get("extendedSize") == null ? p.get("productName") : p.get("productName") + " " + p.get("extendedSize"), "categoryId", p.get("categoryId"), "categoryName", categories.get(num(p.get("categoryId"))));
		if (withPrices) {
			List<Object> prices = new ArrayList<Object>();
			for (long s : at) prices.add(priceJson(p, s, null));
			json.put("prices", prices);
		}
		return json;
	}

	private Map<String, Object> upcJson(Map<String, Object> p, Long storeId) {
		Map<String, Object> store = storeId == null ? new HashMap<String, Object>() : store(storeId);
		return map("upcFamilyId", p.get("upcFamilyId"), "productId", p.get("upcFamilyId"), "upc", p.get("upc"), "productName", p.get("productName"),
				"priceFamilyId", p.get("priceFamilyId"), "priceFamilyName", p.get("priceFamilyName"), "primaryBrand", p.get("primaryBrand"),
				"productType", p.get("productType"), "extendedSize", p.get("extendedSize"), "imageSource", p.get("imageUrl"),
				"upcDifferentiator", map(p.get("attributes")).get("FLAVOR"),
				"categories", categories.containsKey(num(p.get("categoryId")))
						? List.of(map("categoryId", p.get("categoryId"), "categoryName", categories.get(num(p.get("categoryId"))))) : List.of(),
				"lowestPrice", storeId == null ? null : shelf(p, storeId), "highestPrice", reference(p),
				"storeId", storeId, "storeName", store.get("shortName"), "streetAddress", store.get("address"),
				"city", store.get("city"), "state", store.get("state"), "latitude", store.get("latitude"), "longitude", store.get("longitude"));
	}

	/** Log-normal estimate of a price from its history: median, 90% range and sigma. */
	private static double[] estimate(List<Double> prices) {
		double mu = 0;
		for (double p : prices) mu += Math.log(p) / prices.size();
		double variance = 0;
		for (double p : prices) variance += (Math.log(p) - mu) * (Math.log(p) - mu) / prices.size();
		double sigma = Math.max(Math.sqrt(variance), 0.02);
		return new double[] { cents(Math.exp(mu)), cents(Math.exp(mu - 1.645 * sigma)), cents(Math.exp(mu + 1.645 * sigma)), sigma };
	}

	/** The forecast of a price family in a store from the history held, with the regional one over all stores. */
	private Map<String, Object> forecast(long priceFamilyId, long storeId) {
		List<Double> local = new ArrayList<Double>();
		List<Double> all = new ArrayList<Double>();
		Set<String> storesWithPrices = new HashSet<String>();
		for (Map<String, Object> p : products.values()) {
			if (num(p.get("priceFamilyId")) != priceFamilyId) continue;
			for (Map.Entry<String, Object> e : map(p.get("prices")).entrySet()) {
				for (Object price : list(e.getValue())) {
					all.add(dbl(price));
					if (e.getKey().equals(Long.toString(storeId))) local.add(dbl(price));
				}
				storesWithPrices.add(e.getKey());
			}
		}
		if (all.isEmpty()) return null;
		double[] here = estimate(local.isEmpty() ? all : local);
		Map<String, Object> forecast = map("estimatedPrice", here[0], "estimatedPriceMin", here[1], "estimatedPriceMax", here[2], "sigma", here[3]);
		if (storesWithPrices.size() > 1) {
			double[] region = estimate(all);
			forecast.put("regional", map("estimatedRegionalPrice", region[0], "estimatedRegionalPriceMin", region[1],
					"estimatedRegionalPriceMax", region[2], "regionalSigma", region[3]));
		}
		return forecast;
	}

	// --- Store scope of a search

	/** Where an address line is: the stores named by its postal code, else by its city. */
	private double[] locate(String address) {
		if (address == null) return null;
		for (String key : new String[] { "postalCode", "city" }) {
			double lat = 0, lon = 0;
			int n = 0;
			for (Map<String, Object> s : stores.values()) {
				if (s.get(key) != null && s.get("latitude") != null && address.toLowerCase().contains(str(s.get(key)).toLowerCase())) {
					lat += dbl(s.get("latitude"));
					lon += dbl(s.get("longitude"));
					n++;
				}
			}
			if (n > 0) return new double[] { lat / n, lon / n };
		}
		return null;
	}

	/**
	 * The stores a search covers: the STORE_ID filters; else the stores within radius miles of the
	 * address (locationExpr) plus the online stores; else (no address, or a blank one) all stores.
	 */
	private List<Long> scope(Map<String, Object> params, List<Object> filters) {
		List<Long> scope = new ArrayList<Long>();
		for (Object o : filters) {
			long id = num(map(o).get("idValue"));
			if ("STORE_ID".equals(map(o).get("filterType")) && !scope.contains(id)) scope.add(num(store(id).get("id")));
		}
		if (!scope.isEmpty()) return scope;
		// A device whose geocoder found no address sends a blank one.
		if (params.get("locationExpr") == null || str(params.get("locationExpr")).trim().isEmpty()) return new ArrayList<Long>(stores.keySet());
		double[] place = locate(str(params.get("locationExpr")));
		double radius = dbl(params.get("radius")) == null ? 40 : dbl(params.get("radius"));
		for (Map<String, Object> s : stores.values()) {
			boolean near = place != null && s.get("latitude") != null && miles(place[0], place[1], dbl(s.get("latitude")), dbl(s.get("longitude"))) <= radius;
			if (near || Boolean.TRUE.equals(s.get("online"))) scope.add(num(s.get("id")));
		}
		return scope;
	}

	// --- Handlers: products

	Object suggest(Req r) {
		String term = BackendServer.required("term", r.q("term")).trim().toLowerCase();
		Set<String> suggestions = new LinkedHashSet<String>();
		for (String key : new String[] { "productType", "productName" }) {
			for (Map<String, Object> p : products.values()) {
				if (str(p.get(key)) != null && str(p.get(key)).toLowerCase().contains(term) && suggestions.size() < 10) suggestions.add(str(p.get(key)));
			}
		}
		return new ArrayList<String>(suggestions);
	}

	Object search(Req r) {
		List<Object> filters = list(r.body.get("filters"));
		List<Object> kept = new ArrayList<Object>();
		// Excluded products are still listed, so the app can show them as excluded. A UPC family
		// (a mission's product) stands for its price family here, whose other products can replace it.
		for (Object o : filters) {
			String type = str(map(o).get("filterType"));
			if ("UPC_FAMILY_ID".equals(type)) kept.add(map("filterType", "PRICE_FAMILY_ID", "idValue", product(num(map(o).get("idValue"))).get("priceFamilyId")));
			else if (!"UPC_FAMILY_ID_EXCLUSION".equals(type)) kept.add(o);
		}
		List<Long> scope = scope(r.body, filters);
		boolean withPrices = Boolean.TRUE.equals(r.body.get("retrievePricesYn"));
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> p : matching(r.b("searchTerm"), kept)) {
			Map<String, Object> swap = swapJson(p, scope, withPrices);
			if (swap != null) results.add(swap);
		}
		if ("savings".equals(r.b("sortBy"))) results.sort(Comparator.comparingDouble((Map<String, Object> s) -> -dbl(s.get("savings"))));
		if ("price".equals(r.b("sortBy"))) results.sort(Comparator.comparingDouble((Map<String, Object> s) -> dbl(s.get("lowestPrice"))));
		for (int i = 0; i < results.size(); i++) results.get(i).put("displayOrder", i);
		int start = (int) Math.min(results.size(), Math.max(0, num(r.body.get("start"))));
		int limit = r.body.get("limit") == null ? results.size() : (int) num(r.body.get("limit"));
		return map("results", results.subList(start, Math.min(results.size(), start + Math.max(0, limit))));
	}

	/** Facets of the products in scope: their categories and the values of each attribute type, counted. */
	Object attributes(Req r) {
		List<Object> filters = list(r.body.get("filters"));
		List<Object> kept = new ArrayList<Object>();
		for (Object o : filters) {
			String type = str(map(o).get("filterType"));
			if ("MPH_NODE_ID".equals(type) || "UPC_FAMILY_ID_EXCLUSION".equals(type)) kept.add(o);
		}
		List<Long> scope = scope(r.body, filters);
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> p : matching(r.b("searchTerm"), kept)) {
			if (swapJson(p, scope, false) != null) found.add(p);
		}
		int limit = r.body.get("limit") == null ? Integer.MAX_VALUE : (int) num(r.body.get("limit"));
		List<Object> types = new ArrayList<Object>();
		Map<Long, Integer> perCategory = new LinkedHashMap<Long, Integer>();
		for (Map<String, Object> p : found) perCategory.merge(num(p.get("categoryId")), 1, Integer::sum);
		List<Object> categoryValues = new ArrayList<Object>();
		for (Map.Entry<Long, Integer> e : perCategory.entrySet()) {
			categoryValues.add(map("filterType", "MPH_NODE_ID", "idValue", e.getKey(), "nameValue", categories.get(e.getKey()), "valueCount", e.getValue()));
		}
		if (!categoryValues.isEmpty()) types.add(map("name", "Category", "attributeType", "MPH_NODE_ID", "attributes", categoryValues));
		for (Object o : attributeTypes) {
			String type = str(map(o).get("attributeType"));
			Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
			for (Map<String, Object> p : found) {
				if (attribute(p, type) != null) counts.merge(attribute(p, type), 1, Integer::sum);
			}
			List<Object> values = new ArrayList<Object>();
			for (Map.Entry<String, Integer> e : counts.entrySet()) {
				if (values.size() < limit) values.add(map("filterType", type, "nameValue", e.getKey(), "valueCount", e.getValue()));
			}
			if (!values.isEmpty()) types.add(map("name", map(o).get("name"), "attributeType", type, "attributes", values));
		}
		return types;
	}

	Object upc(Req r) {
		Map<String, Object> p = productByUpc(r.path.group(1));
		if (p == null) throw refuse(404, "No product with UPC " + r.path.group(1));
		return upcJson(p, cheapestStore(p, stores.keySet()));
	}

	/** Products of the same category (and, unless varied, brand and size) in each store, cheapest first. */
	Object similar(Req r) {
		Map<String, Object> p = product(r.ql("upcFamilyId"));
		boolean varyBrand = "true".equals(r.q("varyBrand"));
		boolean varySize = "true".equals(r.q("varySize"));
		int limit = r.q("limit") == null ? 10 : (int) r.ql("limit");
		List<Long> storeIds = r.q("storeIds") == null ? new ArrayList<Long>(stores.keySet()) : ids(r.q("storeIds"));
		Map<String, Object> perStore = new LinkedHashMap<String, Object>();
		for (final long s : storeIds) {
			store(s);
			List<Map<String, Object>> similar = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> q : products.values()) {
				if (q != p && shelf(q, s) != null && num(q.get("categoryId")) == num(p.get("categoryId"))
						&& (varyBrand || String.valueOf(q.get("primaryBrand")).equals(String.valueOf(p.get("primaryBrand"))))
						&& (varySize || String.valueOf(q.get("extendedSize")).equals(String.valueOf(p.get("extendedSize"))))) similar.add(q);
			}
			similar.sort(Comparator.comparingDouble((Map<String, Object> q) -> shelf(q, s)));
			List<Object> json = new ArrayList<Object>();
			for (Map<String, Object> q : similar.subList(0, Math.min(limit, similar.size()))) json.add(upcJson(q, s));
			if (!json.isEmpty()) perStore.put(Long.toString(s), json);
		}
		return perStore;
	}

	Object details(Req r) {
		Map<String, Object> p = product(r.id(1));
		return map("productDetails", p.get("description") != null ? p.get("description") : p.get("productName"));
	}

	Object forecast(Req r) {
		Map<String, Object> forecast = forecast(r.ql("priceFamilyId"), r.ql("storeId"));
		if (forecast == null) throw refuse(404, "No price history for price family " + r.q("priceFamilyId"));
		return forecast;
	}

	/**
	 * Prices of a list's items in the given stores: per item and store the cheapest of the item's
	 * products; items priced nowhere are not found, with an option in the first store when asked;
	 * the user's own replacements (price submissions marked as replacements) when asked.
	 */
	Object prices(Req r) {
		Map<String, Object> list = server.accounts.shoppingList(r.ql("shoppingListId"));
		List<Long> storeIds = ids(r.q("storeIds"));
		for (long s : storeIds) store(s);
		boolean replacements = "true".equals(r.q("wReplacements"));
		boolean options = "true".equals(r.q("wNotFoundOptions"));
		List<Object> prices = new ArrayList<Object>();
		List<Object> notFound = new ArrayList<Object>();
		Map<String, Object> userReplacements = new LinkedHashMap<String, Object>();
		Map<String, Object> notFoundOptions = new LinkedHashMap<String, Object>();
		for (Object o : list(list.get("_items"))) {
			Map<String, Object> item = map(o);
			String itemId = str(item.get("id"));
			List<Object> values = list(item.get("values"));
			List<Map<String, Object>> candidates = matching(str(item.get("searchTerm")), values);
			boolean found = false;
			for (long s : storeIds) {
				Map<String, Object> best = cheapestProduct(candidates, s);
				if (best != null) {
					prices.add(priceJson(best, s, item));
					found = true;
				}
			}
			if (!found) {
				notFound.add(server.accounts.itemJson(item, null));
				Long category = null;
				for (Object v : values) {
					if ("MPH_NODE_ID".equals(map(v).get("filterType"))) category = num(map(v).get("idValue"));
				}
				if (category == null && !candidates.isEmpty()) category = num(candidates.get(0).get("categoryId"));
				if (options && category != null && !storeIds.isEmpty()) {
					List<Object> sameCategory = new ArrayList<Object>();
					sameCategory.add(map("filterType", "MPH_NODE_ID", "idValue", category));
					for (Object v : values) {
						if ("UPC_FAMILY_ID_EXCLUSION".equals(map(v).get("filterType"))) sameCategory.add(v);
					}
					// The same kind of product first (the item's term), else anything of its category.
					Map<String, Object> option = cheapestProduct(matching(str(item.get("searchTerm")), sameCategory), storeIds.get(0));
					if (option == null) option = cheapestProduct(matching(null, sameCategory), storeIds.get(0));
					if (option != null) notFoundOptions.put(itemId, swapJson(option, storeIds.subList(0, 1), false));
				}
			}
			Map<String, Object> replacement = replacements ? server.accounts.replacement(num(list.get("userId")), num(item.get("id")), storeIds) : null;
			if (replacement != null) {
				Map<String, Object> p = products.get(num(replacement.get("productId")));
				userReplacements.put(itemId, map("productInfo", p == null ? null : swapJson(p, new ArrayList<Long>(stores.keySet()), false),
						"userSubmission", server.accounts.submissionJson(replacement)));
			}
		}
		return map("prices", prices, "notFoundItems", notFound, "userReplacements", userReplacements, "notFoundOptions", notFoundOptions);
	}

	/** The page an online store's affiliate link opens. */
	String buyPage(Map<String, String> query) {
		Map<String, Object> store = store(BackendServer.number("storeId", query.get("storeId")));
		Map<String, Object> p = product(BackendServer.number("upcFamilyId", query.get("upcFamilyId")));
		Double price = shelf(p, num(store.get("id")));
		if (price == null) throw refuse(404, store.get("longName") + " does not sell " + p.get("productName"));
		return "<html><body><h1>" + store.get("longName") + "</h1><p>" + p.get("productName") + " " + p.get("extendedSize")
				+ ": $" + String.format(java.util.Locale.US, "%.2f", price) + "</p></body></html>";
	}

	// --- Handlers: stores

	private Set<Long> favourites(long userId) {
		return favourites.computeIfAbsent(userId, k -> new LinkedHashSet<Long>());
	}

	private List<Object> nearest(double lat, double lon, double radius, int limit, Long userId) {
		List<Map<String, Object>> near = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> s : stores.values()) {
			if (s.get("latitude") != null) {
				Map<String, Object> json = storeJson(s, userId, lat, lon);
				if (dbl(json.get("distance")) <= radius) near.add(json);
			}
		}
		near.sort(Comparator.comparingDouble((Map<String, Object> s) -> dbl(s.get("distance"))));
		return new ArrayList<Object>(near.subList(0, Math.min(limit, near.size())));
	}

	Object storesAround(Req r) {
		long userId = num(server.accounts.user(r.id(1)).get("id"));
		int limit = r.q("limit") == null ? Integer.MAX_VALUE : (int) r.ql("limit");
		return nearest(r.qd("usrLat"), r.qd("usrLng"), Double.MAX_VALUE, limit, userId);
	}

	Object storesInRadius(Req r) {
		return nearest(r.qd("lat"), r.qd("lon"), r.qd("radius"), Integer.MAX_VALUE, null);
	}

	Object onlineStores(Req r) {
		Long userId = r.q("userId") == null ? null : num(server.accounts.user(r.ql("userId")).get("id"));
		List<Object> online = new ArrayList<Object>();
		for (Map<String, Object> s : stores.values()) {
			if (Boolean.TRUE.equals(s.get("online"))) online.add(storeJson(s, userId, null, null));
		}
		return online;
	}

	Object favouriteStores(Req r) {
		long userId = num(server.accounts.user(r.id(1)).get("id"));
		List<Object> json = new ArrayList<Object>();
		for (long id : favourites(userId)) json.add(storeJson(store(id), userId, null, null));
		return json;
	}

	Object favourite(Req r, boolean favourite) {
		long userId = num(server.accounts.user(r.id(1)).get("id"));
		store(r.id(2));
		if (favourite) favourites(userId).add(r.id(2));
		else favourites(userId).remove(r.id(2));
		return null;
	}

	/** The user's store set: kept while its centre is within the radius, else made of the nearest stores. */
	Object storeSet(Req r) {
		long userId = num(server.accounts.user(r.id(1)).get("id"));
		double lat = r.qd("lat"), lon = r.qd("lon"), radius = r.qd("radius");
		Map<String, Object> set = storeSets.get(userId);
		if (set == null || miles(dbl(set.get("_lat")), dbl(set.get("_lon")), lat, lon) > radius) {
			List<Long> storeIds = new ArrayList<Long>();
			for (Object s : nearest(lat, lon, radius, STORE_SET_SIZE, null)) storeIds.add(num(map(s).get("id")));
			set = map("id", server.newId(), "storeIds", storeIds, "_lat", lat, "_lon", lon);
			storeSets.put(userId, set);
		}
		return pub(set);
	}
}
