/*
 * Pairs each newly chosen target with the fixed source and forwards the result to
 * onDirectionChange, but only when directionFor returns non-null.
 */
package com.rennenia.ui

internal class DirectionTargetChange(
    private val source: String,
    private val onDirectionChange: (String) -> Unit,
) : (String) -> Unit {
    override fun invoke(newTarget: String) {
        directionFor(source, newTarget)?.let(onDirectionChange)
    }
}
