/*
 * Logs each request in with an OAuth2 access token through Shiro. It tries, in order, a token
 * request parameter, the access token in a Base64-encoded JSON cookie, a refresh using the
 * cookie's refresh token, and finally an authorization-code exchange. If none of these yields a
 * token, it redirects to the authorization server's login page. isAccessAllowed always returns
 * false, so every request reaches onAccessDenied, which picks a token and calls executeLogin.
 * createToken then reads the chosen token back, preferring the per-thread currentAccessToken, and
 * that ThreadLocal is cleared in onLoginSuccess and onLoginFailure. Each token exchange rewrites
 * the cookie so later requests can reuse the new tokens.
 */
package com.lc.ibps.auth.client;

import com.lc.ibps.auth.client.exception.OAuth2AuthenticationException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.base.web.model.CookieOption;
import com.lc.ibps.base.web.model.UrlOption;
import com.lc.ibps.base.web.util.CookieUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.codec.binary.Base64;
import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.URLConnectionClient;
import org.apache.oltu.oauth2.client.request.OAuthBearerClientRequest;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthAccessTokenResponse;
import org.apache.oltu.oauth2.client.response.OAuthResourceResponse;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.types.GrantType;
import org.apache.oltu.oauth2.common.message.types.ResponseType;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.filter.authc.AuthenticatingFilter;
import org.apache.shiro.web.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuth2AuthenticationFilter extends AuthenticatingFilter {
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
    /**
     * Name of the request parameter carrying the authorization code, taken from the OAuth2 "code"
     * response type.
     */
    private String authcCodeParam = ResponseType.CODE.toString();

    /**
     * Name of the request parameter carrying a bearer token, checked in step 4 of onAccessDenied
     * and in createToken.
     */
    private String authcTokenParam = "access_token";

    /**
     * Redirect target when the authorization server returns an error. The error and its
     * description are appended to it as a query string.
     */
    private String failureUrl;

    /**
     * Holds the token that onAccessDenied chose for the current request so that createToken,
     * called inside executeLogin, uses it. It is removed after login succeeds or fails so a reused
     * thread does not carry it over.
     */
    private ThreadLocal<String> currentAccessToken = new ThreadLocal<String>();

    /**
     * Supplies the login, user-info, token-endpoint, redirect and success URLs and the client id
     * and secret.
     */
    @Resource
    private UrlOption urlOption;
    
    /**
     * Gives the name of the cookie that holds the Base64 JSON produced by accessToken().
     */
    @Resource
    private CookieOption cookieOption;

    @Override
	public String getLoginUrl() {
    	// Uses the injected login URL when urlOption is present and otherwise falls back to the
    	// URL configured on the Shiro filter.
    	if(BeanUtils.isNotEmpty(urlOption)){
    		return urlOption.getLoginUrl();
    	}
		return super.getLoginUrl();
	}

	@Override
    protected AuthenticationToken createToken(ServletRequest request, ServletResponse response) throws Exception {
        //1、获取AccessToken
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        String accessToken = httpRequest.getParameter(authcTokenParam);
        // The thread-local token wins over the parameter. With parameter "abc" and thread-local
        // "xyz", "xyz" is used. With no parameter, a blank thread-local and the cookie present,
        // the cookie's access_token is used. With none of these, the token is null.
        if(StringUtil.isEmpty(accessToken) || StringUtil.isNotEmpty(currentAccessToken.get())){
        	if(StringUtil.isNotEmpty(currentAccessToken.get())){
        		accessToken = currentAccessToken.get();
        	}else if(CookieUtil.isExistByName(cookieOption.getName(), httpRequest)){
        		accessToken = this.getCookieAccessToken(httpRequest);
	        }
        }
        
        //2、保存当前AccessToken到上下文
		ContextUtil.setCurrentAccessToken(accessToken);
		
        //3、返回OAuth2Token
        return new OAuth2Token(accessToken);
    }
    
    /**
     * Decodes the cookie as written by accessToken(): Base64 of a JSON object with access_token,
     * refresh_token and expires_in.
     */
    private String getCookieAccessToken(HttpServletRequest httpRequest){
    	String oauth2CookieValue = CookieUtil.getValueByName(cookieOption.getName(), httpRequest);
        String tokenValueJson = new String(Base64.decodeBase64(oauth2CookieValue));
        JSONObject oauthObject = JSONObject.fromObject(tokenValueJson);
        
    	return oauthObject.getString("access_token");
    }
    
    /**
     * Reads the same cookie as getCookieAccessToken but returns the refresh_token entry.
     */
    private String getCookieRefreshToken(HttpServletRequest httpRequest){
    	String oauth2CookieValue = CookieUtil.getValueByName(cookieOption.getName(), httpRequest);
        String tokenValueJson = new String(Base64.decodeBase64(oauth2CookieValue));
        JSONObject oauthObject = JSONObject.fromObject(tokenValueJson);
        
    	return oauthObject.getString("refresh_token");
    }

    /**
     * Checks a token by calling the user URL with the token as a query parameter, and treats the
     * response body as the username. Any failure is wrapped in OAuth2AuthenticationException,
     * which onAccessDenied catches so it can move on to the next token source.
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
    
    /**
	 * Code 或 Token 换 AccessToken，并写入Cookie
	 * @return AccessToken
	 */
	private String accessToken(HttpServletRequest httpRequest,HttpServletResponse httpResponse,GrantType grantType, String code,String token) throws OAuthSystemException, OAuthProblemException {
    	OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());
    	// One builder serves both grants. The refresh grant passes an empty code, and the code
    	// grant passes an empty refresh token.
    	OAuthClientRequest accessTokenRequest = OAuthClientRequest.tokenLocation(urlOption.getAccessTokenUrl())
				.setClientId(urlOption.getClientId())
				.setClientSecret(urlOption.getClientSecret())
				.setGrantType(grantType)
				.setCode(code)
				.setRefreshToken(token)
				.setRedirectURI(urlOption.getRedirectUrl())
				.buildQueryMessage();
		
		//获取accessToken
		OAuthAccessTokenResponse oAuthResponse = oAuthClient.accessToken(accessTokenRequest, "POST");
        String accessToken = oAuthResponse.getAccessToken();
        String refreshToken = oAuthResponse.getRefreshToken();
        // A missing expires_in becomes -1, and that number is passed to CookieUtil.addCookie as
        // the cookie lifetime.
        long expires = oAuthResponse.getExpiresIn() == null ? -1 : oAuthResponse.getExpiresIn();
        
        //转json
        JSONObject jsonObject = new JSONObject();
        // Example: tokens "a" and "r" with 3600 seconds give
        // {"access_token":"a","refresh_token":"r","expires_in":3600}, which is Base64-encoded into
        // the cookie value.
        jsonObject.accumulate("access_token", accessToken);
        jsonObject.accumulate("refresh_token", refreshToken);
        jsonObject.accumulate("expires_in",expires);
        
        //Base64编码
        String tokenValueBase64 = new String(Base64.encodeBase64(jsonObject.toString().getBytes()));
        
        //写入Cookie
        CookieUtil.addCookie(cookieOption.getName(), tokenValueBase64, (int) expires, httpRequest, httpResponse);
		
        return accessToken;
	}

    @Override
    protected boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue) {
        // Always false, so authentication is decided per request in onAccessDenied.
        return false;
    }

    @Override
    protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception {
    	HttpServletRequest httpRequest = (HttpServletRequest) request;
    	logger.debug("onAccessDenied------------------->"+AppUtil.getOriginBaseUrl()+httpRequest.getRequestURI());
    	
        //1、如果授权回来，错误则失败返回
        String error = request.getParameter("error");
        String errorDescription = request.getParameter("error_description");
        // Handles the error callback from the authorization server. Example: error=access_denied
        // with no description redirects to failureUrl?error=access_denied&error_description=
        // because the null description becomes an empty string.
        if (StringUtil.isNotEmpty(error)) {//如果服务端返回了错误
            WebUtils.issueRedirect(request, response, failureUrl + "?error=" + URLEncoder.encode(error, "UTF-8") + "&error_description=" + URLEncoder.encode(Objects.toString(errorDescription, ""), "UTF-8"));
            
            return false;
        }
        
        //2、已登录并切换本地身份，则直接通过
        if(CookieUtil.isExistByName("orig_switch_local", httpRequest) && getSubject(request, response).isAuthenticated()){
        	return true;
        }
        
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		//3、获取accessToken、code、cookie中的accessToken、cookie中的refeshToken
        String code = httpRequest.getParameter(authcCodeParam);
        String accessToken = httpRequest.getParameter(authcTokenParam);
        String cookieAccessToken = null;
        String cookieRefreshToken = null;
        // Both cookie tokens stay null unless the configured cookie is present.
        if(CookieUtil.isExistByName(cookieOption.getName(), httpRequest)){
	       	cookieAccessToken = this.getCookieAccessToken(httpRequest);
	       	cookieRefreshToken = this.getCookieRefreshToken(httpRequest);
        }
        
        //令牌只记录是否存在
        logger.debug("currentAccessToken present--------------------->"+StringUtil.isNotBlank(currentAccessToken.get()));
        logger.debug("code--------------------->"+code);
        logger.debug("accessToken present--------------------->"+StringUtil.isNotBlank(accessToken));
        logger.debug("cookieAccessToken present--------------------->"+StringUtil.isNotBlank(cookieAccessToken));
        logger.debug("cookieRefreshToken present--------------------->"+StringUtil.isNotBlank(cookieRefreshToken));
        
        //4、通过携带的accessToken进行登录
        if(StringUtil.isNotBlank(accessToken)){
        	 try {
        		 String username = this.extractUsername(accessToken);
        		 if (StringUtil.isNotBlank(username)) {
        			 return executeLogin(request, response);
        		 }
        	 } catch (OAuth2AuthenticationException e) {
        		 //令牌无效，继续尝试其他方式
        	 }
        }
        
        //5、通过cookie中的accessToken进行登录
        if(StringUtil.isBlank(currentAccessToken.get()) && StringUtil.isNotBlank(cookieAccessToken)){
        	try {
        	  String username = this.extractUsername(cookieAccessToken);
		      if (StringUtil.isNotBlank(username)) {
		    	  currentAccessToken.set(cookieAccessToken);
		    	  return executeLogin(request, response);
		      }
		     } catch (OAuth2AuthenticationException e) {
		    	 //令牌无效，继续尝试其他方式
		     }
		}
       
        //6、通过刷新cookie中的accessToken进行登录
		if(StringUtil.isBlank(currentAccessToken.get()) && StringUtil.isNotBlank(cookieRefreshToken)){
			 try {
				accessToken = accessToken(httpRequest, httpResponse, GrantType.REFRESH_TOKEN, "" , cookieRefreshToken);
				currentAccessToken.set(accessToken);
			 } catch (OAuthProblemException | OAuthSystemException e) {
				//刷新失败，带code则继续以code登录
				if(StringUtil.isBlank(code)){
					redirect(httpRequest, httpResponse);
					return false;
				}
			 }
		}
		
		//7、通过Code获取accessToken进行登录
		if(StringUtil.isBlank(currentAccessToken.get()) && StringUtil.isNotBlank(code)){
			try {
				accessToken = accessToken(httpRequest, httpResponse, GrantType.AUTHORIZATION_CODE, code, "");
				currentAccessToken.set(accessToken);
			} catch (OAuthProblemException | OAuthSystemException e) {
				redirect(httpRequest, httpResponse);
				return false;
			}
	    }
		
		// No source produced a token, so the user must log in at the authorization server.
		if(StringUtil.isBlank(currentAccessToken.get())){
			redirect(httpRequest, httpResponse);
		    return false;
		}
		
        // Logs in with the thread-local token through createToken. Shiro then calls onLoginSuccess
        // or onLoginFailure.
        return executeLogin(request, response);
    }
    
    /**
     * Builds an authorization request with response_type=code, the client id, and redirect_uri set
     * to the base URL plus the success path. Example: base B and success path S give B+S.
     */
    private void redirect(HttpServletRequest httpRequest,HttpServletResponse httpResponse) throws IOException{
    	//如果用户没有身份认证，则重定向到认证服务器
		Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put(org.apache.oltu.oauth2.common.OAuth.OAUTH_RESPONSE_TYPE, ResponseType.CODE.toString());
		queryParams.put(org.apache.oltu.oauth2.common.OAuth.OAUTH_CLIENT_ID, urlOption.getClientId());
		queryParams.put(org.apache.oltu.oauth2.common.OAuth.OAUTH_REDIRECT_URI,AppUtil.getBaseUrl()+urlOption.getSuccessUrl());
		logger.debug("login to {} for params {}", urlOption.getLoginUrl(), JacksonUtil.toJsonString(queryParams));
		WebUtils.issueRedirect(httpRequest, httpResponse, urlOption.getLoginUrl(), queryParams);
    }

    @Override
    protected boolean onLoginSuccess(AuthenticationToken token, Subject subject, ServletRequest request, ServletResponse response) throws Exception {
    	HttpServletRequest httpRequest = (HttpServletRequest) request;
    	// Clears the chosen token before continuing so the next request on this thread starts from
    	// step 1.
    	currentAccessToken.remove();
    	
    	logger.debug("onLoginSuccess------------------->"+AppUtil.getOriginBaseUrl()+httpRequest.getRequestURI());
    	
        return super.onLoginSuccess(token, subject, request, response);
    }

    @Override
    protected boolean onLoginFailure(AuthenticationToken token, AuthenticationException ae, ServletRequest request, ServletResponse response) {
    	HttpServletRequest httpRequest = (HttpServletRequest) request;
    	currentAccessToken.remove();
    	logger.debug("onLoginFailure------------------->"+AppUtil.getOriginBaseUrl()+httpRequest.getRequestURI());
        try {
        	HttpServletResponse httpResponse = (HttpServletResponse) response;
        	// A failed login sends the user back to the authorization server. An IOException from
        	// the redirect is only logged.
        	redirect(httpRequest, httpResponse);
        } catch (IOException e) {
        	logger.error(e.getMessage(), e);
        }

        // Returning false stops the filter chain, because the response is already a redirect.
        return false;
    }

	public String getFailureUrl() {
        return failureUrl;
    }

    public void setFailureUrl(String failureUrl) {
        this.failureUrl = failureUrl;
    }

}
