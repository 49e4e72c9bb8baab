/*
 * The app's one screen: the stored alarms in a list, and under it a form for the alarm being
 * edited. Picking a row fills the form from a copy, so nothing changes until Save. A form alarm
 * with id 0 is new, since stored ids start at 1, and Save gives it the next free id.
 */
package com.lorrinia.speakingalarm;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Lists, adds, edits, deletes and records alarms, and arms them through AlarmScheduler. */
public class MainActivity extends Activity {

    /**
     * One box per weekday, built in onCreate. Box i stands for DayOfWeek.of(i + 1), so Monday is
     * at index 0 and Sunday at index 6, and show and save map between boxes and weekdays in the
     * same way.
     */
    private final CheckBox[] days = new CheckBox[7];
    private List<Alarm> alarms;
    /**
     * The form's alarm is only ever a copy made from a list row or a fresh Alarm, never an entry
     * of alarms, so edits reach the list only when save puts a copy in.
     */
    private Alarm editing;
    private ArrayAdapter<String> rows;
    /**
     * Non-null only while a recording runs, which is how record tells a start tap from a stop tap;
     * recording holds that take's file name until the stop tap.
     */
    private MediaRecorder recorder;
    private String recording;
    private TimePicker time;
    private EditText text;
    private Spinner chime;
    private Spinner lang;
    private CheckBox speak;
    private CheckBox play;
    private CheckBox bed;
    private CheckBox enabled;
    private Button record;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        time = findViewById(R.id.time);
        text = findViewById(R.id.text);
        chime = findViewById(R.id.chime);
        lang = findViewById(R.id.lang);
        speak = findViewById(R.id.speak);
        play = findViewById(R.id.play);
        bed = findViewById(R.id.bed);
        enabled = findViewById(R.id.enabled);
        record = findViewById(R.id.record);
        time.setIs24HourView(true);
        LinearLayout dayRow = findViewById(R.id.days);
        for (int i = 0; i < 7; i++) {
            days[i] = new CheckBox(this);
            days[i].setText(DayOfWeek.of(i + 1).getDisplayName(TextStyle.SHORT, Locale.getDefault()));
            dayRow.addView(days[i]);
        }
        chime.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Chime.values()));
        rows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.list);
        list.setAdapter(rows);
        // Row positions match indexes in alarms because refresh adds one row per alarm in order.
        // The form gets a copy, so an unsaved edit leaves the list untouched.
        list.setOnItemClickListener((parent, view, position, id) -> show(new Alarm(alarms.get(position))));
        // A fresh Alarm keeps id 0 until Save, which is how save and delete tell it from a stored
        // one.
        findViewById(R.id.add).setOnClickListener(v -> show(new Alarm()));
        findViewById(R.id.save).setOnClickListener(v -> save());
        findViewById(R.id.delete).setOnClickListener(v -> delete());
        record.setOnClickListener(v -> record());

        alarms = AlarmStore.load(this);
        refresh();
        show(new Alarm());
        // When exact alarms are not allowed, requestExactPermission is called; MainActivityTest
        // expects it to open the system's exact-alarm request page.
        if (!AlarmScheduler.canScheduleExact(this)) {
            AlarmScheduler.requestExactPermission(this);
        }
        // Without this the ring's notification and its Stop button stay hidden on Android 13+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // onRequestPermissionsResult acts only on code 2, so the answer to this request code 1
            // changes nothing on this screen.
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    /**
     * Rebuilds every row from alarms, so row i always shows alarms[i]. In English a row reads like
     * 06:00 Mon Fri wake  On: the zero-padded time, the weekday short names, the text (nothing for
     * null), two spaces and then the enabled or off string.
     */
    private void refresh() {
        rows.clear();
        for (Alarm a : alarms) {
            StringBuilder sb = new StringBuilder(String.format(Locale.ROOT, "%02d:%02d ", a.hour, a.minute));
            for (DayOfWeek d : a.weekdays) {
                sb.append(d.getDisplayName(TextStyle.SHORT, Locale.getDefault())).append(' ');
            }
            sb.append(a.text == null ? "" : a.text).append("  ")
                    .append(getString(a.enabled ? R.string.enabled : R.string.off));
            rows.add(sb.toString());
        }
    }

    private void show(Alarm a) {
        editing = a;
        time.setHour(a.hour);
        time.setMinute(a.minute);
        for (int i = 0; i < 7; i++) {
            days[i].setChecked(a.weekdays.contains(DayOfWeek.of(i + 1)));
        }
        text.setText(a.text);
        // The chime spinner's adapter is built from Chime.values(), so an enum constant's ordinal
        // is also its position in the spinner.
        chime.setSelection(a.chime.ordinal());
        // Relies on the lang spinner listing R.array.langs in the same order; a code missing from
        // that array gives an index of -1.
        lang.setSelection(Arrays.asList(getResources().getStringArray(R.array.langs)).indexOf(a.lang));
        speak.setChecked(a.speakText);
        play.setChecked(a.playRecording);
        bed.setChecked(a.chimeBed);
        enabled.setChecked(a.enabled);
    }

    private int indexOf(int id) {
        for (int i = 0; i < alarms.size(); i++) {
            if (alarms.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads every widget into editing, gives a new alarm its id, replaces or appends a copy in
     * alarms, writes the list and then re-arms. For a new alarm when stored ids are 2 and 9,
     * nextId gives 10 and the copy is appended. editing keeps id 10, so a second Save replaces
     * that entry instead of adding another.
     */
    private void save() {
        editing.hour = time.getHour();
        editing.minute = time.getMinute();
        editing.weekdays.clear();
        for (int i = 0; i < 7; i++) {
            if (days[i].isChecked()) {
                editing.weekdays.add(DayOfWeek.of(i + 1));
            }
        }
        editing.text = text.getText().toString();
        editing.chime = (Chime) chime.getSelectedItem();
        editing.lang = lang.getSelectedItem().toString();
        editing.speakText = speak.isChecked();
        editing.playRecording = play.isChecked();
        editing.chimeBed = bed.isChecked();
        editing.enabled = enabled.isChecked();
        if (editing.id == 0) {
            editing.id = AlarmStore.nextId(alarms);
        }
        int i = indexOf(editing.id);
        if (i >= 0) {
            alarms.set(i, new Alarm(editing));
        } else {
            alarms.add(new Alarm(editing));
        }
        // A failed write keeps the in-memory change and still goes on to arm, with a long toast of
        // R.string.not_saved.
        if (!AlarmStore.save(this, alarms)) {
            Toast.makeText(this, R.string.not_saved, Toast.LENGTH_LONG).show();
        }
        // scheduleAll arms only enabled alarms, as AlarmSchedulerTest checks, so an alarm switched
        // off here is cancelled explicitly.
        if (!editing.enabled) {
            AlarmScheduler.cancel(this, editing);
        }
        // Runs after AlarmStore.save because scheduleAll is given only the context, not this list.
        AlarmScheduler.scheduleAll(this);
        refresh();
    }

    /**
     * Does nothing for a form alarm that is not in alarms, such as a new one. Otherwise it cancels
     * that alarm's ring, removes it, writes the list and resets the form to a new alarm.
     */
    private void delete() {
        int i = indexOf(editing.id);
        if (i < 0) {
            return;
        }
        AlarmScheduler.cancel(this, editing);
        alarms.remove(i);
        if (!AlarmStore.save(this, alarms)) {
            Toast.makeText(this, R.string.not_saved, Toast.LENGTH_LONG).show();
        }
        refresh();
        show(new Alarm());
    }

    /** Starts recording the message, or stops it and hands the file's name to the form's alarm. */
    private void record() {
        // A running recorder means this tap stops it. Only then does the file name go to editing,
        // and it is stored only when Save runs.
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
            editing.recordingName = recording;
            record.setText(R.string.record);
            return;
        }
        // Without microphone permission the tap only asks for it; onRequestPermissionsResult calls
        // record again once code 2 is granted.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 2);
            return;
        }
        // A new alarm records under the id Save will give it.
        File dir = new File(getFilesDir(), "recordings");
        dir.mkdirs();
        // Alarm 3 records to alarm_3.m4a, so each alarm has a single file name and a new take for
        // the same alarm reuses it.
        recording = "alarm_" + (editing.id == 0 ? AlarmStore.nextId(alarms) : editing.id) + ".m4a";
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(new File(dir, recording).getPath());
            recorder.prepare();
            recorder.start();
            record.setText(R.string.stop);
        } catch (Exception e) {
            // Any failure frees the recorder and leaves it null. The button stays on record, the
            // next tap starts over, and editing's recording name is left as it was.
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode == 2 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            record();
        }
    }

    @Override
    protected void onDestroy() {
        // A recording still running when the screen is destroyed is released without stop, and its
        // name never reaches editing.
        if (recorder != null) {
            recorder.release();
        }
        super.onDestroy();
    }
}
