/*
 * Collects a WiFi SSID and password and starts a VideoDialogProgressFragment with them in the
 * container mLayoutId. setup fills the SSID field with the current WiFi name and asks for coarse
 * location permission when it is missing. The close button reports "cancel" to the callback and
 * pops the back stack.
 */
package android.securenet.com.snvideo.fragment;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.securenet.com.snvideo.utils.CommonUtils;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.fenbedor.cove6production.R;

public class VideoDialogFragment extends Fragment implements View.OnClickListener
{

	public final static String TAG = VideoDialogFragment.class.getSimpleName();

	/**
	 * Request code for the location permission request made in setup.
	 */
	public final static int REQ_CODE_SCAN = 170;

	private EditText mSsid;
	private EditText mPassword;

	private Button mPlaySound;
	/**
	 * The SSID exactly as read from the system, quotes included, passed on beside the edited field
	 * text.
	 */
	private String mSsidStr;
	private String mDid;
	/**
	 * Container view id that the progress fragment is added to.
	 */
	private int mLayoutId;

	private VideoDialogProgressFragment.CordovaSoundwaveCallback mCordovaCallback;

	public VideoDialogFragment()
	{
	}

	public static VideoDialogFragment newInstance(String did, int layoutId, VideoDialogProgressFragment.CordovaSoundwaveCallback cb)
	{
		VideoDialogFragment frag = new VideoDialogFragment();
		frag.mDid = did;
		frag.mLayoutId = layoutId;
		frag.mCordovaCallback = cb;

		return frag;
	}


	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.video_dialog_fragment, container, false);

		mSsid = view.findViewById(R.id.video_dialog_ssid);
		mPassword = view.findViewById(R.id.video_dialog_pass);
		mPlaySound = view.findViewById(R.id.video_dialog_play_sound);
		mPlaySound.setOnClickListener(this);

		view.findViewById(R.id.video_dialog_close).setOnClickListener(this);

		setup(view);

		return view;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.video_dialog_close:
				// The callback is null once onDetach has run.
				if (mCordovaCallback != null)
				{
					mCordovaCallback.onSoundwaveStatusReadyForCordova("cancel");
				}
				try
				{
					getFragmentManager().popBackStackImmediate();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			case R.id.video_dialog_play_sound:
				onDialogPlaySoundClicked();
				break;
			default:
				break;
		}
	}

	@Override
	public void onDetach()
	{
		// Dropping the callback keeps a detached fragment from reporting status.
		mCordovaCallback = null;
		super.onDetach();
	}

	/**
	 * setup dialog: prefills the current WiFi SSID and requests the location permission if missing
	 */
	protected void setup(View view)
	{
		//setup SSID
		mSsidStr = CommonUtils.getWiFiSsid(getActivity().getApplicationContext());
		if (mSsidStr != null)
		{
			// The check ignores case. A reported SSID "\"HomeNet\"" is shown as HomeNet.
			if (mSsidStr.toLowerCase().contains("unknown ssid"))
			{
				mSsid.setText("");
			}
			else
			{
				mSsid.setText(mSsidStr.replace("\"", ""));
			}

		}

		if (!CommonUtils.hasPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION))
		{
			ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_CODE_SCAN);
		}
	}

	public void onDialogPlaySoundClicked()
	{
		hideKeyboard();

		// Empty fields are only logged, and nothing is started.
		if (TextUtils.isEmpty(mSsid.getText()))
		{
			Log.e(TAG, "SSID Text is empty");

		}
		else if (TextUtils.isEmpty(mPassword.getText()))
		{
			Log.e(TAG, "password is empty");
		}
		else
		{
			// The SSID is wrapped in double quotes again, so HomeNet becomes "HomeNet".
			String ssid = String.format("%c%s%c", '"', mSsid.getText().toString(), '"');
			String pass = mPassword.getText().toString();
			VideoDialogProgressFragment frag = (VideoDialogProgressFragment) getFragmentManager().findFragmentByTag(VideoDialogProgressFragment.TAG);
			if (frag == null)
			{
				frag = VideoDialogProgressFragment.newInstance(ssid, pass, mDid, mSsid.getText().toString(), mSsidStr, mLayoutId, mCordovaCallback);
				getFragmentManager().beginTransaction().add(mLayoutId, frag, VideoDialogProgressFragment.TAG).commit();
			}
			else
			{
				// An existing progress fragment is removed and replaced, so only one runs and it
				// holds the latest values.
				getFragmentManager().beginTransaction().remove(frag).commit();
				frag = VideoDialogProgressFragment.newInstance(ssid, pass, mDid, mSsid.getText().toString(), mSsidStr, mLayoutId, mCordovaCallback);
				getFragmentManager().beginTransaction().add(mLayoutId, frag, VideoDialogProgressFragment.TAG).commit();
			}
		}
	}

	private void hideKeyboard()
	{
		View view = getActivity().getCurrentFocus();
		// The keyboard is hidden only when some view has focus.
		if (view != null)
		{
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
