package com.alrezo.erp.incharge

import kotlin.collections.Grouping
import org.json.JSONObject

// Groups JSON rows by their "status" field.
class StatusGrouping(private val source: Iterable<JSONObject>) : Grouping<JSONObject, String> {
  override fun sourceIterator() = source.iterator()
  /**
   * Rows without a status are grouped under the empty string.
   */
  override fun keyOf(element: JSONObject) = element.optString("status", "")
}
