/*
 * Stand-in for the Windows COM/OLE runtime: variant, safe array and record storage, apartments,
 * error texts and class creation for the one registered class, stub.Control. A plain
 * replacement for the host, not a real COM implementation.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "com.h"

char *StrDup(const char *s)
{
   return s ? strdup(s) : NULL;
}

void VariantInit(VARIANT *v)
{
   memset(v, 0, sizeof *v);
}

HRESULT VariantClear(VARIANT *v)
{
   if (v->vt & VT_ARRAY)
      SafeArrayDestroy(v->parray);
   else switch (v->vt)
   {
      case VT_BSTR: free(v->bstrVal); break;
      case VT_DECIMAL: free(v->decVal); break;
      case VT_RECORD: RecordFree(v->prec); break;
      case VT_DISPATCH:
      case VT_UNKNOWN:
         if (v->pdispVal)
            v->pdispVal->lpVtbl->Release(v->pdispVal);
         break;
   }
   VariantInit(v);
   return S_OK;
}

HRESULT VariantCopy(VARIANT *dest, const VARIANT *src)
{
   VARIANT v = *src;
   if (src->vt & VT_ARRAY)
   {
      if (src->parray)
      {
         int i, n = SafeArrayCount(src->parray);
         v.parray = SafeArrayCreate(src->parray->vt, src->parray->dims, src->parray->count);
         for (i = 0; i < n; i++)
            VariantCopy(&v.parray->data[i], &src->parray->data[i]);
      }
   }
   else switch (src->vt)
   {
      case VT_BSTR: v.bstrVal = StrDup(src->bstrVal); break;
      case VT_DECIMAL: v.decVal = StrDup(src->decVal); break;
      case VT_RECORD:
         if (src->prec)
         {
            int i;
            v.prec = RecordCreate(src->prec->type, src->prec->n);
            for (i = 0; i < src->prec->n; i++)
            {
               v.prec->names[i] = StrDup(src->prec->names[i]);
               VariantCopy(&v.prec->fields[i], &src->prec->fields[i]);
            }
         }
         break;
      case VT_DISPATCH:
      case VT_UNKNOWN:
         if (src->pdispVal)
            src->pdispVal->lpVtbl->AddRef(src->pdispVal);
         break;
   }
   VariantClear(dest);
   *dest = v;
   return S_OK;
}

int SafeArrayCount(const SAFEARRAY *sa)
{
   int i, n = 1;
   for (i = 0; i < sa->dims; i++)
      n *= sa->count[i];
   return n;
}

SAFEARRAY *SafeArrayCreate(unsigned short vt, int dims, const int *count)
{
   SAFEARRAY *sa = calloc(1, sizeof *sa);
   sa->vt = vt;
   sa->dims = dims;
   memcpy(sa->count, count, dims * sizeof *count);
   sa->data = calloc(SafeArrayCount(sa) + 1, sizeof(VARIANT));
   return sa;
}

void SafeArrayDestroy(SAFEARRAY *sa)
{
   int i, n;
   if (!sa)
      return;
   for (i = 0, n = SafeArrayCount(sa); i < n; i++)
      VariantClear(&sa->data[i]);
   free(sa->data);
   free(sa);
}

RECORD *RecordCreate(const char *type, int n)
{
   RECORD *r = calloc(1, sizeof *r);
   r->type = StrDup(type);
   r->n = n;
   r->names = calloc(n + 1, sizeof *r->names);
   r->fields = calloc(n + 1, sizeof *r->fields);
   return r;
}

void RecordFree(RECORD *r)
{
   int i;
   if (!r)
      return;
   for (i = 0; i < r->n; i++)
   {
      free(r->names[i]);
      VariantClear(&r->fields[i]);
   }
   free(r->names);
   free(r->fields);
   free(r->type);
   free(r);
}

const char *ComErrorText(HRESULT hr)
{
   switch (hr)
   {
      case E_NOINTERFACE: return "No such interface supported";
      case DISP_E_UNKNOWNNAME: return "Unknown name";
      case DISP_E_BADPARAMCOUNT: return "Invalid number of parameters";
      case DISP_E_TYPEMISMATCH: return "Type mismatch";
      case REGDB_E_CLASSNOTREG: return "Class not registered";
      case STG_E_FILENOTFOUND: return "File not found";
      default: return "Unspecified error";
   }
}

/* apartment of each thread: -1 while COM is not initialized there */
static __thread int apartment = -1;

HRESULT CoInitializeEx(int mode)
{
   if (apartment != -1)
      return S_FALSE;
   apartment = mode;
   return S_OK;
}

void CoUninitialize(void)
{
   apartment = -1;
}

HRESULT CoGetApartmentType(int *mode)
{
   *mode = apartment;
   return apartment == -1 ? E_FAIL : S_OK;
}

HRESULT CoCreateInstance(const char *progid, const char *licenseKey, IDispatch **out)
{
   /* licence keys are passed on and not checked */
   (void) licenseKey;
   *out = NULL;
   if (!progid || strcmp(progid, "stub.Control") != 0)
      return REGDB_E_CLASSNOTREG;
   return ControlCreate(out);
}

HRESULT CoGetObject(const char *filename, const char *progid, IDispatch **out)
{
   FILE *f = fopen(filename, "rb");
   char *bytes;
   long len;
   HRESULT hr;

   *out = NULL;
   if (!f)
      return STG_E_FILENOTFOUND;
   fseek(f, 0, SEEK_END);
   len = ftell(f);
   rewind(f);
   bytes = malloc(len + 1);
   len = fread(bytes, 1, len, f);
   fclose(f);
   hr = CoCreateInstance(progid, NULL, out);
   if (!FAILED(hr))
      hr = (*out)->lpVtbl->Load(*out, bytes, (int) len);
   if (FAILED(hr) && *out)
   {
      (*out)->lpVtbl->Release(*out);
      *out = NULL;
   }
   free(bytes);
   return hr;
}
