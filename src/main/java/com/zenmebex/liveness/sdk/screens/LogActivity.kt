/*
 * Shows the file log in a scrolling view and lets the user clear it. The clear button restarts
 * file logging and empties the text.
 */
package com.zenmebex.liveness.sdk.screens

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.logging.Logger
import databinding.LogBinding

internal class LogActivity : AppCompatActivity() {

    private fun scrollToBottom(binding: LogBinding) {
        // Scrolls down by the view's own height, measured after layout.
        binding.scrollView.scrollTo(0, binding.scrollView.height)
    }

    private fun clearLog(binding: LogBinding, view: View) {
        Logger.restartFileLogging()
        binding.logText.text = ""
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        val binding = LogBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.logText.text = Logger.readFileLog()
        // Posting to the main looper lets the text be laid out before the scroll.
        Handler(Looper.getMainLooper()).postDelayed({
            scrollToBottom(binding)
        }, 1)

        binding.clearButton.setOnClickListener { clearLog(binding, it) }
    }
}
