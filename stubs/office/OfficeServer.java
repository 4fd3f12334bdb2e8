/*
 * 办公服务器替身 (stand-in for the office server, which can't be had here).
 * A small working replacement on the JDK's own HTTP server: it answers only the paths that moa calls
 * (login, notdonum and the pages that Navigation loads), computing every answer from a data file.
 * Run: java stubs/office/OfficeServer.java PORT stubs/office/sample.txt   (listens on 127.0.0.1:PORT)
 * The app's server field then takes 127.0.0.1:PORT.
 */
package office;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OfficeServer {
	/** 列表页与其中事项的种类 */
	static final String[] KINDS = {"notDoReceive", "didReceive", "send", "startApply", "notDoApply", "didApply",
			"notDoApprove", "didApprove", "notice", "filesList", "contacts", "noRead", "isRead", "mySchedule"};

	final Map<String, String[]> users = new LinkedHashMap<>(); // id -> {pwd, serverid}
	final List<String[]> items = new ArrayList<>(); // {serverid, kind, id, title}
	String version = "", url = "";

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("office server stand-in on 127.0.0.1:" + args[0]);
	}

	public static HttpServer start(int port, Path data) throws IOException {
		OfficeServer office = new OfficeServer();
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+", 5);
			if (f[0].equals("version")) office.version = f[1];
			else if (f[0].equals("url")) office.url = f[1];
			else if (f[0].equals("user")) office.users.put(f[1], new String[] {f[2], f[3]});
			else if (f[0].equals("item")) office.items.add(new String[] {f[1], f[2], f[3], f[4]});
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/oa/", office::handle);
		server.start();
		return server;
	}

	void handle(HttpExchange ex) throws IOException {
		String[] p = ex.getRequestURI().getPath().substring("/oa/".length()).split("/");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (p[0].equals("login")) {
			String[] user = users.get(field(body, "id"));
			if (user != null && user[0].equals(field(body, "pwd"))) {
				ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + UUID.randomUUID() + "; Path=/");
				send(ex, 200, "application/json", "{\"flag\":\"success\",\"id\":\"" + user[1] + "\"}");
			} else send(ex, 200, "application/json", "{\"flag\":\"fail\"}");
			return;
		}
		if (p[0].equals("notdonum")) {
			String sid = field(body, "serverid");
			send(ex, 200, "application/json", "{\"receivenum\":" + count(sid, "notDoReceive") + ",\"sendnum\":" + count(sid, "send")
					+ ",\"applynum\":" + count(sid, "notDoApply") + ",\"approvenum\":" + count(sid, "notDoApprove")
					+ ",\"wjnum\":" + count(sid, "noRead") + ",\"android_version\":\"" + version + "\",\"android_url\":\"" + url + "\"}");
			return;
		}
		Matcher m = Pattern.compile("serverid=([^;\\s]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
		if (!m.find()) {
			send(ex, 403, "text/html", page("请先登录"));
			return;
		}
		String sid = m.group(1);
		if (p.length == 1 && List.of(KINDS).contains(p[0])) {
			StringBuilder list = new StringBuilder("<ul>");
			for (String[] it : items)
				if (it[0].equals(sid) && it[1].equals(p[0]))
					list.append("<li><a href=\"javascript:void(0)\" onclick=\"head.loadurl('").append(link(it))
							.append("','get','');head.fromList();\">").append(esc(it[3])).append("</a></li>");
			send(ex, 200, "text/html", page(list + "</ul>"));
			return;
		}
		// 详细页: item/种类/编号, sendState/编号, sendInfo/编号/2, applyInfo/编号/1, file/编号
		String[] it = p.length > 1 ? find(sid, p[0].equals("item") && p.length > 2 ? p[2] : p[1]) : null;
		if (it == null) {
			send(ex, 404, "text/html", page("没有此页"));
		} else if (p[0].equals("file")) {
			ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + it[2] + ".txt\"");
			send(ex, 200, "text/plain", it[3]);
		} else {
			String title = p[0].equals("sendState") ? "处理状态" : p[0].equals("sendInfo") ? "发文详细" : p[0].equals("applyInfo") ? "申请信息" : "详细";
			String more = it[1].equals("contacts") ? "<a href=\"javascript:head.dial('" + it[3].substring(it[3].lastIndexOf(' ') + 1) + "')\">拨号</a>"
					: it[1].matches("filesList|noRead|isRead") ? "<a href=\"/oa/file/" + it[2] + "\">下载</a>" : "";
			send(ex, 200, "text/html", page("<h3>" + title + "</h3><p>" + esc(it[3]) + "</p>" + more));
		}
	}

	/** 事项链接的路径, 为Navigation的sendState、sendInfo取最后一段, applyInfo取倒数第二段 */
	static String link(String[] it) {
		if (it[1].equals("send")) return "/sendState/" + it[2];
		if (it[1].endsWith("Apply") && !it[1].equals("startApply")) return "/applyInfo/" + it[2] + "/1";
		return "/item/" + it[1] + "/" + it[2];
	}

	String[] find(String sid, String id) {
		for (String[] it : items)
			if (it[0].equals(sid) && it[2].equals(id)) return it;
		return null;
	}

	int count(String sid, String kind) {
		int n = 0;
		for (String[] it : items)
			if (it[0].equals(sid) && it[1].equals(kind)) n++;
		return n;
	}

	static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
	}

	static String page(String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
	}

	static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
