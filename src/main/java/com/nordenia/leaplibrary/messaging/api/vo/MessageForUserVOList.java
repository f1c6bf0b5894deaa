/*
 * Typed list of user messages, filled in the back end's order.
 */
package com.nordenia.leaplibrary.messaging.api.vo;

import java.util.ArrayList;

public class MessageForUserVOList extends ArrayList<MessageForUserVO> {

	private static final long serialVersionUID = 1L;
}
