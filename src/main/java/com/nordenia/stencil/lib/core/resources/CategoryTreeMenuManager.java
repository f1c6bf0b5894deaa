/*
 * Builds an expandable category menu from categories whose hierarchy codes use dots, such as
 * "1.2.3". setFullQualifiedCategories sorts the categories and fills two lookup tables: one maps
 * each full code to its name, and one maps each code prefix to the next path segments below it.
 * expand and collapse then edit the flat list of visible rows using those tables. After each
 * change a copy of that list goes to the ListAdapter, which the constructor hands to the activity.
 * setFullQualifiedCategories must run before expand does anything useful.
 */
package com.nordenia.stencil.lib.core.resources;

import android.app.Activity;

import com.google.common.collect.Lists;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.CategoryNode;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.resource.ListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CategoryTreeMenuManager {
	private List<Category> fullyQualifiedCategories;	
	private Hashtable<String, String> namesMatrix;
	private Hashtable<String, ArrayList<String>> itemsMatrix;
	private ListAdapter catTreeAdapter;
	private List<CategoryNode> catTreeArray;
	/**
	 * This field is static, so every instance shares it; expand marks the row at this index for
	 * painting when it scans the visible rows.
	 */
	private static int idxToPaint = -1;
	

	public static void setIdxToPaint(int paint) {
		idxToPaint = paint;
	}

	public CategoryTreeMenuManager(Activity activity, ResourcesService resourcesService, Type type) {
		super();
		
		namesMatrix = new Hashtable<String, String>();
		itemsMatrix = new Hashtable<String, ArrayList<String>>();
		fullyQualifiedCategories = new ArrayList<Category>();
		catTreeArray = new ArrayList<CategoryNode>();
		// The activity must be a MainActivity, or the cast below throws ClassCastException; the
		// adapter always receives copies of catTreeArray through swap, never the live list.
		catTreeAdapter = new ListAdapter(activity, R.id.row_cell_text_multilevel, resourcesService, catTreeArray, type);
		((MainActivity)activity).setCategoriesAdapter(catTreeAdapter);		 
	}
	/*Metodo auxiliar para llenar los entity de las categorias del menu*/
	private CategoryNode getEntity(final int level, final int haschild, final String name,final String id,final boolean paint){
		CategoryNode entity=new CategoryNode();
		entity.id=id;
		entity.name=name;
		entity.isOpened=false;
		entity.level=level;
		entity.hasChild=haschild;
		entity.paint=paint;
		return entity;
	} 
	/**
	 * Manejará un expandable menu.
	 * 
	 * @param nodo
	 */
	public void expand(String nodo, String nodoHijo) {
				
		List<String> nodos = itemsMatrix.get(nodo);
		
		if (nodos != null) {
			
			// A code without a dot is a top-level node: the visible list is replaced by its
			// children at level 0, and the node itself is not shown.
			if (nodo.indexOf(".") == -1) {
				
				catTreeArray.clear();
				for (String categoria : nodos) {
					
					categoria  = nodo + "." + categoria;
					
					ArrayList<String> hijo = itemsMatrix.get(categoria);
					
					int hasChildren = 0;
					if (hijo != null && hijo.size() > 0) {
						hasChildren = 1;
					}
					boolean should_paint = false;					
					String name = namesMatrix.get(categoria);
					if (name == null) {
						name = categoria;
					}
					catTreeArray.add(getEntity(0, hasChildren, name, categoria, should_paint));
				}
				
			} else {
				CategoryNode entity;
				// The size is read again on each pass, so children inserted below are scanned too;
				// a later row whose string form equals nodo would get children inserted as well.
				for (int idxCategories = 0; idxCategories < catTreeArray.size(); idxCategories++) {
					
					entity = catTreeArray.get(idxCategories);
					
					// paint
					if (idxCategories == idxToPaint) {
						catTreeArray.get(idxCategories).paint = true;
					}
					
					if (entity.toString().equals(nodo)) {
						setOpended(idxCategories, true);
						int idxNewPosition = idxCategories + 1;
												
						for (int idxLevel = 0; idxLevel < nodos.size(); idxLevel++) {
							String categoria = nodos.get(idxLevel);
							categoria  = nodo + "." + categoria;																
							ArrayList<String> hijo = itemsMatrix.get(categoria);
							
							int i = 0;
							if (hijo != null && hijo.size() > 0) {
								i = 1;
							}
							
							boolean should_paint = false;
							String name = namesMatrix.get(categoria);
							if (name == null) {
								name = categoria;
							}
							// Children go straight after their parent, in the order they were
							// first seen in the sorted input, one level deeper; for a parent at
							// index 3 and level 1 they fill index 4 upward at level 2.
							catTreeArray.add(idxNewPosition, getEntity(entity.level+1, i, name, categoria, should_paint));
							idxNewPosition++;
						}
						
					}
				}
			}
						
			// A fresh copy is passed so that later edits to catTreeArray do not change the
			// adapter's data until the next swap.
			catTreeAdapter.swap(Lists.newArrayList(catTreeArray));
			
		} else {
			
			// With no children recorded for nodo, the menu shows every named code as a flat list
			// at level 0, in the Hashtable's key order, which is unspecified.
			catTreeArray.clear();
			Set <String> keys = namesMatrix.keySet();
			Iterator<String> i = keys.iterator();
			while (i.hasNext()) {
				String categoria = i.next();
				String name = namesMatrix.get(categoria);
				if (name == null) {
					name = categoria;
				}
				
				catTreeArray.add(getEntity(0, 0, name, categoria, false));
			
				catTreeAdapter.swap(Lists.newArrayList(catTreeArray));
			}
			
		}		
	}
	
	/**
	 * @param nodo
	 */
	public void collapse(String nodo, boolean colllapse) {
		
		List<String> nodos = itemsMatrix.get(nodo);
		
		if (nodos != null) {
			
			// Each child's full code is the parent code plus "." plus the segment; the recursive
			// calls pass true so the rows of all descendants that have recorded children are
			// removed.
			for (String categoria : nodos) {
				categoria = nodo + "." + categoria;
				collapse(categoria, true);
			}
			
		}
		
		if (nodo != null) {
			// Walking backwards means a removal never shifts rows that have not been checked yet;
			// a top-level call with false removes descendants but keeps nodo's own row.
			for (int idxCat = catTreeArray.size() - 1; idxCat >= 0 ; idxCat--) {
				
				CategoryNode s = catTreeArray.get(idxCat);
				
				if (s.id.equals(nodo) && colllapse) {
					catTreeArray.remove(idxCat);
				}
			}
		}	
		
		catTreeAdapter.swap(Lists.newArrayList(catTreeArray));
	}
	
	/**
	 * Function that sets the possible data, with the full categories list
	 * @param items
	 */
	public void setFullQualifiedCategories(List<Category> items) {
		fullyQualifiedCategories = items;
		
		// The comparison is plain string order, so "10" sorts before "2"; this order fixes the
		// order of children in the tables.
		Collections.sort(fullyQualifiedCategories, new Comparator<Category>() {
			@Override
			public int compare(Category a, Category b) {
				
				return a.getHierarchy().compareTo(b.getHierarchy());
			}
		});
		
		prepare();
	}
	
	/**
	 * Prepare the item names matrix
	 */
	private void prepare() {
		// The tables are never cleared, so entries from earlier calls stay and get merged with the
		// new ones.
		for (Category s : fullyQualifiedCategories) {
			//Leer el codigo del padre
			String familia = s.getHierarchy();
			String name = s.getName();
			
			namesMatrix.put(familia, name);
			// For "A.B.C" the loop records "B" under "A" and "C" under "A.B"; for the last segment
			// getHijo returns "", so a leaf gets no entry of its own.
			String[] padres = familia.split("\\.");
			String tmp = "";
			for (int i = 0; i < padres.length; i++) {
				tmp += padres[i]; 
				String hijo = getHijo(familia, tmp);
				ArrayList<String> tmpHijo;
				
				// Read the categories children
				tmpHijo = itemsMatrix.get(tmp); 
				
				// Si no existe hijo (last node without hierarchy), don't add the category as tree item to the matrix
				if (!hijo.equals("")) {
					if (tmpHijo != null) {
						if (!tmpHijo.contains(hijo)) {
							tmpHijo.add(hijo);
							itemsMatrix.put(tmp, tmpHijo);
						}								
					} else {
						tmpHijo = new ArrayList<String>();
						tmpHijo.add(hijo);
						itemsMatrix.put(tmp, tmpHijo);
					}
				}
				
				if (i + 1 <= padres.length) {
					tmp += ".";
				}
			}

		}
	}
	
	
	/**
	 * Read the children category of the parent
	 * @param hijo
	 * @param padre
	 * @return
	 */
	private String getHijo(String hijo, String padre) {
		// For hijo "A.B.C" and padre "A" this strips "A", then the dot, then everything from the
		// next dot on, giving "B"; if padre is not a prefix, the text stays unchanged and "" is
		// returned.
		String tmp = hijo.startsWith(padre) ? hijo.substring(padre.length()) : hijo;
		if (tmp.equals(hijo)) {
			return "";
		}
		if (tmp.length() > 0) {
			tmp = tmp.substring(1);
		}
		int idxFirstDot = tmp.indexOf(".");
		if (idxFirstDot > 0) {
			tmp = tmp.substring(0, idxFirstDot);
		}
		return tmp;
	}
	
	/**
	 * Establish the category in the specified index as opened with a value true
	 * (to be expanded when rendering), or false (to be collapsed on rendering)
	 * @param index
	 * @param b
	 */
	public void setOpended(int index, boolean b) {
		
		catTreeArray.get(index).isOpened = b;
	}
	
	public void setCategoryClickListener(ListAdapter.OnCategoryClickListener catClickListener) {
		catTreeAdapter.setOnCategoryClickListener(catClickListener);
	}	
	
	/**
	 * Clears the adapter data
	 */
	public void resetAdapter() {
		catTreeAdapter.swap(null);
	}

	public String getCategoryName(int position) {
		return catTreeArray.get(position).name;
	}

	public String getCategoryCode(int position) {
		return catTreeArray.get(position).id;
	}
	
	/**
	 * Only rows marked opened by expand count, in their visible order.
	 */
	public List<String> getExpandedIds() {
		List<String> openedList = new ArrayList<String>();
        for (CategoryNode catNode : catTreeArray) {
            if (catNode.isOpened) {
                openedList.add(catNode.id);
            }
        }
        return openedList;
	}
	
}
