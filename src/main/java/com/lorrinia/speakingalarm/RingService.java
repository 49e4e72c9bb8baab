/*
 * Rings one alarm in the foreground. The chime plays first; when it is over, the text is spoken
 * and then the recording plays, each only when the alarm asks for it. With chimeBed the chime
 * loops softly under the message. The ring ends when the message (or the chime, if there is no
 * message) is over, or when the notification's Stop action is pressed.
 */
package com.lorrinia.speakingalarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/** Foreground service that plays the chime, speaks the text and plays the recording. */
public class RingService extends Service implements TextToSpeech.OnInitListener {

    /**
     * Intent action carried by the notification's Stop button; onStartCommand checks for it before
     * treating an intent as a ring.
     */
    public static final String ACTION_STOP = "com.lorrinia.speakingalarm.STOP";
    private static final String CHANNEL = "ring";
    /**
     * The gain, out of 1.0, that the chime drops to once it plays as a bed under the message.
     */
    private static final float BED_VOLUME = 0.2f;

    /**
     * Main-thread handler. The chime-end timer and the speech callbacks reach next() through it,
     * and release clears everything still pending on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Alarm alarm;
    private AudioTrack track;
    private TextToSpeech tts;
    private MediaPlayer player;
    // What is still to come, in order: the chime's end, the speech, the recording.
    private boolean chimeOver;
    /**
     * speak and play start true only for parts this alarm has. Each is cleared as its part begins,
     * so next() never starts a part twice within one ring.
     */
    private boolean speak;
    private boolean play;
    /**
     * ttsInit is set once onInit has run, and ttsOk when init reported success. Speech waits for
     * the first and is skipped without the second.
     */
    private boolean ttsInit;
    private boolean ttsOk;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            RingLog.step(this, "stopped");
            finish();
            return START_NOT_STICKY;
        }
        // A missing intent or a missing extra gives id -1, which matches no stored alarm.
        int id = intent == null ? -1 : intent.getIntExtra("alarm_id", -1);
        // A new ring replaces one still going.
        release();
        alarm = null;
        // An unknown id leaves alarm null. A null chime then goes to ChimeSynth and is logged as
        // BELL, nothing is spoken or played, and the notification title falls back to the app
        // name.
        for (Alarm a : AlarmStore.load(this)) {
            if (a.id == id) {
                alarm = a;
            }
        }
        startForeground(1, notification());
        RingLog.step(this, "started_" + id);
        speak = alarm != null && alarm.speakText && alarm.text != null && !alarm.text.isEmpty();
        play = alarm != null && alarm.playRecording && alarm.recordingName != null
                && !alarm.recordingName.isEmpty();
        ttsInit = false;
        if (speak) {
            // The engine is started now so it can initialise while the chime plays; onInit reports
            // back to this service.
            tts = new TextToSpeech(this, this);
        }
        short[] pcm = ChimeSynth.generate(alarm == null ? null : alarm.chime);
        RingLog.step(this, "chime_" + (alarm == null ? Chime.BELL : alarm.chime));
        // Static mode takes the whole chime at once, and the buffer holds two bytes for each
        // 16-bit mono sample.
        track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(ChimeSynth.SAMPLE_RATE)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(pcm.length * 2).build();
        // Written as little-endian bytes, the order AudioTrack reads 16-bit PCM in.
        ByteBuffer bytes = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(pcm);
        track.write(bytes.array(), 0, pcm.length * 2);
        // With a bed and a message still to come, loop count -1 repeats the chime until release.
        // Otherwise the chime plays once.
        if (alarm != null && alarm.chimeBed && (speak || play)) {
            track.setLoopPoints(0, pcm.length, -1);
        }
        track.play();
        // Set for the length of one pass of the chime: a chime of 1.5 × SAMPLE_RATE samples gives
        // 1500 ms. The 1000L keeps the multiplication in long so it cannot overflow int.
        handler.postDelayed(() -> {
            chimeOver = true;
            if (alarm != null && alarm.chimeBed) {
                track.setVolume(BED_VOLUME);
            }
            next();
        }, pcm.length * 1000L / ChimeSynth.SAMPLE_RATE);
        return START_NOT_STICKY;
    }

    @Override
    public void onInit(int status) {
        if (tts == null) {
            return; // the ring ended first
        }
        ttsInit = true;
        ttsOk = status == TextToSpeech.SUCCESS;
        if (ttsOk) {
            tts.setLanguage(new Locale(alarm.lang));
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String utteranceId) { }
                // Done and error both move on to the recording, and they are posted so that next()
                // runs on the handler's thread.
                @Override public void onDone(String utteranceId) { handler.post(RingService.this::next); }
                @Override public void onError(String utteranceId) { handler.post(RingService.this::next); }
            });
        }
        // If the chime is already over, next() starts the speech now, or skips it when init
        // failed; otherwise the chime timer's call to next() does this.
        next();
    }

    /** Starts the next part of the message once the chime is over, or ends the ring. */
    private void next() {
        // Every part waits until the chime timer has set chimeOver, so an earlier call from onInit
        // does nothing.
        if (!chimeOver) {
            return;
        }
        if (speak) {
            // The chime is over but the engine is not ready yet; onInit will call next() again.
            if (!ttsInit) {
                return;
            }
            // Cleared before speaking so that the utterance's onDone, which calls next() again,
            // goes on to the recording.
            speak = false;
            // Only an utterance that has started returns here. A failed engine or a rejected speak
            // is logged and falls through to the recording.
            if (ttsOk && tts.speak(alarm.text, TextToSpeech.QUEUE_FLUSH, null, "message")
                    == TextToSpeech.SUCCESS) {
                RingLog.step(this, "speech_" + alarm.lang);
                return;
            }
            RingLog.step(this, "speech_failed");
        }
        if (play) {
            play = false;
            File f = new File(new File(getFilesDir(), "recordings"), alarm.recordingName);
            if (!f.exists()) {
                RingLog.step(this, "recording_missing");
            } else {
                try {
                    player = new MediaPlayer();
                    player.setDataSource(f.getPath());
                    // On completion next() finds both flags cleared and ends the ring.
                    player.setOnCompletionListener(mp -> next());
                    player.prepare();
                    player.start();
                    RingLog.step(this, "recording");
                    return;
                } catch (Exception e) {
                    RingLog.step(this, "recording_failed_" + e.getClass().getSimpleName());
                }
            }
        }
        RingLog.step(this, "finished");
        finish();
    }

    private Notification notification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel is created on every ring, before the notification that names it is built.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        // Tapping Stop starts this service again with ACTION_STOP, which is handled at the top of
        // onStartCommand.
        PendingIntent stop = PendingIntent.getService(this, 0,
                new Intent(this, RingService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE);
        // The title is the alarm's time, such as 06:00, and the text is its message.
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(alarm == null ? getString(R.string.app_name)
                        : String.format(Locale.ROOT, "%02d:%02d", alarm.hour, alarm.minute))
                .setContentText(alarm == null ? null : alarm.text)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null,
                        getString(R.string.stop), stop).build())
                .build();
    }

    private void finish() {
        release();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Stops everything a ring owns and drops pending handler callbacks, so a chime timer cannot
     * call next() into a stopped or replaced ring. A nulled tts makes a late onInit return at
     * once.
     */
    private void release() {
        handler.removeCallbacksAndMessages(null);
        chimeOver = false;
        if (track != null) {
            track.release();
            track = null;
        }
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
