/*
 * Part of the stand-in server (see StubServer): a class of this package named *Endpoints
 * registers the paths it answers with StubServer.on(...).
 */
package stubserver;

public interface Endpoints {
    void register(StubServer server);
}
