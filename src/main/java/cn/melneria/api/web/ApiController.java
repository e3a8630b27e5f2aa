/*
 * Serves five read-only JSON endpoints under /api/ for the counter and log tables. Each handler
 * first runs invoke, which passes the request through ApiBase.invoke and then ApiBase.atsOn, so
 * these requests are themselves logged and counted and get a Cache-Control header. The handler
 * then queries ApiService and serializes the result with the shared ObjectMapper.
 */
package cn.melneria.api.web;

import cn.melneria.api.base.ApiBase;
import cn.melneria.api.service.ApiService;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/api/")
public class ApiController {
	/**
	 * dateFrom and dateTo are parsed from request parameters with this pattern; a missing
	 * parameter leaves that side of the range open.
	 */
	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private ObjectMapper mapper = new ObjectMapper();
	@Autowired
	private ApiService apiService;

	@RequestMapping("counterList")
	public void counterList(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// invoke runs before the query so the content type, charset and cache header are set
		// before any output is written.
		invoke(request, response);
		write(response, apiService.getCounterList());
	}

	@RequestMapping("counter")
	public void counter(HttpServletRequest request, HttpServletResponse response) throws IOException {
		invoke(request, response);
		// A blank apiUrl gives null, which is written as JSON null; a url with no counter row
		// makes the service throw, and the exception leaves this handler.
		write(response, apiService.getCounterByApiUrl(request.getParameter("apiUrl")));
	}

	@RequestMapping("allLog")
	public void allLog(HttpServletRequest request, HttpServletResponse response) throws IOException {
		invoke(request, response);
		write(response, apiService.getAllLog());
	}

	@RequestMapping("log")
	public void log(HttpServletRequest request, HttpServletResponse response) throws IOException {
		invoke(request, response);
		// getLogByApiUrl returns null both for a blank apiUrl and for a failed query, so the
		// client sees JSON null in both cases.
		write(response, apiService.getLogByApiUrl(request.getParameter("apiUrl")));
	}

	@RequestMapping("logByDate")
	public void logByDate(HttpServletRequest request, HttpServletResponse response,
			@DateTimeFormat(pattern = DATE_PATTERN) Date dateFrom,
			@DateTimeFormat(pattern = DATE_PATTERN) Date dateTo) throws IOException {
		invoke(request, response);
		write(response, apiService.getLogByDate(dateFrom, dateTo));
	}

	private void invoke(HttpServletRequest request, HttpServletResponse response) {
		ApiBase.invoke(request, response);
		ApiBase.atsOn(request, response);
	}

	/**
	 * Writes through the response's own writer, so the charset that ApiBase set stays in force.
	 */
	private void write(HttpServletResponse response, Object result) throws IOException {
		mapper.writeValue(response.getWriter(), result);
	}
}
