package com.garnovia.customviews.creditcardedittext;

/**
 * A list of Credit Card Network types.
 */
public enum CcnTypeEnum {
	INVALID,
	VISA,
	MASTERCARD,
	DISCOVER,
	JAPANESE_CREDIT_BUREAU,
	AMERICAN_EXPRESS,
	CHINA_UNIONPAY,
	MAESTRO
}
