/*
 * Stand-in for the Zixi SDK native library "jwrapper" (libjwrapper.so) behind ZixiSdk and
 * ZixiSdkUtils. Connections are plain TCP to the host:port given; every frame goes out as
 * 1 byte type, 4 byte length, 4 byte pts (big endian), then the payload. The first frame is
 * 'H' carrying the stream name (or stream id); then 'M' muxer start, 'P' SPS/PPS, 'V' video,
 * 'A' audio. Statistics are computed from what was sent. The 90 kHz clocks are here too.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define FN(name) Java_com_quasavo_zixi_zixisdkcore_ZixiSdk_##name
#define CLOCK_FN(name) Java_com_quasavo_zixi_zixisdkcore_ZixiSdkUtils_##name
#define MAX_CONNS 32
#define MAX_CLOCKS 64
#define DEFAULT_TIMEOUT_MS 30000
#define SEND_TIMEOUT_S 5

/* ZixiErrors codes */
#define ERR_FAILED -1
#define ERR_TIMEOUT -2
#define ERR_NOT_CONNECTED -4
#define ERR_NETWORK_ERRORS -9
#define ERR_RESOLVING_FAILED -15
#define ERR_BAD_URL -19

typedef struct {
    jlong id;                   /* handle; 0 = free slot */
    int fd;                     /* -1 once the connection is gone */
    long long bytes, frames, drops;
    long long rate_t0, rate_b0; /* start of the current bitrate window */
    int bps, have_bps;
} conn_t;

typedef struct {
    jlong id;
    int set;
    int pts;
    long long at_ms;
} clk_t;

static conn_t g_conns[MAX_CONNS];
static clk_t g_clocks[MAX_CLOCKS];
static jlong g_next_id = 1;
static pthread_mutex_t g_conn_mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t g_clock_mu = PTHREAD_MUTEX_INITIALIZER;

static long long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

/* ---- clock ---- */

static clk_t *find_clock(jlong h)
{
    for (int i = 0; h != 0 && i < MAX_CLOCKS; i++)
        if (g_clocks[i].id == h)
            return &g_clocks[i];
    return NULL;
}

JNIEXPORT jlong JNICALL CLOCK_FN(clockCreate)(JNIEnv *env, jclass cls)
{
    jlong h = 0;
    pthread_mutex_lock(&g_clock_mu);
    clk_t *c = NULL;
    for (int i = 0; i < MAX_CLOCKS && !c; i++)
        if (g_clocks[i].id == 0)
            c = &g_clocks[i];
    if (c) {
        memset(c, 0, sizeof(*c));
        c->id = h = g_next_id++;
    }
    pthread_mutex_unlock(&g_clock_mu);
    return h;
}

/* last put plus the time since, 90 ticks per ms; -1 until put */
JNIEXPORT jint JNICALL CLOCK_FN(clockGet)(JNIEnv *env, jclass cls, jlong h)
{
    jint r = -1;
    pthread_mutex_lock(&g_clock_mu);
    clk_t *c = find_clock(h);
    if (c && c->set)
        r = (jint)(unsigned int)(c->pts + (now_ms() - c->at_ms) * 90);
    pthread_mutex_unlock(&g_clock_mu);
    return r;
}

JNIEXPORT void JNICALL CLOCK_FN(clockPut)(JNIEnv *env, jclass cls, jlong h, jint pts)
{
    pthread_mutex_lock(&g_clock_mu);
    clk_t *c = find_clock(h);
    if (c) {
        c->set = 1;
        c->pts = pts;
        c->at_ms = now_ms();
    }
    pthread_mutex_unlock(&g_clock_mu);
}

JNIEXPORT void JNICALL CLOCK_FN(clockReset)(JNIEnv *env, jclass cls, jlong h)
{
    pthread_mutex_lock(&g_clock_mu);
    clk_t *c = find_clock(h);
    if (c)
        c->set = 0;
    pthread_mutex_unlock(&g_clock_mu);
}

JNIEXPORT void JNICALL CLOCK_FN(clockDestroy)(JNIEnv *env, jclass cls, jlong h)
{
    pthread_mutex_lock(&g_clock_mu);
    clk_t *c = find_clock(h);
    if (c)
        c->id = 0;
    pthread_mutex_unlock(&g_clock_mu);
}

/* ---- version ---- */

JNIEXPORT void JNICALL FN(zixiVersion)(JNIEnv *env, jclass cls, jintArray data)
{
    jint v[4] = {1, 0, 0, 1};
    (*env)->SetIntArrayRegion(env, data, 0, 4, v);
}

JNIEXPORT jboolean JNICALL FN(zixiIsMegaLogged)(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

/* ---- connections ---- */

/* caller holds g_conn_mu */
static conn_t *find_conn(jlong h)
{
    for (int i = 0; h != 0 && i < MAX_CONNS; i++)
        if (g_conns[i].id == h)
            return &g_conns[i];
    return NULL;
}

static int send_all(int fd, const void *buf, size_t len)
{
    const char *p = buf;
    while (len > 0) {
        ssize_t n = send(fd, p, len, MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            return -1;
        p += n;
        len -= (size_t)n;
    }
    return 0;
}

static int send_frame(int fd, char type, int pts, const void *a, size_t alen, const void *b, size_t blen)
{
    unsigned char hdr[9];
    uint32_t len = htonl((uint32_t)(alen + blen)), p = htonl((uint32_t)pts);
    hdr[0] = (unsigned char)type;
    memcpy(hdr + 1, &len, 4);
    memcpy(hdr + 5, &p, 4);
    if (send_all(fd, hdr, 9) || send_all(fd, a, alen) || send_all(fd, b, blen))
        return -1;
    return 0;
}

/* The peer is gone when the socket reads EOF or an error. */
static int peer_gone(int fd)
{
    struct pollfd pfd = {fd, POLLIN, 0};
    char c;
    if (poll(&pfd, 1, 0) <= 0)
        return 0;
    return (pfd.revents & (POLLERR | POLLHUP)) || recv(fd, &c, 1, MSG_PEEK | MSG_DONTWAIT) <= 0;
}

/* Sends one frame on handle h: 0, -1 when the connection is gone, ERR_NOT_CONNECTED for an unknown handle. */
static int conn_send(jlong h, char type, int pts, const void *a, size_t alen, const void *b, size_t blen)
{
    int r = ERR_NOT_CONNECTED;
    pthread_mutex_lock(&g_conn_mu);
    conn_t *c = find_conn(h);
    if (c) {
        if (c->fd >= 0 && (peer_gone(c->fd) || send_frame(c->fd, type, pts, a, alen, b, blen))) {
            close(c->fd);
            c->fd = -1;
        }
        if (c->fd < 0) {
            c->drops++;
            r = -1;
        } else {
            c->bytes += 9 + (long long)(alen + blen);
            c->frames++;
            r = 0;
        }
    }
    pthread_mutex_unlock(&g_conn_mu);
    return r;
}

/* Bits per second over the last window of at least a second (the first window: since connect). */
static int conn_rate(conn_t *c)
{
    long long now = now_ms(), el = now - c->rate_t0;
    if (el >= 1000 || !c->have_bps) {
        c->bps = (int)((c->bytes - c->rate_b0) * 8000 / (el > 0 ? el : 1));
        if (el >= 1000) {
            c->rate_t0 = now;
            c->rate_b0 = c->bytes;
            c->have_bps = 1;
        }
    }
    return c->bps;
}

/* Opens a TCP connection, sends the hello frame and stores a new handle in ret[0]. */
static int open_conn(JNIEnv *env, jlongArray ret, const char *host, int port, int timeout_ms, const char *stream)
{
    jlong h = 0;
    int r = 0, fd = -1;
    char ports[8];
    struct addrinfo hints, *ai = NULL;

    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(ports, sizeof(ports), "%d", port);
    if (!host || !*host || getaddrinfo(host, ports, &hints, &ai) != 0) {
        r = ERR_RESOLVING_FAILED;
    } else if ((fd = socket(AF_INET, SOCK_STREAM, 0)) < 0) {
        r = ERR_FAILED;
    } else {
        fcntl(fd, F_SETFL, O_NONBLOCK);
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) < 0) {
            struct pollfd pfd = {fd, POLLOUT, 0};
            int err = errno;
            socklen_t len = sizeof(err);
            if (err != EINPROGRESS)
                r = ERR_NETWORK_ERRORS;
            else if (poll(&pfd, 1, timeout_ms > 0 ? timeout_ms : DEFAULT_TIMEOUT_MS) <= 0)
                r = ERR_TIMEOUT;
            else if (getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) < 0 || err != 0)
                r = ERR_NETWORK_ERRORS;
        }
    }
    if (ai)
        freeaddrinfo(ai);
    if (r == 0) {
        struct timeval tv = {SEND_TIMEOUT_S, 0};
        fcntl(fd, F_SETFL, 0);
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
        if (send_frame(fd, 'H', 0, stream ? stream : "", stream ? strlen(stream) : 0, NULL, 0))
            r = ERR_NETWORK_ERRORS;
    }
    if (r == 0) {
        pthread_mutex_lock(&g_conn_mu);
        conn_t *c = NULL;
        for (int i = 0; i < MAX_CONNS && !c; i++)
            if (g_conns[i].id == 0)
                c = &g_conns[i];
        if (c) {
            memset(c, 0, sizeof(*c));
            c->id = h = g_next_id++;
            c->fd = fd;
            c->bytes = 9 + (stream ? strlen(stream) : 0);
            c->rate_t0 = now_ms();
        } else {
            r = ERR_FAILED;
        }
        pthread_mutex_unlock(&g_conn_mu);
    }
    if (r != 0 && fd >= 0)
        close(fd);
    (*env)->SetLongArrayRegion(env, ret, 0, 1, &h);
    return r;
}

static const char *str(JNIEnv *env, jstring s)
{
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void unstr(JNIEnv *env, jstring s, const char *c)
{
    if (s)
        (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jint JNICALL FN(zixiConnect)(JNIEnv *env, jclass cls, jlongArray ret, jstring userName,
        jstring password, jint encodingType, jint fastConnect, jint maxBitrate, jint maxLatencyMs,
        jshort port, jstring streamId, jstring hostIp, jint reconnect, jint useCompression,
        jint fecOverhead, jint contentAwareFec, jint blockMs, jint limitBandwidthGuard,
        jint latencyMode, jint smoothingLatency, jint timeout, jobjectArray localNics,
        jint bondingType, jstring streamName, jstring rtmpUrl, jstring backupUrl, jint videoBitrate,
        jint videoWidth, jint videoHeight, jint frameRate, jint audioFrequency,
        jboolean enableEncoderFeedback, jobject eventHandler)
{
    /* the stream is named by the RTMP stream name when one is given, else by the stream id */
    jstring name = streamName ? streamName : streamId;
    const char *host = str(env, hostIp), *stream = str(env, name);
    int r = open_conn(env, ret, host, (unsigned short)port, timeout, stream);
    unstr(env, hostIp, host);
    unstr(env, name, stream);
    return r;
}

JNIEXPORT jint JNICALL FN(zixiConnectRtmp)(JNIEnv *env, jclass cls, jlongArray ret, jstring streamName,
        jstring rtmpUrl, jstring userName, jstring password, jstring backupUrl, jint maxBitrate,
        jint videoBitrate, jint videoWidth, jint videoHeight, jint frameRate, jint audioSampleRate,
        jobject eventsHandler)
{
    const char *url = str(env, rtmpUrl), *stream = str(env, streamName);
    char host[256];
    int port = 1935, r;
    size_t n;

    /* rtmp://host[:port][/app...] */
    if (!url || strncmp(url, "rtmp://", 7) != 0 || (n = strcspn(url + 7, ":/")) == 0 || n >= sizeof(host)) {
        jlong zero = 0;
        (*env)->SetLongArrayRegion(env, ret, 0, 1, &zero);
        r = ERR_BAD_URL;
    } else {
        memcpy(host, url + 7, n);
        host[n] = 0;
        if (url[7 + n] == ':')
            port = atoi(url + 8 + n);
        r = open_conn(env, ret, host, port, DEFAULT_TIMEOUT_MS, stream);
    }
    unstr(env, rtmpUrl, url);
    unstr(env, streamName, stream);
    return r;
}

static int close_conn(jlong h)
{
    int r = ERR_NOT_CONNECTED;
    pthread_mutex_lock(&g_conn_mu);
    conn_t *c = find_conn(h);
    if (c) {
        if (c->fd >= 0)
            close(c->fd);
        c->id = 0;
        r = 0;
    }
    pthread_mutex_unlock(&g_conn_mu);
    return r;
}

JNIEXPORT void JNICALL FN(zixiDisconnect)(JNIEnv *env, jclass cls, jlong h)
{
    close_conn(h);
}

JNIEXPORT jint JNICALL FN(zixiDisconnectRtmp)(JNIEnv *env, jclass cls, jlong h)
{
    return close_conn(h);
}

/* ---- frames ---- */

static jint send_array(JNIEnv *env, jlong h, char type, int pts, jbyteArray a, jint alen, jbyteArray b)
{
    jsize max = a ? (*env)->GetArrayLength(env, a) : 0;
    jsize blen = b ? (*env)->GetArrayLength(env, b) : 0;
    jbyte *pa = a ? (*env)->GetByteArrayElements(env, a, NULL) : NULL;
    jbyte *pb = b ? (*env)->GetByteArrayElements(env, b, NULL) : NULL;
    jint r = conn_send(h, type, pts, pa, alen < 0 ? 0 : alen > max ? max : alen, pb, blen);
    if (pa)
        (*env)->ReleaseByteArrayElements(env, a, pa, JNI_ABORT);
    if (pb)
        (*env)->ReleaseByteArrayElements(env, b, pb, JNI_ABORT);
    return r;
}

JNIEXPORT jint JNICALL FN(zixiStartMuxer)(JNIEnv *env, jclass cls, jlong h, jint width, jint height,
        jint frameRate, jboolean audio)
{
    return conn_send(h, 'M', 0, NULL, 0, NULL, 0);
}

JNIEXPORT jint JNICALL FN(zixiSetPpsSps)(JNIEnv *env, jclass cls, jlong h, jbyteArray pps, jbyteArray sps)
{
    return send_array(env, h, 'P', 0, pps, pps ? (*env)->GetArrayLength(env, pps) : 0, sps);
}

JNIEXPORT jint JNICALL FN(zixiSendVideoFrame)(JNIEnv *env, jclass cls, jlong h, jbyteArray data,
        jint length, jint pts, jint keyFrame)
{
    return send_array(env, h, 'V', pts, data, length, NULL);
}

JNIEXPORT jint JNICALL FN(zixiSendAudioFrame)(JNIEnv *env, jclass cls, jlong h, jbyteArray data,
        jint length, jint pts)
{
    return send_array(env, h, 'A', pts, data, length, NULL);
}

/* ---- statistics ---- */

JNIEXPORT jint JNICALL FN(zixiGetStatistics)(JNIEnv *env, jclass cls, jlong h, jintArray statsInt,
        jbyteArray statsIp)
{
    jint s[16];
    jbyte ip[16];
    int r = ERR_NOT_CONNECTED;

    memset(ip, 0, sizeof(ip));
    pthread_mutex_lock(&g_conn_mu);
    conn_t *c = find_conn(h);
    if (c) {
        struct tcp_info ti;
        struct sockaddr_in sa;
        socklen_t len = sizeof(ti), salen = sizeof(sa);
        memset(&ti, 0, sizeof(ti));
        if (c->fd >= 0)
            getsockopt(c->fd, IPPROTO_TCP, TCP_INFO, &ti, &len);
        if (c->fd >= 0 && getpeername(c->fd, (struct sockaddr *)&sa, &salen) == 0)
            inet_ntop(AF_INET, &sa.sin_addr, (char *)ip, sizeof(ip));
        memset(s, 0, sizeof(s));
        s[0] = conn_rate(c);                    /* send bits/s */
        s[1] = (jint)c->frames;                 /* packets */
        s[2] = (jint)c->drops;                  /* lost (not recovered) */
        s[5] = (jint)c->drops;                  /* dropped */
        s[7] = (jint)c->bytes;                  /* bytes sent */
        s[9] = (jint)(ti.tcpi_rttvar / 1000);   /* jitter ms */
        s[12] = (jint)(ti.tcpi_rtt / 1000);     /* rtt ms */
        s[13] = -1;                             /* available bitrate: not measured */
        s[14] = (jint)ti.tcpi_total_retrans;    /* retransmitted packets */
        s[15] = -1;                             /* retransmit requests: not measured */
        r = 0;
    }
    pthread_mutex_unlock(&g_conn_mu);
    if (r == 0) {
        (*env)->SetIntArrayRegion(env, statsInt, 0, 16, s);
        (*env)->SetByteArrayRegion(env, statsIp, 0, 16, ip);
    }
    return r;
}

enum { FIG_NONE, FIG_RATE, FIG_BYTES, FIG_DROPS };

/* One figure of handle h (0 for FIG_NONE), or `none` for an unknown handle. */
static long long conn_figure(jlong h, int what, long long none)
{
    pthread_mutex_lock(&g_conn_mu);
    conn_t *c = find_conn(h);
    long long r = !c ? none : what == FIG_RATE ? conn_rate(c) : what == FIG_BYTES ? c->bytes
            : what == FIG_DROPS ? c->drops : 0;
    pthread_mutex_unlock(&g_conn_mu);
    return r;
}

/* A single link: index 0 carries the whole stream, any other index none. */
JNIEXPORT jint JNICALL FN(zixiGetBondedConnectionBitrate)(JNIEnv *env, jclass cls, jlong h, jint idx,
        jlongArray out)
{
    jlong v = conn_figure(h, idx == 0 ? FIG_RATE : FIG_NONE, -1);
    if (v < 0)
        return ERR_NOT_CONNECTED;
    (*env)->SetLongArrayRegion(env, out, 0, 1, &v);
    return 0;
}

JNIEXPORT jint JNICALL FN(zixiGetRtmpBitrate)(JNIEnv *env, jclass cls, jlong h)
{
    return (jint)conn_figure(h, FIG_RATE, -1);
}

JNIEXPORT jlong JNICALL FN(zixiGetRtmpTotalBytes)(JNIEnv *env, jclass cls, jlong h)
{
    return conn_figure(h, FIG_BYTES, 0);
}

JNIEXPORT jint JNICALL FN(zixiGetRtmpDrops)(JNIEnv *env, jclass cls, jlong h)
{
    return (jint)conn_figure(h, FIG_DROPS, 0);
}

/* One TCP link whatever the NICs: nothing to change. */
JNIEXPORT jint JNICALL FN(zixiUpdateNics)(JNIEnv *env, jclass cls, jlong h, jobjectArray nics, jint bondingType)
{
    return (jint)conn_figure(h, FIG_NONE, ERR_NOT_CONNECTED);
}
