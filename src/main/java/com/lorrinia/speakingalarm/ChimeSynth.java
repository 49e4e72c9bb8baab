/*
 * Renders each chime to a 16-bit mono sample array at 22,050 Hz. generate picks one recipe per
 * chime, and null falls back to the bell. Each recipe fills a double buffer with sine partials, or
 * noise for the woodblock, under attack-and-decay envelopes. normalise then scales the peak to
 * 0.82 of full scale and rounds to shorts.
 */
package com.lorrinia.speakingalarm;

import java.util.Random;

/**
 * Procedurally synthesised chimes. Each returns 16-bit mono PCM at {@link #SAMPLE_RATE}. The
 * woodblock's noise uses a fixed seed ({@link Random#Random(long)}) so renders are reproducible,
 * and every result is normalised to a fixed peak so chimes have consistent loudness (perceptual
 * levelling is not attempted).
 */
public final class ChimeSynth {

    public static final int SAMPLE_RATE = 22050;
    private static final double TAU = Math.PI * 2.0;

    private ChimeSynth() { }

    public static short[] generate(Chime chime) {
        Chime c = chime == null ? Chime.BELL : chime;
        switch (c) {
            case BELL: return bell(2.6, 659.0, 0.7);
            case TRIPLE: return triple();
            case WOODBLOCK: return woodblock();
            case RISE: return rise();
            case SOFT: return soft();
            default: return bell(2.6, 659.0, 0.7);
        }
    }

    /** Additive synthesis: partials at inharmonic ratios for a bell-like timbre. */
    private static short[] bell(double seconds, double fundamental, double decaySeconds) {
        // For the default bell, 2.6 s gives 57330 samples.
        int total = (int) (seconds * SAMPLE_RATE);
        double[] ratios = {1.0, 2.02, 2.74, 3.76, 5.4};
        double[] amps = {1.0, 0.55, 0.35, 0.2, 0.08};
        double[] buf = new double[total];
        for (int n = 0; n < total; n++) {
            double t = n / (double) SAMPLE_RATE;
            // Exponential decay is multiplied by a 4 ms linear attack ramp, which avoids a click
            // at the start.
            double env = Math.exp(-t / decaySeconds) * Math.min(1.0, t / 0.004);
            double s = 0;
            for (int k = 0; k < ratios.length; k++) {
                s += amps[k] * Math.sin(TAU * fundamental * ratios[k] * t);
            }
            buf[n] = s * env;
        }
        return normalise(buf);
    }

    private static short[] triple() {
        short[] one = bell(0.42, 784.0, 0.16);
        // One strike is 9261 samples and strikes start 9922 samples apart, so they never overlap.
        // The last strike ends at sample 29105 of 38808, leaving about 0.44 s of silence.
        int gap = SAMPLE_RATE / 2;
        int total = one.length * 3 + gap;
        double[] mix = new double[total];
        for (int r = 0; r < 3; r++) {
            int offset = r * (int) (0.45 * SAMPLE_RATE);
            for (int i = 0; i < one.length; i++) {
                if (offset + i < total) {
                    // The strike is already normalised shorts, so it is scaled back to roughly ±1
                    // before mixing.
                    mix[offset + i] += one[i] / 32767.0;
                }
            }
        }
        return normalise(mix);
    }

    private static short[] woodblock() {
        int total = (int) (1.4 * SAMPLE_RATE);
        double[] buf = new double[total];
        Random rng = new Random(1234567L);
        double decay = 0.05;
        // The high-pass state carries over from one strike to the next.
        double prev = 0;
        for (int k = 0; k < 4; k++) {
            // Strikes start 6174 samples (0.28 s) apart but each lasts up to 0.35 s, so
            // neighbouring strikes overlap and add.
            int start = SAMPLE_RATE * 28 * k / 100;
            for (int i = 0; start + i < total; i++) {
                double t = i / (double) SAMPLE_RATE;
                if (t > 0.35) break;
                double env = Math.exp(-t / decay);
                double noise = (rng.nextDouble() * 2 - 1);
                double hf = (noise - prev) * 0.5; // crude high-pass for the woody click
                prev = noise;
                double tone = Math.sin(TAU * 720.0 * t) * 0.7;
                buf[start + i] += (hf + tone) * env;
            }
        }
        return normalise(buf);
    }

    private static short[] rise() {
        double[] notes = {523.25, 659.25, 783.99, 1046.5}; // C-E-G-C staircase
        double each = 1.1;
        // Notes start 7497 samples apart in a 41013-sample buffer. The last note starts at 22491,
        // so the loop bound cuts it short of its full 1.1 s.
        int step = SAMPLE_RATE * 34 / 100;
        int total = SAMPLE_RATE * 186 / 100;
        double[] buf = new double[total];
        for (int n = 0; n < notes.length; n++) {
            int start = n * step;
            for (int i = 0; i < total - start; i++) {
                double t = i / (double) SAMPLE_RATE;
                if (t > each) break;
                // A 10 ms attack ramp, then decay with a 0.45 s time constant.
                double env = Math.min(1.0, t / 0.01) * Math.exp(-t / 0.45);
                // The second term adds the octave at 0.3 of the fundamental's level.
                double s = Math.sin(TAU * notes[n] * t) + 0.3 * Math.sin(TAU * notes[n] * 2 * t);
                buf[start + i] += s * env;
            }
        }
        return normalise(buf);
    }

    private static short[] soft() {
        double seconds = 3.0;
        int total = (int) (seconds * SAMPLE_RATE);
        double[] buf = new double[total];
        for (int i = 0; i < total; i++) {
            double t = i / (double) SAMPLE_RATE;
            // The 0.3 s fade-in is the slowest onset of the five chimes.
            double env = Math.min(1.0, t / 0.3) * Math.exp(-t / 1.6);
            buf[i] = (Math.sin(TAU * 392.0 * t) + 0.6 * Math.sin(TAU * 587.33 * t)) * env;
        }
        return normalise(buf);
    }

    private static short[] normalise(double[] buf) {
        double peak = 0;
        for (double v : buf) {
            peak = Math.max(peak, Math.abs(v));
        }
        // An all-zero buffer keeps scale 1.0 and stays silent instead of dividing by zero. For
        // example, a peak of 1.64 gives scale 0.5, so the loudest sample becomes 0.82 × 32767 ≈
        // 26869.
        double scale = peak > 0 ? 0.82 / peak : 1.0;
        short[] out = new short[buf.length];
        for (int i = 0; i < buf.length; i++) {
            int s = (int) Math.round(buf[i] * scale * 32767);
            // The clamp is symmetric at ±32767, so -32768 is never produced.
            out[i] = (short) Math.max(-32767, Math.min(32767, s));
        }
        return out;
    }
}
