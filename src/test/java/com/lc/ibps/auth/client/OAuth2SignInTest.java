/*
 * Starts one Jetty server on a free port for all tests, serving the example webapp at root with
 * the oauth.server property pointed at that same address. Tests act as a browser through a client
 * that follows no redirects and keeps no cookies, so each 302 is read with location and cookies
 * are passed by hand. Sign-in runs through codeReturn and then signIn. The tokens and cookie
 * helpers decode and re-encode the Base64 JSON in the oauth2_token cookie, so tests can replay or
 * alter tokens.
 */
package com.lc.ibps.auth.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpCookie;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * 像浏览器一样经HTTP驱动example应用及其OAuth2服务端替身，每项工作一个用例，另有其拒绝路径
 */
class OAuth2SignInTest {

	/**
	 * The default client does not follow redirects and has no cookie handler, so tests see each
	 * 302 themselves.
	 */
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static Server server;

	private static String base;

	private static String signInPage;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 gets a free port from the OS, and the probe socket closes before Jetty binds that
		// number on start.
		try (ServerSocket socket = new ServerSocket(0)) {
			base = "http://localhost:" + socket.getLocalPort();
			server = new Server(socket.getLocalPort());
		}
		// Set before start, to this server's own address, which signInRedirect relies on.
		System.setProperty("oauth.server", base);
		// The example directory becomes the webapp at /, so base + "/" is its home page.
		server.setHandler(new WebAppContext("example", "/"));
		server.start();
		signInPage = base + "/oauth/authorize?";
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	private static HttpResponse<String> get(String url, String cookie) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
		if (cookie != null) {
			request.header("Cookie", cookie);
		}
		return CLIENT.send(request.build(), BodyHandlers.ofString());
	}

	private static String location(HttpResponse<String> response) {
		// Asserting 302 first makes a missing redirect fail on the status rather than on an empty
		// Optional.
		assertEquals(302, response.statusCode());
		return response.headers().firstValue("Location").get();
	}

	/** 请求被放行，页面送达 */
	private static void assertServed(HttpResponse<String> response) {
		assertEquals(200, response.statusCode());
		assertTrue(response.body().startsWith("<!DOCTYPE html>"));
	}

	/** 从首页被送到登录页，以account登录，得到带code回到应用的地址 */
	private static String codeReturn(String account) throws Exception {
		String login = location(get(base + "/", null));
		// login already has a query, hence &username=; the blank account " " is sent as "+". The
		// returned URL is not followed, so its code is still unused.
		return location(get(login + "&username=" + URLEncoder.encode(account, StandardCharsets.UTF_8), null));
	}

	private static HttpResponse<String> signIn(String account) throws Exception {
		return get(codeReturn(account), null);
	}

	/** 应用写入的名为name的Cookie，即Set-Cookie头 */
	private static String setCookie(HttpResponse<String> response, String name) {
		// The name= prefix keeps longer cookie names from matching; get() throws, failing the
		// test, when no such cookie was set.
		return response.headers().allValues("Set-Cookie").stream().filter(header -> header.startsWith(name + "=")).findFirst().get();
	}

	/** 应用写入的令牌Cookie */
	private static String tokenCookie(HttpResponse<String> response) {
		return setCookie(response, "oauth2_token");
	}

	private static ObjectNode tokens(String setCookie) throws Exception {
		// The cookie value is standard Base64 of a JSON object holding access_token, refresh_token
		// and expires_in.
		return (ObjectNode) MAPPER.readTree(Base64.getDecoder().decode(HttpCookie.parse(setCookie).get(0).getValue()));
	}

	private static String cookie(JsonNode tokens) {
		return "oauth2_token=" + Base64.getEncoder().encodeToString(tokens.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void signInRedirect() throws Exception {
		String login = location(get(base + "/", null));
		assertTrue(login.startsWith(signInPage));
		assertTrue(login.contains("response_type=code"));
		assertTrue(login.contains("client_id=example"));
		// For example, http%3A%2F%2Flocalhost%3A8080%2F when the port is 8080.
		assertTrue(login.contains("redirect_uri=" + URLEncoder.encode(base + "/", StandardCharsets.UTF_8)));
	}

	@Test
	void codeSignIn() throws Exception {
		HttpResponse<String> response = signIn("user");
		assertServed(response);
		String cookie = tokenCookie(response);
		ObjectNode tokens = tokens(cookie);
		assertTrue(tokens.hasNonNull("access_token") && tokens.hasNonNull("refresh_token"));
		// An expires_in of 3600 must appear as Max-Age=3600; the cookie text is the failure
		// message.
		assertTrue(cookie.contains("Max-Age=" + tokens.get("expires_in").asLong()), cookie);
	}

	@Test
	void accessTokenSignIn() throws Exception {
		ObjectNode tokens = tokens(tokenCookie(signIn("user")));
		assertServed(get(base + "/?access_token=" + tokens.get("access_token").asText(), null));
		// 不认的access_token落到Cookie登录
		assertServed(get(base + "/?access_token=never-issued", cookie(tokens)));
	}

	@Test
	void cookieSignIn() throws Exception {
		HttpResponse<String> response = get(base + "/", cookie(tokens(tokenCookie(signIn("user")))));
		assertServed(response);
		// 令牌仍有效，不必刷新
		assertTrue(response.headers().allValues("Set-Cookie").stream().noneMatch(header -> header.startsWith("oauth2_token=")));
	}

	@Test
	void refresh() throws Exception {
		ObjectNode tokens = tokens(tokenCookie(signIn("user")));
		// Only the access_token is spoiled, so the app must refresh with the real refresh_token
		// and set a new cookie.
		tokens.put("access_token", "never-issued");
		HttpResponse<String> response = get(base + "/", cookie(tokens));
		assertServed(response);
		String accessToken = tokens(tokenCookie(response)).get("access_token").asText();
		assertNotEquals("never-issued", accessToken);
		assertServed(get(base + "/?access_token=" + accessToken, null));
	}

	@Test
	void errorReturn() throws Exception {
		assertEquals(base + "/failure.html?error=X&error_description=Y", location(get(base + "/?error=X&error_description=Y", null)));
	}

	@Test
	void localIdentitySwitch() throws Exception {
		// 已登录的会话切换本地身份后不带令牌也放行，单有该Cookie则送去登录
		String session = setCookie(signIn("user"), "JSESSIONID");
		// Sends the session cookie as name=value plus orig_switch_local, with no token at all.
		assertServed(get(base + "/", HttpCookie.parse(session).get(0) + "; orig_switch_local=1"));
		assertTrue(location(get(base + "/", "orig_switch_local=1")).startsWith(signInPage));
	}

	/** 锁定、停用、禁用、过期、未知及空账号都被送回登录页 */
	@Test
	void refusedAccounts() throws Exception {
		for (String account : new String[] { "locked", "inactive", "disabled", "expired", "nobody", " " }) {
			// Every account must end in a 302 to the sign-in page; the failure message names the
			// account.
			assertTrue(location(signIn(account)).startsWith(signInPage), account);
		}
	}

	/** 服务端不认的code、access_token和refresh_token都被送回登录页 */
	@Test
	void refusedTokens() throws Exception {
		assertTrue(location(get(base + "/?code=never-issued", null)).startsWith(signInPage));
		assertTrue(location(get(base + "/?access_token=never-issued", null)).startsWith(signInPage));
		ObjectNode tokens = tokens(tokenCookie(signIn("user")));
		tokens.put("access_token", "never-issued").put("refresh_token", "never-issued");
		assertTrue(location(get(base + "/", cookie(tokens))).startsWith(signInPage));
		// 从登录页带新code回来时以code登录，不再被送回登录页
		assertServed(get(codeReturn("user"), cookie(tokens)));
	}

	@Test
	void authorization() throws Exception {
		assertServed(get(base + "/admin.html", cookie(tokens(tokenCookie(signIn("admin"))))));
		// user is signed in, yet is refused admin.html with 401 instead of being sent to sign in.
		assertEquals(401, get(base + "/admin.html", cookie(tokens(tokenCookie(signIn("user"))))).statusCode());
	}

}
