/*
 * rect_detect.c - JNI helpers for io.calrivel.perspective.Native.
 *
 * getPoints():  finds the four corners of a bright document on a darker
 *               background (Otsu threshold, largest bright connected
 *               component, extreme points of that component).
 * cropBitmap(): perspective-warps a quadrilateral to an upright rectangle
 *               using a square-to-quad homography and bilinear sampling.
 *
 * Pixels are accessed only through the Java android.graphics.Bitmap API
 * (getWidth/getHeight/getPixels/createBitmap), never through jnigraphics,
 * so the library behaves the same on Android and under Robolectric.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#define MAX_OUT_SIDE 16384 /* refuse absurd output sizes */

/* Copies all ARGB pixels of a Bitmap into a malloc'd buffer (caller frees). */
static jint *read_pixels(JNIEnv *env, jobject bitmap, int *out_w, int *out_h)
{
    if (bitmap == NULL) return NULL;
    jclass cls = (*env)->FindClass(env, "android/graphics/Bitmap");
    if (cls == NULL) return NULL;
    jmethodID get_w = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    jmethodID get_h = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    jmethodID get_px = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    (*env)->DeleteLocalRef(env, cls);
    if (get_w == NULL || get_h == NULL || get_px == NULL) return NULL;

    int w = (*env)->CallIntMethod(env, bitmap, get_w);
    if ((*env)->ExceptionCheck(env)) return NULL;
    int h = (*env)->CallIntMethod(env, bitmap, get_h);
    if ((*env)->ExceptionCheck(env) || w <= 0 || h <= 0 || (long long)w * h > 0x7fffffffLL / 4)
        return NULL;

    jintArray arr = (*env)->NewIntArray(env, w * h);
    if (arr == NULL) return NULL;
    (*env)->CallVoidMethod(env, bitmap, get_px, arr, 0, w, 0, 0, w, h);
    jint *px = NULL;
    if (!(*env)->ExceptionCheck(env)) {
        px = malloc(sizeof(jint) * (size_t)w * h);
        if (px != NULL) (*env)->GetIntArrayRegion(env, arr, 0, w * h, px);
    }
    (*env)->DeleteLocalRef(env, arr);
    *out_w = w;
    *out_h = h;
    return px;
}

/* Builds an ARGB_8888 Bitmap from an int array via Bitmap.createBitmap. */
static jobject create_bitmap(JNIEnv *env, const jint *px, int w, int h)
{
    jclass cls = (*env)->FindClass(env, "android/graphics/Bitmap");
    if (cls == NULL) return NULL;
    jclass cfg_cls = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    if (cfg_cls == NULL) { (*env)->DeleteLocalRef(env, cls); return NULL; }

    jobject result = NULL;
    jmethodID create = (*env)->GetStaticMethodID(env, cls, "createBitmap",
        "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    jfieldID argb_id = (*env)->GetStaticFieldID(env, cfg_cls, "ARGB_8888",
        "Landroid/graphics/Bitmap$Config;");
    if (create != NULL && argb_id != NULL) {
        jobject argb = (*env)->GetStaticObjectField(env, cfg_cls, argb_id);
        jintArray arr = (*env)->NewIntArray(env, w * h);
        if (argb != NULL && arr != NULL) {
            (*env)->SetIntArrayRegion(env, arr, 0, w * h, px);
            result = (*env)->CallStaticObjectMethod(env, cls, create, arr, w, h, argb);
            if ((*env)->ExceptionCheck(env)) result = NULL;
        }
        if (arr != NULL) (*env)->DeleteLocalRef(env, arr);
        if (argb != NULL) (*env)->DeleteLocalRef(env, argb);
    }
    (*env)->DeleteLocalRef(env, cfg_cls);
    (*env)->DeleteLocalRef(env, cls);
    return result;
}

/* Otsu threshold of a 256-bin histogram; returns -1 if there is no contrast. */
static int otsu_threshold(const long *hist, long total)
{
    int lo = 0, hi = 255;
    while (lo < 256 && hist[lo] == 0) lo++;
    while (hi >= 0 && hist[hi] == 0) hi--;
    if (hi - lo < 16) return -1; /* (nearly) uniform image */

    double sum_all = 0;
    for (int i = 0; i < 256; i++) sum_all += (double)i * hist[i];
    double sum_b = 0, best_var = -1;
    long w_b = 0;
    int best_t = -1;
    for (int t = 0; t < 256; t++) {
        w_b += hist[t];
        if (w_b == 0) continue;
        long w_f = total - w_b;
        if (w_f == 0) break;
        sum_b += (double)t * hist[t];
        double m_b = sum_b / w_b, m_f = (sum_all - sum_b) / w_f;
        double var = (double)w_b * w_f * (m_b - m_f) * (m_b - m_f);
        if (var > best_var) { best_var = var; best_t = t; }
    }
    return best_t;
}

/* Area of the quadrilateral q = x0,y0,...,x3,y3 (shoelace formula). */
static double quad_area(const float *q)
{
    double a = 0;
    for (int i = 0; i < 4; i++) {
        int j = (i + 1) % 4;
        a += (double)q[2 * i] * q[2 * j + 1] - (double)q[2 * j] * q[2 * i + 1];
    }
    return fabs(a) / 2;
}

/*
 * Corners of the pixels labelled `lab` as extreme points along four
 * directions dirs[k] = (dx, dy): the first pixel maximising dx*x + dy*y.
 */
static void extreme_points(const int *label, int lab, int w, int h, const int dirs[4][2], float *q)
{
    for (int k = 0; k < 4; k++) {
        long best = 0;
        int found = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (label[(long)y * w + x] != lab) continue;
                long v = (long)dirs[k][0] * x + (long)dirs[k][1] * y;
                if (!found || v > best) {
                    best = v; found = 1;
                    q[2 * k] = (float)x;
                    q[2 * k + 1] = (float)y;
                }
            }
        }
    }
}

JNIEXPORT jfloatArray JNICALL
Java_io_calrivel_perspective_Native_getPoints(JNIEnv *env, jclass clazz, jobject bitmap)
{
    (void)clazz;
    int w = 0, h = 0;
    jint *px = read_pixels(env, bitmap, &w, &h);
    if (px == NULL) return NULL;
    long n = (long)w * h;

    /* Gray conversion (ITU-R 601 luma) and histogram. */
    unsigned char *gray = malloc((size_t)n);
    int *label = calloc((size_t)n, sizeof(int)); /* 0 = unvisited */
    int *stack = malloc(sizeof(int) * (size_t)n);
    jfloatArray result = NULL;
    if (gray == NULL || label == NULL || stack == NULL) goto done;

    long hist[256] = {0};
    for (long i = 0; i < n; i++) {
        uint32_t p = (uint32_t)px[i];
        int g = (int)((((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000);
        gray[i] = (unsigned char)g;
        hist[g]++;
    }
    int t = otsu_threshold(hist, n);
    if (t < 0) goto done;

    /* Largest 4-connected component of bright pixels (gray > t), iterative flood fill. */
    int best_n = 0, best_label = 0, cur_label = 0;
    for (long s = 0; s < n; s++) {
        if (gray[s] <= t || label[s] != 0) continue;
        cur_label++;
        int sp = 0, cnt = 0;
        stack[sp++] = (int)s;
        label[s] = cur_label;
        while (sp > 0) {
            int i = stack[--sp];
            cnt++;
            int x = i % w, y = i / w;
            int nb[4] = { x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1,
                          y > 0 ? i - w : -1, y < h - 1 ? i + w : -1 };
            for (int k = 0; k < 4; k++) {
                int j = nb[k];
                if (j >= 0 && label[j] == 0 && gray[j] > t) { label[j] = cur_label; stack[sp++] = j; }
            }
        }
        if (cnt > best_n) { best_n = cnt; best_label = cur_label; }
    }
    if (best_n == 0 || best_n < n / 100) goto done; /* region too small (< 1 % of the image) */

    /*
     * Two candidate corner sets, both ordered TL, BL, BR, TR (counter-clockwise
     * on screen): diagonal extremes (min x+y, min x-y, max x+y, max x-y) suit
     * upright or moderately tilted documents; axis extremes (min x, max y,
     * max x, min y) suit documents rotated by about 45 degrees. Keep the
     * candidate enclosing the larger area.
     */
    static const int diag[4][2] = { {-1, -1}, {-1, 1}, {1, 1}, {1, -1} };
    static const int axis[4][2] = { {-1, 0}, {0, 1}, {1, 0}, {0, -1} };
    float qd[8], qa[8];
    extreme_points(label, best_label, w, h, diag, qd);
    extreme_points(label, best_label, w, h, axis, qa);
    const float *q = quad_area(qa) > 1.05 * quad_area(qd) ? qa : qd;
    if (quad_area(q) < 0.005 * n) goto done; /* degenerate quadrilateral */

    result = (*env)->NewFloatArray(env, 8);
    if (result != NULL) (*env)->SetFloatArrayRegion(env, result, 0, 8, q);

done:
    free(stack);
    free(label);
    free(gray);
    free(px);
    return result;
}

/* Bilinear sample of src (sw x sh) at continuous pixel coordinates; edges clamp. */
static jint sample_bilinear(const jint *src, int sw, int sh, double x, double y)
{
    x -= 0.5; /* pixel k has its centre at k + 0.5 */
    y -= 0.5;
    if (x < 0) x = 0;
    if (y < 0) y = 0;
    if (x > sw - 1) x = sw - 1;
    if (y > sh - 1) y = sh - 1;
    int x0 = (int)x, y0 = (int)y;
    int x1 = x0 + 1 < sw ? x0 + 1 : x0, y1 = y0 + 1 < sh ? y0 + 1 : y0;
    double fx = x - x0, fy = y - y0;
    uint32_t p00 = (uint32_t)src[y0 * sw + x0], p10 = (uint32_t)src[y0 * sw + x1];
    uint32_t p01 = (uint32_t)src[y1 * sw + x0], p11 = (uint32_t)src[y1 * sw + x1];
    uint32_t out = 0;
    for (int shift = 0; shift < 32; shift += 8) { /* each of B, G, R, A */
        double top = ((p00 >> shift) & 0xff) * (1 - fx) + ((p10 >> shift) & 0xff) * fx;
        double bot = ((p01 >> shift) & 0xff) * (1 - fx) + ((p11 >> shift) & 0xff) * fx;
        int v = (int)lround(top * (1 - fy) + bot * fy);
        out |= (uint32_t)(v < 0 ? 0 : v > 255 ? 255 : v) << shift;
    }
    return (jint)out;
}

JNIEXPORT jobject JNICALL
Java_io_calrivel_perspective_Native_cropBitmap(JNIEnv *env, jclass clazz, jobject src, jfloatArray coords)
{
    (void)clazz;
    if (src == NULL || coords == NULL || (*env)->GetArrayLength(env, coords) < 8) return NULL;
    float p[8];
    (*env)->GetFloatArrayRegion(env, coords, 0, 8, p);
    for (int i = 0; i < 8; i++)
        if (!isfinite(p[i])) return NULL;

    /* Output size: the longer of the opposite edges. P0 TL, P1 BL, P2 BR, P3 TR. */
    double top = hypot(p[6] - p[0], p[7] - p[1]), bottom = hypot(p[4] - p[2], p[5] - p[3]);
    double left = hypot(p[2] - p[0], p[3] - p[1]), right = hypot(p[4] - p[6], p[5] - p[7]);
    long ow = lround(fmax(top, bottom)), oh = lround(fmax(left, right));
    if (ow < 1) ow = 1;
    if (oh < 1) oh = 1;
    if (ow > MAX_OUT_SIDE || oh > MAX_OUT_SIDE) return NULL;

    /*
     * Homography from the unit square to the quad (Heckbert's square-to-quad):
     * (0,0)->P0, (1,0)->P3, (1,1)->P2, (0,1)->P1.
     *   x = (a u + b v + c) / (g u + h v + 1),  y = (d u + e v + f) / (g u + h v + 1)
     */
    double x0 = p[0], y0 = p[1], x1 = p[6], y1 = p[7];
    double x2 = p[4], y2 = p[5], x3 = p[2], y3 = p[3];
    double sx = x0 - x1 + x2 - x3, sy = y0 - y1 + y2 - y3;
    double g = 0, hh = 0;
    double den = (x1 - x2) * (y3 - y2) - (x3 - x2) * (y1 - y2);
    if ((fabs(sx) > 1e-9 || fabs(sy) > 1e-9) && fabs(den) > 1e-12) {
        g = (sx * (y3 - y2) - (x3 - x2) * sy) / den;
        hh = ((x1 - x2) * sy - sx * (y1 - y2)) / den;
    }
    double a = x1 - x0 + g * x1, b = x3 - x0 + hh * x3, c = x0;
    double d = y1 - y0 + g * y1, e = y3 - y0 + hh * y3, f = y0;

    int sw = 0, sh = 0;
    jint *spx = read_pixels(env, src, &sw, &sh);
    if (spx == NULL) return NULL;
    jint *out = malloc(sizeof(jint) * (size_t)ow * oh);
    if (out == NULL) { free(spx); return NULL; }

    /* Sample at output pixel centres so that rotating the points rotates the result exactly. */
    for (long j = 0; j < oh; j++) {
        double v = (j + 0.5) / oh;
        for (long i = 0; i < ow; i++) {
            double u = (i + 0.5) / ow;
            double wz = g * u + hh * v + 1;
            if (fabs(wz) < 1e-12) wz = 1e-12;
            double x = (a * u + b * v + c) / wz, y = (d * u + e * v + f) / wz;
            out[j * ow + i] = sample_bilinear(spx, sw, sh, x, y);
        }
    }
    jobject result = create_bitmap(env, out, (int)ow, (int)oh);
    free(out);
    free(spx);
    return result;
}
