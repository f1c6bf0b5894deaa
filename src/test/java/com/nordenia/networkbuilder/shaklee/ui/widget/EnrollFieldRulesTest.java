/*
 * Unit-tests the enrollment form's NIN, OIN and phone validators and the phone text watcher, on
 * fields built directly in a plain Application. The validators are given android.R.string.untitled
 * and android.R.string.no as their empty and invalid messages, so errors are compared with those
 * two strings.
 */
package com.nordenia.networkbuilder.shaklee.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The identity and phone rules of the enrollment form. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EnrollFieldRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();
    private final String empty = res.getString(android.R.string.untitled);
    private final String invalid = res.getString(android.R.string.no);

    /**
     * Each call builds a new field holding the given text; it serves both as the field checked and
     * as the other identity field.
     */
    private PopupEditTextS field(String text) {
        PopupEditTextS field = new PopupEditTextS(context);
        field.setText(text);
        return field;
    }

    @Test
    public void eitherAValidNinOrAValidOinIsRequired() {
        NinValidator nin = new NinValidator(res, android.R.string.untitled, android.R.string.no);
        OinValidator oin = new OinValidator(res, android.R.string.untitled, android.R.string.no);

        PopupEditTextS ninField = field("900101-12-3456");
        assertTrue(nin.validate(ninField, ninField.getText().toString()));
        assertFalse(nin.validate(ninField, "900101-12"));
        assertEquals(invalid, ninField.getError().toString());

        PopupEditTextS none = field("");
        // With both fields empty, the three-argument form fails and sets the empty message on the
        // first field.
        assertFalse(nin.validate(none, "", field("")));
        assertEquals(empty, none.getError().toString());
        // An empty NIN still passes when the other field holds a valid OIN such as A1234567.
        assertTrue(nin.validate(field(""), "", field("A1234567")));

        PopupEditTextS oinField = field("");
        oinField.setError("left from before");
        // A valid NIN clears the stale error left on the OIN field.
        assertTrue(nin.validate(field("900101-12-3456"), "900101-12-3456", oinField));
        assertNull(oinField.getError());

        // One letter then seven digits passes; eight digits, or a letter with six digits, fail.
        assertTrue(oin.validate(field("A1234567"), "A1234567"));
        assertFalse(oin.validate(field("12345678"), "12345678"));
        assertFalse(oin.validate(field("A123456"), "A123456"));
        assertTrue(oin.validate(field(""), "", field("900101-12-3456")));
        assertFalse(oin.validate(field(""), "", field("")));
    }

    @Test
    public void phoneKeepsDigitsAndNeedsSeven() {
        PopupEditText phone = new PopupEditText(context);
        phone.addTextChangedListener(new PhoneTextWatcher(phone));
        // The watcher strips the dash and the space, leaving ten digits with the cursor at 10, the
        // end.
        phone.setText("012-345 6789");
        assertEquals("0123456789", phone.getText().toString());
        assertEquals(10, phone.getSelectionEnd());

        PhoneValidator validator = new PhoneValidator(res, android.R.string.untitled, android.R.string.no);
        assertTrue(validator.validate(phone, phone.getText().toString()));
        // Five digits fail and set the invalid message.
        assertFalse(validator.validate(phone, "12345"));
        assertEquals(invalid, phone.getError().toString());
    }
}
