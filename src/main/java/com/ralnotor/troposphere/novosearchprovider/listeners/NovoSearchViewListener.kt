/*
 * Passes each edit of the search field to the controller as a String from onTextChanged. The
 * before and after callbacks are left empty.
 */
package com.ralnotor.troposphere.novosearchprovider.listeners

import android.text.Editable
import android.text.TextWatcher

import com.ralnotor.troposphere.novosearchprovider.NovoSearchProviderController

class NovoSearchViewListener(private val controller: NovoSearchProviderController) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        val text = s.toString()
        controller.textChanged(text)
    }

    override fun afterTextChanged(s: Editable) {}
}
