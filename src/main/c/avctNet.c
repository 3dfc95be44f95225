/*
 * avctNet: the native networking library that NetworkingNativeLibrary loads.
 * InterfaceInfo.nativeGetAll() lists the machine's IPv4 and IPv6 interface addresses
 * (getifaddrs), each with its broadcast address, netmask and flags.
 */
#include <jni.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <netinet/in.h>
#include <string.h>
#include <sys/socket.h>

/* The address bytes of a sockaddr (4 or 16), or NULL for other families. */
static jbyteArray addressBytes(JNIEnv *env, const struct sockaddr *sa)
{
    const void *pBytes;
    jsize nLength;
    jbyteArray aby;

    if (sa == NULL)
        return NULL;
    if (sa->sa_family == AF_INET)
    {
        pBytes = &((const struct sockaddr_in *)sa)->sin_addr;
        nLength = 4;
    }
    else if (sa->sa_family == AF_INET6)
    {
        pBytes = &((const struct sockaddr_in6 *)sa)->sin6_addr;
        nLength = 16;
    }
    else
        return NULL;

    aby = (*env)->NewByteArray(env, nLength);
    if (aby != NULL)
        (*env)->SetByteArrayRegion(env, aby, 0, nLength, (const jbyte *)pBytes);
    return aby;
}

static int isInet(const struct ifaddrs *ifa)
{
    return ifa->ifa_addr != NULL && (ifa->ifa_addr->sa_family == AF_INET || ifa->ifa_addr->sa_family == AF_INET6);
}

JNIEXPORT jobjectArray JNICALL Java_com_valtarex_lib_net_InterfaceInfo_nativeGetAll(JNIEnv *env, jclass cls)
{
    struct ifaddrs *pList, *ifa;
    jmethodID ctor;
    jobjectArray aInfo;
    jsize nCount = 0, i = 0;

    ctor = (*env)->GetMethodID(env, cls, "<init>", "([B[B[BZZZZZ)V");
    if (ctor == NULL || getifaddrs(&pList) != 0)
        return NULL;

    for (ifa = pList; ifa != NULL; ifa = ifa->ifa_next)
        if (isInet(ifa))
            nCount++;

    aInfo = (*env)->NewObjectArray(env, nCount, cls, NULL);
    for (ifa = pList; aInfo != NULL && ifa != NULL; ifa = ifa->ifa_next)
    {
        unsigned int nFlags = ifa->ifa_flags;
        int bBroadcast = (nFlags & IFF_BROADCAST) != 0;
        jobject info;

        if (!isInet(ifa))
            continue;
        info = (*env)->NewObject(env, cls, ctor,
            addressBytes(env, ifa->ifa_addr),
            bBroadcast ? addressBytes(env, ifa->ifa_broadaddr) : NULL,
            addressBytes(env, ifa->ifa_netmask),
            (jboolean)((nFlags & IFF_UP) != 0), (jboolean)bBroadcast,
            (jboolean)((nFlags & IFF_LOOPBACK) != 0), (jboolean)((nFlags & IFF_POINTOPOINT) != 0),
            (jboolean)((nFlags & IFF_MULTICAST) != 0));
        if (info == NULL)
            break;
        (*env)->SetObjectArrayElement(env, aInfo, i++, info);
        (*env)->DeleteLocalRef(env, info);
    }

    freeifaddrs(pList);
    return aInfo;
}
