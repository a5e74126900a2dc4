/*
 * Immutable value for one staff screen and its state. Every field has a default, and equality lets
 * StaffBackStack skip repeat visits.
 */
package com.alrezo.erp.incharge

data class StaffDestination(
  val screen: String = "home",
  val tab: String = "Dashboard",
  val classId: String = "",
  val period: String = "Today",
  val target: String = "",
  val reportKind: String = "",
  val reportCache: String = "",
  val paperId: Int = 0,
)
