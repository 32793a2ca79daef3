package android.securenet.com.snvideo.view;

import android.securenet.com.snvideo.data.EventRemoteRecording;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fenbedor.cove6production.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Class that provides the adapter for a collection of
 * {@link EventRemoteRecording}. It shows either all of its recordings or, once
 * setFilteredEventData was called, the filtered list given there.
 */
public class EventTabRecyclerAdapter extends RecyclerView.Adapter<EventTabRecyclerAdapter.CameraTabViewHolder> {

    private final List<EventRemoteRecording> mData;
    /**
     * Null while nothing is filtered; then mData is shown.
     */
    private List<EventRemoteRecording> mFilteredData;
    private OnEventRecordingItemClickedListener mListener;
    private EventMenuListener mMenuListener;
    /**
     * Shared by all holders so only one popup shows at a time. Cleared by each popup's dismiss
     * listener.
     */
    private PopupMenu mVisiblePopupMenu;

    /**
     * A null list becomes an empty one. Otherwise the caller's list is kept as is, and addItems
     * and removeItem change that same list.
     */
    public EventTabRecyclerAdapter(List<EventRemoteRecording> data, OnEventRecordingItemClickedListener listener, EventMenuListener menuListener) {
        if (data == null)
            mData = new LinkedList<>();
        else
            mData = data;
        mListener = listener;
        mMenuListener = menuListener;
    }

    @Override
    public CameraTabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.camera_tab_list_item, parent, false);
        return new CameraTabViewHolder(v, mListener);
    }

    @Override
    public void onBindViewHolder(CameraTabViewHolder holder, int position) {
        EventRemoteRecording rec = getData().get(position);
        holder.title.setText(rec.mDateStr);
        holder.subTitle.setText(rec.mVerbalDescription);
    }

    @Override
    public int getItemCount() {
        return getData().size();
    }

    public void addItems(List<EventRemoteRecording> items) {
        if (items != null) {
            mData.addAll(items);
            notifyDataSetChanged();
        }
    }

    /**
     * Matches by equals and removes the first equal element from all recordings and from the
     * filtered list.
     */
    public void removeItem(EventRemoteRecording rec) {
        boolean removed = mData.remove(rec);
        if (mFilteredData != null && mFilteredData.remove(rec))
            removed = true;
        if (removed)
            notifyDataSetChanged();
    }

    /**
     * The recordings shown: the filtered list if one was set, else all of them.
     */
    public List<EventRemoteRecording> getData() {
        return mFilteredData != null ? mFilteredData : mData;
    }

    /**
     * Shows a copy of the given list from now on. The caller notifies the change.
     */
    public void setFilteredEventData(List<EventRemoteRecording> data) {
        mFilteredData = new LinkedList<>(data);
    }

    /**
     * The open popup is anchored to a row whose place changes with the configuration, so it is
     * closed.
     */
    public void onConfigChanged() {
        if (mVisiblePopupMenu != null)
            mVisiblePopupMenu.dismiss();
    }

    /**
     * Holds the recording of the row whose popup was opened. It is cleared when the dots button
     * closes the popup, and the menu click passes it to the listener as is.
     */
    public class EventMenuListenerImpl implements PopupMenu.OnMenuItemClickListener {

        EventRemoteRecording recording;
        EventMenuListener listener;

        public EventMenuListenerImpl(EventMenuListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return listener.onEventMenuItemClicked(item, recording);
        }

        public void setRecording(EventRemoteRecording recording) {
            this.recording = recording;
        }
    }

    public class CameraTabViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final TextView title, subTitle;
        private final ImageButton dotsButton;
        private EventMenuListenerImpl eventMenuListener;
        private PopupMenu popupMenu;
        private final OnEventRecordingItemClickedListener listener;
        private boolean isPopupVis;

        public CameraTabViewHolder(View itemView, OnEventRecordingItemClickedListener listener) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            this.listener = listener;
            title = itemView.findViewById(R.id.camera_tab_list_item_title);
            subTitle = itemView.findViewById(R.id.camera_tab_list_item_subtitle);
            dotsButton = itemView.findViewById(R.id.camera_tab_list_item_dots);

            popupMenu = new PopupMenu(itemView.getContext(), dotsButton);
            eventMenuListener = new EventMenuListenerImpl(mMenuListener);
            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    isPopupVis = false;
                    mVisiblePopupMenu = null;
                }
            });
            // Download and delete are added in that order to every row's popup.
            popupMenu.getMenu().add(R.string.download);
            popupMenu.getMenu().add(R.string.delete);
            popupMenu.setOnMenuItemClickListener(eventMenuListener);
            dotsButton.setOnClickListener(this);
            isPopupVis = false;
        }

        @Override
        public void onClick(View v) {
            // A row tapped after its item changed, before the list lays out again, has no
            // position and no item.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            switch (v.getId()) {
                case R.id.camera_tab_list_item_root:
                    listener.onClick(v, getData().get(getAdapterPosition()));
                    break;
                case R.id.camera_tab_list_item_dots:
                    // A second tap on the same row's dots closes its popup. A tap while another
                    // row's popup is open does nothing.
                    if (isPopupVis) {
                        popupMenu.dismiss();
                        eventMenuListener.setRecording(null);
                    }
                    else if (mVisiblePopupMenu == null) {
                        // Only one popup menu may be shown at a time
                        popupMenu.show();
                        isPopupVis = true;
                        mVisiblePopupMenu = popupMenu;
                        eventMenuListener.setRecording(getData().get(getAdapterPosition()));
                    }
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            return getAdapterPosition() != RecyclerView.NO_POSITION
                    && listener.onLongClick(v, getData().get(getAdapterPosition()));
        }
    }

    public interface EventMenuListener {
        boolean onEventMenuItemClicked(MenuItem item, EventRemoteRecording rec);
    }
}
