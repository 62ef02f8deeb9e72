/*
 * Closes itself right after creation. finish is launched on the main dispatcher, which posts it,
 * so it runs after onCreate returns rather than during it.
 */
package ru.obrabex.plugins.paycontrol

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TransparentActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CoroutineScope(Dispatchers.Main).launch {
            finish()
        }
    }
}
