/*
 * Part of the back-end STAND-IN (see BackendServer): one area of the back end, which registers
 * its JSON-RPC methods (and any HTTP paths) with the server.
 */
package backend;

public interface Area {

    void register(BackendServer server);
}
