/*
 * Checks small helpers one call at a time: the staff back stack, the two-panel layout rule, status
 * counting, the outbox's pending check and endpoint choice, and how Api.call turns HTTP statuses
 * into failures. Each test builds its own inputs. Only the outbox test opens the encrypted Store,
 * so it installs the in-memory keystore first. The API test answers from a JDK HttpServer on a
 * free loopback port and points Api.base at it.
 */
package com.alrezo.erp.incharge

import com.alrezo.erp.incharge.stubs.DeviceKeystore
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmallCallsTest {
    @Test fun backStackDropsRepeatsKeepsSixtyFourAndNeverPopsTheLast() {
        val stack = StaffBackStack()
        assertNull(stack.back())
        (1..70).forEach { stack.visit(StaffDestination(tab = "T$it")); stack.visit(StaffDestination(tab = "T$it")) }
        // Each tab was visited twice in a row, so the second visit must be ignored. The 70
        // distinct entries then exceed the cap, and only 64 should be left.
        assertEquals(64, stack.snapshot().size)
        // back() leaves the current T70 and yields the entry below it, which shows the newest
        // entries are the ones kept.
        assertEquals("T69", stack.back()!!.tab)
        // The two default destinations equal each other, so the restore is expected to keep one of
        // them plus Sync. The later back() shows that a default destination's tab is Dashboard.
        stack.restore(listOf(StaffDestination(), StaffDestination(), StaffDestination(tab = "Sync")))
        assertEquals(2, stack.snapshot().size)
        stack.replaceCurrent(StaffDestination(tab = "Exams"))
        assertEquals("Dashboard", stack.back()!!.tab)
        // With only Dashboard left, back() must give null rather than empty the stack.
        assertNull(stack.back())
    }

    @Test fun layoutUsesTwoPanelsOnlyWhenWideAndLandscape() {
        // 600 is the smallest width that qualifies, and the boolean flag is required even at 900.
        assertTrue(LayoutPolicy.useTwoPanels(true, 600))
        assertFalse(LayoutPolicy.useTwoPanels(true, 599))
        assertFalse(LayoutPolicy.useTwoPanels(false, 900))
        // The side panel is half the window at 400 dp but well under half at 800 and 1200, so no
        // single fraction of the width fits all three.
        assertEquals(listOf(200, 256, 280), listOf(400, 800, 1200).map(LayoutPolicy::sideWidthDp))
    }

    @Test fun statusGroupingCountsMissingStatusAsEmpty() {
        val rows = listOf(JSONObject().put("status", "pending"), JSONObject(), JSONObject().put("status", "pending"))
        // The row with no status key is counted under the empty string, not skipped and not under
        // null.
        assertEquals(mapOf("pending" to 2, "" to 1), StatusGrouping(rows).eachCount())
    }

    @Test fun pendingOutboxAndEndpoints() {
        DeviceKeystore.install()
        Store(RuntimeEnvironment.getApplication()).use { store ->
            assertFalse(store.hasPending("1:11:"))
            // An entry whose state is synced must not count as pending, but the entry with no
            // state at all must.
            store.put("1:11:outbox:a", JSONObject().put("state", "synced"))
            assertFalse(store.hasPending("1:11:"))
            store.put("1:11:outbox:b", JSONObject())
            assertTrue(store.hasPending("1:11:"))
        }
        // A missing kind and "attendance" both go to the sync endpoint, and "coverage" has its
        // own. Any other kind is refused with status 400 as an Api.Failure.
        assertEquals("/staff-mobile/sync", OutboxProcessor.endpoint(JSONObject()))
        assertEquals("/staff-mobile/sync", OutboxProcessor.endpoint(JSONObject().put("kind", "attendance")))
        assertEquals("/staff-mobile/coverage-sync", OutboxProcessor.endpoint(JSONObject().put("kind", "coverage")))
        // The AssertionError thrown inside the try fails the test if endpoint returns normally; it
        // is not an Api.Failure, so the catch lets it pass through.
        try { OutboxProcessor.endpoint(JSONObject().put("kind", "fees")); throw AssertionError() } catch (e: Api.Failure) { assertEquals(400, e.status) }
    }

    @Test fun apiCallTurnsStatusesIntoFailures() {
        // Port 0 lets the OS pick a free port, which is read back from http.address when Api.base
        // is set.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val answers = mapOf("/ok" to (200 to "{\"a\":1}"), "/detail" to (409 to "{\"detail\":\"Stale\"}"), "/number" to (422 to "{\"detail\":5}"),
            "/text" to (502 to "Bad gateway"), "/moved" to (302 to "{}"))
        http.createContext("/") { exchange ->
            assertEquals("Bearer t", exchange.requestHeaders.getFirst("Authorization"))
            assertEquals("7", exchange.requestHeaders.getFirst("X-Academic-Session-Id"))
            assertEquals("21", exchange.requestHeaders.getFirst("X-Class-Incharge-Id"))
            // getValue throws for a path not listed, so only the five paths in answers can be
            // served.
            val (status, body) = answers.getValue(exchange.requestURI.path)
            exchange.sendResponseHeaders(status, body.length.toLong()); exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        http.start()
        try {
            Api.base = "http://127.0.0.1:${http.address.port}"
            val auth = JSONObject().put("token", "t").put("session", 7)
            assertEquals("{\"a\":1}", Api.call("GET", "/ok", null, auth, "21"))
            // Each path must throw; a path that returned normally would put null in the list and
            // fail the comparison below.
            val failures = listOf("/detail", "/number", "/text", "/moved").map { path ->
                try { Api.call("GET", path, null, auth, "21"); null } catch (e: Api.Failure) { e.status to e.message }
            }
            // Only a string detail becomes the message. A numeric detail, a plain-text body and a
            // 302 all fall back to "Request failed (status)", and the 302 must surface as a
            // failure rather than as success.
            assertEquals(listOf(409 to "Stale", 422 to "Request failed (422)", 502 to "Request failed (502)", 302 to "Request failed (302)"), failures)
        } finally { http.stop(0) }
    }
}
