package com.welvelia.android.homescope.view.screen2;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvelia.android.homescope.model.Ambiance;
import com.welvelia.android.homescope.model.Device;
import com.welvelia.android.homescope.view.adapter.HueBulbAdapter;
import com.welvelia.android.homescope.view.widget.ColorPickerView;
import com.welvelia.android.theme.common.view.screen.BaseScreen;
import com.welvelia.android.theme.ui.BaseToolbarManager;

import java.util.List;

import pt.meo.android.smarthome.R;

/**
 * Screen for choosing an ambiance colour, with a bulb selector and save controls shown according
 * to the mode.
 */
public class AmbiancePickerView extends BaseScreen {

    /** Le selecteur de couleur. */
    @NonNull
    private final ColorPickerView colorPicker;

    /** Le spinner du selecteur d'hue. */
    @NonNull
    private final Spinner bulbSpinner;

    /** L'adapter. */
    @NonNull
    private final HueBulbAdapter bulbAdapter;

    /** Le titre de l'enregistrement. */
    @NonNull
    private final View saveTitle;

    /** Le separateur de l'enregistrement. */
    @NonNull
    private final View saveSeparator;

    /** Le nom. */
    @NonNull
    private final TextView nameView;

    /** Le bouton d'enregistrement. */
    @NonNull
    private final View saveButton;

    /** Le bouton de reglages. */
    @NonNull
    private final View settingsButton;

    /** Le groupe de selection de bulbe. */
    @NonNull
    private final View testHueGroup;

    /** Le nombre de colonnes. */
    private final int columnCount = 1;

    /** Le titre. */
    @NonNull
    private final TextView title;

    /**
     * Construction
     *
     * @param activity l'activité
     * @param layoutInflater l'inflater de layout
     * @param container le container
     * @param toolbarManager le gestionnaire de tollbar
     */
    public AmbiancePickerView(@NonNull final Activity activity, @NonNull final
    LayoutInflater layoutInflater, @NonNull final ViewGroup container,
                              @NonNull final BaseToolbarManager toolbarManager) {
        super(activity, layoutInflater, container, R.layout.ambiance_picker_screen, toolbarManager);

        // Titre
        title = (TextView) view.findViewById(R.id.ambiance_picker_title);

        // Le selecteur de couleur
        colorPicker = (ColorPickerView) view.findViewById(R.id.color_picker);
        // Colours are picked without alpha.
        colorPicker.setAlphaSupported(false);
        colorPicker.setStateVisibility(true, false, true);

        // Selection d'hue
        testHueGroup = view.findViewById(R.id.test_hue_bulb_selector_group);

        bulbSpinner = (Spinner) view.findViewById(R.id.test_hue_bulb_selector_spinner);

        // L'adapter
        bulbAdapter = new HueBulbAdapter(activity);
        // The spinner stays bound to this adapter; setBulbs only replaces its items.
        bulbSpinner.setAdapter(bulbAdapter);

        // Bouton d'enregistrement
        saveTitle = view.findViewById(R.id.save_ambiance_title);
        saveSeparator = view.findViewById(R.id.save_ambiance_separator);

        nameView = (TextView) view.findViewById(R.id.save_ambiance_name);

        saveButton = view.findViewById(R.id.save_ambiance_button);

        // Reglages
        settingsButton = view.findViewById(R.id.ambiance_settings_button);
    }

    /**
     * Change le mode.
     *
     * @param mode le mode
     */
    public void setMode(int mode) {
        // Mode 0 is selection: save title, separator and settings visible, bulb selector hidden.
        // Modes 1 and 2 are editing and invert this. Any other value changes nothing. The save
        // button and name field are not touched in either case.
        switch (mode) {
            case 0:

                // Boutons visibles
                saveTitle.setVisibility(View.VISIBLE);
                saveSeparator.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.VISIBLE);

                // Bulb non visible
                testHueGroup.setVisibility(View.GONE);

                // Titre
                title.setText(view.getContext().getString(R.string.domain_automation_ambiance_select_title));
                break;

            case 1:
            case 2:

                // Boutons invisible
                saveTitle.setVisibility(View.GONE);
                saveSeparator.setVisibility(View.GONE);
                settingsButton.setVisibility(View.GONE);

                // Bulb visible
                testHueGroup.setVisibility(View.VISIBLE);

                // Titre
                title.setText(view.getContext().getString(R.string.domain_automation_ambiance_edit_title));
                break;
        }
    }

    /**
     * Définit le listener d'enregistrement.
     *
     * @param listener le listener
     */
    public void setSaveClickListener(View.OnClickListener listener) {
        saveButton.setOnClickListener(listener);
    }

    /**
     * Définit le listener de selection de bulb.
     *
     * @param listener le listener
     */
    public void setBulbSelectedListener(AdapterView.OnItemSelectedListener listener) {
        bulbSpinner.setOnItemSelectedListener(listener);
    }

    /**
     * Définit une ambiance.
     *
     * @param entity l'entité associée
     */
    public void bindAmbiance(@NonNull Ambiance entity) {

        // Nom
        if (!entity.isUnset()) {
            // Nommé
            nameView.setText(entity.getLabel());
        } else {
            // An unset ambiance clears the field so a name from a previous binding does not
            // remain.
            nameView.setText("");
        }

        // Couleur
        colorPicker.setSelectedColor(entity.toHsv());
    }

    /**
     * Change le titre.
     *
     * @param bulb l'ampoule
     */
    public void setTitleForBulb(@NonNull Device bulb) {
        // Replaces whatever title setMode set, so call it after setMode.
        title.setText(view.getContext().getString(R.string.domain_automation_ambiance_select_title_with_name, bulb.getName()));
    }

    /**
     * Définit le listener de couleur.
     *
     * @param listener le listener
     */
    public void setColorListener(ColorPickerView.OnColorChangedListener listener) {
        colorPicker.setOnColorChangedListener(listener);
    }

    /**
     * Définit les ampoules.
     * 
     * @param bulbs les ampoules
     */
    public void setBulbs(List<Device> bulbs) {
        bulbAdapter.setItems(bulbs);
        // The spinner only picks up the new items after this notification.
        bulbAdapter.notifyDataSetChanged();
    }

    /**
     * Le nom.
     *
     * @return le nom
     */
    public String getName() {
        // Returns the current field text, which is empty for an unset ambiance unless the user
        // typed a name.
        return nameView.getText().toString();
    }

    /**
     * Définit le listener de réglages.
     *
     * @param listener le listener
     */
    public void setSettingsClickListener(View.OnClickListener listener) {
        settingsButton.setOnClickListener(listener);
    }
}
