package com.alrezo.erp.incharge

import org.json.JSONArray
import org.json.JSONObject

// Collects the array's object elements, skipping others; a null array gives an empty list.
fun JSONArray?.objects(): List<JSONObject> = this?.let { (0 until length()).mapNotNull { index -> optJSONObject(index) } } ?: emptyList()
