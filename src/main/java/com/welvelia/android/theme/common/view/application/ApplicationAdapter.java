/*
 * RecyclerView adapter for a list of promotion entries. Each row shows an HTML-formatted title
 * line, an icon loaded from a URL, and an action button whose label and icon depend on whether the
 * entry is installed and launchable. setItems only swaps the list reference and triggers no change
 * notification, so rows update only when the caller notifies the adapter. Taps on the action
 * button go from the view holder to the shared itemClickListener with the item at the holder's
 * current adapter position. Recycled rows cancel their pending icon load.
 */
package com.welvelia.android.theme.common.view.application;

import pt.meo.android.smarthome.R;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelia.android.imageloader.ImageLoaderFactory;
import com.welvelia.android.theme.common.view.data.PromotionData;
import com.welvelia.android.theme.helper.ThemeUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationAdapter extends RecyclerView.Adapter {
    private static final Logger logger = LoggerFactory.getLogger(ApplicationAdapter.class);

    private Context context;
    /**
     * Stays null until setItems; getItemCount then reports 0, so bind is never reached with a null
     * list.
     */
    private List<PromotionData> items;
    /**
     * Read at click time, so setItemClickListener also takes effect for rows that are already
     * bound.
     */
    protected ItemClickListener itemClickListener = null;

    public ApplicationAdapter(Context context, ItemClickListener itemClickListener) {
        this.context = context;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        return createApplicationViewHolder(viewGroup, viewType);
    }

    @Override
    public void onViewRecycled(final RecyclerView.ViewHolder holder) {
        // The cast holds because createApplicationViewHolder builds every holder. Cancelling stops
        // a late icon from landing on a row that has been reused for another item.
        cancelImageLoad((ApplicationViewHolder) holder);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int i) {
        bind((ApplicationViewHolder) viewHolder, i);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void cancelImageLoad(ApplicationViewHolder holder) {
        ImageLoaderFactory.getInstance(holder.appIcon.getContext()).cancelRequest(holder.appIcon);
    }

    public void bind(ApplicationViewHolder viewHolder, int i) {
        PromotionData data = items.get(i);
        viewHolder.bindItem(data);
    }

    public void setItems(List<PromotionData> items) {
        this.items = items;
    }

    public ApplicationViewHolder createApplicationViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.theme_application_item, viewGroup, false);
        return new ApplicationViewHolder(itemView);
    }

    /**
     * Three outcomes: not installed shows the download label with a tinted download icon at the
     * end; installed and launchable shows the open label with a tinted open icon; installed but
     * not launchable hides the button. The shown cases set VISIBLE again because a recycled button
     * may still be GONE from an earlier item.
     */
    public static void bindActionButton(TextView btnAction, PromotionData promotionData) {
        if (promotionData.installed) {
            if (!promotionData.launchable) {
                btnAction.setVisibility(View.GONE);
            } else {
                btnAction.setText(R.string.theme_application_action_open);
                Drawable drawable = AppCompatDrawableManager.get().getDrawable(btnAction.getContext(), R.drawable.theme_application_open_vector);
                DrawableCompat.setTint(drawable, ContextCompat.getColor(btnAction.getContext(), R.color.theme_color_link_icon));
                btnAction.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                btnAction.setVisibility(View.VISIBLE);
            }
        } else {
            btnAction.setText(R.string.theme_application_action_download);
            Drawable drawable = AppCompatDrawableManager.get().getDrawable(btnAction.getContext(), R.drawable.theme_download);
            DrawableCompat.setTint(drawable, ContextCompat.getColor(btnAction.getContext(), R.color.theme_color_link_icon));
            btnAction.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            btnAction.setVisibility(View.VISIBLE);
        }
    }

    public class ApplicationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected final TextView appText;
        protected final ImageView appIcon;
        protected final TextView actionButton;

        public ApplicationViewHolder(View view) {
            super(view);
            appText = (TextView) view.findViewById(R.id.theme_help_app_text);
            appIcon = (ImageView) view.findViewById(R.id.theme_help_app_icon);
            actionButton = (TextView) view.findViewById(R.id.theme_application_action);

            // Only the action button is clickable, not the whole row.
            actionButton.setOnClickListener(this);
        }

        public void bindItem(PromotionData promotionData) {
            // The highlight colour is turned into a hex string and used as a format argument of
            // the string resource, and the result is rendered through Html.fromHtml. A null, empty
            // or whitespace-only subtitle selects the short form with the title alone.
            String color = ThemeUtils.toHexColor(ContextCompat.getColor(context, R.color.theme_color_apps_highlight));
            String description = promotionData.getSubtitle();
            if (description != null && description.trim().length() > 0) {
                appText.setText(Html.fromHtml(context.getString(R.string.theme_application_text_long, color, promotionData.getTitle(), description)));
            } else {
                appText.setText(Html.fromHtml(context.getString(R.string.theme_application_text_short, color, promotionData.getTitle())));
            }

            ImageLoaderFactory.getInstance(context).load(promotionData.getImageUrl()).into(appIcon);

            bindActionButton(actionButton, promotionData);
        }

        @Override
        public void onClick(View v) {
            int position;
            if (itemClickListener != null) {
                // getAdapterPosition returns -1 while the holder is being removed or a layout is
                // pending; skipping that case avoids items.get(-1).
                position = getAdapterPosition();
                // -1: no adapter position
                if (position != -1) {
                    PromotionData promotionData = items.get(position);
                    if (promotionData != null) {
                        itemClickListener.onItemClick(promotionData);
                    }
                }
            }
        }
    }

    public interface ItemClickListener {
        void onItemClick(PromotionData promotionData);
    }
}
