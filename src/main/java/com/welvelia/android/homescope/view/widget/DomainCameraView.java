/*
 * Hosts a CameraWallView inside the camera_wall_container child. setCameras creates the wall on
 * its first call, configures it and moves it into the container when it is anywhere else.
 * refreshCameras re-centers the wall and needs setCameras to have run first.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.welvelia.android.adapter.TwoDimensionsAdapterView;
import com.welvelia.android.homescope.model.Camera2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

import pt.meo.android.smarthome.R;

public class DomainCameraView extends RelativeLayout
// ***************************************************
{
    private static final Logger LOG = LoggerFactory.getLogger( DomainCameraView.class );

    private CameraWallView cameraWall;

    public DomainCameraView(Context context) {
        super(context);
    }

    public DomainCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void refreshCameras() {
        // Fails if setCameras has not yet created the wall.
        cameraWall.resetCentered();
    }

    /**
     * The wall is built only once, so the context and maxHorizontalCameras passed on later calls
     * have no effect; every call reapplies the cameras, the listener and the centering flag.
     */
    public void setCameras(Context context, List<Camera2> cameras, boolean resetPosition, TwoDimensionsAdapterView.OnItemClickedListener itemClickedListener, int maxHorizontalCameras) {
        // The camera wall is created on the first call and reused after.
        if (cameraWall == null) cameraWall = new CameraWallView(context, maxHorizontalCameras);

        // Center on slidable item.
        cameraWall.setAlwaysCenterOnItem( true );

        cameraWall.setCameras( cameras, resetPosition );
        cameraWall.setOnItemClickedListener( itemClickedListener );
        cameraWall.setAddStatesFromChildren( true );

        final ViewGroup layout = (ViewGroup) this.findViewById( R.id.camera_wall_container );
        if ( cameraWall != null )
        {
            // Move the wall into the container, detaching it from any other parent.
            final ViewGroup parent = (ViewGroup) cameraWall.getParent();
            // The container must exist in the layout. The wall is added only when its parent is
            // not already the container, and it is first removed from any other parent, since a
            // view can have only one parent.
            if (!layout.equals( parent ) )
            {
                if ( parent != null )
                {
                    parent.removeView( cameraWall );
                }
                layout.addView( cameraWall );
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

}
