/*
 * Starts the app on a fresh install and checks the encrypted Store, both under Robolectric. The
 * in-memory keystore is installed before every test so that the store can create and find its key.
 */
package com.alrezo.erp.incharge

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.alrezo.erp.incharge.stubs.DeviceKeystore
import com.alrezo.erp.incharge.stubs.ScreenText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before fun keystore() = DeviceKeystore.install()

    @Test fun freshInstallStartsOnSignIn() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling the main looper runs the posted work, so the sign-in screen is showing before its
        // text is read.
        shadowOf(Looper.getMainLooper()).idle()
        val texts = ScreenText.of(activity)
        assertTrue(texts.containsAll(listOf("Alrezo Teacher", "Staff email / login ID", "Password", "Sign in securely")))
    }

    @Test fun storeKeepsBodiesEncrypted() {
        Store(RuntimeEnvironment.getApplication()).use { store ->
            store.put("1:2:draft:a", JSONObject().put("name", "Asha Rao"))
            store.put("1:2:draft:b", JSONObject().put("name", "Binu"))
            assertEquals("Asha Rao", store.get("1:2:draft:a")!!.getString("name"))
            // A prefix lists both drafts under "1:2:draft:", a before b.
            assertEquals(listOf("Asha Rao", "Binu"), store.list("1:2:draft:").objects().map { it.getString("name") })
            // This reads the raw table: no stored body may contain the field name, so bodies must
            // not be kept as readable JSON.
            store.readableDatabase.rawQuery("SELECT body FROM private_values", null).use { rows ->
                while (rows.moveToNext()) assertFalse(rows.getString(0).contains("name"))
            }
            store.remove("1:2:draft:a")
            assertNull(store.get("1:2:draft:a"))
        }
    }
}
