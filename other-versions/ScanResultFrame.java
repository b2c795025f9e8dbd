/*
 * Shows a root scan result as a translucent overlay that is drawn on its own thread. Each frame
 * holds a framed status box in the middle, a back icon at the top left, and a row of bracketed
 * icon buttons between two divider lines near the bottom. When the surface is created, a
 * DrawThread starts and repeatedly locks the canvas and calls drawFrame; when the surface is
 * destroyed, the thread is stopped and joined. The rooted and settingsEnabled flags are plain
 * fields read on every frame, so their setters take effect on the next frame. A touch-down is
 * hit-tested against circles around the back icon and the buttons and forwarded to the
 * ScanCallback, which must be set before any hit lands.
 */
package com.zenvorix.rootsu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

import unnamed.Dimensions;
import unnamed.ScanCallback;

public final class ScanResultFrame extends SurfaceView implements SurfaceHolder.Callback {
   /**
    * Centre of the back icon, used both for drawing and for the back-button hit test.
    */
   public final float centerX = Dimensions.converter.toPx(29.0F);
   public final float centerY = Dimensions.converter.toPx(26.0F);
   /**
    * Only radius / 2 is used, as the radius of the back-button hit circle, so the tappable circle
    * is half this value across its radius.
    */
   public final float radius = Dimensions.converter.toPx(24.0F);
   /**
    * Picks both the status text and its paint in drawStatus.
    */
   public boolean rooted;
   public float touchY;
   public ScanCallback callback;
   public DrawThread drawThread;
   /**
    * Reused by updateRect so drawStatus does not allocate a new RectF on every frame.
    */
   public RectF rectF = new RectF();
   /**
    * Filled by getTextBounds each frame to measure the status text before it is placed vertically.
    */
   public Rect textBounds = new Rect();
   public final float rectHalfHeight = Dimensions.converter.toPx(40.0F);
   /**
    * The bottom divider sits this far above the bottom edge, and the status box is inset by twice
    * this value on each side.
    */
   public final float margin = Dimensions.converter.toPx(16.0F);
   public Paint accentPaint;
   public Paint thinPaint;
   public Paint notRootedPaint;
   public Paint rootedPaint;
   public final float textSize = Dimensions.converter.toPx(36.0F);
   /**
    * Length of each corner-bracket arm, on the status box and on the button squares alike.
    */
   public final float bracketSize = Dimensions.converter.toPx(8.0F);
   /**
    * Height of the band between the two bottom dividers; button centres sit halfway up it, at
    * height - margin - buttonSpacing / 2.
    */
   public final float buttonSpacing = Dimensions.converter.toPx(80.0F);
   /**
    * Side of each button's bracket square and also the diameter of its hit circle.
    */
   public final float buttonSize = Dimensions.converter.toPx(48.0F);
   public Paint blurPaint;
   public VectorDrawableCompat backIcon;
   /**
    * Shared across frames and reset at the start of each drawStatus call.
    */
   public final Path bracketPath;
   public VectorDrawableCompat moreAppsIcon;
   public VectorDrawableCompat shareIcon;
   public VectorDrawableCompat settingsIcon;
   /**
    * Gates both the drawing and the hit test of the middle button.
    */
   public boolean settingsEnabled;

   /**
    * The float centre is truncated to int before drawIcon centres the icon there.
    */
   public final void drawBackButton(Canvas canvas) {
      this.drawIcon(canvas, this.backIcon, (int)this.centerX, (int)this.centerY);
   }

   /**
    * Settings sits at the middle quarter slot, so without it the row shows only the outer two
    * buttons.
    */
   public final void drawControls(Canvas canvas) {
      this.drawDividers(canvas);
      this.drawMoreAppsButton(canvas);
      this.drawShareButton(canvas);
      if (this.settingsEnabled) {
         this.drawSettingsButton(canvas);
      }

   }

   /**
    * With margin 16 and buttonSpacing 80 on a view 1000 tall, the lines fall at y = 984 and y =
    * 904, and the buttons centre at 944.
    */
   public final void drawDividers(Canvas canvas) {
      canvas.drawLine(0.0F, (float)this.getHeight() - this.margin, (float)this.getWidth(), (float)this.getHeight() - this.margin, this.thinPaint);
      canvas.drawLine(0.0F, (float)this.getHeight() - this.margin - this.buttonSpacing, (float)this.getWidth(), (float)this.getHeight() - this.margin - this.buttonSpacing, this.thinPaint);
   }

   /**
    * Clearing with PorterDuff CLEAR makes every pixel transparent first; without it the previous
    * frame's content could stay under the new drawing. Later calls paint over earlier ones.
    */
   public final void drawFrame(Canvas canvas) {
      canvas.drawColor(0, PorterDuff.Mode.CLEAR);
      this.drawStatus(canvas);
      this.drawBackButton(canvas);
      this.drawControls(canvas);
   }

   /**
    * Throws NullPointerException when icon is null. Bounds come from the intrinsic size halved
    * with integer division, so an odd width such as 25 gives a half of 12 and a drawn width of 24.
    */
   public final void drawIcon(Canvas canvas, VectorDrawableCompat icon, int x, int y) {
      if (icon == null) {
         Intrinsics.throwNpe();
      }

      int halfWidth = icon.getIntrinsicWidth() / 2;
      int halfHeight = icon.getIntrinsicHeight() / 2;
      icon.setBounds(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
      icon.draw(canvas);
   }

   /**
    * Centre x is width / 4 and centre y is the middle of the button band. The top and bottom edges
    * of the square are drawn at full length, and the sides only as bracketSize stubs running
    * inward from each corner.
    */
   public final void drawMoreAppsButton(Canvas canvas) {
      canvas.drawLine((float)(this.getWidth() / 4) - this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F + this.buttonSize / 2.0F, (float)(this.getWidth() / 4) + this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F + this.buttonSize / 2.0F, this.accentPaint);
      canvas.drawLine((float)(this.getWidth() / 4) - this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F - this.buttonSize / 2.0F, (float)(this.getWidth() / 4) + this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F - this.buttonSize / 2.0F, this.accentPaint);
      canvas.drawLine((float)(this.getWidth() / 4) - this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F - this.buttonSize / 2.0F, (float)(this.getWidth() / 4) - this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F - this.buttonSize / 2.0F + this.bracketSize, this.accentPaint);
      canvas.drawLine((float)(this.getWidth() / 4) + this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F - this.buttonSize / 2.0F, (float)(this.getWidth() / 4) + this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F - this.buttonSize / 2.0F + this.bracketSize, this.accentPaint);
      canvas.drawLine((float)(this.getWidth() / 4) + this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F + this.buttonSize / 2.0F, (float)(this.getWidth() / 4) + this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F + this.buttonSize / 2.0F - this.bracketSize, this.accentPaint);
      canvas.drawLine((float)(this.getWidth() / 4) - this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F + this.buttonSize / 2.0F, (float)(this.getWidth() / 4) - this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F + this.buttonSize / 2.0F - this.bracketSize, this.accentPaint);
      this.drawIcon(canvas, this.moreAppsIcon, this.getWidth() / 4, (int)((float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F));
   }

   /**
    * The centre x is width / 4 * 2 with integer division first, so a 1081-wide view gives 270 * 2
    * = 540, not 540.5; handleTouch uses the same expression, so drawing and hit test stay aligned.
    */
   public final void drawSettingsButton(Canvas canvas) {
      canvas.drawLine((float)(this.getWidth() / 4 * 2) - this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F + this.buttonSize / 2.0F, (float)(this.getWidth() / 4 * 2) + this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F + this.buttonSize / 2.0F, this.accentPaint);
      canvas.drawLine((float)(this.getWidth() / 4 * 2) - this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F - this.buttonSize / 2.0F, (float)(this.getWidth() / 4 * 2) + this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F - this.buttonSize / 2.0F, this.accentPaint);
      canvas.drawLine((float)(this.getWidth() / 4 * 2) - this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F - this.buttonSize / 2.0F, (float)(this.getWidth() / 4 * 2) - this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F - this.buttonSize / 2.0F + this.bracketSize, this.accentPaint);
      canvas.drawLine((float)(this.getWidth() / 4 * 2) + this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F + this.buttonSize / 2.0F, (float)(this.getWidth() / 4 * 2) + this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F + this.buttonSize / 2.0F - this.bracketSize, this.accentPaint);
      canvas.drawLine((float)(this.getWidth() / 4 * 2) - this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F + this.buttonSize / 2.0F, (float)(this.getWidth() / 4 * 2) - this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F + this.buttonSize / 2.0F - this.bracketSize, this.accentPaint);
      canvas.drawLine((float)(this.getWidth() / 4 * 2) + this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F - this.buttonSize / 2.0F, (float)(this.getWidth() / 4 * 2) + this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F - this.buttonSize / 2.0F + this.bracketSize, this.accentPaint);
      this.drawIcon(canvas, this.settingsIcon, this.getWidth() / 4 * 2, (int)((float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F));
   }

   /**
    * Same square as the other buttons, at the third quarter, width / 4 * 3.
    */
   public final void drawShareButton(Canvas canvas) {
      canvas.drawLine((float)(this.getWidth() / 4 * 3) - this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F + this.buttonSize / 2.0F, (float)(this.getWidth() / 4 * 3) + this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F + this.buttonSize / 2.0F, this.accentPaint);
      canvas.drawLine((float)(this.getWidth() / 4 * 3) - this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F - this.buttonSize / 2.0F, (float)(this.getWidth() / 4 * 3) + this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F - this.buttonSize / 2.0F, this.accentPaint);
      canvas.drawLine((float)(this.getWidth() / 4 * 3) - this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F - this.buttonSize / 2.0F, (float)(this.getWidth() / 4 * 3) - this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F - this.buttonSize / 2.0F + this.bracketSize, this.accentPaint);
      canvas.drawLine((float)(this.getWidth() / 4 * 3) + this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F + this.buttonSize / 2.0F, (float)(this.getWidth() / 4 * 3) + this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F + this.buttonSize / 2.0F - this.bracketSize, this.accentPaint);
      canvas.drawLine((float)(this.getWidth() / 4 * 3) - this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F + this.buttonSize / 2.0F, (float)(this.getWidth() / 4 * 3) - this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F + this.buttonSize / 2.0F - this.bracketSize, this.accentPaint);
      canvas.drawLine((float)(this.getWidth() / 4 * 3) + this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F - this.buttonSize / 2.0F, (float)(this.getWidth() / 4 * 3) + this.buttonSize / 2.0F, (float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F - this.buttonSize / 2.0F + this.bracketSize, this.accentPaint);
      this.drawIcon(canvas, this.shareIcon, this.getWidth() / 4 * 3, (int)((float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F));
   }

   /**
    * The box is width - 4 * margin wide and starts at 2 * margin, so it is centred horizontally
    * and runs from midY - rectHalfHeight to midY + rectHalfHeight.
    */
   public final void drawStatus(Canvas canvas) {
      float boxWidth = (float)this.getWidth() - this.margin * 4.0F;
      int midX = this.getWidth() / 2;
      int midY = this.getHeight() / 2;
      // The fill is drawn first so the thin outline and the brackets land on top of it.
      canvas.drawRect(this.updateRect(2.0F * this.margin, (float)midY - this.rectHalfHeight, 2.0F * this.margin + boxWidth, (float)midY + this.rectHalfHeight), this.blurPaint);
      canvas.drawLine(2.0F * this.margin, (float)midY + this.rectHalfHeight, 2.0F * this.margin + boxWidth, (float)midY + this.rectHalfHeight, this.thinPaint);
      canvas.drawLine(2.0F * this.margin + boxWidth, (float)midY + this.rectHalfHeight, 2.0F * this.margin + boxWidth, (float)midY - this.rectHalfHeight, this.thinPaint);
      canvas.drawLine(2.0F * this.margin, (float)midY - this.rectHalfHeight, 2.0F * this.margin + boxWidth, (float)midY - this.rectHalfHeight, this.thinPaint);
      canvas.drawLine(2.0F * this.margin, (float)midY - this.rectHalfHeight, 2.0F * this.margin, (float)midY + this.rectHalfHeight, this.thinPaint);
      // Without reset the path would keep every earlier frame's segments and grow without bound.
      this.bracketPath.reset();
      // Each corner is an L shape: move to a point bracketSize along the side, draw to the corner,
      // then draw bracketSize along the top or bottom edge. The x positions come from midX ±
      // boxWidth / 2, which matches the outline up to rounding of width / 2.
      this.bracketPath.moveTo((float)midX - boxWidth / 2.0F, (float)midY - this.bracketSize + this.rectHalfHeight);
      this.bracketPath.lineTo((float)midX - boxWidth / 2.0F, (float)midY + this.rectHalfHeight);
      this.bracketPath.lineTo((float)midX - boxWidth / 2.0F + this.bracketSize, (float)midY + this.rectHalfHeight);
      this.bracketPath.moveTo((float)midX + boxWidth / 2.0F, (float)midY - this.bracketSize + this.rectHalfHeight);
      this.bracketPath.lineTo((float)midX + boxWidth / 2.0F, (float)midY + this.rectHalfHeight);
      this.bracketPath.lineTo((float)midX + boxWidth / 2.0F - this.bracketSize, (float)midY + this.rectHalfHeight);
      this.bracketPath.moveTo((float)midX + boxWidth / 2.0F, (float)midY + this.bracketSize - this.rectHalfHeight);
      this.bracketPath.lineTo((float)midX + boxWidth / 2.0F, (float)midY - this.rectHalfHeight);
      this.bracketPath.lineTo((float)midX + boxWidth / 2.0F - this.bracketSize, (float)midY - this.rectHalfHeight);
      this.bracketPath.moveTo((float)midX - boxWidth / 2.0F, (float)midY + this.bracketSize - this.rectHalfHeight);
      this.bracketPath.lineTo((float)midX - boxWidth / 2.0F, (float)midY - this.rectHalfHeight);
      this.bracketPath.lineTo((float)midX - boxWidth / 2.0F + this.bracketSize, (float)midY - this.rectHalfHeight);
      canvas.drawPath(this.bracketPath, this.accentPaint);
      // When rooted, the text uses rootedPaint, set to colorRed; otherwise notRootedPaint, set to
      // colorGreen. Both paints centre the text horizontally on midX.
      if (this.rooted) {
         Paint paint = this.rootedPaint;
         String text = App.Companion.getContext().getResources().getString(R.string.rooted);
         // getTextBounds measures relative to the baseline, so top is negative. Bounds with top
         // -26 and bottom 0 give an exactCenterY of -13, which puts the baseline at midY + 13 and
         // the glyphs' vertical centre on midY.
         paint.getTextBounds(text, 0, App.Companion.getContext().getResources().getString(R.string.rooted).length(), this.textBounds);
         text = App.Companion.getContext().getResources().getString(R.string.rooted);
         canvas.drawText(text, (float)midX, (float)midY - this.textBounds.exactCenterY(), this.rootedPaint);
      } else {
         Paint paint = this.notRootedPaint;
         String text = App.Companion.getContext().getResources().getString(R.string.not_rooted);
         paint.getTextBounds(text, 0, App.Companion.getContext().getResources().getString(R.string.not_rooted).length(), this.textBounds);
         text = App.Companion.getContext().getResources().getString(R.string.not_rooted);
         canvas.drawText(text, (float)midX, (float)midY - this.textBounds.exactCenterY(), this.notRootedPaint);
      }

   }

   /**
    * Tests the circles in order back, more apps, share, then settings, and the first hit wins.
    * Squared distances are compared, which avoids a square root. With buttonSize 48 the limit is
    * 24² = 576, so a touch 20 right and 10 below a centre scores 400 + 100 = 500 and counts as a
    * hit. The result is true even on a miss, so every down event is consumed.
    */
   public final boolean handleTouch(MotionEvent event) {
      ScanCallback listener;
      if ((float)Math.pow((double)(event.getX() - this.centerX), 2.0D) + (float)Math.pow((double)(event.getY() - this.centerY), 2.0D) < (float)Math.pow((double)(this.radius / 2.0F), 2.0D)) {
         listener = this.callback;
         // A hit with no callback set throws NullPointerException.
         if (listener == null) {
            Intrinsics.throwNpe();
         }

         listener.onBackClick();
         return true;
      } else if ((float)Math.pow((double)(event.getX() - (float)(this.getWidth() / 4)), 2.0D) + (float)Math.pow((double)(event.getY() - ((float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F)), 2.0D) < (float)Math.pow((double)(this.buttonSize / 2.0F), 2.0D)) {
         listener = this.callback;
         if (listener == null) {
            Intrinsics.throwNpe();
         }

         listener.onMoreAppsClick();
         return true;
      } else if ((float)Math.pow((double)(event.getX() - (float)(this.getWidth() / 4 * 3)), 2.0D) + (float)Math.pow((double)(event.getY() - ((float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F)), 2.0D) < (float)Math.pow((double)(this.buttonSize / 2.0F), 2.0D)) {
         listener = this.callback;
         if (listener == null) {
            Intrinsics.throwNpe();
         }

         listener.onShareClick();
         return true;
      } else if (this.settingsEnabled && (float)Math.pow((double)(event.getX() - (float)(this.getWidth() / 4 * 2)), 2.0D) + (float)Math.pow((double)(event.getY() - ((float)this.getHeight() - this.margin - this.buttonSpacing / 2.0F)), 2.0D) < (float)Math.pow((double)(this.buttonSize / 2.0F), 2.0D)) {
         listener = this.callback;
         if (listener == null) {
            Intrinsics.throwNpe();
         }

         listener.onSettingsClick();
         return true;
      } else {
         return true;
      }
   }

   /**
    * Returns the same shared instance each time, so a caller must use it before the next call
    * overwrites it.
    */
   public final RectF updateRect(float left, float top, float right, float bottom) {
      this.rectF.left = left;
      this.rectF.right = right;
      this.rectF.top = top;
      this.rectF.bottom = bottom;
      return this.rectF;
   }

   public final void setCallback(ScanCallback callback) {
      this.callback = callback;
   }

   /**
    * Only stores the flag; the draw thread picks it up on its next frame.
    */
   public final void setIsRooted(boolean rooted) {
      this.rooted = rooted;
   }

   /**
    * Nothing here turns the flag back off.
    */
   public final void showSettingsButton() {
      this.settingsEnabled = true;
   }

   /**
    * No work is needed here, because every draw call reads getWidth and getHeight afresh.
    */
   @Override
   public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
   }

   @Override
   public void surfaceCreated(SurfaceHolder surfaceHolder) {
      // A fresh thread is made on each creation, since a Java Thread can be started only once.
      // running is set before start so the loop does not exit at once.
      this.drawThread = new DrawThread(this, surfaceHolder);
      DrawThread thread = this.drawThread;
      thread.setRunning(true);
      thread = this.drawThread;
      thread.start();
   }

   @Override
   public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
      // Clearing running lets the loop end after its current frame. The join retries after each
      // interruption, so this method returns only once the thread has finished, before the surface
      // goes away.
      DrawThread thread = this.drawThread;
      thread.setRunning(false);
      boolean retry = true;

      while(retry) {
         try {
            thread = this.drawThread;
            thread.join();
            retry = false;
         } catch (InterruptedException e) {
         }
      }

   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      // Only the down event hit-tests. Up and move are consumed so the gesture stays with this
      // view.
      switch(event.getAction()) {
      case MotionEvent.ACTION_DOWN:
         // touchY is recorded before the hit test runs.
         this.touchY = event.getY();
         return this.handleTouch(event);
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_MOVE:
         return true;
      default:
         // Other actions, such as cancel, return false and are left unhandled.
         return false;
      }
   }

   // Draws one frame of the given view; called from the draw thread.
   public static final void access$drawFrame(ScanResultFrame frame, Canvas canvas) {
      frame.drawFrame(canvas);
   }

   /**
    * Builds the paints, path and icons, then registers this view as its own holder callback so the
    * draw thread follows the surface lifecycle.
    */
   public ScanResultFrame(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.accentPaint = new Paint();
      this.thinPaint = new Paint();
      this.notRootedPaint = new Paint();
      this.rootedPaint = new Paint();
      this.blurPaint = new Paint();
      this.bracketPath = new Path();
      this.backIcon = VectorDrawableCompat.create(this.getContext().getResources(), R.drawable.ic_round_arrow_back, null);
      this.moreAppsIcon = VectorDrawableCompat.create(this.getContext().getResources(), R.drawable.ic_more_apps, null);
      this.shareIcon = VectorDrawableCompat.create(this.getContext().getResources(), R.drawable.ic_share, null);
      this.settingsIcon = VectorDrawableCompat.create(this.getContext().getResources(), R.drawable.ic_ads_settings, null);
      this.getHolder().addCallback(this);
      // Places this surface above the window, which together with the translucent format lets it
      // overlay other content.
      this.setZOrderOnTop(true);
      // PixelFormat.TRANSLUCENT lets cleared pixels show the content behind this surface.
      this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
      // accentPaint strokes at 2 and thinPaint at 1 through the same converter, both in
      // colorAccent with round caps. Colours come from the App context's resources, not from the
      // view's own context.
      this.accentPaint.setColor(App.Companion.getContext().getResources().getColor(R.color.colorAccent));
      this.accentPaint.setStyle(Paint.Style.STROKE);
      this.accentPaint.setStrokeWidth(Dimensions.converter.toPx(2.0F));
      this.accentPaint.setAntiAlias(true);
      this.accentPaint.setStrokeCap(Paint.Cap.ROUND);
      this.thinPaint.setColor(App.Companion.getContext().getResources().getColor(R.color.colorAccent));
      this.thinPaint.setStyle(Paint.Style.STROKE);
      this.thinPaint.setStrokeWidth(Dimensions.converter.toPx(1.0F));
      this.thinPaint.setAntiAlias(true);
      this.thinPaint.setStrokeCap(Paint.Cap.ROUND);
      this.notRootedPaint.setColor(App.Companion.getContext().getResources().getColor(R.color.colorGreen));
      this.notRootedPaint.setStyle(Paint.Style.FILL);
      // Both text paints use the same size and CENTER alignment, so drawStatus can pass midX as
      // the x position.
      this.notRootedPaint.setTextSize(this.textSize);
      this.notRootedPaint.setTextAlign(Paint.Align.CENTER);
      this.notRootedPaint.setAntiAlias(true);
      this.rootedPaint.setColor(App.Companion.getContext().getResources().getColor(R.color.colorRed));
      this.rootedPaint.setStyle(Paint.Style.FILL);
      this.rootedPaint.setTextSize(this.textSize);
      this.rootedPaint.setTextAlign(Paint.Align.CENTER);
      this.rootedPaint.setAntiAlias(true);
      // Fill for the status box background behind the outline.
      this.blurPaint.setColor(App.Companion.getContext().getResources().getColor(R.color.colorBlur));
      this.blurPaint.setStyle(Paint.Style.FILL);
      this.blurPaint.setAntiAlias(true);
   }

   /**
    * Renders frames in a loop until running is cleared, posting each locked canvas back to the
    * owner's surface.
    */
   public static final class DrawThread extends Thread {
      public SurfaceHolder surfaceHolder;
      public boolean running;
      public final ScanResultFrame owner;

      public final void setRunning(boolean running) {
         this.running = running;
      }

      @Override
      public void run() {
         try {
            // The thread is built without a Runnable, so Thread.run does nothing here.
            super.run();

            // A mutable holder lets the catch block reach the canvas locked in the try block.
            ObjectRef canvasRef = new ObjectRef<>();
            while (this.running) {
               canvasRef.element = null;
               try {
                  // Locks the whole surface. When it yields null the thread sleeps 16 ms before
                  // retrying, roughly one attempt per frame at 60 per second.
                  canvasRef.element = this.surfaceHolder.lockCanvas(null);
                  if ((Canvas)canvasRef.element == null) {
                     Thread.sleep(16);
                  } else {
                     // Drawing holds the holder's monitor, so other code that synchronizes on the
                     // same holder cannot run during a frame.
                     synchronized(this.surfaceHolder) {
                        ScanResultFrame.access$drawFrame(this.owner, (Canvas)canvasRef.element);
                     }
                  }
               } catch (Throwable e) {
                  // On failure the canvas is still unlocked and posted before rethrowing, so the
                  // surface is not left locked.
                  Canvas canvas = (Canvas)canvasRef.element;
                  if (canvas != null) {
                     this.surfaceHolder.unlockCanvasAndPost(canvas);
                  }

                  throw e;
               }

               // The normal path posts the finished frame, which shows it on screen and frees the
               // canvas for the next lock.
               Canvas canvas = (Canvas)canvasRef.element;
               if (canvas != null) {
                  this.surfaceHolder.unlockCanvasAndPost(canvas);
               }
            }
         } catch (Throwable thrown) {
            // Run cannot declare checked exceptions, so rethrow passes any throwable through
            // unchanged.
            throw rethrow(thrown);
         }

      }

      // Rethrows any throwable without declaring it.
      private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
         // Type erasure makes the cast to T unchecked, so the original throwable is thrown as is.
         // The RuntimeException return type lets the caller write throw rethrow(...).
         throw (T) thrown;
      }

      /**
       * The owner supplies drawFrame and the holder supplies the canvas; both are fixed for the
       * thread's life.
       */
      public DrawThread(ScanResultFrame owner, SurfaceHolder surfaceHolder) {
         super();
         this.owner = owner;
         this.surfaceHolder = surfaceHolder;
      }
   }
}
