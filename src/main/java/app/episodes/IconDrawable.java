/*
 * Draws a set of small line icons onto an Android Canvas, choosing the shape from the ordinal that
 * IconType.ordinal returns for iconType. All geometry is written in a 24x24 unit space. draw moves
 * the canvas to the top-left corner of the bounds and scales it evenly so that space fits the
 * shorter side, then either draws the shape inline or hands off to a helper such as drawEye or
 * drawRefresh. The helpers rely on that transform already being in place and draw with the shared
 * strokePaint and fillPaint, which setAlpha and setColorFilter update together. Most shapes use
 * the constructor color, but a few build their own paints with fixed colors.
 */
package app.episodes;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

// Lightweight vector icons drawn on Canvas in a 24x24 coordinate space.
public final class IconDrawable extends Drawable {
  /**
   * Passed through IconType.ordinal on each draw call to choose the shape; an ordinal with no
   * matching case leaves the canvas untouched.
   */
  public final int iconType;
  /**
   * Pixel size reported as the intrinsic width and height, and used in draw when the bounds are
   * empty.
   */
  public final int size;
  /**
   * Shared by every outline shape and every helper; drawFolder also writes its stroke width,
   * setting it to the same 1.9 the constructor uses.
   */
  public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  /**
   * Both paints get the same color, so outlines and solid details match. Round caps and joins
   * soften line ends and path corners. The 1.9 stroke is in icon units, so at 48px bounds (scale
   * 2) it renders about 3.8px wide.
   */
  public IconDrawable(int iconType, int size, int color) {
    this.iconType = iconType;
    this.size = size;
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setColor(color);
    strokePaint.setStrokeCap(Paint.Cap.ROUND);
    strokePaint.setStrokeJoin(Paint.Join.ROUND);
    strokePaint.setStrokeWidth(1.9f);
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setColor(color);
  }

  @Override public void draw(Canvas canvas) {
    int w = getBounds().width(), h = getBounds().height();
    // With zero-sized bounds, such as before setBounds is called, the icon still draws at its
    // intrinsic size from the origin.
    if (w <= 0 || h <= 0) { w = size; h = size; }
    // The translate and scale below change the canvas matrix; the restore at the end undoes them
    // so later drawing on the same canvas is not shifted or scaled.
    canvas.save();
    canvas.translate(getBounds().left, getBounds().top);
    // Even scaling keeps icons from being stretched. Bounds of 48x36 give s = 1.5, so the icon
    // fills a 36x36 square anchored at the left edge, not centered.
    float s = Math.min(w, h) / 24f;
    canvas.scale(s, s);
    // Cases are the ordinals of the icon type.
    switch (IconType.ordinal(iconType)) {
      case 14:
        drawArrow(canvas, true);
        break;
      case 22:
        canvas.drawRoundRect(new RectF(3f, 5f, 21f, 19f), 2.2f, 2.2f, strokePaint);
        Path fTab = new Path();
        fTab.moveTo(7f, 12f); fTab.lineTo(7f, 9f); fTab.lineTo(10f, 9f);
        canvas.drawPath(fTab, strokePaint);
        Path fTab2 = new Path();
        fTab2.moveTo(17f, 12f); fTab2.lineTo(17f, 15f); fTab2.lineTo(14f, 15f);
        canvas.drawPath(fTab2, strokePaint);
        break;
      case 32:
        drawFolder(canvas, true);
        break;
      case 2:
        canvas.drawRoundRect(new RectF(3f, 4f, 21f, 20f), 2.4f, 2.4f, strokePaint);
        canvas.drawLine(3f, 9.5f, 21f, 9.5f, strokePaint);
        canvas.drawLine(7.5f, 4f, 9.5f, 9.5f, strokePaint);
        canvas.drawLine(14f, 4f, 16f, 9.5f, strokePaint);
        Path fp = new Path();
        fp.moveTo(10.2f, 12f); fp.lineTo(10.2f, 17.2f); fp.lineTo(15f, 14.6f); fp.close();
        canvas.drawPath(fp, fillPaint);
        break;
      // Solid badge with a rounded right end and a dark play triangle. Both paints are local with
      // fixed colors, so setAlpha and setColorFilter do not affect this shape.
      case 0: {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFF244C); p.setStyle(Paint.Style.FILL);
        Path r = new Path();
        r.moveTo(3f, 4f); r.lineTo(14f, 4f); r.quadTo(21f, 4f, 21f, 12f);
        r.quadTo(21f, 20f, 14f, 20f); r.lineTo(3f, 20f); r.close();
        canvas.drawPath(r, p);
        Paint pl = new Paint(Paint.ANTI_ALIAS_FLAG);
        pl.setColor(0xFF080C18); pl.setStyle(Paint.Style.FILL);
        Path pt = new Path();
        pt.moveTo(9f, 8.2f); pt.lineTo(16.2f, 12f); pt.lineTo(9f, 15.8f); pt.close();
        canvas.drawPath(pt, pl);
        break;
      }
      case 1:
        canvas.drawRoundRect(new RectF(2.5f, 7f, 21.5f, 20.5f), 2.5f, 2.5f, strokePaint);
        Path tri = new Path();
        tri.moveTo(8.5f, 3.5f); tri.lineTo(12f, 7f); tri.lineTo(15.5f, 3.5f);
        canvas.drawPath(tri, strokePaint);
        canvas.drawCircle(9.2f, 13.75f, 1.5f, fillPaint);
        canvas.drawArc(new RectF(9.7f, 10.7f, 15.9f, 16.8f), -50f, 100f, false, strokePaint);
        canvas.drawArc(new RectF(10f, 8.6f, 20.8f, 18.9f), -52f, 104f, false, strokePaint);
        break;
      case 17:
        drawChevron(canvas, false);
        break;
      case 16:
        drawChevron(canvas, true);
        break;
      case 3: {
        Paint p = strokePaint;
        canvas.drawLine(6.5f, 4.5f, 17.5f, 4.5f, p);
        canvas.drawLine(4.5f, 7.5f, 19.5f, 7.5f, p);
        canvas.drawRoundRect(new RectF(3f, 10.5f, 21f, 20.5f), 2.2f, 2.2f, p);
        Path t = new Path();
        t.moveTo(10.4f, 13.4f); t.lineTo(10.4f, 17.6f); t.lineTo(14.5f, 15.5f); t.close();
        canvas.drawPath(t, fillPaint);
        break;
      }
      case 11: {
        RectF box = new RectF(4.5f, 11f, 19.5f, 20.5f);
        canvas.drawRoundRect(box, 2.2f, 2.2f, strokePaint);
        Paint p = strokePaint;
        canvas.drawArc(new RectF(8f, 3.5f, 16f, 11.5f), 180f, 180f, false, p);
        canvas.drawLine(8f, 7.5f, 8f, 11f, p);
        canvas.drawLine(16f, 7.5f, 16f, 11f, p);
        canvas.drawCircle(12f, 15.75f, 1.3f, fillPaint);
        break;
      }
      case 27:
        drawEye(canvas, false);
        break;
      case 28:
        drawEye(canvas, true);
        break;
      case 5:
        drawHeart(canvas, true);
        break;
      case 4:
        drawHeart(canvas, false);
        break;
      case 15:
        drawArrow(canvas, false);
        break;
      case 29:
        drawRefresh(canvas, true);
        break;
      case 19: {
        Path p = new Path();
        p.moveTo(14f, 3f); p.lineTo(7f, 3f); p.quadTo(5f, 3f, 5f, 5f);
        p.lineTo(5f, 19f); p.quadTo(5f, 21f, 7f, 21f);
        p.lineTo(17f, 21f); p.quadTo(19f, 21f, 19f, 19f);
        p.lineTo(19f, 8f); p.close();
        canvas.drawPath(p, strokePaint);
        canvas.drawLine(14f, 3f, 14f, 8f, strokePaint);
        canvas.drawLine(14f, 8f, 19f, 8f, strokePaint);
        canvas.drawLine(9f, 13f, 15f, 13f, strokePaint);
        canvas.drawLine(9f, 17f, 13f, 17f, strokePaint);
        break;
      }
      case 37:
        canvas.drawLine(6f, 6f, 18f, 18f, strokePaint);
        canvas.drawLine(18f, 6f, 6f, 18f, strokePaint);
        break;
      case 12: {
        Path p = new Path();
        p.moveTo(7f, 4.5f); p.lineTo(19.5f, 12f); p.lineTo(7f, 19.5f); p.close();
        canvas.drawPath(p, fillPaint);
        break;
      }
      case 30:
        drawRefresh(canvas, false);
        break;
      case 9: {
        // Simplified gear.
        Paint p = strokePaint;
        canvas.drawCircle(12f, 12f, 3.2f, p);
        canvas.drawCircle(12f, 12f, 7.2f, p);
        // Eight spokes spaced 45 degrees apart, each running from the outer ring at radius 7.2 out
        // to 9.8. For i = 2, a = π/2, so the spoke goes from (12, 19.2) to (12, 21.8); canvas y
        // grows downward, so that spoke points down.
        for (int i = 0; i < 8; i++) {
          double a = (float) (i * Math.PI / 4);
          float cx = 12f + (float)Math.cos(a) * 7.2f, cy = 12f + (float)Math.sin(a) * 7.2f;
          float tx = 12f + (float)Math.cos(a) * 9.8f, ty = 12f + (float)Math.sin(a) * 9.8f;
          canvas.drawLine(cx, cy, tx, ty, p);
        }
        break;
      }
      case 34: {
        Paint p = strokePaint;
        canvas.drawCircle(12f, 12f, 9f, p);
        canvas.drawLine(12f, 11f, 12f, 16f, p);
        canvas.drawCircle(12f, 7.8f, 1.1f, fillPaint);
        break;
      }
      case 35: {
        Paint p = strokePaint;
        canvas.drawLine(12f, 3f, 12f, 15f, p);
        Path pt = new Path();
        pt.moveTo(7f, 10f); pt.lineTo(12f, 15f); pt.lineTo(17f, 10f);
        canvas.drawPath(pt, p);
        canvas.drawLine(5f, 20f, 19f, 20f, p);
        break;
      }
      case 33: {
        // Like case 0, this paint is local and fixed, so the shape ignores the constructor color,
        // alpha and color filter.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL); p.setColor(0xFFFACC15); // Gold
        Path pt = new Path();
        pt.moveTo(13.5f, 2.5f); pt.lineTo(5.5f, 13f); pt.lineTo(11.5f, 13f);
        pt.lineTo(10.5f, 21.5f); pt.lineTo(18.5f, 11f); pt.lineTo(12.5f, 11f);
        pt.close();
        canvas.drawPath(pt, p);
        break;
      }
      case 23: {
        RectF bottom = new RectF(3f, 4f, 21f, 18f);
        canvas.drawRoundRect(bottom, 2.2f, 2.2f, strokePaint);
        canvas.drawRoundRect(new RectF(12f, 10.5f, 19f, 15.5f), 1.1f, 1.1f, fillPaint);
        break;
      }
      case 36: {
        RectF box = new RectF(2.5f, 5f, 21.5f, 19f);
        canvas.drawRoundRect(box, 2.5f, 2.5f, strokePaint);
        Paint p = strokePaint;
        // Each arc starts at 45 degrees and sweeps 270, so both leave a 90-degree opening facing
        // right.
        canvas.drawArc(new RectF(6.2f, 9f, 11f, 15f), 45f, 270f, false, p);
        canvas.drawArc(new RectF(13f, 9f, 17.8f, 15f), 45f, 270f, false, p);
        break;
      }
      case 25: {
        RectF box = new RectF(3f, 5f, 21f, 19f);
        canvas.drawRoundRect(box, 2.8f, 2.8f, strokePaint);
        canvas.drawLine(7f, 9.5f, 17f, 9.5f, strokePaint);
        canvas.drawLine(7f, 14f, 13.5f, 14f, strokePaint);
        break;
      }
      case 26:
        Paint pb = strokePaint;
        canvas.drawLine(12f, 6f, 12f, 20f, pb);
        Path pl = new Path();
        // A single closed path. The top edge curves down to (12, 7) at the center and back up, and
        // the bottom edge dips to (12, 20.5), meeting the vertical line drawn just above.
        pl.moveTo(3f, 4.5f); pl.lineTo(8.5f, 4.5f); pl.quadTo(12f, 4.5f, 12f, 7f); pl.quadTo(12f, 4.5f, 15.5f, 4.5f); pl.lineTo(21f, 4.5f); pl.lineTo(21f, 18.5f); pl.lineTo(15.5f, 18.5f); pl.quadTo(12f, 18.5f, 12f, 20.5f); pl.quadTo(12f, 18.5f, 8.5f, 18.5f); pl.lineTo(3f, 18.5f); pl.close();
        canvas.drawPath(pl, pb);
        break;
      case 6: { // Clock with an arrow running back around it.
        // The arc starts at -140 degrees and sweeps 315 clockwise, ending at 175 degrees near the
        // left. This leaves a 45-degree gap at the upper left, where the arrow corner at (3.5,
        // 8.5) sits.
        RectF box = new RectF(3.5f, 3.5f, 20.5f, 20.5f);
        Paint p = strokePaint;
        canvas.drawArc(box, -140f, 315f, false, p);
        Path arrow = new Path();
        arrow.moveTo(3.5f, 4.2f); arrow.lineTo(3.5f, 8.5f); arrow.lineTo(7.8f, 8.5f);
        canvas.drawPath(arrow, p);
        Path hands = new Path();
        hands.moveTo(12f, 7.8f); hands.lineTo(12f, 12.3f); hands.lineTo(15f, 14.1f);
        canvas.drawPath(hands, p);
        break;
      }
      case 7: { // Person: head and shoulders.
        Paint p = strokePaint;
        canvas.drawCircle(12f, 8f, 3.6f, p);
        // The ellipse reaches y = 26, past the 24-unit space, but only its top part from 195 to
        // 345 degrees is drawn, with its highest point at y = 13.5.
        canvas.drawArc(new RectF(4.5f, 13.5f, 19.5f, 26f), 195f, 150f, false, p);
        break;
      }
      case 8: { // Circular arrow with its head at the top right.
        RectF box = new RectF(3f, 3f, 21f, 21f);
        Paint p = strokePaint;
        // Sweeping 305 degrees from 12 ends at 317, leaving a gap at the upper right beside the
        // arrow corner at (21, 9).
        canvas.drawArc(box, 12f, 305f, false, p);
        Path arrow = new Path();
        arrow.moveTo(21f, 3.2f); arrow.lineTo(21f, 9f); arrow.lineTo(15.2f, 9f);
        canvas.drawPath(arrow, p);
        break;
      }
      case 10: { // Door frame with an arrow pointing out.
        Path frame = new Path();
        // The frame path runs from (9, 20) around the left side to (9, 4) and is left open on the
        // right, so the arrow passes out through the gap.
        frame.moveTo(9f, 20f); frame.lineTo(5f, 20f); frame.quadTo(3f, 20f, 3f, 18f);
        frame.lineTo(3f, 6f); frame.quadTo(3f, 4f, 5f, 4f); frame.lineTo(9f, 4f);
        Paint p = strokePaint;
        canvas.drawPath(frame, p);
        canvas.drawLine(9f, 12f, 20.5f, 12f, p);
        Path arrow = new Path();
        arrow.moveTo(16f, 7f); arrow.lineTo(21f, 12f); arrow.lineTo(16f, 17f);
        canvas.drawPath(arrow, p);
        break;
      }
      case 13: { // Two filled pause bars.
        Paint p = fillPaint;
        canvas.drawRoundRect(new RectF(6f, 5f, 10.2f, 19f), 1f, 1f, p);
        canvas.drawRoundRect(new RectF(13.8f, 5f, 18f, 19f), 1f, 1f, p);
        break;
      }
      case 18: { // Magnifier.
        Paint p = strokePaint;
        canvas.drawCircle(10.8f, 10.8f, 6.8f, p);
        canvas.drawLine(15.8f, 15.8f, 20.4f, 20.4f, p);
        break;
      }
      case 20: { // Arrows pointing out to opposite corners.
        Path top = new Path();
        top.moveTo(15f, 3f); top.lineTo(21f, 3f); top.lineTo(21f, 9f);
        Paint p = strokePaint;
        canvas.drawPath(top, p);
        canvas.drawLine(21f, 3f, 14f, 10f, p);
        Path bottom = new Path();
        bottom.moveTo(9f, 21f); bottom.lineTo(3f, 21f); bottom.lineTo(3f, 15f);
        canvas.drawPath(bottom, p);
        canvas.drawLine(3f, 21f, 10f, 14f, p);
        break;
      }
      case 21: { // Arrows pointing in from opposite corners.
        Path lower = new Path();
        lower.moveTo(4f, 14f); lower.lineTo(10f, 14f); lower.lineTo(10f, 20f);
        Paint p = strokePaint;
        canvas.drawPath(lower, p);
        canvas.drawLine(10f, 14f, 3f, 21f, p);
        Path upper = new Path();
        upper.moveTo(20f, 10f); upper.lineTo(14f, 10f); upper.lineTo(14f, 4f);
        canvas.drawPath(upper, p);
        canvas.drawLine(14f, 10f, 21f, 3f, p);
        break;
      }
      case 24: { // Ball: a pentagon with seams out to the rim.
        Paint p = strokePaint;
        canvas.drawCircle(12f, 12f, 8.8f, p);
        Path pent = new Path();
        pent.moveTo(12f, 7.6f); pent.lineTo(16.2f, 10.6f); pent.lineTo(14.6f, 15.4f);
        pent.lineTo(9.4f, 15.4f); pent.lineTo(7.8f, 10.6f); pent.close();
        canvas.drawPath(pent, p);
        canvas.drawLine(12f, 3.2f, 12f, 7.6f, p);
        canvas.drawLine(12f, 15.4f, 12f, 20.8f, p);
        canvas.drawLine(3.6f, 9.6f, 7.8f, 10.6f, p);
        canvas.drawLine(20.4f, 9.6f, 16.2f, 10.6f, p);
        canvas.drawLine(6.8f, 19.2f, 9.4f, 15.4f, p);
        canvas.drawLine(17.2f, 19.2f, 14.6f, 15.4f, p);
        break;
      }
      case 31:
        drawFolder(canvas, false);
        break;
    }
    canvas.restore();
  }

  // Single-arm chevron. pointLeft=false points right (▸), pointLeft=true points left (◂).
  public void drawChevron(Canvas canvas, boolean pointLeft) {
    // The two branches mirror each other about x = 12. The tip sits at (9, 12) when pointing left
    // and at (15, 12) when pointing right, with the arms ending at y = 6 and 18.
    Path p = new Path();
    if (pointLeft) { p.moveTo(15f, 6f); p.lineTo(9f, 12f); p.lineTo(15f, 18f); }
    else { p.moveTo(9f, 6f); p.lineTo(15f, 12f); p.lineTo(9f, 18f); }
    canvas.drawPath(p, strokePaint);
  }

  // Eye outline: two cubic-bezier lobes meeting at x=2 and x=22. `crossed` adds a slash.
  public void drawEye(Canvas canvas, boolean crossed) {
    // The four curves trace the upper outline from (2, 12) to (22, 12) through (12, 5), then the
    // lower outline back through (12, 19). The shape is symmetric about both x = 12 and y = 12,
    // and the radius-3 circle drawn after it forms the pupil.
    Path eye = new Path();
    eye.moveTo(2f, 12f);
    eye.cubicTo(5.5f, 6.5f, 9f, 5f, 12f, 5f);
    eye.cubicTo(15f, 5f, 18.5f, 6.5f, 22f, 12f);
    eye.cubicTo(18.5f, 17.5f, 15f, 19f, 12f, 19f);
    eye.cubicTo(9f, 19f, 5.5f, 17.5f, 2f, 12f);
    eye.close();
    Paint p = strokePaint;
    canvas.drawPath(eye, p);
    canvas.drawCircle(12f, 12f, 3f, p);
    // The slash runs corner to corner from (4, 4) to (20, 20), crossing the pupil center.
    if (crossed) canvas.drawLine(4f, 4f, 20f, 20f, p);
  }

  // Screen frame with broadcast arcs at the bottom-left corner. open=true adds a tinted
  // background and a filled inner panel.
  public void drawFolder(Canvas canvas, boolean open) {
    Paint p = strokePaint;
    // Sets the shared stroke width to the constructor's value before drawing; the other shapes
    // read the same paint.
    p.setStrokeWidth(1.9f);
    // The tint is drawn first so the outline and inner panel land on top of it; its color is
    // partly transparent.
    if (open) {
      Paint tint = new Paint(Paint.ANTI_ALIAS_FLAG);
      tint.setStyle(Paint.Style.FILL);
      tint.setColor(0x66FF3658);
      canvas.drawRoundRect(new RectF(2f, 4f, 22f, 20f), 2.2f, 2.2f, tint);
    }
    Path body = new Path();
    // The outline starts at (2, 8.2), runs clockwise over the top and right edges and stops at
    // (14.5, 20), leaving the bottom-left corner open for the arcs.
    body.moveTo(2f, 8.2f); body.lineTo(2f, 6f);
    body.quadTo(2f, 4f, 4f, 4f); body.lineTo(20f, 4f);
    body.quadTo(22f, 4f, 22f, 6f); body.lineTo(22f, 18f);
    body.quadTo(22f, 20f, 20f, 20f); body.lineTo(14.5f, 20f);
    canvas.drawPath(body, p);
    if (open) {
      Paint inner = new Paint(Paint.ANTI_ALIAS_FLAG);
      inner.setStyle(Paint.Style.FILL);
      inner.setColor(0xFFFF5572);
      canvas.drawRoundRect(new RectF(6.5f, 7.2f, 18.8f, 16.5f), 1.2f, 1.2f, inner);
    }
    // Arcs and dot at the bottom-left corner.
    canvas.drawArc(new RectF(-3f, 15f, 7f, 25f), -90f, 90f, false, p);
    canvas.drawArc(new RectF(-7f, 11f, 11f, 29f), -90f, 90f, false, p);
    canvas.drawCircle(2.6f, 19.4f, 1.4f, fillPaint);
  }

  // Circular arrow sweeping 310°. ccw=true puts the arrowhead on the left, else on the right.
  public void drawRefresh(Canvas canvas, boolean ccw) {
    RectF box = new RectF(4f, 4f, 20f, 20f);
    // Canvas angles run clockwise from the positive x axis. With ccw the arc ends at -130 + 310 =
    // 180, on the left at (4, 12); otherwise it ends at -50 - 310 = -360, on the right at (20,
    // 12). The arrowhead corner below sits exactly at that end point.
    float start = ccw ? -130f : -50f;
    float sweep = ccw ? 310f : -310f;
    Paint p = strokePaint;
    canvas.drawArc(box, start, sweep, false, p);
    // arrowhead at the side of the arc
    Path arrow = new Path();
    if (ccw) {
      arrow.moveTo(4f, 7f); arrow.lineTo(4f, 12f); arrow.lineTo(9f, 12f);
    } else {
      arrow.moveTo(20f, 7f); arrow.lineTo(20f, 12f); arrow.lineTo(15f, 12f);
    }
    canvas.drawPath(arrow, p);
  }

  // Heart outline; filled=true also fills it.
  public void drawHeart(Canvas canvas, boolean filled) {
    Path p = new Path();
    // The path starts at the bottom point (12, 20.2), climbs the left lobe to the dip at (12, 8),
    // then runs down the mirrored right lobe, so the shape is symmetric about x = 12.
    p.moveTo(12f, 20.2f);
    p.cubicTo(4.6f, 15.6f, 2.4f, 11.4f, 3f, 8f);
    p.cubicTo(3.6f, 4.8f, 7.2f, 4.2f, 9.4f, 5.4f);
    p.cubicTo(10.6f, 6f, 11.4f, 7f, 12f, 8f);
    p.cubicTo(12.6f, 7f, 13.4f, 6f, 14.6f, 5.4f);
    p.cubicTo(16.8f, 4.2f, 20.4f, 4.8f, 21f, 8f);
    p.cubicTo(21.6f, 11.4f, 19.4f, 15.6f, 12f, 20.2f);
    p.close();
    // The fill is painted before the stroke so the outline stays visible on top, with the same
    // width whether filled or not.
    if (filled) canvas.drawPath(p, fillPaint);
    canvas.drawPath(p, strokePaint);
  }

  // Horizontal arrow. left=true points left (◂), else right (▸).
  public void drawArrow(Canvas canvas, boolean left) {
    Paint p = strokePaint;
    // The shaft is the same for both directions; only the head moves, with its tip at x = 5 or x =
    // 19, the two ends of the shaft.
    canvas.drawLine(5f, 12f, 19f, 12f, p);
    Path arrow = new Path();
    if (left) {
      arrow.moveTo(11f, 6f); arrow.lineTo(5f, 12f); arrow.lineTo(11f, 18f);
    } else {
      arrow.moveTo(13f, 6f); arrow.lineTo(19f, 12f); arrow.lineTo(13f, 18f);
    }
    canvas.drawPath(arrow, p);
  }

  /**
   * Only the two shared paints change. Shapes with local paints (ordinals 0 and 33, and the tint
   * and inner panel in drawFolder) keep full alpha and no filter.
   */
  @Override public void setAlpha(int alpha) { strokePaint.setAlpha(alpha); fillPaint.setAlpha(alpha); }
  @Override public void setColorFilter(ColorFilter colorFilter) {
    strokePaint.setColorFilter(colorFilter); fillPaint.setColorFilter(colorFilter);
  }
  /**
   * Antialiased strokes and the unpainted background leave partly transparent pixels, so
   * TRANSLUCENT is reported whatever the color.
   */
  @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
  /**
   * Both dimensions return size, so the intrinsic box is always square.
   */
  @Override public int getIntrinsicWidth() { return size; }
  @Override public int getIntrinsicHeight() { return size; }
}
