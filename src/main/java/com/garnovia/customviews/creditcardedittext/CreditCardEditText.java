package com.garnovia.customviews.creditcardedittext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A card-number field that tells the network of the number typed in it.
 */
public class CreditCardEditText extends EditText implements CcnValidation {

	// Each network's number pattern: its leading digits and its length
	private static final String[][] PATTERNS = {
		{ "VISA", "4\\d{12}(\\d{3}){0,2}" },
		{ "MASTERCARD", "(5[1-5]\\d{2}|222[1-9]|22[3-9]\\d|2[3-6]\\d{2}|27[01]\\d|2720)\\d{12}" },
		{ "AMERICAN_EXPRESS", "3[47]\\d{13}" },
		{ "DISCOVER", "(6011|65\\d{2}|64[4-9]\\d)\\d{12,15}" },
		{ "JAPANESE_CREDIT_BUREAU", "35(2[89]|[3-8]\\d)\\d{12,15}" },
		{ "CHINA_UNIONPAY", "62\\d{14,17}" },
		{ "MAESTRO", "(5[06-8]|6[37])\\d{10,17}" }
	};

	public CreditCardEditText(Context context) {
		super(context);
	}

	public CreditCardEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CreditCardEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public CcnTypeEnum validate() {
		String number = getText().toString().replaceAll("[ -]", "");
		for (String[] pattern : PATTERNS) {
			if (number.matches(pattern[1])) {
				return CcnTypeEnum.valueOf(pattern[0]);
			}
		}
		return CcnTypeEnum.INVALID;
	}
}
