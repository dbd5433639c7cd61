/*
 * Carries an access token through Shiro's login as an AuthenticationToken; getPrincipal and
 * getCredentials both return that same string, which is null if constructed with null.
 */
package com.lc.ibps.auth.client;

import org.apache.shiro.authc.AuthenticationToken;

/**
 * 由AccessToken构成的认证令牌，身份与凭证都是该令牌
 */
public class OAuth2Token implements AuthenticationToken {

	private static final long serialVersionUID = 1L;

	private String accessToken;

	public OAuth2Token(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return accessToken;
	}

	@Override
	public Object getPrincipal() {
		return accessToken;
	}

	@Override
	public Object getCredentials() {
		return accessToken;
	}

}
