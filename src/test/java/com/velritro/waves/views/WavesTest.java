package com.velritro.waves.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.draranor.audio_video_manager.activity.AudioCutterActivity;
import com.draranor.audio_video_manager.activity.PickedFiles;
import com.draranor.audio_video_manager.processorFactory.FfmpegClips;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory.ProcessorType;
import com.draranor.video_converter_compressor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;


/**
 * The audio cutter's waveform, as the screen loads a picked clip: the bars it draws are the
 * amplitudes of the clip, computed through the waveform extractor.
 */
@RunWith(RobolectricTestRunner.class)
public class WavesTest {

    @Test
    public void barsFollowTheLoudnessOfThePickedClip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File clips = PickedFiles.folder("WaveClips");
        // 2 s of tone, then 2 s of silence.
        FfmpegClips.make(new File(clips, "tone_then_silence.wav"), "-f", "lavfi", "-i",
                "sine=frequency=440:duration=4", "-af", "volume=enable='gte(t,2)':volume=0");

        ActivityController<AudioCutterActivity> c = PickedFiles.start(AudioCutterActivity.class, ProcessorType.AUDIO_CUTTER,
                true, clips, "tone_then_silence.wav");
        AudioCutterActivity screen = c.get();
        Waves waves = screen.findViewById(R.id.waveform);
        // The screen's clock runs on while the clip is copied, probed and decoded.
        long end = System.currentTimeMillis() + 60_000;
        while (!(waves.isInitiated() && waves.getVisibility() == View.VISIBLE)) {
            assertTrue("the waveform is shown in time: "
                    + ((TextView) screen.findViewById(R.id.waveform_info_msg)).getText(),
                    System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }

        assertEquals(4000, waves.getDuration(), 100);
        assertEquals(View.GONE, screen.findViewById(R.id.waveform_info_msg).getVisibility());
        // The bars shown at the first zoom level: one per bar width across the view, loud over
        // the tone's half and flat over the silent half.
        List<Float> bars = shownBars(waves);
        assertEquals(field(waves, "samplesPerView"), bars.size());
        assertTrue(bars.size() > 20);
        int quarter = bars.size() / 4;
        for (int i = 0; i < quarter; i++) {
            assertTrue("bar " + i + " " + bars, bars.get(i) > 1000);
            assertTrue("bar " + (bars.size() - 1 - i) + " " + bars, bars.get(bars.size() - 1 - i) < 10);
        }
        c.pause().stop().destroy();
    }

    @SuppressWarnings("unchecked")
    private static List<Float> shownBars(Waves waves) throws Exception {
        List<List<Float>> levels = (List<List<Float>>) field(waves, "processedSamples");
        return levels.get((Integer) field(waves, "sampleLevel"));
    }

    private static Object field(Waves waves, String name) throws Exception {
        Field f = Waves.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(waves);
    }
}
