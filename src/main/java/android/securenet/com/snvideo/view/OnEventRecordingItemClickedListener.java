package android.securenet.com.snvideo.view;

import android.securenet.com.snvideo.data.EventRemoteRecording;
import android.view.View;

/**
 * Row clicks of {@link EventTabRecyclerAdapter}, with the recording of the row.
 */
public interface OnEventRecordingItemClickedListener {
    void onClick(View view, EventRemoteRecording item);

    boolean onLongClick(View view, EventRemoteRecording item);
}
