/*
 * Keeps an ordered history of StaffDestination values for back navigation, with no consecutive
 * duplicates and at most 64 entries. snapshot() and restore() round-trip the list, and restore
 * applies both rules again.
 */
package com.alrezo.erp.incharge

// History of visited staff screens, used for back navigation.
class StaffBackStack {
  private val entries = mutableListOf<StaffDestination>()
  val current: StaffDestination? get() = entries.lastOrNull()

  fun visit(destination: StaffDestination) {
    if (current == destination) return
    entries += destination
    // Keep only the last 64 visits.
    if (entries.size > 64) entries.removeAt(0)
  }

  fun back(): StaffDestination? {
    // The bottom entry is never popped, so back() returns null when only one screen remains.
    if (entries.size < 2) return null
    entries.removeAt(entries.lastIndex)
    return current
  }

  fun snapshot(): List<StaffDestination> = entries.toList()

  fun restore(saved: List<StaffDestination>) {
    entries.clear()
    saved.takeLast(64).forEach { if (current != it) entries += it }
  }

  fun replaceCurrent(destination: StaffDestination) {
    if (entries.isNotEmpty()) entries[entries.lastIndex] = destination else entries += destination
  }
  fun clear() = entries.clear()
}
