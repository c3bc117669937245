/*
 * Shows a spinner of scenarios next to a play button that starts the selected scenario through a
 * DomainSlideView.OnScenarioListener. setScenarios supplies the list, the listener and a shared
 * SparseBooleanArray of played states keyed by scenario id. Selecting an item syncs the button's
 * selected look with that state and hands the scenario to the click listener. A click marks the
 * scenario as played in the shared array, so it starts at most once while its entry stays true.
 * onFinishInflate must run before setScenarios.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvelia.android.homescope.model.Scenario;
import com.welvelia.android.homescope.view.screen2.DomainSlideView;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class ScenarioSliderItemView
        extends LinearLayout
        implements AdapterView.OnItemSelectedListener
{
    private static final Logger LOG = LoggerFactory.getLogger(AutomationSensorItemView.class);

    private Spinner spinner;
    private ImageView playButton;

    /**
     * Holds the currently selected scenario between a selection and the next click.
     */
    private final PlayClickListener clickListener = new PlayClickListener();

    private List<Scenario> scenarios;

    private DomainSlideView.OnScenarioListener listener;
    
    /**
     * The caller's own array, stored as given. Entries written here are visible to the caller, and
     * ids with no entry read as false.
     */
    private SparseBooleanArray playedStates;

    public ScenarioSliderItemView(Context context)
    {
        super(context);
    }

    public ScenarioSliderItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setScenarios(List<Scenario> scenarios, DomainSlideView.OnScenarioListener listener, SparseBooleanArray playedStates)
    {
        this.scenarios = scenarios;
        this.listener = listener;
        this.playedStates = playedStates;

        // The closed spinner and its dropdown rows share one layout with two text views.
        // createView shows one of them and hides the other, depending on the dropdown flag.
        this.spinner.setAdapter(new ArrayAdapter<Scenario>(this.getContext(),
                R.layout.scenario_spinner_item,
                R.id.scenario_name_dropdown,
                scenarios) {
            public View createView (int position, View view, ViewGroup parent, boolean dropdown) {
                View rootView = view;
                // A recycled row is reused when one is passed in; a new row is inflated only when
                // none is.
                if (rootView == null) {
                    LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService
                            (Context.LAYOUT_INFLATER_SERVICE);
                    rootView = layoutInflater.inflate(R.layout.scenario_spinner_item,
                            parent, false);
                }
                TextView textViewDropdown = (TextView)rootView.findViewById(R.id
                        .scenario_name_dropdown);
                TextView textViewSelected = (TextView)rootView.findViewById(R.id
                        .scenario_name_selected);
                Scenario scenario = getItem(position);
                // A null item leaves the row with whatever text and visibility it had before.
                if (scenario != null) {
                    if (dropdown != false) {
                        textViewDropdown.setText(scenario.getName());
                        textViewDropdown.setVisibility(View.VISIBLE);
                        textViewSelected.setVisibility(View.GONE);
                    } else {
                        textViewSelected.setText(scenario.getName());
                        textViewSelected.setVisibility(View.VISIBLE);
                        textViewDropdown.setVisibility(View.GONE);
                    }
                }
                return rootView;
            }

            @Override
            public View getDropDownView(int position, View view, ViewGroup parent) {
                return createView (position, view, parent, true);
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                return createView(position, view, parent, false);
            }
        });
        // An empty list makes no selection call.
        if (scenarios.size() > 0)
        {
            spinner.setSelection(0);
        }
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();

        spinner = (Spinner) findViewById(R.id.scenario_item_title);
        playButton = (ImageView) findViewById(R.id.scenario_action_play);

        spinner.setOnItemSelectedListener(this);
        playButton.setOnClickListener(clickListener);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // The position indexes the same list the adapter was built from, so the two must stay in
        // step.
        Scenario scenario = scenarios.get(position);
        // Restores the button's played look for the newly selected scenario.
        playButton.setSelected(playedStates.get(scenario.scenarioId));
        clickListener.setScenario(scenario);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        clickListener.setScenario(null);
    }

    private class PlayClickListener implements OnClickListener
    {

        private Scenario scenario;

        public PlayClickListener()
        {

        }

        public void setScenario(Scenario scenario)
        {
            this.scenario = scenario;
        }

        @Override
        public void onClick(View v)
        {
            // Does nothing when there is no listener, no selected scenario, or the scenario is
            // already marked played. Otherwise it marks the button and records the id before
            // calling the listener.
            if ((listener != null) && (scenario!=null) && !playedStates.get(scenario.scenarioId))
            {
                v.setSelected(true); 
                playedStates.put(scenario.scenarioId, true);

                if (listener != null)
                {
                    listener.onScenarioClick(scenario);
                }
            }
        }

    }
}
