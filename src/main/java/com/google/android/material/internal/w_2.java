package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

/**
 * Caches a string's measured width; e marks the cache dirty so the next g() remeasures.
 */
public class w_2 {
   private final TextPaint a = new TextPaint(1);
   /**
    * Synchronous results are skipped because j() marks the cache dirty and notifies right after.
    */
   private final TextAppearanceFontCallback b = new TextAppearanceFontCallback() {
      @Override
      public void onFontRetrievalFailed(int reason) {
         w_2.this.e = true;
         w_2.b_2 callback = (w_2.b_2)w_2.this.f.get();
         if (callback != null) {
            callback.a();
         }
      }

      @Override
      public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
         if (!fontResolvedSynchronously) {
            w_2.this.e = true;
            w_2.b_2 callback = (w_2.b_2)w_2.this.f.get();
            if (callback != null) {
               callback.a();
            }
         }
      }
   };
   private TextAppearance g;
   private float c;
   private float d;
   private boolean e = true;
   /**
    * Held weakly; once the owner is collected, notifications are dropped.
    */
   private WeakReference<w_2.b_2> f = new WeakReference(null);

   public w_2(w_2.b_2 callback) {
      this.i(callback);
   }

   public TextAppearance e() {
      return this.g;
   }

   public TextPaint f() {
      return this.a;
   }

   /**
    * The cache ignores text, so after changing text call k(true) first or the old width comes
    * back.
    */
   public float g(String text) {
      if (!this.e) {
         return this.c;
      } else {
         this.h(text);
         return this.c;
      }
   }

   private void h(String text) {
      this.c = this.d(text);
      this.d = this.c(text);
      this.e = false;
   }

   private float c(String text) {
      // FontMetrics.ascent is negative, so abs gives a positive height.
      return text == null ? 0.0F : Math.abs(this.a.getFontMetrics().ascent);
   }

   private float d(CharSequence text) {
      return text == null ? 0.0F : this.a.measureText(text, 0, text.length());
   }

   public void i(w_2.b_2 callback) {
      this.f = new WeakReference(callback);
   }

   public void j(TextAppearance fontResource, Context context) {
      if (this.g != fontResource) {
         this.g = fontResource;
         if (fontResource != null) {
            fontResource.updateMeasureState(context, this.a, this.b);
            w_2.b_2 callback = (w_2.b_2)this.f.get();
            if (callback != null) {
               // Set before updateDrawState so state-dependent colours resolve against it.
               this.a.drawableState = callback.getState();
            }

            fontResource.updateDrawState(context, this.a, this.b);
            this.e = true;
         }

         w_2.b_2 callback = (w_2.b_2)this.f.get();
         if (callback != null) {
            callback.a();
            callback.onStateChange(callback.getState());
         }

      }
   }

   public void k(boolean dirty) {
      this.e = dirty;
   }

   /**
    * Needs a non-null resource set through j().
    */
   public void l(Context context) {
      this.g.updateDrawState(context, this.a, this.b);
   }

   public interface b_2 {
      void a();

      int[] getState();

      boolean onStateChange(int[] state);
   }
}
