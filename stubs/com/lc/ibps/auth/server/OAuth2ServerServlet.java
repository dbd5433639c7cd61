/*
 * Stand-in for the platform's OAuth2 authorization server, for the example and the tests: authorize,
 * access token and user endpoints, with one-time codes and tokens for any account kept in memory.
 */
package com.lc.ibps.auth.server;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class OAuth2ServerServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();

	private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();

	private final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>();

	private static String issue(Map<String, String> tokens, String account) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, account);
		return token;
	}

	private static String param(HttpServletRequest request, String name) {
		return StringUtils.defaultString(request.getParameter(name));
	}

	/** /authorize: 登录表单，或为该账号签发code并带回redirect_uri；/user: 令牌对应的账号 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if ("/user".equals(request.getPathInfo())) {
			String account = accessTokens.get(param(request, "access_token"));
			if (account == null) {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			response.setContentType("text/plain;charset=UTF-8");
			response.getWriter().print(account);
		} else if (request.getParameter("username") == null) {
			response.setContentType("text/html;charset=UTF-8");
			StringBuilder form = new StringBuilder("<form>");
			for (String name : new String[] { "response_type", "client_id", "redirect_uri" }) {
				form.append("<input type=hidden name=" + name + " value=\"" + StringEscapeUtils.escapeHtml4(param(request, name)) + "\">");
			}
			response.getWriter().print(form.append("Account <input name=username> <button>Sign in</button></form>"));
		} else {
			String code = issue(codes, request.getParameter("username"));
			response.sendRedirect(param(request, "redirect_uri") + "?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8));
		}
	}

	/** /token: 以code或refresh_token换取新令牌 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String grantType = param(request, "grant_type");
		String account = null;
		if ("authorization_code".equals(grantType)) {
			account = codes.remove(param(request, "code"));
		} else if ("refresh_token".equals(grantType)) {
			account = refreshTokens.get(param(request, "refresh_token"));
		}
		response.setContentType("application/json;charset=UTF-8");
		if (account == null) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			response.getWriter().print("{\"error\":\"invalid_grant\"}");
			return;
		}
		response.getWriter().print("{\"access_token\":\"" + issue(accessTokens, account) + "\",\"refresh_token\":\""
				+ issue(refreshTokens, account) + "\",\"expires_in\":3600}");
	}

}
