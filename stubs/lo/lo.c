/*
 * Stand-in for "lo", the app's native engine and renderer, which is not rebuilt.
 *
 * It implements the native methods of com.jalderix.lo.Bridge and does no engine work: init
 * returns a nonzero handle, and every method writes one line with its name and its arguments
 * (the handle first), e.g. "sizeChanged 1 480 800", "touchEvent 1 [10,20.5] 1 0 0" or
 * "callback 1 7 onConnected". Each line goes to standard output and, when the environment
 * variable LO_ENGINE_LOG names a file, is appended to that file too.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static jlong handles;

static void say(const char *fmt, ...)
{
	char *buf;
	size_t len;
	FILE *m = open_memstream(&buf, &len);
	va_list ap;

	va_start(ap, fmt);
	vfprintf(m, fmt, ap);
	va_end(ap);
	fputc('\n', m);
	fclose(m);

	/* one write per line, so lines from the UI and render threads do not interleave */
	fwrite(buf, 1, len, stdout);
	fflush(stdout);
	const char *path = getenv("LO_ENGINE_LOG");
	if (path && *path) {
		FILE *f = fopen(path, "a");
		if (f) {
			fwrite(buf, 1, len, f);
			fclose(f);
		}
	}
	free(buf);
}

#define BRIDGE(name) JNICALL Java_com_jalderix_lo_Bridge_##name
#define P (long long) ptr

JNIEXPORT jlong BRIDGE(init)(JNIEnv *env, jobject self)
{
	say("init");
	return __sync_add_and_fetch(&handles, 1);
}

JNIEXPORT void BRIDGE(destroy)(JNIEnv *env, jobject self, jlong ptr) { say("destroy %lld", P); }
JNIEXPORT void BRIDGE(initOpenGL)(JNIEnv *env, jobject self, jlong ptr) { say("initOpenGL %lld", P); }
JNIEXPORT void BRIDGE(backEvent)(JNIEnv *env, jobject self, jlong ptr) { say("backEvent %lld", P); }
JNIEXPORT void BRIDGE(repaint)(JNIEnv *env, jobject self, jlong ptr) { say("repaint %lld", P); }
JNIEXPORT void BRIDGE(pause)(JNIEnv *env, jobject self, jlong ptr) { say("pause %lld", P); }
JNIEXPORT void BRIDGE(resume)(JNIEnv *env, jobject self, jlong ptr) { say("resume %lld", P); }
JNIEXPORT void BRIDGE(restore)(JNIEnv *env, jobject self, jlong ptr) { say("restore %lld", P); }

JNIEXPORT void BRIDGE(sizeChanged)(JNIEnv *env, jobject self, jlong ptr, jint x, jint y)
{
	say("sizeChanged %lld %d %d", P, x, y);
}

JNIEXPORT void BRIDGE(visibleAreaChanged)(JNIEnv *env, jobject self, jlong ptr, jint x, jint y,
		jint width, jint height)
{
	say("visibleAreaChanged %lld %d %d %d %d", P, x, y, width, height);
}

JNIEXPORT void BRIDGE(keyDown)(JNIEnv *env, jobject self, jlong ptr, jint keyCode, jint meta,
		jstring keyChar)
{
	const char *c = keyChar ? (*env)->GetStringUTFChars(env, keyChar, NULL) : NULL;
	say("keyDown %lld %d %d %s", P, keyCode, meta, c ? c : "null");
	if (c)
		(*env)->ReleaseStringUTFChars(env, keyChar, c);
}

JNIEXPORT void BRIDGE(touchEvent)(JNIEnv *env, jobject self, jlong ptr, jdoubleArray times,
		jint count, jint action, jint index)
{
	char *buf;
	size_t len;
	FILE *m = open_memstream(&buf, &len);

	if (times) {
		jsize n = (*env)->GetArrayLength(env, times);
		jdouble *v = (*env)->GetDoubleArrayElements(env, times, NULL);
		for (jsize i = 0; i < n; i++)
			fprintf(m, i ? ",%.15g" : "%.15g", v[i]);
		(*env)->ReleaseDoubleArrayElements(env, times, v, JNI_ABORT);
	}
	fclose(m);
	say("touchEvent %lld [%s] %d %d %d", P, buf, count, action, index);
	free(buf);
}

/* Each parameter is written as its toString() text, after a space; a null one as "null". */
JNIEXPORT void BRIDGE(callback)(JNIEnv *env, jobject self, jlong ptr, jint id, jobjectArray data)
{
	char *buf;
	size_t len;
	FILE *m = open_memstream(&buf, &len);
	jclass object = (*env)->FindClass(env, "java/lang/Object");
	jmethodID toString = (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;");
	jsize n = data ? (*env)->GetArrayLength(env, data) : 0;

	for (jsize i = 0; i < n; i++) {
		jobject o = (*env)->GetObjectArrayElement(env, data, i);
		jstring s = o ? (*env)->CallObjectMethod(env, o, toString) : NULL;
		if ((*env)->ExceptionCheck(env))
			break; /* a throwing toString reaches the Java caller */
		const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
		fprintf(m, " %s", c ? c : "null");
		if (c)
			(*env)->ReleaseStringUTFChars(env, s, c);
		(*env)->DeleteLocalRef(env, s);
		(*env)->DeleteLocalRef(env, o);
	}
	fclose(m);
	say("callback %lld %d%s", P, id, buf);
	free(buf);
}
