/*
 * Runs RingService under Robolectric, stepping the main looper so the chime timer and playback
 * callbacks fire. It checks the notification, the speech engine, the media player and the lines
 * RingLog appends. The first test starts from AlarmReceiver, which is expected to re-arm the alarm
 * and start the service with its id.
 */
package com.lorrinia.speakingalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates the service and delivers the intent once, with flags 0 and start id 1.
     */
    private RingService ring(Intent intent) {
        return Robolectric.buildService(RingService.class, intent).create().startCommand(0, 1).get();
    }

    private String log() throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "ring.log").toPath()));
    }

    @Test
    public void firedAlarmRingsSpeaksAndPlaysItsRecording() throws Exception {
        Alarm a = AlarmStoreTest.alarm(5, 6, "Bonjour");
        a.lang = "fr";
        a.speakText = true;
        a.playRecording = true;
        a.recordingName = "alarm_5.m4a";
        AlarmStore.save(app, Arrays.asList(a));
        File rec = new File(new File(app.getFilesDir(), "recordings"), "alarm_5.m4a");
        rec.getParentFile().mkdirs();
        // A one-byte file makes the recording exist, and the media info registered next gives it a
        // length of 2000 ms under the shadow player.
        Files.write(rec.toPath(), new byte[] {1});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rec.getPath()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));

        new AlarmReceiver().onReceive(app, new Intent().putExtra("alarm_id", 5));

        assertEquals(AlarmSchedulerTest.next(a), AlarmSchedulerTest.armed(app));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(5, started.getIntExtra("alarm_id", -1));
        RingService service = ring(started);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Stop", n.actions[0].title.toString());
        assertEquals("Bonjour", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine's init is fired by hand so that speech is ready before the chime ends.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The test expects 3 s to cover the chime and the speech and to start the 2000 ms
        // recording without ending it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Bonjour", shadowOf(tts).getLastSpokenText());
        assertEquals(Locale.FRENCH, shadowOf(tts).getCurrentLanguage());
        assertTrue(log().contains("\trecording\n"));
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Three more seconds let the recording complete, and its completion ends the ring.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(log().contains("\tfinished\n"));
    }

    @Test
    public void unknownIdRingsTheBellWithoutSpeaking() throws Exception {
        // With no alarm_id extra the id is -1, so there is no alarm, nothing to speak and no
        // engine is created.
        RingService service = ring(new Intent(app, RingService.class));

        assertTrue(log().contains("started_-1\n"));
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Three seconds are expected to outlast the chime, whose end finds no message and stops
        // the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopEndsTheRing() {
        AlarmStore.save(app, Arrays.asList(AlarmStoreTest.alarm(1, 6, "wake")));
        RingService service = ring(new Intent(app, RingService.class).putExtra("alarm_id", 1));
        // The Stop action's saved intent is sent back as a second start, just as tapping Stop
        // would send it.
        Intent stop = shadowOf(shadowOf(service).getLastForegroundNotification().actions[0]
                .actionIntent).getSavedIntent();

        service.onStartCommand(stop, 0, 2);

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
