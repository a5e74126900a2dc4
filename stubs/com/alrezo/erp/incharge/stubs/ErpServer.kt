// The ERP server of stubs/: a small working replacement of the school ERP's REST API that the app
// calls, on 127.0.0.1 with a free port, under /api/v1. It checks the bearer token, computes every
// answer from the seeded School and from what earlier calls wrote, and answers errors as
// {"detail": ...} with the status the app branches on. Started by the start and by the tests.
package com.alrezo.erp.incharge.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ErpServer private constructor(private val http: HttpServer) {
    val school = School()
    private val tokens = mutableMapOf<String, Long>()
    val base: String get() = "http://127.0.0.1:${http.address.port}/api/v1"

    class Refusal(val status: Int, detail: String) : Exception(detail)

    /** One request as the handlers see it. */
    class Call(val method: String, val path: String, val query: Map<String, String>, val body: JSONObject, val classHeader: String?)

    fun stop() = http.stop(0)

    private fun serve(exchange: HttpExchange) {
        val (status, answer) = try {
            val uri = exchange.requestURI
            val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val call = Call(exchange.requestMethod, uri.path.removePrefix("/api/v1"), query,
                if (text.isBlank()) JSONObject() else JSONObject(text), exchange.requestHeaders.getFirst("X-Class-Incharge-Id"))
            200 to synchronized(school) { route(call, exchange.requestHeaders.getFirst("Authorization")) }
        } catch (refusal: Refusal) {
            refusal.status to JSONObject().put("detail", refusal.message)
        } catch (error: org.json.JSONException) {
            422 to JSONObject().put("detail", "Invalid request: ${error.message}")
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(call: Call, authorization: String?): JSONObject {
        if (call.method == "POST" && call.path == "/auth/login") return login(call.body)
        val user = tokens[authorization.orEmpty().removePrefix("Bearer ")]?.let(school::staff)
            ?: throw Refusal(401, "Not authenticated")
        if (call.method == "GET" && call.path == "/auth/me") return JSONObject().put("id", user.id).put("full_name", user.name)
            .put("email", user.email).put("must_change_password", user.mustChange)
        if (call.method == "POST" && call.path == "/auth/change-password") return changePassword(user, call.body)
        if (user.mustChange) throw Refusal(403, "Change your temporary password before using staff modules.")
        return when ("${call.method} ${call.path}") {
            "GET /staff-mobile/workspace" -> workspace(user, call.query)
            "POST /staff-mobile/sync" -> replayable(call.body) { sync(user, it) }
            "POST /staff-mobile/qr/resolve" -> resolve(user, call.body)
            "GET /staff-mobile/coverage" -> coverage(user, LocalDate.parse(call.query["date"] ?: throw Refusal(400, "date is required")))
            "POST /staff-mobile/coverage-sync" -> replayable(call.body) { coverageSync(user, it) }
            else -> throw Refusal(404, "Not found")
        }
    }

    private fun login(body: JSONObject): JSONObject {
        val user = school.staff.firstOrNull { it.email.equals(body.optString("email").trim(), true) && it.password == body.optString("password") }
            ?: throw Refusal(401, "Incorrect email or password")
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return JSONObject().put("access_token", token).put("token_type", "bearer")
    }

    private fun changePassword(user: Staff, body: JSONObject): JSONObject {
        if (body.optString("current_password") != user.password) throw Refusal(400, "Current password is incorrect")
        val next = body.optString("new_password")
        if (next.length < 12) throw Refusal(400, "The new password needs at least 12 characters")
        user.password = next; user.mustChange = false
        return JSONObject()
    }

    private fun workspace(user: Staff, query: Map<String, String>): JSONObject {
        val days = query["days"]?.toIntOrNull()?.coerceIn(1, 31) ?: 7
        val start = query["start"]?.let(LocalDate::parse) ?: school.today.minusDays(days - 1L)
        val registers = JSONArray()
        for (offset in 0 until days) {
            val date = start.plusDays(offset.toLong())
            school.classes.filter { it.incharge == user.id }.forEach { registers.put(register("daily:${it.id}:$date")) }
            school.periods.filter { it.day == date.dayOfWeek.value - 1 && school.assignment(it.assignment)?.teacher == user.id }
                .forEach { registers.put(register("lecture:${it.id}:$date")) }
        }
        return JSONObject().put("organisation_id", school.organisation).put("user_id", user.id)
            .put("academic_session_id", school.session).put("academic_session", school.sessionName)
            .put("academic_start", school.academicStart().toString())
            .put("classes", JSONArray(school.classes.filter { it.incharge == user.id }.map { JSONObject().put("id", it.id).put("name", it.name) }))
            .put("registers", registers)
    }

    /** The class of a register target, refused unless the caller keeps that register. */
    private fun registerClass(user: Staff, target: String): Long {
        val parts = target.split(':')
        if (parts.size != 3) throw Refusal(404, "Unknown register")
        val id = parts[1].toLongOrNull()
        val owner = when (parts[0]) {
            "daily" -> school.classes.firstOrNull { it.id == id }?.let { it.incharge to it.id }
            "lecture" -> school.periods.firstOrNull { it.id == id }?.let { school.assignment(it.assignment) }?.let { it.teacher to it.classId }
            else -> null
        } ?: throw Refusal(404, "Unknown register")
        if (owner.first != user.id) throw Refusal(403, "This register is not assigned to you")
        return owner.second
    }

    private fun register(target: String): JSONObject {
        val (kind, id, day) = target.split(':')
        val date = LocalDate.parse(day)
        val (classId, title) = if (kind == "daily") id.toLong() to "${school.schoolClass(id.toLong()).name} · daily attendance"
        else school.periods.first { it.id == id.toLong() }.let { period ->
            val course = school.assignment(period.assignment)!!
            course.classId to "${course.subject} · ${school.schoolClass(course.classId).name} · ${period.start}"
        }
        val saved = school.marks[target].orEmpty()
        val records = JSONArray(school.roster(classId).map { student ->
            val leave = school.approvedLeave(student.id, date); val mark = saved[student.id]
            JSONObject().put("student_id", student.id).put("roll_number", student.roll).put("name", student.name)
                .put("status", mark?.status ?: leave?.let { "leave" } ?: JSONObject.NULL)
                .put("remarks", mark?.remarks ?: leave?.reason ?: JSONObject.NULL).put("approved_leave", leave != null)
                .put("qr_digest", student.digest).put("qr_card_id", student.card)
        })
        val closed = date.isBefore(school.today.minusDays(3))
        return JSONObject().put("target", target).put("title", title).put("date", day).put("baseline", version(target + records))
            .put("can_edit", !closed && !date.isAfter(school.today)).put("is_closed", closed).put("session_open", true).put("records", records)
    }

    /** A write with an operation_id already answered gets the same answer and changes nothing. */
    private fun replayable(body: JSONObject, write: (JSONObject) -> JSONObject): JSONObject {
        val operation = body.optString("operation_id").ifEmpty { throw Refusal(400, "operation_id is required") }
        school.operations[operation]?.let { return JSONObject(it) }
        return write(body).also { school.operations[operation] = it.toString() }
    }

    private fun sync(user: Staff, body: JSONObject): JSONObject {
        val target = body.getString("target")
        val classId = registerClass(user, target)
        val current = register(target)
        if (current.getBoolean("is_closed")) throw Refusal(422, "This register is closed. Ask the office to reopen it.")
        if (!current.getBoolean("can_edit")) throw Refusal(422, "Attendance can't be marked for a future date.")
        if (body.optString("baseline") != current.getString("baseline"))
            throw Refusal(409, "The register changed on the server after your download. Refresh and review before sending again.")
        val allowed = if (target.startsWith("daily:")) listOf("present", "absent", "leave") else listOf("present", "absent", "leave", "late")
        val marks = mutableMapOf<Long, Mark>()
        body.getJSONArray("records").let { rows -> (0 until rows.length()).map(rows::getJSONObject) }.forEach { row ->
            val student = school.roster(classId).firstOrNull { it.id == row.optLong("student_id") }
                ?: throw Refusal(400, "Student ${row.optLong("student_id")} is not in this register")
            val status = row.optString("status")
            if (status !in allowed) throw Refusal(400, "Unknown status '$status' for ${student.name}")
            val remarks = row.optString("remarks").takeUnless { row.isNull("remarks") || it.isBlank() }
            if (status == "leave" && remarks == null) throw Refusal(400, "A leave reason is required for ${student.name}")
            val qr = row.optString("qr_payload").takeUnless { row.isNull("qr_payload") || it.isEmpty() }
            if (qr != null && qr.trim() != student.payload) throw Refusal(400, "The QR card does not belong to ${student.name}")
            marks[student.id] = Mark(status, remarks, qr)
        }
        school.marks.getOrPut(target) { mutableMapOf() }.putAll(marks)
        return JSONObject().put("status", "synced").put("target", target).put("baseline", register(target).getString("baseline"))
    }

    private fun resolve(user: Staff, body: JSONObject): JSONObject {
        val classId = registerClass(user, body.optString("target"))
        val student = school.students.firstOrNull { it.payload == body.optString("qr_payload").trim() }
            ?: throw Refusal(404, "Unknown QR card")
        if (student.classId != classId) throw Refusal(422, "This card belongs to a student outside this register")
        return JSONObject().put("student_id", student.id).put("card_id", student.card)
    }

    private fun plan(course: Assignment, date: LocalDate): JSONObject {
        val existing = school.coverage["${course.id}:$date"]
        val topics = JSONArray(course.topics.map { JSONObject().put("id", it.id).put("title", it.title).put("start", it.start).put("end", it.end) })
        val end = school.periods.filter { it.assignment == course.id && it.day == date.dayOfWeek.value - 1 }.maxOf { it.end }
        return JSONObject().put("assignment_id", course.id).put("subject", course.subject)
            .put("class_name", school.schoolClass(course.classId).name).put("baseline", version("$existing$topics"))
            .put("session_open", true).put("term_open", true).put("can_edit", !date.isAfter(school.today))
            .put("existing", existing ?: JSONObject.NULL).put("topics", topics).put("period_end", end)
    }

    private fun coverage(user: Staff, date: LocalDate): JSONObject {
        val teaching = school.assignments.filter { course ->
            course.teacher == user.id && school.periods.any { it.assignment == course.id && it.day == date.dayOfWeek.value - 1 }
        }
        return JSONObject().put("date", date.toString())
            .put("records", JSONArray(teaching.filter { it.approved }.map { plan(it, date) }))
            .put("unavailable_assignments", teaching.count { !it.approved })
    }

    private fun coverageSync(user: Staff, body: JSONObject): JSONObject {
        if (body.optString("kind") != "coverage") throw Refusal(400, "Unknown workflow")
        val record = body.getJSONObject("coverage")
        val course = school.assignment(record.optLong("assignment_id")) ?: throw Refusal(404, "Unknown teaching assignment")
        if (course.teacher != user.id) throw Refusal(403, "This course is not assigned to you")
        val date = LocalDate.parse(record.getString("coverage_date"))
        if (body.optString("target") != "coverage:${course.id}:$date") throw Refusal(400, "Target does not match the coverage")
        if (date.isAfter(school.today)) throw Refusal(422, "Coverage can't be recorded for a future date")
        if (body.optString("baseline") != plan(course, date).getString("baseline"))
            throw Refusal(409, "The plan or progress changed on the server after your download. Review it before sending again.")
        val topic = course.topics.firstOrNull { it.id == record.optLong("sos_topic_id") }
            ?: throw Refusal(422, "Choose an approved topic of this course")
        val percent = record.optDouble("completion_percentage")
        if (!percent.isFinite() || percent !in 0.0..100.0) throw Refusal(400, "Completion must be between 0 and 100")
        school.coverage["${course.id}:$date"] = JSONObject().put("sos_topic_id", topic.id).put("completion_percentage", percent)
            .put("details", record.optString("details")).put("planned_topic", topic.title)
        return JSONObject().put("status", "synced").put("target", body.getString("target"))
    }

    private fun version(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).take(8).joinToString("") { "%02x".format(it) }

    companion object {
        /** Starts a server with a freshly seeded school on a free port of 127.0.0.1. */
        @JvmStatic
        fun start(): ErpServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            return ErpServer(http).also { server -> http.createContext("/api/v1/", server::serve); http.start() }
        }
    }
}
