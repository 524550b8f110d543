package com.bravano.vvportal.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays an animated GIF decoded as a Movie. The frame is scaled to fit the view, keeping its
 * aspect ratio, and centred; the view redraws itself while the movie is set.
 */
public class GifMovieView extends View {

    /**
     * Used when the movie reports no duration (a single frame).
     */
    private static final int DEFAULT_MOVIE_DURATION = 1000;

    private Movie mMovie;
    private long mMovieStart;

    public GifMovieView(Context context) {
        super(context);
        init();
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Movie.draw is not supported on hardware accelerated canvases.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Shows the movie from its first frame. null clears the view.
     */
    public void setMovie(Movie movie) {
        mMovie = movie;
        mMovieStart = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie != null) {
            int width = resolveSize(mMovie.width() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
            int height = resolveSize(mMovie.height() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mMovie == null) {
            return;
        }

        int movieWidth = mMovie.width();
        int movieHeight = mMovie.height();
        if (movieWidth <= 0 || movieHeight <= 0) {
            return;
        }

        long now = SystemClock.uptimeMillis();
        if (mMovieStart == 0) {
            mMovieStart = now;
        }
        int duration = mMovie.duration();
        if (duration == 0) {
            duration = DEFAULT_MOVIE_DURATION;
        }
        mMovie.setTime((int) ((now - mMovieStart) % duration));

        int availWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float scale = Math.min((float) availWidth / movieWidth, (float) availHeight / movieHeight);
        float left = getPaddingLeft() + (availWidth - movieWidth * scale) / 2f;
        float top = getPaddingTop() + (availHeight - movieHeight * scale) / 2f;

        canvas.save();
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        mMovie.draw(canvas, 0, 0);
        canvas.restore();

        // Next frame.
        postInvalidateOnAnimation();
    }
}
