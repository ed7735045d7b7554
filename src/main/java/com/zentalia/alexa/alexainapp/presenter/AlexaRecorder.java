/*
 * Captures microphone audio in a background AsyncTask and passes it chunk by chunk to a
 * RecordListener. The recording flag drives the capture loop, so setRecording(true) must come
 * before startRecording(), or the loop exits at once. stopRecording() cancels the task and clears
 * it, so the next start builds a fresh one. Each run creates, starts, stops and releases its own
 * AudioRecord.
 */
package com.zentalia.alexa.alexainapp.presenter;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.util.Log;

public class AlexaRecorder {
    private boolean recording = false;
    private RecordTask recordTask = null;
    private RecordListener listener;

    AlexaRecorder(RecordListener listener){
        this.listener = listener;
    }

    private class RecordTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            AudioRecord audioRecord = null;
            try {
                final int channel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
                final int sampleBit = AudioFormat.ENCODING_PCM_16BIT;
                int frequency = 16000;          //语音数据编码格式采样率

                // The buffer is the platform minimum for 16 kHz mono 16-bit PCM, and each read
                // fills at most this many bytes.
                final int bufferSize = AudioRecord.getMinBufferSize(frequency, channel, sampleBit);
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channel, sampleBit, bufferSize);
                byte[] buffer = new byte[bufferSize];

                int sequence = 1;
                Log.i("AlexaRecord", "startRecording: " + System.currentTimeMillis() + "");
                audioRecord.startRecording();
                Log.i("AlexaRecord", "after startRecording: " + System.currentTimeMillis() + "");

                if (listener != null) {
                    listener.recordStarted();
                }

                // Sequence numbers start at 1 and rise by one per read. The flag is checked only
                // between blocking reads, so one more chunk can follow setRecording(false).
                while (recording) {
                    // read can return fewer bytes than the buffer holds, or a negative error code;
                    // size is passed to the listener exactly as returned.
                    final int size = audioRecord.read(buffer, 0, bufferSize);
                    if (listener != null) {
                        listener.recordDate(buffer, size, sequence);
                    }
                    publishProgress(sequence);
                    sequence++;
                }

                // The recorder is stopped here and released below; a new one is made on every run.
                audioRecord.stop();

                Log.i("AlexaRecord", "stopRecording: " + System.currentTimeMillis() + "");
                if (listener != null) {
                    listener.recordFinished();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("AlexaRecord", "Exception: " + e.getLocalizedMessage());
            } finally {
                // The release runs even after an exception, which frees the microphone for the
                // next run.
                if (audioRecord != null) {
                    audioRecord.release();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * The guard stops a second call from starting a parallel capture while a task already exists.
     */
    void startRecording(){
        if (recordTask == null) {
            recordTask = new RecordTask();
            recordTask.execute();
        }
    }

    void setRecording(boolean recording) {
        this.recording = recording;
    }

    void stopRecording(){
        if (recordTask != null){
            recordTask.cancel(true);
            recordTask = null;
        }
    }
}
