// Stands in for the app's own backend server, which can't be had: the stand-in's whole state, kept in memory.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Users, threads and their messages, megaphone posts, reports and sanctions, stored files, the
 * push outbox and the admin settings. Every reader and writer locks this object
 * ({@code synchronized (store)}), so one request or admin call sees and leaves a consistent state.
 */
final class Store {

	static final long MINUTE = 60000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
	/** Sanction rules: from this many received reports a suspension of (count - 2) days starts... */
	static final int SUSPEND_AT = 3;
	/** ...and from this many the account is stopped for good. */
	static final int FOREVER_AT = 10;
	/** A megaphone post reported this many times is taken down (approval "C"). */
	static final int MEGAPHONE_TAKEDOWN_AT = 3;
	/** Normal message rows; 100 is an info row. */
	static final int MSG_NORMAL = 0;

	static final class User {
		int ids;
		String appUuid, deviceId, market, gcm = "", country = "", local = "", favType = "ALL", sex = "", phone = "";
		int age = -1;
		long createdAt, lastLoginAt;
		boolean paperStop, auth, blindDate;
		long blindDateJoinedAt;
		String photo = "", photoState = "C";
		int reportCnt;
		long stopUntil;
		boolean foreverStop;
		String foreverReason = "";
		int pendingPoints, offeredPoints;
		final List<Long> bails = new ArrayList<>();
	}

	static final class Msg {
		int midx, type = MSG_NORMAL, fromIds, toIds;
		String msg = "", content = "", uInfo = "";
		long time;
	}

	static final class Chat {
		String msgNo, countryCode = "", favType = "ALL", fLocal = "", tLocal = "";
		int seq, fromIds, toIds, sendType, megaphoneNo = -1, fAge = -1, tAge = -1;
		boolean fromDeleted, toDeleted;
		int recon, reconIds = -1;
		final List<Msg> msgs = new ArrayList<>();

		Msg last() { return msgs.get(msgs.size() - 1); }
		boolean has(int ids) { return ids == fromIds || ids == toIds; }
		int other(int ids) { return ids == fromIds ? toIds : fromIds; }
		boolean deletedBy(int ids) { return ids == fromIds ? fromDeleted : toDeleted; }
		void setDeleted(int ids, boolean deleted) { if (ids == fromIds) fromDeleted = deleted; else toDeleted = deleted; }
	}

	static final class Megaphone {
		int no, ids, age, reports;
		String type = "200", content, countryCode, local, lans = "", approval = "A";
		boolean recommend, adminModify;
		long createdAt;
	}

	static final class Report {
		int reportNo, reporterIds, reportedIds, reportType;
		String msgNo, reason, countryCode, status = "A";
		long createdAt;
	}

	int nextIds = 1001, nextMsgNo = 1, nextMegaphoneNo = 1, nextReportNo = 1, nextFile = 1;
	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<String, Chat> chats = new LinkedHashMap<>();
	final Map<Integer, Megaphone> megaphones = new LinkedHashMap<>();
	final List<Report> reports = new ArrayList<>();
	/** "reporter:no" of megaphone reports and "reporter:reported" of blind-date reports. */
	final Set<String> megaphoneReports = new HashSet<>(), blindDateReports = new HashSet<>();
	final List<Map<String, String>> errorLog = new ArrayList<>();
	/** Stored uploads by "attach/<file>" or "profile/<file>". */
	final Map<String, byte[]> files = new HashMap<>();
	/** Pushes the server would have sent, per GCM token. */
	final Map<String, List<Map<String, String>>> outbox = new HashMap<>();

	// Admin settings (see StubServer.Admin); the app never sets these.
	boolean maintenance;
	double appVer, neceVer;
	final Map<String, String> bannedDevices = new HashMap<>();
	final List<JSONObject> notices = new ArrayList<>();
	final Set<String> partnerPhones = new HashSet<>(), partnerClaims = new HashSet<>();

	static long now() {
		return System.currentTimeMillis();
	}

	/** Display time for the device: the server epoch shifted by the device's dif_minute. */
	static String display(long time, long difMinute) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(time + difMinute * MINUTE));
	}

	User user(int ids) {
		return users.get(ids);
	}

	User userByUuid(String appUuid) {
		for (User u : users.values()) if (u.appUuid.equals(appUuid)) return u;
		return null;
	}

	/** The reason of a device ban (admin) or of a user on this device stopped for good; null if none. */
	String deviceStopReason(String deviceId) {
		if (deviceId == null || deviceId.isEmpty()) return null;
		if (bannedDevices.containsKey(deviceId)) return bannedDevices.get(deviceId);
		for (User u : users.values()) if (u.foreverStop && deviceId.equals(u.deviceId)) return u.foreverReason;
		return null;
	}

	boolean isForeverStopped(User u) {
		return u.foreverStop || deviceStopReason(u.deviceId) != null;
	}

	/** Suspended for now or for good: such users may not write. */
	boolean isStopped(User u) {
		return isForeverStopped(u) || u.stopUntil > now();
	}

	/** A received report counts towards the sanctions of the reported user. */
	void countReport(User u) {
		u.reportCnt++;
		if (u.reportCnt >= FOREVER_AT) {
			u.foreverStop = true;
			u.foreverReason = "Reported " + u.reportCnt + " times";
		} else if (u.reportCnt >= SUSPEND_AT) {
			u.stopUntil = now() + (u.reportCnt - SUSPEND_AT + 1) * DAY;
		}
	}

	/** The sanction state as E2/E5 give it, or null when there is nothing to report. */
	JSONObject reportInfo(User u, String deviceId) {
		String reason = u != null && u.foreverStop ? u.foreverReason : deviceStopReason(deviceId);
		if (reason == null && u != null) reason = deviceStopReason(u.deviceId);
		if (reason == null && (u == null || u.reportCnt == 0)) return null;
		long left = u == null ? 0 : u.stopUntil - now();
		return Api.obj("cnt", u == null ? 0 : u.reportCnt, "forever_stop", reason != null,
				"forever_reason", reason == null ? "" : reason,
				"stop_end_minute", left > 0 ? (left + MINUTE - 1) / MINUTE : 0L);
	}

	/** Records a push for the user's current GCM token (none without a token). */
	void push(User u, Map<String, String> push) {
		if (u == null || u.gcm.isEmpty()) return;
		outbox.computeIfAbsent(u.gcm, k -> new ArrayList<>()).add(push);
	}
}
