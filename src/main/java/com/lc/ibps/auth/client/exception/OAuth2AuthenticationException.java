/*
 * A Shiro AuthenticationException for a failed OAuth2 sign-in; its only constructor wraps the
 * cause of the failure.
 */
package com.lc.ibps.auth.client.exception;

import org.apache.shiro.authc.AuthenticationException;

/**
 * OAuth2认证失败，即登录失败
 */
public class OAuth2AuthenticationException extends AuthenticationException {

	private static final long serialVersionUID = 1L;

	public OAuth2AuthenticationException(Throwable cause) {
		super(cause);
	}

}
