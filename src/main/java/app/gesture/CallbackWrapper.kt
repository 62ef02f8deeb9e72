/*
 * Forwards the text to findGroup with the name "callback" and returns whatever it gives back.
 */
package app.gesture

import app.json.findGroup

object CallbackWrapper : Function1<String, Any?> {
    override fun invoke(text: String): Any? {
        return findGroup("callback", text)
    }
}
