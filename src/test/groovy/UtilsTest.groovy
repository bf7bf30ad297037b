// Each job of utils, bound as Workflow binds it, on fresh sample data.
import groovy.json.JsonSlurper
import org.junit.Test

import static org.junit.Assert.assertThrows

class UtilsTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own binding over a
     * freshly parsed stubs/idm.json, and accounts created in one test never reach another.
     */
    def host = Workflow.bind("stubs/idm.json")
    def u = new utils(host)

    @Test void initSetsVariables() {
        u.init()
        // The only way into host.vars is the execution.setVariable closure in the binding, so init
        // must set exactly these four names, and each value must be Groovy-true (not null, empty
        // or zero).
        assert host.vars.keySet() == ["startUserId", "ccservices", "hostname", "fromIDNUM"] as Set
        assert host.vars.every { it.value }
    }

    @Test void looksUpUsersLinksAndAccounts() {
        assert u.idnum_buildUserName("Ada", "Lovelace") == "alovelace3"
        assert u.idnum_getHomonymes("Ada", "Lovelace")*._id == ["1", "2"]
        assert u.idnum_user_searchByEmail("cb@example.org")*._id == ["3"]
        assert u.getAccountOwner("freeipa", "alovelace").firstId == "1"
        assert u.getAccounts("freeipa", "2")*.linkQualifier == ["shared"]
        assertThrows(Exception) { u.getAccountOwner("freeipa", "x") }
        // An unknown userName only has to throw, but one linked to several owners must throw with
        // a message mentioning more than one.
        assert assertThrows(Exception) { u.getAccountOwner("freeipa", "shared") }.message =~ "more than one"
        assert u.system_readAccount("freeipa", "alovelace", ["uid"]) == [uid: 1001]
        assert u.computing_readAccount("x") == null
    }

    @Test void addsKm3netToAntares() {
        assert u.addKm3netToAntares(["antares"]) == ["antares", "km3net"]
        assert u.addKm3netToAntares(["km3net", "antares"]) == ["km3net", "antares"]
    }

    @Test void generatesPasswords() {
        assert u.idm_generatePassword() ==~ /[\w{}\[\]&$!#?%-]{12}/
    }

    @Test void createsDatabaseUserOnce() {
        def account = u.database_createUserIfNotExist("alovelace", "km3net")
        // The second call uses another group yet must return the very same map (is, not ==), so
        // the first account is reused rather than a second one being created.
        assert account.mail == "ada@example.org" && u.database_createUserIfNotExist("alovelace", "x").is(account)
        assertThrows(Exception) { u.database_createUserIfNotExist("x", "km3net") }
    }

    @Test void closesTicketWithEmailToCustomer() {
        def data = new JsonSlurper().parse(new File("stubs/zammad.json"))
        def server = ZammadServer.start(0, "secret", data)
        // Port 0 lets the system pick a free port, and the actual port is read back from the
        // server address.
        u.zammad_closeTicket([url: "http://127.0.0.1:" + server.address.port, token: "secret"], "7", "Done", "Hi", "me")
        server.stop(0)
        assert data.tickets["7"].state == "closed" && data.ticket_articles["1"].subMap("to", "type") == [to: "ada@example.org", type: "email"]
    }
}
