/*
 * Inflates the NPS layout, builds eleven tappable note items numbered 0 to 10, and tracks one
 * selected index. When send is pressed, that index and the comment text go to an NpsListener.
 * Tapping a note deselects the previous child, selects the new one, shows its number in a reused
 * toast, and enables the send button. The comment field shows or hides the soft keyboard and
 * scrolls itself into view after a delay. The SeekBar callbacks snap progress to multiples of ten,
 * and release() detaches the click and editor listeners.
 */
package com.welvelia.android.theme.nps;

import pt.meo.android.smarthome.R;
import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelia.android.theme.common.view.screen.BaseScreen;
import com.welvelia.android.theme.ui.BaseToolbarManager;
import com.welvelia.android.theme.helper.ThemeUtils;
import com.welvelia.android.theme.widget.ThemeToast;

import java.util.Locale;

public class NpsView extends BaseScreen implements SeekBar.OnSeekBarChangeListener {

    //----------------------------------------------------------------------------------------------
    // Debug
    //----------------------------------------------------------------------------------------------
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(NpsView.class);
    /**
     * Stays null until setListener is called; the cancel and send buttons do nothing while it is
     * null.
     */
    private NpsListener listener = null;
    /**
     * -1 means no note is chosen; otherwise it equals both the tag and the child position in
     * noteLayout.
     */
    private int selectedIndex = -1;
    /**
     * Views
     */
    private Button cancelButton;
    private Button sendButton;
    private EditText commentField;
    private ScrollView scrollView;
    /**
     * One toast instance is reused for every note tap and seek stop, and its text is replaced each
     * time.
     */
    private ThemeToast toast;
    /**
     * Inflater
     */
    protected final LayoutInflater inflater;
    /**
     * Holds exactly the eleven note views, with child i tagged with i.
     */
    protected final ViewGroup noteLayout;


    //----------------------------------------------------------------------------------------------
    // Click listeners
    //----------------------------------------------------------------------------------------------
    protected View.OnClickListener noteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the boxed Integer set in buildNoteItems.
            int index = (Integer) view.getTag();
            if (selectedIndex != -1) {
                // Using the index as a child position works because buildNoteItems clears the
                // layout before adding, so positions and tags match.
                noteLayout.getChildAt(selectedIndex).setSelected(false);
            }
            selectedIndex = index;
            view.setSelected(true);

            toast.setText(index + "");
            toast.show();

            // The send button is enabled here, once a note is chosen; selecting again keeps it
            // enabled.
            sendButton.setEnabled(true);
        }
    };


    //----------------------------------------------------------------------------------------------
    // Constructor
    //----------------------------------------------------------------------------------------------
    public NpsView(Activity activity, LayoutInflater inflater, ViewGroup container, BaseToolbarManager bToolbarManager) {
        // The superclass inflates theme_nps_layout into view, which every findViewById below
        // depends on.
        super(activity, inflater, container, R.layout.theme_nps_layout, bToolbarManager);

        // Must be assigned before buildNoteItems, which inflates each item with it.
        this.inflater = inflater;

        scrollView = (ScrollView) view.findViewById(R.id.theme_nps_scroll_view);
        commentField = (EditText) view.findViewById(R.id.theme_nps_additional_information);


        // Layout items
        noteLayout = (ViewGroup) view.findViewById(R.id.theme_nps_note_layout);
        // Runs after noteLayout and inflater are set, because it uses both.
        buildNoteItems();

        // Text
        final String textHighlightColor = ThemeUtils.toHexColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.theme_color_nps_text_highlight));

        TextView textView = (TextView) view.findViewById(R.id.theme_nps_text_advice);
        textView.setText(Html.fromHtml(activity.getString(R.string.theme_nps_text, textHighlightColor)));

        TextView commentTextView = (TextView) view.findViewById(R.id.theme_nps_text_comment);
        commentTextView.setText(Html.fromHtml(activity.getString(R.string.theme_nps_comment, textHighlightColor)));

        // Cancel button
        cancelButton = (Button) view.findViewById(R.id.theme_nps_cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NpsView.this.listener != null) {
                    NpsView.this.listener.onCancel();
                }

            }
        });

        // Send button
        sendButton = (Button) view.findViewById(R.id.theme_nps_send_btn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NpsView.this.listener != null) {

                    // The index can be -1 if send is pressed before any note is tapped.
                    int note = selectedIndex;
                    String comment = NpsView.this.commentField.getText().toString();
                    NpsView.this.listener.onSend(note, comment);

                }
            }
        });

        // Edit text
        commentField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showKeyboard(view);
                scrollIntoView(view);
            }
        });

        commentField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Losing focus hides the keyboard; gaining focus only scrolls, and the keyboard is
                // shown by a click instead.
                if (!hasFocus) {
                    hideKeyboard();
                } else {
                    scrollIntoView(view);
                }
            }
        });

        commentField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // A null event comes from IME actions such as Done; for hardware keys, only the
                // key-up event hides the keyboard.
                if (event == null || KeyEvent.ACTION_UP == event.getAction()) {

                    InputMethodManager imm = (InputMethodManager) textView.getContext().
                            getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                // Returns true in every case, so the editor action is always consumed, including
                // on key-down.
                return true;
            }
        });

        // Toast
        toast = ThemeToast.buildToast(activity, "", Toast.LENGTH_SHORT);
    }

    //----------------------------------------------------------------------------------------------
    // Keyboard
    //----------------------------------------------------------------------------------------------

    private void showKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, 0);
    }

    private void scrollIntoView(final View view, final int... heights) {
        // The 500 ms delay lets the keyboard open and the layout resize before positions are
        // measured.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (view != null) {
                        int xy[] = new int[2]; // xy[0] x & xy[1] y coordinate
                        // xy[1] is the view's top edge in screen coordinates.
                        view.getLocationOnScreen(xy);
                        int yTop = activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
                        //get the height of screen
                        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        android.util.DisplayMetrics displayMetrics = new android.util.DisplayMetrics();
                        display.getMetrics(displayMetrics);
                        int y = displayMetrics.heightPixels;

                        // With a screen height of 1920 and yTop 0, max is 1920 / 2 - 93 = 867, so
                        // a field at y = 1200 is scrolled by 333.
                        int max = (y - yTop) / 2 - 93;
                        if (heights != null && heights.length > 0) {
                            // A heights value, when given, replaces the threshold with heights[0]
                            // + yTop + 45.
                            max = heights[0] + yTop + 35 + 10;
                        }
                        // Scrolls only downward; a view already above the threshold is left in
                        // place.
                        if (xy[1] > max) {
                            int delta = xy[1] - max;
                            scrollView.scrollBy(0, delta);
                        }
                    }
                } catch (NullPointerException e) {
                    // ignore
                }
            }
        }, 500);
    }

    private void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Skips hiding when the service is unavailable.
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Items
    //----------------------------------------------------------------------------------------------
    private void buildNoteItems() {
        // Clearing first keeps child positions equal to the tags set below.
        noteLayout.removeAllViews();
        for (int i = 0; i < 11; i++) {
            TextView textView = (TextView) inflater.inflate(R.layout.theme_nps_note_item, noteLayout, false);
            // Locale.US forces ASCII digits whatever the device locale.
            textView.setText(String.format(Locale.US, "%d", i));
            // Read back by noteClickListener as the selected index.
            textView.setTag(i);
            textView.setOnClickListener(noteClickListener);
            noteLayout.addView(textView);
        }
    }

    //----------------------------------------------------------------------------------------------
    // SetListener
    //----------------------------------------------------------------------------------------------
    public void setListener(NpsListener npsListener) {
        // Replaces any earlier listener; passing null makes the buttons do nothing.
        listener = npsListener;
    }

    //----------------------------------------------------------------------------------------------
    // SeekBar
    //----------------------------------------------------------------------------------------------
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {

        // ignore
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // ignore
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // For progress 47: 4.7 rounds to 5, the toast shows 5, and the bar is set to 50; rint
        // rounds halves to even, so 45 becomes 40.
        int progress = seekBar.getProgress();
        float ratio = progress / 10f;

        int rounded = (int) Math.rint(ratio);

        toast.setText(rounded + "");
        toast.show();

        seekBar.setProgress(rounded * 10);
    }

    //----------------------------------------------------------------------------------------------
    // ViewProvider Implementation
    //----------------------------------------------------------------------------------------------
    @Override
    public void release() {
        // The superclass release runs first, then this view's own listeners are cleared so the
        // detached host is no longer called.
        super.release();
        sendButton.setOnClickListener(null);
        cancelButton.setOnClickListener(null);

        commentField.setOnTouchListener(null);
        commentField.setOnClickListener(null);
        commentField.setOnEditorActionListener(null);
    }

    /**
     * Implemented by NpsFragment, which receives the cancel and send buttons' events.
     */
    public static interface NpsListener {
        public void onCancel();

        public void onSend(int note, String comment);
    }
}
