/*
 * Shared parts of the native half: cached Java IDs and the helpers that move values between
 * Java and the host's VARIANTs.
 */
#ifndef JALMERO_H
#define JALMERO_H

#include <jni.h>
#include <stdint.h>
#include "com.h"

#define PTR(x) ((void *) (intptr_t) (x))

extern JavaVM *jvm;
extern jclass objectClass;
extern jfieldID comIdField, activexWindowField;

JNIEnv *currentEnv(void);
char *javaString(JNIEnv *env, jstring s);
/* calls o's method by name and signature; for a void method the result is null */
jvalue call(JNIEnv *env, jobject o, const char *name, const char *sig, ...);
char *callString(JNIEnv *env, jobject o, const char *name);

/* the variant's VARIANT, made empty on first use */
VARIANT *variantOf(JNIEnv *env, jobject variant);
/* a new JComVariant that takes over the value; v is left empty */
jobject newVariant(JNIEnv *env, VARIANT *v);
/* the value as JComVariant.getObject gives it */
jobject toObject(JNIEnv *env, const VARIANT *v);
/* a new proxy that takes over the reference; a null type names it by the object's type name */
jobject newProxy(JNIEnv *env, jclass type, IDispatch *obj);

/* throws JComException (checked) or RuntimeException with the host's text and the name */
void throwCom(JNIEnv *env, HRESULT hr, const char *name, int checked);
void throwText(JNIEnv *env, const char *text, int checked);
/* the proxy's object, after COM is initialized for this thread; NULL and thrown when released */
IDispatch *dispatchOf(JNIEnv *env, jobject proxy, int checked);

#endif
