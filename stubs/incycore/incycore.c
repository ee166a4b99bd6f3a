/*
 * Stand-in for the native core library libincycore.so (test/dev use only).
 * Exports only IncycorePingConfig and IncycorePingProxy. Both measure a real TCP connect
 * (getaddrinfo, non-blocking connect, `timeout` ms, monotonic clock) to the server and
 * return NULL with the delay in ms (at least 1) in *delayOut, or a malloc'ed error string
 * (caller frees it with free) with *delayOut = -1. No HTTP: testURL and proxyAddr are
 * ignored. PingConfig scans the JSON text after "outbounds" for the first "address": "..."
 * and "port": N (or "N") keys, which fits settings.vnext[0] and settings.servers[0].
 * Build: gcc -shared -fPIC -O2 -o stubs/bin/libincycore.so stubs/incycore/incycore.c
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

static char *fail(long long *delayOut, const char *fmt, ...)
{
    char buf[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    if (delayOut) *delayOut = -1;
    return strdup(buf);
}

static long long now_ns(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long)ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

/* Connects to host:port; returns NULL and sets *delayOut on success. */
static char *tcp_ping(const char *host, const char *port, int timeout, long long *delayOut)
{
    struct addrinfo hints, *res, *ai;
    char err[256] = "no address";
    int rc;

    if (timeout <= 0) return fail(delayOut, "invalid timeout %d ms", timeout);
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    rc = getaddrinfo(host, port, &hints, &res);
    if (rc != 0) return fail(delayOut, "resolve %s: %s", host, gai_strerror(rc));

    long long deadline = now_ns() + (long long)timeout * 1000000LL;
    for (ai = res; ai; ai = ai->ai_next) {
        long long left_ms = (deadline - now_ns()) / 1000000LL;
        if (left_ms <= 0) { snprintf(err, sizeof err, "timeout after %d ms", timeout); break; }
        int fd = socket(ai->ai_family, ai->ai_socktype | SOCK_CLOEXEC, ai->ai_protocol);
        if (fd < 0) { snprintf(err, sizeof err, "socket: %s", strerror(errno)); continue; }
        fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
        long long start = now_ns();
        int soerr = 0;
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            if (errno != EINPROGRESS) {
                soerr = errno;
            } else {
                struct pollfd p = { .fd = fd, .events = POLLOUT };
                int n;
                do n = poll(&p, 1, (int)left_ms); while (n < 0 && errno == EINTR);
                socklen_t len = sizeof soerr;
                if (n == 0) soerr = ETIMEDOUT;
                else if (n < 0) soerr = errno;
                else getsockopt(fd, SOL_SOCKET, SO_ERROR, &soerr, &len);
            }
        }
        long long elapsed = now_ns() - start;
        close(fd);
        if (soerr == 0) {
            freeaddrinfo(res);
            long long ms = elapsed / 1000000LL;
            if (delayOut) *delayOut = ms < 1 ? 1 : ms;
            return NULL;
        }
        snprintf(err, sizeof err, "%s", strerror(soerr));
    }
    freeaddrinfo(res);
    return fail(delayOut, "connect %s:%s: %s", host, port, err);
}

/* Finds "key" followed by ':' in s; returns a pointer just past the ':' or NULL. */
static const char *find_key(const char *s, const char *key)
{
    size_t n = strlen(key);
    for (const char *p = strstr(s, key); p; p = strstr(p + 1, key)) {
        const char *q = p + n;
        while (isspace((unsigned char)*q)) q++;
        if (*q == ':') {
            q++;
            while (isspace((unsigned char)*q)) q++;
            return q;
        }
    }
    return NULL;
}

char *IncycorePingConfig(const char *configJSON, int timeout, const char *testURL,
                         const char *proxyAddr, long long *delayOut)
{
    (void)testURL; (void)proxyAddr;
    if (!configJSON) return fail(delayOut, "config is null");
    const char *s = strstr(configJSON, "\"outbounds\"");
    if (!s) s = configJSON;

    const char *a = find_key(s, "\"address\"");
    if (!a || *a != '"') return fail(delayOut, "no outbound \"address\" in config");
    a++;
    const char *end = strchr(a, '"');
    if (!end || end == a || end - a > 255) return fail(delayOut, "bad outbound \"address\" in config");
    char host[256];
    memcpy(host, a, end - a);
    host[end - a] = 0;
    if (host[0] == '[' && host[strlen(host) - 1] == ']') {   /* "[::1]" -> "::1" */
        memmove(host, host + 1, strlen(host));
        host[strlen(host) - 1] = 0;
    }

    const char *p = find_key(s, "\"port\"");
    if (p && *p == '"') p++;
    char *pend;
    long port = p ? strtol(p, &pend, 10) : 0;
    if (!p || pend == p || port < 1 || port > 65535)
        return fail(delayOut, "no valid outbound \"port\" in config");
    char portstr[8];
    snprintf(portstr, sizeof portstr, "%ld", port);
    return tcp_ping(host, portstr, timeout, delayOut);
}

char *IncycorePingProxy(int timeout, const char *testURL, const char *proxy, long long *delayOut)
{
    (void)testURL;
    if (!proxy) return fail(delayOut, "proxy is null");
    const char *scheme = strstr(proxy, "://");
    if (scheme) proxy = scheme + 3;                            /* socks5://h:p -> h:p */
    char buf[300], *host, *port;
    if (strlen(proxy) >= sizeof buf) return fail(delayOut, "proxy address too long");
    strcpy(buf, proxy);
    if (buf[0] == '[') {                                       /* [v6]:port */
        char *rb = strchr(buf, ']');
        if (!rb || rb[1] != ':') return fail(delayOut, "bad proxy address '%s'", proxy);
        *rb = 0;
        host = buf + 1;
        port = rb + 2;
    } else {
        char *colon = strrchr(buf, ':');
        if (!colon) return fail(delayOut, "bad proxy address '%s', want host:port", proxy);
        *colon = 0;
        host = buf;
        port = colon + 1;
    }
    size_t plen = strcspn(port, "/");
    port[plen] = 0;
    char *pend;
    long pn = strtol(port, &pend, 10);
    if (!*host || pend == port || *pend || pn < 1 || pn > 65535)
        return fail(delayOut, "bad proxy address '%s'", proxy);
    return tcp_ping(host, port, timeout, delayOut);
}
