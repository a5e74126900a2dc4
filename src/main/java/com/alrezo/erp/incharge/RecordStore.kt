/*
 * Key-value contract for JSON records, where list() returns every record under a key prefix.
 */
package com.alrezo.erp.incharge

import org.json.JSONArray
import org.json.JSONObject

interface RecordStore {
  fun get(key: String): JSONObject?; fun put(key: String, value: JSONObject); fun list(prefix: String): JSONArray; fun remove(key: String)
}
