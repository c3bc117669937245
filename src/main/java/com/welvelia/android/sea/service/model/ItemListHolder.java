package com.welvelia.android.sea.service.model;

import java.util.LinkedList;
import java.util.List;

/**
 * Holder for item references.
 */
public class ItemListHolder {

	/**
	 * List of item references.
	 */
	public static class ItemList extends LinkedList<ServiceResponse.ItemRef> {
	}
	
	private ItemList items;

	/**
	 * @param itemRefs item references to copy, may be null
	 */
	public ItemListHolder(List<ServiceResponse.ItemRef> itemRefs) {
		// A null list leaves items null. Otherwise the references are added in order as the same
		// objects.
		if (itemRefs != null) {
			items = new ItemList();
			for (ServiceResponse.ItemRef ref : itemRefs) {
				items.add(ref); 
			}
		}
	}
}
