package com.rennenia.ui

internal class DirectionSourceChange(
    private val target: String,
    private val onDirectionChange: (String) -> Unit,
) : (String) -> Unit {
    override fun invoke(newSource: String) {
        val targets = targetOptions(newSource)
        // Keep the current target if the new source still supports it.
        val nextTarget = if (target in targets) target else targets.firstOrNull().orEmpty()
        // With no targets for the source, the target becomes empty; a null direction skips the
        // callback.
        directionFor(newSource, nextTarget)?.let(onDirectionChange)
    }
}
