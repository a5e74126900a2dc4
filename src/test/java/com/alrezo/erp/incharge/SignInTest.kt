package com.alrezo.erp.incharge

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class SignInTest : AppTest() {
    @Test fun signInChecksFieldsThenTheServerAndOpensTheDashboard() {
        launch()
        click("Sign in securely")
        assertEquals("Enter your staff login and password.", message())
        signIn("asha@school.test", "not-the-password")
        assertEquals("Incorrect email or password", message())
        signIn("asha@school.test", "Incharge#2026")
        waitFor("Asha Rao · Academic year")
        assertEquals("Dashboard", activity.tab)
        assertNotNull(activity.store.get("1:11:workspace"))
        assertEquals("1:11", activity.store.get("auth")!!.getString("owner"))
    }

    @Test fun temporaryPasswordIsChangedBeforeSigningInAgain() {
        launch()
        signIn("chitra@school.test", "Temporary#1")
        waitFor("The temporary password cannot open staff modules.")
        type("Current password", "Temporary#1")
        type("New password · at least 12 characters", "Short#1"); type("Confirm new password", "Short#1")
        click("Change password")
        assertEquals("Use a matching new password of at least 12 characters.", message())
        type("New password · at least 12 characters", "Chitra#Secure2026"); type("Confirm new password", "Chitra#Secure2026")
        click("Change password")
        assertEquals("Password changed. Sign in again with your new password.", message())
        assertEquals(null, activity.store.get("auth"))
        signIn("chitra@school.test", "Chitra#Secure2026")
        waitFor("Chitra Nair · Academic year")
    }

    @Test fun shellShowsTheVisibleTabsKeepsHistoryAndState() {
        signedIn()
        assertTrue(texts().containsAll(StaffActivityBase.NAV_ITEMS.toList()))
        open("Attendance"); open("Sync")
        controller.recreate(); settle()
        assertEquals("Sync", activity.tab); waitFor("Sync now & refresh")
        activity.onBackPressedDispatcher.onBackPressed(); settle()
        assertEquals("Attendance", activity.tab)
        activity.onBackPressedDispatcher.onBackPressed(); settle()
        assertEquals("Dashboard", activity.tab)
        activity.onBackPressedDispatcher.onBackPressed(); settle()
        assertEquals("Close Alrezo Teacher?", shadowOf(dialog()).title)
        answer("Stay")
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ReflectionHelpers.callConstructor(Network::class.java, ReflectionHelpers.ClassParameter.from(Int::class.java, 1))) }
        waitFor("Online · queued attendance and coverage will sync automatically")
        controller.pause().stop().destroy()
        launch(Intent(activity, MainActivity::class.java).putExtra("teacher_destination", "Coverage"))
        assertEquals("Coverage", activity.tab); waitFor("Topic coverage · ")
    }
}
