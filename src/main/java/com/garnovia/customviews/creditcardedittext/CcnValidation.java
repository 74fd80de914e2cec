package com.garnovia.customviews.creditcardedittext;

/**
 * An interface used to validate input and determine the type of credit card
 * number.
 */
public interface CcnValidation {
	/**
	 * Validate input, usually by regex pattern matching.
	 * @return the type of credit card network inputed, if the credit card
	 * number is invalid this method must return {@link CcnTypeEnum#INVALID}.
	 */
	CcnTypeEnum validate();
}
