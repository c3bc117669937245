/*
 * Adapter that lists voices by name, one TextView per row. The list is given at construction and
 * held by reference, and a null list shows as empty.
 */
package com.welvelia.android.homescope.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvelia.android.homescope.model.Voice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

import pt.meo.android.smarthome.R;

public class VoiceDataAdapter extends BaseAdapter {


    private static final Logger LOG = LoggerFactory.getLogger(VoiceDataAdapter.class);

    private final Context context;
    private final List<Voice> voices;

    public VoiceDataAdapter(Context context, List<Voice> data) {
        this.context = context;
        this.voices = data;
    }

    public Voice getVoice(int position) {
        // Returns null for a null list or a position past the end.
        return (null != voices && position < voices.size()) ? voices.get(position) : null;
    }

    @Override
    public int getCount() {
        return (null != voices) ? voices.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getVoice(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TextView text;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The root of the inflated layout must be a TextView, since both fresh and recycled
            // views are cast to it.
            text = (TextView) inflater.inflate(R.layout.tts_voice_data_item, parent, false);
        } else {
            text = (TextView) view;
        }

        Voice voice = getVoice(position);
        // getView is only called for positions below getCount, so voice is non-null here.
        text.setText(voice.name);

        return text;
    }


}
