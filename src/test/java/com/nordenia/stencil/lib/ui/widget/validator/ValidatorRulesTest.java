/*
 * Checks the validators attached to PopupEditText. validate returns whether the text passes; on
 * failure the field's error holds the validator's message, and a pass sets it back to null. The
 * empty validator takes one message. The name and email validators take a required message for
 * blank text and a second message for text that is present but malformed. The two messages come
 * from different string resources, so each assertion tells which rule failed.
 */
package com.nordenia.stencil.lib.ui.widget.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ValidatorRulesTest {

    @Test
    public void requiredFieldsRefuseBlankText() {
        Context context = RuntimeEnvironment.getApplication();
        PopupEditText field = new PopupEditText(context);
        field.setValidator(new EmptyValidator(context.getResources(), R.string.stencil__dialog_Error));

        // Spaces alone count as blank, so validation fails with the required message.
        field.setText("   ");
        assertFalse(field.validate());
        assertEquals(context.getString(R.string.stencil__dialog_Error), field.getError().toString());

        field.setText("A-1");
        assertTrue(field.validate());
        // A passing validate clears the error left by the previous failure.
        assertNull(field.getError());
    }

    @Test
    public void signUpNamesAndEmailsAreCheckedForContent() {
        Context context = RuntimeEnvironment.getApplication();
        String required = context.getString(R.string.stencil__dialog_Error);
        String invalid = context.getString(R.string.stencil__dialog_close);
        PopupEditText name = new PopupEditText(context);
        name.setValidator(new NameValidator(context.getResources(), R.string.stencil__dialog_Error, R.string.stencil__dialog_close));
        PopupEditText email = new PopupEditText(context);
        email.setValidator(new EmailValidator(context.getResources(), R.string.stencil__dialog_Error, R.string.stencil__dialog_close));

        // Blank text fails the required check before any content check runs.
        name.setText(" ");
        assertFalse(name.validate());
        assertEquals(required, name.getError().toString());
        // Ana#1 is rejected with the invalid message, while Ana Maria, with a space, passes.
        name.setText("Ana#1");
        assertFalse(name.validate());
        assertEquals(invalid, name.getError().toString());
        name.setText("Ana Maria");
        assertTrue(name.validate());

        email.setText("");
        assertFalse(email.validate());
        assertEquals(required, email.getError().toString());
        // Text with no @ fails with the invalid message rather than the required one.
        email.setText("ana.example.com");
        assertFalse(email.validate());
        assertEquals(invalid, email.getError().toString());
        email.setText("ana@example.com");
        assertTrue(email.validate());
    }
}
