/*
 * Checks that ServiceBase turns error codes into the exact descriptions the user sees. Plain
 * codes, LeapError and LeapException values from the library, server codes carried by a
 * JSONRPCException, a server error whose message has no code, and codes with no text of their own
 * are each matched against a fixed string.
 */
package com.nordenia.leaplibrary.impl;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorMessagesTest {

    @Test
    public void errorCodesAreMappedToTheirMessages() {
        // The library singleton gets the Robolectric application as its context before ServiceBase
        // is built and before any text is looked up.
        MobileLibraryFactory.getInstance().setContext(RuntimeEnvironment.getApplication());
        ServiceBase service = new ServiceBase(LocalizedStringBase.getInstance());

        // processException and processError take a plain code as well as a LeapError or
        // LeapException, and each returns an object whose description is compared.
        assertEquals("The e-mail or PIN is not correct.", service.processException(316).getDescription());
        assertEquals("Please enter your PIN.", service.processError(304).getDescription());
        assertEquals("Too many failed logins. Please wait a moment and try again.",
                service.processError(new LeapError(363, "LeapMobileLibrary")).getDescription());
        // The server's own codes have their own texts.
        assertEquals("This e-mail address is already registered.", service.processException(
                new LeapException(6, "LeapCentral", new JSONRPCException(6, "x, 6, y"))).getDescription());
        // A server error without a code keeps the server's message.
        assertEquals("Register, 0, down", service.processException(
                new LeapException(0, "LeapCentral", new JSONRPCException("Register, 0, down"))).getDescription());
        // Unknown codes fall back to the generic text, both as a bare code (999) and as a server
        // exception with no JSONRPCException behind it (99).
        assertEquals("An unexpected error occurred.", service.processException(999).getDescription());
        assertEquals("An unexpected error occurred.", service.processException(
                new LeapException(99, "LeapCentral")).getDescription());
    }
}
