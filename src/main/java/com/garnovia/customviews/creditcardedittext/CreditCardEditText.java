/*
 * EditText for card numbers that removes spaces and dashes from its text and classifies the
 * remaining digits by network with whole-string regular expressions. Each pattern fixes the
 * allowed leading digits and total length; no checksum is computed. validate returns the first
 * network whose pattern matches, or INVALID when none does.
 */
package com.garnovia.customviews.creditcardedittext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A card-number field that tells the network of the number typed in it.
 */
public class CreditCardEditText extends EditText implements CcnValidation {

	// Each network's number pattern: its leading digits and its length
	private static final Map<CcnTypeEnum, Pattern> PATTERNS = new EnumMap<>(CcnTypeEnum.class);
	static {
		// Matches a 4 followed by 12, 15 or 18 more digits, i.e. numbers of 13, 16 or 19 digits.
		PATTERNS.put(CcnTypeEnum.VISA, Pattern.compile("4\\d{12}(\\d{3}){0,2}"));
		PATTERNS.put(CcnTypeEnum.MASTERCARD, Pattern.compile("(5[1-5]\\d{2}|222[1-9]|22[3-9]\\d|2[3-6]\\d{2}|27[01]\\d|2720)\\d{12}"));
		PATTERNS.put(CcnTypeEnum.DISCOVER, Pattern.compile("(6011|65\\d{2}|64[4-9]\\d)\\d{12,15}"));
		PATTERNS.put(CcnTypeEnum.JAPANESE_CREDIT_BUREAU, Pattern.compile("35(2[89]|[3-8]\\d)\\d{12,15}"));
		PATTERNS.put(CcnTypeEnum.AMERICAN_EXPRESS, Pattern.compile("3[47]\\d{13}"));
		PATTERNS.put(CcnTypeEnum.CHINA_UNIONPAY, Pattern.compile("62\\d{14,17}"));
		PATTERNS.put(CcnTypeEnum.MAESTRO, Pattern.compile("(5[06-8]|6[37])\\d{10,17}"));
	}

	public CreditCardEditText(Context context) {
		super(context);
	}

	public CreditCardEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CreditCardEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** The number typed, spaces and dashes aside. */
	public String getNumber() {
		// Example: "4000 1234-5678 9010" becomes "4000123456789010". Any other non-digit stays in
		// the text and makes every pattern fail.
		return getText().toString().replaceAll("[ -]", "");
	}

	@Override
	public CcnTypeEnum validate() {
		String number = getNumber();
		// An EnumMap iterates in CcnTypeEnum declaration order, so that order decides which
		// network is returned if two patterns ever match the same number.
		for (Map.Entry<CcnTypeEnum, Pattern> network : PATTERNS.entrySet()) {
			// matches() needs the whole string to fit, so a valid prefix followed by too many
			// digits still ends as INVALID.
			if (network.getValue().matcher(number).matches()) {
				return network.getKey();
			}
		}
		return CcnTypeEnum.INVALID;
	}
}
