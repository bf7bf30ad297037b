// Stand-in for the IDM service: binds openidm (over a JSON file), execution and openidmcontext,
// runs the helper named by args[1] and prints its result and variables.
import groovy.json.*

class OpenIDM {
    Map data

    def read(String id, Map params = null) {
        params ? query(id, params).result[0] : data[id]
    }

    // Only one eq term of _queryFilter is matched here, unlike IDM, which parses full filter
    // expressions with and, or and other operators.
    Map query(String resource, Map params, def fields = []) {
        def match = params.findAll { it.key != "_queryId" }
        if (params._queryId == "get-by-field-value") match = [(params.field): params.value]
        def filter = (params._queryFilter ?: "") =~ /(\w+) eq "(.*)"/
        if (filter) match = [(filter[0][1]): filter[0][2]]
        def result = data[resource].findAll { e -> match.every { k, v -> e[k] == v } }
        [result: fields ? result*.subMap(fields) : result]
    }

    def create(String resource, String id, Map content) {
        data[resource] << content + [_id: id ?: UUID.randomUUID().toString()]
        data[resource][-1]
    }
}

static Binding bind(String dataFile) {
    def vars = [:]
    new Binding(openidm: new OpenIDM(data: new JsonSlurper().parse(new File(dataFile))), vars: vars,
        execution: [setVariable: { name, value -> vars[name] = value }],
        openidmcontext: [parent: [authorization: [id: [getObject: { System.getProperty("user.name") }]]]])
}

def host = bind(args[0])
def params = args.drop(2).collect { it =~ /^[\[{]/ ? new JsonSlurper().parseText(it) : it }
def result = new utils(host).invokeMethod(args[1], params as Object[])
println JsonOutput.prettyPrint(JsonOutput.toJson([result: result, variables: host.vars]))
