package cn.melneria.api.base;

import cn.melneria.api.service.ApiService;
import cn.melneria.api.util.ApiUtil;
import cn.melneria.api.util.EnvUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Request values are held in static fields, so they always hold whatever the most recent call to
 * invoke assigned. invoke is synchronized, so concurrent calls neither mix these values nor lose
 * counts.
 */
public class ApiBase {

	// parameter begin
	public static int pageNo;
	public static int pageSize;
	public static String reqEnc;
	public static String respEnc;
	public static String apiUrl;
	public static String contentType = "application/json";
	public static int maxSize = 10000;
	public static int maxAge = 3600;
	// parameter end

	private static Logger log = Logger.getLogger(ApiBase.class);
	private static ApiService apiService = EnvUtils.getEnv().getBean(ApiService.class);
	public static Map<String, Integer> count = new HashMap<String, Integer>();

	public static synchronized void invoke(HttpServletRequest request,
			HttpServletResponse response) {

		// assign parameters; the charsets come from the query string, so that the request's is set
		// before any parameter is decoded
		MultiValueMap<String, String> query = UriComponentsBuilder.newInstance()
				.query(request.getQueryString()).build().getQueryParams();
		reqEnc = ApiUtil.toInput(query.getFirst("reqEnc"));
		respEnc = ApiUtil.toInput(query.getFirst("respEnc"));
		try {
			// A blank reqEnc or respEnc falls back to GBK.
			if (ApiUtil.isBlank(reqEnc)) {
				request.setCharacterEncoding("GBK");
			} else {
				request.setCharacterEncoding(reqEnc);
			}
			if (ApiUtil.isBlank(respEnc)) {
				response.setCharacterEncoding("GBK");
			} else {
				response.setCharacterEncoding(respEnc);
			}
		} catch (Exception e) {
			// An unsupported reqEnc throws here before the response encoding is set, so the
			// response keeps its default and the request still proceeds.
			e.printStackTrace();
			log.error("set request or response character failed, check the message of exception.");
		}
		pageNo = ApiUtil.intValue(request.getParameter("pageNo"), 1);
		pageSize = ApiUtil.intValue(request.getParameter("pageSize"), 20);
		// Only an upper bound is applied: pageSize=50000 becomes 10000, while zero or negative
		// values pass through.
		if (pageSize > maxSize) {
			pageSize = maxSize;
		}
		apiUrl = ApiUtil.getApiUrl(request);
		response.setHeader("Content-Type", contentType);

		request.setAttribute("pageNo", pageNo);
		request.setAttribute("pageSize", pageSize);

		// count and log; each apiUrl's counter is flushed every 500 requests to it
		count.put(apiUrl, count.containsKey(apiUrl) ? count.get(apiUrl) + 1 : 1);
		apiService.createLog(request);
		// Calls since the last flush exist only in memory.
		if (count.get(apiUrl) == 500) {
			apiService.createCounter(request, count.get(apiUrl));
			count.put(apiUrl, 0);
		}
		//end count and log
	}

	/**
	 * Sets the cache lifetime to maxAge seconds (3600, one hour).
	 */
	public static void atsOn(HttpServletRequest request,
			HttpServletResponse response) {
		// /////////////ATS MARK BEGIN/////////////
		response.setHeader("Cache-Control", "max-age=" + maxAge);
		// /////////////ATS MARK END/////////////
	}
}
