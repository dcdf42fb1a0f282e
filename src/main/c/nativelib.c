/* JNI part of NativeLib: sends one datagram to an AF_UNIX datagram socket. */
#include <jni.h>
#include <string.h>
#include <stddef.h>
#include <unistd.h>
#include <sys/socket.h>
#include <sys/un.h>

/* A path starting with '@' names the abstract namespace: the '@' becomes a leading zero byte. */
JNIEXPORT void JNICALL Java_ru_pelrevel_full_hfpgate_NativeLib_sendBytesToUnixSocket(
        JNIEnv *env, jclass cls, jstring jpath, jbyteArray jbytes, jint count)
{
    struct sockaddr_un addr;
    const char *path;
    size_t len;
    jbyte *bytes;
    int fd;

    if (jpath == NULL || jbytes == NULL || count < 1) return;
    if (count > (*env)->GetArrayLength(env, jbytes)) count = (*env)->GetArrayLength(env, jbytes);

    path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (path == NULL) return;
    len = strlen(path);
    if (len >= sizeof(addr.sun_path)) len = sizeof(addr.sun_path) - 1;
    memset(&addr, 0, sizeof(addr));
    addr.sun_family = AF_UNIX;
    memcpy(addr.sun_path, path, len);
    if (path[0] == '@') addr.sun_path[0] = 0;
    (*env)->ReleaseStringUTFChars(env, jpath, path);

    fd = socket(AF_UNIX, SOCK_DGRAM, 0);
    if (fd < 0) return;
    bytes = (*env)->GetByteArrayElements(env, jbytes, NULL);
    if (bytes != NULL) {
        sendto(fd, bytes, (size_t)count, 0, (struct sockaddr *)&addr,
               (socklen_t)(offsetof(struct sockaddr_un, sun_path) + len));
        (*env)->ReleaseByteArrayElements(env, jbytes, bytes, JNI_ABORT);
    }
    close(fd);
}
