/*
 * Shows a list of Home entries as history rows in a RecyclerView, each inflated from history_item
 * into a HistoryViewHolder. Each row shows "date : description" and a picture chosen by the entry
 * for the current context. The picture is loaded through the base ImageViewHolder logic, without
 * resizing. Binding and recycling follow the same path as in the alert list, but rows have no
 * click handling, so the recycle hook has nothing to remove. setItems keeps the caller's list and
 * does not notify the RecyclerView.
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
import android.widget.TextView;

import com.welvelia.android.homescope.model.Home;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

/**
 * Adapter d'historique.
 */
public class HistoryAdapter extends RecyclerView.Adapter {

    /** Journaliseur. */
    private static final Logger log = LoggerFactory.getLogger(HistoryAdapter.class);

    /** Liste des history. */
    private List<Home> items;

    @Override
    public int getItemCount() {
        // A null list shows as an empty list instead of failing.
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is only one row type, so viewType is not used.
        return createHistoryViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHistoryViewHolder is the only factory used.
        bindHistory((HistoryViewHolder) holder, position);
    }

    /**
     * Libère l'history.
     *
     * @param holder l'objet utilisé
     */
    public void unbindHistory(@NonNull final HistoryViewHolder holder) {
        // Calls the base version directly; calling this class's onViewRecycled would loop back
        // here.
        super.onViewRecycled(holder);
        holder.clearListeners();
    }

    /**
     * Position 0 gets theme_link_panel and every other row gets theme_link_panel_follower. The
     * background is set on each bind so reused holders are correct.
     */
    @SuppressLint("DefaultLocale")
    public void bindHistory(@NonNull final HistoryViewHolder holder, final int position) {

        //Affectation du fond
        ViewCompat.setBackground(holder.itemView,
                ContextCompat.getDrawable(holder.itemView.getContext(), (position == 0) ?
                        R.drawable.theme_link_panel : R.drawable.theme_link_panel_follower));

        // Binding only happens when getItemCount is positive, so items is non-null here.
        Home history = items.get(position);

        // Binding
        holder.bind(history);

    }


    /**
     * Change les items.
     *
     * @param items les items
     */
    public void setItems(List<Home> items) {
        // Stores the reference as given; the caller must notify the adapter after calling this.
        this.items = items;
    }


    public HistoryViewHolder createHistoryViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with attachToRoot false so RecyclerView can add it itself.
        return new HistoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.history_item, parent, false));
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Every holder here is a HistoryViewHolder, so the cast holds.
        unbindHistory((HistoryViewHolder) holder);
    }

    // +-----------------------------------------------------------------------+
    // | Holder
    // +-----------------------------------------------------------------------+
    public class HistoryViewHolder extends ImageViewHolder {

        /** La description. */
        @NonNull
        private final TextView description;


        /**
         * Construction de l'history.
         *
         * @param itemView la root de la view
         */
        public HistoryViewHolder(@NonNull View itemView) {
            super(itemView);
            // The image views are looked up by the superclass constructor; only the description
            // view is found here.
            description = (TextView) itemView.findViewById(R.id.history_description);
         }


        // +-------------------------------------------------------------------+
        // | Binding
        // +-------------------------------------------------------------------+
        /**
         * Lie à un history.
         *
         */
        @SuppressWarnings("deprecation")
        public void bind(@NonNull final Home history) {


            // Le nom
            description.setText(history.getDate() + " : " + history.getDescription());

            // L'image
            final String imageUrl = history.getLocalizedPicture(itemView.getContext());
            // INVISIBLE keeps the image area's space in the layout, unlike the alert row, which
            // uses GONE.
            imageLayout.setVisibility(android.text.TextUtils.isEmpty(imageUrl) ? View.INVISIBLE : View.VISIBLE);
            // Uses the base loadImage, so the picture is not resized. An empty URL only cancels an
            // earlier request for a different URL.
            loadImage(imageUrl);

        }

        // +-----------------------------------------------------------------------+
        // | Nettoyage
        // +-----------------------------------------------------------------------+

        public void clearListeners() {

        }




    }




}
