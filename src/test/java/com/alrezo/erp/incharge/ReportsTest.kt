package com.alrezo.erp.incharge

import android.widget.Spinner
import com.alrezo.erp.incharge.stubs.Award
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ReportsTest : AppTest() {
    private fun report(button: String, shows: String) { click(button); waitFor(shows) }

    @Test fun reportsFollowTheWorkingClassAndPeriodAndFallBackToTheCache() {
        signedIn(); open("Attendance"); click("Attendance history & reports")
        click("Year")
        report("Attendance · Year", "Attendance report")
        assertTrue(texts().containsAll(listOf("Chetan Das", "0 present    1 absent    0 leave", "Live server report · view only")))
        click("Back to reports")
        report("Class leave / short-leave report", "sick · pending\n")
        click("Back to reports")
        report("Class fee report · view only", "Paid Rs 12000\nPending Rs 6000")
        click("Back to reports")
        report("Consolidated exam results · view only", "Consolidated totals")
        assertTrue(texts().contains("1 · Aarav Menon [101] · Unit Test 1  42.0 / 50.0 · 84.0%"))
        click("Back to reports")
        views().filterIsInstance<Spinner>().first().setSelection(0); settle()
        report("Attendance · Year", "English")
        assertTrue(texts().contains("English · lecture"))
        click("Back to reports")
        Api.base = "http://127.0.0.1:1/api/v1"
        report("Attendance · Year", "Cached report · may be outdated")
        assertTrue(texts().any { it.startsWith("Downloaded: ") })
    }

    @Test fun examResultsAskForTheSessionWhenThereAreTwo() {
        server.school.awards[52] = mutableMapOf(101L to Award(40.0, false, null), 102L to Award(null, true, null))
        signedIn(); open("Exams"); waitFor("Class consolidated results")
        click("Class consolidated results")
        waitFor("\u0000", dialogOk = true)
        assertEquals(listOf("Unit Test 1", "Mid-term"), shadowOf(dialog()).items.map { it.toString() })
        shadowOf(dialog()).clickOnItem(1); settle()
        waitFor("Consolidated totals")
        assertTrue(texts().containsAll(listOf("Mid-term · English\n40 / 50", "Mid-term · English\nAbsent / 50",
            "1 · Aarav Menon [101] · Mid-term  40.0 / 50.0 · 80.0%")))
    }
}
