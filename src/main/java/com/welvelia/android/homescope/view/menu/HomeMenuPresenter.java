/*
 * Drives the tablet menu wall, a fixed-order list of home sections that navigates to each
 * section's screen when tapped. bind must be called first to supply the wall and its container;
 * until then selectSection, setSections and setVisible do nothing because of their null checks.
 * setSections keeps only the requested sections, in the fixed order, and builds a new
 * TabletMenuAdapter with a click listener. That listener maps the tapped domain to a screen path
 * and moves the application's navigation stack to it. The same listener then calls selectSection
 * so the wall highlights the tapped section.
 */
package com.welvelia.android.homescope.view.menu;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.welvelia.android.adapter.TwoDimensionsAdapterView;
import com.welvelia.android.b.c.navigation.NavigationStack;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.model.HomeDomain;
import com.welvelia.android.homescope.view.adapter.TabletMenuAdapter;
import com.welvelia.android.homescope.view.widget.TabletMenuWall;
import com.welvelia.android.theme.common.view.animation.AnimationHelper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Le presenter de la barre de menu.
 */
public class HomeMenuPresenter {

    private static final Logger log = LoggerFactory.getLogger(HomeMenuPresenter.class);

    /**
     * Sets the display order of the menu; setSections filters this list and never reorders it.
     */
    private static final List<HomeDomain> sections = new  ArrayList<HomeDomain>(){
        {
            add(HomeDomain.SECURITY);
            add(HomeDomain.CAMERA);
            add(HomeDomain.AUTOMATION);
            add(HomeDomain.COMFORT);
            add(HomeDomain.SYSTEM);
            add(HomeDomain.HISTORY);
        }
    };

    private TabletMenuWall menuWall;

    private View menuContainer;

    /**
     * Every call installs a new adapter and listener rather than updating the old ones. The
     * adapter is notified only after it is attached, and forceSelection runs last, once the items
     * exist.
     */
    private void showMenu(@NonNull final List<HomeDomain> menuItems,
                          @NonNull final TwoDimensionsAdapterView.OnItemClickedListener itemClickedListener) {

        // Controle
        if (menuWall != null) {
            // Initialisation/Remplacement de l'adapter
            TabletMenuAdapter adapter = new TabletMenuAdapter(menuItems, menuWall.getContext());
            // Mode visible
            menuWall.setVisibility(View.VISIBLE);
            // Overrider l'adapter
            menuWall.setAdapter(adapter);
            // Ecouteur
            menuWall.setOnItemClickedListener(itemClickedListener);
            // Remplissage de l'adapter
            adapter.notifyDataSetChanged();

            //Force la selection
            menuWall.forceSelection();
        }
    }

    public void selectSection(HomeDomain section) {
        if (menuWall != null) {
            // The cast assumes the wall's adapter was installed by showMenu; if no adapter is set
            // yet, nothing happens.
            TabletMenuAdapter adapter = (TabletMenuAdapter) menuWall.getAdapter();
            if (adapter != null) {
                adapter.setSelectedItem(section);
            }
        }
    }

    public void bind(TabletMenuWall menuWall, View menuContainer) {
        this.menuWall = menuWall;
        // Either view may be null: a null wall turns the other methods into no-ops, and a null
        // container is simply skipped.
        this.menuContainer = menuContainer;
    }

    public void setSections(List<HomeDomain> updateSections) {

        // Intégration des items
        List<HomeDomain> menuItems = new ArrayList<>(sections);
        // retainAll keeps the order of the fixed list. For example, a request for [HISTORY,
        // CAMERA] gives [CAMERA, HISTORY], duplicates in the request add nothing, and a null
        // request throws.
        menuItems.retainAll(updateSections);

        showMenu(menuItems, new TwoDimensionsAdapterView.OnItemClickedListener() {
            @Override
            public void onItemClicked(TwoDimensionsAdapterView<?> parent, View view, int x, int y) {
                // Each clicked item view must carry its HomeDomain as its tag; a null tag would
                // make the switch below throw.
                final HomeDomain domain = (HomeDomain) view.getTag();
                final HomescopeApplication app = (HomescopeApplication) parent.getContext().getApplicationContext();
                final NavigationStack stack = app.getNavigationStack();
                String fragmentPath = null;
                // Any domain not handled here leaves the path null, and the check below then skips
                // navigation.
                switch (domain) {
                    case SECURITY:
                        fragmentPath = "/tablet/security";
                        break;
                    case CAMERA:
                        fragmentPath = "/tablet/camera";
                        break;
                    case COMFORT:
                        fragmentPath = "/domain/comfort/graph";
                        break;
                    case SYSTEM:
                        fragmentPath = "/tablet/system";
                        break;
                    case AUTOMATION:
                        fragmentPath = "/tablet/automation";
                        break;
                    case HISTORY:
                        fragmentPath = "/domain/history";
                        break;
                    default:
                        fragmentPath = null;
                        break;
                }

                // Controle
                if (stack != null && !stack.isTop(fragmentPath) && fragmentPath != null) {
                    Bundle options = new Bundle();
                    // If another screen is on top, the stack is reset to just the home screen and
                    // animation is turned off, so the section opens directly above home.
                    if (! stack.isTop("/tablet/home")) {
                        // Clear
                        stack.clear();
                        // Naviguer vers home
                        stack.push("/tablet/home", null);

                        // Always disabled animation
                        AnimationHelper.AnimationModes.withNoAnimation(options);
                    }

                    // Naviguer vers le composant
                    app.getNavigator().navigateTo(fragmentPath, null, options);
                    // Afficher la selection
                    selectSection(domain);
                }
            }
        });
    }

    /**
     * With no wall bound, nothing changes, not even the container; when a wall is bound, the wall
     * and the container are shown or hidden together using GONE.
     */
    public void setVisible(boolean visible) {
        if (menuWall != null) {
            // Enregistre le mode
            if (visible) {
                menuWall.setVisibility(View.VISIBLE);
            } else {
                menuWall.setVisibility(View.GONE);
            }
            if (menuContainer != null) {
                menuContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }
}
