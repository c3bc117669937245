package com.welvelia.android.homescope.view.screen2;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvelia.android.adapter.TwoDimensionsAdapterView;
import com.welvelia.android.homescope.Domwatch;
import com.welvelia.android.homescope.model.Camera2;
import com.welvelia.android.homescope.model.Recording;
import com.welvelia.android.homescope.view.adapter.RecordingAdapter;
import com.welvelia.android.homescope.view.widget.DomainCameraView;
import com.welvelia.android.homescope.view.widget.DomainLoadingView;
import com.welvelia.android.theme.common.view.screen.BaseScreen;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

/**
 * Tablet camera screen: live thumbnails in the right part, a recording list and a detail
 * container. Record clicks go to the RecordListener, thumbnail clicks to itemListener.
 */
public class CameraListView extends BaseScreen
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

    private static final Logger log = LoggerFactory.getLogger(CameraListView.class);

    /** La liste des cameras à afficher. */
    private List<Camera2> cameras;

    /** Camera sélectionnable ? */
    private boolean selectable;

    /** La liste des records. */
    private final ListView listView;

    /** L'adapter. */
    private RecordingAdapter adapter;

    /** Le conteneur de la vue de détail. */
    private final ViewGroup detailContainer;

    /** La loading view. */
    private final DomainLoadingView loadingView;

    /** La partie droite de la page. */
    private final View rightPart;

    /** Le listener sur le click sur les treamnails. */
    private final TwoDimensionsAdapterView.OnItemClickedListener itemListener;

    /** La vue lorsque il n'y a pas d'enregistrement. */
    @NonNull
    private final View emptyView;

    /** Layout en attente. */
    private boolean layoutPending = true;
    /**
     * Listener de layout.
     */
    final ViewTreeObserver.OnGlobalLayoutListener layoutListener=
            new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Global layout fires on every layout pass; the flag makes only the first successful
            // thumbnail layout run here.
            if (layoutPending) {
                updateThumbs();
            }
        }
    };

    /** Listener. */
    private RecordScreen.RecordListener clickListener;

    /**
     * CONSTRUCTOR.
     *
     * @param activity d'activité.
     * @param layoutInflater d'inflater
     * @param container le container
     * @param itemListener le listener de treamnails
     */
    public CameraListView(@NonNull Domwatch activity, @NonNull LayoutInflater layoutInflater,
                          @NonNull ViewGroup container, TwoDimensionsAdapterView.OnItemClickedListener itemListener) {

        super(activity, layoutInflater, container, R.layout.tablet_camera_view);

        // Listeners
        this.itemListener = itemListener;

        // Liste des records
        listView = (ListView) view.findViewById(R.id.tablet_list_record);

        // Adapter
        adapter = new RecordingAdapter(activity);
        listView.setAdapter(adapter);

        // Pas de divider
        listView.setDivider(null);

        // Les clicks
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // Détail
        detailContainer = (ViewGroup) view.findViewById(R.id.tablet_camera_detail_screen);

        // Titre enregistrements
        TextView titleView = (TextView) view.findViewById(R.id.tablet_camera_title).findViewById(R.id.title);
        // Both headers include a view with id title; each lookup is scoped to its own header, so
        // the variable can be reused for the second.
        titleView.setText(R.string.domain_live_title);
        titleView = (TextView) view.findViewById(R.id.tablet_recording_title).findViewById(R.id.title);
        titleView.setText(R.string.domain_record_title);

        loadingView = (DomainLoadingView) view.findViewById(R.id.tablet_camera_loading_view);

        rightPart = view.findViewById(R.id.tablet_camera_right_part);

        // Listener de layout statique
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        emptyView = view.findViewById(R.id.no_record);
    }

    /**
     * Met à jour en fonction de la taille de la page les treamnails.
     */
    private void updateThumbs() {
        // Without cameras nothing happens and layoutPending stays true, so a later layout pass
        // retries.
        if (cameras != null) {
            Resources resources = activity.getResources();
            int height = resources.getDimensionPixelSize(R.dimen.tablet_camera_thumb_height);
            DomainCameraView camerasView = (DomainCameraView) view.findViewById(R.id.tablet_camera_view_thumbs);
            int width = rightPart.getMeasuredWidth();
            // A zero width means the right part is not measured yet; the flag stays set so the
            // next layout pass tries again.
            if (width != 0) {
                layoutPending = false;
                // Width follows the right part, height is the fixed thumbnail dimension.
                camerasView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                camerasView.setCameras(
                        activity, cameras,
                        selectable, itemListener, height
                );
            }
        } 
    }

    /**
     * Supprime le record.
     * 
     * @param id id de record
     */
    public void removeRecord(long id) {
        // The list is only refreshed when a record was actually removed.
        if (adapter.removeRecord(id)) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Ajoute la view du detail record.
     *
     * @param viewDetail la view
     */
    public void setDetailView(View viewDetail) {

        // Holds one detail view at a time; the previous one is dropped.
        detailContainer.removeAllViews();
        detailContainer.addView(viewDetail);
    }

    /**
     * Ajout du listener.
     * 
     * @param listener le listener
     */
    public void setListener(RecordScreen.RecordListener listener) {
        clickListener = listener;
    }

    /**
     * Ajoute les records.
     *
     * @param records la liste des records
     */
    public void setRecords(List<Recording> records) {
        adapter.setRecords(records);
        // Always shows the list, even for an empty one; showEmpty is the only way back to the
        // empty view.
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Ajout la liste des camera.
     *
     * @param cameras la liste des cameras
     * @param selectable si elle est sélectionnable
     */
    public void showCameras(List<Camera2> cameras, boolean selectable) {
        loadingView.setVisibility(View.GONE);
        // The right part is made visible before updateThumbs so it can be measured; updateThumbs
        // is called directly, so new cameras apply even after layoutPending was cleared.
        rightPart.setVisibility(View.VISIBLE);

        this.cameras = cameras;
        this.selectable = selectable;

        // Mise à jour
        updateThumbs();
    }

    /**
     * Rafraichit les thumbnails.
     */
    public void refreshThumbs() {
        DomainCameraView camerasView = (DomainCameraView) view.findViewById(R.id.tablet_camera_view_thumbs);
        // Skipped when the thumbnail view is missing or not shown.
        if (camerasView != null && camerasView.isShown()) {
            camerasView.refreshCameras();
        }
    }

    /**
     * Donne la vue de détail.
     * @return la vue de détail
     */
    public ViewGroup getDetailContainer() {
        return detailContainer;
    }

    /**
     * Affiche l'attente de chargement.
     */
    public void showLoading() {
        if (loadingView != null) {
            loadingView.setLoadingText(R.string.domain_camera_loading);
            loadingView.setVisibility(View.VISIBLE);
            // Hides the right part while loading; showCameras shows it again.
            rightPart.setVisibility(View.GONE);
        }
    }

    public void showEmpty() {
        emptyView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    // +-----------------------------------------------------------------------+
    // | Clicks
    // +-----------------------------------------------------------------------+

    /**
     * Clic simple ouvrir la lecture.
     * @param adapterView l'adapter view.
     * @param convertView convertView
     * @param position position
     * @param id id 
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View convertView, int position, long id) {
        if (clickListener != null) {
            Recording record = adapter.getRecord(position);
            if (record != null) {
                clickListener.onRecordSelected(record, false);
            }
        }
    }

    /**
     * Clic long supprimer.
     * @param adapterView l'adapter view.
     * @param convertView convertView
     * @param position position
     * @param id id 
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View convertView, int position, long id) {

        if (clickListener != null) {
            Recording record = adapter.getRecord(position);
            if (record != null) {
                clickListener.onRecordSelected(record, true);
                // Consuming the long click stops a normal click from following it; without a
                // listener or record it is left unconsumed.
                return true;
            }
        }
        return false;
    }

    @Override
    public void release() {
        super.release();
        if (adapter != null) {
            adapter.clearThumbnails();
        }
        // After release the adapter is null, so removeRecord and setRecords must not be called.
        adapter = null;
        listView.setAdapter(null);
        listView.setOnItemClickListener(null);
        listView.setOnItemLongClickListener(null);
    }
}
