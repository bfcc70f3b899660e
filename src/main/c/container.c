/*
 * The natives of the AWT and SWT containers: a site holding the container places the control
 * in the canvas's native window and passes the control's requests back to the container.
 */
#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jawt.h>
#include "jalmero.h"
#include "jalmero_JComObject.h"
#include "jalmero_JComActiveXContainer.h"
#include "jalmero_JComActiveXContainerSWT.h"

static jboolean (JNICALL *getAWT)(JNIEnv *env, JAWT *awt);

typedef struct Site
{
   SITE base;
   jobject container;
   int swt;
} Site;

static jclass containerClass(JNIEnv *env, Site *s)
{
   return (*env)->FindClass(env, s->swt ? "jalmero/JComActiveXContainerSWT"
                                        : "jalmero/JComActiveXContainer");
}

/* the container sizes the control later: SWT through ezjOnUIActivate, AWT on the event queue */
static void onUIActivate(SITE *base)
{
   Site *s = (Site *) base;
   JNIEnv *env = currentEnv();
   jclass c = containerClass(env, s), queue;
   if (s->swt)
   {
      (*env)->CallNonvirtualVoidMethod(env, s->container, c,
                                       (*env)->GetMethodID(env, c, "ezjOnUIActivate", "()V"));
      return;
   }
   queue = (*env)->FindClass(env, "java/awt/EventQueue");
   (*env)->CallStaticVoidMethod(env, queue, (*env)->GetStaticMethodID(env, queue, "invokeLater",
                                "(Ljava/lang/Runnable;)V"), (*env)->GetObjectField(env,
                                s->container, (*env)->GetFieldID(env, c, "checkSize",
                                "Ljava/lang/Runnable;")));
}

static HRESULT onPosRectChange(SITE *base, int width, int height)
{
   Site *s = (Site *) base;
   JNIEnv *env = currentEnv();
   jboolean granted = call(env, s->container, "onResizeRequest", "(II)Z", width, height).z;
   return granted && !(*env)->ExceptionCheck(env) ? S_OK : E_FAIL;
}

static void siteRelease(SITE *base)
{
   (*currentEnv())->DeleteGlobalRef(currentEnv(), ((Site *) base)->container);
   free(base);
}

/* the control of a container call; nothing and no error for a null control */
static IDispatch *controlOf(JNIEnv *env, jobject activeX, int checked)
{
   return activeX ? dispatchOf(env, activeX, checked) : NULL;
}

static void attach(JNIEnv *env, jobject container, jobject activeX, long long parent, int swt)
{
   IDispatch *d = controlOf(env, activeX, 1);
   Site *s;
   HRESULT hr;
   if (!d)
      return;
   Java_jalmero_JComObject_jalmeRoInitActiveX(env, activeX);
   if ((*env)->ExceptionCheck(env))
      return;
   s = calloc(1, sizeof *s);
   s->base.OnUIActivate = onUIActivate;
   s->base.OnPosRectChange = onPosRectChange;
   s->base.Release = siteRelease;
   s->container = (*env)->NewGlobalRef(env, container);
   s->swt = swt;
   if (FAILED(hr = d->lpVtbl->InPlaceActivate(d, &s->base, parent)))
   {
      siteRelease(&s->base);
      throwCom(env, hr, NULL, 1);
   }
}

JNIEXPORT jstring JNICALL Java_jalmero_JComActiveXContainer_jalmeRoInitialize
   (JNIEnv *env, jclass cls, jstring javaHome)
{
   char *home = javaString(env, javaHome), path[4096];
   void *lib;
   snprintf(path, sizeof path, "%s/lib/libjawt.so", home);
   free(home);
   lib = dlopen(path, RTLD_NOW | RTLD_GLOBAL);
   if (!lib || !(getAWT = dlsym(lib, "JAWT_GetAWT")))
      return (*env)->NewStringUTF(env, dlerror());
   return NULL;
}

JNIEXPORT void JNICALL Java_jalmero_JComActiveXContainer_jalmeRoAttachActiveXObject
   (JNIEnv *env, jobject self, jobject activeX)
{
   JAWT awt;
   JAWT_DrawingSurface *ds;
   JAWT_DrawingSurfaceInfo *dsi;
   long long drawable = 0;

   awt.version = JAWT_VERSION_1_4;
   if (getAWT && getAWT(env, &awt) && (ds = awt.GetDrawingSurface(env, self)))
   {
      if (!(ds->Lock(ds) & JAWT_LOCK_ERROR))
      {
         /* the X11 surface info begins with the canvas's drawable */
         if ((dsi = ds->GetDrawingSurfaceInfo(ds)))
         {
            drawable = *(unsigned long *) dsi->platformInfo;
            ds->FreeDrawingSurfaceInfo(dsi);
         }
         ds->Unlock(ds);
      }
      awt.FreeDrawingSurface(ds);
   }
   if (!drawable)
      throwText(env, "The canvas has no native window", 1);
   else
      attach(env, self, activeX, drawable, 0);
}

JNIEXPORT void JNICALL Java_jalmero_JComActiveXContainerSWT_jalmeRoAttachActiveXObject
   (JNIEnv *env, jobject self, jlong controlHandle, jobject activeX)
{
   attach(env, self, activeX, controlHandle, 1);
}

static void resize(JNIEnv *env, jobject activeX, jint width, jint height)
{
   IDispatch *d = controlOf(env, activeX, 1);
   HRESULT hr;
   if (d && FAILED(hr = d->lpVtbl->SetObjectRects(d, width, height)))
      throwCom(env, hr, NULL, 1);
}

JNIEXPORT void JNICALL Java_jalmero_JComActiveXContainer_resizeActiveX
   (JNIEnv *env, jobject self, jobject activeX, jint width, jint height)
{
   resize(env, activeX, width, height);
}

JNIEXPORT void JNICALL Java_jalmero_JComActiveXContainerSWT_resizeActiveX
   (JNIEnv *env, jobject self, jobject activeX, jint width, jint height)
{
   resize(env, activeX, width, height);
}

/* takes the control out, or focuses it; only the focus call is unchecked */
static void activate(JNIEnv *env, jobject activeX, int focus)
{
   IDispatch *d = controlOf(env, activeX, !focus);
   HRESULT hr;
   if (d && FAILED(hr = focus ? d->lpVtbl->UIActivate(d) : d->lpVtbl->InPlaceDeactivate(d)))
      throwCom(env, hr, NULL, !focus);
}

JNIEXPORT void JNICALL Java_jalmero_JComActiveXContainer_jalmeRoDetachActiveXObject
   (JNIEnv *env, jobject self, jobject activeX)
{
   activate(env, activeX, 0);
}

JNIEXPORT void JNICALL Java_jalmero_JComActiveXContainer_jalmeRoOnSetFocus
   (JNIEnv *env, jobject self, jobject activeX)
{
   activate(env, activeX, 1);
}

JNIEXPORT jobject JNICALL Java_jalmero_JComActiveXContainer_createActiveX
   (JNIEnv *env, jobject self, jclass type, jstring licenseKey)
{
   jclass activeXClass = (*env)->FindClass(env, "jalmero/JComActiveXObject");
   jobject o;
   if (!type || !(*env)->IsAssignableFrom(env, type, activeXClass))
   {
      throwText(env, "Not an ActiveX object class", 1);
      return NULL;
   }
   o = Java_jalmero_JComObject_JComCreateLicensedObject__Ljava_lang_Class_2Ljava_lang_String_2(
          env, objectClass, type, licenseKey);
   if (o)
      call(env, self, "setActiveX", "(Ljalmero/JComActiveXObject;)V", o);
   return (*env)->ExceptionCheck(env) ? NULL : o;
}
