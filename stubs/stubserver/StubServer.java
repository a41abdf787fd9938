/* Stand-in for the app's backend server (not part of this repository): a small in-memory HTTP server on
 * com.sun.net.httpserver answering the endpoints the app calls under Config.getHost(), seeded from
 * stubs/data/seed.json (system property stub.data) with pictures from the pics folder beside it, plus
 * the push server (PushServer) on its own port. Replies are JSON with status 0 (success) or 1 (failure
 * or nothing more, with {"message": {"message": "..."}}). */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer implements HttpHandler {
	/** The state as JSON-like maps (numbers are Number, read them with intValue()). Seed records keep
	 *  the seed's keys; users also get oauth_user_id when bound, questions keep question_hash,
	 *  unique_id, oauth_flag and oauth_list, comments keep commodity_id. Lock on the server to read
	 *  while requests run. */
	public final List<Map<String, Object>> users;
	public final List<Map<String, Object>> products;
	public final List<Map<String, Object>> comments;
	public final List<Map<String, Object>> questions;
	public final List<Map<String, Object>> answers;
	/** submit_wrong_product reports {commodity_id, content, user_id}. */
	public final List<Map<String, Object>> wrongProductReports = new ArrayList<Map<String, Object>>();
	/** unknownbarcode reports {barcode, content, user_id}. */
	public final List<Map<String, Object>> unknownBarcodeReports = new ArrayList<Map<String, Object>>();
	/** While set, the JSON endpoints still act but answer with an empty body. */
	public volatile boolean emptyReplies;

	private final Map<String, Object> update;
	private final Map<String, byte[]> pics = new HashMap<String, byte[]>();
	private final byte[] apk = new byte[16 * 1024];
	private HttpServer http;
	private PushServer pushServer;

	private static class Upload {
		String filename;
		byte[] data;
	}

	@SuppressWarnings("unchecked")
	private StubServer(File seed) throws IOException {
		Map<String, Object> data = (Map<String, Object>) Json.parse(new String(readAll(new FileInputStream(seed)), "UTF-8"));
		users = list(data.get("users"));
		products = list(data.get("products"));
		comments = list(data.get("comments"));
		questions = list(data.get("questions"));
		answers = list(data.get("answers"));
		update = (Map<String, Object>) data.get("update");
		File[] files = new File(seed.getAbsoluteFile().getParentFile(), "pics").listFiles();
		if (files != null) {
			for (File f : files) {
				pics.put(f.getName(), readAll(new FileInputStream(f)));
			}
		}
		for (Map<String, Object> p : products) {
			p.put("comment_cnt", 0);
			p.put("pos_cnt", 0);
			p.put("normal_cnt", 0);
			p.put("neg_cnt", 0);
		}
		for (Map<String, Object> c : comments) {
			Map<String, Object> p = product(intOf(c.get("commodity_id")));
			add(p, "comment_cnt", 1);
			add(p, c.get("sentiment") + "_cnt", 1);
		}
		for (Map<String, Object> q : questions) {
			q.put("answer_cnt", 0);
		}
		for (Map<String, Object> a : answers) {
			add(question(intOf(a.get("question_id"))), "answer_cnt", 1);
		}
		// the "update file": fixed pseudo-random bytes, big enough for a download to show progress
		new Random(1).nextBytes(apk);
	}

	public static StubServer start(int httpPort, int pushPort) throws IOException {
		StubServer s = new StubServer(new File(System.getProperty("stub.data", "stubs/data/seed.json")));
		s.pushServer = new PushServer(pushPort);
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		s.http.createContext("/", s);
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public int pushPort() {
		return pushServer.port();
	}

	public void stop() {
		http.stop(0);
		pushServer.stop();
	}

	public static void main(String[] args) throws IOException {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
		int pushPort = args.length > 1 ? Integer.parseInt(args[1]) : (httpPort == 0 ? 0 : httpPort + 1);
		StubServer s = start(httpPort, pushPort);
		System.out.println("stub server: http port " + s.port() + ", push port " + s.pushPort());
	}

	/** Sets what check_update and update.xml announce. */
	public synchronized void setUpdate(String version, String description) {
		update.put("version", version);
		update.put("description", description);
	}

	public void push(String channel, String payload) {
		pushServer.push(channel, payload);
	}

	/** Whether a push client listens on the channel (pushes before its JOIN are not delivered). */
	public boolean pushJoined(String channel) {
		return pushServer.joined(channel);
	}

	public synchronized Map<String, Object> user(String name) {
		for (Map<String, Object> u : users) {
			if (str(u, "user_name").equals(name)) {
				return u;
			}
		}
		return null;
	}

	public synchronized Map<String, Object> product(int id) {
		return byId(products, id);
	}

	public synchronized Map<String, Object> question(int id) {
		return byId(questions, id);
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String name = ex.getRequestURI().getPath().substring(1);
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null) {
				host = "127.0.0.1:" + port();
			}
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			byte[] body = readAll(ex.getRequestBody());
			byte[] out;
			String contentType = "application/json; charset=utf-8";
			synchronized (this) {
				if (name.startsWith("pics/")) {
					out = pics.get(name.substring(5));
					contentType = name.endsWith(".png") ? "image/png" : "image/jpeg";
				} else if (name.equals("static/welratro.apk")) {
					out = apk;
					contentType = "application/vnd.android.package-archive";
				} else if (name.equals("update.xml")) {
					Map<String, Object> info = updateInfo(host);
					out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update><version>" + xml(info.get("version"))
							+ "</version><url>" + xml(info.get("url")) + "</url><description>" + xml(info.get("description"))
							+ "</description></update>\n").getBytes("UTF-8");
					contentType = "text/xml; charset=utf-8";
				} else {
					Map<String, Object> r = route(name, ex.getRequestURI().getRawQuery(), type, body, host);
					out = r == null ? null : emptyReplies ? new byte[0] : Json.write(r).getBytes("UTF-8");
				}
			}
			if (out == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Type", contentType);
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (IOException e2) {
				// headers already sent
			}
		} finally {
			ex.close();
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> route(String name, String query, String type, byte[] body, String host) throws IOException {
		if (name.equals("submit_comment")) {
			return submitComment((Map<String, Object>) Json.parse(new String(body, "UTF-8")));
		}
		Map<String, String> p = form(query);
		Map<String, Upload> files = new HashMap<String, Upload>();
		if (type != null && type.startsWith("multipart/form-data")) {
			multipart(body, type, p, files);
		} else {
			p.putAll(form(new String(body, "UTF-8")));
		}
		if (name.equals("search_keyword")) {
			return searchKeyword(p, host);
		} else if (name.equals("scan_barcode")) {
			return scanBarcode(p, host);
		} else if (name.equals("fetch_more_comments")) {
			return fetchMoreComments(p);
		} else if (name.equals("fetch_questions_on_boundary")) {
			int userId = intParam(p, "user_id", 0);
			List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> q : questions) {
				if (userId == 0 || intOf(q.get("user_id")) == userId) {
					mine.add(q);
				}
			}
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> q : boundaryPage(mine, p, "boundary_question_id")) {
				out.add(questionJson(q, host));
			}
			return out.isEmpty() ? fail("没有更多了") : ok(obj("questions", out));
		} else if (name.equals("fetch_answers_on_boundary")) {
			int questionId = intParam(p, "question_id", 0);
			List<Map<String, Object>> of = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> a : answers) {
				if (intOf(a.get("question_id")) == questionId) {
					of.add(a);
				}
			}
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> a : boundaryPage(of, p, "boundary_answer_id")) {
				out.add(answerJson(a, host));
			}
			return out.isEmpty() ? fail("没有更多了") : ok(obj("answers", out));
		} else if (name.equals("fetch_single_question")) {
			Map<String, Object> q = question(intParam(p, "question_id", 0));
			return q == null ? fail("问题不存在") : ok(obj("question", questionJson(q, host)));
		} else if (name.equals("check_update")) {
			return ok(obj("info", updateInfo(host)));
		} else if (name.equals("login")) {
			Map<String, Object> u = user(p.get("username"));
			if (u == null || str(u, "password").length() == 0 || !str(u, "password").equals(p.get("password"))) {
				return fail("用户名或密码错误");
			}
			return ok(userJson(u, host));
		} else if (name.equals("logout")) {
			return ok(obj());
		} else if (name.equals("signup")) {
			return signup(p, host);
		} else if (name.equals("oauth_login")) {
			return oauthLogin(p, host);
		} else if (name.equals("vote_question")) {
			Map<String, Object> q = question(intParam(p, "question_id", 0));
			if (q == null) {
				return fail("问题不存在");
			}
			vote(q, p.get("before_vote"), -1);
			vote(q, p.get("after_vote"), 1);
			return ok(obj("question", questionJson(q, host)));
		} else if (name.equals("submit_question")) {
			return submitQuestion(p.get("data"), files.get("commodity_pic_object"), host);
		} else if (name.equals("submit_answer")) {
			return submitAnswer(p, host);
		} else if (name.equals("submit_wrong_product") || name.equals("unknownbarcode")) {
			String content = trim(p.get("content"));
			if (content.length() == 0) {
				return fail("内容不能为空");
			}
			if (name.equals("unknownbarcode")) {
				unknownBarcodeReports.add(obj("barcode", trim(p.get("barcode")), "content", content, "user_id", intParam(p, "user_id", 0)));
			} else {
				wrongProductReports.add(obj("commodity_id", intParam(p, "commodity_id", 0), "content", content, "user_id", intParam(p, "user_id", 0)));
			}
			return ok(obj());
		}
		return null;
	}

	private Map<String, Object> searchKeyword(Map<String, String> p, String host) {
		String keyword = p.get("keyword") == null ? "" : p.get("keyword");
		if (!md5(keyword).equals(p.get("digest"))) {
			return fail("校验失败");
		}
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : products) {
			if (str(c, "fullname").toLowerCase().contains(keyword.toLowerCase())) {
				found.add(productJson(c, host));
			}
		}
		List<Map<String, Object>> page = page(found, intParam(p, "offset", 0), intParam(p, "pagesize", 10));
		return page.isEmpty() ? fail("没有更多了") : ok(obj("commodities", page));
	}

	private Map<String, Object> scanBarcode(Map<String, String> p, String host) {
		for (Map<String, Object> c : products) {
			if (str(c, "barcode").equals(trim(p.get("barcode")))) {
				Map<String, Object> j = productJson(c, host);
				j.put("comments", page(commentsOf(c, null), 0, intParam(p, "pagesize", 10)));
				return ok(obj("commodity", j));
			}
		}
		return fail("没有找到该商品");
	}

	private Map<String, Object> fetchMoreComments(Map<String, String> p) {
		String id = trim(p.get("id"));
		if (p.containsKey("digest") && !md5(id).equals(p.get("digest"))) {
			return fail("校验失败");
		}
		Map<String, Object> c = product(intOf(id));
		if (c == null) {
			return fail("商品不存在");
		}
		List<Map<String, Object>> page = page(commentsOf(c, p.get("sentiment")), intParam(p, "offset", 0), intParam(p, "pagesize", 10));
		return page.isEmpty() ? fail("没有更多了") : ok(obj("comments", page));
	}

	private Map<String, Object> signup(Map<String, String> p, String host) {
		String name = trim(p.get("username"));
		String password = p.get("password") == null ? "" : p.get("password");
		if (name.length() == 0 || password.length() == 0) {
			return fail("用户名和密码不能为空");
		}
		if (user(name) != null) {
			return fail("用户名已存在");
		}
		Map<String, Object> u = obj("id", nextId(users), "user_name", name, "password", password, "email", trim(p.get("email")), "avatar", "");
		users.add(u);
		return ok(userJson(u, host));
	}

	private Map<String, Object> oauthLogin(Map<String, String> p, String host) {
		String oauthId = trim(p.get("oauth_user_id"));
		int userId = intParam(p, "user_id", 0);
		Map<String, Object> failed = fail("");
		failed.put("status", "1");
		if (oauthId.length() == 0) {
			failed.put("message", obj("message", "缺少微博账号"));
			return failed;
		}
		Map<String, Object> u = null;
		for (Map<String, Object> each : users) {
			if (oauthId.equals(each.get("oauth_user_id"))) {
				u = each;
			}
		}
		if (u != null) {
			if (userId > 0 && userId != intOf(u.get("id"))) {
				failed.put("message", obj("message", "该微博账号已绑定其他用户"));
				return failed;
			}
		} else if (userId > 0) {
			u = byId(users, userId);
			if (u == null) {
				failed.put("message", obj("message", "用户不存在"));
				return failed;
			}
		} else {
			String name = trim(p.get("username")).length() > 0 ? trim(p.get("username")) : "微博用户";
			String unique = name;
			for (int n = 2; user(unique) != null; n++) {
				unique = name + n;
			}
			u = obj("id", nextId(users), "user_name", unique, "password", "", "email", "", "avatar", trim(p.get("avatar")));
			users.add(u);
		}
		u.put("oauth_name", p.get("oauth_name"));
		u.put("oauth_user_id", oauthId);
		u.put("access_token", p.get("access_token"));
		u.put("expire_time", p.get("expire_time"));
		if (str(u, "avatar").length() == 0) {
			u.put("avatar", trim(p.get("avatar")));
		}
		return obj("status", "0", "message", "", "data", userJson(u, host));
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> submitQuestion(String data, Upload upload, String host) {
		Map<String, Object> d;
		try {
			d = (Map<String, Object>) Json.parse(data);
		} catch (RuntimeException e) {
			return fail("数据格式错误");
		}
		Map<String, Object> u = byId(users, intOf(d.get("user_id")));
		if (u == null) {
			return fail("请先登录");
		}
		String content = trim(str(d, "content"));
		if (content.length() == 0) {
			return fail("问题内容不能为空");
		}
		int id = nextId(questions);
		Map<String, Object> q = obj("id", id, "user_id", u.get("id"), "content", content, "yes_cnt", 0, "no_cnt", 0,
				"answer_cnt", 0, "created_date", now(), "commodity_name", trim(str(d, "commodity_name")),
				"commodity_spot", trim(str(d, "commodity_spot")), "question_hash", d.get("question_hash"),
				"unique_id", d.get("unique_id"), "oauth_flag", d.get("oauth_flag"), "oauth_list", d.get("oauth_list"));
		try {
			q.put("commodity_price", Double.valueOf(str(d, "commodity_price").trim()));
		} catch (NumberFormatException e) {
			// no price given
		}
		Map<String, Object> c = product(intOf(d.get("commodity_id")));
		if (c != null) {
			q.put("commodity_id", c.get("id"));
			q.put("commodity_pic", c.get("pic"));
			if (str(q, "commodity_name").length() == 0) {
				q.put("commodity_name", c.get("fullname"));
			}
		}
		if (upload != null && upload.data.length > 0) {
			String f = upload.filename.toLowerCase();
			String pic = "q" + id + (f.endsWith(".png") ? ".png" : ".jpg");
			pics.put(pic, upload.data);
			q.put("pic", pic);
			if (c != null) {
				q.put("commodity_pic", pic);
			}
		}
		questions.add(q);
		return ok(obj("submit_question", questionJson(q, host)));
	}

	private Map<String, Object> submitAnswer(Map<String, String> p, String host) {
		Map<String, Object> q = question(intParam(p, "question_id", 0));
		if (q == null) {
			return fail("问题不存在");
		}
		String content = trim(p.get("content"));
		if (content.length() == 0) {
			return fail("回答内容不能为空");
		}
		Map<String, Object> a = obj("id", nextId(answers), "question_id", q.get("id"), "user_id", intParam(p, "user_id", 0),
				"content", content, "unique_id", p.get("unique_id"), "created_date", now());
		answers.add(a);
		add(q, "answer_cnt", 1);
		pushServer.push("answer_counts" + intOf(q.get("user_id")),
				Json.write(obj("status", 0, "data", obj("answer_count", q.get("answer_cnt")), "question_id", q.get("id"))));
		return ok(obj("answer", answerJson(a, host)));
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> submitComment(Map<String, Object> b) {
		Map<String, Object> c = product(intOf(b.get("id")));
		if (c == null) {
			return fail("商品不存在");
		}
		int ratingId = intOf(((Map<String, Object>) c.get("general_rating")).get("id"));
		List<Map<String, Object>> values = b.get("dimensions") == null ? new ArrayList<Map<String, Object>>() : list(b.get("dimensions"));
		Double rating = null;
		for (Map<String, Object> v : values) {
			if (intOf(v.get("dimension_id")) == ratingId) {
				rating = Double.valueOf(num(v.get("dimension_value")));
			}
		}
		if (rating == null) {
			return fail("请选择总体推荐度");
		}
		List<Map<String, Object>> dims = new ArrayList<Map<String, Object>>(list(c.get("dimensions")));
		dims.add((Map<String, Object>) c.get("price"));
		dims.add((Map<String, Object>) c.get("general_rating"));
		for (Map<String, Object> v : values) {
			Map<String, Object> dim = byId(dims, intOf(v.get("dimension_id")));
			if (dim != null) {
				dim.put("dimension_value", num(dim.get("dimension_value")) + num(v.get("dimension_value")));
				add(dim, "dimension_cnt", 1);
			}
		}
		int r = (int) Math.round(rating.doubleValue());
		String sentiment = r >= 4 ? "pos" : (r == 3 ? "normal" : "neg");
		comments.add(obj("id", nextId(comments), "commodity_id", c.get("id"), "general_rating", r, "source_name", "百里挑一",
				"username", "网友", "content", trim(str(b, "comment_content")), "sentiment", sentiment,
				"commented_time", now(), "unique_id", b.get("unique_id")));
		add(c, "comment_cnt", 1);
		add(c, sentiment + "_cnt", 1);
		return ok(obj());
	}

	private Map<String, Object> productJson(Map<String, Object> c, String host) {
		Map<String, Object> j = new LinkedHashMap<String, Object>(c);
		j.remove("pic");
		j.put("pic_url", url(host, str(c, "pic")));
		return j;
	}

	/** A product's comments, newest first, of one sentiment unless it is null or "all". */
	private List<Map<String, Object>> commentsOf(Map<String, Object> c, String sentiment) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> each : comments) {
			if (intOf(each.get("commodity_id")) == intOf(c.get("id"))
					&& (sentiment == null || sentiment.equals("all") || sentiment.equals(each.get("sentiment")))) {
				out.add(each);
			}
		}
		return newestFirst(out);
	}

	private Map<String, Object> questionJson(Map<String, Object> q, String host) {
		Map<String, Object> j = obj("id", q.get("id"), "user_id", q.get("user_id"),
				"user", userJson(byId(users, intOf(q.get("user_id"))), host), "content", q.get("content"),
				"yes_cnt", q.get("yes_cnt"), "no_cnt", q.get("no_cnt"), "answer_cnt", q.get("answer_cnt"),
				"created_date", q.get("created_date"));
		Map<String, Object> c = product(intOf(q.get("commodity_id")));
		if (c != null || str(q, "commodity_name").length() > 0) {
			if (c != null) {
				j.put("commodity_id", c.get("id"));
			}
			j.put("commodity_name", str(q, "commodity_name"));
			if (q.get("commodity_price") != null) {
				j.put("commodity_price", q.get("commodity_price"));
			}
			String pic = str(q, "commodity_pic");
			j.put("commodity_pic", url(host, pic.length() == 0 && c != null ? str(c, "pic") : pic));
			j.put("commodity_spot", str(q, "commodity_spot"));
		}
		if (str(q, "pic").length() > 0) {
			String pic = url(host, str(q, "pic"));
			j.put("original_pic", pic);
			j.put("bmiddle_pic", pic);
			j.put("thumbnail_pic", pic);
		}
		return j;
	}

	private Map<String, Object> answerJson(Map<String, Object> a, String host) {
		return obj("id", a.get("id"), "question_id", a.get("question_id"), "content", a.get("content"),
				"source_type", "welratro", "user", userJson(byId(users, intOf(a.get("user_id"))), host),
				"created_date", a.get("created_date"));
	}

	private static Map<String, Object> userJson(Map<String, Object> u, String host) {
		if (u == null) {
			return obj("id", 0, "user_name", "网友", "avatar", "");
		}
		return obj("id", u.get("id"), "user_name", u.get("user_name"), "avatar", url(host, str(u, "avatar")));
	}

	private Map<String, Object> updateInfo(String host) {
		return obj("version", update.get("version"), "url", "http://" + host + "/static/welratro.apk",
				"description", update.get("description"));
	}

	/** A picture name from the seed or an upload becomes a URL on this server; full URLs stay. */
	private static String url(String host, String pic) {
		if (pic.length() == 0 || pic.startsWith("http://") || pic.startsWith("https://")) {
			return pic;
		}
		return "http://" + host + "/pics/" + pic;
	}

	private static void vote(Map<String, Object> q, String vote, int delta) {
		if ("yes".equals(vote) || "no".equals(vote)) {
			q.put(vote + "_cnt", Math.max(0, intOf(q.get(vote + "_cnt")) + delta));
		}
	}

	/** fetch_type "now": the newest; "old": ids below the boundary; "new": ids above it. Newest first. */
	private static List<Map<String, Object>> boundaryPage(List<Map<String, Object>> items, Map<String, String> p, String boundaryKey) {
		String type = p.get("fetch_type");
		int boundary = intParam(p, boundaryKey, -1);
		int size = intParam(p, "pagesize", 10);
		List<Map<String, Object>> sorted = newestFirst(items);
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		if ("new".equals(type)) {
			for (int k = sorted.size() - 1; k >= 0 && out.size() < size; k--) {
				if (intOf(sorted.get(k).get("id")) > boundary) {
					out.add(0, sorted.get(k));
				}
			}
		} else {
			for (Map<String, Object> m : sorted) {
				if (out.size() >= size) {
					break;
				}
				if (!"old".equals(type) || intOf(m.get("id")) < boundary) {
					out.add(m);
				}
			}
		}
		return out;
	}

	private static List<Map<String, Object>> newestFirst(List<Map<String, Object>> items) {
		List<Map<String, Object>> sorted = new ArrayList<Map<String, Object>>(items);
		Collections.sort(sorted, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return intOf(b.get("id")) - intOf(a.get("id"));
			}
		});
		return sorted;
	}

	private static List<Map<String, Object>> page(List<Map<String, Object>> items, int offset, int size) {
		int from = Math.max(0, Math.min(offset, items.size()));
		return new ArrayList<Map<String, Object>>(items.subList(from, Math.min(items.size(), from + Math.max(0, size))));
	}

	private static Map<String, Object> byId(List<Map<String, Object>> items, int id) {
		for (Map<String, Object> m : items) {
			if (intOf(m.get("id")) == id) {
				return m;
			}
		}
		return null;
	}

	private static int nextId(List<Map<String, Object>> items) {
		int max = 0;
		for (Map<String, Object> m : items) {
			max = Math.max(max, intOf(m.get("id")));
		}
		return max + 1;
	}

	private static void add(Map<String, Object> m, String key, int delta) {
		m.put(key, intOf(m.get(key)) + delta);
	}

	private static Map<String, Object> ok(Object data) {
		return obj("status", 0, "data", data);
	}

	private static Map<String, Object> fail(String message) {
		return obj("status", 1, "message", obj("message", message));
	}

	private static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int k = 0; k < keysAndValues.length; k += 2) {
			m.put((String) keysAndValues[k], keysAndValues[k + 1]);
		}
		return m;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Object o) {
		return (List<Map<String, Object>>) o;
	}

	private static String str(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v == null ? "" : String.valueOf(v);
	}

	private static int intOf(Object o) {
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		try {
			return o == null ? 0 : (int) Double.parseDouble(o.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static double num(Object o) {
		if (o instanceof Number) {
			return ((Number) o).doubleValue();
		}
		try {
			return o == null ? 0 : Double.parseDouble(o.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static int intParam(Map<String, String> p, String key, int def) {
		try {
			return Integer.parseInt(trim(p.get(key)));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static String trim(String s) {
		return s == null ? "" : s.trim();
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static String xml(Object o) {
		return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Map<String, String> form(String s) throws UnsupportedEncodingException {
		Map<String, String> m = new HashMap<String, String>();
		if (s == null || s.length() == 0) {
			return m;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			m.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return m;
	}

	/** multipart/form-data: text parts go to fields (in their charset, UTF-8 by default), file parts to files. */
	private static void multipart(byte[] body, String type, Map<String, String> fields, Map<String, Upload> files) throws IOException {
		String boundary = type.substring(type.indexOf("boundary=") + 9);
		if (boundary.indexOf(';') >= 0) {
			boundary = boundary.substring(0, boundary.indexOf(';'));
		}
		boundary = boundary.trim().replace("\"", "");
		byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
		byte[] blank = "\r\n\r\n".getBytes("ISO-8859-1");
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length + 2;
			int next = indexOf(body, delimiter, start);
			int headEnd = indexOf(body, blank, start);
			if (next < 0 || headEnd < 0 || headEnd > next) {
				break;
			}
			String head = new String(body, start, headEnd - start, "UTF-8");
			byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
			String name = headerParam(head, "name");
			String filename = headerParam(head, "filename");
			if (filename != null) {
				Upload u = new Upload();
				u.filename = filename;
				u.data = data;
				files.put(name, u);
			} else if (name != null) {
				String charset = headerParam(head, "charset");
				fields.put(name, new String(data, charset == null ? "UTF-8" : charset));
			}
			at = next;
		}
	}

	private static String headerParam(String head, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"?([^\";\r\n]*)\"?").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int k = from; k <= hay.length - needle.length; k++) {
			for (int n = 0; n < needle.length; n++) {
				if (hay[k + n] != needle[n]) {
					continue outer;
				}
			}
			return k;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
