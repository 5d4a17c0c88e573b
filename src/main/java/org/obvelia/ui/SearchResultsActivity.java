/*
 * Subclass of ContactsListActivity that adds nothing of its own.
 */
package org.obvelia.ui;

public class SearchResultsActivity extends ContactsListActivity{
	
}
