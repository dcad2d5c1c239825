package unnamed;

import jp.co.dalrizo.openrec.MediaPlayer;
import jp.co.dalrizo.openrec.Openrec;

/**
 * The recording's audio settings. As the facade says, the width carries the sample rate and the
 * height the channel count.
 */
public final class RecorderConfig {
    private static final RecorderConfig INSTANCE = new RecorderConfig();
    private int width = 44100;
    private int height = 2;

    private RecorderConfig() {
    }

    public static RecorderConfig getInstance() {
        return INSTANCE;
    }

    public synchronized void setWidth(int width) {
        this.width = width;
    }

    public synchronized int getWidth() {
        return width;
    }

    public synchronized void setHeight(int height) {
        this.height = height;
    }

    public synchronized int getHeight() {
        return height;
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
