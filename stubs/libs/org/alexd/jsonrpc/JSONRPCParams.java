// Stand-in for the JSON-RPC client library the app was built with (no registry serves it): only what WebService calls.
package org.alexd.jsonrpc;

public class JSONRPCParams {

    public enum Versions { VERSION_1 }
}
