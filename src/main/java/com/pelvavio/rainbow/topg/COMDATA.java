package com.pelvavio.rainbow.topg;

/**
 * Server addresses. All of them are built from SERVER_HOST, a setting that points at this machine
 * (the stand-in server serves https on HTTPS_PORT and plain http on HTTP_PORT).
 */
public class COMDATA {

	/** 서버 호스트 (설정값) */
	public static String SERVER_HOST = "localhost";

	public static int HTTPS_PORT = 18443;

	public static int HTTP_PORT = 18080;

	/**
	 * @param isApi true: the Retrofit base, https and ending in "/" (services are "ms1/<api>").
	 *              false: the web/image root, plain http with no trailing "/".
	 */
	public static String getSERVER_URL(boolean isApi) {
		if (isApi) {
			return "https://" + SERVER_HOST + ":" + HTTPS_PORT + "/";
		}
		return "http://" + SERVER_HOST + ":" + HTTP_PORT;
	}

	/** 점검 체크 URL */
	public static String getSYSCHECK_SERVER_URL() {
		return getSERVER_URL(false) + "/sys/checkSystem.json";
	}

	/** 제휴(G-Ting) 서버, no trailing "/" */
	public static String getGTING_SERVER_URL() {
		return getSERVER_URL(false) + "/gting";
	}
}
