/*
 * Shows one custom list item, whose id comes from the "id" intent extra. The id is passed to a
 * CustomListDetailFragment in its arguments bundle, and that fragment is placed into the
 * fragmentStub container. The same id is used to load the item, lazily, to set the action bar
 * title. The Up/Home button closes the activity.
 */
package com.telrerix.eventsential.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem

import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.CustomListDetailFragment
import com.telrerix.eventsential.greendao.CustomListItem

private val TAG = "CustomListDetailAct";

/*
    Displays the data captured for a single custom list item
 */
class CustomListDetailActivity: BaseActivity() {

    private var _item: CustomListItem? = null
    private var itemId: Long = 0

    /**
     * Loads the item through the DAO on first read and caches it in _item. It must not be read
     * before onCreate sets itemId, or it looks up id 0. If load returns null, nothing is cached,
     * so the next read queries again.
     */
    private val item: CustomListItem?
        get() {
            if (_item == null) {
                val applicationManager = applicationManager
                val daoSession = applicationManager.daoSession
                _item = daoSession.customListItemDao.load(this.itemId)
            }
            return _item
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Exits before any layout or fragment is created when CONTEXT_INVALID is set.
        if (CONTEXT_INVALID) { finish(); return }

        setContentView(R.layout.activity_fragmentstub)

        val intent: Intent = intent
        // Falls back to 0 when the extra is absent, and 0 is then passed on to the fragment and
        // the lookup.
        itemId = intent.getLongExtra("id", 0)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val actionBar = setUpActionBar(toolbar, brandingColor, false)

        val customListFragment = CustomListDetailFragment()
        val args = Bundle()
        args.putLong("id", itemId)
        customListFragment.arguments = args

        supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentStub, customListFragment, "CustomListDetailFragment")
                .commit()

        // The title is changed only when both an action bar and a stored item exist; otherwise the
        // default title stays.
        if (actionBar != null) {
            val item = this.item
            if (item != null) {
                actionBar.title = item.name
            }
        }
    }

    override fun onResume() {
        super.onResume()

        if (CONTEXT_INVALID) { finish(); return }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Respond to the action bar's Up/Home button
        if (item.itemId == android.R.id.home) {
            this.finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
