/*
 * A TextWatcher that shows the binding's centerHint while the watched text is non-empty. It sets
 * the hint to GONE for null or empty text, and only afterTextChanged acts.
 */
package com.zenmebex.liveness.sdk.screens

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import databinding.LivenessBinding

class CenterHintVisibilityWatcher(
    @JvmField val owner: LivenessBinding
) : TextWatcher {
    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) =
        Unit
    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) =
       Unit

    override fun afterTextChanged(s: Editable?) {
        owner.centerHint.visibility =
            if (s.isNullOrEmpty()) View.GONE
            else View.VISIBLE
    }
}
