// A database account, copied from the managed/user identity when it is missing.
@groovy.transform.TupleConstructor
class DatabaseUser {
    def openidm
    String userName

    /**
     * Returns the existing database account with this userName if there is one; otherwise it
     * copies the first matching managed/user and creates the account, with a null id so the store
     * assigns one.
     */
    def duplicateFromIdentity(String group) {
        def filter = ["_queryFilter": "userName eq \"" + userName + "\""]
        def account = openidm.query("system/database/account", filter).result[0]
        if (account) return account
        def identity = openidm.query("managed/user", filter).result[0]
        if (!identity) throw new Exception("No identity for login:" + userName)
        // subMap keeps only those keys the identity actually has, and the right-hand map wins, so
        // userName and group always come from this object and the argument.
        def fields = identity.subMap(["givenName", "sn", "mail"]) + ["userName": userName, "group": group]
        return openidm.create("system/database/account", null, fields)
    }
}
