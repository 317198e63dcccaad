/*
 * Drives the Tools singleton as a game would against a fresh in-memory AntiAddictionServer for
 * each test, and turns each Listener callback into a string in a blocking queue that tests read
 * with a timeout. register calls reg, then expects the new user id and then a loginSuccess, in
 * that order. start replaces the server so a test can change the daily allowance for minors.
 */
package com.zenratra.antiaddiction;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stub.AntiAddictionServer;

/** 像游戏一样调用 Tools; 服务器替身在 surefire 设定的 antiaddiction.url 上 */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	private static final String ADULT = "110101199001011234";
	/**
	 * The stub server reads characters 6 to 13 as a birth date, so a date ten years back always
	 * gives age 10 and a minor, while ADULT's date is well over 18 years back.
	 */
	private static final String MINOR = "110101" + LocalDate.now().minusYears(10).format(DateTimeFormatter.BASIC_ISO_DATE) + "1234";

	/**
	 * Lets the test thread wait, with a timeout, for callbacks made from any thread; regSuccess is
	 * queued as the user id itself.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	private final Tools tools = Tools.getInstane();
	private AntiAddictionServer stub;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		start(5400);
		tools.init(RuntimeEnvironment.getApplication());
		tools.setListener(new Listener() {
			public void regError() { events.add("regError"); }
			public void regSuccess(String id) { events.add(id); }
			public void loginError() { events.add("loginError"); }
			public void loginSuccess() { events.add("loginSuccess"); }
			public void exit() { events.add("exit"); }
		});
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Stops the old server first so the same port can be bound again; the new stub starts with an
	 * empty user map.
	 */
	private void start(int allowance) throws Exception {
		if (server != null)
			server.stop(0);
		stub = new AntiAddictionServer(allowance);
		server = stub.start(33032);
	}

	/**
	 * A null after the timeout is how tests assert that no event came.
	 */
	private String next(int seconds) throws Exception {
		return events.poll(seconds, TimeUnit.SECONDS);
	}

	/** 注册并登录, 返回用户 id */
	private String register(String idCard) throws Exception {
		tools.reg("player", idCard, "com.game");
		String id = next(10);
		assertTrue(stub.users.containsKey(id));
		assertEquals("loginSuccess", next(10));
		return id;
	}

	@Test
	public void regLogsMinorsAndAdultsIn() throws Exception {
		assertFalse(tools.isReg());
		register(MINOR);
		assertTrue(tools.isReg());
		assertEquals("1", tools.userType());
		assertEquals(50, tools.maxAmount());
		register(ADULT);
		assertEquals("0", tools.userType());
	}

	@Test
	public void refusedOrUnreachableServerGivesErrors() throws Exception {
		// Ten characters fail the stub's length check and get a 400, an unknown id gets a 404, and
		// a stopped server refuses the connection.
		tools.reg("player", "1101011990", "com.game");
		assertEquals("regError", next(10));
		assertFalse(tools.isReg());
		tools.login("no-such-user");
		assertEquals("loginError", next(10));
		server.stop(0);
		tools.login("no-such-user");
		assertEquals("loginError", next(10));
	}

	@Test
	public void onResumeLogsTheCachedPlayerIn() throws Exception {
		tools.onResume();
		assertNull(next(1));
		register(ADULT);
		tools.onResume();
		assertEquals("loginSuccess", next(10));
	}

	@Test
	public void onlyMinorsAreForcedOffWhenTimeRunsOut() throws Exception {
		// With a one-second allowance, adults still get Integer.MAX_VALUE seconds from the stub,
		// so only the minor should be sent exit.
		start(1);
		register(ADULT);
		assertNull(next(2));
		register(MINOR);
		assertEquals("exit", next(5));
	}

	@Test
	public void onPauseStopsTheClockAndReportsPlayTime() throws Exception {
		start(3);
		String id = register(MINOR);
		Thread.sleep(1100);
		tools.onPause();
		// Waits up to 100 × 50 ms for the time report to reach the stub.
		for (int i = 0; i < 100 && stub.users.get(id).leftTime == 3; i++)
			Thread.sleep(50);
		assertTrue(stub.users.get(id).leftTime < 3);
		assertNull(next(3));
	}

	@Test
	public void canPayKeepsMinorsWithinTheirLimits() throws Exception {
		register(ADULT);
		assertTrue(tools.canPay(100000));
		assertEquals(Integer.MAX_VALUE, tools.getAmount());
		register(MINOR);
		// The stub allows minors 50 per payment and 200 in all, so 51 fails and four payments of
		// 50 use up the 200.
		assertFalse(tools.canPay(51));
		for (int i = 0; i < 4; i++) {
			assertTrue(tools.canPay(50));
			tools.pay(50);
		}
		assertFalse(tools.canPay(1));
		assertEquals(0, tools.getAmount());
	}

	@Test
	public void payIsReportedForMinors() throws Exception {
		String id = register(MINOR);
		tools.pay(30);
		assertEquals(170, tools.getAmount());
		// 200 − 30 gives 170 locally; once the pay report lands, a new login must bring the same
		// 170 back from the stub.
		for (int i = 0; i < 100 && stub.users.get(id).leftAmount == 200; i++)
			Thread.sleep(50);
		tools.login(id);
		assertEquals("loginSuccess", next(10));
		assertEquals(170, tools.getAmount());
	}
}
