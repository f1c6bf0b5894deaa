/*
 * Part of the back-end STAND-IN (see BackendServer): GlobalAddressingService, which names the
 * region that serves an application.
 */
package backend;

public class GlobalAddressingArea implements Area {

    @Override
    public void register(BackendServer server) {
        Members members = server.members();
        server.dispatcher().onPublic("GlobalAddressingService.GetLeapCentralRegion", call ->
                members.application(call.string("applicationCode")).region);
    }
}
