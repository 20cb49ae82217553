/*
 * Stand-in for the app's own backend (api/ApiService.kt), a sign-in, billing and licence service that
 * can't be had here: a small HTTP server on OkHttp's MockWebServer, on 127.0.0.1 at a free port.
 * BackendServer.start() starts it once per run, points ApiProvider at it through the setting
 * api.base.url (a Java system property) and returns its URL.
 * Accounts are keyed by the user that the Firebase ID token names. It issues Bearer access tokens and
 * checks them (401 otherwise); an account has one installation: a token issued to another imei gets a
 * 401 whose body says old_device. It answers unpaid: every account is FREE with FREE_SCANS free scans
 * that POST /api/user/count counts down; only a test's own call (setAccount) makes it PRO/VIP or
 * changes its count. POST /api/user/transaction gives a transaction whose url is a QR image of it that
 * this server draws with zxing.
 */
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

object BackendServer {
    const val FREE_SCANS = 10
    const val URL_SETTING = "api.base.url"

    private class Account(val email: String, val name: String, val avatar: String) {
        var type = "FREE"
        var count = FREE_SCANS
        var expireAt: String? = null
        var imei: String? = null
    }

    private class Session(val uid: String, val imei: String)

    private val gson = Gson()
    private val accounts = HashMap<String, Account>()
    private val sessions = HashMap<String, Session>()
    private val transactions = HashMap<String, String>()
    private var server: MockWebServer? = null

    @JvmStatic
    @Synchronized
    fun start(): String {
        val running = server ?: MockWebServer().also {
            it.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = handle(request)
            }
            it.start(InetAddress.getByName("127.0.0.1"), 0)
            server = it
        }
        return "http://127.0.0.1:${running.port}/".also { System.setProperty(URL_SETTING, it) }
    }

    /** For tests only: what a paid purchase or the licence office would change on an account. */
    @JvmStatic
    @Synchronized
    fun setAccount(email: String, type: String? = null, count: Int? = null) {
        val account = accounts.values.first { it.email == email }
        type?.let {
            account.type = it
            account.expireAt = if (it == "FREE") null else LocalDate.now().plusYears(1).toString()
        }
        count?.let { account.count = it }
    }

    @Synchronized
    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        val body = request.body.readUtf8()
        if (request.method == "GET" && path.startsWith("/qr/")) return qrImage(path.removePrefix("/qr/").removeSuffix(".png"))
        if (request.method == "POST" && path == "/api/auth/token") return token(body)
        val accessToken = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val session = sessions[accessToken] ?: return reply(401, null, "unauthorized", "Phiên đăng nhập đã hết hạn")
        val account = accounts.getValue(session.uid)
        if (account.imei != session.imei) {
            return reply(401, null, "old_device", "Tài khoản đã đăng nhập trên thiết bị khác")
        }
        return when ("${request.method} $path") {
            "GET /api/user/me" -> reply(200, user(account))
            "DELETE /api/user/me" -> {
                sessions.remove(accessToken)
                reply(200, user(account))
            }
            "POST /api/user/count" -> {
                if (account.type == "FREE" && account.count > 0) account.count--
                reply(200, user(account))
            }
            "POST /api/user/transaction" -> transaction(account, body)
            else -> reply(404, null, "not_found", "Not found")
        }
    }

    private fun token(body: String): MockResponse {
        val request = gson.fromJson(body, JsonObject::class.java)
        val idToken = request.getAsJsonObject("token")?.get("id_token")?.asString.orEmpty()
        val claims = runCatching {
            gson.fromJson(String(Base64.getUrlDecoder().decode(idToken)), JsonObject::class.java)
        }.getOrNull()
        val uid = claims?.get("uid")?.asString
        val email = claims?.get("email")?.asString
        val imei = request.get("imei")?.asString
        if (uid.isNullOrEmpty() || email.isNullOrEmpty() || imei.isNullOrEmpty()) {
            return reply(200, null, "invalid_token", "Token đăng nhập không hợp lệ")
        }
        val tokenData = request.getAsJsonObject("token")
        val account = accounts.getOrPut(uid) {
            Account(email, tokenData.get("name")?.asString.orEmpty(), tokenData.get("avatar")?.asString.orEmpty())
        }
        account.imei = imei
        val accessToken = UUID.randomUUID().toString()
        sessions[accessToken] = Session(uid, imei)
        return reply(200, mapOf("token" to accessToken, "user" to user(account)))
    }

    private fun transaction(account: Account, body: String): MockResponse {
        val type = gson.fromJson(body, JsonObject::class.java)?.get("user_type")?.asString
        if (type != "PRO" && type != "VIP") return reply(400, null, "invalid_type", "Gói không hợp lệ")
        val id = UUID.randomUUID().toString().replace("-", "")
        transactions[id] = "transaction=$id;user=${account.email};type=$type"
        return reply(200, mapOf("url" to "http://127.0.0.1:${server!!.port}/qr/$id.png"))
    }

    private fun qrImage(id: String): MockResponse {
        val text = transactions[id] ?: return reply(404, null, "not_found", "Not found")
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png))
    }

    private fun user(account: Account) = mapOf(
        "avatar" to account.avatar, "count" to account.count, "email" to account.email,
        "expire_at" to account.expireAt, "name" to account.name, "type" to account.type,
        "deviceId" to account.imei
    )

    private fun reply(code: Int, data: Any?, errorCode: String? = null, message: String? = null): MockResponse {
        val envelope = mapOf("message" to message, "errorCode" to errorCode, "error" to (errorCode != null), "data" to data)
        return MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
            .setBody(gson.toJson(envelope))
    }
}
