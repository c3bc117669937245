/*
 * Animation that, on each frame, rotates a Camera by angles interpolated between the start and end
 * angle of each axis, then turns the result into the transformation matrix. initialize resolves
 * the pivot from its type and value against the view and parent sizes. applyTransformation then
 * shifts the matrix so the rotation turns about that pivot.
 */
package com.welvelia.android.theme.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Rotates a view in 3D around its pivot: each axis goes from its start to its end angle, in
 * degrees, as the animation runs.
 */
public class Flip3dAnimation extends Animation {

    private final float fromXDegrees;
    private final float toXDegrees;
    private final float fromYDegrees;
    private final float toYDegrees;
    private final float fromZDegrees;
    private final float toZDegrees;
    private final int pivotXType;
    private final float pivotXValue;
    private final int pivotYType;
    private final float pivotYValue;

    private float pivotX;
    private float pivotY;
    private Camera camera = new Camera();

    public Flip3dAnimation(float fromXDegrees, float toXDegrees, float fromYDegrees, float toYDegrees,
                           float fromZDegrees, float toZDegrees, int pivotXType, float pivotXValue,
                           int pivotYType, float pivotYValue) {
        this.fromXDegrees = fromXDegrees;
        this.toXDegrees = toXDegrees;
        this.fromYDegrees = fromYDegrees;
        this.toYDegrees = toYDegrees;
        this.fromZDegrees = fromZDegrees;
        this.toZDegrees = toZDegrees;
        this.pivotXType = pivotXType;
        this.pivotXValue = pivotXValue;
        this.pivotYType = pivotYType;
        this.pivotYValue = pivotYValue;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // resolveSize maps the pivot by its type: RELATIVE_TO_SELF with 0.5 on a view 200 px wide
        // gives 100, while ABSOLUTE keeps the value as pixels.
        pivotX = resolveSize(pivotXType, pivotXValue, width, parentWidth);
        pivotY = resolveSize(pivotYType, pivotYValue, height, parentHeight);
        // A fresh Camera is made on each initialize, so no camera state carries over from an
        // earlier run.
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final Matrix matrix = t.getMatrix();
        // save and restore keep each frame's rotation from piling onto the previous frame's.
        camera.save();
        // Linear blend per axis: going from 0 to 180 at interpolatedTime 0.5 gives 90 degrees.
        camera.rotateX(fromXDegrees + (toXDegrees - fromXDegrees) * interpolatedTime);
        camera.rotateY(fromYDegrees + (toYDegrees - fromYDegrees) * interpolatedTime);
        camera.rotateZ(fromZDegrees + (toZDegrees - fromZDegrees) * interpolatedTime);
        camera.getMatrix(matrix);
        camera.restore();
        // Moving the pivot to the origin before the rotation and back after it makes the view turn
        // about the pivot rather than its top-left corner.
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX, pivotY);
    }
}
