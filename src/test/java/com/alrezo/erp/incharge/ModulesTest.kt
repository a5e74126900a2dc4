package com.alrezo.erp.incharge

import android.widget.CheckBox
import android.widget.Spinner
import com.alrezo.erp.incharge.stubs.Mark
import com.alrezo.erp.incharge.stubs.ScreenText
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ModulesTest : AppTest() {
    private fun chooseClass(position: Int) { views().filterIsInstance<Spinner>().first().setSelection(position); settle() }

    @Test fun inchargeDashboardShowsTheClassPulseAndFollowsTheSelectedClass() {
        signedIn(); waitFor("CLASS PULSE")
        assertTrue(texts().containsAll(listOf("Class strength", "7", "Pending leave", "2", "62%", "67%", "5 present   1 absent   1 leave",
            "Chetan Das", "3 · Mathematics", "Students needing support · 2", "Previous test · Unit Test 1", "1 results incomplete — not labelled failures")))
        click("View all 6")
        assertEquals(6, shadowOf(dialog()).items.size)
        answer("Close")
        server.school.marks["daily:22:${server.school.today.minusDays(1)}"] =
            server.school.roster(22).associate { it.id to Mark(if (it.roll < 3) "present" else "absent", null, null) }.toMutableMap()
        chooseClass(1)
        waitFor("Previous test · no published result")
        assertTrue(texts().containsAll(listOf("IX B", "3", "Pending leave", "1", "No recorded entries")))
        assertEquals("67 percent", views().filterIsInstance<MetricDial>()[1].contentDescription)
    }

    @Test fun teacherDashboardOffersShortcutsAndCourses() {
        signedIn("binu@school.test", "Teacher#2026"); waitFor("Your teaching workspace")
        assertTrue(texts().containsAll(listOf("Mathematics", "Physics", "0 / 2 approved topics covered")))
        click("Mark topic coverage")
        waitFor("Topic coverage · ")
    }

    @Test fun academicsAndTeachingShowCoursesPeriodsAndSchemes() {
        server.school.coverage["31:${LocalDate.now()}"] = JSONObject().put("sos_topic_id", 903).put("completion_percentage", 60.0)
        signedIn(); open("Academics"); waitFor("Academics & course progress")
        assertTrue(texts().containsAll(listOf("English", "60% complete · topic coverage", "1 / 3 approved topics covered", "Mathematics", "Progress not reported")))
        chooseClass(1); waitFor("Physics")
        open("Teaching"); waitFor("Weekly teaching periods")
        assertTrue(texts().containsAll(listOf("IX A\nMonday · 10:00 – 10:45 · Room 9A", "English · IX B", "Term 1 · awaiting approval")))
        click("View planned topics")
        assertEquals(listOf("Prose: The Fun They Had", "Poem: The Road Not Taken", "Grammar: Tenses"), shadowOf(dialog()).items.map { it.toString() })
    }

    @Test fun awardListIsDraftedCheckedSubmittedAndReloaded() {
        signedIn(); open("Exams"); waitFor("Mid-term · IX A\n${LocalDate.now()} · Total 50")
        clickIn("Unit Test 1 · IX A", "Open award list"); waitFor("Maximum marks: 25 · Read only / outside entry window")
        assertTrue(texts().containsAll(listOf("22 / 25", "Absent")) && "Submit award list" !in texts())
        activity.onBackPressedDispatcher.onBackPressed(); waitFor("Mid-term · IX A")
        clickIn("Mid-term · IX A", "Open award list"); waitFor("Maximum marks: 50 · Entry window open")
        val fields = { views().filterIsInstance<android.widget.EditText>().filter { it.isShown } }
        listOf("41", "35", "28", "47", "", "19", "").forEachIndexed { index, value -> fields()[index].setText(value) }
        views().filterIsInstance<CheckBox>()[6].performClick()
        click("Submit award list")
        assertEquals("Enter marks for every present student.", message())
        fields()[4].setText("51")
        click("Submit award list")
        assertEquals("Marks must be between 0 and the paper maximum.", message())
        activity.onBackPressedDispatcher.onBackPressed(); settle()
        clickIn("Mid-term · IX A", "Open award list"); waitFor("Maximum marks: 50 · Entry window open")
        assertEquals("51", fields()[4].text.toString())
        fields()[4].setText("33")
        click("Submit award list"); answer("Submit")
        assertEquals("Award list submitted.", message())
        assertEquals(33.0, server.school.awards[52]!![105]!!.marks)
        assertTrue(server.school.awards[52]!![107]!!.absent)
        waitFor("Maximum marks: 50 · Entry window open")
        assertEquals(listOf("41", "35", "28", "47", "33", "19", ""), fields().map { it.text.toString() })
        assertNull(activity.store.get("1:11:award-draft:3:52"))
    }

    @Test fun leaveIsApprovedOrRejectedWithAReason() {
        signedIn(); open("Leave"); waitFor("Student leave applications")
        assertTrue(texts().contains("Short leave: view only until timed-approval rules are enabled. This app will not turn it into whole-day leave."))
        clickIn("Bhavna Iyer", "Approve leave"); answer("Approve")
        waitFor("sick · approved\n")
        clickIn("Chetan Das", "Reject with reason"); answer("Reject")
        assertEquals("A rejection reason is required.", message())
        clickIn("Chetan Das", "Reject with reason")
        ScreenText.views(dialog()!!.window!!.decorView).filterIsInstance<android.widget.EditText>().first().setText("Dentist slot moved")
        answer("Reject")
        waitFor("short_leave · rejected\n")
        assertEquals("Dentist slot moved", server.school.leaves[1].notes)
        assertFalse(texts().contains("Approve leave"))
    }

    @Test fun notificationIsMarkedReadAndTheOfflineCopyOffersNoWrites() {
        signedIn(); open("Notifications"); waitFor("Notifications · 1 unread")
        Api.base = "http://127.0.0.1:1/api/v1"
        click("Refresh notifications"); waitFor("OFFLINE · cached snapshot, not live data")
        assertTrue(texts().any { it.endsWith("· Unread") } && "Mark as read" !in texts())
        Api.base = server.base
        click("Refresh notifications"); waitFor("Mark as read")
        click("Mark as read")
        waitFor("Notifications · 0 unread")
        assertFalse(texts().any { it.endsWith("· Unread") })
    }
}
