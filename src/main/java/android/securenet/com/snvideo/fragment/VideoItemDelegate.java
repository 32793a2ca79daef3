package android.securenet.com.snvideo.fragment;

import android.securenet.com.snvideo.data.ConstantRemoteRecording;
import android.securenet.com.snvideo.data.EventArchiveRecording;

/**
 * Told by the camera tabs when one of their items is to be played.
 */
public interface VideoItemDelegate
{
    void onConstantVideoPlayback(ConstantRemoteRecording item);

    void onEventVideoPlayback(EventArchiveRecording item);

    void onVideoItemsFiltered();
}
