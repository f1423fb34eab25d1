/*
 * On submit, runs the list fragment's item filter with the query and hides the keyboard. Text
 * changes return false and filter nothing here.
 */
package com.telrerix.eventsential.fragment

import android.support.v7.widget.SearchView

import com.telrerix.eventsential.util.Extensions

class SearchQueryListener(
        private val searchView: SearchView,
        private val fragment: CustomListFragment
) : SearchView.OnQueryTextListener {
    override fun onQueryTextSubmit(query: String): Boolean {
        val adapter = fragment.adapter

        // Without an adapter the query is ignored.
        if (adapter != null) {
            adapter.itemFilter.filter(query, fragment.searchViewFilterListener)
            searchView.context?.let { Extensions.dismissKeyboard(it, fragment.listView) }
        }

        return true
    }

    override fun onQueryTextChange(newText: String): Boolean {
        return false
    }

}
