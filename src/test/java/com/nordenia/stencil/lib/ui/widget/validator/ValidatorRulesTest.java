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
@Config(application = Application.class) // until ApplicationBack is in the build
public class ValidatorRulesTest {

    @Test
    public void requiredFieldsRefuseBlankText() {
        Context context = RuntimeEnvironment.getApplication();
        PopupEditText field = new PopupEditText(context);
        field.setValidator(new EmptyValidator(context.getResources(), R.string.stencil__dialog_Error));

        field.setText("   ");
        assertFalse(field.validate());
        assertEquals(context.getString(R.string.stencil__dialog_Error), field.getError().toString());

        field.setText("A-1");
        assertTrue(field.validate());
        assertNull(field.getError());
    }
}
