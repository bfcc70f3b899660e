/*
 * JComVariant's natives: a variant owns one malloc'd VARIANT, and arrays, records and every
 * scalar kind move between Java values and that VARIANT through the converters here.
 */
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "jalmero.h"
#include "jalmero_JComVariant.h"

#define DAY_MS 86400000.0
#define DATE_1970 25569.0
#define FILETIME_1970_MS 11644473600000LL

JavaVM *jvm;
jclass objectClass;
jfieldID comIdField, activexWindowField;
static jclass variantClass;
static jfieldID variantDataField;
static jmethodID variantInit, getObjectMethod, loadJavaClassMethod;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
   jvm = vm;
   return JNI_VERSION_1_8;
}

JNIEnv *currentEnv(void)
{
   JNIEnv *env = NULL;
   (*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_8);
   return env;
}

JNIEXPORT void JNICALL Java_jalmero_JComVariant_initialize(JNIEnv *env, jclass cls)
{
   variantClass = (*env)->NewGlobalRef(env, cls);
   variantDataField = (*env)->GetFieldID(env, cls, "variantData", "J");
   variantInit = (*env)->GetMethodID(env, cls, "<init>", "()V");
   getObjectMethod = (*env)->GetMethodID(env, cls, "getObject", "()Ljava/lang/Object;");
   objectClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "jalmero/JComObject"));
   comIdField = (*env)->GetFieldID(env, objectClass, "comId", "J");
   activexWindowField = (*env)->GetFieldID(env, objectClass, "__activexWindow", "J");
   loadJavaClassMethod = (*env)->GetStaticMethodID(env, objectClass, "JComLoadJavaClass",
                                                   "(Ljava/lang/String;)Ljava/lang/Class;");
}

char *javaString(JNIEnv *env, jstring s)
{
   const char *utf;
   char *copy;
   if (!s)
      return NULL;
   utf = (*env)->GetStringUTFChars(env, s, NULL);
   copy = StrDup(utf);
   (*env)->ReleaseStringUTFChars(env, s, utf);
   return copy;
}

jvalue call(JNIEnv *env, jobject o, const char *name, const char *sig, ...)
{
   jclass c = (*env)->GetObjectClass(env, o);
   jmethodID m = (*env)->GetMethodID(env, c, name, sig);
   jvalue r = { .l = NULL };
   va_list args;
   va_start(args, sig);
   switch (m ? strchr(sig, ')')[1] : 'V')
   {
      case 'V': if (m) (*env)->CallVoidMethodV(env, o, m, args); break;
      case 'Z': r.z = (*env)->CallBooleanMethodV(env, o, m, args); break;
      case 'I': r.i = (*env)->CallIntMethodV(env, o, m, args); break;
      case 'J': r.j = (*env)->CallLongMethodV(env, o, m, args); break;
      case 'D': r.d = (*env)->CallDoubleMethodV(env, o, m, args); break;
      default: r.l = (*env)->CallObjectMethodV(env, o, m, args);
   }
   va_end(args);
   (*env)->DeleteLocalRef(env, c);
   return r;
}

/* the text of a method that returns a String, malloc'd */
char *callString(JNIEnv *env, jobject o, const char *name)
{
   jstring s = call(env, o, name, "()Ljava/lang/String;").l;
   char *text = javaString(env, s);
   (*env)->DeleteLocalRef(env, s);
   return text;
}

static jclass loadJavaClass(JNIEnv *env, const char *dottedName)
{
   char *slashed = StrDup(dottedName), *p;
   jstring s;
   jclass c;
   for (p = slashed; *p; p++)
      if (*p == '.')
         *p = '/';
   s = (*env)->NewStringUTF(env, slashed);
   free(slashed);
   c = (*env)->CallStaticObjectMethod(env, objectClass, loadJavaClassMethod, s);
   (*env)->DeleteLocalRef(env, s);
   return c;
}

void throwText(JNIEnv *env, const char *text, int checked)
{
   jclass c = (*env)->FindClass(env, checked ? "jalmero/JComException" : "java/lang/RuntimeException");
   (*env)->ThrowNew(env, c, text);
}

void throwCom(JNIEnv *env, HRESULT hr, const char *name, int checked)
{
   char msg[1024];
   snprintf(msg, sizeof msg, name ? "%s: %s" : "%s", ComErrorText(hr), name);
   throwText(env, msg, checked);
}

VARIANT *variantOf(JNIEnv *env, jobject variant)
{
   VARIANT *v = PTR((*env)->GetLongField(env, variant, variantDataField));
   if (!v)
   {
      v = calloc(1, sizeof *v);
      (*env)->SetLongField(env, variant, variantDataField, (jlong) (intptr_t) v);
   }
   return v;
}

jobject newVariant(JNIEnv *env, VARIANT *v)
{
   jobject o = (*env)->NewObject(env, variantClass, variantInit);
   VARIANT *p;
   if (!o)
      return NULL;
   p = variantOf(env, o);
   VariantClear(p);
   *p = *v;
   VariantInit(v);
   return o;
}

jobject newProxy(JNIEnv *env, jclass type, IDispatch *obj)
{
   jobject proxy;
   const char *name;
   if (!type && !FAILED(obj->lpVtbl->GetTypeName(obj, &name)))
      type = loadJavaClass(env, name);
   if (!type || !(*env)->IsAssignableFrom(env, type, objectClass))
      type = objectClass;
   proxy = (*env)->NewObject(env, type, (*env)->GetMethodID(env, type, "<init>", "()V"));
   if (!proxy)
      obj->lpVtbl->Release(obj);
   else
      (*env)->SetLongField(env, proxy, comIdField, (jlong) (intptr_t) obj);
   return proxy;
}

jobject toObject(JNIEnv *env, const VARIANT *v)
{
   VARIANT copy;
   jobject tmp, o;
   VariantInit(&copy);
   VariantCopy(&copy, v);
   if (!(tmp = newVariant(env, &copy)))
      return NULL;
   o = (*env)->CallObjectMethod(env, tmp, getObjectMethod);
   Java_jalmero_JComVariant_freeMemory(env, tmp);
   (*env)->DeleteLocalRef(env, tmp);
   return o;
}

/* the Java type descriptor that holds an element of kind vt; NULL when none does */
static const char *descriptor(int vt)
{
   switch (vt)
   {
      case VT_I1: case VT_UI1: return "B";
      case VT_I2: case VT_UI2: return "S";
      case VT_I4: case VT_UI4: case VT_INT: case VT_UINT: return "I";
      case VT_BOOL: return "Z";
      case VT_R4: return "F";
      case VT_R8: return "D";
      case VT_CY: return "J";
      case VT_BSTR: return "Ljava/lang/String;";
      case VT_DATE: return "Ljava/util/Date;";
      case VT_DECIMAL: return "Ljava/math/BigDecimal;";
      case VT_VARIANT: return "Ljalmero/JComVariant;";
      case VT_DISPATCH: case VT_UNKNOWN: return "Ljalmero/JComObject;";
   }
   return NULL;
}

/* element i of a primitive Java array to or from v */
#define MOVE(jtype, member) \
   if (toJava) ((jtype *) p)[i] = v->member; else v->member = ((jtype *) p)[i]; break

static void movePrimitive(char kind, void *p, int i, VARIANT *v, int toJava)
{
   switch (kind)
   {
      case 'B': MOVE(jbyte, bVal);
      case 'S': MOVE(jshort, iVal);
      case 'I': MOVE(jint, lVal);
      case 'F': MOVE(jfloat, fltVal);
      case 'D': MOVE(jdouble, dblVal);
      case 'J': MOVE(jlong, cyVal);
      case 'Z':
         if (toJava)
            ((jboolean *) p)[i] = v->boolVal != 0;
         else
            v->boolVal = ((jboolean *) p)[i] ? -1 : 0;
   }
}

static void setRecordValue(JNIEnv *env, VARIANT *v, jobject record);

/* a Java value into v as kind vt; VT_VARIANT takes the kind from the value's class; 0 if none */
static int toVariant(JNIEnv *env, jobject o, int vt, VARIANT *v)
{
   static const struct { const char *cls; int vt; } kinds[] = {
      { "jalmero/JComVariant", VT_VARIANT }, { "java/lang/Byte", VT_UI1 },
      { "java/lang/Short", VT_I2 }, { "java/lang/Integer", VT_I4 },
      { "jalmero/JComEnumeration", VT_I4 }, { "java/lang/Long", VT_CY },
      { "java/lang/Float", VT_R4 }, { "java/lang/Double", VT_R8 },
      { "java/lang/Boolean", VT_BOOL }, { "java/lang/String", VT_BSTR },
      { "java/math/BigDecimal", VT_DECIMAL }, { "java/util/Date", VT_DATE },
      { "jalmero/JComObject", VT_DISPATCH }, { "jalmero/JComRecord", VT_RECORD } };
   unsigned k;

   VariantClear(v);
   if (!o)
   {
      v->vt = vt == VT_VARIANT ? VT_EMPTY : vt;
      return 1;
   }
   for (k = 0; vt == VT_VARIANT && k < sizeof kinds / sizeof *kinds; k++)
      if ((*env)->IsInstanceOf(env, o, (*env)->FindClass(env, kinds[k].cls)))
      {
         if (k == 0)
            return VariantCopy(v, variantOf(env, o)) == S_OK;
         if (k == 4)
         {
            v->vt = VT_I4;
            v->lVal = call(env, o, "getEnumeratedIntValue", "()I").i;
            return 1;
         }
         vt = kinds[k].vt;
      }
   switch (v->vt = vt)
   {
      case VT_BSTR: v->bstrVal = javaString(env, o); break;
      case VT_DECIMAL: v->decVal = callString(env, o, "toString"); break;
      case VT_DATE:
      case VT_FILETIME:
      {
         jlong ms = call(env, o, "getTime", "()J").j;
         if (vt == VT_DATE)
            v->date = ms / DAY_MS + DATE_1970;
         else
            v->filetime = (ms + FILETIME_1970_MS) * 10000;
         break;
      }
      case VT_DISPATCH:
         if ((v->pdispVal = PTR((*env)->GetLongField(env, o, comIdField))))
            v->pdispVal->lpVtbl->AddRef(v->pdispVal);
         break;
      case VT_RECORD: setRecordValue(env, v, o); break;
      case VT_BOOL: v->boolVal = call(env, o, "booleanValue", "()Z").z ? -1 : 0; break;
      case VT_CY: v->cyVal = call(env, o, "longValue", "()J").j; break;
      case VT_R4: v->fltVal = (float) call(env, o, "doubleValue", "()D").d; break;
      case VT_R8: v->dblVal = call(env, o, "doubleValue", "()D").d; break;
      case VT_I2: v->iVal = (short) call(env, o, "intValue", "()I").i; break;
      case VT_UI1: v->bVal = (signed char) call(env, o, "intValue", "()I").i; break;
      case VT_I4: v->lVal = call(env, o, "intValue", "()I").i; break;
      default: v->vt = VT_EMPTY; return 0;
   }
   return !(*env)->ExceptionCheck(env);
}

static jobject newObject(JNIEnv *env, const char *cls, const char *sig, ...)
{
   jclass c = (*env)->FindClass(env, cls);
   jobject o;
   va_list args;
   va_start(args, sig);
   o = (*env)->NewObjectV(env, c, (*env)->GetMethodID(env, c, "<init>", sig), args);
   va_end(args);
   (*env)->DeleteLocalRef(env, c);
   return o;
}

/* the Java object for a value of object kind vt; null when v holds another kind */
static jobject objectOf(JNIEnv *env, int vt, const VARIANT *v)
{
   jstring s;
   jobject o;
   switch (vt)
   {
      case VT_BSTR:
         return v->vt == VT_BSTR && v->bstrVal ? (*env)->NewStringUTF(env, v->bstrVal) : NULL;
      case VT_DECIMAL:
         if (v->vt != VT_DECIMAL || !v->decVal)
            return NULL;
         s = (*env)->NewStringUTF(env, v->decVal);
         o = newObject(env, "java/math/BigDecimal", "(Ljava/lang/String;)V", s);
         (*env)->DeleteLocalRef(env, s);
         return o;
      case VT_DATE:
      case VT_FILETIME:
         return newObject(env, "java/util/Date", "(J)V", vt == VT_DATE ? (jlong) llround((v->date
                          - DATE_1970) * DAY_MS) : (jlong) (v->filetime / 10000 - FILETIME_1970_MS));
      case VT_VARIANT:
      {
         VARIANT copy;
         VariantInit(&copy);
         VariantCopy(&copy, v);
         return newVariant(env, &copy);
      }
   }
   if ((v->vt != VT_DISPATCH && v->vt != VT_UNKNOWN) || !v->pdispVal)
      return NULL;
   v->pdispVal->lpVtbl->AddRef(v->pdispVal);
   return newProxy(env, NULL, v->pdispVal);
}

/* n elements of kind vt as a new one-dimensional Java array */
static jarray leafArray(JNIEnv *env, int vt, const VARIANT *elements, int n)
{
   const char *d = descriptor(vt);
   jarray a = NULL;
   void *p;
   int i;
   switch (d[0])
   {
      case 'B': a = (*env)->NewByteArray(env, n); break;
      case 'S': a = (*env)->NewShortArray(env, n); break;
      case 'I': a = (*env)->NewIntArray(env, n); break;
      case 'Z': a = (*env)->NewBooleanArray(env, n); break;
      case 'F': a = (*env)->NewFloatArray(env, n); break;
      case 'D': a = (*env)->NewDoubleArray(env, n); break;
      case 'J': a = (*env)->NewLongArray(env, n); break;
      default:
      {
         char *name = StrDup(d + 1);
         jclass c;
         name[strlen(name) - 1] = 0;
         c = (*env)->FindClass(env, name);
         free(name);
         a = (*env)->NewObjectArray(env, n, c, NULL);
         for (i = 0; i < n && a; i++)
         {
            jobject o = objectOf(env, vt, &elements[i]);
            (*env)->SetObjectArrayElement(env, a, i, o);
            (*env)->DeleteLocalRef(env, o);
         }
         return a;
      }
   }
   if (a && (p = (*env)->GetPrimitiveArrayCritical(env, a, NULL)))
   {
      for (i = 0; i < n; i++)
         movePrimitive(d[0], p, i, (VARIANT *) &elements[i], 1);
      (*env)->ReleasePrimitiveArrayCritical(env, a, p, 0);
   }
   return a;
}

/* a Java array's n elements into VARIANTs of kind vt */
static int fillLeaf(JNIEnv *env, jarray a, int vt, VARIANT *elements, int n)
{
   const char *d = descriptor(vt);
   void *p;
   int i, ok = 1;
   if (d[0] == 'L')
   {
      for (i = 0; i < n && ok; i++)
      {
         jobject o = (*env)->GetObjectArrayElement(env, a, i);
         ok = toVariant(env, o, vt, &elements[i]);
         (*env)->DeleteLocalRef(env, o);
      }
      return ok;
   }
   if (!(p = (*env)->GetPrimitiveArrayCritical(env, a, NULL)))
      return 0;
   for (i = 0; i < n; i++)
   {
      elements[i].vt = vt;
      movePrimitive(d[0], p, i, &elements[i], 0);
   }
   (*env)->ReleasePrimitiveArrayCritical(env, a, p, JNI_ABORT);
   return 1;
}

/* the class of a Java array of dims dimensions whose elements are of kind vt */
static jclass arrayClass(JNIEnv *env, int dims, int vt)
{
   char name[SA_MAXDIMS + 32];
   memset(name, '[', dims);
   strcpy(name + dims, descriptor(vt));
   return (*env)->FindClass(env, name);
}

static int fill(JNIEnv *env, jarray a, SAFEARRAY *sa, int d, VARIANT **at)
{
   int i, n = sa->count[d], ok = 1;
   if (!a || (*env)->GetArrayLength(env, a) != n)
      return 0;
   if (d == sa->dims - 1)
   {
      ok = fillLeaf(env, a, sa->vt, *at, n);
      *at += n;
      return ok;
   }
   for (i = 0; i < n && ok; i++)
   {
      jarray e = (*env)->GetObjectArrayElement(env, a, i);
      ok = fill(env, e, sa, d + 1, at);
      (*env)->DeleteLocalRef(env, e);
   }
   return ok;
}

static jarray build(JNIEnv *env, const SAFEARRAY *sa, int d, const VARIANT **at)
{
   int i, n = sa->count[d];
   jobjectArray a;
   if (d == sa->dims - 1)
   {
      *at += n;
      return leafArray(env, sa->vt, *at - n, n);
   }
   a = (*env)->NewObjectArray(env, n, arrayClass(env, sa->dims - d - 1, sa->vt), NULL);
   for (i = 0; i < n && a; i++)
   {
      jarray e = build(env, sa, d + 1, at);
      (*env)->SetObjectArrayElement(env, a, i, e);
      (*env)->DeleteLocalRef(env, e);
   }
   return a;
}

/* a rectangular nested Java array of nDims dimensions into the variant, elements of kind vt */
static void setArray(JNIEnv *env, jobject self, jarray a, int nDims, int vt)
{
   VARIANT *v = variantOf(env, self);
   int count[SA_MAXDIMS] = { 0 }, d;
   VARIANT *at;
   jobject e = a;

   if (nDims < 1 || nDims > SA_MAXDIMS || !descriptor(vt))
   {
      throwText(env, "Unsupported array type", 1);
      return;
   }
   if (a && !(*env)->IsInstanceOf(env, a, arrayClass(env, nDims, vt)))
   {
      throwText(env, "Array does not match its type", 1);
      return;
   }
   VariantClear(v);
   v->vt = VT_ARRAY | vt;
   if (!a)
      return;
   for (d = 0; d < nDims && e; d++)
   {
      count[d] = (*env)->GetArrayLength(env, e);
      e = d < nDims - 1 && count[d] ? (*env)->GetObjectArrayElement(env, e, 0) : NULL;
   }
   v->parray = SafeArrayCreate(vt, nDims, count);
   at = v->parray->data;
   if (!fill(env, a, v->parray, 0, &at) && !(*env)->ExceptionCheck(env))
      throwText(env, "Array is not rectangular", 1);
}

static jarray getArray(JNIEnv *env, jobject self, int vt)
{
   VARIANT *v = variantOf(env, self);
   if (!(v->vt & VT_ARRAY) || !v->parray)
      return NULL;
   return leafArray(env, vt, v->parray->data, SafeArrayCount(v->parray));
}

#define SCALAR(Name, jtype, member, vtype) \
   JNIEXPORT jtype JNICALL Java_jalmero_JComVariant_get##Name(JNIEnv *env, jobject self) \
   { return (jtype) variantOf(env, self)->member; } \
   JNIEXPORT void JNICALL Java_jalmero_JComVariant_set##Name(JNIEnv *env, jobject self, jtype x) \
   { VARIANT *v = variantOf(env, self); VariantClear(v); v->vt = vtype; v->member = x; }

SCALAR(Byte, jbyte, bVal, VT_UI1)
SCALAR(Short, jshort, iVal, VT_I2)
SCALAR(Int, jint, lVal, VT_I4)
SCALAR(Float, jfloat, fltVal, VT_R4)
SCALAR(Double, jdouble, dblVal, VT_R8)
SCALAR(Currency, jlong, cyVal, VT_CY)

#define OBJECT(Name, jtype, vtype) \
   JNIEXPORT jtype JNICALL Java_jalmero_JComVariant_get##Name(JNIEnv *env, jobject self) \
   { return (jtype) objectOf(env, vtype, variantOf(env, self)); } \
   JNIEXPORT void JNICALL Java_jalmero_JComVariant_set##Name(JNIEnv *env, jobject self, jtype x) \
   { toVariant(env, x, vtype, variantOf(env, self)); }

OBJECT(String, jstring, VT_BSTR)
OBJECT(Date, jobject, VT_DATE)
OBJECT(Decimal, jobject, VT_DECIMAL)
OBJECT(JcomObject, jobject, VT_DISPATCH)
OBJECT(FileTime, jobject, VT_FILETIME)

#define ARRAY(Name, jtype, vtype) \
   JNIEXPORT jtype JNICALL Java_jalmero_JComVariant_get##Name##Array(JNIEnv *env, jobject self) \
   { return (jtype) getArray(env, self, vtype); } \
   JNIEXPORT void JNICALL Java_jalmero_JComVariant_set##Name##Array(JNIEnv *env, jobject self, \
                                                                   jtype a) \
   { setArray(env, self, a, 1, vtype); }

ARRAY(Int, jintArray, VT_I4)
ARRAY(Byte, jbyteArray, VT_UI1)
ARRAY(Short, jshortArray, VT_I2)
ARRAY(Boolean, jbooleanArray, VT_BOOL)
ARRAY(Float, jfloatArray, VT_R4)
ARRAY(Double, jdoubleArray, VT_R8)
ARRAY(String, jobjectArray, VT_BSTR)
ARRAY(Date, jobjectArray, VT_DATE)
ARRAY(Currency, jlongArray, VT_CY)
ARRAY(Variant, jobjectArray, VT_VARIANT)
ARRAY(JComObject, jobjectArray, VT_DISPATCH)

JNIEXPORT jboolean JNICALL Java_jalmero_JComVariant_getBoolean(JNIEnv *env, jobject self)
{
   return variantOf(env, self)->boolVal != 0;
}

JNIEXPORT void JNICALL Java_jalmero_JComVariant_setBoolean(JNIEnv *env, jobject self, jboolean b)
{
   VARIANT *v = variantOf(env, self);
   VariantClear(v);
   v->vt = VT_BOOL;
   v->boolVal = b ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_jalmero_JComVariant_getType(JNIEnv *env, jobject self)
{
   return variantOf(env, self)->vt;
}

JNIEXPORT void JNICALL Java_jalmero_JComVariant_setType(JNIEnv *env, jobject self, jint t)
{
   variantOf(env, self)->vt = (unsigned short) t;
}

JNIEXPORT void JNICALL Java_jalmero_JComVariant_freeMemory(JNIEnv *env, jobject self)
{
   VARIANT *v = PTR((*env)->GetLongField(env, self, variantDataField));
   if (v)
   {
      VariantClear(v);
      free(v);
      (*env)->SetLongField(env, self, variantDataField, 0);
   }
}

JNIEXPORT jint JNICALL Java_jalmero_JComVariant_getNumberOfArrayDimensions
   (JNIEnv *env, jobject self)
{
   VARIANT *v = variantOf(env, self);
   return (v->vt & VT_ARRAY) && v->parray ? v->parray->dims : 0;
}

JNIEXPORT void JNICALL Java_jalmero_JComVariant_setMultiDimensionalArray
   (JNIEnv *env, jobject self, jint nDims, jint type, jobject array)
{
   setArray(env, self, array, nDims, type);
}

JNIEXPORT jobject JNICALL Java_jalmero_JComVariant_getMultiDimensionalArray
   (JNIEnv *env, jobject self)
{
   VARIANT *v = variantOf(env, self);
   const VARIANT *at;
   if (!(v->vt & VT_ARRAY) || !v->parray)
      return NULL;
   at = v->parray->data;
   return build(env, v->parray, 0, &at);
}

/* the record's class name and each public non-static field's value */
static void setRecordValue(JNIEnv *env, VARIANT *v, jobject record)
{
   jclass cls = (*env)->GetObjectClass(env, record);
   jobjectArray fields = call(env, cls, "getFields", "()[Ljava/lang/reflect/Field;").l;
   int i, n = (*env)->GetArrayLength(env, fields);
   char *name = callString(env, cls, "getName");
   RECORD *r = v->prec = RecordCreate(name, n);
   free(name);
   for (i = r->n = 0; i < n && !(*env)->ExceptionCheck(env); i++)
   {
      jobject f = (*env)->GetObjectArrayElement(env, fields, i), value;
      if (!(call(env, f, "getModifiers", "()I").i & 8 /* static */))
      {
         value = call(env, f, "get", "(Ljava/lang/Object;)Ljava/lang/Object;", record).l;
         name = r->names[r->n] = callString(env, f, "getName");
         if (!toVariant(env, value, VT_VARIANT, &r->fields[r->n++]) && !(*env)->ExceptionCheck(env))
            throwCom(env, DISP_E_TYPEMISMATCH, name, 1);
         (*env)->DeleteLocalRef(env, value);
      }
      (*env)->DeleteLocalRef(env, f);
   }
}

JNIEXPORT void JNICALL Java_jalmero_JComVariant_setRecord(JNIEnv *env, jobject self, jobject record)
{
   toVariant(env, record, VT_RECORD, variantOf(env, self));
}

JNIEXPORT jclass JNICALL Java_jalmero_JComVariant_getRecordClass(JNIEnv *env, jobject self)
{
   VARIANT *v = variantOf(env, self);
   return v->vt == VT_RECORD && v->prec ? loadJavaClass(env, v->prec->type) : NULL;
}

JNIEXPORT jobject JNICALL Java_jalmero_JComVariant_getRecord(JNIEnv *env, jobject self)
{
   VARIANT *v = variantOf(env, self);
   jclass cls;
   jmethodID init;
   jobject o;
   int i;
   if (v->vt != VT_RECORD || !v->prec)
      return NULL;
   if (!(cls = loadJavaClass(env, v->prec->type)))
   {
      throwCom(env, REGDB_E_CLASSNOTREG, v->prec->type, 1);
      return NULL;
   }
   if (!(init = (*env)->GetMethodID(env, cls, "<init>", "()V"))
       || !(o = (*env)->NewObject(env, cls, init)))
      return NULL;
   for (i = 0; i < v->prec->n && !(*env)->ExceptionCheck(env); i++)
   {
      jstring name = (*env)->NewStringUTF(env, v->prec->names[i]);
      jobject f = call(env, cls, "getField", "(Ljava/lang/String;)Ljava/lang/reflect/Field;", name).l;
      jobject value = f ? toObject(env, &v->prec->fields[i]) : NULL;
      if (!(*env)->ExceptionCheck(env))
         call(env, f, "set", "(Ljava/lang/Object;Ljava/lang/Object;)V", o, value);
      (*env)->DeleteLocalRef(env, name);
      (*env)->DeleteLocalRef(env, f);
      (*env)->DeleteLocalRef(env, value);
   }
   return (*env)->ExceptionCheck(env) ? NULL : o;
}
