/*
 * Groups small view, toast, keyboard and connectivity helpers as member extensions inside one
 * object, so Kotlin callers must import them from Extensions to use extension syntax. The
 * forwarding functions at the top expose the same behaviour as ordinary calls taking the receiver
 * as their first argument. Hiding uses GONE, which removes the view from layout, whereas
 * makeInvisible keeps the view's space.
 */
package com.telrerix.eventsential.util

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

object Extensions {
    // The same functions called as Extensions.hide(view) etc.; @JvmName keeps their JVM names apart.
    @JvmName("showIfView") fun showIf(view: View, condition: Boolean) = view.showIf(condition)
    @JvmName("showView") fun show(view: View) = view.show()
    @JvmName("hideView") fun hide(view: View) = view.hide()
    @JvmName("showTextView") fun showText(view: TextView, text: CharSequence?) = view.showText(text)
    @JvmName("toastContext") fun toast(context: Context, message: String, duration: Int = Toast.LENGTH_SHORT) = context.toast(message, duration)
    @JvmName("dismissKeyboardContext") fun dismissKeyboard(context: Context, v: View) = context.dismissKeyboard(v)

    fun View.showIf(condition : Boolean) {
        if (condition)
            this.show()
        else
            this.hide()
    }
    
    fun View.show() {
        this.visibility = View.VISIBLE
    }

    fun View.hide() {
        this.visibility = View.GONE
    }

    fun View.makeInvisible() {
        this.visibility = View.INVISIBLE
    }

    /**
     * Null, empty or blank text hides the view and leaves its previous text untouched. Otherwise
     * the view is shown first and then given the text.
     */
    fun TextView.showText(text: CharSequence?) {
        if (text.isNullOrBlank())
            this.hide()
        else {
            this.show()
            this.text = text
        }
    }

    fun Context.toast(message: String, duration: Int = Toast.LENGTH_SHORT) {
        Toast.makeText(this, message, duration).show()
    }

    fun Context.dismissKeyboard(v: View) {
        // The safe cast means a missing or unexpected service makes this a no-op. The 0 passes no
        // hide flags.
        val service = this.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        service?.hideSoftInputFromWindow(v.windowToken, 0)
    }

    fun Context.isOnline() : Boolean {
        val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val activeNetwork = connectivityManager?.activeNetworkInfo
        // Comparing against true turns a missing manager or no active network into false rather
        // than null.
        return activeNetwork?.isConnectedOrConnecting == true
    }
}
