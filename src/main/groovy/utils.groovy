/*
 * Helper functions for workflow scripts: they read the IDM service, keep per-process values in
 * execution variables, look up users, links and system accounts, generate passwords and answer and
 * close Zammad tickets. init seeds the execution variables that later steps read. The lookup
 * helpers are thin wrappers over openidm.read and openidm.query that return the result list or a
 * single entry.
 */
import fr.in2p3.commons.usersupport.ZammadArticle
import fr.in2p3.commons.usersupport.ZammadConnection

import java.security.SecureRandom

def init() {
    // Records who started the process, taken from the authorization id of the parent request
    // context.
    execution.setVariable("startUserId", openidmcontext.parent.authorization.id.getObject())
    
    execution.setVariable("ccservices", openidm.read("config/custom/ccservices"))

    execution.setVariable("hostname", InetAddress.getLocalHost().getHostName())

    execution.setVariable("fromIDNUM", "no-reply@idm.example")
}

@Deprecated
def idnum_buildUserName(String givenName, String sn) {
    def queryParams = [
      "firstName": givenName,
      "lastName": sn
    ]
    return openidm.read("endpoint/buildUserName", queryParams).result.userName
}

@Deprecated
def idnum_getHomonymes(String givenName, String sn) {
    def readHomoParams = [
      "_queryId": "homonyme",
      "givenName": givenName,
      "sn": sn
    ]
    return openidm.query("managed/user", readHomoParams).result
}

@Deprecated
def idnum_user_searchByEmail(String email) {
    def searchParams = [
      "_queryId": "get-by-field-value",
      "field": "mail",
      "value": email
    ]
    return openidm.query("managed/user", searchParams).result
}

@Deprecated
def getAccountOwner(String system, String login) {
    // The link type is built from the system name, so "freeipa" gives "openidm2freeipaaccount",
    // and the login is matched as the link qualifier.
    def users = openidm.query(
        "repo/link", [
            "_queryId" : "links-for-linkQualifier",
            "linkType" : "openidm2"+system+"account",
            "linkQualifier" : login
        ]
    )
    // Exactly one owning link is required; zero or several links throw instead of returning.
    if (users.result.size() == 0) {
      throw new Exception("No identity for login:" + login)
    }
    if (users.result.size() > 1) {
      throw new Exception("login " + login + " belongs to more than one identity:" + users.result)
    }
    return users.result[0]
}

@Deprecated
def getAccounts(String system, String identity) {
    return openidm.query(
        "repo/link", [
            "_queryId" : "links-for-firstId",
            "linkType" : "openidm2"+system+"account",
            "firstId" : identity
        ]
    ).result
}

@Deprecated
def system_readAccount(String system, String userName, def fields) {
    def readAccountParams = [
      "_queryFilter": "userName eq \"" + userName +"\""
    ]
    def accounts = openidm.query("system/" + system + "/account", readAccountParams, fields)
    // Several matches throw, one match is returned, and no match gives null.
    if (accounts.result.size() > 1) {
      throw new Exception("found more than 1 account with login " + userName)
    } else if (accounts.result.size() == 1){
      return accounts.result[0]
    } else {
      return null
    }
}

// Changes the given list in place and returns that same list: ["antares"] becomes ["antares",
// "km3net"], and other lists are unchanged.
def addKm3netToAntares(ArrayList groups) {
    if (groups.contains("antares") && ! groups.contains("km3net")) {
      groups.add("km3net")
    }
    return groups
}

@Deprecated
def computing_readAccount(String userName, def fields=[]) {
    return system_readAccount("freeipa", userName, fields)
}

def idm_generatePassword() {
    // picks n random characters from the alphabet
    def generator = { String alphabet, int n ->
      new SecureRandom().with {
        (1..n).collect { alphabet[ nextInt(alphabet.length()) ] }.join()
      }
    }
    // The alphabet has 74 characters (52 letters, 12 symbols, 10 digits); each of the 12
    // characters is drawn on its own, so repeats can occur.
    return generator( (('A'..'Z')+('a'..'z')+'-_{}[]&$!#?%0123456789').join(), 12)
}

@Deprecated
def database_createUserIfNotExist(String username, String group) {
    return new DatabaseUser(openidm, username).duplicateFromIdentity(group)
}

def zammad_closeTicket(Map zammadService, String ticket, String title, String content, String onBehalfOf) {
    def zConnection = new ZammadConnection(zammadService.url, zammadService.token)
    try {
        // The reply goes to the ticket's customer, so their address is fetched before the article is
        // built.
        def customerEmail = zConnection.getTicketCustomerEmail(ticket)

        def zArticle = new ZammadArticle(ticket)
                .setInternal(false)
                .setSubject(title)
                .setBody(content)
                .setTo(customerEmail)
                .setType("email")
        // The public email article is added before the ticket is closed.
        zConnection.addArticle(zArticle)
        zConnection.closeTicket(ticket)
    } finally {
        zConnection.close()
    }
}
