/*
 * Shows a single horizontal row of camera tiles, sized from a target height so that each thumbnail
 * keeps a 16:9 shape. setCameras installs an adapter with one row and one column per camera. The
 * adapter inflates or reuses a camera_item layout for each cell and fills it with the camera
 * title, an optional day-alarm dot, and the thumbnail or a blank background. onTouchEvent compares
 * the current position with the touch-down coordinates and stops the parent from taking over
 * horizontal drags, so swipes scroll the wall.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.android.adapter.GridAdapter;
import com.welvelia.android.homescope.model.Camera2;
import com.welvelia.android.wall.SfrWallView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

import pt.meo.android.smarthome.R;

public class CameraWallView extends SfrWallView {

    private static final Logger log = LoggerFactory.getLogger(CameraWallView.class);

    /*
     * Associated context
     */
    private Context context;

    public CameraWallView(Context context, int height) {
        super(context);


        this.context = context;

        // The image height is the target height minus 10 px of item padding, the title height and
        // three small paddings. The result is then rounded down to a multiple of 3.
        int elementHeight = height
                - 10 // Inner padding for camera_item
                - getResources().getDimensionPixelSize(R.dimen.camera_wall_item_title_height) // text height
                - getResources().getDimensionPixelSize(R.dimen.very_small_padding) * 3;
        // Arrondi au multiple de 3 inferieur
        elementHeight = elementHeight - (elementHeight % 3);

        // Calcul largeur a partir de la hauteur cible
        double cameraRatio = 16 / 9d;
        // Example: height 200, title 30 and padding 4 give 200 - 10 - 30 - 12 = 148. Rounding down
        // gives 147, and (int)(147 * 16 / 9) = 261 px of width.
        int elementWidth = (int) (elementHeight * cameraRatio);

        // Adds back the 10 px item padding taken off the height, so in the example the cell is 271
        // px wide.
        setMainViewWidth(elementWidth + 10); // Ajout padding camera_item
        // The cell height leaves one small padding above and below, for example 200 - 8 = 192.
        setMainViewHeight(height - getResources().getDimensionPixelSize(R.dimen.very_small_padding) * 2);
        setHorizontalPadding(getResources().getDimensionPixelSize(R.dimen.camera_wall_spacing));
        setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
        setVerticalScrollingEnabled(false);
        setFocusable(true);

        // The parent must be a LinearLayout. The wall takes the full width at exactly the given
        // height and is centred.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                height);
        layoutParams.gravity = Gravity.CENTER;
        setLayoutParams(layoutParams);
    }

    /**
     * Each call replaces the adapter, which rebuilds the wall. showMotion becomes the adapter's
     * showStatus flag.
     */
    public void setCameras(List<Camera2> cameras, boolean showMotion) {
        setAdapter(new CameraWallAdapter(cameras, showMotion));

    }

    /**
     * The wall has a single row, so removing row 0 in every column clears all cells. An adapter
     * must already be set.
     */
    public void resetCentered() {
        // Suppression de toutes les cellules existantes
        int columnCount = getAdapter().getColumnCount();
        for (int column = 0; column < columnCount; column++) {
            removeCell(0,column);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On desactive l'interception du parent dans le cas d'un swipe horizontal
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float deltaX = Math.abs(touchDownX - event.getX());
            float deltaY = Math.abs(touchDownY - event.getY());
            // The parent is blocked only when the horizontal movement exceeds the vertical one.
            // Mostly vertical drags can still scroll the parent.
            if (deltaX > deltaY) {
                // Once requested, the parent stays blocked from intercepting for the rest of this
                // gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }


        return super.onTouchEvent(event);
    }


    /**
     * Grid of 1 row and cameras.size() columns, so the list must be non-null at construction. Each
     * column maps to the camera at the same index.
     */
    public class CameraWallAdapter extends GridAdapter {

        private List<Camera2> cameras;
        private boolean showStatus = false;


        public CameraWallAdapter(List<Camera2> cameras, boolean showStatus) {
            super(1, cameras.size());
            this.cameras = cameras;
            this.showStatus = showStatus;

        }

        /**
         * Returns null past the end of the list, so getView still produces an empty tile instead
         * of failing.
         */
        private Camera2 getCamera(int column) {
            if (cameras == null || column >= cameras.size()) {
                return null;
            }
            return cameras.get(column);
        }


        @Override
        public int getItemId(int row, int column) {
            // Every cell reports id 0.
            return 0;
        }


        @Override
        public View getView(int row, int column, View convertView, ViewGroup parent) {

            Camera2 camera = getCamera(column);

            Bitmap thumb = (camera != null) ? camera.getThumbnail() : null;

            View view;
            ImageView snapshot;
            if (convertView != null) {
                // A recycled view is assumed to be a camera_item layout and is reused as it is.
                view = (LinearLayout) convertView;

                snapshot = (ImageView) view.findViewById(R.id.camera_snapshot_image);
            } else {
                LayoutInflater li = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated against the parent only to get its layout params. attachToRoot is false
                // because the wall adds the cell itself.
                LinearLayout ll = (LinearLayout) li.inflate(R.layout.camera_item, parent, false);

                snapshot = (ImageView) ll.findViewById(R.id.camera_snapshot_image);

                view = ll;
            }

            // The tag holds the camera, or null for an empty tile, so later code can get the
            // camera back from the view.
            view.setTag(camera);

            TextView cameraName = (TextView) view.findViewById(R.id.camera_name);
            cameraName.setText(camera != null ? camera.getTitle() : null);
            if (showStatus) {
                // A green dot means the day alarm is on. Any other case gets a red dot, including
                // a missing camera.
                if (camera != null && camera.isDayAlarm()) {
                    cameraName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circle_green, 0);
                } else {
                    cameraName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circle_red, 0);

                }
            }

            if (thumb != null) {
                snapshot.setImageBitmap(thumb);
            } else {
                // The old image is cleared and the blank background is set, so a recycled tile
                // never shows another camera's thumbnail.
                snapshot.setImageDrawable(null);
                snapshot.setBackgroundResource(R.drawable.blank);
            }

            return view;
        }


        @Override
        public int getViewTypeCount() {
            // There is only one view type, so any convertView can be reused for any cell.
            return 1;
        }

    }

}
