package com.nordenia.stencil.lib.core.polls;

import com.nordenia.stencil.lib.core.polls.entity.Poll;
import com.nordenia.stencil.lib.core.polls.entity.PollOptionAnswer;

import java.util.List;

/**
 * Polls for the current subscriber.
 */
public interface PollsService {

	/**
	 * The oldest open poll the subscriber has not answered, or null.
	 */
	Poll findPolls();

	boolean answerPoll(Poll poll, List<String> optionIds, List<PollOptionAnswer> optionsAnswer);

	void markPollAsReaded(String pollId, String assetId);
}
