/*
 * srt_wrapper: the native methods of com.norvanix.srt.SrtSocket, SourceSrtSocket and
 * TargetSrtSocket over libsrt. Each Java socket holds a pointer to one srt_handle: the bound SRT
 * socket in live mode, and the connection that read, write and getRemoteAddress work on (the
 * socket itself for a caller, the accepted socket for a listener).
 */
#include <jni.h>
#include <srt/srt.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    SRTSOCKET sock;
    SRTSOCKET conn;
    struct sockaddr_storage peer;
    int listening;
    int closed;
} srt_handle;

static void throw_srt_error(JNIEnv *env, const char *what) {
    char message[512];
    snprintf(message, sizeof(message), "%s: %s", what, srt_getlasterror_str());
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
}

/* Fills addr from a java.net.InetSocketAddress; returns its length, or 0 when it is unresolved. */
static int to_sockaddr(JNIEnv *env, jobject address, struct sockaddr_storage *addr) {
    jclass cls = (*env)->GetObjectClass(env, address);
    jint port = (*env)->CallIntMethod(env, address, (*env)->GetMethodID(env, cls, "getPort", "()I"));
    jobject inet = (*env)->CallObjectMethod(env, address,
            (*env)->GetMethodID(env, cls, "getAddress", "()Ljava/net/InetAddress;"));
    if (inet == NULL) {
        return 0;
    }
    jstring host = (*env)->CallObjectMethod(env, inet,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, inet), "getHostAddress", "()Ljava/lang/String;"));
    const char *text = (*env)->GetStringUTFChars(env, host, NULL);
    int len = 0;
    memset(addr, 0, sizeof(*addr));
    struct sockaddr_in *in4 = (struct sockaddr_in *) addr;
    struct sockaddr_in6 *in6 = (struct sockaddr_in6 *) addr;
    if (inet_pton(AF_INET, text, &in4->sin_addr) == 1) {
        in4->sin_family = AF_INET;
        in4->sin_port = htons((uint16_t) port);
        len = sizeof(*in4);
    } else if (inet_pton(AF_INET6, text, &in6->sin6_addr) == 1) {
        in6->sin6_family = AF_INET6;
        in6->sin6_port = htons((uint16_t) port);
        len = sizeof(*in6);
    }
    (*env)->ReleaseStringUTFChars(env, host, text);
    return len;
}

JNIEXPORT jlong JNICALL Java_com_norvanix_srt_SrtSocket_create(JNIEnv *env, jobject self, jobject localAddress) {
    struct sockaddr_storage addr;
    int len = to_sockaddr(env, localAddress, &addr);
    if (len == 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "Unresolved local address");
        return 0;
    }
    srt_startup();
    SRTSOCKET sock = srt_create_socket();
    int live = SRTT_LIVE;
    int payload = SRT_LIVE_MAX_PLSIZE; /* as much as the Java side lets through */
    if (sock == SRT_INVALID_SOCK || srt_setsockflag(sock, SRTO_TRANSTYPE, &live, sizeof(live)) == SRT_ERROR
            || srt_setsockflag(sock, SRTO_PAYLOADSIZE, &payload, sizeof(payload)) == SRT_ERROR
            || srt_bind(sock, (struct sockaddr *) &addr, len) == SRT_ERROR) {
        throw_srt_error(env, "Can not create SRT socket");
        if (sock != SRT_INVALID_SOCK) {
            srt_close(sock);
        }
        return 0;
    }
    srt_handle *handle = calloc(1, sizeof(srt_handle));
    handle->sock = sock;
    handle->conn = SRT_INVALID_SOCK;
    return (jlong) (intptr_t) handle;
}

JNIEXPORT void JNICALL Java_com_norvanix_srt_SourceSrtSocket_connect(JNIEnv *env, jobject self, jlong pointer, jobject address) {
    srt_handle *handle = (srt_handle *) (intptr_t) pointer;
    struct sockaddr_storage addr;
    int len = to_sockaddr(env, address, &addr);
    if (len == 0 || srt_connect(handle->sock, (struct sockaddr *) &addr, len) == SRT_ERROR) {
        throw_srt_error(env, "Can not connect SRT socket");
        return;
    }
    handle->conn = handle->sock;
    handle->peer = addr;
}

JNIEXPORT jboolean JNICALL Java_com_norvanix_srt_TargetSrtSocket_accept(JNIEnv *env, jobject self, jlong pointer) {
    srt_handle *handle = (srt_handle *) (intptr_t) pointer;
    if (!handle->listening) {
        if (srt_listen(handle->sock, 1) == SRT_ERROR) {
            return JNI_FALSE;
        }
        handle->listening = 1;
    }
    struct sockaddr_storage peer;
    int len = sizeof(peer);
    SRTSOCKET conn = srt_accept(handle->sock, (struct sockaddr *) &peer, &len);
    if (conn == SRT_INVALID_SOCK) {
        return JNI_FALSE;
    }
    handle->conn = conn;
    handle->peer = peer;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_norvanix_srt_SrtSocket_isOpened(JNIEnv *env, jobject self, jlong pointer) {
    srt_handle *handle = (srt_handle *) (intptr_t) pointer;
    return handle->conn != SRT_INVALID_SOCK && srt_getsockstate(handle->conn) == SRTS_CONNECTED;
}

JNIEXPORT jobject JNICALL Java_com_norvanix_srt_SrtSocket_getRemoteAddress(JNIEnv *env, jobject self, jlong pointer) {
    srt_handle *handle = (srt_handle *) (intptr_t) pointer;
    if (handle->conn == SRT_INVALID_SOCK) {
        return NULL;
    }
    struct sockaddr_storage peer = handle->peer;
    char host[INET6_ADDRSTRLEN];
    int port;
    if (peer.ss_family == AF_INET6) {
        struct sockaddr_in6 *in6 = (struct sockaddr_in6 *) &peer;
        inet_ntop(AF_INET6, &in6->sin6_addr, host, sizeof(host));
        port = ntohs(in6->sin6_port);
    } else {
        struct sockaddr_in *in4 = (struct sockaddr_in *) &peer;
        inet_ntop(AF_INET, &in4->sin_addr, host, sizeof(host));
        port = ntohs(in4->sin_port);
    }
    jclass cls = (*env)->FindClass(env, "java/net/InetSocketAddress");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;I)V");
    return (*env)->NewObject(env, cls, init, (*env)->NewStringUTF(env, host), port);
}

JNIEXPORT jint JNICALL Java_com_norvanix_srt_SrtSocket_read(JNIEnv *env, jobject self, jlong pointer, jbyteArray buffer, jint num) {
    srt_handle *handle = (srt_handle *) (intptr_t) pointer;
    jsize size = (*env)->GetArrayLength(env, buffer);
    if (num > size) {
        num = size;
    }
    char *data = malloc(num > 0 ? num : 1);
    int n = handle->conn == SRT_INVALID_SOCK ? SRT_ERROR : srt_recvmsg(handle->conn, data, num);
    if (n > 0) {
        (*env)->SetByteArrayRegion(env, buffer, 0, n, (jbyte *) data);
    }
    free(data);
    return n == SRT_ERROR ? -1 : n;
}

JNIEXPORT jint JNICALL Java_com_norvanix_srt_SrtSocket_write(JNIEnv *env, jobject self, jlong pointer, jbyteArray buffer, jint num) {
    srt_handle *handle = (srt_handle *) (intptr_t) pointer;
    if (handle->conn == SRT_INVALID_SOCK || num < 0 || num > (*env)->GetArrayLength(env, buffer)) {
        return -1;
    }
    jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
    int n = srt_sendmsg2(handle->conn, (const char *) data, num, NULL);
    (*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
    return n == SRT_ERROR ? -1 : n;
}

JNIEXPORT void JNICALL Java_com_norvanix_srt_SrtSocket_close(JNIEnv *env, jobject self, jlong pointer) {
    srt_handle *handle = (srt_handle *) (intptr_t) pointer;
    if (handle->closed) {
        return;
    }
    if (handle->conn != SRT_INVALID_SOCK && handle->conn != handle->sock) {
        srt_close(handle->conn);
    }
    srt_close(handle->sock);
    handle->closed = 1;
}

JNIEXPORT jboolean JNICALL Java_com_norvanix_srt_SrtSocket_isClosed(JNIEnv *env, jobject self, jlong pointer) {
    return ((srt_handle *) (intptr_t) pointer)->closed ? JNI_TRUE : JNI_FALSE;
}
