/*
 * Stand-in for libss-local.so, shadowsocks' ss-local as SurfboardVpnService starts it
 * (-V -u --reuse-port [--plugin p] --mtu n -b address -l port -t timeout, in the no-backup dir):
 * a SOCKS5 server on address:port that carries connections directly (no Shadowsocks server, no
 * plugin), handing each outgoing socket to the app's protect_path first when -V is given.
 */
#include "socks.h"

int main(int argc, char **argv) {
    const char *address = "127.0.0.1";
    int port = 1080;
    for (int i = 1; i < argc; i++) {
        if (!strcmp(argv[i], "-V")) protect_path = "protect_path";
        else if (!strcmp(argv[i], "-b") && i + 1 < argc) address = argv[++i];
        else if (!strcmp(argv[i], "-l") && i + 1 < argc) port = atoi(argv[++i]);
        else if ((!strcmp(argv[i], "--mtu") || !strcmp(argv[i], "-t") || !strcmp(argv[i], "--plugin")) && i + 1 < argc) i++;
    }
    int s = listen_on(address, port);
    run_socks(&s, 1);
    return 0;
}
