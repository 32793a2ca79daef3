package android.securenet.com.snvideo.data;

import java.util.LinkedList;
import java.util.List;

/**
 * The file URLs of one archive item. Playback uses the first one.
 */
public class EventArchiveRecording
{
    public List<String> mItems = new LinkedList<>();
}
