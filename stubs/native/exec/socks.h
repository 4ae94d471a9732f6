/*
 * The SOCKS5 server shared by the ss-local and vmess (v2ray) stand-ins: CONNECT only (any
 * username/password is taken), carried directly to the destination. With a protect path (ss-local
 * -V), each outgoing socket is first handed to the app's protect server (SCM_RIGHTS, one byte back).
 */
#include <arpa/inet.h>
#include <netdb.h>
#include <poll.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <sys/wait.h>
#include <unistd.h>

static const char *protect_path;

static int read_n(int fd, unsigned char *b, int n) {
    for (int got = 0, r; got < n; got += r) {
        if ((r = read(fd, b + got, n - got)) <= 0) return -1;
    }
    return 0;
}

static int protect(int sock) {
    if (protect_path == NULL) return 0;
    int un = socket(AF_UNIX, SOCK_STREAM, 0);
    struct sockaddr_un a = {.sun_family = AF_UNIX};
    strncpy(a.sun_path, protect_path, sizeof a.sun_path - 1);
    char c = 0, cbuf[CMSG_SPACE(sizeof(int))];
    struct iovec iov = {&c, 1};
    struct msghdr m = {.msg_iov = &iov, .msg_iovlen = 1, .msg_control = cbuf, .msg_controllen = sizeof cbuf};
    struct cmsghdr *cm = CMSG_FIRSTHDR(&m);
    cm->cmsg_level = SOL_SOCKET;
    cm->cmsg_type = SCM_RIGHTS;
    cm->cmsg_len = CMSG_LEN(sizeof(int));
    memcpy(CMSG_DATA(cm), &sock, sizeof(int));
    int ok = connect(un, (struct sockaddr *) &a, sizeof a) == 0 && sendmsg(un, &m, 0) == 1
             && read(un, &c, 1) == 1 && c == 0;
    close(un);
    return ok ? 0 : -1;
}

static void serve(int client) {
    unsigned char b[262], reply[10] = {5, 0, 0, 1};
    if (read_n(client, b, 2) || read_n(client, b + 2, b[1])) return;
    int auth = memchr(b + 2, 2, b[1]) != NULL;
    unsigned char method[2] = {5, auth ? 2 : 0};
    write(client, method, 2);
    if (auth) { /* RFC 1929: any login is taken */
        if (read_n(client, b, 2) || read_n(client, b, b[1]) || read_n(client, b, 1) || read_n(client, b, b[0])) return;
        write(client, "\1\0", 2);
    }
    if (read_n(client, b, 4)) return;
    char host[256];
    int cmd = b[1], atyp = b[3];
    if (atyp == 1) {
        if (read_n(client, b, 4)) return;
        inet_ntop(AF_INET, b, host, sizeof host);
    } else if (atyp == 3) {
        if (read_n(client, b, 1)) return;
        int n = b[0];
        if (read_n(client, (unsigned char *) host, n)) return;
        host[n] = 0;
    } else if (atyp == 4) {
        if (read_n(client, b, 16)) return;
        inet_ntop(AF_INET6, b, host, sizeof host);
    } else return;
    if (read_n(client, b, 2)) return;
    char port[8];
    snprintf(port, sizeof port, "%d", b[0] << 8 | b[1]);
    struct addrinfo hints = {.ai_socktype = SOCK_STREAM}, *res;
    int up = -1;
    if (cmd == 1 && getaddrinfo(host, port, &hints, &res) == 0) {
        up = socket(res->ai_family, SOCK_STREAM, 0);
        if (protect(up) || connect(up, res->ai_addr, res->ai_addrlen)) { close(up); up = -1; }
        freeaddrinfo(res);
    }
    reply[1] = cmd != 1 ? 7 : up < 0 ? 5 : 0;
    write(client, reply, sizeof reply);
    struct pollfd p[2] = {{client, POLLIN}, {up, POLLIN}};
    char buf[16384];
    while (up >= 0 && poll(p, 2, -1) > 0) {
        int from = p[0].revents ? 0 : 1, n = read(p[from].fd, buf, sizeof buf);
        if (n <= 0 || write(p[1 - from].fd, buf, n) != n) break;
    }
    if (up >= 0) close(up);
}

/* Accepts on every listening socket, one child process per connection; never returns. */
static void run_socks(int *listening, int count) {
    signal(SIGCHLD, SIG_IGN);
    struct pollfd p[16];
    for (int i = 0; i < count; i++) p[i] = (struct pollfd) {listening[i], POLLIN};
    while (poll(p, count, -1) > 0) {
        for (int i = 0; i < count; i++) {
            if (!p[i].revents) continue;
            int client = accept(listening[i], NULL, NULL);
            if (client >= 0 && fork() == 0) { serve(client); _exit(0); }
            close(client);
        }
    }
}

static int listen_on(const char *address, int port) {
    int s = socket(AF_INET, SOCK_STREAM, 0), one = 1;
    setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    struct sockaddr_in a = {.sin_family = AF_INET, .sin_port = htons(port)};
    inet_pton(AF_INET, address, &a.sin_addr);
    if (bind(s, (struct sockaddr *) &a, sizeof a) || listen(s, 64)) { perror("listen"); exit(1); }
    return s;
}
