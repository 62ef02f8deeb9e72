/*
 * Returns a match's first capture group, the include name in loadRules.
 */
package app.podium

import kotlin.text.MatchResult

internal object GroupExtractor : (MatchResult) -> String {
    override fun invoke(result: MatchResult): String {
        return result.groupValues[1]
    }
}
