package com.nordenia.stencil.lib.core.polls.entity;

/**
 * Free-text answer given for an option (id is the option id).
 */
public class PollOptionAnswer {
	public String id;
	public String body;
}
