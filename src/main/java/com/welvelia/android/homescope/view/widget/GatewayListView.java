package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.welvelia.android.homescope.command.AutomationIconHolder;
import com.welvelia.android.homescope.ui.icons.GatewayStatusHelper;
import com.welvelia.android.homescope.ui.icons.SensorIcons;
import com.welvelia.android.homescope.model.AlertConfig;

import java.util.concurrent.atomic.AtomicBoolean;

import pt.meo.android.smarthome.R;

/**
 * Generate the list of gateway status items
 */
public class GatewayListView extends LinearLayout {
    /** Logger */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(GatewayListView.class);

    /** Number of columns per row */
    private int columnCount = 1;
    /** Show gateway status as first item */
    private boolean showGateway = true;
    /** Show a separator after each complete row */
    private boolean showSeparators = true;

    /**
     * @param context {@link android.content.Context}
     * @param attrs {@link android.util.AttributeSet}
     */
    public GatewayListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rows span the full width and lay items out horizontally.
     */
    private LinearLayout createRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        row.setOrientation(HORIZONTAL);
        return row;
    }

    /**
     * Returns the row still being filled, or null once it is full and attached. Callers pass the
     * result back in. With columnCount 2, the first item returns a row with one child, and the
     * second attaches it and returns null.
     */
    private LinearLayout addItem(LayoutInflater inflater,
                                 LinearLayout rowLayout,
                                 int iconRes,
                                 final Drawable iconDrawable,
                                 String name,
                                 String status,
                                 boolean alert,
                                 int color) {
        // Null means the previous row was completed, so a new one starts.
        if (rowLayout == null) {
            rowLayout = createRow();
        }

        GatewayListItemView item = inflateItem(inflater, rowLayout);
        // A nonzero icon resource wins. Drawable items pass 0, so they always take the drawable
        // path.
        if (iconRes != 0) {
            item.bindIconResource(iconRes, name, status, alert, color);
        } else {
            item.bindIconDrawable(iconDrawable, name, status, alert);
        }

        rowLayout.addView(item);

        // A row is attached only at exactly columnCount items. Until then it stays pending for the
        // padding at the end of populateStatus.
        if (rowLayout.getChildCount() == columnCount) {
            // Row is complete, add to view
            addView(rowLayout);

            // getChildCount() is always above zero right after addView, so every complete row gets
            // a separator, including the last.
            if (showSeparators && getChildCount() > 0) {
                addView(inflater.inflate(R.layout.separator, this, false));
            }
            rowLayout = null;
        }
        return rowLayout;
    }

    private LinearLayout addDrawableItem(LayoutInflater inflater,
                                 LinearLayout rowLayout,
                                 Drawable drawable,
                                 String name,
                                 String status,
                                 boolean alert) {
        return addItem(inflater, rowLayout, 0, drawable, name, status, alert, 0);
    }

    private static GatewayListItemView inflateItem(LayoutInflater inflater, LinearLayout rowLayout) {
        GatewayListItemView item =
                (GatewayListItemView) inflater.inflate(R.layout.gateway_list_item, rowLayout, false);
        // Zero width with weight 1 gives each cell an equal share of the row.
        item.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return item;
    }

    /**
     * The spacer has the same weight as an item, so a short last row keeps its columns aligned.
     */
    private View createSpacer() {
        View spacer = new View(getContext());
        spacer.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return spacer;
    }

    /**
     * Refresh this view content to match the given gateway status.
     * @param alertConfig The gateway status.
     * @param columns The number of columns in each row.
     */
    public void populateStatus(AlertConfig alertConfig, int columns) {
        // rowLayout is threaded through every addItem call and ends up null or holding a partial
        // row.
        LinearLayout rowLayout = null;
        columnCount = columns;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Clearing first lets populateStatus be called repeatedly without duplicating items.
        removeAllViews();
        Context context = getContext();
        // One flag is shared by the status lookups, which may set it. It is reset before each item
        // so one item's alert does not carry over.
        AtomicBoolean alert = new AtomicBoolean(false);

        // The gateway item always starts a fresh row. Its alert is always false, and its tint is
        // used as the icon color.
        if (showGateway) {
            // Gateway status is the 1st item
            int icon = GatewayStatusHelper.getStatusIconRes(alertConfig);
            int tint = GatewayStatusHelper.getStatusTint(getContext(), alertConfig);
            rowLayout = addItem(inflater, null, icon, null,
                    context.getString(R.string.system_gateway_item_gateway),
                    context.getString(GatewayStatusHelper.getGatewayMessageRes(alertConfig, R.string.domain_system_gateway_connected)),
                    false,
                    tint);
        }

        // Battery level
        int batteryBarLevel = GatewayStatusHelper.getSignalLevel(alertConfig);
        // The battery item is always present, whatever the other values are.
        rowLayout = addDrawableItem(inflater, rowLayout,
                SensorIcons.getBatteryIcon(getContext(), batteryBarLevel),
                context.getString(GatewayStatusHelper.getBatteryPlugRes(alertConfig)),
                GatewayStatusHelper.getPowerText(context, alertConfig),
                false);

        // Mobile network and 3g key
        if (alertConfig.getDongle3gState() != 0) {
            // Shown only when getDongle3gState is nonzero. Java evaluates arguments left to right, so
            // the last argument sees any alert set by getPinStatusText.
            int networkBarLevel = GatewayStatusHelper.getBatteryBarLevel(alertConfig);
            rowLayout = addDrawableItem(inflater, rowLayout,
                    SensorIcons.getNetworkIcon(getContext(), networkBarLevel),
                    context.getString(R.string.system_gateway_item_mobile_network),
                    GatewayStatusHelper.getPinStatusText(context, alertConfig, alert),
                    alert.get());
            // Cleared so the mobile-network alert does not carry into the next item.
            alert.set(false);

            // 3g key
            String dongleStatus = context.getString(GatewayStatusHelper.getDongleStatusRes(alertConfig, alert));
            rowLayout = addDrawableItem(inflater, rowLayout,
                    AutomationIconHolder.createLayerDrawable(getContext(), R.drawable.cle_3g,
                            false, alert.get()),
                    context.getString(R.string.system_gateway_item_3g),
                    dongleStatus,
                    alert.get());
        }

        // Legrand key
        if (alertConfig.getLegrandDongleState() != 0) {
            // The status is looked up before the icon is built because the lookup may set alert,
            // which both the icon and the last argument read.
            alert.set(false);
            // The status lookup may set the alert flag used by the icon
            String name = context.getString(R.string.system_gateway_item_legrand);
            String status = context.getString(GatewayStatusHelper.getLegrandStatusRes(alertConfig, alert));
            rowLayout = addDrawableItem(inflater, rowLayout,
                    AutomationIconHolder.createLayerDrawable(getContext(), R.drawable.cle_legrand_on,
                            false, alert.get()),
                    name,
                    status,
                    alert.get());
        }

        // Hue hub
        if (alertConfig.getHueHubStatus() != 0) {
            // Same order as above: reset, then status lookup, then icon. The item appears only
            // when getHueHubStatus is nonzero.
            alert.set(false);
            String name = context.getString(R.string.system_gateway_item_hue_hub, alertConfig.getHueHubName());
            String status = context.getString(GatewayStatusHelper.getHueStatusRes(alertConfig, alert));
            rowLayout = addDrawableItem(inflater, rowLayout,
                    AutomationIconHolder.createLayerDrawable(getContext(), R.drawable.gateway_philips_bridge_on,
                            false, alert.get()),
                    name,
                    status,
                    alert.get());
        }

        // Netatmo
        if (alertConfig.getNetatmoAccountStatus() != 0) {
            // Same order as above. The item appears only when getNetatmoAccountStatus is nonzero.
            alert.set(false);
            String name = context.getString(R.string.system_gateway_item_netatmo, alertConfig.getNetatmoAccount());
            String status = context.getString(GatewayStatusHelper.getNetatmoStatusRes(alertConfig, alert));
            rowLayout = addDrawableItem(inflater, rowLayout,
                    AutomationIconHolder.createLayerDrawable(getContext(), R.drawable.gateway_netatmo_account_on,
                            false, alert.get()),
                    name,
                    status,
                    alert.get());
        }

        // All items are added, but the last row may be incomplete.
        if (rowLayout != null) {
            // Pads the pending row with spacers up to columns. This last row gets no separator
            // after it.
            while (rowLayout.getChildCount() < columns) {
                rowLayout.addView(createSpacer());
            }
            addView(rowLayout);
        }
    }

    /**
     * Set to true to display gateway status as first item.
     * By default, this feature is enabled.
     * @param showGateway Set to true to enable this feature.
     */
    public void setShowGateway(boolean showGateway) {
        this.showGateway = showGateway;
    }

    /**
     * Set to true to add separators between items.
     * By default, this feature is enabled.
     * @param showSeparators Set to false to disable separators.
     */
    public void setShowSeparators(boolean showSeparators) {
        this.showSeparators = showSeparators;
    }
}
