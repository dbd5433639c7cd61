/*
 * A Shiro realm that handles only OAuth2Token. Authentication turns the access token into a
 * username via the user endpoint, loads that user through AuthorizationInfoUtil, rejects accounts
 * by status, and returns ShiroAuthenticationInfo. Authorization looks up info for the primary
 * principal and also stores it through AuthorizationInfoUtil.set before returning it.
 */
package com.lc.ibps.auth.client;

import com.lc.ibps.api.org.constant.UserStatus;
import com.lc.ibps.api.org.exception.OrgException;
import com.lc.ibps.auth.client.exception.OAuth2AuthenticationException;
import com.lc.ibps.auth.shiro.authc.ShiroAuthenticationInfo;
import com.lc.ibps.auth.shiro.authz.AuthorizationInfoUtil;
import com.lc.ibps.auth.shiro.exception.InactiveException;
import com.lc.ibps.base.web.model.UrlOption;
import com.lc.ibps.org.party.persistence.entity.DefaultPartyUserPo;

import javax.annotation.Resource;

import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.URLConnectionClient;
import org.apache.oltu.oauth2.client.request.OAuthBearerClientRequest;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthResourceResponse;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.DisabledAccountException;
import org.apache.shiro.authc.ExpiredCredentialsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

public class OAuth2Realm extends AuthorizingRealm {
	
	@Resource
	private UrlOption urlOption;
	
    public boolean supports(AuthenticationToken authenticationToken) {
        // Only OAuth2Token instances, such as those built by the filter's createToken, reach this
        // realm.
        return authenticationToken instanceof OAuth2Token ;
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
    	// String.valueOf turns a null primary principal into the string "null" before the lookup.
    	String username = String.valueOf(principals.getPrimaryPrincipal());

		AuthorizationInfo info = AuthorizationInfoUtil.get(username);
		
		AuthorizationInfoUtil.set(info);
		
    	return info;
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authcToken) throws AuthenticationException {
    	OAuth2Token oAuth2Token = (OAuth2Token) authcToken;

        String accessToken = oAuth2Token.getAccessToken();
        
        // The username is whatever body the user endpoint returns. A failed call throws
        // OAuth2AuthenticationException.
        String username = extractUsername(accessToken);

        DefaultPartyUserPo user = null;
        try {
        	user = AuthorizationInfoUtil.getLoginUser(username);
		} catch (OrgException e) {
			// Only the message of the OrgException is kept in the AuthenticationException.
			throw new AuthenticationException(e.getMessage());
		}
        
        
        if (user != null) {
        	// Statuses are checked in a fixed order and the first match throws. Any status other
        	// than these four is allowed to log in.
        	if (UserStatus.LOCKED.getValue().equals(user.getStatus())) {
            	 throw new LockedAccountException();
            } else if (UserStatus.INACTIVE.getValue().equals(user.getStatus())) { // 停用不能登录
                 throw new InactiveException();
            } else if (UserStatus.DISABLED.getValue().equals(user.getStatus())) { // 禁用不能登录
                 throw new DisabledAccountException();
            } else if (UserStatus.EXPIRED.getValue().equals(user.getStatus())) { // 账户过期不能登录
                 throw new ExpiredCredentialsException();
            }
        	// The credential "run" is passed as it stands. OAuth2CredentialsMatcher does not read
        	// it and returns true once the token resolves.
        	return new ShiroAuthenticationInfo("run",user);
        } else {
        	// A username with no matching user fails as an unknown account.
        	throw new UnknownAccountException();
        }
    }

    /**
     * Returns the body of the user-info response as the username, wrapping any failure in
     * OAuth2AuthenticationException.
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
