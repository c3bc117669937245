/*
 * Shows the latest home history entry, or a placeholder when there is none. onFinishInflate finds
 * the child views and builds an image target, so showNoHistory and bindHistory work only after
 * inflation. bindHistory writes the entry's date and description, loads its localized picture into
 * the target, and swaps the placeholder for the history block. showNoHistory does the reverse
 * swap.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.android.homescope.command.LoadingImageTarget;
import com.welvelia.android.homescope.model.Home;
import com.welvelia.android.imageloader.ImageLoader;
import com.welvelia.android.imageloader.ImageLoaderFactory;

import pt.meo.android.smarthome.R;

public class DomainHistoryView extends RelativeLayout {
    /** Logger */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(DomainHistoryView.class);

    private View historyView;
    private View allHistoryView;
    private View noHistoryView;
    private TextView descriptionView;
    private LoadingImageTarget historyImage;
    private ImageLoader imageLoader;

    public DomainHistoryView(Context context) {
        super(context);
    }

    public DomainHistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();

        historyView = findViewById(R.id.history);
        allHistoryView = findViewById(R.id.all_history);
        noHistoryView = findViewById(R.id.no_history);
        descriptionView = (TextView) findViewById(R.id.last_history_description);
        // Taken from the factory with the application context; bindHistory uses this one loader
        // for each picture load.
        imageLoader = ImageLoaderFactory.getInstance(getContext().getApplicationContext());
        // The target pairs the image view with the URL being loaded, and bindHistory sets imageUrl
        // before each load.
        historyImage = new LoadingImageTarget();
        historyImage.imageView = (ImageView) findViewById(R.id.last_history_image);
    }

    public void showNoHistory() {
        historyView.setVisibility(GONE);
        noHistoryView.setVisibility(VISIBLE);
    }

    public void bindHistory(Home home, View.OnClickListener historyClickListener,
                            com.welvelia.android.homescope.command.ImageLoader handler) {
        allHistoryView.setOnClickListener(historyClickListener);

        // The date and description are joined by " : " with string concatenation, so a null part
        // appears as the text "null".
        descriptionView.setText(home.getDate() + " : " + home.getDescription());
        String imageUrl = home.getLocalizedPicture(allHistoryView.getContext());
        // A null or empty picture URL skips the load and hides the image view instead.
        if (!TextUtils.isEmpty(imageUrl)) {
            historyImage.imageUrl = imageUrl;
            DomainHistoryView.this.imageLoader.load(imageUrl).into(historyImage);
        } else {
            historyImage.imageView.setVisibility(GONE);
        }

        noHistoryView.setVisibility(GONE);
        historyView.setVisibility(VISIBLE);
    }
}
