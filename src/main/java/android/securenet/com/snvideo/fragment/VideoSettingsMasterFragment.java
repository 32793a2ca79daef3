/*
 * Hosts the camera settings pages and forces the activity into landscape while it is present. The
 * activity's previous orientation is kept in a field and in saved state, then requested again when
 * this fragment detaches. A segmented control picks a page, and each pick replaces the child in a
 * frame with a new VideoSettingsChildFragment that shares this fragment's camera manager. The
 * background is a blurred copy of the last frame from the overview fragment, found by tag, and the
 * close button pops the back stack.
 */
package android.securenet.com.snvideo.fragment;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.securenet.com.snvideo.lib.P2PCameraManager;
import android.securenet.com.snvideo.utils.BlurBuilder;
import info.hoang8f.android.segmented.SegmentedGroup;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fenbedor.cove6production.R;

public class VideoSettingsMasterFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = VideoSettingsMasterFragment.class.getSimpleName();
    private static final String KEY_ORIGINAL_ORIENTATION = "original_orientation";

    /**
     * The orientation the activity requested before landscape was forced. onSaveInstanceState
     * saves it and onDetach requests it again.
     */
    private int mOriginalOrientation;

    // init objects
    private SegmentedGroup mSegmentedGroup;
    private P2PCameraManager mCameraManager;
    private FrameLayout mChildContainer;

    public static VideoSettingsMasterFragment newInstance(P2PCameraManager man) {
        VideoSettingsMasterFragment frag = new VideoSettingsMasterFragment();
        frag.setP2PManager(man);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        // The current orientation is saved before landscape is forced, and onDetach restores it.
        // A page rebuilt from saved state takes the one it saved, as landscape is forced by then.
        mOriginalOrientation = savedInstanceState == null ? getActivity().getRequestedOrientation()
                : savedInstanceState.getInt(KEY_ORIGINAL_ORIENTATION);
        // Forced on every view creation, after the previous orientation has been read.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        View v = inflater.inflate(R.layout.video_settings_layout2, container, false);
        // container is a frame layout for child fragments
        mChildContainer = v.findViewById(R.id.video_settings_selected);
        // segmented group switches the child fragment on checked change
        mSegmentedGroup = v.findViewById(R.id.video_settings_segmented_group);
        // radio buttons for it
        ((RadioButton)mSegmentedGroup.getChildAt(3)).setChecked(true);
        // Only the four known buttons add a page. Any other checked id does nothing.
        mSegmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.video_settings_radio_about:
                        addChildFragment(R.layout.video_settings_about_child);
                        break;
                    case R.id.video_settings_radio_date_time:
                        addChildFragment(R.layout.video_settings_date_time_child);
                        break;
                    case R.id.video_settings_radio_image:
                        addChildFragment(R.layout.video_settings_settings_child2);
                        break;
                    case R.id.video_settings_radio_reboot:
                        addChildFragment(R.layout.video_settings_reboot_child);
                        break;
                }
            }
        });

        // exit button (i.e. go back)
        v.findViewById(R.id.video_settings_close).setOnClickListener(this);

        // add default child
        addChildFragment(R.layout.video_settings_about_child);

        // Any exception during the blur is printed, and the view is returned with its default
        // background. If no overview fragment is found under that tag, an error is logged instead.
        try {
            Fragment frag = getFragmentManager().findFragmentByTag(CameraOverviewFragment.TAG);
            // instanceof is false for null, so the type check also covers a missing fragment.
            if (frag != null && frag instanceof CameraOverviewFragment) {
                Bitmap bm = ((CameraOverviewFragment) frag).getLastFrame();
                Bitmap blurredBitmap = BlurBuilder.fastBlur(bm);
                v.setBackground(new BitmapDrawable(getResources(), blurredBitmap));
            } else {
                Log.e(TAG, "onCreate: frag is null or not the correct type");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a rebuilt page restores the activity's first orientation and not the
        // forced landscape.
        outState.putInt(KEY_ORIGINAL_ORIENTATION, mOriginalOrientation);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // super.onDetach is called first, then getActivity, which is still returned at this point,
        // restores the saved orientation.
        getActivity().setRequestedOrientation(mOriginalOrientation);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_settings_close:
                // Pops the back stack synchronously, so the transaction that showed this fragment
                // is reversed before onClick returns.
                getFragmentManager().popBackStackImmediate();
                break;
        }
    }

    /**
     * The tag "" is never used to look the page up. The container is found by the frame's id.
     */
    private void addChildFragment(int resId) {
        VideoSettingsChildFragment frag =
                VideoSettingsChildFragment.newInstance(resId, mCameraManager);
        // replace removes whatever page is in the container. Each tab switch builds a new child,
        // which reads current values from the camera objects again. The pages belong to this
        // fragment's own manager, so they go when it goes.
        getChildFragmentManager().
                beginTransaction().
                replace(mChildContainer.getId(), frag, "").
                commit();
    }

    /**
     * The manager is held only in this field and passed on to each child page as it is built.
     */
    public void setP2PManager(P2PCameraManager man) {
        this.mCameraManager = man;
    }
}
