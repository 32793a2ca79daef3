/*
 * Shows one tab of event recordings that belong to a single account DVR id and lets the user play,
 * download or delete them. The static factory hands in the camera manager, which immediately
 * requests the archive, and the account id; replies reach onVideoItemsReady, are moved to the main
 * thread, filtered by getMatchingIdList and given to the adapter. As an Observer, update replaces
 * the adapter's filtered data or toggles the progress bar. Downloads and deletes run HttpUtil
 * calls on their own threads and post results back through mMainHandler to the progress dialog or
 * the adapter. Both dialogs are kept in fields that their dismiss listeners reset to null, which
 * allows one open dialog of each kind at a time.
 */
package android.securenet.com.snvideo.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.securenet.com.snvideo.data.EventArchiveRecording;
import android.securenet.com.snvideo.data.EventRemoteRecording;
import android.securenet.com.snvideo.data.HttpUtil;
import android.securenet.com.snvideo.lib.P2PCameraManager;
import android.securenet.com.snvideo.view.EventTabRecyclerAdapter;
import android.securenet.com.snvideo.view.OnEventRecordingItemClickedListener;
import android.securenet.com.snvideo.view.SimpleDividerItemDecoration;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbedor.cove6production.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class EventCameraTabFragment extends Fragment
		implements OnEventRecordingItemClickedListener, HttpUtil.OnVideoArchiveItemReceived, HttpUtil.OnVideoItemReceived, Observer, EventTabRecyclerAdapter.EventMenuListener
{
	public static final String TAG = EventCameraTabFragment.class.getSimpleName();

	/**
	 * Matched in onRequestPermissionsResult to resume the download that was waiting for storage
	 * permission.
	 */
	private static final int REQ_CODE_EXT_STORAGE = 306;

	public static final int TAB_TYPE_EVENTS = 1;
	public static final int TAB_TYPE_CONSTANTS = 2;

	public static final String OBSERVER_VALUE_FILTERED = "filtered";

	// contains items that are recordings of events
	private LinkedList<EventRemoteRecording> mItems;

	// UI
	private RecyclerView mRecyclerView;
	private EventTabRecyclerAdapter mAdapter;
	private ProgressBar mProgressBar;
	private TextView mTextViewNoItems;

	private VideoItemDelegate mVideoDelegate;

	private int mTabType;

	private P2PCameraManager mCameraManager;
	private String          mAccountDvrId;
	/**
	 * The recording whose download waits for the storage permission answer; null when nothing is
	 * pending.
	 */
	private EventRemoteRecording mDownloadItem;

	/**
	 * Null while no confirm dialog is open; onEventMenuItemClicked shows a new one only when null,
	 * and SimpleDialogClickListener.onDismiss resets it.
	 */
	DeleteConfirmDialogFragment mDeleteConfirmDialog;
	/**
	 * Null while no progress dialog is open; mDismissListener resets it when the dialog closes.
	 */
	DownloadProgressDialogFragment mDownloadDialog;

	// Runs the replies of the request threads on the main thread, also after this fragment has
	// left its activity.
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public EventCameraTabFragment()
	{
		mItems = new LinkedList<>();
	}

	/**
	 * setCameraManager starts the archive request before setAccountDvrId runs, so the id must be
	 * set before the reply is filtered, since getMatchingIdList parses it then.
	 */
	public static EventCameraTabFragment newInstance(P2PCameraManager camMan, VideoItemDelegate delegate, String accountDvrId)
	{
		EventCameraTabFragment fr = new EventCameraTabFragment();
		fr.setCameraManager(camMan);
		fr.setVideoDelegate(delegate);
		fr.setAccountDvrId(accountDvrId);

		return fr;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Built in onCreate rather than onCreateView, so update and the reply handlers find it
		// even when no view exists.
		mAdapter = new EventTabRecyclerAdapter(mItems, this, this);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.camera_tab_fragment_layout, container, false);

		mRecyclerView = view.findViewById(R.id.camera_tab_recycler_view);
		mTextViewNoItems = view.findViewById(R.id.camera_tab_no_item_text);
		mProgressBar = view.findViewById(R.id.camera_tab_progress);

		LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.setLayoutManager(llm);
		mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity(), llm.getOrientation(), R.drawable.divider_item));
		// Until the first reply arrives only the progress bar is visible.
		mRecyclerView.setVisibility(View.INVISIBLE);
		mTextViewNoItems.setVisibility(View.INVISIBLE);

		mProgressBar.setVisibility(View.VISIBLE);

		return view;
	}

	@Override
	public void onClick(View v, EventRemoteRecording item)
	{
		// The archive item comes back asynchronously in onArchiveItemReceived, which passes it to
		// the delegate for playback.
		mCameraManager.getVideoArchiveItemForId(item.mId,this);
	}

	@Override
	public boolean onLongClick(View v, EventRemoteRecording item)
	{
		return false;
	}

	@Override
	public void onArchiveItemReceived(EventArchiveRecording item)
	{
		mVideoDelegate.onEventVideoPlayback(item);
	}

	@Override
	public boolean onEventMenuItemClicked(MenuItem item, EventRemoteRecording rec)
	{
		// Actions are chosen by the menu title text; any title other than "Download" or "Delete"
		// does nothing.
		if (item.getTitle().toString().equals("Download"))
		{
			downloadEventItem(rec);
		}
		else if (item.getTitle().toString().equals("Delete"))
		{
			// A second Delete while the confirm dialog is still open is ignored.
			if (mDeleteConfirmDialog == null)
			{
				mDeleteConfirmDialog = DeleteConfirmDialogFragment.newInstance(rec, new SimpleDialogClickListener(mDialogClickListener, rec));
				mDeleteConfirmDialog.show(getFragmentManager(), item.getTitle().toString());
			}
		}

		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		mAdapter.onConfigChanged();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onVideoItemsReady(final List<EventRemoteRecording> list)
	{
		// Results are posted to the main thread so that UI changes run there, behind the UI work
		// under way (a reply can beat the pager's creation of this view). With no view, the list
		// is discarded.
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (getView() == null)
					return;

				mProgressBar.setVisibility(View.INVISIBLE);

				if (list == null || list.size() == 0)
				{
					mTextViewNoItems.setVisibility(View.VISIBLE);
					mRecyclerView.setVisibility(View.INVISIBLE);
				}
				else
				{
					List<EventRemoteRecording> localList = new LinkedList<>();
					try
					{
						// If filtering throws, for example because the account id does not parse
						// as an integer, the trace is printed and localList stays empty, so the
						// no-items text is shown.
						localList.addAll(getMatchingIdList(list));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					if (localList.size() == 0)
					{
						mTextViewNoItems.setVisibility(View.VISIBLE);
						mRecyclerView.setVisibility(View.INVISIBLE);
					}
					else
					{
						mAdapter.addItems(localList);
						mAdapter.notifyDataSetChanged();
						mRecyclerView.setVisibility(View.VISIBLE);
						mTextViewNoItems.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}

	/**
	 * Keeps the recordings whose mAccountDvrId equals the parsed account id. With id "42" and
	 * items whose ids are 42, 7 and 42, two items are returned. A null or non-numeric id throws
	 * NumberFormatException.
	 */
	private List<EventRemoteRecording> getMatchingIdList(List<EventRemoteRecording> list)
	{
		List<EventRemoteRecording> ret = new LinkedList<>();

		int dvrId = Integer.parseInt(mAccountDvrId);

		for (EventRemoteRecording e : list)
		{
			if (e.mAccountDvrId == dvrId)
				ret.add(e);
		}

		return ret;
	}

	@Override
	public void update(Observable o, Object arg)
	{
		// Unlike onVideoItemsReady, this touches the views directly, so it needs to run on the
		// main thread after onCreateView.
		if (arg != null)
		{
			if (arg instanceof List)
			{
				// Only a non-empty list whose first element is a recording replaces the filtered
				// data. A list of other items leaves the data unchanged but still updates
				// visibility below.
				if (((List) arg).size() > 0)
				{
					Object item = ((List)arg).get(0);

					if (item != null && item instanceof EventRemoteRecording)
					{
						mAdapter.setFilteredEventData(getMatchingIdList((List) arg));
						mAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					// An empty list clears the filtered data, which leads to the no-items text.
					mAdapter.setFilteredEventData(getMatchingIdList((List) arg));
					mAdapter.notifyDataSetChanged();
				}

				// Visibility follows what the adapter shows, after the id filter.
				if (mAdapter.getData().size() == 0)
				{
					mTextViewNoItems.setVisibility(View.VISIBLE);
					mRecyclerView.setVisibility(View.INVISIBLE);
				}
				else
				{
					mRecyclerView.setVisibility(View.VISIBLE);
					mTextViewNoItems.setVisibility(View.INVISIBLE);
				}
			}
			else if (arg instanceof P2PCameraManager.ObserverMessage)
			{
				// The progress bar shows only when the message asks for progress and concerns
				// event recordings; any other message hides it and restores the list or the
				// no-items text.
				if (((P2PCameraManager.ObserverMessage)arg).showProgress && ((P2PCameraManager.ObserverMessage) arg).isEventRecording )
				{
					mProgressBar.setVisibility(View.VISIBLE);
					mRecyclerView.setVisibility(View.INVISIBLE);
					mTextViewNoItems.setVisibility(View.INVISIBLE);
				}
				else
				{
					mProgressBar.setVisibility(View.INVISIBLE);

					if (mAdapter.getData().size() == 0)
					{
						mTextViewNoItems.setVisibility(View.VISIBLE);
						mRecyclerView.setVisibility(View.INVISIBLE);
					}
					else
					{
						mRecyclerView.setVisibility(View.VISIBLE);
						mTextViewNoItems.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}

	private void setCameraManager(P2PCameraManager man)
	{
		mCameraManager = man;

		// The reply is delivered to onVideoItemsReady.
		mCameraManager.getVideoArchive(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == REQ_CODE_EXT_STORAGE)
		{
			// The retry runs whether or not the permission was granted; downloadEventItem checks
			// it again, and the pending item is cleared afterwards.
			if (mDownloadItem != null)
			{
				downloadEventItem(mDownloadItem);
				mDownloadItem = null;
			}
		}
	}

	public void setAccountDvrId(String accountDvrId)
	{
		mAccountDvrId = accountDvrId;
	}

	private void downloadEventItem(final EventRemoteRecording rec)
	{
		// Without write permission, the recording is kept and the download resumes from
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED)
		{
			mDownloadItem = rec;

			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_CODE_EXT_STORAGE);
		}
		else
		{
			// A download started while the dialog is open reuses it, and its progress only accepts
			// higher percentages.
			if (mDownloadDialog == null)
			{
				mDownloadDialog = DownloadProgressDialogFragment.newInstance(mDismissListener);
				mDownloadDialog.show(getFragmentManager(), "Download");
			}

			// The file path is built and the download runs off the main thread. Progress and the
			// final result come back through mChunkListener.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{

					// The file name carries the recording's day and its id, so recordings from the
					// same day map to files of their own.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault());
					String time = sdf.format(rec.mDate);

					String path = "/mnt/sdcard/IPcamera/vid/";
					File dir = new File(path);
					dir.mkdirs();
					// A recording with id 57 is saved as "/mnt/sdcard/IPcamera/vid/" followed by
					// its day in yyyy_MM_dd form and "_57.mp4".
					HttpUtil.downloadEventItem( rec, path + time + "_" + rec.mId + ".mp4",mChunkListener);
				}
			}).start();
		}
	}

	private DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener()
	{
		@Override
		public void onDismiss(DialogInterface dialog)
		{
			// Clearing the field lets the next download open a fresh dialog.
			mDownloadDialog = null;
		}
	};

	private HttpUtil.OnChunkWriteListener mChunkListener = new HttpUtil.OnChunkWriteListener()
	{
		@Override
		public void onResultReceived(final boolean result)
		{
			// A failed download closes the dialog, which would otherwise wait for 100.
			mMainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (!result && mDownloadDialog != null)
					{
						mDownloadDialog.dismiss();
					}
				}
			});
		}

		@Override
		public void onUpdate(final int percent)
		{
			// Each percentage is posted to the main thread; the dialog drops values that are not
			// higher than the last one.
			mMainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (mDownloadDialog != null)
					{
						mDownloadDialog.setProgress(percent);
					}
				}
			});
		}
	};

	private void deleteEventItem(final EventRemoteRecording rec)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The item is removed from the adapter only when the server deleted it.
				HttpUtil.deleteEventItem(rec, new HttpUtil.OnResultReceivedListener()
				{
					@Override
					public void onResultReceived(final boolean result)
					{
						mMainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								if (result)
									mAdapter.removeItem(rec);
							}
						});
					}
				});
			}
		}).start();
	}

	/**
	 * Passes the recording that the confirm dialog was opened for together with the pressed
	 * button.
	 */
	interface DialogClickListener
	{
		void onDialogClick( DialogInterface dialog, int which, EventRemoteRecording rec);
	}

	/**
	 * An inner class, so its onDismiss can reset the fragment's mDeleteConfirmDialog field; it
	 * binds one recording to the dialog's buttons.
	 */
	public class SimpleDialogClickListener
			implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener
	{
		DialogClickListener listener;
		EventRemoteRecording recording;
		public SimpleDialogClickListener(DialogClickListener  listener, EventRemoteRecording rec)
		{
			this.listener = listener;
			recording = rec;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			listener.onDialogClick(dialog, which, recording);
		}

		@Override
		public void onDismiss(DialogInterface dialog)
		{
			mDeleteConfirmDialog = null;
		}
	}

	private DialogClickListener mDialogClickListener = new DialogClickListener()
	{
		@Override
		public void onDialogClick(DialogInterface dialog, int which, EventRemoteRecording rec)
		{
			// Cancel only closes the dialog, Yes starts the server delete, and any other button
			// value is ignored.
			switch (which)
			{
				case DialogInterface.BUTTON_NEGATIVE:
				{
					dialog.dismiss();
					break;
				}
				case DialogInterface.BUTTON_POSITIVE:
				{
					deleteEventItem(rec);
					break;
				}
			}
		}
	};

	private void setVideoDelegate(VideoItemDelegate delegate)
	{
		mVideoDelegate = delegate;
	}

	public static class DeleteConfirmDialogFragment extends DialogFragment
	{
		SimpleDialogClickListener listener;
		EventRemoteRecording recording;

		static DeleteConfirmDialogFragment newInstance(EventRemoteRecording rec, SimpleDialogClickListener listener)
		{
			DeleteConfirmDialogFragment f = new DeleteConfirmDialogFragment();

			f.recording = rec;
			f.listener = listener;

			return f;
		}

		@Override
		public void onDismiss(DialogInterface dialog)
		{
			super.onDismiss(dialog);

			// Forwarding the dismissal resets mDeleteConfirmDialog so a new delete can be
			// confirmed. A dialog the framework recreated has no listener.
			if (listener != null)
				listener.onDismiss(dialog);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{

			// Both buttons share one listener, which tells them apart by the which argument.
			return new AlertDialog.Builder(getActivity())
								  .setPositiveButton(R.string.yes, listener)
								  .setNegativeButton(R.string.cancel, listener)
								  .setTitle("Confirm Delete")
								  .setMessage("Are you sure you want to delete this item?")
								  .create();
		}
	}

	public static class DownloadProgressDialogFragment extends DialogFragment
	{
		DialogInterface.OnDismissListener dismissListener;
		ProgressDialog progressDialog;
		/**
		 * Highest percentage accepted so far, starting at 0.
		 */
		int percent;

		static DownloadProgressDialogFragment newInstance(DialogInterface.OnDismissListener listener)
		{
			DownloadProgressDialogFragment f = new DownloadProgressDialogFragment();

			f.dismissListener = listener;

			return f;
		}

		@Override
		public void onDismiss(DialogInterface dialog)
		{
			super.onDismiss(dialog);

			if (dismissListener != null)
			{
				dismissListener.onDismiss(dialog);
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			progressDialog = new ProgressDialog(getContext());

			progressDialog.setMax(100);
			progressDialog.setMessage("Downloading Video");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Not cancelable, so only reaching 100 in setProgress or a failed download closes it.
			progressDialog.setCancelable(false);

			return progressDialog;
		}

		/**
		 * Accepts only rising values. For the sequence 40, 35, 100, the 35 is ignored and 100
		 * shows the toast and closes the dialog. Values below 100 need progressDialog, which
		 * exists only after onCreateDialog has run.
		 */
		void setProgress(int progress)
		{
			if (progress > percent)
			{
				percent = progress;

				if (percent >= 100)
				{
					Toast.makeText(getContext(), "Download complete", Toast.LENGTH_SHORT).show();
					dismiss();
				}
				else
				{
					progressDialog.setProgress(percent);
				}
			}
		}
	}
}
