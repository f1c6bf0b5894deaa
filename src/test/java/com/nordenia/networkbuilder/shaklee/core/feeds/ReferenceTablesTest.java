/*
 * Checks that the reference tables delivered after login fill the enrolment form's pickers, and
 * that the state, city and postal code pickers narrow one another. A new back end is started and a
 * login made before the test, and the server is stopped after it. The test opens the personal
 * information screen of the enrolment and reads each picker's offers in turn, choosing a state and
 * then a city before reading the next picker down.
 */
package com.nordenia.networkbuilder.shaklee.core.feeds;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.nordenia.networkbuilder.shaklee.ui.ShakleeSession;
import com.nordenia.networkbuilder.shaklee.ui.enroll.PersonalInformationFragment;
import com.nordenia.shaklee.phone.salesfactor.R;
import com.nordenia.stencil.lib.ui.MainActivity;

import backend.BackendServer;
import backend.TestBackend;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reference tables (banks, states, cities, postal codes) the login subscribes, as the enrolment's pickers offer them. */
@RunWith(RobolectricTestRunner.class)
public class ReferenceTablesTest {

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = TestBackend.start();
        ShakleeSession.login("ana.diaz@example.com", "123456");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theTablesFillTheBankStateCityAndPostalCodePickers() throws Exception {
        MainActivity main = ShakleeSession.main(6);
        View form = ShakleeSession.shown(main, PersonalInformationFragment.class).getView();

        // the States feed renamed Malaca, deleted Kedah, then cleared the table and sent four states
        assertEquals(Arrays.asList("Johor", "Melaka", "Pulau Pinang", "Selangor"),
                ShakleeSession.offers(form, R.id.stencil__enroll_permanent_state));
        // Picking a state limits the city picker to that state's cities.
        ShakleeSession.pick(form, R.id.stencil__enroll_permanent_state, "Selangor");
        assertEquals(Arrays.asList("Shah Alam", "Petaling Jaya"), ShakleeSession.offers(form, R.id.stencil__enroll_permanent_city));
        // Picking a city limits the postal code picker to that city's codes.
        ShakleeSession.pick(form, R.id.stencil__enroll_permanent_city, "Shah Alam");
        assertEquals(Arrays.asList("40000", "40100"), ShakleeSession.offers(form, R.id.stencil__enroll_permanent_zip));
        assertEquals(Arrays.asList("Maybank", "CIMB Bank", "Public Bank"),
                ShakleeSession.offers(form, R.id.stencil__enroll_issuetype_bankinformation));
    }

}
