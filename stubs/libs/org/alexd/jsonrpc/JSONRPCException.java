// Stand-in for the JSON-RPC client library the app was built with (no registry serves it): only what WebService calls.
package org.alexd.jsonrpc;

public class JSONRPCException extends Exception {

    public JSONRPCException(String mensaje) {
        super(mensaje);
    }

    public JSONRPCException(String mensaje, Throwable causa) {
        super(mensaje, causa);
    }
}
