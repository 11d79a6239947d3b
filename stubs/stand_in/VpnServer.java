// Stand-in for the VPN servers, which can't be had here: it listens on the VPN port of the given
// loopback addresses and sends back every byte it receives, as there is no internet to forward to.
package stand_in;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class VpnServer implements AutoCloseable {
    private final List<ServerSocket> listeners = new ArrayList<>();

    public VpnServer(int port, String... addresses) throws IOException {
        for (String address : addresses) {
            ServerSocket listener = new ServerSocket();
            listener.bind(new InetSocketAddress(address, port));
            listeners.add(listener);
            start(() -> {
                while (true) {
                    Socket client = listener.accept();
                    start(() -> {
                        try (client) {
                            client.getInputStream().transferTo(client.getOutputStream());
                        }
                    });
                }
            });
        }
    }

    private interface Task {
        void run() throws IOException;
    }

    private static void start(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (IOException e) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        for (ServerSocket listener : listeners) {
            listener.close();
        }
    }
}
