package android.securenet.com.snvideo.view;

import android.securenet.com.snvideo.data.ConstantRemoteRecording;
import android.view.View;

/**
 * Row clicks of {@link ConstantTabRecyclerAdapter}, with the recording of the row.
 */
public interface OnConstantRecordingItemClickedListener {
    void onClick(View view, ConstantRemoteRecording item);

    boolean onLongClick(View view, ConstantRemoteRecording item);
}
