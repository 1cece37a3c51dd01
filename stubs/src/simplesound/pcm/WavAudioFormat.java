/*
 * Stand-in for the WAV format description of the simplesound library (simplesound.pcm), which
 * can't be had here: the sample rate, channel count and sample size of raw PCM data.
 */
package simplesound.pcm;

public class WavAudioFormat {

    final int sampleRate;
    final int channels;
    final int sampleSizeInBits;

    WavAudioFormat(final int sampleRate, final int channels, final int sampleSizeInBits) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.sampleSizeInBits = sampleSizeInBits;
    }

    public static class Builder {
        private int sampleRate;
        private int channels;
        private int sampleSizeInBits;

        public Builder sampleRate(final int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder channels(final int channels) {
            this.channels = channels;
            return this;
        }

        public Builder sampleSizeInBits(final int sampleSizeInBits) {
            this.sampleSizeInBits = sampleSizeInBits;
            return this;
        }

        public WavAudioFormat build() {
            return new WavAudioFormat(sampleRate, channels, sampleSizeInBits);
        }
    }
}
