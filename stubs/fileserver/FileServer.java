// Stand-in for the game's download server (any HTTP file server or CDN): Jetty's ResourceHandler
// serves one folder on 127.0.0.1, with HEAD, Range (206) and 404 done by Jetty itself.
package fileserver;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.resource.ResourceFactory;

public class FileServer {
    private final Server _server = new Server();

    /** GET requests received, so that tests can tell how often a file was asked for. */
    public final AtomicInteger gets = new AtomicInteger(0);

    /**
     * Starts serving the folder and returns its base URL, such as http://127.0.0.1:41234/.
     */
    public String start(Path folder) throws Exception {
        ServerConnector connector = new ServerConnector(_server);
        // Listens on loopback only, on a free port picked at start, so the URL works only from
        // this machine.
        connector.setHost("127.0.0.1");
        _server.addConnector(connector);
        ResourceHandler handler = new ResourceHandler();
        handler.setBaseResource(ResourceFactory.of(handler).newResource(folder));
        _server.setHandler(new Handler.Wrapper(handler) {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                if ("GET".equals(request.getMethod()))
                    gets.incrementAndGet();
                return super.handle(request, response, callback);
            }
        });
        _server.start();
        return "http://127.0.0.1:" + connector.getLocalPort() + "/";
    }

    public void stop() throws Exception {
        _server.stop();
    }
}
