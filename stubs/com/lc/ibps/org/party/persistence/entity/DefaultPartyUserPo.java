/* Stand-in for the platform's DefaultPartyUserPo: a user of the organisation, with its account and status. */
package com.lc.ibps.org.party.persistence.entity;

public class DefaultPartyUserPo {

	private String account;

	private String status;

	public DefaultPartyUserPo(String account, String status) {
		this.account = account;
		this.status = status;
	}

	public String getAccount() {
		return account;
	}

	public String getStatus() {
		return status;
	}

}
