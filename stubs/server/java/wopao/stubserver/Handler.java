// Backend stand-in: one endpoint's handler; it computes its reply from the request and the state.
package wopao.stubserver;

interface Handler {
    Reply handle(Request req) throws Exception;
}
