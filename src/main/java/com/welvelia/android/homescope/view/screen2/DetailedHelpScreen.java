/*
 * Builds a detailed help page from resource ids: an icon text, an intro description, and a list of
 * blocks that each pair a text with an image. setContent fills the description, then inflates one
 * block per (text, image) pair into the container found in the constructor. Throughout, a resource
 * id of 0 hides the matching view instead of setting it.
 */
package com.welvelia.android.homescope.view.screen2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelia.android.theme.common.view.screen.BaseScreen;
import com.welvelia.android.theme.ui.BaseToolbarManager;

import pt.meo.android.smarthome.R;

/**
 * Affiche l'écran d'aide détaillé.
 */
public class DetailedHelpScreen extends BaseScreen {
	
	private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(DetailedHelpScreen.class);

    /**
     * Icone de l'aide (icône)
     */
    private final TextView iconView;

    /**
     * Description de l'aide
     */
    private final TextView descriptionView;

    /**
     * Container de l'ensemble des items de l'aide
     */
    private final ViewGroup container;
    
	public DetailedHelpScreen(final Activity context, final LayoutInflater inflater, final ViewGroup container,
    			final BaseToolbarManager toolbarManager) {
        super(context, inflater, container, R.layout.homescope_theme_help_detailed_icon, toolbarManager);

        iconView = (TextView) view.findViewById(R.id.home_help_detailed_icon);
        descriptionView = (TextView) view.findViewById(R.id.home_help_description);
        this.container = (ViewGroup) view.findViewById(R.id.home_help_layout);
    }
    
    /**
     * Shows the drawable for a non-zero resource id. Id 0 means no image, so the view is removed
     * from layout with GONE rather than left empty.
     */
    private static void setImageRes(final ImageView imageView, final int imageRes) {
        if(imageRes != 0) {
	        imageView.setImageResource(imageRes);
	        imageView.setVisibility(View.VISIBLE);
        } else {
        	imageView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Applies the same rule as setImageRes to text: a non-zero id sets and shows the text, and 0
     * hides the view with GONE.
     */
    private static void setTextRes(final TextView textView, final int textRes) {
        if(textRes != 0) {
        	textView.setText(textRes);
        	textView.setVisibility(View.VISIBLE);
        } else {
        	textView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Inflates a block only when at least one id is non-zero, so a pair of two zeros adds nothing.
     * Inflating with attachToRoot false keeps the container's layout params, and addView then
     * appends the block after any blocks already present.
     */
    private void addBlock(final int textRes, final int imageRes) {
        if((textRes != 0) || (imageRes != 0)) {

            final LayoutInflater inflater = (LayoutInflater) container.getContext()
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            final View block = inflater.inflate(R.layout.homescope_theme_help_detailed_icon_block, container,false);
            final ImageView blockImage = (ImageView) block.findViewById(R.id.helpscreen_image);
            setImageRes(blockImage, imageRes);
            final TextView blockText = (TextView) block.findViewById(R.id.helpscreen_text);
            
            setTextRes(blockText, textRes);
            container.addView(block);
        }
    }
    
    public void setIconText(final int textRes) {
    	if (textRes != 0) {
            iconView.setText(textRes);
            iconView.setVisibility(View.VISIBLE);
		} else {
            iconView.setVisibility(View.GONE);
		}
    }

    /**
     * Met à jour le contenu de l'écran d'aide
     */
    public void setContent(final int introRes, final int... params) {
    	setTextRes(descriptionView, introRes);

    	if (params != null) {
            for(int i=0; i<params.length; i++) {
                final int textRes = params[i];
                final int imageRes = ((i+1) < params.length) ? params[i+1] : 0;
                if((i % 2) == 0) {
                    addBlock(textRes, imageRes);
                }
            }
        }
    }
}
