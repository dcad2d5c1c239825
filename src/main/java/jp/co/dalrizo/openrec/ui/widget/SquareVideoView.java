/*
 * A VideoView measured square from its width, which also keeps the last path passed to
 * setVideoPath.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView as tall as it is wide, which also tells the path it plays.
 */
public class SquareVideoView extends VideoView {
    private String mVideoPath;

    public SquareVideoView(Context context) {
        super(context);
    }

    public SquareVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed as the height spec too, so an exact width of 720 px gives a 720
        // px height.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    public void setVideoPath(String path) {
        // Only this method records the path; getVideoPath returns null until it has been called.
        mVideoPath = path;
        super.setVideoPath(path);
    }

    public String getVideoPath() {
        return mVideoPath;
    }
}
