/*
 * Checks teacher-side rules: whether the profile has an incharge class and which navigation
 * follows from that, which coverage plans a reminder names at a given time, and how downloaded
 * workspaces and coverage are keyed by owner, session and day in the encrypted Store.
 */
package com.alrezo.erp.incharge

import com.alrezo.erp.incharge.stubs.DeviceKeystore
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TeacherRulesTest {
    /**
     * A plan that is open and has no coverage yet. Each case below changes one field to take the
     * plan out of the reminder or keep it in.
     */
    private fun plan(id: Long, subject: String) = JSONObject().put("assignment_id", id).put("subject", subject)
        .put("class_name", "IX A").put("session_open", true).put("term_open", true).put("existing", JSONObject.NULL)

    @Test fun inchargeAndNavigation() {
        assertFalse(TeacherPolicy.hasIncharge(null))
        assertFalse(TeacherPolicy.hasIncharge(JSONObject().put("classes", JSONArray())))
        assertTrue(TeacherPolicy.hasIncharge(JSONObject().put("classes", JSONArray().put(JSONObject().put("id", 4)))))
        assertEquals(StaffActivityBase.NAV_ITEMS.toList(), TeacherPolicy.navigation(true))
        // Without an incharge class, only Leave drops out of the navigation, and the order of the
        // rest is kept.
        assertEquals(StaffActivityBase.NAV_ITEMS.toList() - "Leave", TeacherPolicy.navigation(false))
    }

    @Test fun reminderNamesOnlyPendingPlans() {
        val noon = LocalTime.of(12, 0)
        val data = JSONObject().put("records", JSONArray()
            .put(plan(1, "English"))
            .put(plan(2, "Physics").put("existing", JSONObject().put("completion_percentage", 40)))
            .put(plan(3, "Biology").put("term_open", false))
            .put(plan(4, "History").put("period_end", "13:30"))
            .put(plan(5, "Geography").put("period_end", "11:15"))
            .put(plan(6, "Civics").apply { remove("session_open"); remove("term_open"); put("can_edit", true) })
            .put(plan(7, "Music")))
        // Expected at noon: English is pending. Physics is excluded because it has coverage,
        // Biology because its term is closed, and History because its period ends after noon.
        // Geography ended before noon and stays in. Civics lacks the open flags but has can_edit
        // true and stays in. Music is excluded because its id 7 is in the set passed.
        val text = TeacherPolicy.reminder(data, noon, setOf(7L))!!
        listOf("English", "Geography", "Civics", "IX A").forEach { assertTrue(text, text.contains(it)) }
        listOf("Physics", "Biology", "History", "Music").forEach { assertFalse(text, text.contains(it)) }
        // Leaving out every pending plan's id gives null, not empty text.
        assertNull(TeacherPolicy.reminder(data, noon, setOf(1L, 5L, 6L, 7L)))
        // No records key at all also gives null, and the call without a set shows that the set has
        // a default.
        assertNull(TeacherPolicy.reminder(JSONObject(), noon))
    }

    @Test fun downloadsAreKeptPerOwnerSessionAndDay() {
        DeviceKeystore.install()
        val auth = JSONObject().put("owner", "1:7").put("session", 3)
        // The keys must differ when only the session or only the owner changes.
        // JSONObject(auth.toString()) copies auth, so the change leaves auth itself as it was.
        assertNotEquals(TeacherDownloads.coverageKey(auth, "2026-12-14"), TeacherDownloads.coverageKey(JSONObject(auth.toString()).put("session", 4), "2026-12-14"))
        assertNotEquals(TeacherDownloads.coverageKey(auth, "2026-12-14"), TeacherDownloads.coverageKey(JSONObject(auth.toString()).put("owner", "1:8"), "2026-12-14"))
        Store(RuntimeEnvironment.getApplication()).use { store ->
            val register = { day: String, title: String -> JSONObject().put("date", day).put("title", title) }
            // Three registers over two days: the workspace is kept whole under the owner, and
            // split per day under owner, session and date.
            TeacherDownloads.saveWorkspace(store, auth, JSONObject().put("registers", JSONArray()
                .put(register("2026-12-14", "IX A")).put(register("2026-12-15", "IX A")).put(register("2026-12-14", "X B"))))
            assertTrue(store.get("1:7:workspace")!!.has("downloaded"))
            val day = store.get("1:7:workspace-day:3:2026-12-14")!!
            // Both registers of the first day go into one day entry, in input order.
            assertEquals(listOf("IX A", "X B"), day.optJSONArray("registers").objects().map { it.getString("title") })
            assertTrue(day.has("downloaded"))
            assertEquals(1, store.get("1:7:workspace-day:3:2026-12-15")!!.getJSONArray("registers").length())
        }
    }
}
