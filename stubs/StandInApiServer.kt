// Stand-in for the company API server, which can't be had here: serves only the endpoints the app
// calls, on 127.0.0.1, computing every answer from the request and in-memory data made at start.
package com.caldator.personal.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

object StandInApiServer {
    val port: Int = Integer.getInteger("stub.port", 8089)

    private const val OWNER = "company_owner"
    private const val AGENT = "agent"

    private class User(
        val id: String, val name: String, val email: String, var password: String,
        var phone: String, val role: String, val requiresOtp: Boolean = false,
    )

    private class Device(
        val id: String, val name: String, val code: String,
        var agentId: String?, val custom: String = name,
    )

    private class Trx(
        val id: String, val provider: String, val status: String, val amount: Int, val trxID: String,
        val from: String, val agent: User, val device: Device, val createdAt: String, val fee: Double,
    ) {
        var paid = false
    }

    private class HttpError(val status: Int, message: String) : Exception(message)

    private class Reply(val status: Int, val body: String, val type: String = "application/json; charset=utf-8")

    private class Req(val ex: HttpExchange, val path: String, body: String) {
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val kv = it.split('=', limit = 2).map { part -> URLDecoder.decode(part, "UTF-8") }
            kv[0] to kv.getOrElse(1) { "" }
        }
        val json by lazy { runCatching { JSONObject(body.ifBlank { "{}" }) }.getOrElse { fail(400, "Invalid JSON") } }
        val user: User by lazy { auth(this) }
        val param get() = URLDecoder.decode(path.substringAfterLast('/'), "UTF-8")

        fun field(key: String): String? = if (json.has(key) && !json.isNull(key)) json.get(key).toString() else null
        fun text(key: String) = field(key)?.trim().orEmpty()
    }

    private val lock = Any()
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var companyName = ""
    private val users = mutableListOf<User>()
    private val devices = mutableListOf<Device>()
    private val transactions = mutableListOf<Trx>()
    private val tokens = HashMap<String, String>()
    private val otps = HashMap<String, String>()
    private var nextAgent = 0
    private var nextDevice = 0

    private val openRoutes = setOf(
        "POST /api/auth/login", "POST /api/auth/verify-login", "POST /api/auth/send-otp",
        "GET /api/devices/check-registration/{}", "GET /api/public/settings",
    )

    // Keys are "METHOD /path"; "{}" stands for the last path segment. All but openRoutes need a token.
    private val routes: Map<String, (Req) -> Reply> = mapOf(
        "POST /api/auth/login" to { req ->
            val u = credentials(req)
            if (u.requiresOtp) {
                makeOtp(u.phone)
                val user = obj("name" to u.name, "role" to u.role)
                ok("requiresOtp" to true, "message" to "OTP sent to your phone", "user" to user)
            } else {
                issueToken(u)
            }
        },
        "POST /api/auth/verify-login" to { req ->
            val u = credentials(req)
            consumeOtp(u.phone, req.text("otp"))
            issueToken(u)
        },
        "POST /api/auth/send-otp" to { req ->
            val phone = req.text("phone")
            if (phone.isEmpty() || users.none { it.phone == phone }) fail(404, "No account with this phone")
            makeOtp(phone)
            ok("message" to "OTP sent")
        },
        "POST /api/auth/change-password" to { req ->
            val password = req.field("newPassword").orEmpty()
            if (password.length < 6) fail(400, "Password must be at least 6 characters")
            consumeOtp(req.user.phone, req.text("otp"))
            req.user.password = password
            ok("message" to "Password changed successfully")
        },
        "GET /api/auth/me" to { req -> ok("user" to userJson(req.user)) },
        "PUT /api/auth/update-profile" to { req ->
            val phone = req.field("phone")?.trim()
            if (phone != null && !Regex("01\\d{9}").matches(phone)) fail(400, "Invalid phone number")
            if (phone != null) req.user.phone = phone
            if (req.text("companyName").isNotEmpty() && req.user.role == OWNER) companyName = req.text("companyName")
            ok("message" to "Profile updated", "user" to userJson(req.user))
        },
        "GET /api/company/payment-messages" to ::list,
        "GET /api/agent/transactions" to ::list,
        "GET /api/company/transactions-filters" to ::filterOptions,
        "GET /api/agent/transactions-filters" to ::filterOptions,
        "GET /api/company/transactions/export" to ::export,
        "GET /api/agent/transactions/export" to ::export,
        "POST /api/company/pay-due" to { _ ->
            val amount = due()
            if (amount <= 0) fail(400, "No due to pay")
            transactions.filter { it.status == "success" }.forEach { it.paid = true }
            ok("message" to "Paid ৳%.2f".format(Locale.ROOT, amount), "paidAmount" to amount, "dueAmount" to 0)
        },
        "GET /api/company/dashboard-stats" to { _ ->
            val counts = arrayOf("agentCount" to agents().size, "deviceCount" to devices.size, "dueAmount" to due())
            ok("data" to obj(*stats(transactions, "totalTransactions"), *counts))
        },
        "GET /api/company/agents" to { _ -> ok("data" to arr(agents().map(::agentJson))) },
        "POST /api/company/agents" to { req ->
            val (name, email, phone) = listOf("name", "email", "phone").map(req::text)
            val password = req.field("password").orEmpty()
            if (listOf(name, email, phone, password).any { it.isBlank() }) {
                fail(400, "name, email, phone and password are required")
            }
            if (users.any { it.email.equals(email, true) }) fail(409, "Email already in use")
            val agent = User("a${nextAgent++}", name, email, password, phone, AGENT)
            users += agent
            ok("message" to "Agent created", "data" to agentJson(agent), status = 201)
        },
        "DELETE /api/company/agents/{}" to { req ->
            val agent = agents().firstOrNull { it.id == req.param } ?: fail(404, "Agent not found")
            users.remove(agent)
            tokens.values.removeAll { it == agent.id }
            devices.filter { it.agentId == agent.id }.forEach { it.agentId = null }
            ok("message" to "Agent deleted")
        },
        "GET /api/company/devices" to { _ -> ok("data" to arr(devices.map(::deviceJson))) },
        "GET /api/devices/check-registration/{}" to { req ->
            val device = devices.firstOrNull { it.code == req.param }
            val found = device?.let { arrayOf("customName" to it.custom) }.orEmpty()
            Reply(200, obj("registered" to (device != null), *found).toString())
        },
        "POST /api/devices/activate" to { req ->
            val code = req.text("deviceCode")
            if (code.isEmpty()) fail(400, "deviceCode is required")
            if (devices.any { it.code == code }) fail(409, "Device already registered")
            val custom = req.text("customName")
            val name = custom.ifEmpty { req.text("deviceName") }.ifEmpty { code }
            val device = Device("d${nextDevice++}", name, code, req.user.id.takeIf { req.user.role == AGENT }, custom)
            devices += device
            ok("message" to "Device activated", "data" to deviceJson(device), status = 201)
        },
        "GET /api/public/settings" to { _ ->
            val providers = arr(transactions.map { it.provider }.distinct())
            val settings = obj("appName" to "Caldator", "supportPhone" to "01711000000", "minAppVersion" to "1.0.0")
            ok("data" to settings.put("providers", providers))
        },
    )

    fun start() {
        synchronized(lock) {
            reset()
            if (server == null) {
                val executor = Executors.newCachedThreadPool { Thread(it, "stand-in-http").apply { isDaemon = true } }
                val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
                http.createContext("/", ::handle)
                http.executor = executor
                executor.submit { http.start() }.get() // from a daemon thread, so its dispatcher thread is one too
                server = http
            }
        }
    }

    fun lastOtp(phone: String): String? = synchronized(lock) { otps[phone] }

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("Stand-in API server on http://127.0.0.1:$port")
        Thread.currentThread().join()
    }

    private fun reset() {
        companyName = "Caldator Traders"
        listOf(users, devices, transactions).forEach { it.clear() }
        tokens.clear()
        otps.clear()
        users += listOf(
            User("u1", "Rahim Owner", "owner@caldator.test", "owner123", "01711000001", OWNER),
            User("u2", "Karim Secure", "secure@caldator.test", "secure123", "01711000002", OWNER, requiresOtp = true),
            User("a1", "Sumon Agent", "agent@caldator.test", "agent123", "01711000003", AGENT),
            User("a2", "Jamal Agent", "agent2@caldator.test", "agent234", "01711000004", AGENT),
        )
        devices += listOf(
            Device("d1", "Pixel Counter", "DEV-1001", "a1"),
            Device("d2", "Samsung Desk", "DEV-1002", "a2"),
            Device("d3", "Nokia Backup", "DEV-1003", "a1"),
        )
        nextAgent = 3
        nextDevice = 4
        val newest = LocalDateTime.of(2026, 12, 1, 10, 0)
        val format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        for (i in 0 until 120) {
            val status = listOf("success", "success", "pending", "rejected", "success")[i % 5]
            val amount = 100 + (i * 37) % 900
            val provider = listOf("bkash", "nagad", "rocket", "upay")[i % 4]
            val trxID = if (i % 10 == 9) "" else "TX%08X".format(0x5A3C17 * (i + 1))
            val device = devices[if (i % 2 == 1) 1 else if (i / 2 % 2 == 0) 0 else 2]
            val time = newest.minusMinutes(i * 37L).format(format)
            val fee = if (status == "success") Math.round(amount * 1.5) / 100.0 else 0.0
            val from = "0181%07d".format(1234567 + i * 7919)
            transactions += Trx("t${i + 1}", provider, status, amount, trxID, from, users[2 + i % 2], device, time, fee)
        }
    }

    private fun fail(status: Int, message: String): Nothing = throw HttpError(status, message)

    private fun agents() = users.filter { it.role == AGENT }

    private fun due() = Math.round(transactions.filter { !it.paid }.sumOf { it.fee } * 100) / 100.0

    private fun makeOtp(phone: String) {
        val code = "%06d".format(random.nextInt(1_000_000))
        otps[phone] = code
        println("[stand-in] OTP for $phone: $code")
    }

    private fun consumeOtp(phone: String, otp: String) {
        if (otp.isEmpty() || otps[phone] != otp) fail(400, "Invalid or expired OTP")
        otps.remove(phone)
    }

    // Bearer header, or query param `token` for exports; /api/company/* is for owners, /api/agent/* for agents.
    private fun auth(req: Req): User {
        val header = req.ex.requestHeaders.getFirst("Authorization").orEmpty()
        val token = if (req.path.endsWith("/export")) req.query["token"] else header.removePrefix("Bearer ").trim()
        val user = users.firstOrNull { it.id == tokens[token] } ?: fail(401, "Unauthorized: invalid or missing token")
        if (req.path.startsWith("/api/company/") && user.role != OWNER) fail(403, "Forbidden: company owners only")
        if (req.path.startsWith("/api/agent/") && user.role != AGENT) fail(403, "Forbidden: agents only")
        return user
    }

    private fun credentials(req: Req): User =
        users.firstOrNull { it.email.equals(req.text("email"), true) && it.password == req.field("password") }
            ?: fail(401, "Invalid email or password")

    private fun issueToken(u: User): Reply {
        val token = UUID.randomUUID().toString()
        tokens[token] = u.id
        return ok("token" to token, "user" to userJson(u))
    }

    private fun arr(items: List<Any>) = JSONArray().also { a -> items.forEach { a.put(it) } }

    private fun obj(vararg fields: Pair<String, Any?>) =
        JSONObject().also { o -> fields.forEach { (k, v) -> o.put(k, v ?: JSONObject.NULL) } }

    private fun ok(vararg fields: Pair<String, Any?>, status: Int = 200) =
        Reply(status, obj("success" to true, *fields).toString())

    private fun agentJson(u: User) = obj("id" to u.id, "name" to u.name, "email" to u.email, "phone" to u.phone)

    private fun userJson(u: User) = agentJson(u).put("role", u.role).put("companyName", companyName)

    private fun deviceJson(d: Device) =
        obj("id" to d.id, "name" to d.name, "deviceCode" to d.code, "customName" to d.custom, "agentId" to d.agentId)

    private fun trxJson(t: Trx) = obj(
        "id" to t.id, "trxID" to t.trxID, "provider" to t.provider, "amount" to t.amount, "status" to t.status,
        "statusReason" to mapOf("pending" to "Awaiting SMS match", "rejected" to "Amount mismatch")[t.status].orEmpty(),
        "gatewayFee" to t.fee, "from" to t.from, "receiver" to obj("id" to t.agent.id, "name" to t.agent.name),
        "deviceId" to t.device.id, "deviceName" to t.device.name, "createdAt" to t.createdAt,
        "fullMessage" to "You have received Tk ${t.amount}.00 from ${t.from}. Fee Tk 0.00. " +
            "Balance Tk ${20000 + t.amount * 3}.00. TrxID ${t.trxID.ifEmpty { "-" }} at ${t.createdAt}",
    )

    private fun filtered(req: Req): List<Trx> {
        fun matches(key: String, value: String) = req.query[key].let { it.isNullOrBlank() || it.equals(value, true) }
        val search = req.query["search"].orEmpty().trim().lowercase()
        return transactions.filter { t ->
            (if (req.user.role == AGENT) t.agent == req.user else matches("agentId", t.agent.id)) &&
                matches("provider", t.provider) && matches("deviceId", t.device.id) && matches("status", t.status) &&
                listOf(t.from, t.trxID, t.amount.toString()).any { it.lowercase().contains(search) }
        }.sortedByDescending { it.createdAt }
    }

    private fun stats(rows: List<Trx>, countKey: String = "totalCount"): Array<Pair<String, Int>> {
        val success = rows.filter { it.status == "success" }
        return arrayOf(
            countKey to rows.size, "totalAmount" to rows.sumOf { it.amount },
            "successCount" to success.size, "successAmount" to success.sumOf { it.amount },
            "pendingCount" to rows.count { it.status == "pending" },
            "rejectedCount" to rows.count { it.status == "rejected" },
        )
    }

    private fun list(req: Req): Reply {
        val rows = filtered(req)
        val limit = (req.query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 1000)
        val page = (req.query["page"]?.toIntOrNull() ?: 1).coerceIn(1, 1_000_000)
        val pages = maxOf(1, (rows.size + limit - 1) / limit)
        return ok(
            "data" to arr(rows.drop((page - 1) * limit).take(limit).map(::trxJson)),
            "stats" to obj(*stats(rows)),
            "pagination" to obj("page" to page, "limit" to limit, "total" to rows.size, "pages" to pages),
        )
    }

    private fun filterOptions(req: Req): Reply {
        val own = req.user.role == AGENT
        val agentList = if (own) listOf(req.user) else agents()
        val deviceList = devices.filter { !own || it.agentId == req.user.id }
        return ok("data" to obj(
            "agents" to arr(agentList.map { obj("id" to it.id, "name" to it.name) }),
            "devices" to arr(deviceList.map { obj("id" to it.id, "name" to it.name) }),
        ))
    }

    private fun export(req: Req): Reply {
        fun csv(v: Any) =
            v.toString().let { if (it.any { c -> c in ",\"\n" }) "\"${it.replace("\"", "\"\"")}\"" else it }
        val lines = filtered(req).map { t ->
            listOf(t.trxID, t.provider, t.amount, t.status, t.from, t.agent.name, t.device.name, t.createdAt)
                .joinToString(",", transform = ::csv)
        }
        val header = "TrxID,Provider,Amount,Status,Sender,Agent,Device,Time"
        val text = (listOf(header) + lines).joinToString("\n", postfix = "\n")
        return Reply(200, text, "text/csv; charset=utf-8")
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.rawPath.trimEnd('/')
            val pattern = Regex("(/api/company/agents|/api/devices/check-registration)/[^/]+").replace(path, "$1/{}")
            val key = "${ex.requestMethod} $pattern"
            val route = routes[key] ?: when {
                routes.keys.any { it.endsWith(" $pattern") } -> fail(405, "Method not allowed")
                else -> fail(404, "Not found")
            }
            val req = Req(ex, path, ex.requestBody.readBytes().toString(Charsets.UTF_8))
            synchronized(lock) {
                if (key !in openRoutes) req.user
                route(req)
            }
        } catch (e: Exception) {
            val status = (e as? HttpError)?.status ?: 500
            val message = if (e is HttpError) e.message else "Internal error: $e"
            Reply(status, obj("success" to false, "message" to message).toString())
        }
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
