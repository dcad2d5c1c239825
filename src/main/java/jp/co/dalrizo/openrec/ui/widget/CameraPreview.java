package jp.co.dalrizo.openrec.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import jp.co.dalrizo.openrec.hardware.Camera;

/**
 * A TextureView that starts the camera preview once its surface exists and scales the preview to
 * fill the view.
 */
public class CameraPreview extends TextureView implements TextureView.SurfaceTextureListener {
    private Camera mCamera;
    private OnSurfaceTexturePreparedListener mListener;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The preview needs a SurfaceTexture, so it starts here and the listener is told only
        // afterwards.
        setCamera(mCamera);
        if (mListener != null) {
            mListener.onSurfaceTexturePreparedListener();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the view release the texture. The listener is detached and the
        // camera reference is cleared.
        setSurfaceTextureListener(null);
        mCamera = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void setCamera(Camera camera) {
        mCamera = camera;

        try {
            // The preview size is chosen from the view width. CameraException is rethrown
            // unchecked.
            android.hardware.Camera.Size size = mCamera.getMinimumVideoPreviewSize(getWidth());
            // TextureViewはサーフェスの縦・横(width,height)が実際のCameraのプレビュー時の縦・横(height,width)
            // になっているので合わせてから縦横を入れ替える
            updateTextureMatrix(size.width, size.height);
        } catch (Camera.CameraException e) {
            throw new RuntimeException(e);
        }
        mCamera.startPreview(getSurfaceTexture());
    }

    private void updateTextureMatrix(int width, int height) {
        int previewWidth = getWidth();
        int previewHeight = getHeight();

        // 縦横のサイズがCameraとTextureViewで逆になっているので合わせる
        int orientation = getResources().getConfiguration().orientation;

        // At 90 or 270 degrees the sensor size is swapped, so 1280x720 becomes 720x1280.
        if (mCamera.getOrientation() == 90 || mCamera.getOrientation() == 270) {
            int tmp = width;
            width = height;
            height = tmp;
        }

        float scaleX = 1.0f;
        float scaleY = 1.0f;

        // calculate aspect ratio
        float ratioSurface = width / (float) height;
        float ratioPreview = previewWidth / (float) previewHeight;

        // The view stretches the surface to its own size, so one axis is scaled by the ratio of
        // the two ratios. For example, a 1280x720 surface (ratio 1.78) in a 1080x1920 view (ratio
        // 0.5625) gives scaleX = 3.16 and scaleY = 1; equal ratios give 1 and 1.
        if (ratioSurface > ratioPreview)
        {
            // scale up the width if aspect ratio > preview's aspect ratio
            scaleX = ratioSurface / ratioPreview;
        }
        else
        {
            // scale up the height if aspect ratio < preview's aspect ratio
            scaleY = ratioPreview / ratioSurface;
        }

        // scale w,h and translate x,y to keep preview full screen
        // (!) use the center values instead of left/top
        Matrix matrix = new Matrix();
        // Scaling about the view's centre crops evenly on both sides.
        matrix.setScale(scaleX, scaleY, previewWidth / 2, previewHeight / 2);
        setTransform(matrix);
    }

    public void setOnSurfaceTexturePreparedListener(OnSurfaceTexturePreparedListener listener) {
        mListener = listener;
    }

    public interface OnSurfaceTexturePreparedListener {
        void onSurfaceTexturePreparedListener();
    }
}
