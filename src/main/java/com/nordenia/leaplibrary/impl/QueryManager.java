package com.nordenia.leaplibrary.impl;

import java.util.List;

/**
 * Object that allows the search using hierarchy of modules
 */
class QueryManager{

	/**
	 * The caller's list is kept, not copied, so later changes to it affect queries.
	 */
	private List<com.nordenia.leaplibrary.api.Module> modules;
	
	public QueryManager(List<com.nordenia.leaplibrary.api.Module> modules){
		this.modules = modules;
	}
	
	/**
	 * Method responsible for executing the query using hierarchy of modules
	 * @param query
	 * @param data
	 * @return The first non-null response of a module, null otherwise
	 */
	public Object executeQuery(String query, Object data){
		
		Object response = null;
		int size = this.modules.size();
		int i;
		// Modules are asked in list order, and the first non-null answer wins. Later modules are
		// not asked. An empty list, or one where every module answers null, yields null.
		for (i=0; i<size; i++) {
			com.nordenia.leaplibrary.api.Module module = this.modules.get(i);
			response = module.handleQuery(query, data);
			if(response != null){
				return response;
			}
		}
		return null;
	}
}
