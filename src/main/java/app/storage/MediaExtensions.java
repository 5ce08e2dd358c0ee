/*
 * Lists lowercase file extensions, without dots, that MediaUtils uses to sort files into image,
 * audio, video and remuxable groups. MediaUtils lowercases each extension before the lookup, so
 * entries must stay lowercase to match.
 */
package app.storage;

import java.util.Arrays;
import java.util.List;

public abstract class MediaExtensions {
    public static final List imageExtensions = Arrays.asList("jpg",
            "jpeg",
            "png",
            "bmp", 
            "gif"
    );

    public static final List audioExtensions = Arrays.asList("mp3",
            "ogg",
            "flac"
    );

    public static final List videoExtensions = Arrays.asList("mp4",
            "avi",
            "wmv",
            "mkv",
            "mov",
            "flv",
            "m4v",
            "webm",
            "3gp",
            "ts",
            "mpg",
            "mpeg",
            "mts",
            "m2ts",
            "iso"
    );

    /**
     * Every entry here also appears in the video list.
     */
    public static final List remuxableExtensions = Arrays.asList("mp4",
            "mkv",
            "mov",
            "ts",
            "mpg",
            "mpeg",
            "webm"
    );
}
