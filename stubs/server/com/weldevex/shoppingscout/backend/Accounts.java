/*
 * Stand-in of the app's backend for the tests and the start: users, their shopping lists and items,
 * and the prices they send in (with the list jobs those prices complete), held in memory.
 */
package com.weldevex.shoppingscout.backend;

import static com.weldevex.shoppingscout.backend.BackendServer.dbl;
import static com.weldevex.shoppingscout.backend.BackendServer.ids;
import static com.weldevex.shoppingscout.backend.BackendServer.list;
import static com.weldevex.shoppingscout.backend.BackendServer.map;
import static com.weldevex.shoppingscout.backend.BackendServer.num;
import static com.weldevex.shoppingscout.backend.BackendServer.pub;
import static com.weldevex.shoppingscout.backend.BackendServer.refuse;
import static com.weldevex.shoppingscout.backend.BackendServer.str;

import com.weldevex.shoppingscout.backend.BackendServer.Req;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Accounts {

	private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

	private final BackendServer server;
	final Map<Long, Map<String, Object>> users = new LinkedHashMap<Long, Map<String, Object>>();
	final Map<Long, Map<String, Object>> lists = new LinkedHashMap<Long, Map<String, Object>>();
	final List<Map<String, Object>> submissions = new ArrayList<Map<String, Object>>();

	Accounts(BackendServer server) {
		this.server = server;
	}

	// --- Users

	Map<String, Object> user(long id) {
		Map<String, Object> user = users.get(id);
		if (user == null) throw refuse(404, "Unknown user " + id);
		return user;
	}

	private Map<String, Object> userByEmail(String email) {
		for (Map<String, Object> u : users.values()) {
			if (email != null && email.trim().equalsIgnoreCase(str(u.get("email")))) return u;
		}
		return null;
	}

	private Map<String, Object> newUser(String email, String password, String facebookId, boolean visitor, Map<String, Object> address) {
		long id = server.newId();
		Map<String, Object> user = new LinkedHashMap<String, Object>();
		user.put("id", id);
		user.put("firstName", "");
		user.put("lastName", "");
		user.put("email", email);
		user.put("imageUrl", null);
		user.put("publicProfileYn", false);
		user.put("visitor", visitor);
		user.put("address", address);
		user.put("_password", password);
		user.put("_facebookUID", facebookId);
		users.put(id, user);
		return user;
	}

	private static Map<String, Object> address(Map<String, Object> from) {
		Map<String, Object> address = new LinkedHashMap<String, Object>();
		for (String key : new String[] { "address1", "city", "postalCode", "state" }) address.put(key, from.get(key));
		return address;
	}

	/** register: a new account from an email not yet registered, with a password or a Facebook id. */
	Object register(Req r) {
		String email = r.b("email") == null ? "" : r.b("email").trim();
		String password = r.b("password") == null ? "" : r.b("password").trim();
		String facebookId = r.b("facebookUID") == null ? "" : r.b("facebookUID");
		if (!email.matches(EMAIL)) throw refuse(400, "Invalid email address");
		if (userByEmail(email) != null) throw refuse(409, "An account with this email already exists");
		if (password.isEmpty() && facebookId.isEmpty()) throw refuse(400, "A password is required");
		Map<String, Object> user = newUser(email, password, facebookId, false, address(r.body));
		user.put("firstName", r.b("firstName") == null ? "" : r.b("firstName"));
		user.put("lastName", r.b("lastName") == null ? "" : r.b("lastName"));
		return pub(user);
	}

	/** users/getUser: log in by email and the Base64 of the password. */
	Object logIn(Req r) {
		Map<String, Object> user = userByEmail(r.b("email"));
		if (user == null) throw refuse(404, "That email isn't registered");
		String password;
		try {
			password = new String(Base64.getMimeDecoder().decode(BackendServer.required("password", r.b("password"))), StandardCharsets.UTF_8).trim();
		} catch (IllegalArgumentException e) {
			throw refuse(400, "The password is not Base64");
		}
		if (str(user.get("_password")).isEmpty() || !password.equals(user.get("_password"))) throw refuse(404, "The password didn't match that account");
		return pub(user);
	}

	/** users/getUserByEmailFbId: the account of a Facebook id, or of the email (which then gets the id). */
	Object facebookUser(Req r) {
		String facebookId = BackendServer.required("facebookUID", r.b("facebookUID"));
		for (Map<String, Object> u : users.values()) {
			if (facebookId.equals(u.get("_facebookUID"))) return pub(u);
		}
		Map<String, Object> user = userByEmail(r.b("email"));
		if (user == null) throw refuse(404, "No account for this Facebook user");
		user.put("_facebookUID", facebookId);
		return pub(user);
	}

	Object verifyEmail(Req r) {
		if (userByEmail(BackendServer.required("email", r.q("email"))) == null) throw refuse(404, "That email isn't registered");
		return null;
	}

	Object visitor(Req r) {
		return pub(newUser(null, "", "", true, address(new LinkedHashMap<String, Object>())));
	}

	/** forgotPassword/sendEmail.json: a known email gets a new temporary password (kept as the user's "_password"). */
	Map<String, Object> forgotPassword(String email) {
		Map<String, Object> user = userByEmail(email);
		if (user == null) return map("result", "failure");
		String letters = "abcdefghjkmnpqrstuvwxyz23456789";
		StringBuilder password = new StringBuilder();
		SecureRandom random = new SecureRandom();
		for (int i = 0; i < 8; i++) password.append(letters.charAt(random.nextInt(letters.length())));
		user.put("_password", password.toString());
		return map("result", "success");
	}

	/** PUT v2/users/{id}: the profile (names, email, address, photo URL and, when given, a new password). */
	Object updateProfile(Req r) {
		Map<String, Object> user = user(r.id(1));
		if (r.body.get("id") != null && num(r.body.get("id")) != r.id(1)) throw refuse(400, "The user id does not match");
		if (Boolean.TRUE.equals(user.get("visitor"))) throw refuse(403, "You can't do this operation as visitor!");
		String email = r.b("email") == null ? "" : r.b("email").trim();
		if (!email.matches(EMAIL)) throw refuse(400, "Invalid email address");
		Map<String, Object> other = userByEmail(email);
		if (other != null && other != user) throw refuse(409, "An account with this email already exists");
		user.put("firstName", r.b("firstName") == null ? "" : r.b("firstName"));
		user.put("lastName", r.b("lastName") == null ? "" : r.b("lastName"));
		user.put("email", email);
		user.put("address", address(map(r.body.get("address"))));
		user.put("imageUrl", r.b("imageUrl") == null || r.b("imageUrl").isEmpty() ? null : r.b("imageUrl"));
		if (r.body.get("publicProfileYn") != null) user.put("publicProfileYn", Boolean.TRUE.equals(r.body.get("publicProfileYn")));
		if (r.b("password") != null && !r.b("password").isEmpty()) user.put("_password", r.b("password").trim());
		return pub(user);
	}

	Object profileImage(Req r) {
		Map<String, Object> user = user(r.id(1));
		byte[] image = r.part("multipartFile");
		if (image == null || image.length == 0) throw refuse(400, "No image sent");
		user.put("imageUrl", server.saveImage(image));
		return map("url", user.get("imageUrl"));
	}

	// --- Lists and items

	Map<String, Object> shoppingList(long id) {
		Map<String, Object> list = lists.get(id);
		if (list == null) throw refuse(404, "Unknown shopping list " + id);
		return list;
	}

	private Map<String, Object> item(Map<String, Object> list, long itemId) {
		for (Object o : list(list.get("_items"))) {
			if (num(map(o).get("id")) == itemId) return map(o);
		}
		throw refuse(404, "Unknown item " + itemId);
	}

	/** A new list; mission lists (missionId not null) are kept out of the user's lists. */
	Map<String, Object> newList(long userId, String name, Long missionId) {
		long id = server.newId();
		long now = System.currentTimeMillis();
		Map<String, Object> list = map("id", id, "userId", userId, "name", name, "status", "ACTIVE", "dateCreated", now, "lastModification", now,
				"_items", new ArrayList<Object>(), "_missionId", missionId);
		if (missionId == null) list.put("jobInstance", map("id", server.newId(), "incentive", server.catalogue.jobIncentive));
		lists.put(id, list);
		return list;
	}

	private static void touch(Map<String, Object> list) {
		list.put("lastModification", System.currentTimeMillis());
	}

	Map<String, Object> listJson(Map<String, Object> list) {
		Map<String, Object> json = pub(list);
		json.put("itemCount", list(list.get("_items")).size());
		return json;
	}

	/** A value of an item, as the app reads it. */
	private Map<String, Object> value(Object from, long itemId) {
		long now = System.currentTimeMillis();
		return map("id", server.newId(), "filterType", map(from).get("filterType"), "idValue", map(from).get("idValue"),
				"nameValue", map(from).get("nameValue"), "valueCount", map(from).get("valueCount"), "shoppingListItemId", itemId,
				"dateCreated", now, "dateLastUpdated", now);
	}

	private List<Object> values(List<Object> from, long itemId) {
		List<Object> values = new ArrayList<Object>();
		for (Object v : from) values.add(value(v, itemId));
		return values;
	}

	/** A new item of a list, labelled by a term, with values like the given ones. */
	Map<String, Object> newItem(Map<String, Object> list, String label, String searchTerm, List<Object> values, Long sourceItemId) {
		long id = server.newId();
		Map<String, Object> item = map("id", id, "label", label, "searchTerm", searchTerm, "quantity", 1.0, "status", "ACTIVE",
				"dateCreated", System.currentTimeMillis(), "resetItemsYn", false, "copyCount", 0, "values", values(values, id),
				"sourceShoppingListItemId", sourceItemId);
		list(list.get("_items")).add(item);
		touch(list);
		return item;
	}

	/** An item as the app reads it; with store ids, the ones where it can be bought (availStoreIds). */
	Map<String, Object> itemJson(Map<String, Object> item, List<Long> storeIds) {
		Map<String, Object> json = pub(item);
		if (storeIds != null) {
			List<Long> available = server.catalogue.availability(str(item.get("searchTerm")), list(item.get("values")), storeIds);
			if (!available.isEmpty()) json.put("availStoreIds", available);
		}
		return json;
	}

	/** A user's copy of a list (a mission's list), each item pointing at the item it copies. */
	Map<String, Object> copyList(Map<String, Object> source, long userId, long missionId) {
		Map<String, Object> copy = newList(userId, str(source.get("name")), missionId);
		for (Object o : list(source.get("_items"))) {
			Map<String, Object> item = map(o);
			newItem(copy, str(item.get("label")), str(item.get("searchTerm")), list(item.get("values")), num(item.get("id")));
		}
		return copy;
	}

	/** v2/users/{id}/shoppingLists: the user's lists changed on or after dateEnd (yyyyMMdd; 00000000 for all). */
	Object userLists(Req r) {
		long userId = num(user(r.id(1)).get("id"));
		long since = 0;
		String dateEnd = r.q("dateEnd");
		if (dateEnd != null && !dateEnd.matches("0+")) {
			try {
				since = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(dateEnd).getTime();
			} catch (ParseException e) {
				throw refuse(400, "Bad dateEnd " + dateEnd);
			}
		}
		List<Object> json = new ArrayList<Object>();
		for (Map<String, Object> list : lists.values()) {
			if (num(list.get("userId")) == userId && list.get("_missionId") == null && num(list.get("lastModification")) >= since) json.add(listJson(list));
		}
		return json;
	}

	/** POST v2/shoppingLists: answers the new list's id. */
	Object createList(Req r) {
		Map<String, Object> user = user(num(r.body.get("userId")));
		String name = r.b("name") == null ? "" : r.b("name").trim();
		if (name.isEmpty()) throw refuse(400, "You have to set a name.");
		Map<String, Object> list = newList(num(user.get("id")), name, null);
		if (r.b("status") != null) list.put("status", r.b("status"));
		return list.get("id");
	}

	private Map<String, Object> ownList(long id, Object userId) {
		Map<String, Object> list = shoppingList(id);
		if (userId != null && num(userId) != num(list.get("userId"))) throw refuse(403, "The list belongs to another user");
		return list;
	}

	Object updateList(Req r) {
		Map<String, Object> list = ownList(r.id(1), r.body.get("userId"));
		String name = r.b("name") == null ? "" : r.b("name").trim();
		if (name.isEmpty()) throw refuse(400, "You have to set a name.");
		list.put("name", name);
		if (r.b("status") != null) list.put("status", r.b("status"));
		if (r.body.containsKey("imageUrl")) list.put("imageUrl", r.b("imageUrl"));
		touch(list);
		return listJson(list);
	}

	/** DELETE v2/shoppingLists/{id}: the list is kept as DELETED, so the next sync removes it from the app. */
	Object deleteList(Req r) {
		Map<String, Object> list = shoppingList(r.id(1));
		list.put("status", "DELETED");
		touch(list);
		return null;
	}

	Object listImage(Req r) {
		Map<String, Object> list = shoppingList(r.id(1));
		byte[] image = r.part("multipartFile");
		if (image == null || image.length == 0) throw refuse(400, "No image sent");
		list.put("imageUrl", server.saveImage(image));
		touch(list);
		return map("url", list.get("imageUrl"));
	}

	Object items(Req r) {
		Map<String, Object> list = shoppingList(r.id(1));
		List<Long> storeIds = ids(r.q("storeIds"));
		List<Object> json = new ArrayList<Object>();
		for (Object item : list(list.get("_items"))) json.add(itemJson(map(item), storeIds));
		return json;
	}

	/** v2/shoppingLists/{id}/quickAdd: an item from a typed term, tied to the product or category it names. */
	Object quickAdd(Req r) {
		Map<String, Object> list = shoppingList(r.id(1));
		if (!"ACTIVE".equals(list.get("status"))) throw refuse(409, "The list was deleted");
		String term = BackendServer.required("term", r.q("term")).trim();
		return itemJson(newItem(list, term, term, server.catalogue.valuesFor(term), null), ids(r.q("storeIds")));
	}

	/** PUT v2/shoppingLists/{id}/items/{itemId}: the item with the values sent (a swap, exclusions or filters). */
	Object updateItem(Req r) {
		Map<String, Object> list = shoppingList(r.id(1));
		Map<String, Object> item = item(list, r.id(2));
		if (r.body.get("id") != null && num(r.body.get("id")) != r.id(2)) throw refuse(400, "The item id does not match");
		if (r.body.get("shoppingListId") != null && num(r.body.get("shoppingListId")) != r.id(1)) throw refuse(400, "The list id does not match");
		for (String key : new String[] { "label", "searchTerm", "quantity", "status", "note", "resetItemsYn", "copyCount" }) {
			if (r.body.containsKey(key)) item.put(key, r.body.get(key));
		}
		if (r.body.containsKey("values")) item.put("values", values(list(r.body.get("values")), r.id(2)));
		touch(list);
		return itemJson(item, null);
	}

	Object deleteItem(Req r) {
		Map<String, Object> list = shoppingList(r.id(1));
		list(list.get("_items")).remove(item(list, r.id(2)));
		touch(list);
		return null;
	}

	// --- Price submissions and list jobs

	/** A submission as the app reads it (Submission); productId is the UPC family id. */
	Map<String, Object> submissionJson(Map<String, Object> s) {
		Map<String, Object> json = map("id", s.get("id"), "dateSubmitted", s.get("dateSubmitted"), "storeId", num(s.get("storeId")),
				"productId", s.get("productId"), "prodDescription", s.get("prodDescription"), "upc", s.get("upc"),
				"regPrice", s.get("regPrice"), "salePrice", s.get("salePrice"), "loyaltyPrice", s.get("loyaltyPrice"),
				"promoExpireDate", s.get("promoExpireDate"));
		for (String key : new String[] { "regPriceMultiple", "salePriceMultiple", "loyaltyPriceMultiple" }) json.put(key, Math.max(1, num(s.get(key))));
		return json;
	}

	/**
	 * Keeps one price sent in. A UPC the catalogue lacks, sent with a description, becomes a new
	 * product (with the photo and, when given, the price at the store).
	 */
	private Map<String, Object> addSubmission(long userId, Map<String, Object> in) {
		if (in.get("userId") != null && num(in.get("userId")) != userId) throw refuse(400, "The user id does not match");
		Long storeId = in.get("storeId") == null ? null : num(in.get("storeId"));
		if (storeId != null) server.catalogue.store(storeId);
		for (String key : new String[] { "regPrice", "salePrice", "loyaltyPrice" }) {
			if (in.get(key) != null && (dbl(in.get(key)) == null || dbl(in.get(key)) <= 0)) throw refuse(400, "A price must be above zero");
		}
		Map<String, Object> product = num(in.get("upcFamilyId")) > 0 ? server.catalogue.product(num(in.get("upcFamilyId")))
				: server.catalogue.productByUpc(str(in.get("upc")));
		Map<String, Object> s = new LinkedHashMap<String, Object>(in);
		s.remove("img");
		s.remove("offerImg");
		if (in.get("img") != null) s.put("imageUrl", server.saveImage(Base64.getMimeDecoder().decode(str(in.get("img")))));
		if (in.get("offerImg") != null) s.put("offerImageUrl", server.saveImage(Base64.getMimeDecoder().decode(str(in.get("offerImg")))));
		if (product == null && in.get("upc") != null && str(in.get("prodDescription")) != null && !str(in.get("prodDescription")).trim().isEmpty()) {
			product = server.catalogue.addProduct(str(in.get("upc")), str(in.get("prodDescription")).trim(), in.get("totalSize"), in.get("uom"), str(s.get("imageUrl")));
			if (storeId != null && dbl(in.get("regPrice")) != null) server.catalogue.addPrice(product, storeId, dbl(in.get("regPrice")) / Math.max(1, num(in.get("regPriceMultiple"))));
		}
		s.put("id", server.newId());
		s.put("userId", userId);
		s.put("dateSubmitted", System.currentTimeMillis());
		s.put("productId", product == null ? 0L : num(product.get("upcFamilyId")));
		if (s.get("upc") == null && product != null) s.put("upc", product.get("upc"));
		submissions.add(s);
		return s;
	}

	Object userSubmissions(Req r) {
		long userId = num(user(r.id(1)).get("id"));
		List<Object> json = new ArrayList<Object>();
		for (Map<String, Object> s : submissions) {
			if (num(s.get("userId")) == userId) json.add(submissionJson(s));
		}
		return json;
	}

	Object submitPrice(Req r) {
		return submissionJson(addSubmission(num(user(r.id(1)).get("id")), r.body));
	}

	Object submitPrices(Req r) {
		long userId = num(user(r.id(1)).get("id"));
		List<Object> sent = list(r.body.get("priceInfoList"));
		if (sent.isEmpty()) throw refuse(400, "No prices sent");
		List<Object> json = new ArrayList<Object>();
		for (Object o : sent) json.add(submissionJson(addSubmission(userId, map(o))));
		return json;
	}

	/** Whether the latest price sent for the product at the store found it on the shelf; with none, in stock. */
	boolean inStock(long productId, long storeId) {
		boolean inStock = true;
		for (Map<String, Object> s : submissions) {
			if (num(s.get("productId")) == productId && num(s.get("storeId")) == storeId) inStock = !Boolean.FALSE.equals(s.get("inStock"));
		}
		return inStock;
	}

	/** The user's latest price for a list item sent as a replacement, in one of the stores. */
	Map<String, Object> replacement(long userId, long itemId, List<Long> storeIds) {
		Map<String, Object> latest = null;
		for (Map<String, Object> s : submissions) {
			if (num(s.get("userId")) == userId && num(s.get("shoppingListItemId")) == itemId && Boolean.TRUE.equals(s.get("isReplacement"))
					&& storeIds.contains(num(s.get("storeId")))) latest = s;
		}
		return latest;
	}

	/** The latest price sent for a list item within a mission reservation. */
	Map<String, Object> missionSubmission(long reservationId, long itemId) {
		Map<String, Object> latest = null;
		for (Map<String, Object> s : submissions) {
			if (num(s.get("priceShopUserMissionId")) == reservationId && num(s.get("shoppingListItemId")) == itemId) latest = s;
		}
		return latest;
	}

	/** v2/jobQueue/verifyComplete: a list's job is complete once every item of the list has a price sent in. */
	Object verifyJob(Req r) {
		long jobId = r.ql("jobQueueId");
		for (Map<String, Object> list : lists.values()) {
			Map<String, Object> job = map(list.get("jobInstance"));
			if (num(job.get("id")) != jobId) continue;
			int missing = 0;
			for (Object item : list(list.get("_items"))) {
				boolean priced = false;
				for (Map<String, Object> s : submissions) priced |= num(s.get("shoppingListItemId")) == num(map(item).get("id"));
				if (!priced) missing++;
			}
			if (list(list.get("_items")).isEmpty()) throw refuse(409, "The job is not complete: the list has no items");
			if (missing > 0) throw refuse(409, "The job is not complete: " + missing + " items have no price");
			return job;
		}
		throw refuse(404, "Unknown job " + jobId);
	}
}
