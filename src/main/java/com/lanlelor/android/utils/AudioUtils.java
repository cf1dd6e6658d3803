/*
 * File helpers for recorded audio: merging MP4 audio tracks with mp4parser, copying files,
 * clearing a directory and reading a media duration. mergeAudioFiles parses each input in list
 * order and keeps only the sound tracks. It joins them with AppendTrack and writes the result to
 * the target path. getDuration first tries MediaMetadataRetriever and falls back to MediaPlayer
 * when that throws a RuntimeException. I/O errors are printed or reported and are not thrown to
 * the caller.
 */
package com.lanlelor.android.utils;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class AudioUtils {

    public static boolean mergeAudioFiles(List audioFiles, String targetLocation) {
        try {
            // audioFiles must be non-empty: get(0) throws IndexOutOfBoundsException, which the
            // IOException handler does not catch.
            Log.debug(",","the size of the file is: "+new File(((String)audioFiles.get(0))).length());
            Log.debug(",","the size of the file is: "+new File(targetLocation).length());
            // Children are removed only when targetLocation is a directory; a plain file path is
            // left alone here and is written over below.
            deleteDirectoryContents(targetLocation);
            List<Movie> list = new ArrayList<>();

            // Elements of the raw List are cast to String paths and parsed in order, which sets
            // the order of the joined audio.
            for (Iterator iterator = audioFiles.iterator(); iterator.hasNext();) {
                list.add(MovieCreator.build((String)iterator.next()));
            }

            List<Track> audioTracks = new LinkedList<Track>();

            for (Movie m : list) {
                for (Track t : m.getTracks()) {
                    // "soun" is the MP4 handler type of audio tracks, so video and other tracks
                    // are dropped.
                    if (t.getHandler().equals("soun")) {
                        audioTracks.add(t);
                    }
                }
            }

            Movie result = new Movie();
            // With no audio tracks, an empty movie is still built and written, and the method
            // returns true.
            if (!audioTracks.isEmpty()) {
                result.addTrack(new AppendTrack(audioTracks
                        .toArray(new Track[audioTracks.size()])));
            }

            Container out = new DefaultMp4Builder().build(result);

            // The "rw" mode creates the target file if it does not exist.
            FileChannel fc = new RandomAccessFile(String.format(
                    targetLocation), "rw").getChannel();
            out.writeContainer(fc);
            fc.close();

            return true;

        } catch (IOException e) {
            // The failure is logged locally and also reported under "Recorder", and the caller
            // gets false.
            Log.error("", "Error merging media files. exception: " + e.getMessage());
            Log.report("Recorder", "Error merging media files. exception: " + e.getMessage(), "");
            return false;
        }
    }

    /** Appends the audio tracks of the MP4/M4A files, in order, into targetLocation (mergeAudioFiles). */
    public static boolean mergeMediaFiles(List<String> mediaFiles, String targetLocation) {
        return mergeAudioFiles(mediaFiles, targetLocation);
    }

    /** Copies the file in to out (copyFile). */
    public static void copy(File in, File out) {
        copyFile(in, out);
    }

    /** The file's duration in milliseconds (metadata, else the player). */
    public static int getFileDuration(String filePath) {
        return getDuration(filePath);
    }

    /**
     * Deletes only the direct children; File.delete returns false without throwing for a non-empty
     * subdirectory. A path that is not a directory is ignored.
     */
    public static void deleteDirectoryContents(String directoryPath){
        File directory = new File(directoryPath);
        if (directory.isDirectory()) {
            String[] children = directory.list();
            for (int i = 0; i < children.length; i++) {
                new File(directory, children[i]).delete();
            }
        }
    }

    public static void copyFile(File in, File out) {

        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(in);
            fos = new FileOutputStream(out);
            // Copies in 1024-byte chunks until read returns -1 at end of file.
            byte[] buf = new byte[1024];
            int i = 0;
            while ((i = fis.read(buf)) > 0) {
                fos.write(buf, 0, i);
            }
        } catch (FileNotFoundException e) {
            // Errors are only printed, so a failed copy returns normally and may leave out partly
            // written.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so an error closing one still lets the other
            // close.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static int getDuration(String filePath) {
        int duration = 0;

        try {
            duration = getDurationFromMetadata(filePath);
        } catch (RuntimeException e) {
            duration = getDurationFromPlayer(filePath);
        }

        return duration;
    }

    public static int getDurationFromMetadata(String filePath) {
        int duration = 0;
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(filePath);

        // A missing duration key gives 0 in milliseconds without trying the player.
        if(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) != null)
            duration = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

        try {
            // Since release declares IOException, it is wrapped as a RuntimeException; getDuration
            // then falls back to the player.
            metaRetriever.release();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return duration;
    }

    public static int getDurationFromPlayer(String filePath) {
        MediaPlayer mp = new MediaPlayer();

        try {
            mp.setDataSource(new FileInputStream(filePath).getFD());
            mp.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The duration is read after prepare, in milliseconds. The player is released right after,
        // so no native player stays open.
        int duration = mp.getDuration();
        mp.release();

        return duration;
    }

}
