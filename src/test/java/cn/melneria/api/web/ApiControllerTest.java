/*
 * Spring MockMvc tests that send GET requests to the /api paths of the web context built from
 * applicationContext.xml. They check response headers, request attributes and bodies, and the rows
 * left in api_log and api_counter. setUp empties both tables and the static ApiBase.count map
 * before each test, so every test starts with no logged calls and no pending counts. Several tests
 * depend on the order of their own calls, because later requests read what earlier ones logged or
 * counted.
 */
package cn.melneria.api.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;

import cn.melneria.api.base.ApiBase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.util.NestedServletException;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:applicationContext.xml")
public class ApiControllerTest {
	@Autowired
	private WebApplicationContext context;
	@Autowired
	private JdbcTemplate jdbc;
	/**
	 * Rebuilt in setUp for every test, so no request state carries over between tests.
	 */
	private MockMvc mvc;

	@Before
	public void setUp() {
		jdbc.update("delete from api_log");
		jdbc.update("delete from api_counter");
		// Clearing the in-memory counts matters as much as clearing the tables, since tests preset
		// values in this map.
		ApiBase.count.clear();
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	private String read(String url) throws Exception {
		return mvc.perform(get(url)).andReturn().getResponse().getContentAsString();
	}

	@Test
	public void callIsLoggedWithItsHeaders() throws Exception {
		// A pageSize of 50000 is expected to come back capped at 10000. respEnc=UTF-8 selects the
		// UTF-8 content type. The logged ip is the first X-Forwarded-For entry.
		mvc.perform(get("/api/allLog?pageSize=50000&respEnc=UTF-8").header("Referer", "http://localhost/")
				.header("X-Forwarded-For", "127.0.0.2, 127.0.0.3"))
			.andExpect(header().string("Content-Type", "application/json;charset=UTF-8"))
			.andExpect(header().string("Cache-Control", "max-age=3600"))
			.andExpect(request().attribute("pageSize", 10000))
			.andExpect(content().string(containsString("\"api_url\":\"/api/allLog\",\"refer\":\"http://localhost/\","
					+ "\"query_string\":\"pageSize=50000&respEnc=UTF-8\",\"ip\":\"127.0.0.2\"")));
		// Without respEnc, the expected charset is GBK.
		mvc.perform(get("/api/allLog")).andExpect(header().string("Content-Type", "application/json;charset=GBK"));
	}

	@Test
	public void everyFiveHundredthCallAddsFiveHundredToItsPath() throws Exception {
		// With 499 pending calls, one more call is expected to push 500 into the stored counter.
		// Presetting 499 again then makes the stored total 1000.
		ApiBase.count.put("/api/counter", 499);
		read("/api/counterList");
		mvc.perform(get("/api/counter?apiUrl=/api/counter")).andExpect(content().string(containsString("\"count\":500")));
		ApiBase.count.put("/api/counter", 499);
		mvc.perform(get("/api/counter?apiUrl=/api/counter")).andExpect(content().string(containsString("\"count\":1000")));
		mvc.perform(get("/api/counterList")).andExpect(content().string(containsString("\"api_url\":\"/api/counter\",\"count\":1000")));
	}

	@Test
	public void concurrentCallsAreCountedWithTheirOwnValues() throws Exception {
		// Each of the 500 calls uses its own pageSize (1 to 500), so a request attribute leaking
		// between threads would fail the expectation.
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<ResultActions>> calls = new ArrayList<Future<ResultActions>>();
		for (int i = 1; i <= 500; i++) {
			final int pageSize = i;
			calls.add(pool.submit(() -> mvc.perform(get("/api/allLog?pageSize=" + pageSize))
					.andExpect(request().attribute("pageSize", pageSize))));
		}
		for (Future<ResultActions> call : calls) {
			// get() rethrows a failed expectation from a worker thread, wrapped in
			// ExecutionException, so the test fails.
			call.get();
		}
		pool.shutdown();
		// Starting from a cleared map, exactly 500 calls are expected to store a count of 500.
		assertEquals(500, jdbc.queryForInt("select count from api_counter where api_url = '/api/allLog'"));
	}

	@Test
	public void logPathsAnswerWithEarlierCalls() throws Exception {
		read("/api/allLog?n=1");
		// The one-second pause gives the two calls different create_date values at second
		// precision, which the date filter below needs.
		Thread.sleep(1000);
		read("/api/allLog?n=2");
		read("/api/counterList");
		String log = read("/api/log?apiUrl=/api/allLog");
		// The log for a path is expected newest first and to hold only that path's calls.
		assertTrue(log.indexOf("n=2") < log.indexOf("n=1") && !log.contains("counterList"));
		// Formatting to whole seconds lets dateFrom equal dateTo and still match the n=1 row.
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
				jdbc.queryForObject("select create_date from api_log where query_string = 'n=1'", Date.class));
		mvc.perform(get("/api/logByDate").param("dateFrom", date).param("dateTo", date))
			.andExpect(content().string(containsString("n=1")))
			.andExpect(content().string(not(containsString("n=2"))));
		// With no dates given, logByDate is expected to include calls to other paths.
		assertTrue(read("/api/logByDate").contains("counterList"));
	}

	@Test
	public void blankApiUrlAnswersNull() throws Exception {
		// Both an empty apiUrl and a whitespace-only apiUrl are expected to give a "null" body.
		mvc.perform(get("/api/counter?apiUrl=")).andExpect(content().string("null"));
		mvc.perform(get("/api/log?apiUrl= ")).andExpect(content().string("null"));
	}

	/**
	 * MockMvc wraps the exception from a path with no counter row in NestedServletException.
	 */
	@Test(expected = NestedServletException.class)
	public void counterOfPathWithNoRowFails() throws Exception {
		read("/api/counter?apiUrl=/api/none");
	}
}
