/*
 * Lays out sensors in a grid of horizontal rows, with columnCount equally weighted item views per
 * row. setSensors rebuilds the whole grid each time. Each item carries its Device2 as its tag, so
 * one shared click handler can tell the registered listener which sensor was tapped. An incomplete
 * last row is padded with empty spacers so its items keep the same width as the rows above.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.welvelia.android.homescope.model.Device2;
import com.welvelia.android.imageloader.ImageLoader;
import com.welvelia.android.imageloader.ImageLoaderFactory;
import com.welvelia.android.theme.widget.SFRLinearLayout;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class SensorListView
        extends SFRLinearLayout
{
    private static final Logger LOG = LoggerFactory.getLogger(SensorListView.class);

    private final ImageLoader imageLoader;

    private OnSensorItemClickListener listener;

    public SensorListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        imageLoader = ImageLoaderFactory.getInstance(context.getApplicationContext());
    }

    private View createItemView(LayoutInflater inflater, Device2 sensor)
    {
        SystemSensorListItemView itemView = (SystemSensorListItemView) inflater
                .inflate(R.layout.sensor_list_item_system, null);
        // A width of 0 with weight 1 makes all cells in a row, spacers included, share its width
        // equally.
        itemView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        itemView.bind(sensor, imageLoader);

        return itemView;
    }

    private LinearLayout createRow()
    {
        LinearLayout row = new LinearLayout(getContext());
        row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        row.setOrientation(LinearLayout.HORIZONTAL);

        return row;
    }

    private View createSpacer()
    {
        View spacer = new View(this.getContext());
        spacer.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return spacer;
    }

    private final OnClickListener itemClick = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (listener != null)
            {
                // The tag is the sensor that setSensors attached to this item.
                listener.onSensorItemClick((Device2) v.getTag());
            }
        }
    };;

    public void setSensors(List<Device2> sensors, int columnCount)
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Old rows are dropped first, so a null list leaves the view empty.
        removeAllViews();

        if (sensors != null)
        {

            LinearLayout row = null;
            for (Device2 sensor : sensors)
            {
                if (row == null)
                {
                    row = createRow();
                }

                View itemView = createItemView(inflater, sensor);
                row.addView(itemView);

                itemView.setTag(sensor);
                itemView.setOnClickListener(itemClick);

                // A row is added as soon as it is full. For example, 5 sensors with columnCount 2
                // give rows of 2, 2 and a last row of 1 padded with one spacer. A columnCount of 0
                // or less never matches, so all items end up in a single row.
                if (row.getChildCount() == columnCount)
                {
                    addView(row);
                    row = null;
                }
            }

            if (row != null)
            {
                while (row.getChildCount() < columnCount)
                {
                    row.addView(createSpacer());
                }

                addView(row);
            }
        }
    }

    public void setOnSensorItemClickListener(OnSensorItemClickListener l)
    {
        listener = l;
    }

    public interface OnSensorItemClickListener
    {
        void onSensorItemClick(Device2 sensor);
    }
}
