/*
 * Stand-in for the platform billing service's response codes (the store's in-app billing service can't
 * be had here): the two answers the billing stand-in gives, see BillingService.
 */
package com.evdarix.plugin.androidmarket;

public class Billing {

	/**
	 * How the billing service answered a request.
	 */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED
	}
}
