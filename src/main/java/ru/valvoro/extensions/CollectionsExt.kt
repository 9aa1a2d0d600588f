/*
 * Collapses linear creatives into a one-element list by merging the rest into the first; empty
 * input gives an empty list.
 */
package ru.valvoro.extensions

import ru.valvoro.models.Creative

fun List<Creative.Linear>.mapToSingleCreativeList(): List<Creative.Linear> {
    val creatives = toMutableList()
    if (isNotEmpty()) {
        val resultCreative = creatives.firstOrNull() ?: return emptyList()

        creatives.remove(resultCreative)
        creatives.forEach {
            // Since resultCreative is a val, += resolves to plusAssign, so the first creative is
            // changed in place.
            resultCreative += it
        }

        return List(1) { resultCreative }
    }
    return emptyList()
}
