/*
 * Stand-in for libgbox3, the native script engine that GBox3 hands everything to, which can't
 * be had here. It runs no scripts: each native method the project declares logs its call and
 * arguments through android.util.Log under the tag "gbox3engine", so that the app can run and
 * its calls can be seen. Strings are logged as given, byte arrays by size and count of non-zero
 * bytes. AppPause returns a period of 50 ms, so that PauseRun runs while paused.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static void logcall(JNIEnv *env, const char *fmt, ...)
{
    char buf[2048];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "gbox3engine");
    jstring msg = (*env)->NewStringUTF(env, buf);
    (*env)->CallStaticIntMethod(env, log, i, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* Copies a Java string into buf as UTF-8; null gives "null". */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size)
{
    if (s == NULL) {
        snprintf(buf, size, "null");
    } else {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, size, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    return buf;
}

/* "byte[n] nz=k": the array's size and its count of non-zero bytes. */
static const char *bytes(JNIEnv *env, jbyteArray a, char *buf, size_t size)
{
    if (a == NULL) {
        snprintf(buf, size, "null");
        return buf;
    }
    jsize n = (*env)->GetArrayLength(env, a);
    jbyte *b = (*env)->GetByteArrayElements(env, a, NULL);
    long nz = 0;
    for (jsize k = 0; k < n; k++)
        if (b[k] != 0)
            nz++;
    (*env)->ReleaseByteArrayElements(env, a, b, JNI_ABORT);
    snprintf(buf, size, "byte[%ld] nz=%ld", (long)n, nz);
    return buf;
}

#define S(x, b) str(env, x, b, sizeof b)
#define GB(name) Java_com_android_gbox3_GBox3Lib_##name
#define TI(name) Java_com_android_gbox3_GBoxTextInputWraper_##name

JNIEXPORT void JNICALL GB(setDeviceInfo)(JNIEnv *env, jclass c, jstring model, jstring device,
                                         jstring release, jstring language)
{
    char a[256], b[256], d[256], e[256];
    logcall(env, "setDeviceInfo(%s, %s, %s, %s)", S(model, a), S(device, b), S(release, d), S(language, e));
}

JNIEXPORT void JNICALL GB(create)(JNIEnv *env, jclass c, jobject assets, jstring sdPath,
                                  jstring startUrl, jint w, jint h, jint dpi)
{
    char a[512], b[512];
    logcall(env, "create(%s, %s, %s, %d, %d, %d)", assets ? "assets" : "null", S(sdPath, a),
            S(startUrl, b), w, h, dpi);
}

JNIEXPORT void JNICALL GB(defineEve)(JNIEnv *env, jclass c, jstring def)
{
    char a[1024];
    logcall(env, "defineEve(%s)", S(def, a));
}

JNIEXPORT void JNICALL GB(step)(JNIEnv *env, jclass c, jint mode)
{
    logcall(env, "step(%d)", mode);
}

JNIEXPORT void JNICALL GB(AppResume)(JNIEnv *env, jclass c)
{
    logcall(env, "AppResume()");
}

JNIEXPORT jint JNICALL GB(AppPause)(JNIEnv *env, jclass c)
{
    logcall(env, "AppPause()");
    return 50;
}

JNIEXPORT void JNICALL GB(PauseRun)(JNIEnv *env, jclass c)
{
    logcall(env, "PauseRun()");
}

JNIEXPORT void JNICALL GB(PutDeviceParamFloatSz)(JNIEnv *env, jclass c, jint slot, jint count,
                                                 jfloatArray values)
{
    char buf[512] = "";
    jsize n = values ? (*env)->GetArrayLength(env, values) : 0;
    jfloat *v = values ? (*env)->GetFloatArrayElements(env, values, NULL) : NULL;
    for (jsize k = 0; k < n && k < count && strlen(buf) < 400; k++)
        snprintf(buf + strlen(buf), sizeof buf - strlen(buf), "%s%g", k ? ", " : "", v[k]);
    if (v)
        (*env)->ReleaseFloatArrayElements(env, values, v, JNI_ABORT);
    logcall(env, "PutDeviceParamFloatSz(%d, %d, float[%ld] {%s})", slot, count, (long)n, buf);
}

JNIEXPORT void JNICALL GB(PutDeviceParam)(JNIEnv *env, jclass c, jstring name, jint kind, jstring value)
{
    char a[256], b[1024];
    logcall(env, "PutDeviceParam(%s, %d, %s)", S(name, a), kind, S(value, b));
}

JNIEXPORT void JNICALL GB(putNetStatus)(JNIEnv *env, jclass c, jint mode, jstring active, jstring mobile)
{
    char a[256], b[256];
    logcall(env, "putNetStatus(%d, %s, %s)", mode, S(active, a), S(mobile, b));
}

JNIEXPORT void JNICALL GB(putTakeImgData)(JNIEnv *env, jclass c, jint w, jint h, jbyteArray pixels)
{
    char a[64];
    logcall(env, "putTakeImgData(%d, %d, %s)", w, h, bytes(env, pixels, a, sizeof a));
}

JNIEXPORT void JNICALL GB(SetSignalString)(JNIEnv *env, jclass c, jstring name, jstring value)
{
    char a[256], b[1024];
    logcall(env, "SetSignalString(%s, %s)", S(name, a), S(value, b));
}

JNIEXPORT void JNICALL GB(CallBack)(JNIEnv *env, jclass c, jstring name, jstring args)
{
    char a[256], b[1536];
    logcall(env, "CallBack(%s, %s)", S(name, a), S(args, b));
}

JNIEXPORT void JNICALL GB(resize)(JNIEnv *env, jclass c, jint w, jint h)
{
    logcall(env, "resize(%d, %d)", w, h);
}

JNIEXPORT void JNICALL GB(render)(JNIEnv *env, jclass c)
{
    logcall(env, "render()");
}

JNIEXPORT void JNICALL GB(TouchEvent)(JNIEnv *env, jclass c, jint action, jint id, jfloat x, jfloat y)
{
    logcall(env, "TouchEvent(%d, %d, %g, %g)", action, id, x, y);
}

JNIEXPORT void JNICALL GB(SendKeyDown)(JNIEnv *env, jclass c, jint key, jint value)
{
    logcall(env, "SendKeyDown(%d, %d)", key, value);
}

JNIEXPORT void JNICALL Java_com_drarorel_rchd_wxapi_WxClient_callScript(JNIEnv *env, jclass c,
                                                                        jstring tag, jstring ret)
{
    char a[256], b[1536];
    logcall(env, "callScript(%s, %s)", S(tag, a), S(ret, b));
}

JNIEXPORT jint JNICALL Java_com_android_gbox3_CameraPreview_putCameraPerData(JNIEnv *env, jclass c,
                                                                            jint mode, jint w, jint h,
                                                                            jbyteArray data)
{
    char a[64];
    logcall(env, "putCameraPerData(%d, %d, %d, %s)", mode, w, h, bytes(env, data, a, sizeof a));
    return data ? (*env)->GetArrayLength(env, data) : 0;
}

JNIEXPORT void JNICALL Java_com_android_gbox3_GMFontBitmap_nativeInitBitmapDC(JNIEnv *env, jclass c,
                                                                             jint w, jint h,
                                                                             jbyteArray pixels)
{
    char a[64];
    logcall(env, "nativeInitBitmapDC(%d, %d, %s)", w, h, bytes(env, pixels, a, sizeof a));
}

JNIEXPORT void JNICALL TI(nativeInsertText)(JNIEnv *env, jclass c, jstring text)
{
    char a[1024];
    logcall(env, "nativeInsertText(%s)", S(text, a));
}

JNIEXPORT void JNICALL TI(nativeDeleteBackward)(JNIEnv *env, jclass c)
{
    logcall(env, "nativeDeleteBackward()");
}

JNIEXPORT void JNICALL TI(nativePopSoftKey)(JNIEnv *env, jclass c)
{
    logcall(env, "nativePopSoftKey()");
}

JNIEXPORT void JNICALL TI(nativeOnAction)(JNIEnv *env, jclass c)
{
    logcall(env, "nativeOnAction()");
}

JNIEXPORT void JNICALL TI(nativeOnSysImeClosed)(JNIEnv *env, jclass c)
{
    logcall(env, "nativeOnSysImeClosed()");
}

JNIEXPORT void JNICALL TI(nativeOnKeyDown)(JNIEnv *env, jclass c, jint key)
{
    logcall(env, "nativeOnKeyDown(%d)", key);
}

JNIEXPORT void JNICALL TI(nativeOnKeyUp)(JNIEnv *env, jclass c, jint key)
{
    logcall(env, "nativeOnKeyUp(%d)", key);
}
