/*
 * A RecyclerView adapter that lists ConstantRemoteRecording rows by start time, each with tap,
 * long-press and a popup menu offering download and delete. Taps and long presses go to an
 * OnConstantRecordingItemClickedListener with the recording at the row's current position. Menu
 * choices reach a ConstantMenuListener through ConstantMenuListenerImpl, which carries the
 * recording the menu was opened for. The shared mVisiblePopupMenu field lets only one row's popup
 * be open at a time, and each data change calls notifyDataSetChanged.
 */
package android.securenet.com.snvideo.view;

import android.securenet.com.snvideo.data.ConstantRemoteRecording;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fenbedor.cove6production.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Class that provides the adapter for a collection of
 * {@link ConstantRemoteRecording}
 */
public class ConstantTabRecyclerAdapter extends RecyclerView.Adapter<ConstantTabRecyclerAdapter.CameraTabViewHolder> {

    /**
     * The list passed in is kept as is, so the caller and getData share it, and outside changes
     * need their own notify call.
     */
    private final List<ConstantRemoteRecording> mData;
    private OnConstantRecordingItemClickedListener mListener;
    private ConstantMenuListener mMenuListener;
    /**
     * The popup currently open in any row, or null; the dismiss listener in each holder clears it.
     */
    private PopupMenu mVisiblePopupMenu;

    public ConstantTabRecyclerAdapter(List<ConstantRemoteRecording> data, OnConstantRecordingItemClickedListener listener, ConstantMenuListener menuListener) {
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
        // - get element from your data source
        // - replace the contents of the view with that element
        ConstantRemoteRecording rec = mData.get(position);
        // The holder stores the item, but clicks look the recording up by adapter position
        // instead.
        holder.setItem(rec);
        holder.title.setText(rec.getStartTimeStr());
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void addItems(List<ConstantRemoteRecording> items) {
        if (items != null) {
            mData.addAll(items);
            notifyDataSetChanged();
        }
    }

    /**
     * Uses equals and removes only the first match; an absent item triggers no refresh.
     */
    public void removeItem(ConstantRemoteRecording rec) {
        if (mData.contains(rec)) {
            mData.remove(rec);
            notifyDataSetChanged();
        }
    }

    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }

    public List<ConstantRemoteRecording> getData() {
        return mData;
    }

    /**
     * Forwards menu clicks together with the recording set when the menu opened; that recording is
     * cleared when the dots button closes the menu.
     */
    public class ConstantMenuListenerImpl implements PopupMenu.OnMenuItemClickListener {

        ConstantRemoteRecording recording;
        ConstantMenuListener listener;

        public ConstantMenuListenerImpl(ConstantMenuListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return listener.onConstantMenuItemClicked(item, recording);
        }

        public void setRecording(ConstantRemoteRecording recording) {
            this.recording = recording;
        }
    }

    public class CameraTabViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final TextView title, subTitle;
        private final ImageButton dotsButton;
        private final ImageView image;
        private ConstantMenuListenerImpl constantMenuListener;
        private PopupMenu popupMenu;
        private final OnConstantRecordingItemClickedListener listener;
        private ConstantRemoteRecording item;
        private boolean isPopupVis;

        // popup menu
        private MenuItem downloadMenuItem;
        private MenuItem deleteMenuItem;

        public CameraTabViewHolder(View itemView, OnConstantRecordingItemClickedListener listener) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            this.listener = listener;
            title = itemView.findViewById(R.id.camera_tab_list_item_title);
            subTitle = itemView.findViewById(R.id.camera_tab_list_item_subtitle);
            dotsButton = itemView.findViewById(R.id.camera_tab_list_item_dots);
            image = null;

            // Each holder builds its own popup anchored to the dots button, and mMenuListener is
            // read once when the holder is created.
            popupMenu = new PopupMenu(itemView.getContext(), dotsButton);
            constantMenuListener = new ConstantMenuListenerImpl(mMenuListener);
            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    isPopupVis = false;
                    mVisiblePopupMenu = null;
                }
            });
            downloadMenuItem = popupMenu.getMenu().add(R.string.download);
            deleteMenuItem = popupMenu.getMenu().add(R.string.delete);
            popupMenu.setOnMenuItemClickListener(constantMenuListener);
            dotsButton.setOnClickListener(this);
            isPopupVis = false;
        }

        public void setItem(ConstantRemoteRecording rec) {
            item = rec;
        }

        @Override
        public void onClick(View v) {
            // A row tapped after its item changed, before the list lays out again, has no
            // position and no item.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            switch (v.getId()) {
                case R.id.camera_tab_list_item_root:
                    listener.onClick(v, mData.get(getAdapterPosition()));
                    break;
                case R.id.camera_tab_list_item_dots:
                    // A second tap on the dots closes an open menu; otherwise the menu opens only
                    // if no other row's popup is showing, and the tap is ignored if one is.
                    if (isPopupVis) {
                        popupMenu.dismiss();
                        constantMenuListener.setRecording(null);
                    }
                    else if (mVisiblePopupMenu == null){
                        // Only one popup menu may be shown at a time
                        popupMenu.show();
                        isPopupVis = true;
                        mVisiblePopupMenu = popupMenu;
                        constantMenuListener.setRecording(mData.get(getAdapterPosition()));
                    }
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // A row with no position returns false, and otherwise the long press counts as handled
            // only when the listener returns true.
            return getAdapterPosition() != RecyclerView.NO_POSITION
                    && listener.onLongClick(v, mData.get(getAdapterPosition()));
        }
    }

    public interface ConstantMenuListener {
        boolean onConstantMenuItemClicked(MenuItem item, ConstantRemoteRecording cameraItem);
    }
}
