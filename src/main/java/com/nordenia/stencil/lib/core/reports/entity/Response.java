package com.nordenia.stencil.lib.core.reports.entity;

import java.util.List;

/**
 * Rows of a report as the back end answers them, each row a list of cell values.
 */
public class Response {
	public List<List<String>> data;
}
