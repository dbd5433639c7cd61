/* Stand-in for the platform's AuthorizationInfoUtil: users, statuses and roles from stubs/users.properties. */
package com.lc.ibps.auth.shiro.authz;

import com.lc.ibps.api.org.exception.OrgException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.org.party.persistence.entity.DefaultPartyUserPo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;

public class AuthorizationInfoUtil {

	private static final Properties USERS = new Properties();

	private static final ThreadLocal<AuthorizationInfo> CURRENT = new ThreadLocal<AuthorizationInfo>();

	static {
		try (InputStream in = AuthorizationInfoUtil.class.getResourceAsStream("/users.properties")) {
			USERS.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** account=status,role,... */
	private static String[] fields(String account) {
		String value = USERS.getProperty(account);
		return value == null ? null : value.split(",");
	}

	public static DefaultPartyUserPo getLoginUser(String account) throws OrgException {
		if (StringUtil.isBlank(account)) {
			throw new OrgException("account is blank");
		}
		String[] fields = fields(account);
		return fields == null ? null : new DefaultPartyUserPo(account, fields[0]);
	}

	public static AuthorizationInfo get(String account) {
		String[] fields = fields(account);
		SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
		if (fields != null) {
			info.addRoles(Arrays.asList(fields).subList(1, fields.length));
		}
		return info;
	}

	public static void set(AuthorizationInfo info) {
		CURRENT.set(info);
	}

}
