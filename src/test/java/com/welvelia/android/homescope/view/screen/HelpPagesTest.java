/*
 * Robolectric tests of the help section opened from the options menu. The first test walks the
 * eight topic links in turn: each must open /help/home/<topic> and show its link title and first
 * description among the visible texts, and back must return to /help. The second test opens the
 * video topic twice and checks its four blocks' texts and icons on each visit.
 */
package com.welvelia.android.homescope.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import pt.meo.android.smarthome.R;

/** Help from Domwatch's options menu: the topic list (/help) and each topic's page. */
@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest {

    @Rule
    public final AppRule appRule = new AppRule();

    private AppDriver driver;

    @Test
    public void theHelpMenuListsEightTopicsAndEachOpensItsPage() {
        driver = appRule.launch();
        driver.menu("menu_help_home_help");
        assertEquals(Collections.singletonList("/help"), driver.pagePaths());

        // Each topic name doubles as the middle part of its link id and its string names, e.g.
        // "video" gives help_video_link and help_video_description_1.
        String[] topics = {"login", "system", "security", "alerts", "video", "automation", "comfort", "other_functions"};
        for (String topic : topics) {
            driver.tapItem("help_" + topic + "_link");
            assertEquals(Collections.singletonList("/help/home/" + topic), driver.pagePaths());
            List<String> texts = driver.visibleTexts();
            assertTrue(topic, texts.contains(text("help_" + topic + "_link")));
            assertTrue(topic, texts.contains(text("help_" + topic + "_description_1")));
            driver.back();
            // Back must return to the list every time, otherwise the next tapItem would look for a
            // link that is not shown.
            assertEquals(Collections.singletonList("/help"), driver.pagePaths());
        }
    }

    @Test
    public void theVideoTopicShowsEachButtonWithItsIconOncePerVisit() {
        driver = appRule.launch();
        driver.menu("menu_help_home_help");
        // On a second visit the page must again hold exactly four blocks, so blocks left over from
        // the first visit would fail the count.
        for (int visit = 0; visit < 2; visit++) {
            driver.tapItem("help_video_link");
            ViewGroup blocks = (ViewGroup) driver.find("home_help_layout");
            assertEquals(4, blocks.getChildCount());
            int[] texts = {R.string.help_video_description_button_1, R.string.help_video_description_button_2,
                    R.string.help_video_description_button_3, R.string.help_video_description_button_4};
            // icons[i] pairs with texts[i]. Block i must show that text and an image created from
            // that drawable resource, compared through Robolectric's shadow of the drawable.
            int[] icons = {R.drawable.btn_camera_video, R.drawable.btn_bulle, R.drawable.btn_micro, R.drawable.btn_photo};
            for (int i = 0; i < 4; i++) {
                View block = blocks.getChildAt(i);
                assertEquals(driver.activity().getString(texts[i]),
                        ((TextView) block.findViewById(R.id.helpscreen_text)).getText().toString());
                ImageView icon = block.findViewById(R.id.helpscreen_image);
                assertEquals(View.VISIBLE, icon.getVisibility());
                assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            }
            driver.back();
        }
    }

    private String text(String name) {
        // Looks the string up by name at run time. getIdentifier returns 0 for an unknown name,
        // and the assertion turns that into a failure naming the missing resource.
        int id = driver.activity().getResources().getIdentifier(name, "string", driver.activity().getPackageName());
        assertTrue(name, id != 0);
        return driver.activity().getString(id);
    }
}
