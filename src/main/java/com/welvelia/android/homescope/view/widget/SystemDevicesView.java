/*
 * Sorts a device list into five groups: problems, security, video, automation and comfort. Each
 * group is handed to its own SensorListView, and each panel is hidden when its group is empty. A
 * device can appear in several groups. onFinishInflate looks up the panels and lists, so
 * setSensors and setOnSensorItemClickListener only work after inflation.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.welvelia.android.homescope.model.Category;
import com.welvelia.android.homescope.model.Device2;
import com.welvelia.android.homescope.model.DeviceStatus;
import com.welvelia.android.homescope.model.DeviceType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import pt.meo.android.smarthome.R;

/**
 * View listing all devices by category
 */
public class SystemDevicesView extends LinearLayout {

    private static final Logger log = LoggerFactory.getLogger(SystemDevicesView.class);

    private View problemsPanel;
    private SensorListView problemsList;
    private View securityPanel;
    private SensorListView securityList;
    private View videoPanel;
    private SensorListView videoList;
    private View automationPanel;
    private SensorListView automationList;
    private View comfortPanel;
    private SensorListView comfortList;

    public SystemDevicesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Despite its name, this compares the MAC address. TextUtils.equals treats two nulls as equal.
     */
    private static boolean containsName(List<Device2> l, String name) {
        for (Device2 d : l) {
            if (TextUtils.equals(name, d.getMac())) {
                return true;
            }
        }
        return false;
    }

    /**
     * displayMode is passed unchanged to every list.
     */
    public void setSensors(List<Device2> sensors, int displayMode) {

        List<Device2> problems = new ArrayList<>();
        List<Device2> security = new ArrayList<>();
        List<Device2> video = new ArrayList<>();
        List<Device2> automation = new ArrayList<>();
        List<Device2> comfort = new ArrayList<>();


        // A null list yields five empty groups, so every panel is hidden.
        if (sensors != null) {

            for (Device2 d : sensors) {
                // Any status other than OK counts as a problem, whatever the device's category.
                boolean problem = (d.getStatus() != DeviceStatus.OK);
                if (problem) {
                    problems.add(d);
                }
                if (d.hasCategory(Category.ALARM)) {
                    security.add(d);
                }

                if (d.hasCategory(Category.VIDEO)) {
                    video.add(d);
                }

                if (d.hasCategory(Category.AUTOMATION)) {

                    String mac = d.getMac();
                    // Automation devices are deduplicated by MAC, keeping the first one. An empty
                    // MAC always passes, so every device with an empty MAC is kept. With a null
                    // MAC, only the first such device is kept, because containsName matches null
                    // against null.
                    if (("".equals(mac)) || !containsName(automation, mac)) {
                        automation.add(d);
                    }
                }
                if (d.hasCategory(Category.COMFORT)) {
                    // Weather devices are left out of the comfort group only; they can still
                    // appear in other groups.
                    if (d.getType() != DeviceType.WEATHER) {
                        comfort.add(d);
                    }
                }
            }
        }

        // The lists are always refreshed, even when empty, so a hidden panel never keeps stale
        // devices.
        problemsList.setSensors(problems, displayMode);
        securityList.setSensors(security, displayMode);
        videoList.setSensors(video, displayMode);
        automationList.setSensors(automation, displayMode);
        comfortList.setSensors(comfort, displayMode);


        // Each panel is shown only when its group has at least one device.
        problemsPanel.setVisibility(problems.size() == 0 ? View.GONE :
                View.VISIBLE);

        securityPanel.setVisibility(security.size() == 0 ? View.GONE :
                View.VISIBLE);

        videoPanel.setVisibility(video.size() == 0 ? View.GONE :
                View.VISIBLE);

        automationPanel.setVisibility(automation.size() == 0 ? View.GONE :
                View.VISIBLE);

        comfortPanel.setVisibility(comfort.size() == 0 ? View.GONE :
                View.VISIBLE);

    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        problemsPanel = findViewById(R.id.problems_panel);
        problemsList = (SensorListView) findViewById(R.id.problems_list);

        securityPanel = findViewById(R.id.security_panel);
        securityList = (SensorListView) findViewById(R.id.security_list);

        videoPanel = findViewById(R.id.video_panel);
        videoList = (SensorListView) findViewById(R.id.video_list);

        automationPanel = findViewById(R.id.automation_panel);
        automationList = (SensorListView) findViewById(R.id.automation_list);

        comfortPanel = findViewById(R.id.comfort_panel);
        comfortList = (SensorListView) findViewById(R.id.comfort_list);

    }

    /**
     * One listener is shared by all five lists, so a click in any group reaches the same handler.
     */
    public void setOnSensorItemClickListener(SensorListView.OnSensorItemClickListener onSensorItemClickListener) {
        problemsList.setOnSensorItemClickListener(onSensorItemClickListener);
        securityList.setOnSensorItemClickListener(onSensorItemClickListener);
        videoList.setOnSensorItemClickListener(onSensorItemClickListener);
        automationList.setOnSensorItemClickListener(onSensorItemClickListener);
        comfortList.setOnSensorItemClickListener(onSensorItemClickListener);
    }
}
