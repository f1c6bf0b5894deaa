/*
 * Card helpers for payment forms: they tell the card type from the number's first digit and
 * length, map that type to the codes of two payment processors, check the security code, mask the
 * number for display and run a Luhn checksum. getCardType only looks at prefix and length;
 * isValidCardNumber separately checks the digits and the checksum.
 */
package com.nordenia.stencil.lib.ui.util;

import java.util.regex.Pattern;

public class CreditCardUtils {

	/**
	 * INVALID is what getCardType returns when no brand rule matches.
	 */
	public enum CardType {INVALID, VISA, MASTER, AMEX, DISCOVER};
	
	private static final String PREFIX_VISA 	= "4";
	private static final String PREFIX_MASTER 	= "5";
	private static final String PREFIX_AMEX 	= "3";
	private static final String PREFIX_DESCOVER = "6";

	private static final int LAST_UNMASKED_DIGITS = 4;
	private static final int COMMON_CVV2_LENGTH = 3;
	private static final int AMEX_CVV2_LENGTH = 4;

	private static final int VISA_LENGTH1 = 13;
	private static final int VISA_LENGTH2 = 16;
	private static final int MASTER_LENGTH = 16;
	private static final int DISCOVERY_LENGTH = 16;
	private static final int AMEX_LENGTH = 15;

	private static final Pattern numberRegex = Pattern.compile("\\d+");

	public static final String CYBERSOURCE_VISA 		= "001";
	public static final String CYBERSOURCE_MASTER 		= "002";
	public static final String CYBERSOURCE_AMEX 		= "003";
	public static final String CYBERSOURCE_DISCOVER 	= "004";
	public static final String CYBERSOURCE_DINERS 		= "005";
	public static final String CYBERSOURCE_JCB 			= "006";

	/**
	 * Any type without a code, including INVALID, maps to "000".
	 */
	public static String getCybersourceType(CardType type) {
		return type.equals(CardType.VISA )?CYBERSOURCE_VISA
			   :type.equals(CardType.MASTER )?CYBERSOURCE_MASTER
			   :type.equals(CardType.AMEX )?CYBERSOURCE_AMEX
			   :type.equals(CardType.DISCOVER )?CYBERSOURCE_DISCOVER
			   :"000";
	}

	public static final String PROPAY_VISA = "V";
	public static final String PROPAY_MASTER = "M";
	public static final String PROPAY_AMEX 	= "A";
	public static final String PROPAY_DISCOVER 	= "D";

	/**
	 * Types without a code map to null, so callers must handle a null result.
	 */
	public static String getPropayType(CardType type) {
		return type.equals(CardType.VISA )?PROPAY_VISA
			   :type.equals(CardType.MASTER )?PROPAY_MASTER
			   :type.equals(CardType.AMEX )?PROPAY_AMEX
			   :type.equals(CardType.DISCOVER )?PROPAY_DISCOVER
			   :null;
	}


	private CreditCardUtils() {
	}


	/**
	 * Accepts 13- or 16-character numbers that start with "4"; the other brand checks accept one
	 * length each.
	 */
	public static boolean isVisa(String cardnumber) {
		return	(
					( cardnumber.length() == VISA_LENGTH1 || cardnumber.length() == VISA_LENGTH2 )
					&& cardnumber.startsWith(PREFIX_VISA)
				);
	}

	public static boolean isMaster(String cardnumber) {
		return	(
					( cardnumber.length() == MASTER_LENGTH )
					&& cardnumber.startsWith(PREFIX_MASTER)
				);
	}

	public static boolean isAmex(String cardnumber) {
		return	(
					( cardnumber.length() == AMEX_LENGTH )
					&& cardnumber.startsWith(PREFIX_AMEX)
				);
	}

	public static boolean isDiscover(String cardnumber) {
		return	(
					( cardnumber.length() == DISCOVERY_LENGTH )
					&& cardnumber.startsWith(PREFIX_DESCOVER)
				);
	}

	/**
	 * Determines the card type from the number's prefix and length.
	 * @param cardnumber - credit card number
	 * @return CardType
	 */
	public static CardType getCardType(String cardnumber) {
		CardType result;

		// The order matters little, since the prefixes differ: "4111111111111111" is VISA, a
		// 15-character number starting "3" is AMEX.
		if ( isVisa(cardnumber) ) {
			result = CardType.VISA;
		}
		else if ( isMaster(cardnumber) ) {
			result = CardType.MASTER; 
		}
		else if ( isAmex(cardnumber) ) {
			result = CardType.AMEX; 
		}
		else if ( isDiscover(cardnumber) ) {
			result = CardType.DISCOVER; 
		}
		else { 
			result = CardType.INVALID;
		}

		return result;
	}

	/**
	 * Checks the security code length for the card type and that it is numeric.
	 * @param cardType - the card type
	 * @param securityCode - card security code
	 * @return true if is valid
	 */
	public static boolean isValidSecurityCode(CardType cardType, String securityCode) {
		// AMEX accepts 3 or 4 characters, because the 3-character branch applies to every type;
		// the others accept only 3. The regex must match the whole string, so "12a" fails.
		return  		   cardType != null 
				&& 	   	   cardType != CardType.INVALID
				&& 		   (
							  	(
							  			cardType == CardType.AMEX 
							  		&& securityCode.length() == AMEX_CVV2_LENGTH 
							  	)
							  	|| securityCode.length() == COMMON_CVV2_LENGTH
							)
				&& 	   	   numberRegex.matcher(securityCode).matches();
	}

	/**
	 * For "4111111111111111" this gives twelve '*' followed by "1111". The number must have at
	 * least four characters, or substring throws.
	 */
	public static String maskNumber(String cardnumber) {
		StringBuilder mask = new StringBuilder();

		for (int i=0; i < cardnumber.length() - LAST_UNMASKED_DIGITS; ++i) {
			mask.append('*');  
		}

		mask.append(new String( 
				cardnumber.substring(cardnumber.length() - LAST_UNMASKED_DIGITS)
			)
		);

		return mask.toString();
	}

	/**
	 * Validate a credit card number.
	 */
	public static boolean isValidCardNumber(String cardnumber) {
		boolean valid = true;
		try {
			int cardLength = cardnumber.length();

			//  All entries must be numeric, and not all zeros
			int numberCar = 0;
			for (int j = 0; j < cardnumber.length(); j++) {
				// A non-digit character makes Integer.valueOf throw, and the catch below turns
				// that into false; an empty or all-zero number sums to 0 and is rejected.
				numberCar += Integer.valueOf("" + cardnumber.charAt(j));
			}
			if (numberCar == 0) {
				return false;
			}

			String[] digitsArray = new String[cardLength];
			for (int j = 0; j < cardnumber.length(); j++) {
				digitsArray[j] = "" + cardnumber.charAt(j);
			}

			//  Apply the Luhn checksum algorithm
			int checksum = 0;
			// Walks from the rightmost digit in pairs: the right digit of each pair is added as it
			// is, the left one is doubled. For an odd length, index 0 is left over and added
			// undoubled.
			for (int i = digitsArray.length - 1; i >= 0; i -= 2) {
				if(i > 0) {
					int b = 2 * Integer.valueOf(digitsArray[i - 1]);
					// A doubled digit above 9 is replaced by the sum of its digits, for example 7
					// gives 14, which becomes 1 + 4 = 5.
					if (b > 9) {
						String firstDigit = "" + b;
						int aFirstDigit   = Integer.valueOf(firstDigit.substring(0, 1));
						int aSecondDigit  = Integer.valueOf(firstDigit.substring(1));
						b = aFirstDigit + aSecondDigit;
					}
					checksum += Integer.valueOf(digitsArray[i]) +  b ;
				} else {
					checksum +=  Integer.valueOf(digitsArray[0]);
				}
			}

			// For "18": 8 plus 2 times 1 gives 10, so it passes; "19" gives 11 and fails.
			valid = checksum % 10 == 0;
		} catch (Exception e) {
			valid = false;
		}
		return valid;
	}

}
