/*
 * Stand-in for the Windows COM/OLE runtime, which this platform lacks: a plain replacement with
 * COM's names for only what the native half calls. Nothing here is a real COM implementation.
 */
#ifndef JALMERO_STUB_COM_H
#define JALMERO_STUB_COM_H

typedef int HRESULT;

#define S_OK                 ((HRESULT) 0)
#define S_FALSE              ((HRESULT) 1)
#define E_FAIL               ((HRESULT) 0x80004005)
#define E_NOINTERFACE        ((HRESULT) 0x80004002)
#define DISP_E_UNKNOWNNAME   ((HRESULT) 0x80020006)
#define DISP_E_BADPARAMCOUNT ((HRESULT) 0x8002000E)
#define DISP_E_TYPEMISMATCH  ((HRESULT) 0x80020005)
#define REGDB_E_CLASSNOTREG  ((HRESULT) 0x80040154)
#define STG_E_FILENOTFOUND   ((HRESULT) 0x80030002)
#define FAILED(hr) ((hr) < 0)

enum { VT_EMPTY = 0, VT_NULL = 1, VT_I2 = 2, VT_I4 = 3, VT_R4 = 4, VT_R8 = 5, VT_CY = 6,
       VT_DATE = 7, VT_BSTR = 8, VT_DISPATCH = 9, VT_ERROR = 10, VT_BOOL = 11, VT_VARIANT = 12,
       VT_UNKNOWN = 13, VT_DECIMAL = 14, VT_I1 = 16, VT_UI1 = 17, VT_UI2 = 18, VT_UI4 = 19,
       VT_INT = 22, VT_UINT = 23, VT_RECORD = 36, VT_FILETIME = 64, VT_ARRAY = 0x2000 };

enum { DISPATCH_METHOD = 1, DISPATCH_PROPERTYGET = 2, DISPATCH_PROPERTYPUT = 4 };
enum { COINIT_MULTITHREADED = 0, COINIT_APARTMENTTHREADED = 2 };

typedef struct IDispatch IDispatch;
typedef struct SAFEARRAY SAFEARRAY;
typedef struct RECORD RECORD;

typedef struct VARIANT
{
   unsigned short vt;
   union
   {
      signed char bVal;
      short iVal;
      int lVal;
      float fltVal;
      double dblVal;
      long long cyVal;       /* raw currency */
      double date;           /* days since 1899-12-30 */
      short boolVal;         /* -1 or 0 */
      char *bstrVal;         /* UTF-8, owned */
      char *decVal;          /* decimal text, owned */
      IDispatch *pdispVal;
      SAFEARRAY *parray;
      RECORD *prec;
      long long filetime;    /* 100 ns ticks since 1601-01-01 UTC */
   };
} VARIANT;

/* Lower bounds are 0; elements are row-major, each held as a VARIANT of the element type. */
#define SA_MAXDIMS 8
struct SAFEARRAY
{
   unsigned short vt;
   int dims;
   int count[SA_MAXDIMS];
   VARIANT *data;
};

struct RECORD
{
   char *type;
   int n;
   char **names;
   VARIANT *fields;
};

/* A container's site, handed to InPlaceActivate; the control releases it when it lets go. */
typedef struct SITE SITE;
struct SITE
{
   void (*OnUIActivate)(SITE *site);
   HRESULT (*OnPosRectChange)(SITE *site, int width, int height);
   void (*Release)(SITE *site);
};

/* One table for all that an object does; an event sink only needs Invoke, AddRef and Release. */
typedef struct DispatchVtbl
{
   unsigned (*AddRef)(IDispatch *self);
   unsigned (*Release)(IDispatch *self);
   HRESULT (*QueryInterface)(IDispatch *self, const char *name, IDispatch **out);
   HRESULT (*GetTypeName)(IDispatch *self, const char **name);
   HRESULT (*Invoke)(IDispatch *self, const char *name, int flags, VARIANT **args, int nargs,
                     VARIANT *result);
   HRESULT (*Advise)(IDispatch *self, IDispatch *sink, unsigned *cookie);
   HRESULT (*Unadvise)(IDispatch *self, unsigned cookie);
   HRESULT (*Save)(IDispatch *self, char **bytes, int *len);
   HRESULT (*Load)(IDispatch *self, const char *bytes, int len);
   HRESULT (*InitActiveX)(IDispatch *self, long long *window);
   HRESULT (*InPlaceActivate)(IDispatch *self, SITE *site, long long parent);
   HRESULT (*SetObjectRects)(IDispatch *self, int width, int height);
   HRESULT (*UIActivate)(IDispatch *self);
   HRESULT (*InPlaceDeactivate)(IDispatch *self);
   HRESULT (*Close)(IDispatch *self);
} DispatchVtbl;

struct IDispatch
{
   const DispatchVtbl *lpVtbl;
};

void VariantInit(VARIANT *v);
HRESULT VariantClear(VARIANT *v);
HRESULT VariantCopy(VARIANT *dest, const VARIANT *src);
SAFEARRAY *SafeArrayCreate(unsigned short vt, int dims, const int *count);
int SafeArrayCount(const SAFEARRAY *sa);
void SafeArrayDestroy(SAFEARRAY *sa);
RECORD *RecordCreate(const char *type, int n);
void RecordFree(RECORD *r);
char *StrDup(const char *s);

const char *ComErrorText(HRESULT hr);
HRESULT CoInitializeEx(int apartment);
void CoUninitialize(void);
HRESULT CoGetApartmentType(int *apartment);
HRESULT CoCreateInstance(const char *progid, const char *licenseKey, IDispatch **out);
HRESULT CoGetObject(const char *filename, const char *progid, IDispatch **out);

/* stub.Control, the one registered class */
HRESULT ControlCreate(IDispatch **out);

#endif
