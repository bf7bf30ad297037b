// Stand-in for a Zammad server on 127.0.0.1 over the data of a JSON file. Args: port token file
import com.sun.net.httpserver.HttpServer
import groovy.json.*

static HttpServer start(int port, String token, Map data) {
    def server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/api/v1/") { x ->
        def (type, id) = x.requestURI.path.split("/").drop(3) + [null]
        def method = x.requestMethod
        def body = method == "GET" ? null : new JsonSlurper().parse(x.requestBody)
        println method + " " + x.requestURI + " " + (body ?: "")
        boolean allowed = x.requestHeaders.getFirst("Authorization") == "Token token=" + token
        def items = allowed ? data[type] : null
        if (method == "POST" && items != null) items[id = (items.size() + 1) as String] = [:]
        def item = items?.get(id)
        if (body && item != null) item.putAll(body)
        // A successful POST answers 200 here, unlike Zammad, which answers 201 Created for a new
        // item.
        int status = !allowed ? 401 : item ? 200 : 404
        def out = JsonOutput.toJson(item ?: [:]).bytes
        x.sendResponseHeaders(status, out.length)
        x.responseBody.withStream { it.write(out) }
    }
    server.start()
    return server
}

if (args) start(args[0] as int, args[1], new JsonSlurper().parse(new File(args[2])))
