/*
 * Checks two utility classes in a plain Application with no backend. LeapErrorUtil tells errors
 * reported by LeapCentral from errors raised by the local library and maps the former to a
 * resource message. CreditCardUtils validates card numbers, classifies them by type and masks
 * them.
 */
package com.nordenia.stencil.lib.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.shaklee.phone.salesfactor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaymentAndErrorRulesTest {

    @Test
    public void leapCentralErrorsShowTheServerMessage() {
        Context context = RuntimeEnvironment.getApplication();
        // The second argument names the source, and only a LeapCentral source is recognised as a
        // server error.
        LeapException fromServer = new LeapException(37, "LeapCentral");

        assertTrue(LeapErrorUtil.isErrorFromLeapCentral(fromServer));
        assertFalse(LeapErrorUtil.isErrorFromLeapCentral(new LeapException(316, "LeapMobileLibrary")));
        // The message returned is the fixed string resource, not text carried in the exception.
        assertEquals(context.getString(R.string.stencil__leapcentralerror),
                LeapErrorUtil.getErrorFromLeapCentral(context, fromServer));
    }

    @Test
    public void cardNumbersPassTheLuhnCheckAndGetTheirType() {
        // 4111111111111111 passes the Luhn check. Doubling every second digit from the right gives
        // seven 1s → 14 plus the leading 4 → 8, 22 in all. The other eight 1s add 8, for a total
        // of 30, a multiple of 10. Making the last digit 2 gives 31, which fails.
        assertTrue(CreditCardUtils.isValidCardNumber("4111111111111111"));
        assertFalse(CreditCardUtils.isValidCardNumber("4111111111111112"));
        assertFalse(CreditCardUtils.isValidCardNumber("0000000000000000"));
        // A number with a dash and only eight digits is rejected.
        assertFalse(CreditCardUtils.isValidCardNumber("4111-1111"));
        assertEquals(CreditCardUtils.CardType.VISA, CreditCardUtils.getCardType("4111111111111111"));
        assertEquals(CreditCardUtils.CardType.AMEX, CreditCardUtils.getCardType("378282246310005"));
        assertEquals(CreditCardUtils.CardType.INVALID, CreditCardUtils.getCardType("1234"));
        // Masking keeps the last four digits and replaces the other twelve with asterisks.
        assertEquals("************1111", CreditCardUtils.maskNumber("4111111111111111"));
    }
}
