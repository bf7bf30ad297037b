// Stand-in for the user-support library: a Zammad REST API client.
package fr.in2p3.commons.usersupport

import groovy.json.*

@groovy.transform.TupleConstructor
class ZammadConnection {
    String url, token

    def call(String method, String path, Map body = null) {
        def c = new URL(url + "/api/v1/" + path).openConnection()
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Token token=" + token)
        if (body) c.with { doOutput = true; outputStream << JsonOutput.toJson(body) }
        if (c.responseCode != 200) throw new IOException(path + ": " + c.responseCode)
        new JsonSlurper().parse(c.inputStream)
    }

    String getTicketCustomerEmail(String ticket) {
        call("GET", "users/" + call("GET", "tickets/" + ticket).customer_id).email
    }

    def addArticle(ZammadArticle article) { call("POST", "ticket_articles", article.fields) }

    def closeTicket(String ticket) { call("PUT", "tickets/" + ticket, [state: "closed"]) }

    void close() {}
}

class ZammadArticle {
    Map fields

    ZammadArticle(String ticket) { fields = [ticket_id: ticket] }

    // the fluent setters: setSubject(v) sets subject
    def methodMissing(String name, def args) { fields[name.substring(3).uncapitalize()] = args[0]; this }
}
