package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.api.Module;

import java.util.List;

/**
 * Tells every module of the caller's list, in order, about an event.
 */
class EventManager {

	private List<Module> modules;

	public EventManager(List<Module> modules) {
		this.modules = modules;
	}

	public void executeEvent(String event, Object param) {
		for (int i = 0; i < modules.size(); i++) {
			modules.get(i).handleEvent(event, param);
		}
	}
}
