/*
 * Plain holder of one poll, filled in a single call by create, which copies each argument into the
 * public field of the same name.
 */
package com.nordenia.stencil.lib.core.polls.entity;

import java.util.List;

/**
 * One poll and its options. Dates are epoch milliseconds.
 */
public class Poll {
	public String id;
	public String body;
	public String assetId;
	public long expiresAt;
	public int multipleChoice;
	public long publishedAt;
	public long startAt;
	public String subject;
	public long updatedAt;
	public List<PollOption> options;

	/**
	 * Arguments follow field order. Four of them are long dates, so two swapped dates still
	 * compile. The options list is stored as the same reference, not copied.
	 */
	public static Poll create(String id, String body, String assetId, long expiresAt, int multipleChoice,
			long publishedAt, long startAt, String subject, long updatedAt, List<PollOption> options) {
		Poll poll = new Poll();
		poll.id = id;
		poll.body = body;
		poll.assetId = assetId;
		poll.expiresAt = expiresAt;
		poll.multipleChoice = multipleChoice;
		poll.publishedAt = publishedAt;
		poll.startAt = startAt;
		poll.subject = subject;
		poll.updatedAt = updatedAt;
		poll.options = options;
		return poll;
	}
}
