/*
 * Records and reads API usage in two tables: api_counter keeps one running total per api_url, and
 * api_log keeps one row per request with its referer, query string and ip. ApiBase.invoke calls
 * createLog on every request and calls createCounter each time its in-memory tally for a url
 * reaches 500. createCounter uses getCount to decide whether to insert a first row through create
 * or to add to the stored count. The read methods return rows as lists of column maps. Every
 * method uses the JdbcTemplate given through setApiJdbcTemplate, so it must be set before any
 * call.
 */
package cn.melneria.api.service;

import cn.melneria.api.util.ApiUtil;

import com.whalin.MemCached.MemCachedClient;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Most methods catch database errors, log them and return 0, -1 or null. getCounterList and
 * getCounterByApiUrl let exceptions propagate.
 */
public class ApiService {
	private Logger log = Logger.getLogger(ApiService.class);
	private MemCachedClient mcc;
	private JdbcTemplate apiJdbcTemplate;

	/**
	 * Counts matching rows, not the stored count column. -1 means a failed query.
	 */
	public int getCount(String apiUrl) {
		String sql = "select count(1) as cnt from api_counter where api_url = ?";
		try {
			// The url is bound as a parameter, so a row count of 0 means no counter row exists yet
			// for it.
			return apiJdbcTemplate.queryForInt(sql, new Object[] {apiUrl});
		} catch (Exception e) {
			e.printStackTrace();
			log.error("get api count failed, please check the exception msg.");
			return -1;
		}
	}

	public void create(String apiUrl, int count) {
		String sql = "insert into api_counter(api_url, count, create_date, update_date) values(?, ?, ?, ?)";
		try {
			// One timestamp fills both columns, so a new row starts with equal create_date and
			// update_date.
			Timestamp timeNow = new Timestamp(System.currentTimeMillis());
			apiJdbcTemplate.update(sql, new Object[] {apiUrl, count, timeNow, timeNow});
		} catch (Exception e) {
			e.printStackTrace();
			log.error("create api counter failed, please check the exception msg.");
		}
	}
	
	/**
	 * Returns 1 after an insert even if that insert failed. Otherwise it returns the rows updated,
	 * or 0 on failure. A failed lookup takes the update path, so it adds no second row.
	 */
	public int createCounter(HttpServletRequest request, int count) {
		String apiUrl = ApiUtil.getApiUrl(request);
		// For a url flushed twice, the first flush finds no row and inserts count 500, and the
		// second finds one row and updates the total to 1000.
		int record = getCount(apiUrl);
		if (record == 0) {
			create(apiUrl, count);
			return 1;
		}
		// The increment is added inside the statement, so the total is computed by the database
		// and not read back first; only the time and url are bound.
		String sql = "update api_counter set count = count + " + count + ", update_date = ? where api_url = ?";
		try {
			Timestamp timeNow = new Timestamp(System.currentTimeMillis());
			return apiJdbcTemplate.update(sql, new Object[] {timeNow, apiUrl});
		} catch (Exception e) {
			e.printStackTrace();
			log.error("update api counter failed, please check the exception msg.");
			return 0;
		}
	}
	
	public List<Map<String,Object>> getCounterList(){
		String sql = "select * from api_counter order by update_date desc";
		return apiJdbcTemplate.queryForList(sql);
	}
	
	public Map<String, Object> getCounterByApiUrl(String apiUrl) {
		if (ApiUtil.isBlank(apiUrl)) {
			return null;
		}
		String sql = "select * from api_counter where api_url = ?";
		return apiJdbcTemplate.queryForMap(sql, new Object[] {apiUrl});
	}

	public void createLog(HttpServletRequest request) {
		// Values are read before the blank check, but when apiUrl is blank nothing is written and
		// nothing is logged.
		String apiUrl = ApiUtil.getApiUrl(request);
		String queryString = request.getQueryString();
		String refer = request.getHeader("Referer");
		String ip = ApiUtil.getIp(request);

		if (ApiUtil.isBlank(apiUrl)) {
			return;
		}
		String sql = "insert into api_log(api_url, refer, query_string, ip, create_date) values(?, ?, ?, ?, ?)";
		try {
			Timestamp timeNow = new Timestamp(System.currentTimeMillis());
			apiJdbcTemplate.update(sql, new Object[] { apiUrl, refer,
					queryString, ip, timeNow });
		} catch (Exception e) {
			e.printStackTrace();
			log.error("create api log failed.");
		}
	}
	
	public List<Map<String,Object>> getAllLog() {
		// Newest entries come first; with no paging this returns every row in the table.
		String sql = "select * from api_log order by create_date desc";
		try {
			return apiJdbcTemplate.queryForList(sql);
		} catch (Exception e) {
			e.printStackTrace();
			log.error("get all api log failed.");
			return null;
		}
	}
	
	public List<Map<String,Object>> getLogByApiUrl(String apiUrl) {
		if (ApiUtil.isBlank(apiUrl)) {
			log.error("get api log failed, because apiUrl is null.");
			return null;
		}
		String sql = "select * from api_log where api_url = ? order by create_date desc";
		try {
			// Only rows whose api_url matches exactly are returned, newest first.
			return apiJdbcTemplate.queryForList(sql, new Object[] {apiUrl});
		} catch (Exception e) {
			e.printStackTrace();
			log.error("get all api log failed.");
			return null;
		}
	}
	
	public List<Map<String,Object>> getLogByDate(Date dateFrom, Date dateTo) {
		// The always-true condition lets each optional bound be appended with a plain "and". With
		// both dates null the query returns every row, and unlike getAllLog it has no order by
		// clause.
		String sql = "select * from api_log where 1 = 1";
		List<Object> argList= new ArrayList<Object>();
		if (dateFrom != null) {
			sql += " and create_date >= ?";
			argList.add(dateFrom);
		}
		if (dateTo != null) {
			sql += " and create_date <= ?";
			argList.add(dateTo);
		}
		try {
			// Each argument is added together with its clause, so the argument order matches the
			// placeholders; with only dateTo set the array holds that one value.
			return apiJdbcTemplate.queryForList(sql, argList.toArray());
		} catch (Exception e) {
			e.printStackTrace();
			log.error("get log by date failed.");
			return null;
		}
	}
	
	public MemCachedClient getMcc() {
		return mcc;
	}

	public void setMcc(MemCachedClient mcc) {
		this.mcc = mcc;
	}

	public JdbcTemplate getApiJdbcTemplate() {
		return apiJdbcTemplate;
	}

	public void setApiJdbcTemplate(JdbcTemplate apiJdbcTemplate) {
		this.apiJdbcTemplate = apiJdbcTemplate;
	}
	
	
}
