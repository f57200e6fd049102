/*
 * GIF natives of co.selvevik.android.FileSystem, on giflib: the information of a GIF, and a copy
 * of a range of its frames with a caption image blended over each.
 */
#include <jni.h>
#include <gif_lib.h>
#include <stdlib.h>
#include <string.h>

static jstring error(JNIEnv *env, const char *what, int code)
{
    char text[256];
    const char *reason = GifErrorString(code);
    snprintf(text, sizeof text, "%s : %s", what, reason ? reason : "unknown error");
    return (*env)->NewStringUTF(env, text);
}

/* Opens and reads a whole GIF; NULL with the giflib error code otherwise. */
static GifFileType *slurp(JNIEnv *env, jstring path, int *code)
{
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    GifFileType *gif = DGifOpenFileName(name, code);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (gif && DGifSlurp(gif) != GIF_OK) {
        *code = gif->Error;
        DGifCloseFile(gif, NULL);
        gif = NULL;
    }
    return gif;
}

static int isLoopBlock(const ExtensionBlock *block)
{
    return block->Function == APPLICATION_EXT_FUNC_CODE && block->ByteCount >= 11 && memcmp(block->Bytes, "NETSCAPE2.0", 11) == 0;
}

/* The NETSCAPE2.0 repetition count (0 = forever), or -1 when the GIF does not loop. */
static int loopCount(const GifFileType *gif)
{
    for (int i = 0; i < gif->ImageCount; ++i) {
        const SavedImage *image = &gif->SavedImages[i];
        for (int b = 0; b + 1 < image->ExtensionBlockCount; ++b) {
            const ExtensionBlock *data = &image->ExtensionBlocks[b + 1];
            if (isLoopBlock(&image->ExtensionBlocks[b]) && data->Function == CONTINUE_EXT_FUNC_CODE && data->ByteCount >= 3 && data->Bytes[0] == 1)
                return data->Bytes[1] | (data->Bytes[2] << 8);
        }
    }
    return -1;
}

JNIEXPORT jstring JNICALL Java_co_selvevik_android_FileSystem_getGifInfo(JNIEnv *env, jclass type, jstring source, jintArray out)
{
    int code = 0;
    GifFileType *gif = slurp(env, source, &code);
    if (!gif) return error(env, "Can't read GIF", code);
    jint info[5] = { gif->SWidth, gif->SHeight, gif->ImageCount, 0, loopCount(gif) };
    for (int i = 0; i < gif->ImageCount; ++i) {
        GraphicsControlBlock gcb;
        if (DGifSavedExtensionToGCB(gif, i, &gcb) == GIF_OK) info[3] += gcb.DelayTime * 10;
    }
    DGifCloseFile(gif, NULL);
    (*env)->SetIntArrayRegion(env, out, 0, 5, info);
    return NULL;
}

/* The caption's ARGB pixels at the given size, through the Bitmap's own methods. */
static jint *captionPixels(JNIEnv *env, jobject caption, int width, int height)
{
    jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
    jmethodID scale = (*env)->GetStaticMethodID(env, bitmapClass, "createScaledBitmap", "(Landroid/graphics/Bitmap;IIZ)Landroid/graphics/Bitmap;");
    jmethodID getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
    jobject scaled = (*env)->CallStaticObjectMethod(env, bitmapClass, scale, caption, width, height, JNI_TRUE);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jintArray array = (*env)->NewIntArray(env, width * height);
    (*env)->CallVoidMethod(env, scaled, getPixels, array, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jint *pixels = malloc(sizeof(jint) * width * height);
    (*env)->GetIntArrayRegion(env, array, 0, width * height, pixels);
    return pixels;
}

static int nearest(const ColorMapObject *map, int r, int g, int b, int skip)
{
    int best = 0, bestDistance = 0x7fffffff;
    for (int i = 0; i < map->ColorCount; ++i) {
        if (i == skip) continue;
        const GifColorType *c = &map->Colors[i];
        int d = (c->Red - r) * (c->Red - r) + (c->Green - g) * (c->Green - g) + (c->Blue - b) * (c->Blue - b);
        if (d < bestDistance) { bestDistance = d; best = i; }
    }
    return best;
}

/* Blends the caption over the frame's pixels by its alpha, mapped to the frame's colours. */
static void blend(SavedImage *frame, const ColorMapObject *globalMap, const jint *caption, int width, int height, int transparent)
{
    const GifImageDesc *d = &frame->ImageDesc;
    const ColorMapObject *map = d->ColorMap ? d->ColorMap : globalMap;
    if (!map) return;
    for (int y = 0; y < d->Height; ++y) {
        for (int x = 0; x < d->Width; ++x) {
            int cx = d->Left + x, cy = d->Top + y;
            if (cx >= width || cy >= height) continue;
            unsigned int argb = (unsigned int)caption[cy * width + cx];
            int a = argb >> 24, r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
            GifByteType *pixel = &frame->RasterBits[y * d->Width + x];
            if (a == 0) continue;
            if (*pixel == transparent) {
                if (a < 128) continue;
            } else {
                const GifColorType *base = &map->Colors[*pixel];
                r = (r * a + base->Red * (255 - a)) / 255;
                g = (g * a + base->Green * (255 - a)) / 255;
                b = (b * a + base->Blue * (255 - a)) / 255;
            }
            *pixel = (GifByteType)nearest(map, r, g, b, transparent);
        }
    }
}

JNIEXPORT jstring JNICALL Java_co_selvevik_android_FileSystem_createGifWithCaption(JNIEnv *env, jclass type, jstring source, jobject caption,
                                                                                  jstring target, jint start, jint end)
{
    int code = 0;
    GifFileType *in = slurp(env, source, &code);
    if (!in) return error(env, "Can't read source GIF", code);
    if (end < 0 || end >= in->ImageCount) end = in->ImageCount - 1;
    if (start < 0) start = 0;
    if (start > end) {
        DGifCloseFile(in, NULL);
        return (*env)->NewStringUTF(env, "Invalid frame range");
    }
    jint *pixels = captionPixels(env, caption, in->SWidth, in->SHeight);
    if (!pixels) {
        DGifCloseFile(in, NULL);
        return NULL; /* the Java exception is thrown on return */
    }

    const char *name = (*env)->GetStringUTFChars(env, target, NULL);
    GifFileType *out = EGifOpenFileName(name, false, &code);
    (*env)->ReleaseStringUTFChars(env, target, name);
    if (!out) {
        free(pixels);
        DGifCloseFile(in, NULL);
        return error(env, "Can't write target GIF", code);
    }
    out->SWidth = in->SWidth;
    out->SHeight = in->SHeight;
    out->SColorResolution = in->SColorResolution;
    out->SBackGroundColor = in->SBackGroundColor;
    out->AspectByte = in->AspectByte;
    out->SColorMap = in->SColorMap ? GifMakeMapObject(in->SColorMap->ColorCount, in->SColorMap->Colors) : NULL;

    for (int i = start; i <= end; ++i) {
        /* Extension blocks are added one by one: GifMakeSavedImage would share their bytes with the source. */
        SavedImage copy = in->SavedImages[i];
        copy.ExtensionBlockCount = 0;
        copy.ExtensionBlocks = NULL;
        SavedImage *frame = GifMakeSavedImage(out, &copy);
        /* The first frame carries the loop block: it stays ahead of the first frame kept. */
        const SavedImage *first = &in->SavedImages[0];
        for (int b = 0; i == start && start > 0 && b < first->ExtensionBlockCount; ++b) {
            const ExtensionBlock *block = &first->ExtensionBlocks[b];
            if (isLoopBlock(block) || (b > 0 && isLoopBlock(&first->ExtensionBlocks[b - 1]) && block->Function == CONTINUE_EXT_FUNC_CODE))
                GifAddExtensionBlock(&frame->ExtensionBlockCount, &frame->ExtensionBlocks, block->Function, block->ByteCount, block->Bytes);
        }
        for (int b = 0; b < in->SavedImages[i].ExtensionBlockCount; ++b) {
            const ExtensionBlock *block = &in->SavedImages[i].ExtensionBlocks[b];
            GifAddExtensionBlock(&frame->ExtensionBlockCount, &frame->ExtensionBlocks, block->Function, block->ByteCount, block->Bytes);
        }
        GraphicsControlBlock gcb;
        int transparent = DGifSavedExtensionToGCB(in, i, &gcb) == GIF_OK ? gcb.TransparentColor : NO_TRANSPARENT_COLOR;
        blend(frame, out->SColorMap, pixels, in->SWidth, in->SHeight, transparent);
    }
    free(pixels);
    DGifCloseFile(in, NULL);
    if (EGifSpew(out) != GIF_OK) return error(env, "Can't write target GIF", out->Error);
    return NULL;
}
