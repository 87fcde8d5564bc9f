/* Stand-in for ScPlayerButton (com.sccomponents.playerbutton, not served): a play/stop button that plays its source with MediaPlayer. */
package com.sccomponents.playerbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/** A click starts playing the source, another click stops it; it draws a play or a stop sign. */
public class ScPlayerButton extends View {

    /**
     * Toggles playback of its source on each click. A non-null player is what marks the button as
     * playing, and stop releases the player and clears it. The player is prepared synchronously in
     * the clicking thread, and finishing playback calls stop. On a failure the error is logged and
     * the new player is released. The view draws a dark circle holding a white square while
     * playing, or a triangle otherwise.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path triangle = new Path();
    private String source;
    private MediaPlayer player;

    public ScPlayerButton(Context context) {
        super(context);
        setClickable(true);
    }

    public ScPlayerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    /** A file path or a URI string; stops what is playing. */
    public void setSource(String source) {
        stop();
        this.source = source;
    }

    public boolean isPlaying() {
        return player != null;
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException ignored) {
                // not started
            }
            player.release();
            player = null;
            invalidate();
        }
    }

    @Override
    public boolean performClick() {
        if (isPlaying()) {
            stop();
        } else {
            play();
        }
        return super.performClick();
    }

    private void play() {
        if (source == null) {
            return;
        }
        MediaPlayer mp = new MediaPlayer();
        try {
            if (source.contains("://")) {
                mp.setDataSource(getContext(), Uri.parse(source));
            } else {
                mp.setDataSource(source);
            }
            mp.prepare();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer m) {
                    stop();
                }
            });
            mp.start();
            player = mp;
        } catch (Exception e) {
            Log.w("ScPlayerButton", "cannot play " + source, e);
            mp.release();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(getWidth(), getHeight()) / 2f;
        if (r <= 0f) {
            return;
        }
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(Color.WHITE);
        float s = r * 0.4f;
        if (isPlaying()) {
            canvas.drawRect(cx - s, cy - s, cx + s, cy + s, paint);
        } else {
            triangle.reset();
            triangle.moveTo(cx - s * 0.7f, cy - s);
            triangle.lineTo(cx + s, cy);
            triangle.lineTo(cx - s * 0.7f, cy + s);
            triangle.close();
            canvas.drawPath(triangle, paint);
        }
    }
}
