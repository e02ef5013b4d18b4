// Stands in for the app's own backend server, which can't be had: the answers of its API calls.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.Store.Chat;
import stubserver.Store.Megaphone;
import stubserver.Store.Msg;
import stubserver.Store.Report;
import stubserver.Store.User;

/**
 * One method per API (names as the app sends them under ms1/, plus the http ones). Each answer is
 * computed from the Store under its lock. Requests name users only by the ids they send, so a test
 * can act as any phone by posting the same form fields.
 */
final class Api {

	static final int PAGE = 20;

	private final Store st;
	private Map<String, String> p;
	private Map<String, byte[]> files;

	Api(Store store) {
		st = store;
	}

	/** Answers the API {@code name}; null when there is no such API. */
	JSONObject call(String name, Map<String, String> params, Map<String, byte[]> uploads) {
		synchronized (st) {
			p = params;
			files = uploads;
			// Any call naming the requester with a country teaches the server that user's country.
			User self = st.user(i("ids", -1));
			if (self != null && !s("country_code").isEmpty()) self.country = s("country_code");
			switch (name) {
				case "checkSystem.json": return result("checking_sys", st.maintenance);
				case "getAppInfoAndReportStop.json": return getAppInfoAndReportStop();
				case "createUser.json": return createUser();
				case "checkFirstInfoV2.json": return checkFirstInfo();
				case "updateGCM.json": return updateGcm();
				case "errorMsg.json": return errorMsg();
				case "getCurServerTM.json": return obj("cur_ser_tm", Store.now(), "result", obj("cur_ser_tm", Store.now()));
				case "getCurServerTM_V2.json": return result("cur_ser_tm", Store.now(), "pMap", obj("type", i("type", -1)));
				case "getReadListV2.json": return getReadList();
				case "getRead.json": return getRead();
				case "getFirstReadMsgDtInfoV3.json": return getFirstReadMsgDt();
				case "getReadMsgDtListV2.json": return getReadMsgDtList();
				case "sendReplyMsg.json": return sendReply(s("msg"), s("u_info"));
				case "sendReplyMsgWithPhoto.json": return sendPhotoReply();
				case "deleteMsg.json": return deleteMsg();
				case "reConnection.json": return reConnection();
				case "getOppUserInfo.json": return getOppUserInfo();
				case "getMegaphone.json": return getMegaphone();
				case "getPreMagaphoneListV2.json": return getMegaphoneList();
				case "saveMegaphoneV2.json": return saveMegaphone();
				case "sendMegaphoneReplyMsg.json": return sendMegaphoneReply();
				case "getMyMegaphoneList.json": return getMyMegaphoneList();
				case "reportMegaphone.json": return reportMegaphone();
				case "saveServiceNewUser.json": return saveServiceNewUser();
				case "getBlindDateList.json": return getBlindDateList();
				case "reportBlindDate.json": return reportBlindDate();
				case "saveReport.json": return saveReport();
				case "getReportFullInfo.json": return getReportFullInfo();
				case "getFirstReportMsgDtInfo.json": return result("msg_dt_List", reportMsgs());
				case "getReportMsgDtList.json": return obj("resultList", reportMsgs());
				case "resetReportByBail.json": return resetReportByBail();
				case "savePaperStop.json": return savePaperStop();
				case "getAuthInfo.json": return getAuthInfo();
				case "saveMyAuthInfo.json": return saveMyAuthInfo();
				case "getPoint.json": return getPoint();
				case "confirmPoint.json": return confirmPoint();
				case "getUseDuration.json": return getUseDuration();
				case "checkUseUserForTop.json": return checkUseUserForTop();
				case "saveProfilePhoto.json": return saveProfilePhoto();
				case "saveProfile.json": return saveProfile();
				default: return null;
			}
		}
	}

	// ---- start-up and identity

	private JSONObject appInfo() {
		return obj("app_ver", st.appVer, "nece_ver", st.neceVer);
	}

	private JSONObject getAppInfoAndReportStop() {
		String reason = st.deviceStopReason(s("device_id"));
		return reason == null ? result("app_info", appInfo())
				: result("app_info", appInfo(), "report_info", obj("forever_stop", true, "forever_reason", reason));
	}

	private JSONObject createUser() {
		String uuid = s("app_uuid"), device = s("device_id");
		if (uuid.length() < 16 || st.deviceStopReason(device) != null) return result("SUCCESS", false, "ids", -1);
		User u = st.userByUuid(uuid);
		// A device seen before: this install signing up again (a reinstall keeps its app_uuid), or an older user's.
		boolean exInstalled = u != null;
		if (u == null) {
			u = new User();
			u.ids = st.nextIds++;
			u.appUuid = uuid;
			u.deviceId = device;
			u.createdAt = Store.now();
			st.users.put(u.ids, u);
		}
		u.market = s("market");
		for (User o : st.users.values()) if (o.ids < u.ids && !device.isEmpty() && device.equals(o.deviceId)) exInstalled = true;
		return result("SUCCESS", true, "ids", u.ids, "ex_installed", exInstalled, "cur_ser_tm", Store.now());
	}

	private JSONObject checkFirstInfo() {
		User u = st.user(i("ids", -1));
		if (u == null || !u.appUuid.equals(s("app_uuid"))) return result("NON_AUTH", true);
		if (b("save_login")) u.lastLoginAt = Store.now();
		if (!s("market").isEmpty()) u.market = s("market");
		return result("NON_AUTH", false, "cur_ser_tm", Store.now(), "app_info", appInfo());
	}

	private JSONObject updateGcm() {
		User u = st.user(i("ids", -1));
		if (b("check_user") && (u == null || !u.appUuid.equals(s("app_uuid")))) return obj("non_exit_user", true);
		if (u == null || s("reg_no").isEmpty()) return result("SUCCESS", false);
		u.gcm = s("reg_no");
		return result("SUCCESS", true);
	}

	private JSONObject errorMsg() {
		Map<String, String> row = new HashMap<>();
		for (Map.Entry<String, String> e : p.entrySet()) {
			int k = e.getKey().indexOf('[');
			row.put(k < 0 ? e.getKey() : e.getKey().substring(0, k), e.getValue());
		}
		row.put("time", String.valueOf(Store.now()));
		st.errorLog.add(row);
		return result("SUCCESS", true);
	}

	// ---- threads and messages

	private JSONObject summary(Chat c, int me) {
		Msg last = c.last();
		int opp = c.other(me);
		boolean oppDeleted = c.deletedBy(opp);
		return obj("msg_no", c.msgNo, "midx", last.midx, "l_to_ids", last.toIds, "last_from_ids", last.fromIds,
				"opponent_ids", opp, "from_ids", c.fromIds, "to_ids", c.toIds, "f_age", c.fAge, "f_local", c.fLocal,
				"t_age", c.tAge, "t_local", c.tLocal, "fav_type", c.favType, "msg", last.msg, "send_type", c.sendType,
				"t_del", oppDeleted, "t_del_ids", oppDeleted ? String.valueOf(opp) : "", "recon", c.recon,
				"recon_ids", c.reconIds, "megaphone_no", c.megaphoneNo, "country_code", c.countryCode,
				"gl_c_date_time", Store.display(last.time, l("dif_minute")), "c_date_time", Store.display(last.time, 0));
	}

	private JSONObject msgJson(Chat c, Msg m) {
		return obj("msg_no", c.msgNo, "midx", m.midx, "type", m.type, "from_ids", m.fromIds, "to_ids", m.toIds,
				"msg", m.msg, "content", m.content, "u_info", m.uInfo,
				"gl_c_date_time", Store.display(m.time, l("dif_minute")), "c_date_time", Store.display(m.time, l("dif_minute")));
	}

	/** Messages of a thread with lo < midx <= hi, ascending; only the last PAGE of them if fromEnd, else the first. */
	private JSONArray msgs(Chat c, int lo, int hi, boolean fromEnd) {
		List<Msg> in = new ArrayList<>();
		if (c != null) for (Msg m : c.msgs) if (m.midx > lo && m.midx <= hi) in.add(m);
		if (in.size() > PAGE) in = fromEnd ? in.subList(in.size() - PAGE, in.size()) : in.subList(0, PAGE);
		JSONArray a = new JSONArray();
		for (Msg m : in) a.put(msgJson(c, m));
		return a;
	}

	/** The thread msg_no if the requester {@code ids} is in it and has not deleted it. */
	private Chat myChat(int ids) {
		Chat c = st.chats.get(s("msg_no"));
		return c != null && c.has(ids) && !c.deletedBy(ids) ? c : null;
	}

	private JSONObject getReadList() {
		int me = i("ids", -1);
		List<Chat> mine = new ArrayList<>();
		for (Chat c : st.chats.values()) if (c.has(me) && !c.deletedBy(me)) mine.add(c);
		mine.sort((a, b) -> a.last().time != b.last().time ? Long.compare(b.last().time, a.last().time) : b.seq - a.seq);
		JSONArray list = new JSONArray();
		for (Chat c : mine) list.put(summary(c, me));
		return obj("resultList", list);
	}

	private JSONObject getRead() {
		Chat c = myChat(i("ids", -1));
		return c == null ? result("SUCCESS", false) : obj("result", summary(c, i("ids", -1)));
	}

	private JSONObject getFirstReadMsgDt() {
		Chat c = st.chats.get(s("msg_no"));
		return c == null ? result("SUCCESS", false) : result("SUCCESS", true, "msg_dt_List", msgs(c, 0, Integer.MAX_VALUE, true));
	}

	private JSONObject getReadMsgDtList() {
		return obj("resultList", msgs(st.chats.get(s("msg_no")), 0, i("midx", 0), true));
	}

	private Msg append(Chat c, int from, int to, String text, String uInfo) {
		Msg m = new Msg();
		m.midx = c.msgs.size() + 1;
		m.fromIds = from;
		m.toIds = to;
		m.msg = text;
		m.uInfo = uInfo;
		m.time = Store.now();
		c.msgs.add(m);
		st.push(st.user(to), strMap("type", "100", "msg_no", c.msgNo, "midx", String.valueOf(m.midx), "alert_msg", text));
		return m;
	}

	/** B5, and B6 once the photo is stored: a reply to the other party of a live thread. */
	private JSONObject sendReply(String text, String uInfo) {
		int me = i("ids", -1);
		User u = st.user(me);
		Chat c = myChat(me);
		if (u == null || c == null || st.isStopped(u) || c.other(me) != i("to_ids", -1) || c.deletedBy(c.other(me))
				|| text.isEmpty()) return result("SUCCESS", false);
		Msg m = append(c, me, c.other(me), text, uInfo);
		return result("SUCCESS", true, "my_msg_info", msgJson(c, m), "msg_no", c.msgNo, "midx", m.midx);
	}

	private JSONObject sendPhotoReply() {
		byte[] img = files.get("attach_img");
		if (img == null || img.length == 0) return result("SUCCESS", false);
		int me = i("ids", -1);
		Chat c = myChat(me);
		if (c == null || st.user(me) == null || st.isStopped(st.user(me))) return result("SUCCESS", false);
		String file = "a" + (st.nextFile++) + "_" + c.msgNo + ".jpg";
		JSONObject r = sendReply("@-!#photo@-!#" + file, decode(s("u_info")));
		if (r.optJSONObject("result").optBoolean("SUCCESS")) st.files.put("attach/" + file, img);
		return r;
	}

	private JSONObject deleteMsg() {
		int me = i("ids", -1);
		User u = st.user(me);
		Chat c = myChat(me);
		if (u == null || c == null || !u.appUuid.equals(s("appUUID")) || !String.valueOf(me).equals(decryptIds(u.appUuid, s("auth_cr"))))
			return result("SUCCESS", false);
		c.setDeleted(me, true);
		boolean reported = false;
		for (Report r : st.reports) reported |= r.msgNo.equals(c.msgNo);
		if (c.deletedBy(c.other(me)) && !reported) st.chats.remove(c.msgNo);
		return result("SUCCESS", true);
	}

	/** auth_cr: Base64(AES/CBC/PKCS5(key = first 16 UTF-8 bytes of app_uuid, IV = its first 16 chars, decimal ids)). */
	static String decryptIds(String appUuid, String authCr) {
		try {
			byte[] key = Arrays.copyOf(appUuid.getBytes(StandardCharsets.UTF_8), 16);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(appUuid.substring(0, 16).getBytes(StandardCharsets.UTF_8)));
			return new String(c.doFinal(java.util.Base64.getMimeDecoder().decode(authCr)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private JSONObject reConnection() {
		int me = i("ids", -1);
		Chat c = myChat(me);
		if (c == null || !c.deletedBy(c.other(me))) return result("SUCCESS", false);
		c.setDeleted(c.other(me), false);
		c.recon = 1;
		c.reconIds = me;
		return result("SUCCESS", true, "recon", 1, "recon_ids", me);
	}

	private JSONObject userEx(User u) {
		boolean approved = "A".equals(u.photoState);
		return obj("ids", u.ids, "photo", approved ? u.photo : "", "photo_state", u.photoState, "auth", u.auth,
				"forever_stop", st.isForeverStopped(u));
	}

	private JSONObject getOppUserInfo() {
		JSONArray list = new JSONArray();
		for (int ids : new int[] {i("my_ids", -1), i("opp_ids", -1)}) if (st.user(ids) != null) list.put(userEx(st.user(ids)));
		return result("user_ex_list", list);
	}

	// ---- megaphone

	private JSONObject megaphoneJson(Megaphone m) {
		return obj("type", toInt(m.type, 200), "no", m.no, "ids", m.ids, "content", m.content, "local", m.local,
				"age", m.age, "country_code", m.countryCode, "recommend", m.recommend, "approval", m.approval,
				"admin_modify", m.adminModify, "gl_c_date_time", Store.display(m.createdAt, l("dif_minute")));
	}

	private JSONObject getMegaphone() {
		Megaphone m = st.megaphones.get(i("no", -1));
		return m == null ? result("SUCCESS", false, "approval", "C") : obj("result", megaphoneJson(m));
	}

	private JSONObject getMegaphoneList() {
		Set<Integer> blocked = new HashSet<>();
		for (String no : s("blocking_no").split(",")) if (!no.trim().isEmpty()) blocked.add(toInt(no, -1));
		int before = i("l_no", -1);
		String country = s("country_code");
		JSONArray list = new JSONArray();
		if (before < 0) for (JSONObject n : st.notices) list.put(n);
		List<Megaphone> all = new ArrayList<>(st.megaphones.values());
		for (int k = all.size() - 1; k >= 0 && list.length() < PAGE + (before < 0 ? st.notices.size() : 0); k--) {
			Megaphone m = all.get(k);
			User author = st.user(m.ids);
			if ("C".equals(m.approval) || blocked.contains(m.no) || (before >= 0 && m.no >= before)
					|| (!country.isEmpty() && !country.equals(m.countryCode)) || (author != null && st.isForeverStopped(author))) continue;
			list.put(megaphoneJson(m));
		}
		return obj("resultList", list);
	}

	private JSONObject saveMegaphone() {
		User u = st.user(i("ids", -1));
		String content = s("content").replace("\n", "").trim();
		if (u == null || st.isStopped(u) || content.isEmpty()) return result("SUCCESS", false);
		Megaphone m = new Megaphone();
		m.no = st.nextMegaphoneNo++;
		m.ids = u.ids;
		m.type = s("type").isEmpty() ? "200" : s("type");
		m.content = content;
		m.countryCode = s("country_code");
		m.local = s("local");
		m.age = i("age", -1);
		m.lans = s("lans");
		m.recommend = b("recommend");
		m.createdAt = Store.now();
		st.megaphones.put(m.no, m);
		if (!m.local.isEmpty()) u.local = m.local;
		if (m.age >= 0) u.age = m.age;
		return result("SUCCESS", true, "no", m.no, "recommend", m.recommend, "cur_ser_tm", Store.now());
	}

	private JSONObject sendMegaphoneReply() {
		User from = st.user(i("ids", -1)), to = st.user(i("to_ids", -1));
		int sendType = i("send_type", 210);
		int megaNo = i("megaphone_no", -1);
		Megaphone mega = st.megaphones.get(megaNo);
		String text = s("msg").replace("\n", "").trim();
		if (from == null || to == null || from == to || st.isStopped(from) || st.isForeverStopped(to) || to.paperStop
				|| text.isEmpty() || (megaNo != -1 && (mega == null || mega.ids != to.ids)) || (sendType == 220 && !to.blindDate))
			return result("SUCCESS", false, "cur_ser_tm", Store.now());
		// The sender's u_info "[<fav label>]<local>/<age>" fills a profile the server does not know yet.
		String uInfo = s("u_info");
		int slash = uInfo.lastIndexOf('/');
		if (slash > uInfo.indexOf(']')) {
			if (from.local.isEmpty()) from.local = uInfo.substring(uInfo.indexOf(']') + 1, slash);
			if (from.age < 0) from.age = toInt(uInfo.substring(slash + 1), -1);
		}
		Chat c = new Chat();
		c.seq = st.nextMsgNo++;
		c.msgNo = String.valueOf(c.seq);
		c.fromIds = from.ids;
		c.toIds = to.ids;
		c.sendType = sendType;
		c.megaphoneNo = mega == null ? -1 : mega.no;
		c.countryCode = s("country_code").isEmpty() ? from.country : s("country_code");
		c.favType = from.favType;
		c.fAge = from.age;
		c.fLocal = from.local;
		c.tAge = mega != null ? mega.age : to.age;
		c.tLocal = mega != null ? mega.local : to.local;
		st.chats.put(c.msgNo, c);
		Msg m = append(c, from.ids, to.ids, text, uInfo);
		return result("SUCCESS", true, "msg_no", c.msgNo, "midx", m.midx, "cur_ser_tm", Store.now());
	}

	private JSONObject getMyMegaphoneList() {
		JSONArray list = new JSONArray();
		List<Megaphone> all = new ArrayList<>(st.megaphones.values());
		for (int k = all.size() - 1; k >= 0; k--) if (all.get(k).ids == i("ids", -1)) list.put(megaphoneJson(all.get(k)));
		return obj("resultList", list);
	}

	private JSONObject reportMegaphone() {
		Megaphone m = st.megaphones.get(i("no", -1));
		int reporter = i("ids", -1);
		if (m == null || st.user(reporter) == null || st.isStopped(st.user(reporter)) || m.ids == reporter) return result("SUCCESS", false);
		if (!st.megaphoneReports.add(reporter + ":" + m.no)) return result("SUCCESS", false, "ResultMsg", "duplication");
		if (++m.reports >= Store.MEGAPHONE_TAKEDOWN_AT) m.approval = "C";
		return result("SUCCESS", true, "data", obj("no", m.no, "ids", m.ids, "local", m.local, "age", m.age));
	}

	// ---- blind date

	private JSONObject saveServiceNewUser() {
		User u = st.user(i("ids", -1));
		if (u == null) return result("SUCCESS", false);
		if (!u.blindDate) u.blindDateJoinedAt = Store.now();
		u.blindDate = true;
		return result("SUCCESS", true);
	}

	private JSONObject getBlindDateList() {
		User me = st.user(i("ids", -1));
		List<User> pick = new ArrayList<>();
		for (User u : st.users.values()) {
			if (me == null || u == me || !u.blindDate || u.paperStop || st.isStopped(u)
					|| st.blindDateReports.contains(me.ids + ":" + u.ids) || (!me.country.isEmpty() && !me.country.equals(u.country))) continue;
			pick.add(u);
		}
		// Approved photos first, then the newest members.
		pick.sort((a, b) -> "A".equals(a.photoState) != "A".equals(b.photoState) ? ("A".equals(a.photoState) ? -1 : 1)
				: Long.compare(b.blindDateJoinedAt, a.blindDateJoinedAt));
		JSONArray list = new JSONArray();
		for (User u : pick.subList(0, Math.min(pick.size(), Math.max(0, i("cnt", 10)))))
			list.put(obj("ids", u.ids, "photo", "A".equals(u.photoState) ? u.photo : "", "age", u.age, "local", u.local,
					"fav_type", u.favType, "market", u.market, "sex", u.sex));
		return obj("resultList", list);
	}

	private JSONObject reportBlindDate() {
		int reporter = i("reporter_ids", -1), reported = i("reported_ids", -1);
		if (st.user(reporter) == null || st.user(reported) == null || reporter == reported) return result("SUCCESS", false);
		if (!st.blindDateReports.add(reporter + ":" + reported)) return result("SUCCESS", false, "ResultMsg", "duplication");
		return result("SUCCESS", true, "data", obj("ids", reported));
	}

	// ---- reports and sanctions

	private JSONObject saveReport() {
		int reporter = i("reporter_ids", -1), reported = i("reported_ids", -1);
		Chat c = st.chats.get(s("msg_no"));
		User target = st.user(reported);
		if (c == null || target == null || !c.has(reporter) || c.other(reporter) != reported) return result("SUCCESS", false);
		for (Report r : st.reports)
			if (r.reporterIds == reporter && r.msgNo.equals(c.msgNo)) return result("SUCCESS", false, "ResultMsg", "duplication");
		Report r = new Report();
		r.reportNo = st.nextReportNo++;
		r.reporterIds = reporter;
		r.reportedIds = reported;
		r.msgNo = c.msgNo;
		r.reportType = i("report_type", -1);
		r.reason = s("reason");
		r.countryCode = s("country_code");
		r.createdAt = Store.now();
		st.reports.add(r);
		st.countReport(target);
		return result("SUCCESS", true, "report_no", r.reportNo);
	}

	private JSONObject getReportFullInfo() {
		User u = st.user(i("ids", -1));
		JSONArray list = new JSONArray();
		for (int k = st.reports.size() - 1; k >= 0; k--) {
			Report r = st.reports.get(k);
			if (u != null && r.reportedIds == u.ids)
				list.put(obj("report_no", r.reportNo, "reporter_ids", r.reporterIds, "reported_ids", r.reportedIds,
						"report_type", r.reportType, "msg_no", r.msgNo, "status", r.status,
						"gl_txt_u_date_time", Store.display(r.createdAt, l("dif_minute"))));
		}
		JSONObject info = st.reportInfo(u, s("device_id"));
		return info == null ? result("dt_list", list) : result("report_info", info, "dt_list", list);
	}

	/** E3 (first page from midx) and E4 (the next page after midx): the reported thread, ascending. */
	private JSONArray reportMsgs() {
		for (Report r : st.reports) if (r.reportNo == i("report_no", -1)) return msgs(st.chats.get(r.msgNo), i("midx", 0), Integer.MAX_VALUE, false);
		return new JSONArray();
	}

	private JSONObject resetReportByBail() {
		User u = st.user(i("ids", -1));
		boolean ok = u != null && !st.isForeverStopped(u) && u.stopUntil > Store.now();
		if (ok) {
			u.stopUntil = Store.now();
			u.bails.add(Store.now());
		}
		JSONObject info = st.reportInfo(u, s("device_id"));
		return info == null ? result("r_bail_info", obj("SUCCESS", ok)) : result("r_bail_info", obj("SUCCESS", ok), "report_info", info);
	}

	// ---- settings, phone authentication, profile

	private JSONObject savePaperStop() {
		User u = st.user(i("ids", -1));
		if (u == null) return result("SUCCESS", false);
		u.paperStop = b("stop");
		return result("SUCCESS", true, "stop", u.paperStop);
	}

	private JSONObject getAuthInfo() {
		User u = st.user(i("ids", -1));
		return result("auth", u != null && u.auth);
	}

	private JSONObject saveMyAuthInfo() {
		User u = st.user(i("ids", -1));
		String phone = s("phone_no");
		if (u == null || phone.isEmpty()) return result("SUCCESS", false);
		for (User o : st.users.values()) if (o != u && phone.equals(o.phone)) return result("SUCCESS", false, "ResultMsg", "duplication");
		u.auth = true;
		u.phone = phone;
		return result("SUCCESS", true);
	}

	/** Profile photo upload (the app's profile screen): waits for the admin's approval. */
	private JSONObject saveProfilePhoto() {
		User u = st.user(i("ids", -1));
		byte[] img = files.get("attach_img");
		if (u == null || img == null || img.length == 0) return result("SUCCESS", false);
		u.photo = "p" + (st.nextFile++) + "_" + u.ids + ".jpg";
		u.photoState = "P";
		st.files.put("profile/" + u.photo, img);
		return result("SUCCESS", true, "photo", u.photo, "photo_state", u.photoState);
	}

	/** Profile fields (the app's profile screen); each field is optional. */
	private JSONObject saveProfile() {
		User u = st.user(i("ids", -1));
		if (u == null) return result("SUCCESS", false);
		if (p.containsKey("age")) u.age = i("age", -1);
		if (p.containsKey("local")) u.local = s("local");
		if (p.containsKey("fav_type")) u.favType = s("fav_type");
		if (p.containsKey("sex")) u.sex = s("sex");
		return result("SUCCESS", true);
	}

	// ---- points, partner

	private JSONObject getPoint() {
		User u = st.user(i("ids", -1));
		if (u == null) return result("point", 0);
		u.offeredPoints = u.pendingPoints;
		return result("point", u.offeredPoints);
	}

	private JSONObject confirmPoint() {
		User u = st.user(i("ids", -1));
		if (u == null) return result("SUCCESS", false);
		u.pendingPoints -= u.offeredPoints;
		u.offeredPoints = 0;
		return result("SUCCESS", true);
	}

	private JSONObject getUseDuration() {
		User u = st.user(i("ids", -1));
		return result("dur_hour", u == null ? 0 : (int) ((Store.now() - u.createdAt) / Store.HOUR));
	}

	/** The partner server: a partner-app phone may claim its reward once, once per device too. */
	private JSONObject checkUseUserForTop() {
		String phone = s("phone_no"), device = s("device_id");
		if (!st.partnerPhones.contains(phone)) return result("SUCCESS", false, "CODE", -100);
		if (st.partnerClaims.contains("p:" + phone) || (!device.isEmpty() && st.partnerClaims.contains("d:" + device)))
			return result("SUCCESS", false, "CODE", -110);
		st.partnerClaims.add("p:" + phone);
		if (!device.isEmpty()) st.partnerClaims.add("d:" + device);
		return result("SUCCESS", true);
	}

	// ---- helpers

	private String s(String k) {
		String v = p.get(k);
		return v == null ? "" : v;
	}

	private int i(String k, int def) {
		return toInt(s(k), def);
	}

	private long l(String k) {
		try {
			return Long.parseLong(s(k).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private boolean b(String k) {
		return "true".equalsIgnoreCase(s(k).trim()) || "1".equals(s(k).trim());
	}

	static int toInt(String v, int def) {
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static String decode(String v) {
		try {
			return java.net.URLDecoder.decode(v, "UTF-8");
		} catch (Exception e) {
			return v;
		}
	}

	static Map<String, String> strMap(String... kv) {
		Map<String, String> m = new HashMap<>();
		for (int k = 0; k < kv.length; k += 2) m.put(kv[k], kv[k + 1]);
		return m;
	}

	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int k = 0; k < kv.length; k += 2) o.put((String) kv[k], kv[k + 1]);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	static JSONObject result(Object... kv) {
		return obj("result", obj(kv));
	}
}
