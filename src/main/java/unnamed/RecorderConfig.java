package unnamed;

import jp.co.dalrizo.openrec.MediaPlayer;
import jp.co.dalrizo.openrec.Openrec;

/**
 * The recording's audio settings: the sample rate and the channel count of the game's sound.
 */
public final class RecorderConfig {
    private static final RecorderConfig INSTANCE = new RecorderConfig();
    private int sampleRate = 44100;
    private int channelCount = 2;

    private RecorderConfig() {
    }

    public static RecorderConfig getInstance() {
        return INSTANCE;
    }

    public synchronized void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public synchronized int getSampleRate() {
        return sampleRate;
    }

    public synchronized void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public synchronized int getChannelCount() {
        return channelCount;
    }

    /**
     * The player's decoded PCM goes into the recording as the game's audio.
     */
    public static void registerPlayer(MediaPlayer player) {
        player.setOnSampleDataListener(new MediaPlayer.OnMediaPlayerSampleDataListener() {
            @Override
            public void onSampleData(MediaPlayer player, byte[] samples, long position, int frameCount, int channelCount) {
                Openrec.writeAudioSamples(-1, samples, position);
            }
        });
    }
}
