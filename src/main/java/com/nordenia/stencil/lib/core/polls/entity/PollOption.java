package com.nordenia.stencil.lib.core.polls.entity;

/**
 * One option of a poll; showTextBox asks for a free-text answer.
 */
public class PollOption {
	public String id;
	public String body;
	public int sequence;
	public boolean showTextBox;

	public static PollOption create(String id, String body, int sequence, boolean showTextBox) {
		PollOption option = new PollOption();
		option.id = id;
		option.body = body;
		option.sequence = sequence;
		option.showTextBox = showTextBox;
		return option;
	}
}
