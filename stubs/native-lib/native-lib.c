/*
 * Stand-in for the native renderer and its 3D asset engine (the natives of GLRenderer,
 * ShadowRenderer, UffAsset and ScanConfiguration). It draws nothing and knows no UFF format:
 * an asset is the bytes it was loaded from, and the renderer keeps the state that the Java side
 * reads back (camera, view settings, scan offset matrix, scan scale, playing, margins, limits).
 * Every call that changes the scene is written to the Android log under the tag "native-lib".
 */
#include <jni.h>
#include <float.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct Asset {
    unsigned char *data;
    long size;
    int cleared, frame, textures;
    struct Asset *prev, *next;
} Asset;

typedef struct {
    int flags;
} Scan;

typedef struct {
    jint count;
    jfloat range, parallax;
} Views;

typedef struct {
    /* target x y z, orientation, elevation, roll, distance, fov: the layout of GLRenderer.Camera */
    jfloat camera[8];
    Views views[2];
    jfloat offset[16];
    jfloat scanScale;
    int playing, width, height, assets;
    float margin[4];
    float targetMin[2], targetMax[2], maxHeight;
    float distanceMin, distanceMax;
    float yawMin, yawMax, pitchMin, pitchMax;
    Asset *model, *scan, *scene, *animation, *cameraAnimation;
} Renderer;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Asset *live;
static int liveCount;
static long liveBytes;

static void trace(JNIEnv *env, const char *format, ...)
{
    char text[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(text, sizeof text, format, args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) return;
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "native-lib"), message = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, log, d, tag, message);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, message);
    (*env)->DeleteLocalRef(env, log);
}

/* A Java string as UTF-8 in a caller's buffer; "null" for null. */
static const char *utf(JNIEnv *env, jstring s, char *buffer, size_t size)
{
    if (!s) return "null";
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buffer, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return buffer;
}

static void *address(JNIEnv *env, jobject buffer)
{
    return buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
}

#define RENDERER ((Renderer *)address(env, instance))
#define ASSET(b) ((Asset *)address(env, b))

static float clamp(float value, float minimum, float maximum)
{
    return value < minimum ? minimum : value > maximum ? maximum : value;
}

/* ---- GLRenderer ---- */

JNIEXPORT jobject JNICALL Java_co_selvevik_GLRenderer_create(JNIEnv *env, jclass type, jclass rendererClass)
{
    Renderer *r = calloc(1, sizeof(Renderer));
    r->camera[6] = 5.0f;
    r->camera[7] = 45.0f;
    for (int i = 0; i < 16; i += 5) r->offset[i] = 1.0f;
    r->scanScale = 1.0f;
    r->targetMin[0] = r->targetMin[1] = -FLT_MAX;
    r->targetMax[0] = r->targetMax[1] = r->maxHeight = FLT_MAX;
    r->distanceMin = 0.0f;
    r->distanceMax = FLT_MAX;
    r->yawMin = -FLT_MAX;
    r->yawMax = FLT_MAX;
    r->pitchMin = -90.0f;
    r->pitchMax = 90.0f;
    jmethodID init = (*env)->GetMethodID(env, rendererClass, "<init>", "(Ljava/nio/ByteBuffer;)V");
    if (!init) { free(r); return NULL; }
    return (*env)->NewObject(env, rendererClass, init, (*env)->NewDirectByteBuffer(env, r, sizeof(Renderer)));
}

JNIEXPORT void JNICALL Java_co_selvevik_GLRenderer_release(JNIEnv *env, jclass type, jobject instance)
{
    free(RENDERER);
}

JNIEXPORT jobject JNICALL Java_co_selvevik_GLRenderer_getCamera(JNIEnv *env, jclass type, jobject instance)
{
    return (*env)->NewDirectByteBuffer(env, RENDERER->camera, sizeof RENDERER->camera);
}

JNIEXPORT jobject JNICALL Java_co_selvevik_GLRenderer_getViewSettings(JNIEnv *env, jclass type, jobject instance, jboolean vertical)
{
    return (*env)->NewDirectByteBuffer(env, &RENDERER->views[vertical ? 1 : 0], sizeof(Views));
}

JNIEXPORT void JNICALL Java_co_selvevik_GLRenderer_initializeGL(JNIEnv *env, jclass type, jobject instance, jobject config)
{
    trace(env, "initializeGL");
}

JNIEXPORT void JNICALL Java_co_selvevik_GLRenderer_resizeGL(JNIEnv *env, jclass type, jobject instance, jint width, jint height)
{
    RENDERER->width = width;
    RENDERER->height = height;
}

JNIEXPORT void JNICALL Java_co_selvevik_GLRenderer_paintGL(JNIEnv *env, jclass type, jobject instance)
{
}

JNIEXPORT void JNICALL Java_co_selvevik_GLRenderer_clear(JNIEnv *env, jclass type, jobject instance)
{
    Renderer *r = RENDERER;
    r->model = r->scan = r->scene = r->animation = r->cameraAnimation = NULL;
    r->assets = 0;
    trace(env, "clear");
}

JNIEXPORT void JNICALL Java_co_selvevik_GLRenderer_addAsset(JNIEnv *env, jclass type, jobject instance, jobject asset)
{
    trace(env, "addAsset %p assets=%d", ASSET(asset), ++RENDERER->assets);
}

JNIEXPORT void JNICALL Java_co_selvevik_GLRenderer_removeAsset(JNIEnv *env, jclass type, jobject instance, jobject asset)
{
    trace(env, "removeAsset %p assets=%d", ASSET(asset), --RENDERER->assets);
}

JNIEXPORT jint JNICALL Java_co_selvevik_GLRenderer_applyAttribute(JNIEnv *env, jclass type, jobject instance, jobject asset,
                                                                   jstring nodeGroups, jstring attribute, jstring values)
{
    char a[256], b[256], c[256];
    trace(env, "applyAttribute %p nodeGroups=%s attribute=%s value=%s", ASSET(asset), utf(env, nodeGroups, a, sizeof a),
          utf(env, attribute, b, sizeof b), utf(env, values, c, sizeof c));
    return 0; /* the stand-in knows no nodes */
}

JNIEXPORT void JNICALL Java_co_selvevik_GLRenderer_setCameraFromNodes(JNIEnv *env, jclass type, jobject instance, jobject asset,
                                                                       jstring a, jstring b, jfloatArray ranges)
{
    char x[256], y[256];
    trace(env, "setCameraFromNodes %s %s", utf(env, a, x, sizeof x), utf(env, b, y, sizeof y));
}

JNIEXPORT jint JNICALL Java_co_selvevik_GLRenderer_getMemoryUsage(JNIEnv *env, jclass type, jint which)
{
    pthread_mutex_lock(&lock);
    jint bytes = (jint)liveBytes;
    pthread_mutex_unlock(&lock);
    return bytes;
}

/* ---- ShadowRenderer ---- */

#define SHADOW(name) Java_co_selvevik_shadow_ShadowRenderer_##name

JNIEXPORT jobject JNICALL SHADOW(getScanOffsetMatrix)(JNIEnv *env, jclass type, jobject instance)
{
    return (*env)->NewDirectByteBuffer(env, RENDERER->offset, sizeof RENDERER->offset);
}

JNIEXPORT jfloat JNICALL SHADOW(getScanScale)(JNIEnv *env, jclass type, jobject instance) { return RENDERER->scanScale; }
JNIEXPORT void JNICALL SHADOW(setScanScale)(JNIEnv *env, jclass type, jobject instance, jfloat scale) { RENDERER->scanScale = scale; }
JNIEXPORT jboolean JNICALL SHADOW(isPlaying)(JNIEnv *env, jclass type, jobject instance) { return (jboolean)RENDERER->playing; }
JNIEXPORT void JNICALL SHADOW(play)(JNIEnv *env, jclass type, jobject instance, jboolean state) { RENDERER->playing = state; }

JNIEXPORT void JNICALL SHADOW(setModel)(JNIEnv *env, jclass type, jobject instance, jobject asset, jstring name)
{
    char n[256];
    RENDERER->model = ASSET(asset);
    trace(env, "setModel %p namespace=%s", ASSET(asset), utf(env, name, n, sizeof n));
}

JNIEXPORT void JNICALL SHADOW(setScan)(JNIEnv *env, jclass type, jobject instance, jobject asset)
{
    RENDERER->scan = ASSET(asset);
    trace(env, "setScan %p", ASSET(asset));
}

JNIEXPORT void JNICALL SHADOW(setScene)(JNIEnv *env, jclass type, jobject instance, jobject asset)
{
    RENDERER->scene = ASSET(asset);
    trace(env, "setScene %p", ASSET(asset));
}

JNIEXPORT void JNICALL SHADOW(setAnimation)(JNIEnv *env, jclass type, jobject instance, jobject asset, jfloat duration, jboolean autoReverse)
{
    RENDERER->animation = ASSET(asset);
    trace(env, "setAnimation %p duration=%g autoReverse=%d", ASSET(asset), duration, autoReverse);
}

JNIEXPORT void JNICALL SHADOW(setCameraAnimation)(JNIEnv *env, jclass type, jobject instance, jobject asset,
                                                   jstring boneName, jstring modelName, jfloatArray offset)
{
    char b[256], m[256];
    jfloat o[3] = {0, 0, 0};
    if (offset) (*env)->GetFloatArrayRegion(env, offset, 0, 3, o);
    RENDERER->cameraAnimation = ASSET(asset);
    trace(env, "setCameraAnimation %p bone=%s model=%s offset=%g,%g,%g", ASSET(asset), utf(env, boneName, b, sizeof b),
          utf(env, modelName, m, sizeof m), o[0], o[1], o[2]);
}

JNIEXPORT void JNICALL SHADOW(setOutfit)(JNIEnv *env, jclass type, jobject instance, jstring ns, jobject asset, jstring boneName)
{
    char n[256], b[256];
    trace(env, "setOutfit %s %p bone=%s", utf(env, ns, n, sizeof n), ASSET(asset), utf(env, boneName, b, sizeof b));
}

JNIEXPORT void JNICALL SHADOW(addOrRemoveModelOrOutfitBoundary)(JNIEnv *env, jclass type, jobject instance, jstring boneName, jfloat dimension,
                                                                jint direction, jboolean add, jstring outfit, jstring origin)
{
    char b[256], n[256], o[256];
    trace(env, "%s boundary bone=%s dimension=%g direction=%d outfit=%s origin=%s", add ? "add" : "remove", utf(env, boneName, b, sizeof b),
          dimension, direction, utf(env, outfit, n, sizeof n), utf(env, origin, o, sizeof o));
}

JNIEXPORT void JNICALL SHADOW(addOrRemoveModelOrOutfitBoneScale)(JNIEnv *env, jclass type, jobject instance, jstring boneName, jfloat x,
                                                                 jfloat y, jfloat z, jboolean add, jstring outfit, jstring origin)
{
    char b[256], n[256], o[256];
    trace(env, "%s bone scale bone=%s scale=%g,%g,%g outfit=%s origin=%s", add ? "add" : "remove", utf(env, boneName, b, sizeof b),
          x, y, z, utf(env, outfit, n, sizeof n), utf(env, origin, o, sizeof o));
}

JNIEXPORT void JNICALL SHADOW(updateBoundaries)(JNIEnv *env, jclass type, jobject instance) { trace(env, "updateBoundaries"); }
JNIEXPORT void JNICALL SHADOW(resetModelAndOutfits)(JNIEnv *env, jclass type, jobject instance) { trace(env, "resetModelAndOutfits"); }

JNIEXPORT jstring JNICALL SHADOW(updateScan)(JNIEnv *env, jclass type, jobject instance, jstring method, jstring parameter)
{
    char m[256];
    trace(env, "updateScan %s", utf(env, method, m, sizeof m));
    return RENDERER->scan ? NULL : (*env)->NewStringUTF(env, "No scan to update");
}

JNIEXPORT jstring JNICALL SHADOW(adjustScan)(JNIEnv *env, jclass type, jobject instance, jstring parameters)
{
    char p[256];
    trace(env, "adjustScan %s", utf(env, parameters, p, sizeof p));
    return RENDERER->scan ? NULL : (*env)->NewStringUTF(env, "No scan to adjust");
}

/* The camera: orientation and elevation in degrees, the target in scene units. */
JNIEXPORT void JNICALL SHADOW(rotate)(JNIEnv *env, jclass type, jobject instance, jfloat yaw, jfloat pitch, jfloat width, jfloat height)
{
    Renderer *r = RENDERER;
    if (width > 0) r->camera[3] = clamp(r->camera[3] + 180.0f * yaw / width, r->yawMin, r->yawMax);
    if (height > 0) r->camera[4] = clamp(r->camera[4] + 180.0f * pitch / height, r->pitchMin, r->pitchMax);
}

JNIEXPORT void JNICALL SHADOW(pan)(JNIEnv *env, jclass type, jobject instance, jfloat dx, jfloat dy, jfloat width, jfloat height)
{
    Renderer *r = RENDERER;
    if (width > 0) r->camera[0] = clamp(r->camera[0] + dx * r->camera[6] / width, r->targetMin[0], r->targetMax[0]);
    if (height > 0) r->camera[1] = clamp(r->camera[1] - dy * r->camera[6] / height, r->targetMin[1], fminf(r->targetMax[1], r->maxHeight));
}

JNIEXPORT void JNICALL SHADOW(zoom)(JNIEnv *env, jclass type, jobject instance, jfloat factor)
{
    Renderer *r = RENDERER;
    if (factor > 0) r->camera[6] = clamp(r->camera[6] / factor, r->distanceMin, r->distanceMax);
}

JNIEXPORT void JNICALL SHADOW(setCameraTargetLimits)(JNIEnv *env, jclass type, jobject instance, jfloat minX, jfloat maxX, jfloat minY,
                                                     jfloat maxY, jfloat maxHeight)
{
    Renderer *r = RENDERER;
    r->targetMin[0] = minX; r->targetMax[0] = maxX;
    r->targetMin[1] = minY; r->targetMax[1] = maxY;
    r->maxHeight = maxHeight;
    r->camera[0] = clamp(r->camera[0], minX, maxX);
    r->camera[1] = clamp(r->camera[1], minY, fminf(maxY, maxHeight));
}

JNIEXPORT void JNICALL SHADOW(setCameraDistanceLimits)(JNIEnv *env, jclass type, jobject instance, jfloat minimum, jfloat maximum)
{
    Renderer *r = RENDERER;
    r->distanceMin = minimum;
    r->distanceMax = maximum;
    r->camera[6] = clamp(r->camera[6], minimum, maximum);
}

/* Taken in the order of the native's declaration: yaw, then pitch, then roll. */
JNIEXPORT void JNICALL SHADOW(setCameraRotationLimits)(JNIEnv *env, jclass type, jobject instance, jfloat minYaw, jfloat maxYaw,
                                                       jfloat minPitch, jfloat maxPitch, jfloat minRoll, jfloat maxRoll)
{
    Renderer *r = RENDERER;
    r->pitchMin = minPitch; r->pitchMax = maxPitch;
    r->yawMin = minYaw; r->yawMax = maxYaw;
    r->camera[4] = clamp(r->camera[4], minPitch, maxPitch);
    r->camera[3] = clamp(r->camera[3], minYaw, maxYaw);
    r->camera[5] = clamp(r->camera[5], minRoll, maxRoll);
}

JNIEXPORT void JNICALL SHADOW(setMargin)(JNIEnv *env, jclass type, jobject instance, jfloat top, jfloat right, jfloat bottom, jfloat left)
{
    Renderer *r = RENDERER;
    r->margin[0] = top; r->margin[1] = right; r->margin[2] = bottom; r->margin[3] = left;
}

JNIEXPORT void JNICALL SHADOW(enableCameraAnimation)(JNIEnv *env, jclass type, jobject instance, jboolean enabled, jfloat intensity)
{
    trace(env, "enableCameraAnimation %d %g", enabled, intensity);
}

/* ---- UffAsset ---- */

#define UFF(name) Java_co_selvevik_UffAsset_##name

/* Reads the whole channel; null for an empty one. A failing read leaves its exception to Java. */
JNIEXPORT jobject JNICALL UFF(load)(JNIEnv *env, jclass type, jobject channel)
{
    jclass channelClass = (*env)->GetObjectClass(env, channel);
    jmethodID read = (*env)->GetMethodID(env, channelClass, "read", "(Ljava/nio/ByteBuffer;)I");
    jclass bufferClass = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jmethodID clear = (*env)->GetMethodID(env, bufferClass, "clear", "()Ljava/nio/ByteBuffer;");
    unsigned char chunk[65536], *data = NULL;
    jobject buffer = (*env)->NewDirectByteBuffer(env, chunk, sizeof chunk);
    long size = 0;
    for (;;) {
        (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, buffer, clear));
        jint n = (*env)->CallIntMethod(env, channel, read, buffer);
        if ((*env)->ExceptionCheck(env)) { free(data); return NULL; }
        if (n < 0) break;
        data = realloc(data, size + n);
        memcpy(data + size, chunk, n);
        size += n;
    }
    if (size == 0) { free(data); return NULL; }
    Asset *asset = calloc(1, sizeof(Asset));
    asset->data = data;
    asset->size = size;
    pthread_mutex_lock(&lock);
    asset->next = live;
    if (live) live->prev = asset;
    live = asset;
    liveCount++;
    liveBytes += size;
    pthread_mutex_unlock(&lock);
    jmethodID init = (*env)->GetMethodID(env, type, "<init>", "(Ljava/nio/ByteBuffer;)V");
    return (*env)->NewObject(env, type, init, (*env)->NewDirectByteBuffer(env, asset, sizeof(Asset)));
}

JNIEXPORT void JNICALL UFF(release)(JNIEnv *env, jclass type, jobject instance)
{
    Asset *asset = ASSET(instance);
    pthread_mutex_lock(&lock);
    if (asset->prev) asset->prev->next = asset->next; else live = asset->next;
    if (asset->next) asset->next->prev = asset->prev;
    liveCount--;
    liveBytes -= asset->size;
    pthread_mutex_unlock(&lock);
    free(asset->data);
    free(asset);
}

JNIEXPORT jint JNICALL UFF(getInstanceCount)(JNIEnv *env, jclass type, jint which)
{
    pthread_mutex_lock(&lock);
    jint count = liveCount;
    pthread_mutex_unlock(&lock);
    return count;
}

JNIEXPORT void JNICALL UFF(clear)(JNIEnv *env, jclass type, jobject instance) { ASSET(instance)->cleared = 1; }
JNIEXPORT jboolean JNICALL UFF(isCleared)(JNIEnv *env, jclass type, jobject instance) { return (jboolean)ASSET(instance)->cleared; }
JNIEXPORT void JNICALL UFF(animate)(JNIEnv *env, jclass type, jobject instance, jint frame) { ASSET(instance)->frame = frame; }

/* The stand-in's assets hold no animation keys: each spans one second from 0, whatever its frame. */
JNIEXPORT jint JNICALL UFF(startTime)(JNIEnv *env, jclass type, jobject instance) { return 0; }
JNIEXPORT jint JNICALL UFF(endTime)(JNIEnv *env, jclass type, jobject instance) { return 1000; }

JNIEXPORT jint JNICALL UFF(setTexture)(JNIEnv *env, jclass type, jobject instance, jstring name, jint offset, jobject source,
                                       jstring path, jint tag)
{
    char p[256];
    trace(env, "setTexture %s offset=%d tag=%d", utf(env, name, p, sizeof p), offset, tag);
    return ++ASSET(instance)->textures;
}

JNIEXPORT jobject JNICALL UFF(getScanConfiguration)(JNIEnv *env, jclass type, jobject instance)
{
    jclass scanClass = (*env)->FindClass(env, "co/selvevik/ScanConfiguration");
    jmethodID init = (*env)->GetMethodID(env, scanClass, "<init>", "(Ljava/nio/ByteBuffer;)V");
    Scan *scan = calloc(1, sizeof(Scan));
    return (*env)->NewObject(env, scanClass, init, (*env)->NewDirectByteBuffer(env, scan, sizeof(Scan)));
}

JNIEXPORT jboolean JNICALL UFF(getScanSkinColor)(JNIEnv *env, jclass type, jobject instance, jfloatArray color) { return JNI_FALSE; }

JNIEXPORT jboolean JNICALL UFF(getNodeMatrix)(JNIEnv *env, jclass type, jobject instance, jstring node, jfloatArray matrix,
                                              jint mode, jint time, jint index)
{
    return JNI_FALSE;
}

JNIEXPORT void JNICALL UFF(setAnimation)(JNIEnv *env, jclass type, jobject instance, jobject source, jstring nodeGroups, jfloat speed, jint key)
{
    char g[256];
    trace(env, "asset setAnimation %p nodeGroups=%s speed=%g", ASSET(source), utf(env, nodeGroups, g, sizeof g), speed);
}

JNIEXPORT void JNICALL UFF(setSkeleton)(JNIEnv *env, jclass type, jobject instance, jobject source, jstring nodeGroups)
{
    char f[256];
    trace(env, "asset setSkeleton %p nodeGroups=%s", ASSET(source), utf(env, nodeGroups, f, sizeof f));
}

/* ---- ScanConfiguration ---- */

JNIEXPORT jint JNICALL Java_co_selvevik_ScanConfiguration_getFlags(JNIEnv *env, jclass type, jobject instance)
{
    return ((Scan *)address(env, instance))->flags;
}

JNIEXPORT void JNICALL Java_co_selvevik_ScanConfiguration_release(JNIEnv *env, jclass type, jobject instance)
{
    free(address(env, instance));
}
