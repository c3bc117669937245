/*
 * Shows a list of Announcement items in a RecyclerView, one row per item, each inflated from
 * alert_item into an AlertViewHolder. The holder extends ImageViewHolder so the row can also load
 * the item's picture. onBindViewHolder goes through bindAlert, which sets the row background and
 * calls holder.bind to fill the texts, the new badge and the image and to register click handlers.
 * onViewRecycled goes through unbindAlert, which removes those handlers. Clicks and long clicks go
 * to the OnAlertClickListener held by the adapter, and the holder reads that field when the click
 * happens. Neither setItems nor removeAlert notifies the RecyclerView, so the caller must do it
 * after changing the data.
 */
package com.welvelia.android.homescope.view.list;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.android.homescope.model.Announcement;
import com.welvelia.android.imageloader.ImageLoaderFactory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class AlertAdapter extends RecyclerView.Adapter {

    /** Journaliseur. */
    private static final Logger log = LoggerFactory.getLogger(AlertAdapter.class);



    /**
     * Stays null until setClickListener is called; until then every click and long click is
     * ignored.
     */
    private OnAlertClickListener clickListener = null;

    /** Liste des alerts. */
    private List<Announcement> alerts;

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the adapter can be attached before setItems has been
        // called.
        return alerts != null ? alerts.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored because every row uses the same alert_item layout and holder type.
        return createHistoryViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates AlertViewHolder instances.
        bindAlert((AlertViewHolder) holder, position);
    }

    /**
     * Libère l'alert.
     *
     * @param holder l'objet utilisé
     */
    public void unbindAlert(@NonNull final AlertViewHolder holder) {
        // Calls the base RecyclerView.Adapter version directly. Calling this class's own
        // onViewRecycled here would come straight back into unbindAlert and recurse without end.
        super.onViewRecycled(holder);
        holder.clearListeners();
    }

    /**
     * The background is set again on every bind, so a holder reused at another position gets the
     * right one. Position 0 gets theme_link_panel and every later row gets
     * theme_link_panel_follower.
     */
    @SuppressLint("DefaultLocale")
    public void bindAlert(@NonNull final AlertViewHolder holder, final int position) {

        //Affectation du fond
        ViewCompat.setBackground(holder.itemView,
                ContextCompat.getDrawable(holder.itemView.getContext(), (position == 0) ?
                        R.drawable.theme_link_panel : R.drawable.theme_link_panel_follower));

        // No null check is needed here because RecyclerView only binds when getItemCount is above
        // zero, which needs a non-null list.
        Announcement alert = alerts.get(position);

        // Binding
        holder.bind(alert);

    }

    /**
     * Donne le listener de click.
     *
     * @param clickListener le listener
     */

    public void setClickListener(OnAlertClickListener clickListener) {
        // Rows that are already bound pick up the new listener too, because the holder reads this
        // field only when it is clicked.
        this.clickListener = clickListener;
    }

    /**
     * Change les items.
     *
     * @param items les items
     */
    public void setItems(List<Announcement> items) {
        // Keeps the caller's list itself rather than a copy, so removeAlert changes that same
        // list. The RecyclerView must be notified separately.
        this.alerts = items;
    }

    /**
     * Returns true only when a matching entry was removed. Only the first match goes: with ids [5,
     * 7, 7], removeAlert(7) removes index 1, leaves [5, 7] and returns true. It does not notify
     * the RecyclerView.
     */
    public boolean removeAlert(long alertId) {
        boolean updated = false;
        if (alerts != null) {
            int position = -1;
            // The loop stops as soon as position is set, so later duplicates are never looked at.
            for (int i = 0; i < alerts.size() && (position == -1); i++) {
                if (alerts.get(i).announcementId == alertId) {
                    position = i;
                }
            }
            if (position != -1) {
                // position is an int, so this calls List.remove(int) and removes by index, not by
                // object.
                alerts.remove(position);
                updated = true;
            }
        }
        return updated;
    }


    @Override
    public long getItemId(int position) {
        Announcement alert = alerts.get(position);
        // A null entry in the list gives id 0. The list itself must not be null here.
        return alert != null ? alert.announcementId : 0;
    }

    public AlertViewHolder createHistoryViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the inflated row gets layout params from the RecyclerView but
        // is not added to it; RecyclerView adds the row itself.
        return new AlertViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_item, parent, false));
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // The cast holds because only AlertViewHolder instances are created.
        unbindAlert((AlertViewHolder) holder);
    }

    // +-----------------------------------------------------------------------+
    // | Holder
    // +-----------------------------------------------------------------------+
    public class AlertViewHolder extends ImageViewHolder implements View.OnClickListener,
            View.OnLongClickListener {

        /** Le layout. */
        @NonNull
        public LinearLayout layout;

        /** Le nom. */
        @NonNull
        public TextView nameView;

        /** Le temps. */
        @NonNull
        public TextView timeView;

        /** La vue "new". */
        @NonNull
        public View newBadge;

        /** L'alert liée. */
        public Announcement alert;

        // +-------------------------------------------------------------------+
        // | Construction
        // +-------------------------------------------------------------------+
        /**
         * Construction de l'alert.
         *
         * @param itemView la root de la view
         */
        public AlertViewHolder(@NonNull View itemView) {
            // The superclass constructor already finds the image views; this constructor only
            // looks up the fields that belong to an alert row.
            super(itemView);

            layout = (LinearLayout) itemView.findViewById(R.id.alert_item_layout);
            nameView = (TextView) itemView.findViewById(R.id.alert_name);
            timeView = (TextView) itemView.findViewById(R.id.alert_time);
            newBadge = itemView.findViewById(R.id.alert_new);
        }



        // +-------------------------------------------------------------------+
        // | Binding
        // +-------------------------------------------------------------------+
        /**
         * Lie à un alert.
         *
         */
        @SuppressWarnings("deprecation")
        public void bind(@NonNull final Announcement alert) {

            // Mémorisation
            this.alert = alert;

            // Le nom
            nameView.setText(alert.getDescription());

            // Le temps
            timeView.setText(alert.getDate());


            // La nouveauté
            newBadge.setVisibility(alert.isNew() ? View.VISIBLE : View.INVISIBLE);
            // The URL is read once so the same value drives both the visibility check below and
            // the load.
            final String imageUrl= alert.getPicture();

            // An empty URL hides the image area with GONE, so the row collapses around it.
            imageLayout.setVisibility(android.text.TextUtils.isEmpty(imageUrl) ? View.GONE : View.VISIBLE);

            // This is called even when the URL is empty. In that case it only cancels an earlier
            // request for a different URL and starts nothing.
            loadImage(imageUrl);



            // Listener de click
            itemView.setOnClickListener(this);
            // Handlers are set again on every bind because clearListeners removes them when the
            // holder is recycled.
            itemView.setOnLongClickListener(this);
        }

        // +-----------------------------------------------------------------------+
        // | ImageHolder
        // +-----------------------------------------------------------------------+

        @SuppressWarnings("deprecation")
        @Override
        protected final void loadImage(final String imageUrl) {
            // Controle url
            if (this.imageUrl != null && !this.imageUrl.equals(imageUrl)) {
                // When a reused holder switches to another URL, the pending request for the old
                // URL is cancelled so its result cannot land in this row.
                ImageLoaderFactory.getInstance(itemView.getContext()).cancelRequest(this);
            }
            if (!android.text.TextUtils.isEmpty(imageUrl)) {
                this.imageUrl = imageUrl;
                // Works like the base loadImage but resizes the picture to the video_item_image_w
                // by video_item_image_h dimensions.
                ImageLoaderFactory.getInstance(itemView.getContext()).load(imageUrl)
                        .resize(
                                itemView.getResources().getDimensionPixelSize(R.dimen.video_item_image_w),
                                itemView.getResources().getDimensionPixelSize(R.dimen.video_item_image_h)
                        )
                        .into(this);
            }
        }

        // +-------------------------------------------------------------------+
        // | Click
        // +-------------------------------------------------------------------+
        @Override
        public void onClick(View view) {
            // alert is null until the first bind, so a click before that is ignored.
            if (clickListener != null && alert != null) {
                clickListener.onAlertClicked(alert, false);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (clickListener != null && alert != null) {
                clickListener.onAlertClicked(alert, true);
            }
            // Returning true consumes the long click, so no normal click follows on release.
            return true;
        }

        // +-------------------------------------------------------------------+
        // | Nettoyage
        // +-------------------------------------------------------------------+
        /**
         * Supprime les listeners.
         */
        public void clearListeners() {
            // Runs on recycling so a recycled row cannot trigger clicks while it is not bound.
            itemView.setOnClickListener(null);
            itemView.setOnLongClickListener(null);
        }
    }


    // +-----------------------------------------------------------------------+
    // | Listener
    // +-----------------------------------------------------------------------+
    public interface OnAlertClickListener {

        /**
         * Traite le click.
         *
         * @param alert l'alert associé
         * @param longClick si click long
         */
        void onAlertClicked(@NonNull Announcement alert, boolean longClick);
    }




}
