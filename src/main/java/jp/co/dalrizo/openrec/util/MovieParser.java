package jp.co.dalrizo.openrec.util;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins and cuts MP4 files without re-encoding.
 */
public final class MovieParser {
    private static final String TAG = MovieParser.class.getSimpleName();

    private MovieParser() {
    }

    /** Joins the files in order into one MP4, track by track; false when any can't be read. */
    public static boolean concat(List<String> inputFiles, String outputFile) {
        try {
            List<Track> videoTracks = new ArrayList<Track>();
            List<Track> audioTracks = new ArrayList<Track>();
            for (String file : inputFiles) {
                for (Track track : MovieCreator.build(file).getTracks()) {
                    if ("vide".equals(track.getHandler())) {
                        videoTracks.add(track);
                    } else if ("soun".equals(track.getHandler())) {
                        audioTracks.add(track);
                    }
                }
            }
            Movie result = new Movie();
            if (!videoTracks.isEmpty()) {
                result.addTrack(new AppendTrack(videoTracks.toArray(new Track[0])));
            }
            if (!audioTracks.isEmpty()) {
                result.addTrack(new AppendTrack(audioTracks.toArray(new Track[0])));
            }
            write(result, outputFile);
            return true;
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "concat failed", e);
            return false;
        }
    }

    /**
     * Cuts the part from startMs to stopMs. With a video track the cut moves to its key frames:
     * the start to the one before, the end to the one after.
     */
    public static void trimVideo(String inputFile, String outputFile, int startMs, int stopMs) throws IOException {
        Movie movie = MovieCreator.build(inputFile);
        List<Track> tracks = movie.getTracks();
        movie.setTracks(new ArrayList<Track>());
        double start = startMs / 1000.0;
        double end = stopMs / 1000.0;
        for (Track track : tracks) {
            if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                start = toSyncSample(track, start, false);
                end = toSyncSample(track, end, true);
                break;
            }
        }
        for (Track track : tracks) {
            long startSample = -1;
            long endSample = -1;
            double time = 0;
            long[] durations = track.getSampleDurations();
            for (int i = 0; i < durations.length; i++) {
                if (startSample == -1 && time >= start) {
                    startSample = i;
                }
                if (endSample == -1 && time >= end) {
                    endSample = i;
                }
                time += (double) durations[i] / track.getTrackMetaData().getTimescale();
            }
            if (startSample == -1) {
                startSample = durations.length;
            }
            if (endSample == -1) {
                endSample = durations.length;
            }
            movie.addTrack(new CroppedTrack(track, startSample, endSample));
        }
        write(movie, outputFile);
    }

    /** The time of the key frame at or before (or, with next, after) the given time. */
    private static double toSyncSample(Track track, double cutHere, boolean next) {
        long[] syncSamples = track.getSyncSamples();
        long[] durations = track.getSampleDurations();
        double previous = 0;
        double time = 0;
        int sync = 0;
        for (int i = 0; i < durations.length; i++) {
            if (sync < syncSamples.length && syncSamples[sync] == i + 1) {
                if (time > cutHere) {
                    return next ? time : previous;
                }
                previous = time;
                sync++;
            }
            time += (double) durations[i] / track.getTrackMetaData().getTimescale();
        }
        return next ? time : previous;
    }

    private static void write(Movie movie, String outputFile) throws IOException {
        Container container = new DefaultMp4Builder().build(movie);
        try (FileOutputStream out = new FileOutputStream(outputFile); FileChannel channel = out.getChannel()) {
            container.writeContainer(channel);
        }
    }
}
