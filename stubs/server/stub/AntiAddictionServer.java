/*
 * 防沉迷服务器的替身 (stand-in), 原服务器无法获得: JDK HttpServer 监听 127.0.0.1,
 * /reg, /login, /timereport, /payreport 收发 protobuf, 数据只存在内存中
 */
package stub;

import biz.AntiAddiction;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AntiAddictionServer {

	public static class User {
		final boolean minor;
		LocalDate day;
		public volatile int leftTime;
		public volatile int leftAmount;

		User(boolean minor) {
			this.minor = minor;
			leftAmount = minor ? 200 : Integer.MAX_VALUE;
		}
	}

	public final Map<String, User> users = new ConcurrentHashMap<>();
	private final int allowance; // 未成年人每天可玩的秒数

	public AntiAddictionServer(int allowance) {
		this.allowance = allowance;
	}

	public static void main(String[] args) throws IOException {
		new AntiAddictionServer(5400).start(args.length > 0 ? Integer.parseInt(args[0]) : 33031);
	}

	public HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			byte[] body = null;
			int status = 400; // 身份证号或请求不对
			try {
				body = answer(exchange.getRequestURI().getPath(), exchange.getRequestBody().readAllBytes());
				status = body == null ? 404 : 200;
			} catch (RuntimeException | IOException e) {
			}
			exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** 应答内容; 用户或接口不存在时为 null */
	private byte[] answer(String path, byte[] request) throws IOException {
		User user;
		switch (path) {
		case "/reg":
			String idCard = AntiAddiction.RegReq.parseFrom(request).getIDCard();
			if (idCard.length() != 18)
				throw new IllegalArgumentException(idCard);
			LocalDate birth = LocalDate.parse(idCard.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
			user = new User(Period.between(birth, LocalDate.now()).getYears() < 18);
			String userId = UUID.randomUUID().toString();
			users.put(userId, user);
			return AntiAddiction.RegResp.newBuilder().setUserType(user.minor ? "1" : "0").setUserID(userId).build().toByteArray();
		case "/login":
			user = user(AntiAddiction.LoginReq.parseFrom(request).getUserID());
			return user == null ? null : AntiAddiction.LoginResp.newBuilder().setUserType(user.minor ? "1" : "0")
					.setLeftTime(user.leftTime).setMaxAmount(user.minor ? 50 : Integer.MAX_VALUE)
					.setLeftAmount(user.leftAmount).build().toByteArray();
		case "/timereport":
			AntiAddiction.TimeReportReq timeReport = AntiAddiction.TimeReportReq.parseFrom(request);
			user = user(timeReport.getUserID());
			if (user != null)
				user.leftTime -= timeReport.getTime();
			break;
		case "/payreport":
			AntiAddiction.PayReportReq payReport = AntiAddiction.PayReportReq.parseFrom(request);
			user = user(payReport.getUserID());
			if (user != null)
				user.leftAmount -= payReport.getPay();
			break;
		default:
			return null;
		}
		return user == null ? null : new byte[0];
	}

	/** 新的一天重新给未成年人每天的时长 */
	private User user(String userId) {
		User user = users.get(userId);
		if (user != null && !LocalDate.now().equals(user.day)) {
			user.day = LocalDate.now();
			user.leftTime = user.minor ? allowance : Integer.MAX_VALUE;
		}
		return user;
	}
}
