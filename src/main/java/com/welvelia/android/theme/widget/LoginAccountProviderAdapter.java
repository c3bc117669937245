/*
 * Binds a list of LoginAccountProvider items to RecyclerView rows. Each row shows the provider's
 * name and logo, and has a rounded background tinted with a color resource. A tap on a row is
 * forwarded to an OnProviderClickListener. Rows get their click handler in bind and lose it in
 * unbind, which runs when RecyclerView recycles the row.
 */
package com.welvelia.android.theme.widget;

import pt.meo.android.smarthome.R;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;


import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to display 3rd party account connections.
 */

public class LoginAccountProviderAdapter extends RecyclerView.Adapter {

    private static final Logger logger = LoggerFactory.getLogger(LoginAccountProviderAdapter.class);
    private final OnProviderClickListener listener;
    /**
     * Backing list read directly by getItemCount and bindViewHolder; it starts empty and
     * setProviders replaces the reference.
     */
    private List<LoginAccountProvider> providers;

    public LoginAccountProviderAdapter(final OnProviderClickListener listener) {
        this.providers = new ArrayList<LoginAccountProvider>();
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.providers.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createProviderViewHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(final RecyclerView.ViewHolder holder) {
        // The cast holds because createProviderViewHolder produces every holder this adapter hands
        // out.
        unbindViewHolder((ProviderViewHolder) holder);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindViewHolder((ProviderViewHolder) holder, position);
    }

    public void unbindViewHolder(final ProviderViewHolder holder) {
        // The base recycle step runs first, then the row's click listener is dropped so a recycled
        // row does not report its old provider.
        super.onViewRecycled(holder);
        holder.unbind();
    }

    public void bindViewHolder(final ProviderViewHolder holder, final int position) {
        holder.bind(this.providers.get(position));
    }

    public void setProviders(final List<LoginAccountProvider> providers) {
        // The given list itself becomes the backing list, so later changes the caller makes to it
        // are seen by getItemCount and bind.
        this.providers = providers;
    }

    public ProviderViewHolder createProviderViewHolder(final ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.theme_account_login_account_provider_item, parent, false);
        return new ProviderViewHolder(v);
    }

    public interface OnProviderClickListener {
        void onProviderClick(final LoginAccountProvider item);
    }

    public class ProviderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final SFRImageView logoView;
        public final SFRTextView nameView;
        public LoginAccountProvider provider;

        public ProviderViewHolder(final View view) {
            super(view);
            logoView = (SFRImageView) view.findViewById(R.id.theme_account_login_account_provider_item_logo);
            nameView = (SFRTextView) view.findViewById(R.id.theme_account_login_account_provider_item_name);
        }

        public void bind(final LoginAccountProvider provider) {
            this.provider = provider;

            // The text resource comes from getTertiaryId; a null id clears the text so a recycled
            // row does not keep the previous provider's name.
            final Integer nameId = provider.getTertiaryId();
            if (nameId != null) {
                this.nameView.setText(nameId);
            } else {
                this.nameView.setText(null);
            }

            // A null logo id clears the image for the same reason.
            final Integer logoId = provider.getSecondaryId();
            if (logoId != null) {
                this.logoView.setImageResource(logoId);
            } else {
                this.logoView.setImageDrawable(null);
            }

            itemView.setBackgroundResource(R.drawable.theme_account_login_shape_round_corners);
            // mutate gives this row its own drawable state, so setting its color does not recolor
            // other views that use the same shape resource; the tint is the color resource
            // returned by getPriority.
            final Drawable drawable = ContextCompat.getDrawable(itemView.getContext(), R.drawable.theme_account_login_shape_round_corners).mutate();
            ((GradientDrawable) drawable).setColor(ContextCompat.getColor(itemView.getContext(), provider.getPriority()));
            ViewCompat.setBackground(itemView, drawable);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View view) {

            // Both checks are needed: the listener may be null from the constructor, and provider
            // is null until bind has run.
            if (listener != null && provider != null) {

                listener.onProviderClick(this.provider);
            }

        }

        public void unbind() {
            this.itemView.setOnClickListener(null);
        }
    }
}
