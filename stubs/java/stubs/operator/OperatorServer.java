package stubs.operator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the operator's server (port 14000 on this machine): it speaks the app's XML
 * packets, requests read as UTF-8 and replies written as GB2312, and answers every request type
 * from its state in memory, which starts from stubs/data/operator.txt. What the real server would
 * send by SMS (service passwords, recovered passwords) is written to its log instead. The update
 * package of the version check is served over HTTP on port 14080.
 */
public class OperatorServer {

	public static final int PORT = 14000;
	public static final int HTTP_PORT = 14080;
	public static final File DATA = new File("stubs/data/operator.txt");
	public static final File LOG = new File("target/operator.log");

	private static OperatorServer sServer;

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, String[]> cards = new LinkedHashMap<String, String[]>();
	private final Map<String, String> servicePasswords = new ConcurrentHashMap<String, String>();
	private final Map<String, Session> online = new ConcurrentHashMap<String, Session>();
	private String[] version;
	private String sipHost;
	private String sipPort;
	private final Random random = new Random();
	private ServerSocket socket;
	private HttpServer http;

	/** One account and what the server keeps for it. */
	static class Account {
		String number, password, phone, sip;
		double balance;
		String[] questions, answers;
		final List<String[]> recharges = new ArrayList<String[]>();
		final List<String[]> calls = new ArrayList<String[]>();
		final List<String[]> messages = new ArrayList<String[]>();
		final List<String[]> backup = new ArrayList<String[]>();
	}

	/** Starts the server for this JVM, or resets the running one to the data file. */
	public static synchronized OperatorServer start() throws IOException {
		if (sServer != null) {
			sServer.load();
			return sServer;
		}
		final OperatorServer server = new OperatorServer();
		server.load();
		server.socket = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread("operator") {
			public void run() {
				while (true) {
					try {
						final Socket client = server.socket.accept();
						new Thread("operator-session") {
							public void run() {
								server.serve(client);
							}
						}.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
		server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
		server.http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(DATA.getParentFile(), exchange.getRequestURI().getPath().substring(1));
				byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
				exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.http.start();
		sServer = server;
		return server;
	}

	/** Takes the server off the network, as when it cannot be reached. */
	public static synchronized void stop() throws IOException {
		if (sServer != null) {
			sServer.socket.close();
			sServer.http.stop(0);
			for (Session session : sServer.online.values()) {
				session.socket.close();
			}
			sServer = null;
		}
	}

	public static OperatorServer get() {
		return sServer;
	}

	private synchronized void load() throws IOException {
		for (Session session : online.values()) {
			session.socket.close();
		}
		online.clear();
		accounts.clear();
		cards.clear();
		servicePasswords.clear();
		for (String line : Files.readAllLines(DATA.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			if (line.startsWith("account")) {
				Account account = new Account();
				account.number = f[1];
				account.password = f[2];
				account.phone = f[3];
				account.sip = f[4];
				account.balance = Double.parseDouble(f[5]);
				accounts.put(account.number, account);
			} else if (line.startsWith("card")) {
				cards.put(f[1], new String[] { f[2], f[3], f[4] });
			} else if (line.startsWith("sip")) {
				sipHost = f[1];
				sipPort = f[2];
			} else if (line.startsWith("version")) {
				version = f;
			}
		}
	}

	/** The password of the account with this SIP name, or null: the SIP stand-in checks it. */
	public synchronized String sipPassword(String sip) {
		Account account = bySip(sip);
		return account == null ? null : account.password;
	}

	public String sipHost() {
		return sipHost;
	}

	public int sipPort() {
		return Integer.parseInt(sipPort);
	}

	/** Records a finished call of the account with this SIP name and charges it 0.10 a minute. */
	public synchronized void recordCall(String sip, String number, long start, long seconds) {
		Account account = bySip(sip);
		if (account != null) {
			double fee = 0.10 * ((seconds + 59) / 60);
			account.balance -= fee;
			account.calls.add(new String[] { number, time(start), String.valueOf(seconds), money(fee) });
		}
	}

	private Account bySip(String sip) {
		for (Account account : accounts.values()) {
			if (account.sip.equals(sip)) {
				return account;
			}
		}
		return null;
	}

	private Account byPhone(String phone) {
		for (Account account : accounts.values()) {
			if (account.phone.equals(phone)) {
				return account;
			}
		}
		return null;
	}

	/** A connection; after LG it belongs to an account. */
	private class Session {
		final Socket socket;
		Account account;

		Session(Socket socket) {
			this.socket = socket;
		}

		synchronized void send(String... fields) throws IOException {
			StringBuilder packet = new StringBuilder("<root>");
			for (int i = 0; i < fields.length; i += 2) {
				packet.append('<').append(fields[i]).append('>').append(escape(fields[i + 1])).append("</")
						.append(fields[i]).append('>');
			}
			OutputStream out = socket.getOutputStream();
			out.write(packet.append("</root>").toString().getBytes("GB2312"));
			out.flush();
		}
	}

	private static final Pattern FIELD = Pattern.compile("<(\\w+)>(.*?)</\\1>", Pattern.DOTALL);

	private void serve(Socket socket) {
		Session session = new Session(socket);
		StringBuilder pending = new StringBuilder();
		byte[] buffer = new byte[4096];
		try {
			InputStream in = socket.getInputStream();
			int count;
			while ((count = in.read(buffer)) > 0) {
				pending.append(new String(buffer, 0, count, StandardCharsets.UTF_8));
				int start, end;
				while ((start = pending.indexOf("<root>")) >= 0 && (end = pending.indexOf("</root>", start)) > 0) {
					String packet = pending.substring(start + 6, end);
					pending.delete(0, end + 7);
					Map<String, String> request = new LinkedHashMap<String, String>();
					Matcher m = FIELD.matcher(packet);
					while (m.find()) {
						request.put(m.group(1), unescape(m.group(2)));
					}
					synchronized (this) {
						answer(session, request);
					}
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			if (session.account != null && online.get(session.account.number) == session) {
				online.remove(session.account.number);
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private void answer(Session s, Map<String, String> r) throws IOException {
		String type = String.valueOf(r.get("type"));
		Account a = s.account;
		if (type.equals("LG")) {
			Account account = accounts.get(r.get("lg_acct"));
			if (account == null || !account.password.equals(r.get("lg_pass"))) {
				s.send("type", "LG_BK", "lg_ret", "LG_ERROR_INFO", "lg_desc", account == null ? "账号不存在" : "密码错误");
				return;
			}
			s.account = account;
			online.put(account.number, s);
			s.send("type", "LG_BK", "lg_ret", "LG_OK", "lg_bind", account.phone, "lg_svr", sipHost, "lg_port", sipPort,
					"lg_sip", account.sip, "lg_hb", "30");
		} else if (type.equals("AP")) {
			String phone = r.get("ap_num");
			if (byPhone(phone) != null) {
				s.send("type", "AP_BK", "ap_ret", "AP_FAIL", "ap_desc", "该号码已注册");
				return;
			}
			String code = String.format("%06d", random.nextInt(1000000));
			servicePasswords.put(phone, code);
			log("SMS to " + r.get("ap_code") + " " + phone + ": service password " + code);
			s.send("type", "AP_BK", "ap_ret", "AP_OK", "ap_desc", "服务密码已发送到您的手机");
		} else if (type.equals("CP")) {
			boolean ok = r.get("cp_pass") != null && r.get("cp_pass").equals(servicePasswords.get(r.get("cp_num")));
			if (ok) {
				servicePasswords.put(r.get("cp_num"), "checked");
			}
			s.send("type", "CP_BK", "cp_ret", ok ? "CP_OK" : "CP_FAIL", "cp_desc", ok ? "验证成功" : "服务密码错误");
		} else if (type.equals("RG")) {
			String phone = r.get("rg_num");
			if (!"checked".equals(servicePasswords.get(phone)) || byPhone(phone) != null) {
				s.send("type", "RG_BK", "rg_ret", "RG_FAIL", "rg_desc", "请先验证服务密码");
				return;
			}
			Account account = new Account();
			account.number = String.valueOf(100001 + accounts.size());
			account.password = r.get("rg_pass");
			account.phone = phone;
			account.sip = account.number;
			accounts.put(account.number, account);
			servicePasswords.remove(phone);
			s.send("type", "RG_BK", "rg_ret", "RG_OK", "rg_acct", account.number, "rg_desc", "注册成功");
		} else if (type.equals("SP")) {
			Account account = byPhone(r.get("sp_num"));
			if (account == null) {
				s.send("type", "SP_BK", "sp_ret", "SP_FAIL", "sp_desc", "该号码未注册");
				return;
			}
			log("SMS to " + account.phone + ": account " + account.number + " password " + account.password);
			s.send("type", "SP_BK", "sp_ret", "SP_OK", "sp_desc", "账号和密码已通过短信发送到" + account.phone);
		} else if (a == null) {
			// everything below needs a logged-in account
		} else if (type.equals("RM")) {
			s.send("type", "RM_BK", "rm_money", money(a.balance), "rm_unit", "元");
		} else if (type.equals("CB")) {
			boolean ok = a.balance > 0;
			s.send("type", "CB_BK", "cb_ret", ok ? "CB_OK" : "CB_FAIL", "cb_desc",
					ok ? "回拨已发起，请注意接听 " + a.phone : "余额不足");
		} else if (type.equals("CD")) {
			boolean ok = a.balance > 0;
			s.send("type", "CD_BK", "cd_ret", ok ? "CD_OK" : "CD_FAIL", "cd_num", ok ? r.get("cd_num") : "", "cd_desc",
					ok ? "" : "余额不足");
		} else if (type.equals("EO")) {
			Account callee = byPhone(r.get("eo_num"));
			s.send("type", "EO_BK", "eo_ret", callee != null ? "EO_OK" : "EO_FAIL", "eo_sip",
					callee != null ? callee.sip : "", "eo_desc", callee != null ? "" : "对方不是本网用户");
		} else if (type.equals("QU")) {
			s.send("type", "QU_BK", "qu_ret", "QU_OK", "qu_desc", "", "qu_type", r.get("qu_type"), "qu_verno", version[1],
					"qu_verstr", version[2], "qu_verdesc", version[3], "qu_veraddr",
					"http://lg.example:" + HTTP_PORT + "/" + version[5], "qu_vertime", version[4]);
		} else if (type.equals("CZ")) {
			String[] card = cards.get(r.get("cz_no"));
			String desc;
			if (card == null || !card[0].equals(r.get("cz_pass"))) {
				desc = "卡号或密码错误";
			} else if (card[2].equals("yes")) {
				desc = "该卡已使用";
			} else {
				card[2] = "yes";
				a.balance += Double.parseDouble(card[1]);
				a.recharges.add(new String[] { time(System.currentTimeMillis()), r.get("cz_no"), card[1] });
				s.send("type", "CZ_BK", "cz_ret", "CZ_OK", "cz_desc", "充值成功，金额" + card[1] + "元");
				return;
			}
			s.send("type", "CZ_BK", "cz_ret", "CZ_FAIL", "cz_desc", desc);
		} else if (type.equals("MP")) {
			boolean ok = a.password.equals(r.get("mp_opass"));
			if (ok) {
				a.password = r.get("mp_npass");
			}
			s.send("type", "MP_BK", "mp_ret", ok ? "MP_OK" : "MP_FAIL", "mp_desc", ok ? "密码修改成功" : "旧密码错误");
		} else if (type.equals("PP")) {
			a.questions = new String[] { r.get("pp_q1"), r.get("pp_q2"), r.get("pp_q3") };
			a.answers = new String[] { r.get("pp_a1"), r.get("pp_a2"), r.get("pp_a3") };
			s.send("type", "PP_BK", "pp_desc", "密码保护设置成功");
		} else if (type.equals("QP")) {
			Account account = accounts.get(r.get("qp_acct"));
			if (account == null || account.questions == null) {
				s.send("type", "QP_BK", "qp_ret", "QP_FAIL");
			} else {
				s.send("type", "QP_BK", "qp_ret", "QP_OK", "qp_q1", account.questions[0], "qp_q2", account.questions[1],
						"qp_q3", account.questions[2]);
			}
		} else if (type.equals("VP")) {
			Account account = accounts.get(r.get("vp_acct"));
			boolean ok = account != null && account.answers != null && account.answers[0].equals(r.get("vp_a1"))
					&& account.answers[1].equals(r.get("vp_a2")) && account.answers[2].equals(r.get("vp_a3"));
			s.send("type", "VP_BK", "vp_ret", ok ? "VP_OK" : "VP_FAIL", "vp_desc",
					ok ? "验证成功，您的密码是：" + account.password : "答案错误");
		} else if (type.equals("QA")) {
			String code = String.format("%06d", random.nextInt(1000000));
			log("SMS to " + a.phone + ": verification number " + code);
			s.send("type", "QA_BK", "qa_ret", "QA_OK", "qa_desc", "验证码已发送到" + a.phone);
		} else if (type.equals("QV") || type.equals("QC") || type.equals("QS")) {
			String p = type.toLowerCase(Locale.ROOT);
			List<String[]> list = type.equals("QV") ? a.recharges : type.equals("QC") ? a.calls : a.messages;
			String[] names = type.equals("QV") ? new String[] { "qv_time", "qv_pass", "qv_money" }
					: type.equals("QC") ? new String[] { "qc_num", "qc_time", "qc_feetime", "qc_fee" }
							: new String[] { "qs_num", "qs_time", "qs_nums", "qs_fee" };
			int timeField = type.equals("QV") ? 0 : 1;
			List<String[]> found = new ArrayList<String[]>();
			for (String[] record : list) {
				String day = record[timeField].substring(0, 10);
				if (day.compareTo(r.get(p + "_start")) >= 0 && day.compareTo(r.get(p + "_end")) <= 0) {
					found.add(record);
				}
			}
			if (found.isEmpty()) {
				s.send("type", type + "_BK", p + "_total", "0", p + "_index", "0");
			}
			for (int i = 0; i < found.size(); i++) {
				List<String> fields = new ArrayList<String>();
				fields.add("type");
				fields.add(type + "_BK");
				for (int j = 0; j < names.length; j++) {
					fields.add(names[j]);
					fields.add(found.get(i)[j]);
				}
				fields.add(p + "_total");
				fields.add(String.valueOf(found.size()));
				fields.add(p + "_index");
				fields.add(String.valueOf(i));
				s.send(fields.toArray(new String[0]));
			}
		} else if (type.equals("MS")) {
			String[] numbers = r.get("ms_num").split(",");
			String now = time(System.currentTimeMillis());
			double fee = 0.10 * numbers.length;
			a.balance -= fee;
			a.messages.add(new String[] { r.get("ms_num"), now, String.valueOf(numbers.length), money(fee) });
			s.send("type", "MS_BK", "ms_ret", "MS_OK", "ms_desc", "发送成功");
			for (String number : numbers) {
				Account to = byPhone(number.trim());
				Session target = to == null ? null : online.get(to.number);
				if (target != null) {
					target.send("type", "MR", "mr_num", a.phone, "mr_text", r.get("ms_text"), "mr_time", now);
				} else {
					log("SMS to " + number.trim() + " from " + a.phone + ": " + r.get("ms_text"));
				}
			}
		} else if (type.equals("LC")) {
			s.send("type", "LC_BK", "lc_ret", "LC_OK", "lc_num", String.valueOf(a.backup.size()));
		} else if (type.equals("SU")) {
			if (find(a.backup, r.get("su_name"), r.get("su_nums")) < 0) {
				a.backup.add(new String[] { r.get("su_name"), r.get("su_nums") });
			}
			s.send("type", "SU_BK", "su_ret", "SU_OK");
		} else if (type.equals("SD")) {
			if (a.backup.isEmpty()) {
				s.send("type", "SD_BK", "sd_name", "", "sd_nums", "", "sd_type", r.get("sd_type"), "sd_total", "0",
						"sd_index", "0");
			}
			for (int i = 0; i < a.backup.size(); i++) {
				s.send("type", "SD_BK", "sd_name", a.backup.get(i)[0], "sd_nums", a.backup.get(i)[1], "sd_type",
						r.get("sd_type"), "sd_total", String.valueOf(a.backup.size()), "sd_index", String.valueOf(i));
			}
		} else if (type.equals("DC")) {
			int i = find(a.backup, r.get("dc_name"), r.get("dc_num"));
			if (i >= 0) {
				a.backup.remove(i);
			}
			s.send("type", "DC_BK");
		} else if (type.equals("MC")) {
			int i = find(a.backup, r.get("mc_oname"), r.get("mc_onum"));
			if (i >= 0) {
				a.backup.set(i, new String[] { r.get("mc_nname"), r.get("mc_nnum") });
			}
			s.send("type", "MC_BK", "mc_ret", i >= 0 ? "MC_OK" : "MC_FAIL", "mc_desc", i >= 0 ? "修改成功" : "联系人不存在");
		}
	}

	private static int find(List<String[]> backup, String name, String numbers) {
		for (int i = 0; i < backup.size(); i++) {
			if (backup.get(i)[0].equals(name) && backup.get(i)[1].equals(numbers)) {
				return i;
			}
		}
		return -1;
	}

	private static String escape(String value) {
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The text of an element as an XML parser reads it. */
	private static String unescape(String value) {
		return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
				.replace("&amp;", "&");
	}

	private static String money(double value) {
		return String.format(Locale.ROOT, "%.2f", value);
	}

	private static String time(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(millis));
	}

	private static synchronized void log(String line) {
		System.out.println("operator: " + line);
		LOG.getParentFile().mkdirs();
		try (PrintWriter out = new PrintWriter(new FileWriter(LOG, true))) {
			out.println(line);
		} catch (IOException e) {
		}
	}
}
