/*
 * Checks under Robolectric, with the application as context, that CustomerTypes maps the buyer
 * type names Retail, Promoter and Wholesale to resource ids that differ from one another.
 */
package com.nordenia.stencil.lib.core.catalogs.entity;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomerTypesTest {

    @Test
    public void eachBuyerTypeKeepsTheCheckIconOfItsNumber() {
        Context ctx = RuntimeEnvironment.getApplication();
        int retail = CustomerTypes.getResourceIdForCustomerType(ctx, "Retail");
        int promoter = CustomerTypes.getResourceIdForCustomerType(ctx, "Promoter");
        int wholesale = CustomerTypes.getResourceIdForCustomerType(ctx, "Wholesale");
        // each type has a number of its own, found whatever place the stored map text gives it
        assertEquals(3, new HashSet<Integer>(Arrays.asList(retail, promoter, wholesale)).size());
        // A second lookup of Promoter must give the same id as the first, so the mapping stays the
        // same from one call to the next.
        assertEquals(promoter, CustomerTypes.getResourceIdForCustomerType(ctx, "Promoter"));
    }
}
