/*
 * Stand-in for the payment server, for the tests only: the real one can't be had here. It serves
 * "processTransaction" and "transactionStatus" on a free loopback port. It records each order,
 * answers a UPI intent order with a deep link built from it, answers every payment as pending, and
 * refuses a request without a transaction token.
 */
package payments

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class PaymentServerStub : AutoCloseable {
    private val orders = ConcurrentHashMap<String, JSONObject>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val request = JSONObject(exchange.requestBody.bufferedReader().readText())
            val key = request.optString("mid") + "/" + request.optString("orderId")
            val (code, answer) = when {
                !request.has("txnToken") -> 401 to failure("Transaction token missing")
                exchange.requestURI.path == "/processTransaction" -> {
                    val order = JSONObject().put("MID", request.optString("mid"))
                        .put("ORDERID", request.optString("orderId"))
                        .put("TXNAMOUNT", request.optString("amount"))
                        .put("PAYMENTMODE", request.optString("paymentMode"))
                    orders[key] = order
                    val answer = JSONObject(order.toString()).put("STATUS", "PENDING")
                    if (request.optString("paymentMode") == "UPI_INTENT") answer.put(
                        "deepLink", "upi://pay?pa=${order["MID"]}@bank&tr=${order["ORDERID"]}" +
                                "&am=${order["TXNAMOUNT"]}&cu=INR"
                    )
                    200 to answer
                }
                exchange.requestURI.path == "/transactionStatus" ->
                    orders[key]?.let { 200 to JSONObject(it.toString()).put("STATUS", "PENDING") }
                        ?: (404 to failure("Unknown order"))
                else -> 404 to failure("Unknown call")
            }
            val bytes = answer.toString().toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun failure(message: String) = JSONObject().put("STATUS", "TXN_FAILURE").put("RESPMSG", message)

    override fun close() = server.stop(0)
}
