/*
 * Shows a camera's continuous recordings in a RecyclerView and switches between three states: a
 * progress bar, the list, and a no-items message. As an Observer it reacts to three kinds of
 * update argument. The "list_items" string reloads the list from the camera manager, "empty"
 * clears it, and a P2PCameraManager.ObserverMessage toggles the progress state. A tapped row goes
 * to the VideoItemDelegate for playback. The row menu's Delete entry opens a confirmation dialog,
 * whose buttons reach back through SimpleDialogClickListener and DialogClickListener, carrying the
 * chosen recording.
 */
package android.securenet.com.snvideo.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.securenet.com.snvideo.data.ConstantRemoteRecording;
import android.securenet.com.snvideo.lib.P2PCameraManager;
import android.securenet.com.snvideo.view.ConstantTabRecyclerAdapter;
import android.securenet.com.snvideo.view.OnConstantRecordingItemClickedListener;
import android.securenet.com.snvideo.view.SimpleDividerItemDecoration;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbedor.cove6production.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ConstantCameraTabFragment extends Fragment
        implements Observer, OnConstantRecordingItemClickedListener, ConstantTabRecyclerAdapter.ConstantMenuListener
{

    /**
     * Works like DialogInterface.OnClickListener but also carries the recording the dialog was
     * opened for.
     */
    interface DialogClickListener
    {
        void onDialogClick(DialogInterface dialog, int which, ConstantRemoteRecording recording);
    }


    public static final String TAG = ConstantCameraTabFragment.class.getSimpleName();
    public static final int TAB_TYPE_EVENTS = 1;
    public static final int TAB_TYPE_CONSTANTS = 2;
    /**
     * Update arguments, compared with equals in update.
     */
    public static final String OBSERVER_VALUE_EMPTY = "empty";
    public static final String OBSERVER_VALUE_LIST_ITEMS = "list_items";
    public static final String OBSERVER_VALUE_SHOW_PROGRESS = "progress";

    private P2PCameraManager mCameraManager;

    /**
     * Handed to the adapter in onCreate; update changes what is shown through the adapter's clear
     * and addItems.
     */
    private LinkedList<ConstantRemoteRecording> mItems = new LinkedList<>();

    private ConstantTabRecyclerAdapter mAdapter;

    // delegate to display video items if selected
    private VideoItemDelegate mVideoDelegate;

    private DeleteConfirmDialogFragment mDeleteConfirmDialog;

    /**
     * The positive button routes the recording the dialog was opened for to deleteConstantItem;
     * the negative button dismisses the dialog.
     */
    private DialogClickListener mDialogClickListener = new DialogClickListener()
    {
        @Override
        public void onDialogClick(DialogInterface dialog, int which, ConstantRemoteRecording recording)
        {
            switch(which) {
                case AlertDialog.BUTTON_POSITIVE:
                    deleteConstantItem(recording);
                    break;
                case AlertDialog.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };

    private int mTabType;



    private RecyclerView mRecyclerView;

    // Visible when there are no items to show
    private TextView mTextViewNoItems;


    // Visible while items are loading
    private ProgressBar mProgressBar;

    /**
     * update reads recordings from this manager, so it must be set before the first list_items
     * update arrives.
     */
    public static ConstantCameraTabFragment newInstance(P2PCameraManager manager, VideoItemDelegate videoItemDelegate)
    {
        ConstantCameraTabFragment frag = new ConstantCameraTabFragment();
        frag.setCameraManager(manager);
        frag.setVideoDelegate(videoItemDelegate);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Built in onCreate, so it exists before any view; the fragment acts as both its row click
        // listener and its menu listener.
        mAdapter = new ConstantTabRecyclerAdapter(mItems, this, this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.camera_tab_fragment_layout, container, false);
        mRecyclerView = view.findViewById(R.id.camera_tab_recycler_view);
        mTextViewNoItems    = view.findViewById(R.id.camera_tab_no_item_text);
        mProgressBar = view.findViewById(R.id.camera_tab_progress);

        LinearLayoutManager m = new LinearLayoutManager(getActivity());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(m);

        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity(), m.getOrientation(), R.drawable.divider_item));
        // Starts in the loading state; only update moves it to the list or to the no-items
        // message.
        mRecyclerView.setVisibility(RecyclerView.INVISIBLE);
        mTextViewNoItems.setVisibility(TextView.INVISIBLE);
        mProgressBar.setVisibility(ProgressBar.VISIBLE);

        return view;
    }

    /**
     * Hands the clicked recording to the video delegate for playback.
     *
     * @param view The view that was clicked
     * @param item The item being clicked
     */
    @Override
    public void onClick(View view, ConstantRemoteRecording item)
    {
        mVideoDelegate.onConstantVideoPlayback(item);
    }

    @Override
    public boolean onConstantMenuItemClicked(MenuItem item, ConstantRemoteRecording recording)
    {
        // The menu item is matched by its title text, so these strings must match the menu's
        // titles exactly.
        if (item.getTitle().toString().equals("Download")) {
            Toast.makeText(getContext(), "Coming soon!", Toast.LENGTH_SHORT).show();
        } else if (item.getTitle().toString().equals("Delete")) {

            // While a confirmation dialog is showing this field is set, and further Delete taps
            // are ignored. SimpleDialogClickListener.onDismiss clears it.
            if(mDeleteConfirmDialog == null) {
                mDeleteConfirmDialog = DeleteConfirmDialogFragment.newInstance(recording, new SimpleDialogClickListener(mDialogClickListener, recording));
                // The title string doubles as the fragment tag.
                mDeleteConfirmDialog.show(getFragmentManager(), item.getTitle().toString());
            }

        }
        // Returns false for every item.
        return false;
    }

    /**
     * Long clicks are not handled.
     * @param view The view that was long clicked
     * @param item The item being long clicked
     */
    @Override
    public boolean onLongClick(View view, ConstantRemoteRecording item)
    {
        return false;
    }

    @Override
    public void update(Observable o, Object arg)
    {
        if(arg != null) {
            Log.e(TAG, "update method arg: " + arg.toString());
            if(arg instanceof String) {
                if(arg.equals(OBSERVER_VALUE_LIST_ITEMS)) {
                    // The adapter is emptied first, so the manager's list replaces what is shown
                    // rather than adding to it; an empty list shows the no-items message.
                    mAdapter.clear();
                    List<ConstantRemoteRecording> items = mCameraManager.getConstantRecordings();
                    mAdapter.addItems(items);
                    mProgressBar.setVisibility(ProgressBar.INVISIBLE);
                    if (items.size() == 0) {
                        mTextViewNoItems.setVisibility(TextView.VISIBLE);
                        mRecyclerView.setVisibility(RecyclerView.INVISIBLE);
                    } else {
                        mRecyclerView.setVisibility(RecyclerView.VISIBLE);
                        mTextViewNoItems.setVisibility(TextView.INVISIBLE);
                    }
                }
                else if(arg.equals(OBSERVER_VALUE_EMPTY)) {
                    // Clears the rows and shows the no-items message without asking the manager.
                    mAdapter.clear();
                    mProgressBar.setVisibility(ProgressBar.INVISIBLE);
                    mTextViewNoItems.setVisibility(TextView.VISIBLE);
                    mRecyclerView.setVisibility(RecyclerView.INVISIBLE);
                    mAdapter.notifyDataSetChanged();
                }

            }
            else if(arg instanceof P2PCameraManager.ObserverMessage) {
                P2PCameraManager.ObserverMessage msg = (P2PCameraManager.ObserverMessage)arg;
                // With showProgress true, both the list and the message are hidden. With false,
                // the choice between them depends on how many items the adapter holds, as in the
                // list_items branch.
                if(msg.showProgress) {
                    mProgressBar.setVisibility(ProgressBar.VISIBLE);
                    mRecyclerView.setVisibility(RecyclerView.INVISIBLE);
                    mTextViewNoItems.setVisibility(TextView.INVISIBLE);
                }
                else {
                    mProgressBar.setVisibility(ProgressBar.INVISIBLE);
                    if(mAdapter.getData().size() == 0) {
                        mTextViewNoItems.setVisibility(TextView.VISIBLE);
                        mRecyclerView.setVisibility(RecyclerView.INVISIBLE);
                    }
                    else {
                        mRecyclerView.setVisibility(RecyclerView.VISIBLE);
                        mTextViewNoItems.setVisibility(TextView.INVISIBLE);
                    }
                }
            }
        }
    }

    private void setCameraManager(P2PCameraManager man)
    {
        mCameraManager = man;
    }

    private void setVideoDelegate(VideoItemDelegate videoItemDelegate)
    {
        mVideoDelegate = videoItemDelegate;
    }

    private void deleteConstantItem(ConstantRemoteRecording recording)
    {
        Toast.makeText(getContext(), "Coming soon!", Toast.LENGTH_LONG).show();
    }

    /**
     * An inner class, not static, so onDismiss can clear the owning fragment's
     * mDeleteConfirmDialog. One instance serves as the dialog's button listener and, through
     * DeleteConfirmDialogFragment.onDismiss, as its dismiss listener.
     */
    private class SimpleDialogClickListener implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener
    {
        DialogClickListener listener;
        ConstantRemoteRecording recording;

        public SimpleDialogClickListener(DialogClickListener listener, ConstantRemoteRecording recording)
        {
            this.listener   = listener;
            this.recording  = recording;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Adds the stored recording, so the fragment knows which item the button applies to.
            listener.onDialogClick(dialog, which, recording);
        }

        @Override
        public void onDismiss(DialogInterface dialog)
        {
            mDeleteConfirmDialog = null;
        }
    }

    /**
     * Public and static, as the framework needs in order to recreate a fragment. Its fields are
     * set only by newInstance.
     */
    public static class DeleteConfirmDialogFragment extends DialogFragment
    {
        ConstantRemoteRecording     recording;
        SimpleDialogClickListener   listener;

        static DeleteConfirmDialogFragment newInstance(ConstantRemoteRecording recording, SimpleDialogClickListener listener)
        {
            DeleteConfirmDialogFragment deleteDialogFrag = new DeleteConfirmDialogFragment();
            deleteDialogFrag.recording = recording;
            deleteDialogFrag.listener = listener;
            return deleteDialogFrag;
        }

        @Override
        public void onDismiss(DialogInterface dialog)
        {
            // Lets the dialog finish dismissing before telling the owner, which then clears its
            // reference. A dialog the framework recreated has no listener.
            super.onDismiss(dialog);
            if(listener != null) listener.onDismiss(dialog);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // One listener handles both buttons and tells them apart by the which argument,
            // BUTTON_POSITIVE or BUTTON_NEGATIVE.
            return new AlertDialog.Builder(getActivity())
                    .setPositiveButton(R.string.yes, listener)
                    .setNegativeButton(R.string.cancel, listener)
                    .setTitle("Confirm Delete")
                    .setMessage("Are you sure you want to delete this item?")
                    .create();
        }
    }

}
