package com.ixtetro.core;

import android.net.LocalSocket;

import com.ixtetro.SurfboardVpnService;
import com.ixtetro.log.AppHolder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * The UDP relay of the flows that getUdpProxyInfo sends through a local proxy process (type "ss",
 * ss-local's UDP port; v2ray's socks inbound): a unix socket, "udp_relay_path", on which the engine
 * writes a flow's datagrams framed as [proxy port u16][destination IPv4 u32][destination port u16]
 * [length u16][payload]; each goes to the proxy's SOCKS5 UDP port with the SOCKS5 UDP header, and
 * each answer comes back framed as [source IPv4 u32][source port u16][length u16][payload].
 */
public class UdpRelay extends LocalServer {
    private static final int IDLE_TIMEOUT_MS = 60000;

    public UdpRelay(SurfboardVpnService service) {
        super(service, "udp_relay_path");
    }

    @Override
    protected void serve(LocalSocket client) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        DataOutputStream out = new DataOutputStream(client.getOutputStream());
        try (DatagramSocket socket = new DatagramSocket()) {
            service.protect(socket);
            socket.setSoTimeout(IDLE_TIMEOUT_MS);
            Thread answers = new Thread(() -> relayAnswers(socket, out), getName() + ":answers");
            answers.setDaemon(true);
            answers.start();
            byte[] payload = new byte[65535];
            while (running) {
                int proxyPort;
                try {
                    proxyPort = in.readUnsignedShort();
                } catch (IOException e) {
                    break;
                }
                int destIp = in.readInt();
                int destPort = in.readUnsignedShort();
                int length = in.readUnsignedShort();
                in.readFully(payload, 0, length);
                byte[] datagram = new byte[10 + length];
                datagram[3] = 1;
                datagram[4] = (byte) (destIp >>> 24);
                datagram[5] = (byte) (destIp >>> 16);
                datagram[6] = (byte) (destIp >>> 8);
                datagram[7] = (byte) destIp;
                datagram[8] = (byte) (destPort >>> 8);
                datagram[9] = (byte) destPort;
                System.arraycopy(payload, 0, datagram, 10, length);
                socket.send(new DatagramPacket(datagram, datagram.length, InetAddress.getByName("127.0.0.1"), proxyPort));
            }
        }
    }

    private void relayAnswers(DatagramSocket socket, DataOutputStream out) {
        byte[] buffer = new byte[65535];
        while (running && !socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                return;
            }
            // SOCKS5 UDP header: RSV(2) FRAG(1) ATYP(1) IPv4(4) PORT(2)
            if (packet.getLength() < 10 || buffer[3] != 1) {
                AppHolder.error(getName(), "dropped an answer that is not IPv4 SOCKS5 UDP");
                continue;
            }
            try {
                synchronized (out) {
                    out.write(buffer, 4, 6);
                    out.writeShort(packet.getLength() - 10);
                    out.write(buffer, 10, packet.getLength() - 10);
                    out.flush();
                }
            } catch (IOException e) {
                return;
            }
        }
    }
}
