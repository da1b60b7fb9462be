/*
 * Stand-in for the game's native library (libgame), which this project does not hold. It
 * implements the native methods through which the Java side hands results to the game, and
 * writes each call with its arguments to android.util.Log under the tag "game", so that a run
 * and a test see what the game received.
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *line)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "game"),
			(*env)->NewStringUTF(env, line));
}

static void sayFlag(JNIEnv *env, const char *name, jboolean flag)
{
	char line[64];
	snprintf(line, sizeof line, "%s(%s)", name, flag ? "true" : "false");
	say(env, line);
}

/* The text of a Java string, or "null"; the caller gives it back with release(). */
static const char *text(JNIEnv *env, jstring s)
{
	return s ? (*env)->GetStringUTFChars(env, s, NULL) : "null";
}

static void release(JNIEnv *env, jstring s, const char *chars)
{
	if (s) (*env)->ReleaseStringUTFChars(env, s, chars);
}

JNIEXPORT void JNICALL Java_com_dalvetor_spotthenumber_helpers_DeviceHelper_nn(JNIEnv *env, jclass cls, jboolean connected)
{
	sayFlag(env, "nn", connected);
}

JNIEXPORT void JNICALL Java_com_dalvetor_spotthenumber_helpers_FacebookHelper_ak(JNIEnv *env, jclass cls, jboolean authOK)
{
	sayFlag(env, "ak", authOK);
}

JNIEXPORT void JNICALL Java_com_dalvetor_spotthenumber_helpers_FacebookHelper_pp(JNIEnv *env, jclass cls, jboolean active)
{
	sayFlag(env, "pp", active);
}

JNIEXPORT void JNICALL Java_com_dalvetor_spotthenumber_helpers_FacebookHelper_fi(JNIEnv *env, jclass cls, jboolean invited, jstring friends)
{
	char line[1024];
	const char *f = text(env, friends);
	snprintf(line, sizeof line, "fi(%s, %s)", invited ? "true" : "false", f);
	release(env, friends, f);
	say(env, line);
}

JNIEXPORT void JNICALL Java_com_dalvetor_spotthenumber_payments_PaymentsManager_iu(JNIEnv *env, jclass cls)
{
	say(env, "iu()");
}

JNIEXPORT void JNICALL Java_com_dalvetor_spotthenumber_payments_PaymentsManager_pc(JNIEnv *env, jclass cls, jint type,
		jstring userID, jstring sku, jfloat price, jstring token)
{
	char line[2048];
	const char *u = text(env, userID), *s = text(env, sku), *t = text(env, token);
	snprintf(line, sizeof line, "pc(%d, %s, %s, %.2f, %s)", (int) type, u, s, price, t);
	release(env, userID, u);
	release(env, sku, s);
	release(env, token, t);
	say(env, line);
}

JNIEXPORT void JNICALL Java_com_dalvetor_spotthenumber_payments_PaymentsManager_pcl(JNIEnv *env, jclass cls, jint type)
{
	char line[64];
	snprintf(line, sizeof line, "pcl(%d)", (int) type);
	say(env, line);
}

JNIEXPORT void JNICALL Java_com_dalvetor_spotthenumber_payments_PaymentsManager_pf(JNIEnv *env, jclass cls, jstring reason, jint type)
{
	char line[1024];
	const char *r = text(env, reason);
	snprintf(line, sizeof line, "pf(%s, %d)", r, (int) type);
	release(env, reason, r);
	say(env, line);
}
