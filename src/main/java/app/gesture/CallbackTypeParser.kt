/*
 * Returns the first CaptureAction whose value equals the text, else null.
 */
package app.gesture

object CallbackTypeParser : Function1<String, CaptureAction?> {
    override fun invoke(text: String): CaptureAction? {
        return CaptureAction.values().find { it.value == text }
    }
}
