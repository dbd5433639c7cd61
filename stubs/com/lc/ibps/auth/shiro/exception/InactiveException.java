/* Stand-in for the platform's InactiveException: an inactive account may not sign in. */
package com.lc.ibps.auth.shiro.exception;

import org.apache.shiro.authc.AuthenticationException;

public class InactiveException extends AuthenticationException {

	private static final long serialVersionUID = 1L;

}
