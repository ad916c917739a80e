package com.belvavik.purchase.GooglePlay;

/**
 * Constants of the store's billing service.
 */
public class Consts {
	/** The store's response codes, in the order of their numbers. */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR,
		RESULT_ITEM_ALREADY_OWNED;

		/** Unknown numbers map to RESULT_ERROR. */
		public static ResponseCode valueOf(int code) {
			ResponseCode[] values = values();
			return code >= 0 && code < values.length ? values[code] : RESULT_ERROR;
		}
	}
}
