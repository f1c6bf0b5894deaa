/*
 * Groups the specials response, summary response and one special product into a single holder.
 */
package com.nordenia.networkbuilder.shaklee.ui.enroll.pojo;

import com.nordenia.networkbuilder.core.common.entity.SpecialProduct;

public class EnrollResponse {

    public EnrollEspecialsResponse especials;
    public EnrollSummaryResponse summary;
    public SpecialProduct specialProduct;

}
