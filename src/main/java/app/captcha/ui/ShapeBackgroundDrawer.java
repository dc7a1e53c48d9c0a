package app.captcha.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.telekom.premiumwifi.R;


/**
 * Paints the app bar background as three coloured shapes whose meeting point follows the scroll
 * offset, redrawing on every offset change.
 */
public final class ShapeBackgroundDrawer implements AppBarLayout.OnOffsetChangedListener {
    public final Context context;
    /*
    Paints of the view surrounding area.
     */
    public Paint borderPaint;
    public Paint primaryPaint;
    public Paint secondaryPaint;
    public Paint tertiaryPaint;
    public Paint backgroundPaint;
    /*
    The outer points of the image.
     */
    public Point topLeft;
    public Point bottomLeft;
    public Point topRight;
    public Point bottomRight;
    /*
    Width of the image.
     */
    public int width;
    /*
    The height of image, depending on AppBar
     */
    public int height;
    /*
    Width of the border.
     */
    public int borderWidth;
    public int scrollRange;

    public Canvas canvas;
    public Bitmap bitmap;
    public boolean showDivider;
    public BitmapDrawable drawable;

    public ShapeBackgroundDrawer(Context context) {
        this.context = context;
        showDivider = false;
    }

    /**
     * verticalOffset is 0 when the bar is expanded and negative while it collapses, so the
     * right-edge point moves down. Example: width 400, height 300, scrollRange 100, offset 0 gives
     * secondRightPoint (400,100), thirdRightPoint (400,200) and a middle point 37.5% of the way
     * from (0,300) to (400,100), which is (150,225). At offset -100, secondRightPoint drops to
     * (400,200).
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Size, paints and bitmap are fixed on the first call, so later size changes of the app
        // bar are not picked up. A zero width or height here makes createBitmap throw.
        if (bitmap == null) {
            width = appBarLayout.getWidth();
            height = appBarLayout.getHeight();
            scrollRange = appBarLayout.getTotalScrollRange();

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            borderWidth = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics()); //Convert 1dp to pixels
            borderPaint = new Paint();
            backgroundPaint = createPaint(ContextCompat.getColor(context, R.color.backgroundColorPrimary));
            primaryPaint = createPaint(ContextCompat.getColor(context, R.color.colorPrimary));
            secondaryPaint = createPaint(ContextCompat.getColor(context, R.color.colorSecondary));
            tertiaryPaint = createPaint(ContextCompat.getColor(context, R.color.colorTertiary));
         /*
         Set the outer most points. Everything will be derrived of these values.
          */
            topLeft = new Point(0, 0);
            topRight = new Point(width, 0);
            bottomLeft = new Point(0, height);
            bottomRight = new Point(width, height);
            drawable = new BitmapDrawable(context.getResources(), bitmap);
        }

        // The whole bitmap is filled first, so no shape from the previous offset remains.
        canvas.drawPaint(backgroundPaint);

        borderPaint.setColor(ContextCompat.getColor(context, R.color.borderColor));
        borderPaint.setStrokeWidth(borderWidth);
        // Shapes are painted in order, each covering earlier ones. The primary shape goes last, so
        // the divider shows only below it.
        borderPaint.setStyle(Paint.Style.STROKE);

        /*
        This point lies on the right edge, at the vertical centre of the header moved by the offset.
        */
        Point secondRightPoint = new Point(width, (height - scrollRange) / 2 - verticalOffset);
        /*
        This point lies on the right edge, halfway between secondRightPoint and the bottom.
         */
        Point thirdRightPoint = new Point(width, secondRightPoint.y + (height - secondRightPoint.y) / 2);
        /*
        Fraction of the distance from bottomLeft to secondRightPoint at which the middle triangle point lies.
         */
        double triangleDistanceFactor = 0.375;
        /*
        A point that depends on a distance between bottomLeft and secondRightPoint to triangle form.
         */
        Point middleTringle = new Point(
                (int) (bottomLeft.x + (secondRightPoint.x - bottomLeft.x) / distance(bottomLeft, secondRightPoint)
                        * (distance(bottomLeft, secondRightPoint) * triangleDistanceFactor)),
                (int) (bottomLeft.y + (secondRightPoint.y - bottomLeft.y) / distance(bottomLeft, secondRightPoint)
                        * (distance(bottomLeft, secondRightPoint) * triangleDistanceFactor)));

        /*
        The divider between two shape if shown as a straight line between the top and bottom
        of the header view.
         */
        if (showDivider) {
         /*
         Draw the donw middle divider independently to the triangles.
         */
            drawPolygon(
                    canvas,
                    borderPaint,
                    new Point(width / 2, 0),
                    new Point(width / 2, height));

        }
        /*
        The tertiary triangle on the right side below the middle point.
         */
        drawPolygon(
                canvas,
                tertiaryPaint,
                thirdRightPoint,
                bottomRight,
                middleTringle);
        /*
        The secondary triangle on the right side of the middle point.
         */
        drawPolygon(
                canvas,
                secondaryPaint,
                secondRightPoint,
                thirdRightPoint,
                middleTringle);
        /*
        The primary shape covering the top of the header.
         */
        drawPolygon(
                canvas,
                primaryPaint,
                topLeft,
                bottomLeft,
                secondRightPoint,
                topRight);

        // The drawable wraps the same bitmap every time, so each call's drawing ends up in this
        // one background.
        appBarLayout.setBackground(drawable);
    }

    /**
     * A method to calculate a distabce between two points.
     *
     * @param firstPoint  Fist point between the vector is going to be calculated.
     * @param secondPoint Second point between thw vector.
     * @return The euclidean distance between the two points.
     */
    public static double distance(Point firstPoint, Point secondPoint) {
        // Returns 0 for identical points.
        return Math.sqrt(
                Math.pow((secondPoint.x - firstPoint.x), 2)
                        + Math.pow((secondPoint.y - firstPoint.y), 2)
        );
    }

    /**
     * Create and return a fill paint with the particular color.
     */
    public final Paint createPaint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    /**
     * Draws the polygon with paint on the given canvas using the list of points.
     *
     * @param canvas     The canvas we need to draw on.
     * @param paint      The paint for coloring the polygon.
     * @param firstPoint The point the polygon starts at.
     * @param points     The remaining points of the polygon.
     */
    public final void drawPolygon(Canvas canvas, Paint paint, Point firstPoint, Point... points) {
        Path path = new Path();
        path.moveTo(firstPoint.x, firstPoint.y);
        for (Point point : points) {
            path.lineTo(point.x, point.y);
        }
        // close() joins the last point back to the first. With only two points and the stroke
        // paint this draws a single line, as for the divider; fill paints need three or more
        // points to cover an area.
        path.close();
        canvas.drawPath(path, paint);
    }

}
