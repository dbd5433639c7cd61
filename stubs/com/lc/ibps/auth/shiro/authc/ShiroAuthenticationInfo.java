/* Stand-in for the platform's ShiroAuthenticationInfo: the user's account as primary principal, under the given realm. */
package com.lc.ibps.auth.shiro.authc;

import com.lc.ibps.org.party.persistence.entity.DefaultPartyUserPo;

import org.apache.shiro.authc.SimpleAuthenticationInfo;

public class ShiroAuthenticationInfo extends SimpleAuthenticationInfo {

	private static final long serialVersionUID = 1L;

	public ShiroAuthenticationInfo(String realmName, DefaultPartyUserPo user) {
		super(user.getAccount(), null, realmName);
	}

}
