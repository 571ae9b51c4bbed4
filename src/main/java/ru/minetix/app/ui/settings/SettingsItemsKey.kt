/*
 * Turns a per-item key function into one that looks up a key by index.
 */
package ru.minetix.app.ui.settings

/**
 * Maps an item index to the key built by [keyOf] for the item at that index.
 */
private class SettingsItemsKey<T>(
    private val keyOf: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * An index outside items fails in the list lookup before keyOf runs.
     */
    override fun invoke(index: Int): Any = keyOf(items[index])
}
