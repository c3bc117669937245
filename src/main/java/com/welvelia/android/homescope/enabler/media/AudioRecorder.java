/*
 * Records microphone audio to a file as narrowband AMR through the platform MediaRecorder it
 * extends. The output path is fixed once by the constructor, and toggleRecording alternates
 * between configuring and starting the recorder and stopping and resetting it, returning the File
 * from the most recent start.
 */
package com.welvelia.android.homescope.enabler.media;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

public final class AudioRecorder extends MediaRecorder {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(AudioRecorder.class);

    private final String path;
    private boolean recording = false;

    private File outputFile = null;

    public AudioRecorder(String path) {
        this.path = withExtension(path);
    }

    private static String withExtension(String name) {
        // A name such as "clip" becomes "clip.amr", while any dot, even one in a directory part
        // like "/a.b/clip", leaves the name unchanged.
        return (!name.contains(".")) ? (name + ".amr") : name;
    }

    public synchronized void startRecording() throws IOException {
        setAudioSource(AudioSource.MIC);
        setOutputFormat(OutputFormat.AMR_NB);
        setAudioEncoder(AudioEncoder.AMR_NB);
        setOutputFile(path);
        prepare();
        start();

        outputFile = new File(path);
        recording = true;
    }

    public synchronized void stopRecording() throws IOException {
        recording = false;
        stop();
        // Reset returns the recorder to its idle state, so the next startRecording can set the
        // source, format and encoder again.
        reset();
    }

    public File toggleRecording() throws IOException {
        if (recording) {
            stopRecording();
        } else {
            startRecording();
        }
        // After a stop this is still the file written by the preceding start.
        return outputFile;
    }

    public boolean isRecording() {
        return recording;
    }
}
