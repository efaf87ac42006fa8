/*
 * Captures the microphone in a loop on its own thread and plays received sound through a streaming
 * AudioTrack, both at 16 kHz mono 16-bit. start opens both devices, starts playback and recording,
 * and from then on hands each recorded chunk to the Sink on the capture thread. play can be called
 * from another thread. After close, the loop ends and play does nothing.
 */
package de.solbetec.remotesupport;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.util.Arrays;

/**
 * Voice both ways as 16 kHz mono 16-bit PCM, the format that the `audio` messages carry. The
 * microphone is read on its own thread in 20 ms chunks; received PCM goes to a streaming track.
 */
final class Voice {
    interface Sink {
        void audio(byte[] pcm);
    }

    private static final int RATE = 16000;
    // 20 ms of 16-bit mono samples.
    private static final int CHUNK = RATE / 50 * 2;
    private AudioRecord record;
    private AudioTrack track;
    private Thread thread;
    private volatile boolean closed;

    void start(Sink sink) {
        // Four chunks (2560 bytes, 80 ms) or the platform minimum, whichever is larger.
        int recordBuffer = Math.max(CHUNK * 4, AudioRecord.getMinBufferSize(RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBuffer);
        AudioFormat format = new AudioFormat.Builder().setSampleRate(RATE)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();
        track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(format)
                .setBufferSizeInBytes(Math.max(CHUNK * 25, AudioTrack.getMinBufferSize(RATE,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)))
                .setTransferMode(AudioTrack.MODE_STREAM).build();
        track.play();
        record.startRecording();
        thread = new Thread(() -> {
            byte[] chunk = new byte[CHUNK];
            // read blocks until a whole chunk is recorded; a failed read ends the loop.
            while (!closed) {
                int read = record.read(chunk, 0, CHUNK);
                if (read < 0) break;
                // Copied because chunk is reused by the next read; a short read passes on only the
                // bytes read. Checking closed again keeps audio from reaching the sink once close
                // has begun.
                if (read > 0 && !closed) sink.audio(Arrays.copyOf(chunk, read));
            }
        }, "remote-voice");
        thread.start();
    }

    /** Non-blocking, so a burst of received audio never stalls the main looper; excess is dropped. */
    void play(byte[] pcm) {
        if (!closed && track != null) {
            track.write(pcm, 0, pcm.length, AudioTrack.WRITE_NON_BLOCKING);
        }
    }

    void close() {
        // Set first so that the loop and play both stop before the devices are released.
        closed = true;
        if (record != null) {
            // stop unblocks a pending read, so the thread ends before the record is released.
            try { record.stop(); } catch (IllegalStateException ignored) {}
            // Waits at most 500 ms; the record is released whether or not the thread has ended by
            // then.
            try { thread.join(500); } catch (InterruptedException ignored) {}
            record.release();
        }
        if (track != null) {
            try { track.stop(); } catch (IllegalStateException ignored) {}
            track.release();
        }
    }
}
