/*
 * Stand-in of the app's backend for the tests and the start: price-check missions from the
 * catalogue, their reservations, the checking of submitted prices, stats and the leaderboard.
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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Missions {

	private static final long DAY = 24L * 60 * 60 * 1000;
	/** The app's own limits: 5 submits per reservation, 10 open reservations per user. */
	private static final int MAX_SUBMITS = 5;
	private static final int MAX_RESERVED = 10;
	/** Share of credible prices a mission needs to pass. */
	private static final double PASS_SCORE = 0.8;

	private final BackendServer server;
	final Map<Long, Map<String, Object>> missions = new LinkedHashMap<Long, Map<String, Object>>();
	final Map<Long, Map<String, Object>> reservations = new LinkedHashMap<Long, Map<String, Object>>();

	/** Each catalogue mission gets its list of products to price, open from yesterday for its days. */
	Missions(BackendServer server) {
		this.server = server;
		long now = System.currentTimeMillis();
		for (Object o : server.catalogue.missions) {
			Map<String, Object> data = map(o);
			long id = num(data.get("id"));
			server.catalogue.store(num(data.get("storeId")));
			Map<String, Object> list = server.accounts.newList(0, str(data.get("missionTitle")), id);
			for (Object upcFamilyId : list(data.get("products"))) {
				Map<String, Object> p = server.catalogue.product(num(upcFamilyId));
				List<Object> values = new ArrayList<Object>();
				values.add(map("filterType", "MPH_NODE_ID", "idValue", p.get("categoryId")));
				values.add(map("filterType", "UPC_FAMILY_ID", "idValue", p.get("upcFamilyId"), "nameValue", p.get("productName")));
				server.accounts.newItem(list, str(p.get("productName")), str(p.get("productType")), values, null);
			}
			missions.put(id, map("id", id, "missionTitle", data.get("missionTitle"), "missionDesc", data.get("missionDesc"),
					"incentiveLevel", data.get("incentiveLevel"), "incentiveId", data.get("incentiveId"), "updateIntervalSec", data.get("updateIntervalSec"),
					"collectionStart", now - DAY, "collectionEnd", now + num(data.get("days")) * DAY, "status", "AVAILABLE",
					"priceShopClient", data.get("client"), "_storeId", data.get("storeId"), "_listId", list.get("id")));
		}
	}

	private Map<String, Object> mission(long id) {
		Map<String, Object> mission = missions.get(id);
		if (mission == null) throw refuse(404, "Unknown mission " + id);
		return mission;
	}

	private Map<String, Object> reservation(long id) {
		Map<String, Object> reservation = reservations.get(id);
		if (reservation == null) throw refuse(404, "Unknown reservation " + id);
		return reservation;
	}

	private Map<String, Object> missionJson(Map<String, Object> m) {
		Map<String, Object> json = pub(m);
		json.put("retailStore", server.catalogue.storeJson(server.catalogue.store(num(m.get("_storeId"))), null, null, null));
		json.put("sourceShoppingList", server.accounts.listJson(server.accounts.shoppingList(num(m.get("_listId")))));
		return json;
	}

	private Map<String, Object> reservationJson(Map<String, Object> r) {
		Map<String, Object> json = pub(r);
		json.put("priceShopMission", missionJson(mission(num(r.get("_missionId")))));
		json.put("userMissionShoppingList", server.accounts.listJson(server.accounts.shoppingList(num(r.get("_listId")))));
		return json;
	}

	private static long due(Map<String, Object> mission) {
		long secs = num(mission.get("updateIntervalSec"));
		return System.currentTimeMillis() + (secs > 0 ? secs : 12 * 60 * 60) * 1000;
	}

	/** Reservations not updated in time are revoked, and their missions open again. */
	private void expire() {
		for (Map<String, Object> r : reservations.values()) {
			if ("ASSIGNED".equals(r.get("qaStatus")) && num(r.get("updateDue")) < System.currentTimeMillis()) {
				r.put("qaStatus", "REVOKED");
				r.put("qaMessage", "The reservation expired");
				mission(num(r.get("_missionId"))).put("status", "AVAILABLE");
			}
		}
	}

	private boolean open(Map<String, Object> m) {
		long now = System.currentTimeMillis();
		return "AVAILABLE".equals(m.get("status")) && num(m.get("collectionStart")) <= now && now < num(m.get("collectionEnd"));
	}

	Object byStores(Req r) {
		expire();
		List<Long> storeIds = ids(r.q("storeIds"));
		List<Object> json = new ArrayList<Object>();
		for (Map<String, Object> m : missions.values()) {
			if (open(m) && storeIds.contains(num(m.get("_storeId")))) json.add(missionJson(m));
		}
		return json;
	}

	Object byPlace(Req r) {
		expire();
		double lat = r.qd("lat"), lon = r.qd("lon"), radius = r.qd("radiusMi");
		List<Object> json = new ArrayList<Object>();
		for (Map<String, Object> m : missions.values()) {
			Map<String, Object> store = server.catalogue.store(num(m.get("_storeId")));
			if (open(m) && miles(lat, lon, dbl(store.get("latitude")), dbl(store.get("longitude"))) <= radius) json.add(missionJson(m));
		}
		return json;
	}

	/** Reserve: the user gets an own copy of the mission's list to price within the update interval. */
	Object reserve(Req r) {
		expire();
		long userId = num(server.accounts.user(r.ql("userId")).get("id"));
		Map<String, Object> mission = mission(r.ql("missionId"));
		if (!open(mission)) throw refuse(409, "This mission is no longer available");
		int reserved = 0;
		for (Map<String, Object> res : reservations.values()) {
			if (num(res.get("userId")) == userId && "ASSIGNED".equals(res.get("qaStatus"))) reserved++;
		}
		if (reserved >= MAX_RESERVED) throw refuse(409, "You have too many reserved missions. Please finish some mission before reserving another.");
		Map<String, Object> list = server.accounts.copyList(server.accounts.shoppingList(num(mission.get("_listId"))), userId, num(mission.get("id")));
		long now = System.currentTimeMillis();
		long id = server.newId();
		Map<String, Object> reservation = map("id", id, "userId", userId, "assignedDate", now, "beginDate", now, "updateDue", due(mission),
				"qaStatus", "ASSIGNED", "paidYn", false, "shoppingListIdsToFix", new ArrayList<Long>(), "submitCount", 0, "percentComplete", 0.0,
				"_missionId", mission.get("id"), "_listId", list.get("id"));
		reservations.put(id, reservation);
		mission.put("status", "RESERVED");
		return reservationJson(reservation);
	}

	Object unreserve(Req r) {
		expire();
		Map<String, Object> reservation = reservation(r.ql("priceShopUserMissionId"));
		if (!"ASSIGNED".equals(reservation.get("qaStatus"))) throw refuse(409, "This mission can't be cancelled any more");
		reservation.put("qaStatus", "REVOKED");
		reservation.put("qaMessage", "Cancelled by the user");
		mission(num(reservation.get("_missionId"))).put("status", "AVAILABLE");
		return null;
	}

	/**
	 * Submit: every item not skipped needs a price sent in for this reservation, and a price counts
	 * as credible when it is near the store's known shelf price. The credibility score is the share
	 * of credible prices; the mission passes from PASS_SCORE on; the other items are to be fixed.
	 */
	Object submit(Req r) {
		expire();
		long id = r.id(1);
		if (r.q("priceShopUserMissionId") != null && r.ql("priceShopUserMissionId") != id) throw refuse(400, "The reservation id does not match");
		Map<String, Object> reservation = reservation(id);
		if (!"ASSIGNED".equals(reservation.get("qaStatus"))) throw refuse(409, "This mission is closed");
		Map<String, Object> mission = mission(num(reservation.get("_missionId")));
		long storeId = num(mission.get("_storeId"));
		List<Long> skipped = ids(r.q("shoppingListIdsToSkip"));
		List<Object> items = list(server.accounts.shoppingList(num(reservation.get("_listId"))).get("_items"));
		List<Long> toFix = new ArrayList<Long>();
		int considered = 0, credible = 0, done = 0;
		for (Object o : items) {
			long itemId = num(map(o).get("id"));
			if (skipped.contains(itemId)) {
				done++;
				continue;
			}
			considered++;
			Map<String, Object> s = server.accounts.missionSubmission(id, itemId);
			List<Map<String, Object>> products = server.catalogue.matching(str(map(o).get("searchTerm")), list(map(o).get("values")));
			Map<String, Object> p = s != null && server.catalogue.products.containsKey(num(s.get("productId")))
					? server.catalogue.products.get(num(s.get("productId"))) : products.isEmpty() ? null : products.get(0);
			if (s != null) done++;
			if (s != null && server.catalogue.credible(s, storeId, p)) credible++;
			else toFix.add(itemId);
		}
		double score = considered == 0 ? 0 : cents((double) credible / considered);
		reservation.put("submitCount", num(reservation.get("submitCount")) + 1);
		reservation.put("percentComplete", items.isEmpty() ? 0.0 : cents(100.0 * done / items.size()));
		reservation.put("shoppingListIdsToFix", toFix);
		if (considered > 0 && score >= PASS_SCORE) {
			reservation.put("qaStatus", "PASS");
			reservation.put("completedDate", System.currentTimeMillis());
			reservation.put("qaMessage", "Your prices were verified");
		} else if (num(reservation.get("submitCount")) >= MAX_SUBMITS) {
			reservation.put("qaStatus", "MAX_SUBMIT_CANCELLED");
			reservation.put("qaMessage", "Too many submits");
			mission.put("status", "AVAILABLE");
		} else {
			reservation.put("qaMessage", toFix.size() + " prices need a fix");
			reservation.put("updateDue", due(mission));
		}
		return map("credibilityScore", score, "priceShopUserMission", reservationJson(reservation));
	}

	Object reservations(Req r) {
		expire();
		long userId = num(server.accounts.user(r.id(1)).get("id"));
		List<Object> json = new ArrayList<Object>();
		for (Map<String, Object> res : reservations.values()) {
			if (num(res.get("userId")) == userId) json.add(reservationJson(res));
		}
		return json;
	}

	/** The user's submitted reservations counted by QA status (empty before the first submit). */
	Object stats(Req r) {
		expire();
		long userId = num(server.accounts.user(r.id(1)).get("id"));
		Map<String, Integer> stats = new LinkedHashMap<String, Integer>();
		for (Map<String, Object> res : reservations.values()) {
			if (num(res.get("userId")) == userId && num(res.get("submitCount")) > 0) stats.merge(str(res.get("qaStatus")), 1, Integer::sum);
		}
		return stats;
	}

	/** Users ranked by the incentive of their passed missions at stores within the radius. */
	Object leaderboard(Req r) {
		double lat = r.qd("lat"), lon = r.qd("lon"), radius = r.qd("radiusMi");
		Map<Long, Map<String, Object>> leaders = new LinkedHashMap<Long, Map<String, Object>>();
		for (Map<String, Object> res : reservations.values()) {
			Map<String, Object> mission = mission(num(res.get("_missionId")));
			Map<String, Object> store = server.catalogue.store(num(mission.get("_storeId")));
			if (!"PASS".equals(res.get("qaStatus")) || miles(lat, lon, dbl(store.get("latitude")), dbl(store.get("longitude"))) > radius) continue;
			Map<String, Object> user = server.accounts.user(num(res.get("userId")));
			String name = ((user.get("firstName") == null ? "" : user.get("firstName")) + " " + (user.get("lastName") == null ? "" : user.get("lastName"))).trim();
			if (name.isEmpty()) name = user.get("email") == null ? "Visitor" : str(user.get("email")).replaceAll("@.*", "");
			Map<String, Object> leader = leaders.computeIfAbsent(num(user.get("id")), k -> new LinkedHashMap<String, Object>());
			leader.put("userName", name);
			leader.put("imageUrl", user.get("imageUrl"));
			leader.put("completedCount", num(leader.get("completedCount")) + 1);
			leader.put("totalIncentive", num(leader.get("totalIncentive")) + num(mission.get("incentiveLevel")));
		}
		List<Map<String, Object>> board = new ArrayList<Map<String, Object>>(leaders.values());
		board.sort(Comparator.comparingLong((Map<String, Object> l) -> -num(l.get("totalIncentive"))));
		return board;
	}
}
