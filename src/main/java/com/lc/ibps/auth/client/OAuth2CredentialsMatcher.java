/*
 * A Shiro credentials matcher for OAuth2Token. It resolves the username by calling the user URL
 * with the token, loads that user's AuthorizationInfo through AuthorizationInfoUtil, stores it,
 * and then returns true. Failure of the user call surfaces as an OAuth2AuthenticationException
 * thrown out of doCredentialsMatch rather than as a false result.
 */
package com.lc.ibps.auth.client;

import com.lc.ibps.auth.client.exception.OAuth2AuthenticationException;
import com.lc.ibps.auth.shiro.authz.AuthorizationInfoUtil;
import com.lc.ibps.base.web.model.UrlOption;

import javax.annotation.Resource;

import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.URLConnectionClient;
import org.apache.oltu.oauth2.client.request.OAuthBearerClientRequest;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthResourceResponse;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;

public class OAuth2CredentialsMatcher implements CredentialsMatcher {
	
	@Resource
	private UrlOption urlOption;
	
	@Override
	public boolean doCredentialsMatch(AuthenticationToken token,AuthenticationInfo info) {
		// The cast expects the token produced by the authentication filter; any other token type
		// makes it fail.
		OAuth2Token oauth2Token = (OAuth2Token) token;
		
		// The info argument is not inspected. The match depends only on the user call succeeding.
		AuthorizationInfo authorizationInfo = AuthorizationInfoUtil.get(extractUsername(oauth2Token.getAccessToken()));
		
		
		AuthorizationInfoUtil.set(authorizationInfo);
		return true;
	}
	
	/**
	 * Returns the body of the user-info response as the username, wrapping any request or response
	 * failure.
	 */
	private String extractUsername(String accessToken) {
        try {
        	OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());
            OAuthClientRequest clientRequest = new OAuthBearerClientRequest(urlOption.getUserUrl())
                    .setAccessToken(accessToken).buildQueryMessage();
            
            //请求资源服务器获取用户名
            OAuthResourceResponse resourceResponse = oAuthClient.resource(clientRequest,
                    "GET", OAuthResourceResponse.class);

            return resourceResponse.getBody();
        } catch (Exception e) {
           throw new OAuth2AuthenticationException(e);
        }
    }
}
