package com.nordenia.stencil.lib.ui.widget.validator;

import java.util.regex.Pattern;

/**
 * Static helpers for card numbers. The brand checks look only at the first digit and the length,
 * not at the checksum.
 */
public class CreditCardUtils
{
    public static enum CardType
    {
            INVALID, VISA, MASTER, AMEX, DISCOVER
    }

    private static final String PREFIX_VISA        = "4";
    private static final int    VISA_LENGTH1       = 13;
    private static final int    VISA_LENGTH2       = 16;
    private static final String PREFIX_MASTER      = "5";
    private static final int    MASTER_LENGTH      = 16;
    private static final String PREFIX_AMEX        = "3";
    private static final int    AMEX_LENGTH        = 15;
    private static final String PREFIX_DESCOVER    = "6";
    private static final int    DISCOVERY_LENGTH   = 16;
    private static final int    COMMON_CVV2_LENGTH = 3;
    private static final int    AMEX_CVV2_LENGTH   = 4;
    private static final int    LAST_UNMASKED_DIGITS = 4;


    private static final Pattern numberRegex = Pattern.compile("\\d+");
    
    private CreditCardUtils()
    {

    }

    /**
     * Returns whether the card number belongs to a VISA card
     *
     * @param cardnumber
     *            the card number
     * @return true if cardnumber is a valid VISA number
     */
    public static boolean isVisa(String cardnumber)
    {
        // For example, any 13- or 16-digit string starting with "4" counts as VISA here.
        return ((cardnumber.length() == VISA_LENGTH1 || cardnumber.length() == VISA_LENGTH2) && cardnumber
                        .startsWith(PREFIX_VISA));
    }

    /**
     * Returns whether the card number belongs to a MASTERCARD
     *
     * @param cardnumber
     *            the card number
     * @return true if cardnumber is a valid MASTERCARD number
     */
    public static boolean isMaster(String cardnumber)
    {
        return cardnumber.length() == MASTER_LENGTH && cardnumber.startsWith(PREFIX_MASTER);
    }

    /**
     * Returns whether the card number belongs to an AMEX card
     *
     * @param cardnumber
     *            the card number
     * @return true if cardnumber is a valid AMEX number
     */
    public static boolean isAmex(String cardnumber)
    {
        return cardnumber.length() == AMEX_LENGTH && cardnumber.startsWith(PREFIX_AMEX);
    }

    /**
     * Returns whether the card number belongs to an DISCOVER card
     *
     * @param cardnumber
     *            the card number
     * @return true if cardnumber is a valid DISCOVER number
     */
    public static boolean isDiscover(String cardnumber)
    {
        return cardnumber.length() == DISCOVERY_LENGTH && cardnumber.startsWith(PREFIX_DESCOVER);
    }

    /**
     * Returns the type of card which has been entered.
     *
     * @return card type
     */
    public static CardType getCardType(String number)
    {
        // Each brand has its own first digit, so at most one branch can match and the order does
        // not change the result.
        CardType result;
        if (CreditCardUtils.isVisa(number))
        {
            result = CardType.VISA;
        }
        else if (CreditCardUtils.isMaster(number))
        {
            result = CardType.MASTER;
        }
        else if (CreditCardUtils.isAmex(number))
        {
            result = CardType.AMEX;
        }
        else if (CreditCardUtils.isDiscover(number))
        {
            result = CardType.DISCOVER;
        }
        else
        {
            result = CardType.INVALID;
        }
        return result;
    }

    /**
     * The method first checks, if cardType is set (CardType.INVALID or null are invalid). If cardType is AMEX,
     * secCode may have length AMEX_CVV2_LENGTH; for any card type, secCode may have length COMMON_CVV2_LENGTH.
     * Then checks if it is a Number.
     *
     * @param cardType the card type
     * @param secCode  the security code
     * @return boolean value
     */
    public static boolean isValidSecurityCode(CardType cardType, String secCode)
    {
        // Check Card Type
        if ( cardType==null || cardType == CardType.INVALID)
        {
            return false;
        }

        // Check Card length
        if (!((cardType == CardType.AMEX && secCode.length() == AMEX_CVV2_LENGTH)
            || secCode.length() == COMMON_CVV2_LENGTH))
        {
            // Reached when the length is neither 3 nor, for AMEX only, 4. AMEX also accepts 3.
            return false;
        }

        // Check Number
        return numberRegex.matcher(secCode).matches();
    }


    /**
     * Replaces all but the last four characters with '*', so "4111111111111111" becomes
     * "************1111". Input shorter than four characters throws
     * StringIndexOutOfBoundsException from substring.
     */
    public static String maskNumber(String number)
    {
        StringBuilder mask = new StringBuilder();

        for (int i = 0; i < number.length() - LAST_UNMASKED_DIGITS; i++)
        {
            mask.append('*');
        }

        mask.append(new String(number.substring(number.length() - LAST_UNMASKED_DIGITS)));

        return mask.toString();
    }

    /**
     * Returns the state of validity of a the card number
     *
     * @param cardNumber card number
     * @return boolean
     */
    public static boolean isValidCardNumber(String cardNumber)
    {
        // Any failure, such as a non-digit character or null input, is caught below and gives
        // false.
        try
        {
            int cardNumberLength = cardNumber.length();
            int sumNumberCar = 0;
            int leftdigit;

            for (int index = 0; index < cardNumber.length(); index++)
            {
                sumNumberCar += Integer.valueOf("" + cardNumber.charAt(index));
            }

            // An empty or all-zero number would pass the Luhn sum, so a digit sum of zero is
            // rejected here.
            if (sumNumberCar == 0)
            {
                return false;
            }

            String[] digitsArray = new String[cardNumberLength];
            String temp;
            for (int i = 0; i < cardNumber.length(); i++)
            {
                digitsArray[i] = "" + cardNumber.charAt(i);
            }

            int checksum = 0;
            // Luhn check: walks pairs from the right and doubles the left digit of each pair. With
            // an odd length, the first digit has no partner and is added undoubled at index 0.
            for (int i = digitsArray.length - 1; i >= 0; i -= 2)
            {
                if (i > 0)
                {
                    leftdigit = Integer.valueOf(digitsArray[i - 1]) * 2;

                    if (leftdigit > 9)
                    {
                        temp = "" + leftdigit;
                        // A doubled digit is at most 18, so this adds its two digits, e.g. 7*2=14
                        // becomes 1+4=5.
                        leftdigit = Integer.valueOf(temp.substring(0, 1))
                                        + Integer.valueOf(temp.substring(1));
                    }
                    checksum += (leftdigit + Integer.valueOf(digitsArray[i]));
                }
                else
                {
                    checksum += Integer.valueOf(digitsArray[0]);
                }
            }
            // Example: "18" gives 1*2 + 8 = 10, which is divisible by 10, so it is valid.
            if ((checksum % 10) == 0)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
            return false;
        }
    }

}
