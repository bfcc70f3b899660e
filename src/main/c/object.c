/*
 * JComObject's natives: object creation and calls, identity, state, apartments, and events,
 * which sinks queue and the library's message loop thread delivers to listeners.
 */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "jalmero.h"
#include "jalmero_JComObject.h"

static pthread_t loader;
static int warned;

/* the loading thread is single-threaded; any other thread is initialized as multithreaded */
static void ensureCom(JNIEnv *env)
{
   int mode;
   if (CoGetApartmentType(&mode) == S_OK)
      return;
   if (pthread_equal(pthread_self(), loader))
   {
      CoInitializeEx(COINIT_APARTMENTTHREADED);
      return;
   }
   CoInitializeEx(COINIT_MULTITHREADED);
   if (!warned && (*env)->GetStaticBooleanField(env, objectClass,
                     (*env)->GetStaticFieldID(env, objectClass, "__JComWarnMTA", "Z")))
   {
      warned = 1;
      fprintf(stderr, "jalmero: this thread runs COM multithreaded (MTA)\n");
   }
}

IDispatch *dispatchOf(JNIEnv *env, jobject proxy, int checked)
{
   IDispatch *d = PTR((*env)->GetLongField(env, proxy, comIdField));
   ensureCom(env);
   if (!d)
      throwText(env, "Object has been released", checked);
   return d;
}

JNIEXPORT void JNICALL Java_jalmero_JComObject__1_1initialize(JNIEnv *env, jclass cls)
{
   loader = pthread_self();
   CoInitializeEx(COINIT_APARTMENTTHREADED);
}

static jobject create(JNIEnv *env, jclass type, jstring key, jstring file, int fromFile)
{
   char *progid, *k = javaString(env, key), *f = javaString(env, file);
   IDispatch *d;
   HRESULT hr;
   jobject o = NULL;

   ensureCom(env);
   progid = callString(env, type, "getName");
   if (fromFile && !f)
      f = StrDup("");
   hr = fromFile ? CoGetObject(f, progid, &d) : CoCreateInstance(progid, k, &d);
   if (FAILED(hr))
      throwCom(env, hr, hr == STG_E_FILENOTFOUND ? f : progid, 0);
   else
      o = newProxy(env, type, d);
   free(progid);
   free(k);
   free(f);
   return o;
}

JNIEXPORT jobject JNICALL Java_jalmero_JComObject_JComCreateLicensedObject__Ljava_lang_Class_2Ljava_lang_String_2
   (JNIEnv *env, jclass cls, jclass type, jstring key)
{
   return create(env, type, key, NULL, 0);
}

JNIEXPORT jobject JNICALL Java_jalmero_JComObject_JComCreateLicensedObject__Ljava_lang_Class_2
   (JNIEnv *env, jclass cls, jclass type)
{
   return create(env, type, NULL, NULL, 0);
}

JNIEXPORT jobject JNICALL Java_jalmero_JComObject_JComCreateObjectFromString
   (JNIEnv *env, jclass cls, jclass type, jstring file)
{
   return create(env, type, NULL, file, 1);
}

/* each argument's own VARIANT goes to the host, so what it writes back stays in the argument */
static jobject invoke(JNIEnv *env, jobject self, jstring jname, jobjectArray args, int flags)
{
   IDispatch *d = dispatchOf(env, self, 0);
   int i, n = args ? (*env)->GetArrayLength(env, args) : 0;
   VARIANT **argv, *empty, result;
   char *name;
   HRESULT hr;
   jobject o = NULL;

   if (!d)
      return NULL;
   argv = calloc(n + 1, sizeof *argv + sizeof *empty);
   empty = (VARIANT *) (argv + n + 1);
   for (i = 0; i < n; i++)
   {
      jobject a = (*env)->GetObjectArrayElement(env, args, i);
      argv[i] = a ? variantOf(env, a) : &empty[i];
      (*env)->DeleteLocalRef(env, a);
   }
   name = javaString(env, jname);
   VariantInit(&result);
   hr = d->lpVtbl->Invoke(d, name ? name : "", flags, argv, n, &result);
   if (FAILED(hr))
      throwCom(env, hr, name, 0);
   else
      o = newVariant(env, &result);
   for (i = 0; i < n; i++)
      VariantClear(&empty[i]);
   free(argv);
   free(name);
   return o;
}

JNIEXPORT jobject JNICALL Java_jalmero_JComObject_JComCallMethod
   (JNIEnv *env, jobject self, jstring name, jobjectArray args)
{
   return invoke(env, self, name, args, DISPATCH_METHOD);
}

JNIEXPORT jobject JNICALL Java_jalmero_JComObject_JComGetProperty
   (JNIEnv *env, jobject self, jstring name, jobjectArray args)
{
   return invoke(env, self, name, args, DISPATCH_PROPERTYGET);
}

JNIEXPORT jobject JNICALL Java_jalmero_JComObject_JComSetProperty
   (JNIEnv *env, jobject self, jstring name, jobjectArray args)
{
   return invoke(env, self, name, args, DISPATCH_PROPERTYPUT);
}

JNIEXPORT jboolean JNICALL Java_jalmero_JComObject_equals(JNIEnv *env, jobject self, jobject o)
{
   jlong id = (*env)->GetLongField(env, self, comIdField);
   if (!o || !(*env)->IsInstanceOf(env, o, objectClass))
      return JNI_FALSE;
   return id ? id == (*env)->GetLongField(env, o, comIdField) : (*env)->IsSameObject(env, self, o);
}

JNIEXPORT jint JNICALL Java_jalmero_JComObject_hashCode(JNIEnv *env, jobject self)
{
   jlong id = (*env)->GetLongField(env, self, comIdField);
   return (jint) (id ^ (id >> 32));
}

JNIEXPORT void JNICALL Java_jalmero_JComObject__1_1release(JNIEnv *env, jobject self)
{
   IDispatch *d = PTR((*env)->GetLongField(env, self, comIdField));
   if (d)
   {
      (*env)->SetLongField(env, self, comIdField, 0);
      d->lpVtbl->Release(d);
   }
}

JNIEXPORT jobject JNICALL Java_jalmero_JComObject_JComCoerceObjectToAnotherType
   (JNIEnv *env, jobject self, jclass type)
{
   IDispatch *d = dispatchOf(env, self, 1), *out;
   char *name;
   HRESULT hr;
   jobject o = NULL;
   if (!d)
      return NULL;
   name = callString(env, type, "getName");
   hr = d->lpVtbl->QueryInterface(d, name, &out);
   if (FAILED(hr))
      throwCom(env, hr, name, 1);
   else
      o = newProxy(env, type, out);
   free(name);
   return o;
}

JNIEXPORT jbyteArray JNICALL Java_jalmero_JComObject_JComSaveObjectState(JNIEnv *env, jobject self)
{
   IDispatch *d = dispatchOf(env, self, 1);
   char *bytes;
   int len;
   HRESULT hr;
   jbyteArray a = NULL;
   if (!d)
      return NULL;
   if (FAILED(hr = d->lpVtbl->Save(d, &bytes, &len)))
      throwCom(env, hr, NULL, 1);
   else if ((a = (*env)->NewByteArray(env, len)))
      (*env)->SetByteArrayRegion(env, a, 0, len, (jbyte *) bytes);
   if (!FAILED(hr))
      free(bytes);
   return a;
}

JNIEXPORT void JNICALL Java_jalmero_JComObject_JComRestoreObjectState
   (JNIEnv *env, jobject self, jbyteArray data)
{
   IDispatch *d = dispatchOf(env, self, 1);
   jbyte *bytes;
   HRESULT hr;
   if (!d)
      return;
   if (!data)
   {
      throwText(env, "No state to restore", 1);
      return;
   }
   bytes = (*env)->GetByteArrayElements(env, data, NULL);
   hr = d->lpVtbl->Load(d, (const char *) bytes, (*env)->GetArrayLength(env, data));
   (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
   if (FAILED(hr))
      throwCom(env, hr, NULL, 1);
}

JNIEXPORT void JNICALL Java_jalmero_JComObject_jalmeRoInitActiveX(JNIEnv *env, jobject self)
{
   IDispatch *d = dispatchOf(env, self, 0);
   long long window = 0;
   HRESULT hr;
   if (!d)
      return;
   if (FAILED(hr = d->lpVtbl->InitActiveX(d, &window)))
      throwCom(env, hr, NULL, 0);
   (*env)->SetLongField(env, self, activexWindowField, window);
}

JNIEXPORT void JNICALL Java_jalmero_JComObject_jalmeRoCloseActiveX(JNIEnv *env, jobject self)
{
   IDispatch *d = PTR((*env)->GetLongField(env, self, comIdField));
   if (d)
      d->lpVtbl->Close(d);
   (*env)->SetLongField(env, self, activexWindowField, 0);
}

/* Events: a sink queues what the host fires; the message loop thread delivers it in order. */
typedef struct Event
{
   struct Event *next;
   IDispatch *sink;
   char *name;
   int n;
   VARIANT *args;
} Event;

typedef struct Sink
{
   IDispatch base;
   int refs;
   jobject listener;
} Sink;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static Event *head, *tail;
static int running, stopping;
static pthread_t loop;

static unsigned sinkAddRef(IDispatch *self)
{
   return __sync_add_and_fetch(&((Sink *) self)->refs, 1);
}

static unsigned sinkRelease(IDispatch *self)
{
   Sink *s = (Sink *) self;
   int refs = __sync_sub_and_fetch(&s->refs, 1);
   if (refs == 0)
   {
      (*currentEnv())->DeleteGlobalRef(currentEnv(), s->listener);
      free(s);
   }
   return refs;
}

static void freeEvent(Event *e)
{
   int i;
   for (i = 0; i < e->n; i++)
      VariantClear(&e->args[i]);
   free(e->args);
   free(e->name);
   sinkRelease(e->sink);
   free(e);
}

static HRESULT sinkInvoke(IDispatch *self, const char *name, int flags, VARIANT **args, int nargs,
                          VARIANT *result)
{
   Event *e = calloc(1, sizeof *e);
   int i;
   e->sink = self;
   e->name = StrDup(name);
   e->n = nargs;
   e->args = calloc(nargs + 1, sizeof *e->args);
   for (i = 0; i < nargs; i++)
      VariantCopy(&e->args[i], args[i]);
   sinkAddRef(self);
   pthread_mutex_lock(&lock);
   if (running && !stopping)
   {
      *(tail ? &tail->next : &head) = e;
      tail = e;
      e = NULL;
      pthread_cond_signal(&wake);
   }
   pthread_mutex_unlock(&lock);
   if (e)
      freeEvent(e); /* no loop runs to deliver it */
   return S_OK;
}

static const DispatchVtbl sinkVtbl = { .AddRef = sinkAddRef, .Release = sinkRelease,
                                       .Invoke = sinkInvoke };

/* calls the listener's public method of the event's name and argument count, if it has one */
static void deliver(JNIEnv *env, Event *e)
{
   jobject listener = ((Sink *) e->sink)->listener;
   jobjectArray methods = call(env, (*env)->GetObjectClass(env, listener), "getMethods",
                               "()[Ljava/lang/reflect/Method;").l;
   int i, k, n = (*env)->GetArrayLength(env, methods);

   for (i = 0; i < n; i++)
   {
      jobject m = (*env)->GetObjectArrayElement(env, methods, i);
      char *name = callString(env, m, "getName");
      int match = !strcmp(name, e->name) && call(env, m, "getParameterCount", "()I").i == e->n;
      free(name);
      if (match)
      {
         jobjectArray args = (*env)->NewObjectArray(env, e->n,
                                (*env)->FindClass(env, "java/lang/Object"), NULL);
         for (k = 0; k < e->n; k++)
            (*env)->SetObjectArrayElement(env, args, k, toObject(env, &e->args[k]));
         call(env, m, "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;",
              listener, args);
         break;
      }
   }
   if ((*env)->ExceptionCheck(env))
      (*env)->ExceptionDescribe(env);
}

static void *messageLoop(void *unused)
{
   JNIEnv *env;
   Event *e;
   (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
   pthread_mutex_lock(&lock);
   for (;;)
   {
      while (!head && !stopping)
         pthread_cond_wait(&wake, &lock);
      if (!(e = head))
         break;
      if (!(head = e->next))
         tail = NULL;
      pthread_mutex_unlock(&lock);
      (*env)->PushLocalFrame(env, 64);
      deliver(env, e);
      (*env)->PopLocalFrame(env, NULL);
      freeEvent(e);
      pthread_mutex_lock(&lock);
   }
   pthread_mutex_unlock(&lock);
   (*jvm)->DetachCurrentThread(jvm);
   return NULL;
}

JNIEXPORT jint JNICALL Java_jalmero_JComObject__1_1JComAdvise
   (JNIEnv *env, jobject self, jobject listener)
{
   IDispatch *d = dispatchOf(env, self, 1);
   Sink *s;
   unsigned cookie = 0;
   HRESULT hr;
   if (!d)
      return 0;
   s = calloc(1, sizeof *s);
   s->base.lpVtbl = &sinkVtbl;
   s->refs = 1;
   s->listener = (*env)->NewGlobalRef(env, listener);
   hr = d->lpVtbl->Advise(d, &s->base, &cookie);
   sinkRelease(&s->base);
   if (FAILED(hr))
   {
      throwCom(env, hr, NULL, 1);
      return 0;
   }
   pthread_mutex_lock(&lock);
   if (!running)
   {
      running = 1;
      stopping = 0;
      pthread_create(&loop, NULL, messageLoop, NULL);
   }
   pthread_mutex_unlock(&lock);
   return (jint) cookie;
}

JNIEXPORT void JNICALL Java_jalmero_JComObject__1_1JComUnadvise
   (JNIEnv *env, jobject self, jobject listener, jint cookie)
{
   IDispatch *d = dispatchOf(env, self, 1);
   HRESULT hr;
   if (d && FAILED(hr = d->lpVtbl->Unadvise(d, (unsigned) cookie)))
      throwCom(env, hr, NULL, 1);
}

JNIEXPORT void JNICALL Java_jalmero_JComObject_JComStopWindowsMessageLoop(JNIEnv *env, jclass cls)
{
   pthread_mutex_lock(&lock);
   if (!running || stopping)
   {
      pthread_mutex_unlock(&lock);
      throwText(env, "The message loop is not running", 1);
      return;
   }
   stopping = 1;
   pthread_cond_signal(&wake);
   pthread_mutex_unlock(&lock);
   pthread_join(loop, NULL);
   pthread_mutex_lock(&lock);
   running = stopping = 0;
   pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_jalmero_JComObject_JComShutdown(JNIEnv *env, jclass cls)
{
   if (running)
   {
      Java_jalmero_JComObject_JComStopWindowsMessageLoop(env, cls);
      (*env)->ExceptionClear(env);
   }
   CoUninitialize();
}

JNIEXPORT jboolean JNICALL Java_jalmero_JComObject_JComModeMTA(JNIEnv *env, jclass cls)
{
   int mode;
   ensureCom(env);
   CoGetApartmentType(&mode);
   return mode == COINIT_MULTITHREADED;
}
