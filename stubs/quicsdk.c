/*
 * Stand-in for the native libraries quicsdk and quicpush, which can't be had here.
 * It is no QUIC stack: it relays plain TCP between the local agent port, where the app's
 * encoder connects, and the server, and calls back QuicSdk.NotifyMsg the way the native side
 * does, with figures measured on its own sockets. The build also makes an empty
 * libquicpush.so, so that its load succeeds.
 */
#include <jni.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <linux/sockios.h>
#include <netinet/in.h>
#include <netinet/tcp.h>

/* the values of QuicSdk's constants of the same names */
#define TYPE_LIVE_BEGIN                    0xFFF0
#define TYPE_LIVE_END                      0xFFF1
#define TYPE_LIVE_CLOSE                    0xFFF4
#define TYPE_LIVE_SPEED                    0xFFF5
#define TYPE_LIVE_UPLOAD                   0xFFF6
#define TYPE_LIVE_PARAMS                   0xFFF7
#define TYPE_LIVE_CONNECTION_ID            0xFFF8
#define TYPE_LIVE_STREAM_ID                0xFFF9
#define MSG_TYPE_INFO                      0xFFFB
#define PROXY_STATUS_SERVER_INIT_SUCCESS   1
#define PROXY_STATUS_CONNECT_SUCCESS       5
#define PROXY_STATUS_TCP_READ_FIRST_FRAME  6
#define PROXY_ERROR_TCP_BIND_FAIL          201
#define PROXY_ERROR_CLIENT_CONNECT_FAIL    205
#define SDK_ERROR_CLOSE_BY_PEER            303
#define QUIC_NORMAL_CLOSED                 306
#define QUIC_PUBLIC_CLOSED                 307

typedef struct {
	JavaVM *vm;
	jobject weak;
	jclass cls;
	jmethodID notify;
	char agent_ip[256], server_ip[256], qos[256];
	int agent_port, udp_port, server_port;
	char *config;
	int config_type;
	int listen_fd, client_fd, server_fd;
	char connection_id[32], stream_id[16];
	pthread_t thread;
	int thread_started, closed;
	volatile int stop;
	long long send_total, last_speed, bandwidth;
} ctx_t;

static long long now_ms(void)
{
	struct timeval tv;
	gettimeofday(&tv, NULL);
	return tv.tv_sec * 1000LL + tv.tv_usec / 1000;
}

static jfieldID context_field(JNIEnv *env, jobject thiz)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativeContext", "J");
}

static ctx_t *get_ctx(JNIEnv *env, jobject thiz, int create)
{
	jfieldID f = context_field(env, thiz);
	ctx_t *c = (ctx_t *)(intptr_t)(*env)->GetLongField(env, thiz, f);
	if (c == NULL && create)
	{
		c = calloc(1, sizeof *c);
		c->listen_fd = c->client_fd = c->server_fd = -1;
		(*env)->SetLongField(env, thiz, f, (jlong)(intptr_t)c);
	}
	return c;
}

static void copy_string(JNIEnv *env, jstring s, char *out, size_t size)
{
	out[0] = 0;
	if (s == NULL)
		return;
	const char *p = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(out, size, "%s", p);
	(*env)->ReleaseStringUTFChars(env, s, p);
}

/* text as a JSON string's content; the caller frees it */
static char *json_escape(const char *s)
{
	char *out = malloc(strlen(s) * 6 + 1), *o = out;
	for (; *s; s++)
	{
		unsigned char ch = (unsigned char)*s;
		if (ch == '"' || ch == '\\')
		{
			*o++ = '\\';
			*o++ = ch;
		}
		else if (ch < 0x20)
			o += sprintf(o, "\\u%04x", ch);
		else
			*o++ = ch;
	}
	*o = 0;
	return out;
}

static void notify(JNIEnv *env, ctx_t *c, int type, int code, const char *json)
{
	jsize n = (jsize)strlen(json);
	jbyteArray body = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, body, 0, n, (const jbyte *)json);
	(*env)->CallStaticVoidMethod(env, c->cls, c->notify, c->weak, type, code, n, body);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionDescribe(env);
	(*env)->DeleteLocalRef(env, body);
}

static void info(JNIEnv *env, ctx_t *c, int status, const char *text)
{
	char json[128];
	snprintf(json, sizeof json, "{\"Info\":\"%s\"}", text);
	notify(env, c, MSG_TYPE_INFO, status, json);
}

static void close_with(JNIEnv *env, ctx_t *c, int status, const char *text)
{
	char json[256];
	snprintf(json, sizeof json, "{\"Status\":%d,\"StatusStr\":\"%s\",\"SendTotal\":%lld}",
			status, text, c->send_total);
	c->closed = 1;
	notify(env, c, TYPE_LIVE_CLOSE, status, json);
	notify(env, c, TYPE_LIVE_END, 0, "{}");
}

static int resolve(const char *host, int port, struct sockaddr_in *addr)
{
	struct addrinfo hints = { .ai_family = AF_INET, .ai_socktype = SOCK_STREAM }, *res;
	if (getaddrinfo(host[0] ? host : "0.0.0.0", NULL, &hints, &res) != 0)
		return -1;
	*addr = *(struct sockaddr_in *)res->ai_addr;
	addr->sin_port = htons((unsigned short)port);
	freeaddrinfo(res);
	return 0;
}

/* 0 when all is sent, -1 when the peer fails or release stops the relay */
static int send_all(ctx_t *c, int fd, const char *buf, ssize_t n)
{
	while (n > 0 && !c->stop)
	{
		struct pollfd p = { fd, POLLOUT, 0 };
		if (poll(&p, 1, 100) <= 0)
			continue;
		ssize_t w = send(fd, buf, n, MSG_NOSIGNAL | MSG_DONTWAIT);
		if (w < 0)
			return -1;
		buf += w;
		n -= w;
	}
	return n > 0 ? -1 : 0;
}

/* moves what one side sent to the other; -1 when the relay ends, after reporting the side that closed */
static ssize_t forward(JNIEnv *env, ctx_t *c, int from, int to, char *buf, size_t size)
{
	ssize_t r = recv(from, buf, size, 0);
	int closed = from;
	if (r > 0)
	{
		if (send_all(c, to, buf, r) == 0)
			return r;
		if (c->stop)
			return -1;
		closed = to;
	}
	if (closed == c->client_fd)
		close_with(env, c, QUIC_NORMAL_CLOSED, "agent client closed");
	else
		close_with(env, c, SDK_ERROR_CLOSE_BY_PEER, "server closed");
	return -1;
}

/* TYPE_LIVE_UPLOAD and TYPE_LIVE_SPEED for the bytes sent to the server in the last ms */
static void report(JNIEnv *env, ctx_t *c, long long bytes, long long ms)
{
	long long speed = bytes * 1000 / ms, bandwidth = speed * 8;
	int inflight = 0, waiting = 0, direction;
	struct tcp_info ti;
	socklen_t len = sizeof ti;
	char json[512];
	memset(&ti, 0, sizeof ti);
	ioctl(c->server_fd, SIOCOUTQ, &inflight);
	ioctl(c->client_fd, FIONREAD, &waiting);
	getsockopt(c->server_fd, IPPROTO_TCP, TCP_INFO, &ti, &len);
	snprintf(json, sizeof json,
			"{\"SendSpeed\":\"%lld\",\"Inflight\":\"%d\",\"BufferLen\":\"%d\",\"Resend\":\"%u\","
			"\"Delay\":\"%u\",\"LastSpeed\":\"%lld\",\"NowBitrate\":\"%lld\","
			"\"ConnectionId\":\"%s\",\"StreamId\":\"%s\"}",
			speed, inflight, waiting, ti.tcpi_total_retrans, ti.tcpi_rtt / 1000, c->last_speed,
			bandwidth, c->connection_id, c->stream_id);
	notify(env, c, TYPE_LIVE_UPLOAD, 0, json);
	c->last_speed = speed;
	direction = bandwidth > c->bandwidth ? 1 : bandwidth < c->bandwidth ? -1 : 0;
	c->bandwidth = bandwidth;
	snprintf(json, sizeof json, "{\"Bandwith\":%lld,\"direction\":%d}", bandwidth, direction);
	notify(env, c, TYPE_LIVE_SPEED, 0, json);
}

/* accepts one client on the agent port and relays both ways until a side closes or release */
static void *relay(void *arg)
{
	ctx_t *c = arg;
	JNIEnv *env;
	char buf[65536];
	long long tick, sent = 0;
	int first = 1;
	(*c->vm)->AttachCurrentThread(c->vm, (void **)&env, NULL);
	while (!c->stop && c->client_fd < 0)
	{
		struct pollfd p = { c->listen_fd, POLLIN, 0 };
		if (poll(&p, 1, 100) > 0)
			c->client_fd = accept(c->listen_fd, NULL, NULL);
	}
	tick = now_ms();
	while (!c->stop)
	{
		struct pollfd p[2] = { { c->client_fd, POLLIN, 0 }, { c->server_fd, POLLIN, 0 } };
		int ready = poll(p, 2, 100);
		if (ready > 0 && p[0].revents)
		{
			ssize_t r = forward(env, c, c->client_fd, c->server_fd, buf, sizeof buf);
			if (r < 0)
				break;
			if (first)
			{
				info(env, c, PROXY_STATUS_TCP_READ_FIRST_FRAME, "first bytes read from the agent");
				first = 0;
			}
			sent += r;
			c->send_total += r;
		}
		if (ready > 0 && p[1].revents && forward(env, c, c->server_fd, c->client_fd, buf, sizeof buf) < 0)
			break;
		long long now = now_ms();
		if (now - tick >= 1000)
		{
			report(env, c, sent, now - tick);
			sent = 0;
			tick = now;
		}
	}
	(*c->vm)->DetachCurrentThread(c->vm);
	return NULL;
}

JNIEXPORT void JNICALL Java_com_dorviria_quic_QuicSdk_quicConfig(JNIEnv *env, jobject thiz,
		jstring config, jint type)
{
	ctx_t *c = get_ctx(env, thiz, 1);
	const char *text = config != NULL ? (*env)->GetStringUTFChars(env, config, NULL) : "";
	free(c->config);
	c->config = strdup(text);
	c->config_type = type;
	if (config != NULL)
		(*env)->ReleaseStringUTFChars(env, config, text);
}

JNIEXPORT void JNICALL Java_com_dorviria_quic_QuicSdk_quicCreate(JNIEnv *env, jobject thiz,
		jstring ip, jint port, jint udp_port, jstring ip_remote, jint port_remote, jstring qos,
		jobject weak_this)
{
	ctx_t *c = get_ctx(env, thiz, 1);
	jclass cls = (*env)->GetObjectClass(env, thiz);
	(*env)->GetJavaVM(env, &c->vm);
	c->weak = (*env)->NewGlobalRef(env, weak_this);
	c->cls = (*env)->NewGlobalRef(env, cls);
	c->notify = (*env)->GetStaticMethodID(env, cls, "NotifyMsg",
			"(Ljava/lang/Object;IIILjava/lang/Object;)V");
	copy_string(env, ip, c->agent_ip, sizeof c->agent_ip);
	copy_string(env, ip_remote, c->server_ip, sizeof c->server_ip);
	copy_string(env, qos, c->qos, sizeof c->qos);
	c->agent_port = port;
	c->udp_port = udp_port;
	c->server_port = port_remote;
}

JNIEXPORT void JNICALL Java_com_dorviria_quic_QuicSdk_quicStart(JNIEnv *env, jobject thiz)
{
	ctx_t *c = get_ctx(env, thiz, 0);
	struct sockaddr_in addr;
	socklen_t len = sizeof addr;
	long long begin;
	char json[512];
	int one = 1;
	if (c == NULL || c->weak == NULL)
		return;
	if (c->config != NULL)
	{
		char *text = json_escape(c->config);
		char *body = malloc(strlen(text) + 16);
		sprintf(body, "{\"Config\":\"%s\"}", text);
		notify(env, c, MSG_TYPE_INFO, c->config_type, body);
		free(body);
		free(text);
		free(c->config);
		c->config = NULL;
	}

	c->listen_fd = socket(AF_INET, SOCK_STREAM, 0);
	setsockopt(c->listen_fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
	if (resolve(c->agent_ip, c->agent_port, &addr) < 0
			|| bind(c->listen_fd, (struct sockaddr *)&addr, sizeof addr) < 0
			|| listen(c->listen_fd, 1) < 0)
	{
		close_with(env, c, PROXY_ERROR_TCP_BIND_FAIL, "agent bind failed");
		return;
	}
	info(env, c, PROXY_STATUS_SERVER_INIT_SUCCESS, "agent listening");
	getsockname(c->listen_fd, (struct sockaddr *)&addr, &len);
	snprintf(json, sizeof json, "{\"ServerIp\":\"%s\",\"ServerPort\":%d,\"AgentPort\":%d}",
			c->server_ip, c->server_port, ntohs(addr.sin_port));
	notify(env, c, TYPE_LIVE_PARAMS, 0, json);

	begin = now_ms();
	c->server_fd = socket(AF_INET, SOCK_STREAM, 0);
	if (resolve(c->server_ip, c->server_port, &addr) < 0
			|| connect(c->server_fd, (struct sockaddr *)&addr, sizeof addr) < 0)
	{
		close_with(env, c, PROXY_ERROR_CLIENT_CONNECT_FAIL, "server connect failed");
		return;
	}
	info(env, c, PROXY_STATUS_CONNECT_SUCCESS, "server connected");
	len = sizeof addr;
	getsockname(c->server_fd, (struct sockaddr *)&addr, &len);
	snprintf(c->connection_id, sizeof c->connection_id, "%08x%04x",
			ntohl(addr.sin_addr.s_addr), ntohs(addr.sin_port));
	snprintf(c->stream_id, sizeof c->stream_id, "%u", ntohs(addr.sin_port));
	snprintf(json, sizeof json, "{\"ConnectionId\":\"%s\"}", c->connection_id);
	notify(env, c, TYPE_LIVE_CONNECTION_ID, 0, json);
	snprintf(json, sizeof json, "{\"StreamId\":\"%s\"}", c->stream_id);
	notify(env, c, TYPE_LIVE_STREAM_ID, 0, json);
	snprintf(json, sizeof json, "{\"ConnDelay\":%lld}", now_ms() - begin);
	notify(env, c, TYPE_LIVE_BEGIN, 0, json);

	c->thread_started = pthread_create(&c->thread, NULL, relay, c) == 0;
}

JNIEXPORT void JNICALL Java_com_dorviria_quic_QuicSdk_quicRelease(JNIEnv *env, jobject thiz)
{
	ctx_t *c = get_ctx(env, thiz, 0);
	if (c == NULL)
		return;
	c->stop = 1;
	if (c->thread_started)
		pthread_join(c->thread, NULL);
	if (c->weak != NULL && !c->closed)
		close_with(env, c, QUIC_PUBLIC_CLOSED, "released");
	if (c->listen_fd >= 0)
		close(c->listen_fd);
	if (c->client_fd >= 0)
		close(c->client_fd);
	if (c->server_fd >= 0)
		close(c->server_fd);
	if (c->weak != NULL)
	{
		(*env)->DeleteGlobalRef(env, c->weak);
		(*env)->DeleteGlobalRef(env, c->cls);
	}
	free(c->config);
	free(c);
	(*env)->SetLongField(env, thiz, context_field(env, thiz), 0);
}
