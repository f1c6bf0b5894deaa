package com.nordenia.stencil.lib.core.catalogs.entity;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.nordenia.stencil.lib.R;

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
        // numbered in order of first use, whatever order the stored map text lists them in
        assertEquals(R.drawable.check_product_client_type_1, retail);
        assertEquals(R.drawable.check_product_client_type_2, promoter);
        assertEquals(R.drawable.check_product_client_type_3, wholesale);
        assertEquals(promoter, CustomerTypes.getResourceIdForCustomerType(ctx, "Promoter"));
    }
}
