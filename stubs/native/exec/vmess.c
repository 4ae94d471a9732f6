/*
 * Stand-in for libvmess.so, the v2ray core that SurfboardVpnService starts with --config
 * config.json: serves a SOCKS5 server on the "port" of each entry of the config's "inbounds" (on
 * 127.0.0.1) and carries connections directly (no VMess server is reached).
 */
#include "socks.h"

int main(int argc, char **argv) {
    const char *path = argc > 2 && !strcmp(argv[1], "--config") ? argv[2] : "config.json";
    FILE *f = fopen(path, "r");
    if (f == NULL) { perror(path); return 1; }
    static char text[1 << 20];
    text[fread(text, 1, sizeof text - 1, f)] = 0;
    fclose(f);
    char *in = strstr(text, "\"inbounds\"");
    char *end = in ? strchr(in, ']') : NULL;
    int listening[16], count = 0;
    for (char *p = in; p && p < end && count < 16 && (p = strstr(p, "\"port\":")) && p < end; p += 7) {
        listening[count++] = listen_on("127.0.0.1", atoi(p + 7));
    }
    if (count == 0) { fprintf(stderr, "no inbounds in %s\n", path); return 1; }
    run_socks(listening, count);
    return 0;
}
