/*
 * photo_stamp: the photo engine behind ProcessImageActivity's native methods.
 * Integer maths only, so every platform gives the same bytes. No global state.
 * Conventions: clip mask 0xFF kept / 0 cut; tile byte != 0 ink; output res 0 black,
 * msk1 != 0 opaque. Sizes come from w/h or the param slots, never from array lengths.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define FN(n) Java_jp_co_dradania_vp_stcad10_ProcessImageActivity_##n
#define INF (1 << 28)
#define MIN(a, b) ((a) < (b) ? (a) : (b))
#define MAX(a, b) ((a) > (b) ? (a) : (b))
#define PARAM_MAX 22

typedef unsigned char u8;

static int len(JNIEnv *e, jarray a)
{
	return a ? (*e)->GetArrayLength(e, a) : -1;
}

/* copies the first n bytes of a, or NULL when a is missing or short */
static u8 *getb(JNIEnv *e, jbyteArray a, int n)
{
	u8 *b;
	if (n <= 0 || len(e, a) < n || !(b = malloc(n))) return NULL;
	(*e)->GetByteArrayRegion(e, a, 0, n, (jbyte *)b);
	return b;
}

static int luma(int r, int g, int b)
{
	return (77 * r + 150 * g + 29 * b + 128) >> 8;
}

/* edge map: 255 flat, lower = stronger edge (3x3 Sobel, border clamped) */
static void sobel(const u8 *g, int w, int h, u8 *out)
{
	int x, y, i, j, gx, gy, v, p[3][3];
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++) {
			for (j = 0; j < 3; j++)
				for (i = 0; i < 3; i++)
					p[j][i] = g[MIN(h - 1, MAX(0, y + j - 1)) * w + MIN(w - 1, MAX(0, x + i - 1))];
			gx = p[0][2] + 2 * p[1][2] + p[2][2] - p[0][0] - 2 * p[1][0] - p[2][0];
			gy = p[2][0] + 2 * p[2][1] + p[2][2] - p[0][0] - 2 * p[0][1] - p[0][2];
			v = (abs(gx) + abs(gy)) / 4;
			out[y * w + x] = (u8)(255 - MIN(255, v));
		}
}

/* block reduction w*h -> W*H: mean, or minimum when mn */
static u8 *reduce(const u8 *s, int w, int h, int W, int H, int mn)
{
	int X, Y, x, y, x0, x1, y0, y1, a, n;
	u8 *d = malloc(W * H);
	if (!d) return NULL;
	for (Y = 0; Y < H; Y++) {
		y0 = Y * h / H;
		y1 = MAX(y0 + 1, (Y + 1) * h / H);
		for (X = 0; X < W; X++) {
			x0 = X * w / W;
			x1 = MAX(x0 + 1, (X + 1) * w / W);
			a = mn ? 255 : 0;
			n = 0;
			for (y = y0; y < y1; y++)
				for (x = x0; x < x1; x++, n++)
					a = mn ? MIN(a, s[y * w + x]) : a + s[y * w + x];
			d[Y * W + X] = (u8)(mn ? a : a / n);
		}
	}
	return d;
}

/* 3-4 chamfer distance to the pixels where seed != 0 (3 per pixel) */
static int *chamfer(const u8 *seed, int W, int H)
{
	int x, y, i, v, *d = malloc(W * H * sizeof(int));
	if (!d) return NULL;
	for (i = 0; i < W * H; i++) d[i] = seed[i] ? 0 : INF;
	for (y = 0; y < H; y++)
		for (x = 0; x < W; x++) {
			i = y * W + x;
			v = d[i];
			if (x > 0) v = MIN(v, d[i - 1] + 3);
			if (y > 0) {
				v = MIN(v, d[i - W] + 3);
				if (x > 0) v = MIN(v, d[i - W - 1] + 4);
				if (x < W - 1) v = MIN(v, d[i - W + 1] + 4);
			}
			d[i] = v;
		}
	for (y = H - 1; y >= 0; y--)
		for (x = W - 1; x >= 0; x--) {
			i = y * W + x;
			v = d[i];
			if (x < W - 1) v = MIN(v, d[i + 1] + 3);
			if (y < H - 1) {
				v = MIN(v, d[i + W] + 3);
				if (x < W - 1) v = MIN(v, d[i + W + 1] + 4);
				if (x > 0) v = MIN(v, d[i + W - 1] + 4);
			}
			d[i] = v;
		}
	return d;
}

/* tile ink at (x, y), tiled by tw x th; dflt when there is no tile */
static int tile(const u8 *t, int tw, int th, int x, int y, int dflt)
{
	return t ? t[(y % th) * tw + x % tw] != 0 : dflt;
}

/* what the five effects share: sizes, the clip mask reduced to "inside", the two tiles */
typedef struct {
	int P[PARAM_MAX], w, h, W, H, S, w2b;
	u8 *in, *et, *bt;
} Ctx;

static void freectx(Ctx *c)
{
	free(c->in);
	free(c->et);
	free(c->bt);
}

static int begin(JNIEnv *e, Ctx *c, jintArray param, jbyteArray clip, jbyteArray msk1, jbyteArray res)
{
	int i, *P = c->P;
	u8 *m;
	memset(c, 0, sizeof(*c));
	if (len(e, param) < PARAM_MAX) return 0;
	(*e)->GetIntArrayRegion(e, param, 0, PARAM_MAX, (jint *)P);
	c->w = P[14]; c->h = P[15]; c->W = P[16]; c->H = P[17];
	if (c->w <= 0 || c->h <= 0 || c->W <= 0 || c->H <= 0) return 0;
	if (len(e, msk1) < c->W * c->H || len(e, res) < c->W * c->H) return 0;
	c->S = MIN(c->W, c->H);
	c->w2b = P[4] > 0 && P[5] > 0;
	/* both tiles are copied out before the buffers are overwritten with the output */
	if (P[2] > 0 && P[3] > 0 && !(c->et = getb(e, msk1, P[2] * P[3]))) return 0;
	if (c->w2b && !(c->bt = getb(e, res, P[4] * P[5]))) return freectx(c), 0;
	if (!(m = getb(e, clip, c->w * c->h))) return freectx(c), 0;
	c->in = reduce(m, c->w, c->h, c->W, c->H, 0);
	free(m);
	if (!c->in) return freectx(c), 0;
	for (i = 0; i < c->W * c->H; i++) c->in[i] = c->in[i] >= 128;
	return 1;
}

/* common output stage: distortion, scratching, gap, frame, background; frees ink and c */
static void finish(JNIEnv *e, Ctx *c, u8 *ink, jbyteArray msk1, jbyteArray res)
{
	int *P = c->P, W = c->W, H = c->H, S = c->S, x, y, i, A, T, G, F, C, blk, *d;
	u8 *tmp, *a = malloc(W * H), *r = malloc(W * H);
	if (P[7] > 0 && (tmp = malloc(W * H))) {
		/* woodblock distortion: triangle-wave displacement */
		A = P[7] * S / 2000;
		T = MAX(8, S / 6);
#define TRI(t) (abs(4 * ((t) % T) - 2 * T) - T)
		for (y = 0; y < H; y++)
			for (x = 0; x < W; x++)
				tmp[y * W + x] = ink[MIN(H - 1, MAX(0, y + A * TRI(x) / T)) * W + MIN(W - 1, MAX(0, x + A * TRI(y) / T))];
		memcpy(ink, tmp, W * H);
		free(tmp);
	}
	if (P[13] > 0)
		/* woodblock scratching: horizontal grain */
		for (y = 0; y < H; y++)
			for (x = 0; x < W; x++)
				if (((((unsigned)(x / 4) * 73856093u) ^ ((unsigned)y * 19349663u)) * 2654435761u >> 16) % 100 < (unsigned)(P[13] / 2))
					ink[y * W + x] = 0;
	d = chamfer(c->in, W, H);
	if (d && a && r) {
		G = P[11] > 0 ? MAX(1, P[11] * S / 120) : 0;
		F = P[10] > 0 ? MAX(1, (P[10] * S + 250) / 500) : 0;
		C = MAX(1, F / 8);
		for (y = 0; y < H; y++)
			for (x = 0; x < W; x++) {
				i = y * W + x;
				a[i] = 0xFF;
				if (d[i] == 0) blk = ink[i];
				else if (d[i] <= 3 * G) blk = 0;
				else if (d[i] <= 3 * (G + F))
					blk = (P[9] > 0 && (d[i] > 3 * (G + F - C) || d[i] <= 3 * (G + C))) || tile(c->et, P[2], P[3], x, y, 1);
				else if (c->w2b) blk = tile(c->bt, P[4], P[5], x, y, 1);
				else a[i] = 0, blk = 0;
				r[i] = blk ? 0 : 0xFF;
			}
		(*e)->SetByteArrayRegion(e, msk1, 0, W * H, (jbyte *)a);
		(*e)->SetByteArrayRegion(e, res, 0, W * H, (jbyte *)r);
	}
	free(d);
	free(a);
	free(r);
	free(ink);
	freectx(c);
}

JNIEXPORT jint JNICALL FN(ndkGetMask)(JNIEnv *e, jobject o, jintArray img, jintArray tgk, jint w, jint h, jbyteArray msk)
{
	int n = w * h, i, x, y, sp = 0, enc = 0, out = 0, *st;
	jint *t;
	u8 *m;
	if (w <= 0 || h <= 0 || len(e, tgk) < n || len(e, msk) < n) return -1;
	t = malloc(n * sizeof(jint));
	st = malloc(n * sizeof(int));
	m = malloc(n);
	if (!t || !st || !m) return free(t), free(st), free(m), -1;
	(*e)->GetIntArrayRegion(e, tgk, 0, n, t);
	/* 1 stroke, 0 not yet reached, 2 outside */
	for (i = 0; i < n; i++) m[i] = ((unsigned)t[i] >> 24) != 0;
#define PUSH(j) if (m[j] == 0) m[j] = 2, st[sp++] = (j)
	for (x = 0; x < w; x++) { PUSH(x); PUSH((h - 1) * w + x); }
	for (y = 0; y < h; y++) { PUSH(y * w); PUSH(y * w + w - 1); }
	while (sp > 0) {
		i = st[--sp];
		x = i % w;
		y = i / w;
		if (x > 0) PUSH(i - 1);
		if (x < w - 1) PUSH(i + 1);
		if (y > 0) PUSH(i - w);
		if (y < h - 1) PUSH(i + w);
	}
	for (i = 0; i < n; i++) {
		enc += m[i] == 0;
		out += m[i] == 2;
		m[i] = m[i] == 2 ? 0 : 0xFF;
	}
	/* nothing enclosed: no closed outline */
	if (enc == 0) memset(m, 0, n);
	(*e)->SetByteArrayRegion(e, msk, 0, n, (jbyte *)m);
	free(t);
	free(st);
	free(m);
	return enc == 0 ? -1 : out > 0;
}

JNIEXPORT void JNICALL FN(ndkConvBin)(JNIEnv *e, jobject o, jintArray img, jint w, jint h, jint bl, jbyteArray bin, jbyte max, jbyte min)
{
	int n = w * h, i;
	jint *p;
	u8 *b;
	if (w <= 0 || h <= 0 || len(e, img) < n || len(e, bin) < n) return;
	p = malloc(n * sizeof(jint));
	b = malloc(n);
	if (p && b) {
		(*e)->GetIntArrayRegion(e, img, 0, n, p);
		for (i = 0; i < n; i++) b[i] = (int)((unsigned)p[i] >> 24) >= bl ? (u8)max : (u8)min;
		(*e)->SetByteArrayRegion(e, bin, 0, n, (jbyte *)b);
	}
	free(p);
	free(b);
}

JNIEXPORT void JNICALL FN(ndkConvGray)(JNIEnv *e, jobject o, jintArray img, jint w, jint h, jbyteArray gry)
{
	int n = w * h, i;
	jint *p;
	u8 *g;
	if (w <= 0 || h <= 0 || len(e, img) < n || len(e, gry) < n) return;
	p = malloc(n * sizeof(jint));
	g = malloc(n);
	if (p && g) {
		(*e)->GetIntArrayRegion(e, img, 0, n, p);
		for (i = 0; i < n; i++) g[i] = (u8)luma((p[i] >> 16) & 0xFF, (p[i] >> 8) & 0xFF, p[i] & 0xFF);
		(*e)->SetByteArrayRegion(e, gry, 0, n, (jbyte *)g);
	}
	free(p);
	free(g);
}

/* packed RGB -> gray and edge map (w*h each); returns the gray, edge in *edg */
static u8 *rgbedge(const u8 *rgb, int w, int h, u8 **edg)
{
	int i;
	u8 *g = malloc(w * h);
	*edg = malloc(w * h);
	if (!g || !*edg) return free(g), free(*edg), *edg = NULL, NULL;
	for (i = 0; i < w * h; i++) g[i] = (u8)luma(rgb[3 * i], rgb[3 * i + 1], rgb[3 * i + 2]);
	sobel(g, w, h, *edg);
	return g;
}

JNIEXPORT void JNICALL FN(ndkConvManga1)(JNIEnv *e, jobject o, jbyteArray img, jintArray param, jbyteArray edg, jbyteArray gry)
{
	int P[PARAM_MAX], n;
	u8 *rgb, *g, *ed;
	if (len(e, param) < PARAM_MAX) return;
	(*e)->GetIntArrayRegion(e, param, 0, PARAM_MAX, (jint *)P);
	n = P[14] * P[15];
	if (P[14] <= 0 || P[15] <= 0 || len(e, edg) < n || len(e, gry) < n || !(rgb = getb(e, img, 3 * n))) return;
	if ((g = rgbedge(rgb, P[14], P[15], &ed))) {
		(*e)->SetByteArrayRegion(e, gry, 0, n, (jbyte *)g);
		(*e)->SetByteArrayRegion(e, edg, 0, n, (jbyte *)ed);
	}
	free(rgb);
	free(g);
	free(ed);
}

/* reads a w*h input and reduces it to W*H (mean, or minimum when mn) */
static u8 *input(JNIEnv *e, Ctx *c, jbyteArray a, int mn)
{
	u8 *s = getb(e, a, c->w * c->h), *d = s ? reduce(s, c->w, c->h, c->W, c->H, mn) : NULL;
	free(s);
	return d;
}

JNIEXPORT void JNICALL FN(ndkConvStandard)(JNIEnv *e, jobject o, jbyteArray gry, jbyteArray clip, jintArray param, jbyteArray msk1, jbyteArray res)
{
	Ctx c;
	int i;
	u8 *g;
	if (!begin(e, &c, param, clip, msk1, res)) return;
	if (!(g = input(e, &c, gry, 0))) {
		freectx(&c);
		return;
	}
	for (i = 0; i < c.W * c.H; i++) g[i] = (g[i] < c.P[18]) ^ c.w2b;
	finish(e, &c, g, msk1, res);
}

JNIEXPORT void JNICALL FN(ndkConvReal)(JNIEnv *e, jobject o, jbyteArray gry, jbyteArray clip, jintArray param, jbyteArray msk1, jbyteArray res)
{
	static const int B[4][4] = {{0, 8, 2, 10}, {12, 4, 14, 6}, {3, 11, 1, 9}, {15, 7, 13, 5}};
	Ctx c;
	int x, y, v, T;
	u8 *g;
	if (!begin(e, &c, param, clip, msk1, res)) return;
	if (!(g = input(e, &c, gry, 0))) {
		freectx(&c);
		return;
	}
	T = c.P[18];
	for (y = 0; y < c.H; y++)
		for (x = 0; x < c.W; x++) {
			v = g[y * c.W + x];
			if (c.P[21] == 1) /* graffiti: cross-hatching */
				v = v < T / 4 || (v < T / 2 && ((x - y) & 3) == 0) || (v < T && ((x + y) & 3) == 0);
			else /* real: 4x4 ordered dither */
				v = v < (B[y & 3][x & 3] * 16 + 8) * T / 128;
			g[y * c.W + x] = v ^ c.w2b;
		}
	finish(e, &c, g, msk1, res);
}

JNIEXPORT void JNICALL FN(ndkConvComicPop)(JNIEnv *e, jobject o, jbyteArray edg, jbyteArray gry, jbyteArray clip, jintArray param, jbyteArray ton, jbyteArray msk1, jbyteArray res)
{
	Ctx c;
	int x, y, i;
	u8 *g, *ed, *t;
	if (!begin(e, &c, param, clip, msk1, res)) return;
	g = input(e, &c, gry, 0);
	ed = input(e, &c, edg, 1);
	t = c.P[0] > 0 && c.P[1] > 0 ? getb(e, ton, c.P[0] * c.P[1]) : NULL;
	if (!g || !ed) {
		free(g), free(ed), free(t), freectx(&c);
		return;
	}
	for (y = 0; y < c.H; y++)
		for (x = 0; x < c.W; x++) {
			i = y * c.W + x;
			if (ed[i] < c.P[18] || g[i] < c.P[19]) g[i] = !c.w2b;
			else if (g[i] < c.P[20]) g[i] = tile(t, c.P[0], c.P[1], x, y, !c.w2b);
			else g[i] = c.w2b;
		}
	free(ed);
	free(t);
	finish(e, &c, g, msk1, res);
}

JNIEXPORT void JNICALL FN(ndkConvLine)(JNIEnv *e, jobject o, jbyteArray rgb, jbyteArray clip, jintArray param, jbyteArray msk1, jbyteArray res)
{
	Ctx c;
	int i, r, *d = NULL;
	u8 *p, *g = NULL, *ed = NULL, *s = NULL;
	if (!begin(e, &c, param, clip, msk1, res)) return;
	if ((p = getb(e, rgb, 3 * c.w * c.h)) && (g = rgbedge(p, c.w, c.h, &ed)) && (s = reduce(ed, c.w, c.h, c.W, c.H, 1))) {
		for (i = 0; i < c.W * c.H; i++) s[i] = s[i] < c.P[18];
		d = chamfer(s, c.W, c.H);
	}
	free(p);
	free(g);
	free(ed);
	if (!d) {
		free(s), freectx(&c);
		return;
	}
	r = c.P[8] * c.S / 2000;
	for (i = 0; i < c.W * c.H; i++) s[i] = (d[i] <= 3 * r) ^ c.w2b;
	free(d);
	finish(e, &c, s, msk1, res);
}

JNIEXPORT void JNICALL FN(ndkConvSilhouette)(JNIEnv *e, jobject o, jbyteArray gry, jbyteArray clip, jintArray param, jbyteArray ton, jbyteArray msk1, jbyteArray res)
{
	Ctx c;
	int x, y;
	u8 *t, *k;
	if (!begin(e, &c, param, clip, msk1, res)) return;
	t = c.P[0] > 0 && c.P[1] > 0 ? getb(e, ton, c.P[0] * c.P[1]) : NULL;
	if (!(k = malloc(c.W * c.H))) {
		free(t), freectx(&c);
		return;
	}
	/* the inversion comes with the reversed tone tile */
	for (y = 0; y < c.H; y++)
		for (x = 0; x < c.W; x++) k[y * c.W + x] = tile(t, c.P[0], c.P[1], x, y, !c.w2b);
	free(t);
	finish(e, &c, k, msk1, res);
}
