/*
 * Orders feed entries by their sequence number read as an int, so "9" sorts before "10", unlike
 * plain string order.
 */
package com.nordenia.leaplibrary.feeding.communication.vo;

import java.util.Comparator;

class LCFeedEntryVOListComparator implements Comparator<LCFeedEntryVO> {


    @Override
    public int compare(LCFeedEntryVO lcFeedEntryVO1, LCFeedEntryVO lcFeedEntryVO2) {

        // Returns 1, -1 or 0 by numeric comparison; a null or non-numeric sequence number makes
        // Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(lcFeedEntryVO1.getSequenceNumber()) > Integer.parseInt(lcFeedEntryVO2.getSequenceNumber()) ? 1 : (Integer.parseInt(lcFeedEntryVO1.getSequenceNumber()) < Integer.parseInt(lcFeedEntryVO2.getSequenceNumber()) ? -1 : 0);
    }
}
