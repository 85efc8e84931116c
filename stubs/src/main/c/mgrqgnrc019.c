/*
 * Stand-in for the native requester library mgrqgnrc019 (a host product that no registry serves).
 * A thin JNI layer: every native method of com.torrazo.api.Mgrequest, Mgexception and
 * MgrequestConfig is forwarded to the Java class stubs.requester.RequesterStandIn, which plays the
 * requester and its server. Built by the stubs module with the machine's gcc.
 */
#include <jni.h>

#define STAND_IN "stubs/requester/RequesterStandIn"

static jclass standIn(JNIEnv *env) {
    return (*env)->FindClass(env, STAND_IN);
}

static jmethodID method(JNIEnv *env, jclass cls, const char *name, const char *sig) {
    return cls == NULL ? NULL : (*env)->GetStaticMethodID(env, cls, name, sig);
}

#define CALL(kind, fallback, name, sig, ...)                                   \
    jclass cls = standIn(env);                                                 \
    jmethodID mid = method(env, cls, name, sig);                               \
    if (mid == NULL) return fallback;                                          \
    return (*env)->CallStatic##kind##Method(env, cls, mid, __VA_ARGS__);

/* MgrequestConfig */

JNIEXPORT jint JNICALL Java_com_torrazo_api_MgrequestConfig_MGReqStartup(
        JNIEnv *env, jobject self, jstring callingId, jint flags, jstring iniPath) {
    CALL(Int, -1, "startup", "(Ljava/lang/String;ILjava/lang/String;)I", callingId, flags, iniPath)
}

JNIEXPORT jlong JNICALL Java_com_torrazo_api_MgrequestConfig_MGReqCleanup(JNIEnv *env, jobject self) {
    jclass cls = standIn(env);
    jmethodID mid = method(env, cls, "cleanup", "()J");
    if (mid == NULL) return -1;
    return (*env)->CallStaticLongMethod(env, cls, mid);
}

JNIEXPORT void JNICALL Java_com_torrazo_api_MgrequestConfig_MGReqSetSettings(
        JNIEnv *env, jobject self, jstring address, jstring altAddress, jbyte logLevel, jstring logFile,
        jstring requestsLog, jstring iniFile, jstring iniSection, jint brokerTimeout, jint fieldTimeout,
        jint inGeneral, jboolean debug) {
    jclass cls = standIn(env);
    jmethodID mid = method(env, cls, "settings", "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;"
            "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IIIZ)V");
    if (mid == NULL) return;
    (*env)->CallStaticVoidMethod(env, cls, mid, address, altAddress, (jint) logLevel, logFile, requestsLog,
            iniFile, iniSection, brokerTimeout, fieldTimeout, inGeneral, debug);
}

/* Mgexception */

JNIEXPORT jstring JNICALL Java_com_torrazo_api_Mgexception_MGReqGetErrorText(
        JNIEnv *env, jobject self, jint code, jboolean detailed, jstring buffer) {
    CALL(Object, buffer, "errorText", "(IZ)Ljava/lang/String;", code, detailed)
}

/* Mgrequest */

JNIEXPORT jint JNICALL Java_com_torrazo_api_Mgrequest_MGReqBuildServiceRequest(
        JNIEnv *env, jobject self, jbyte mdlwrCode, jdouble ctxId, jint sessionCnt, jstring application,
        jstring program, jbyte priority, jint flags, jstring user, jstring password, jstring resultFile,
        jint brokerTimeout, jint requesterTimeout, jstring clientHost) {
    CALL(Int, -1, "build", "(Ljava/lang/String;Ljava/lang/String;)I", application, program)
}

JNIEXPORT jint JNICALL Java_com_torrazo_api_Mgrequest_MGReqBuildRequestFromString(
        JNIEnv *env, jobject self, jstring text, jstring varsDelim, jstring valsDelim) {
    CALL(Int, -1, "buildFromString", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I",
            text, varsDelim, valsDelim)
}

JNIEXPORT jint JNICALL Java_com_torrazo_api_Mgrequest_MGReqAddArg(
        JNIEnv *env, jobject self, jint handle, jobject arg) {
    CALL(Int, -1, "addArgument", "(ILjava/lang/Object;)I", handle, arg)
}

JNIEXPORT jint JNICALL Java_com_torrazo_api_Mgrequest_MGReqAddVar(
        JNIEnv *env, jobject self, jint handle, jstring name, jobject arg) {
    CALL(Int, -1, "addVariable", "(ILjava/lang/String;Ljava/lang/Object;)I", handle, name, arg)
}

static void setInteger(JNIEnv *env, jobject integer, jint value) {
    if (integer != NULL) {
        jclass cls = (*env)->FindClass(env, "java/lang/Integer");
        (*env)->SetIntField(env, integer, (*env)->GetFieldID(env, cls, "value", "I"), value);
    }
}

JNIEXPORT void JNICALL Java_com_torrazo_api_Mgrequest_MGReqExecuteRequest(
        JNIEnv *env, jobject self, jint handle, jstring msgSrvr, jstring dbName, jstring userName,
        jstring altMsgSrvr, jstring altDbName, jstring altUserName, jobject requestStatus, jobject reasonCode,
        jobject ctxId, jobject sessionCnt, jbyteArray mdlwrCode, jobject resultLength, jobject requesterStat,
        jobject openDbCnt, jbyteArray resultMsg) {
    jclass cls = standIn(env);
    jmethodID mid = method(env, cls, "execute", "(I)[I");
    jint codes[2] = {1, -1};
    if (mid != NULL) {
        jintArray result = (jintArray) (*env)->CallStaticObjectMethod(env, cls, mid, handle);
        if (result != NULL) {
            (*env)->GetIntArrayRegion(env, result, 0, 2, codes);
        }
    }
    setInteger(env, requestStatus, codes[0]);
    setInteger(env, reasonCode, codes[1]);
}

JNIEXPORT jint JNICALL Java_com_torrazo_api_Mgrequest_MGReqGetServiceRequestArg(
        JNIEnv *env, jobject self, jint handle, jint index, jobject arg) {
    CALL(Int, -1, "getArgument", "(IILjava/lang/Object;)I", handle, index, arg)
}

JNIEXPORT jint JNICALL Java_com_torrazo_api_Mgrequest_MGReqGetServiceRequestResult(
        JNIEnv *env, jobject self, jint handle, jint index, jobject arg) {
    CALL(Int, -1, "getResult", "(IILjava/lang/Object;)I", handle, index, arg)
}

JNIEXPORT jint JNICALL Java_com_torrazo_api_Mgrequest_MGReqGetServiceRequestVar(
        JNIEnv *env, jobject self, jint handle, jint index, jbyteArray name, jobject arg) {
    CALL(Int, 0, "getVariable", "(II[BLjava/lang/Object;)I", handle, index, name, arg)
}

JNIEXPORT void JNICALL Java_com_torrazo_api_Mgrequest_MGReqEndRequest(JNIEnv *env, jobject self, jint handle) {
    jclass cls = standIn(env);
    jmethodID mid = method(env, cls, "end", "(I)V");
    if (mid != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, mid, handle);
    }
}
