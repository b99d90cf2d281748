/*
 * Stand-in for the app's API server, which can't be had: a small working replacement with only the
 * endpoints the app calls and the response shapes its parsing code fixes. Accounts, tokens, share
 * points, expiry times and orders are kept and computed here, in memory; the lists (lines, plans,
 * exchange items, FAQ, notice, newest version, ads, texts) come from data.json beside this file,
 * with "{base}" standing for this server's own address. Payment is billing, which isn't rebuilt:
 * the pay page records the order and always answers unpaid.
 * The tests and README's start command run it on a free local port: ApiServer().start().
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.UUID

class ApiServer(private val dir: File = File("stubs/server")) {
    /** The data file's lists and texts, as this server answers them. */
    val data = JSONObject(File(dir, "data.json").readText())

    class User(val account: String, val password: String) {
        val token: String = UUID.randomUUID().toString()
        val code: String = UUID.randomUUID().toString().substring(0, 6).uppercase()
        var level = 0
        var endtime = 0L
        var points = 0
        var shareNum = 0
        var unlimit = 0
    }

    class Order(val id: Int, val user: User, val plan: JSONObject) {
        val ordno = "NO" + System.currentTimeMillis() + id
        val time: Long = System.currentTimeMillis()
        var status = 0
    }

    val users = LinkedHashMap<String, User>()
    /** The path of each request, in order. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    val orders = ArrayList<Order>()
    var version: String = data.getString("version")
    var notice: JSONObject = data.getJSONObject("notice")

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The root to give the app: its local key "api_root". */
    val root: String get() = "http://localhost:" + http.address.port

    fun start(): ApiServer {
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                reply(exchange, 500, "text/plain", e.toString().toByteArray())
            }
        }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    private fun now() = System.currentTimeMillis() / 1000

    private fun isVip(user: User?) = user != null && user.level > 0 && user.endtime > now()

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val query = HashMap<String, String>()
        for (pair in (exchange.requestURI.rawQuery ?: "").split("&")) {
            val kv = pair.split("=", limit = 2)
            if (kv.size == 2) query[kv[0]] = URLDecoder.decode(kv[1], "UTF-8")
        }
        val base = "http://" + exchange.requestHeaders.getFirst("Host")
        val user = users.values.firstOrNull { it.token == query["user_token"] }
        val path = exchange.requestURI.path
        requests.add(path)
        val json: Any = when (path) {
            "/api/register" -> register(query["account"] ?: "", query["password"] ?: "", base)
            "/api/login" -> {
                val found = users[query["account"]]
                if (found == null || found.password != query["password"]) fail("账号或密码错误")
                else userInfo(found, base).put("msg", "登录成功")
            }
            "/api/info" -> info(null, base)
            "/api/user" -> if (user == null) fail("请先登录") else userInfo(user, base)
            "/api/lines" -> JSONObject().put("res", lines(user))
            "/api/node" -> node(user, query["area_id"] ?: "", base)
            "/api/sub" -> return reply(exchange, 200, "text/plain", subscription(user, query["line"] ?: "", URI(base)))
            "/api/vips" -> JSONObject().put("result", items(data.getJSONArray("plans"), "$base/api/pay?plan="))
            "/api/pay" -> return page(exchange, pay(user, query["plan"] ?: ""))
            "/api/tickets" -> JSONObject().put("data", tickets(user))
            "/api/free" -> JSONObject().put("result", items(data.getJSONArray("free_items"), "$base/api/exchange?item="))
            "/api/exchange" -> exchangeItem(user, query["item"] ?: "")
            "/api/faq" -> JSONObject().put("data", data.getJSONArray("faq"))
            "/api/notice" -> notice
            "/api/update" -> JSONObject().put("version", version).put("url", "$base/web/download")
                .put("desc", data.getString("update_desc"))
            else -> {
                val ad = File(dir, "ads/" + path.removePrefix("/ads/"))
                val pageText = data.getJSONObject("pages").optString(path.removePrefix("/web/"))
                return when {
                    path.startsWith("/ads/") && ad.isFile -> reply(exchange, 200, "image/png", ad.readBytes())
                    path.startsWith("/web/") && pageText != "" -> page(exchange, pageText)
                    else -> reply(exchange, 404, "text/plain", "not found".toByteArray())
                }
            }
        }
        reply(exchange, 200, "application/json", json.toString().toByteArray())
    }

    private fun reply(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun page(exchange: HttpExchange, html: String) =
        reply(exchange, 200, "text/html", "<html><body>$html</body></html>".toByteArray())

    private fun fail(msg: String) = JSONObject().put("code", 1).put("msg", msg)

    private fun register(account: String, password: String, base: String): JSONObject {
        if (account.length !in 6..30 || password.length !in 6..30) return fail("账号和密码须为6-30个字符")
        if (users.containsKey(account)) return fail("该账号已被注册")
        val user = User(account, password)
        user.endtime = now() + data.getLong("trial_seconds")
        user.points = data.getInt("start_points")
        users[account] = user
        return userInfo(user, base).put("msg", "注册成功")
    }

    /** The info object: the data file's, with the user's own fields. */
    private fun info(user: User?, base: String): JSONObject =
        JSONObject(data.getJSONObject("info").toString().replace("{base}", base))
            .put("code", user?.code ?: "")
            .put("api_share", if (user == null) "" else "$base/s/" + user.code)
            .put("share_num", user?.shareNum ?: 0)
            .put("share_mz", user?.points ?: 0)
            .put("unlimit", user?.unlimit ?: 0)

    private fun userInfo(user: User, base: String): JSONObject = JSONObject()
        .put("code", 0).put("msg", "")
        .put("token", user.token)
        .put("level", if (isVip(user)) user.level else 0)
        .put("username", user.account)
        .put("level_name", if (isVip(user)) "VIP会员" else "免费用户")
        .put("endtime", user.endtime)
        .put("code_info", info(user, base))

    private fun lines(user: User?): JSONArray {
        val regions = JSONArray(data.getJSONArray("lines").toString())
        for (i in 0 until regions.length()) {
            val lines = regions.getJSONObject(i).getJSONArray("data")
            for (j in 0 until lines.length()) {
                val line = lines.getJSONObject(j)
                val desc = when {
                    user == null -> "登录后才能使用线路"
                    line.getInt("vip") == 1 && !isVip(user) -> "该线路为VIP专享，开通VIP后使用"
                    else -> ""
                }
                line.put("enable", if (desc == "") 1 else 0).put("enable_desc", desc)
            }
        }
        return regions
    }

    private fun findLine(id: String): JSONObject? {
        val regions = data.getJSONArray("lines")
        for (i in 0 until regions.length()) {
            val lines = regions.getJSONObject(i).getJSONArray("data")
            for (j in 0 until lines.length()) {
                if (lines.getJSONObject(j).getInt("id").toString() == id) return lines.getJSONObject(j)
            }
        }
        return null
    }

    private fun lineRefusal(user: User?, line: JSONObject?): String = when {
        user == null -> "请先登录"
        line == null -> "线路不存在"
        line.getInt("vip") == 1 && !isVip(user) -> "该线路为VIP专享"
        else -> ""
    }

    private fun node(user: User?, areaId: String, base: String): JSONObject {
        val refusal = lineRefusal(user, findLine(areaId))
        if (refusal != "") return fail(refusal)
        return JSONObject().put("code", 0).put("msg", "")
            .put("url", "$base/api/sub?line=$areaId&user_token=" + user!!.token)
    }

    /**
     * The line's servers as vmess:// links, base64, one a line; each server is this stand-in's own
     * address, so that a latency test reaches something, with an id of the user's own.
     */
    private fun subscription(user: User?, lineId: String, self: URI): ByteArray {
        val line = findLine(lineId)
        if (lineRefusal(user, line) != "") return ByteArray(0)
        val encoder = Base64.getEncoder()
        val links = (1..line!!.getInt("servers")).map { n ->
            val server = JSONObject().put("v", "2").put("ps", line.getString("name") + " #" + n)
                .put("add", self.host).put("port", self.port)
                .put("id", UUID.nameUUIDFromBytes((user!!.token + lineId + n).toByteArray()).toString())
                .put("aid", 0).put("net", "tcp").put("type", "none").put("host", "").put("path", "").put("tls", "")
            "vmess://" + encoder.encodeToString(server.toString().toByteArray())
        }
        return encoder.encode(links.joinToString("\n").toByteArray())
    }

    /** Plans or exchange items in the shape of the plan list, each with its url. */
    private fun items(list: JSONArray, url: String): JSONArray {
        val result = JSONArray()
        for (i in 0 until list.length()) {
            val item = list.getJSONObject(i)
            val ps = JSONObject().put("title", item.getString("title")).put("isprom", 0)
                .put("issale", item.optInt("issale")).put("sale_left", 0).put("sale_time", 0)
                .put("price", item.getInt("price")).put("o_price", item.optInt("o_price", item.getInt("price")))
                .put("mid_desc", item.getString("mid_desc")).put("right_desc", "").put("days", item.getInt("days"))
            result.put(JSONObject().put("id", item.getInt("id")).put("apiurl", url + item.getInt("id"))
                .put("enable", 1).put("enable_desc", "").put("level", 1).put("ps", ps))
        }
        return result
    }

    private fun find(list: JSONArray, id: String): JSONObject? =
        (0 until list.length()).map { list.getJSONObject(it) }.firstOrNull { it.getInt("id").toString() == id }

    /** The pay page: records an unpaid order; payment itself can't be had, so it stays unpaid. */
    private fun pay(user: User?, planId: String): String {
        val plan = find(data.getJSONArray("plans"), planId)
        if (user == null || plan == null) return "<p>订单创建失败，请先登录</p>"
        val order = Order(orders.size + 1, user, plan)
        orders.add(order)
        return "<p>订单 " + order.ordno + " 已创建，应付 ¥" + plan.getInt("price") + "</p><p>支付服务暂不可用，订单未支付</p>"
    }

    private fun tickets(user: User?): JSONArray {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val result = JSONArray()
        for (order in orders.filter { it.user === user }.reversed()) {
            result.put(JSONObject().put("id", order.id).put("ordno", order.ordno)
                .put("time", format.format(Date(order.time))).put("status", order.status)
                .put("statustxt", if (order.status == 1) "已支付" else "未支付")
                .put("rela_money", order.plan.getInt("price")).put("despt", order.plan.getString("title")))
        }
        return result
    }

    /** Spends the item's price in share points for its days, added to the time left. */
    private fun exchangeItem(user: User?, itemId: String): JSONObject {
        val item = find(data.getJSONArray("free_items"), itemId)
        if (user == null) return fail("请先登录")
        if (item == null) return fail("兑换项目不存在")
        if (user.points < item.getInt("price")) return fail("光子不足，兑换失败")
        user.points -= item.getInt("price")
        user.endtime = maxOf(user.endtime, now()) + item.getInt("days") * 86400L
        return JSONObject().put("code", 0).put("msg", "兑换成功")
    }
}
