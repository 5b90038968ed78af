/* Stand-in for the native codec library libmyffmpeg (video decoder, YUV renderer, MP4 writer),
 * which can't be had here. A codec, a GL renderer and a muxer are not rebuilt:
 * - VideoDecoder "decodes" the plain frame format that the P2P device stand-in
 *   (stubs/java/com/ankoclient/p2pclient) sends:
 *     bytes 0-1 'P','F'; 2-3 width, 4-5 height (little-endian); 6 tile width, 7 tile height;
 *     then tile width * tile height RGB triplets,
 *   into a width x height ARGB picture (the tile stretched over it), kept as the decoder's current
 *   picture; anything else decodes to no picture.
 * - NativeGLRenderer: CreateYUVRenderFrame copies a decoded picture, FreeYUVRenderFrame frees a copy;
 *   the render keeps its rectangle, the scaling mode of the last draw (PushPrefs.tileOrDraw) and the
 *   last frame drawn (draw takes the frame over).
 * - MP4Record: mp4Init opens the named file and writes a header line, mp4WriteData appends each
 *   frame as (timestamp, length, bytes), mp4Close closes the file. It is not a real MP4 file. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

typedef struct {
    int width, height;
    uint32_t *pixels; /* ARGB */
} Picture;

typedef struct {
    int codec, width, height;
    Picture picture;
} Decoder;

typedef struct {
    int width, height, mode;
    int frames;
    Picture *current;
} Render;

static Picture *copy_picture(const Picture *src)
{
    Picture *p = malloc(sizeof(Picture));
    size_t size = (size_t)src->width * src->height * sizeof(uint32_t);
    p->width = src->width;
    p->height = src->height;
    p->pixels = malloc(size);
    memcpy(p->pixels, src->pixels, size);
    return p;
}

static void free_picture(Picture *p)
{
    if (p != NULL) {
        free(p->pixels);
        free(p);
    }
}

/* ---- com.lorbemex.decoder.VideoDecoder ---- */

JNIEXPORT jlong JNICALL Java_com_lorbemex_decoder_VideoDecoder_open(JNIEnv *env, jobject self,
        jbyteArray extra, jint width, jint height, jint codec)
{
    Decoder *d = calloc(1, sizeof(Decoder));
    d->codec = codec;
    d->width = width;
    d->height = height;
    return (jlong)(intptr_t)d;
}

JNIEXPORT jlong JNICALL Java_com_lorbemex_decoder_VideoDecoder_decodeFrame(JNIEnv *env, jobject self,
        jlong handle, jbyteArray data)
{
    Decoder *d = (Decoder *)(intptr_t)handle;
    jsize length = (*env)->GetArrayLength(env, data);
    if (length < 8) {
        return 0;
    }
    unsigned char header[8];
    (*env)->GetByteArrayRegion(env, data, 0, 8, (jbyte *)header);
    int width = header[2] | header[3] << 8, height = header[4] | header[5] << 8;
    int tw = header[6], th = header[7];
    if (header[0] != 'P' || header[1] != 'F' || width == 0 || height == 0 || tw == 0 || th == 0
            || length < 8 + tw * th * 3) {
        return 0;
    }
    unsigned char *tile = malloc(tw * th * 3);
    (*env)->GetByteArrayRegion(env, data, 8, tw * th * 3, (jbyte *)tile);
    Picture *p = &d->picture;
    if (p->width != width || p->height != height) {
        free(p->pixels);
        p->pixels = malloc((size_t)width * height * sizeof(uint32_t));
        p->width = width;
        p->height = height;
    }
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            unsigned char *rgb = tile + ((y * th / height) * tw + x * tw / width) * 3;
            p->pixels[y * width + x] = 0xFF000000u | rgb[0] << 16 | rgb[1] << 8 | rgb[2];
        }
    }
    free(tile);
    return (jlong)(intptr_t)p;
}

JNIEXPORT jint JNICALL Java_com_lorbemex_decoder_VideoDecoder_copyPicture(JNIEnv *env, jobject self,
        jlong handle, jintArray pixels, jint width, jint height)
{
    Picture *p = &((Decoder *)(intptr_t)handle)->picture;
    if (p->pixels == NULL || width <= 0 || height <= 0) {
        return -1;
    }
    jint *out = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            out[y * width + x] = (jint)p->pixels[(y * p->height / height) * p->width + x * p->width / width];
        }
    }
    (*env)->ReleaseIntArrayElements(env, pixels, out, 0);
    return 0;
}

JNIEXPORT void JNICALL Java_com_lorbemex_decoder_VideoDecoder_close(JNIEnv *env, jobject self, jlong handle)
{
    Decoder *d = (Decoder *)(intptr_t)handle;
    free(d->picture.pixels);
    free(d);
}

/* ---- com.lorbemex.render.NativeGLRenderer ---- */

JNIEXPORT jlong JNICALL Java_com_lorbemex_render_NativeGLRenderer_CreateYUVRenderFrame(JNIEnv *env, jclass cls,
        jlong frame)
{
    Picture *src = (Picture *)(intptr_t)frame;
    if (src == NULL || src->pixels == NULL) {
        return 0;
    }
    return (jlong)(intptr_t)copy_picture(src);
}

JNIEXPORT void JNICALL Java_com_lorbemex_render_NativeGLRenderer_FreeYUVRenderFrame(JNIEnv *env, jclass cls,
        jlong frame)
{
    free_picture((Picture *)(intptr_t)frame);
}

JNIEXPORT jlong JNICALL Java_com_lorbemex_render_NativeGLRenderer_createRender(JNIEnv *env, jobject self)
{
    return (jlong)(intptr_t)calloc(1, sizeof(Render));
}

JNIEXPORT void JNICALL Java_com_lorbemex_render_NativeGLRenderer_changeRect(JNIEnv *env, jobject self,
        jlong render, jint width, jint height)
{
    Render *r = (Render *)(intptr_t)render;
    if (r != NULL) {
        r->width = width;
        r->height = height;
    }
}

JNIEXPORT void JNICALL Java_com_lorbemex_render_NativeGLRenderer_draw(JNIEnv *env, jobject self,
        jlong render, jlong frame, jint mode)
{
    Render *r = (Render *)(intptr_t)render;
    if (r == NULL) {
        free_picture((Picture *)(intptr_t)frame);
        return;
    }
    free_picture(r->current);
    r->current = (Picture *)(intptr_t)frame;
    r->mode = mode;
    r->frames++;
}

JNIEXPORT void JNICALL Java_com_lorbemex_render_NativeGLRenderer_releaseRender(JNIEnv *env, jobject self,
        jlong render)
{
    Render *r = (Render *)(intptr_t)render;
    if (r != NULL) {
        free_picture(r->current);
        free(r);
    }
}

/* ---- com.lorbemex.suv.window.MP4Record ---- */

#define MAX_FILES 64
/* Handles are never reused, so a late second close of a finished recording cannot close another. */
static struct { int handle; FILE *file; } files[MAX_FILES];
static int next_handle = 1;
static pthread_mutex_t files_lock = PTHREAD_MUTEX_INITIALIZER;

static FILE *find_file(int handle)
{
    for (int i = 0; i < MAX_FILES; i++) {
        if (files[i].file != NULL && files[i].handle == handle) {
            return files[i].file;
        }
    }
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_lorbemex_suv_window_MP4Record_mp4Init(JNIEnv *env, jobject self,
        jstring name, jint width, jint height, jint fps, jint option)
{
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    FILE *f = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, name, path);
    if (f == NULL) {
        return 0;
    }
    fprintf(f, "plain-mp4 %d %d %d %d\n", width, height, fps, option);
    fflush(f);
    pthread_mutex_lock(&files_lock);
    for (int i = 0; i < MAX_FILES; i++) {
        if (files[i].file == NULL) {
            files[i].file = f;
            files[i].handle = next_handle++;
            pthread_mutex_unlock(&files_lock);
            return files[i].handle;
        }
    }
    pthread_mutex_unlock(&files_lock);
    fclose(f);
    return 0;
}

JNIEXPORT void JNICALL Java_com_lorbemex_suv_window_MP4Record_mp4WriteData(JNIEnv *env, jobject self,
        jint handle, jbyteArray data, jint length, jint timestamp)
{
    pthread_mutex_lock(&files_lock);
    FILE *f = find_file(handle);
    if (f != NULL) {
        int32_t record[2] = {timestamp, length};
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        fwrite(record, sizeof(record), 1, f);
        fwrite(bytes, 1, length, f);
        fflush(f);
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
    pthread_mutex_unlock(&files_lock);
}

JNIEXPORT void JNICALL Java_com_lorbemex_suv_window_MP4Record_mp4Close(JNIEnv *env, jobject self, jint handle)
{
    pthread_mutex_lock(&files_lock);
    for (int i = 0; i < MAX_FILES; i++) {
        if (files[i].file != NULL && files[i].handle == handle) {
            fclose(files[i].file);
            files[i].file = NULL;
        }
    }
    pthread_mutex_unlock(&files_lock);
}
