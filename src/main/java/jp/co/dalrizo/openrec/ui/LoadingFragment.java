/*
 * Full-screen loading overlay whose background color and spinning image depend on a Mode set
 * before it resumes. onCreateView only inflates the view. Each onResume in a mode other than
 * DEFAULT sets the background, picks the image and starts an endless rotation; in DEFAULT none of
 * this runs and the layout shows as inflated.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import jp.co.dalrizo.openrec.R;

public class LoadingFragment extends Fragment {

    private final static String TAG = LoadingFragment.class.getSimpleName();

    private View mRootView;
    private ImageView mImageView;

    public static enum Mode {
        DEFAULT,
        INITIAL,
        UPDATE,
        WEB_LOAD,
    }

    /**
     * DEFAULT means not styled; the two setters below throw for it, so onResume must filter it out
     * before calling them.
     */
    private Mode mCurrentMode = Mode.DEFAULT;

    public LoadingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_loading, container, false);
        mImageView = (ImageView) mRootView.findViewById(R.id.fragment_loading_image);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This check is what keeps the throwing default branches below from ever running.
        if (mCurrentMode != Mode.DEFAULT) {
            setBackgroundColor();
            setLoadingImage();
            startAnimation();
        }
    }


    /**
     * The new mode is applied only at the next onResume; calling this while resumed changes
     * nothing on screen.
     */
    public void setCurrentMode(Mode mode) {
        mCurrentMode = mode;
    }

    private void startAnimation() {
        // The animation is restarted on every resume, replacing any still attached to the image.
        mImageView.startAnimation(
                AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_indefinitely));
    }

    private void setBackgroundColor() {
        if (mRootView != null) {
            int colorId;
            switch (mCurrentMode) {
                case INITIAL:
                    colorId = R.color.black;
                    break;
                case UPDATE:
                    colorId = android.R.color.transparent;
                    break;
                case WEB_LOAD:
                    colorId = android.R.color.white;
                    break;
                // Unreachable through onResume, which skips DEFAULT; it guards any new Mode value
                // left unhandled here.
                default:
                    throw new RuntimeException("unknown mode. " + mCurrentMode);
            }

            // The color is read from resources by id, so the transparent and white entries are the
            // platform's own colors.
            mRootView.setBackgroundColor(getResources().getColor(colorId));
        }
    }

    private void setLoadingImage() {
        if (mRootView != null) {
            int resourceId;
            switch (mCurrentMode) {
                case INITIAL:
                    resourceId = R.drawable.loading_page_01;
                    break;
                // UPDATE and WEB_LOAD share an image and differ only in the background set above.
                case UPDATE:
                    resourceId = R.drawable.loading_refresh_01;
                    break;
                case WEB_LOAD:
                    resourceId = R.drawable.loading_refresh_01;
                    break;
                default:
                    throw new RuntimeException("unknown mode. " + mCurrentMode);
            }
            mImageView.setImageResource(resourceId);
        }
    }
}
