package ftpserver;

import java.net.Socket;

/** Stand-in for the FTP server library's connection listener: told of each client's control connection. */
public interface FtpListener {
    void onConnected(Socket client);

    void onDisconnected(Socket client);
}
