/*
 * Stand-in for the android-image-cropper library's CropImageView (com.theartofdev.edmodo), which
 * Maven Central doesn't serve. It shows an image scaled to fit with a crop frame over it; the
 * frame is kept in the image's pixel coordinates, inside the image, at the aspect ratio and at
 * least the minimum size it is given, and can be dragged. The cropped image is the frame's pixels.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;

public class CropImageView extends View {

    private static final String TAG = "CropImageView";

    private Bitmap bitmap;
    private Uri imageUri;
    /**
     * The frame as last set (by setCropRect or a drag), in image pixels; null means the whole
     * image. What is shown and cropped is this frame fitted to the ratio, minimum size and image.
     */
    private Rect requestedFrame;
    private boolean fixedAspectRatio = false;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private int minCropWidth = 0;
    private int minCropHeight = 0;
    private boolean autoZoomEnabled = true;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF imageBounds = new RectF();
    private float scale = 1;
    private float lastTouchX, lastTouchY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        shadePaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        imageUri = null;
        requestedFrame = null;
        invalidate();
    }

    /**
     * Loads the image at once, on the calling thread: callers set the frame (setCropRect) and
     * crop right after this call, so the frame must already be in this image's pixels. The image
     * is turned upright as its EXIF orientation says. When loading fails the image shown stays.
     */
    public void setImageUriAsync(Uri uri) {
        try {
            Bitmap loaded;
            InputStream in = getContext().getContentResolver().openInputStream(uri);
            try {
                loaded = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            if (loaded == null) {
                Log.w(TAG, "setImageUriAsync: cannot decode " + uri);
                return;
            }
            int degrees = getExifRotation(uri);
            if (degrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                loaded = Bitmap.createBitmap(loaded, 0, 0, loaded.getWidth(), loaded.getHeight(), matrix, true);
            }
            setImageBitmap(loaded);
            imageUri = uri;
        } catch (Exception e) {
            Log.w(TAG, "setImageUriAsync: cannot load " + uri, e);
        }
    }

    private int getExifRotation(Uri uri) throws Exception {
        ExifInterface exif;
        if ("file".equals(uri.getScheme())) {
            exif = new ExifInterface(uri.getPath());
        } else if (Build.VERSION.SDK_INT >= 24) {
            InputStream in = getContext().getContentResolver().openInputStream(uri);
            try {
                exif = new ExifInterface(in);
            } finally {
                in.close();
            }
        } else {
            return 0;
        }
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void clearImage() {
        setImageBitmap(null);
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        fixedAspectRatio = true;
        invalidate();
    }

    public Pair<Integer, Integer> getAspectRatio() {
        return new Pair<>(aspectRatioX, aspectRatioY);
    }

    public void setMinCropResultSize(int minCropResultWidth, int minCropResultHeight) {
        minCropWidth = minCropResultWidth;
        minCropHeight = minCropResultHeight;
        invalidate();
    }

    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
        this.autoZoomEnabled = autoZoomEnabled;
    }

    /**
     * The frame to keep, in image pixels; null goes back to the whole image.
     */
    public void setCropRect(Rect rect) {
        requestedFrame = rect == null ? null : new Rect(rect);
        invalidate();
    }

    public Rect getCropRect() {
        return getFrame();
    }

    /**
     * The frame's corners in image pixels: left-top, right-top, right-bottom, left-bottom.
     */
    public float[] getCropPoints() {
        Rect frame = getFrame();
        return new float[]{
                frame.left, frame.top,
                frame.right, frame.top,
                frame.right, frame.bottom,
                frame.left, frame.bottom};
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        Rect frame = getFrame();
        return Bitmap.createBitmap(bitmap, frame.left, frame.top, frame.width(), frame.height());
    }

    /**
     * The requested frame fitted around its centre: to the aspect ratio at the same area (so
     * swapping the ratio back and forth gives the frame back), then grown to the minimum size,
     * then shrunk to fit the image, then moved inside the image.
     */
    private Rect getFrame() {
        if (bitmap == null) {
            return new Rect();
        }
        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();
        Rect requested = requestedFrame;
        if (requested == null || requested.width() <= 0 || requested.height() <= 0) {
            requested = new Rect(0, 0, imageWidth, imageHeight);
        }
        float width = requested.width();
        float height = requested.height();
        if (fixedAspectRatio) {
            float ratio = (float) aspectRatioX / aspectRatioY;
            float area = width * height;
            width = (float) Math.sqrt(area * ratio);
            height = (float) Math.sqrt(area / ratio);
            float grow = Math.max(1, Math.max(minCropWidth / width, minCropHeight / height));
            width *= grow;
            height *= grow;
            float shrink = Math.min(1, Math.min(imageWidth / width, imageHeight / height));
            width *= shrink;
            height *= shrink;
        } else {
            width = Math.min(Math.max(width, minCropWidth), imageWidth);
            height = Math.min(Math.max(height, minCropHeight), imageHeight);
        }
        int frameWidth = Math.max(1, Math.min(imageWidth, Math.round(width)));
        int frameHeight = Math.max(1, Math.min(imageHeight, Math.round(height)));
        int left = Math.round(requested.exactCenterX() - frameWidth / 2f);
        int top = Math.round(requested.exactCenterY() - frameHeight / 2f);
        left = Math.max(0, Math.min(left, imageWidth - frameWidth));
        top = Math.max(0, Math.min(top, imageHeight - frameHeight));
        return new Rect(left, top, left + frameWidth, top + frameHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        scale = Math.min(viewWidth / bitmap.getWidth(), viewHeight / bitmap.getHeight());
        float left = getPaddingLeft() + (viewWidth - bitmap.getWidth() * scale) / 2;
        float top = getPaddingTop() + (viewHeight - bitmap.getHeight() * scale) / 2;
        imageBounds.set(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
        canvas.drawBitmap(bitmap, null, imageBounds, bitmapPaint);

        Rect frame = getFrame();
        RectF shown = new RectF(
                left + frame.left * scale, top + frame.top * scale,
                left + frame.right * scale, top + frame.bottom * scale);
        canvas.drawRect(imageBounds.left, imageBounds.top, imageBounds.right, shown.top, shadePaint);
        canvas.drawRect(imageBounds.left, shown.bottom, imageBounds.right, imageBounds.bottom, shadePaint);
        canvas.drawRect(imageBounds.left, shown.top, shown.left, shown.bottom, shadePaint);
        canvas.drawRect(shown.right, shown.top, imageBounds.right, shown.bottom, shadePaint);
        canvas.drawRect(shown, framePaint);
    }

    /**
     * Dragging anywhere moves the frame by as many image pixels as the finger moves on screen.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || scale <= 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                int dx = Math.round((event.getX() - lastTouchX) / scale);
                int dy = Math.round((event.getY() - lastTouchY) / scale);
                Rect frame = getFrame();
                frame.offset(dx, dy);
                requestedFrame = frame;
                requestedFrame = getFrame();
                lastTouchX += dx * scale;
                lastTouchY += dy * scale;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
