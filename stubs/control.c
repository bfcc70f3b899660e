/*
 * Stand-in for a COM server and ActiveX control: stub.Control, the one class that the stand-in
 * runtime registers. It keeps any property it is given, computes Sum, Join, Swap, Self and Fire
 * from its arguments, saves its properties as text and keeps the ActiveX state (window, parent,
 * size, focus) that a container sets. Nothing is drawn.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "com.h"

typedef struct Control
{
   IDispatch base;
   int refs;
   int n;
   char **names;
   VARIANT *values;
   int sinks;
   struct { IDispatch *sink; unsigned cookie; } *advised;
   unsigned nextCookie;
   long long window, parent;
   int width, height, focused;
   SITE *site;
} Control;

static long long nextWindow = 0x400000;

static int number(const VARIANT *v, double *d)
{
   switch (v->vt)
   {
      case VT_I1: case VT_UI1: *d = v->bVal; return 1;
      case VT_I2: case VT_UI2: *d = v->iVal; return 1;
      case VT_I4: case VT_UI4: case VT_INT: case VT_UINT: *d = v->lVal; return 1;
      case VT_R4: *d = v->fltVal; return 1;
      case VT_R8: case VT_DATE: *d = v->dblVal; return 1;
      case VT_CY: *d = (double) v->cyVal; return 1;
      case VT_BOOL: *d = v->boolVal; return 1;
   }
   return 0;
}

/* the text form of a value, malloc'd; NULL when it has none */
static char *text(const VARIANT *v)
{
   char buf[64];
   double d;
   if (v->vt == VT_BSTR || v->vt == VT_DECIMAL)
      return StrDup(v->vt == VT_BSTR ? (v->bstrVal ? v->bstrVal : "") : v->decVal);
   if (v->vt == VT_BOOL)
      return StrDup(v->boolVal ? "true" : "false");
   if (v->vt == VT_CY)
      snprintf(buf, sizeof buf, "%lld", v->cyVal);
   else if (number(v, &d))
      snprintf(buf, sizeof buf, "%.15g", d);
   else
      return NULL;
   return StrDup(buf);
}

static int find(Control *c, const char *name)
{
   int i;
   for (i = 0; i < c->n; i++)
      if (strcmp(c->names[i], name) == 0)
         return i;
   return -1;
}

static void put(Control *c, const char *name, const VARIANT *value)
{
   int i = find(c, name);
   if (i < 0)
   {
      i = c->n++;
      c->names = realloc(c->names, c->n * sizeof *c->names);
      c->values = realloc(c->values, c->n * sizeof *c->values);
      c->names[i] = StrDup(name);
      VariantInit(&c->values[i]);
   }
   VariantCopy(&c->values[i], value);
}

static void clearProperties(Control *c)
{
   int i;
   for (i = 0; i < c->n; i++)
   {
      free(c->names[i]);
      VariantClear(&c->values[i]);
   }
   c->n = 0;
}

static unsigned AddRef(IDispatch *self)
{
   return __sync_add_and_fetch(&((Control *) self)->refs, 1);
}

static HRESULT Close(IDispatch *self);

static unsigned Release(IDispatch *self)
{
   Control *c = (Control *) self;
   int refs = __sync_sub_and_fetch(&c->refs, 1), i;
   if (refs == 0)
   {
      Close(self);
      clearProperties(c);
      for (i = 0; i < c->sinks; i++)
         c->advised[i].sink->lpVtbl->Release(c->advised[i].sink);
      free(c->advised);
      free(c->names);
      free(c->values);
      free(c);
   }
   return refs;
}

static HRESULT QueryInterface(IDispatch *self, const char *name, IDispatch **out)
{
   *out = NULL;
   if (strcmp(name, "stub.Control") != 0 && strcmp(name, "stub.IControl") != 0)
      return E_NOINTERFACE;
   AddRef(self);
   *out = self;
   return S_OK;
}

static HRESULT GetTypeName(IDispatch *self, const char **name)
{
   *name = "stub.Control";
   return S_OK;
}

static HRESULT method(Control *c, const char *name, VARIANT **args, int nargs, VARIANT *result)
{
   int i;
   if (strcmp(name, "Sum") == 0)
   {
      double sum = 0, d;
      for (i = 0; i < nargs; i++)
      {
         if (!number(args[i], &d))
            return DISP_E_TYPEMISMATCH;
         sum += d;
      }
      result->vt = VT_R8;
      result->dblVal = sum;
   }
   else if (strcmp(name, "Join") == 0)
   {
      char *joined = StrDup(""), *t;
      for (i = 0; i < nargs; i++)
      {
         if (!(t = text(args[i])))
         {
            free(joined);
            return DISP_E_TYPEMISMATCH;
         }
         joined = realloc(joined, strlen(joined) + strlen(t) + 1);
         strcat(joined, t);
         free(t);
      }
      result->vt = VT_BSTR;
      result->bstrVal = joined;
   }
   else if (strcmp(name, "Swap") == 0)
   {
      VARIANT v;
      if (nargs != 2)
         return DISP_E_BADPARAMCOUNT;
      v = *args[0];
      *args[0] = *args[1];
      *args[1] = v;
   }
   else if (strcmp(name, "Self") == 0)
   {
      AddRef(&c->base);
      result->vt = VT_DISPATCH;
      result->pdispVal = &c->base;
   }
   else if (strcmp(name, "Fire") == 0)
   {
      if (nargs < 1)
         return DISP_E_BADPARAMCOUNT;
      if (args[0]->vt != VT_BSTR || !args[0]->bstrVal)
         return DISP_E_TYPEMISMATCH;
      for (i = 0; i < c->sinks; i++)
         c->advised[i].sink->lpVtbl->Invoke(c->advised[i].sink, args[0]->bstrVal,
                                            DISPATCH_METHOD, args + 1, nargs - 1, NULL);
   }
   else
      return DISP_E_UNKNOWNNAME;
   return S_OK;
}

static HRESULT Invoke(IDispatch *self, const char *name, int flags, VARIANT **args, int nargs,
                      VARIANT *result)
{
   Control *c = (Control *) self;
   int i, width = !strcmp(name, "Width"), height = !strcmp(name, "Height");

   if (flags & DISPATCH_METHOD)
      return method(c, name, args, nargs, result);
   if (flags & DISPATCH_PROPERTYPUT)
   {
      double d;
      if (nargs != 1)
         return DISP_E_BADPARAMCOUNT;
      if (!width && !height)
      {
         put(c, name, args[0]);
         return S_OK;
      }
      if (!number(args[0], &d))
         return DISP_E_TYPEMISMATCH;
      /* placed in a container, a size changes only when the site grants it */
      if (c->site && c->site->OnPosRectChange(c->site, width ? (int) d : c->width,
                                              height ? (int) d : c->height) != S_OK)
         return E_FAIL;
      *(width ? &c->width : &c->height) = (int) d;
      return S_OK;
   }
   if (nargs != 0)
      return DISP_E_BADPARAMCOUNT;
   if (!strcmp(name, "Parent"))
   {
      result->vt = VT_CY;
      result->cyVal = c->parent;
   }
   else if (width || height)
   {
      result->vt = VT_I4;
      result->lVal = width ? c->width : c->height;
   }
   else if (!strcmp(name, "Focused"))
   {
      result->vt = VT_BOOL;
      result->boolVal = c->focused ? -1 : 0;
   }
   else if ((i = find(c, name)) >= 0)
      VariantCopy(result, &c->values[i]);
   else
      return DISP_E_UNKNOWNNAME;
   return S_OK;
}

static HRESULT Advise(IDispatch *self, IDispatch *sink, unsigned *cookie)
{
   Control *c = (Control *) self;
   int i = c->sinks++;
   c->advised = realloc(c->advised, c->sinks * sizeof *c->advised);
   sink->lpVtbl->AddRef(sink);
   c->advised[i].sink = sink;
   *cookie = c->advised[i].cookie = ++c->nextCookie;
   return S_OK;
}

static HRESULT Unadvise(IDispatch *self, unsigned cookie)
{
   Control *c = (Control *) self;
   int i;
   for (i = 0; i < c->sinks; i++)
      if (c->advised[i].cookie == cookie)
      {
         IDispatch *sink = c->advised[i].sink;
         c->sinks--;
         memmove(c->advised + i, c->advised + i + 1, (c->sinks - i) * sizeof *c->advised);
         sink->lpVtbl->Release(sink);
         return S_OK;
      }
   return E_FAIL;
}

static HRESULT Save(IDispatch *self, char **bytes, int *len)
{
   Control *c = (Control *) self;
   char *out = StrDup(""), *t;
   int i;
   for (i = 0; i < c->n; i++)
      if ((t = text(&c->values[i])))
      {
         out = realloc(out, strlen(out) + strlen(c->names[i]) + strlen(t) + 3);
         sprintf(out + strlen(out), "%s=%s\n", c->names[i], t);
         free(t);
      }
   *bytes = out;
   *len = (int) strlen(out);
   return S_OK;
}

static HRESULT Load(IDispatch *self, const char *bytes, int len)
{
   Control *c = (Control *) self;
   char *copy = malloc(len + 1), *line, *next, *eq;
   VARIANT v;
   memcpy(copy, bytes, len);
   copy[len] = 0;
   clearProperties(c);
   for (line = copy; line && *line; line = next)
   {
      if ((next = strchr(line, '\n')))
         *next++ = 0;
      if (!(eq = strchr(line, '=')))
         continue;
      *eq = 0;
      v.vt = VT_BSTR;
      v.bstrVal = eq + 1;
      put(c, line, &v);
   }
   free(copy);
   return S_OK;
}

static HRESULT InitActiveX(IDispatch *self, long long *window)
{
   Control *c = (Control *) self;
   if (!c->window)
      c->window = __sync_add_and_fetch(&nextWindow, 1);
   *window = c->window;
   return S_OK;
}

static HRESULT InPlaceDeactivate(IDispatch *self)
{
   Control *c = (Control *) self;
   SITE *site = c->site;
   c->parent = 0;
   c->focused = 0;
   c->site = NULL;
   if (site)
      site->Release(site);
   return S_OK;
}

static HRESULT InPlaceActivate(IDispatch *self, SITE *site, long long parent)
{
   Control *c = (Control *) self;
   long long window;
   InitActiveX(self, &window);
   if (c->site != site)
      InPlaceDeactivate(self);
   c->site = site;
   c->parent = parent;
   site->OnUIActivate(site);
   return S_OK;
}

static HRESULT SetObjectRects(IDispatch *self, int width, int height)
{
   ((Control *) self)->width = width;
   ((Control *) self)->height = height;
   return S_OK;
}

static HRESULT UIActivate(IDispatch *self)
{
   ((Control *) self)->focused = 1;
   return S_OK;
}

static HRESULT Close(IDispatch *self)
{
   InPlaceDeactivate(self);
   ((Control *) self)->window = 0;
   return S_OK;
}

static const DispatchVtbl vtbl = { AddRef, Release, QueryInterface, GetTypeName, Invoke, Advise,
   Unadvise, Save, Load, InitActiveX, InPlaceActivate, SetObjectRects, UIActivate,
   InPlaceDeactivate, Close };

HRESULT ControlCreate(IDispatch **out)
{
   Control *c = calloc(1, sizeof *c);
   c->base.lpVtbl = &vtbl;
   c->refs = 1;
   *out = &c->base;
   return S_OK;
}
