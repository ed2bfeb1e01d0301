/*
 * Plays a raw-resource video on a TextureView through one MediaPlayer, scaled and centered to keep
 * the video's aspect ratio. start either resumes the existing player or installs a
 * SurfaceTextureListener that builds a fresh player once the surface exists, calling the listener
 * directly when the surface is already available. The player then prepares asynchronously and
 * starts itself, looping or waiting for a tap after completion according to Mode. stop, pause,
 * replay and destroy all act on the same player field, and destroy nulls it so the next start
 * rebuilds it.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.crashlytics.android.Crashlytics;

public class ScioVideoView {
    /**
     * Sets what happens when the clip ends; a null mode lets the clip play once.
     */
    public enum Mode {
        /**
         * will start the clip and once it's finished will loop back the start
         */
        LOOP,

        /**
         * if the clip is not looped, then once the clip is finished the user can touch the TextureView
         * and the clip will start again
         */
        RESTART_ON_TOUCH_WHEN_FINISHED
    }

    /**
     * Created inside the surface callback, so it stays null until the texture is available.
     */
    private MediaPlayer mediaPlayer;
    private int videoResourceId;
    private TextureView.SurfaceTextureListener surfaceTextureListener;
    private TextureView textureView;
    private Mode mode = null;
    /**
     * Extra completion callback; it cannot be combined with RESTART_ON_TOUCH_WHEN_FINISHED.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener;

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        this.onCompletionListener = onCompletionListener;
    }

    public ScioVideoView(TextureView textureView, int videoResourceId) {
        this(textureView, videoResourceId, null);
    }

    public ScioVideoView(TextureView textureView, int resourceId, Mode mode) {
        this.videoResourceId = resourceId;
        this.textureView = textureView;
        this.mode = mode;
    }

    public void setVisibility(int visibility) {
        textureView.setVisibility(visibility);
    }

    /**
     * Pausing and seeking to zero keeps the player, so a later resuming start plays from the
     * beginning.
     */
    public void stop() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            mediaPlayer.seekTo(0);
        }
    }

    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    public void start(Context context) {
        start(context, true);
    }

    /**
     * With resume true and a player present, the clip continues where it stopped; otherwise a new
     * player is built, replacing any earlier one.
     */
    public void start(final Context context, boolean resume) {
        setVisibility(View.VISIBLE);
        if (resume && mediaPlayer != null) {
            mediaPlayer.start();
        } else {
            surfaceTextureListener = new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // Wraps the texture in a Surface for the player to draw into.
                    Surface s = new Surface(surface);
                    try {
                        AssetFileDescriptor afd = context.getResources().openRawResourceFd(videoResourceId);
                        // Releases a previous player before replacing it, so a non-resuming
                        // restart does not leave two players alive.
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                        }
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        mediaPlayer.setSurface(s);

                        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                        // The same file descriptor range feeds a metadata retriever, which reads
                        // the video's pixel size for scaling.
                        metaRetriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        // Both data sources are set by now, so the descriptor can be closed.
                        afd.close();
                        String videoWidth = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        String videoHeight = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        metaRetriever.release();

                        adjustAspectRatio(Integer.valueOf(videoWidth), Integer.valueOf(videoHeight));

                        // Preparation runs in the background and the prepared listener starts
                        // playback, so start never blocks on decoding.
                        mediaPlayer.prepareAsync();
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer player) {
                                player.start(); //Call start() method when the MediaPlayer is ready
                            }
                        });
                        if (mode != null) {
                            switch (mode) {
                                case LOOP:
                                    mediaPlayer.setLooping(true);
                                    break;
                                case RESTART_ON_TOUCH_WHEN_FINISHED:
                                    // Each completion arms a one-shot click listener; the tap
                                    // removes that listener and starts the finished player again
                                    // from the beginning.
                                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer player) {
                                            textureView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    textureView.setOnClickListener(null);
                                                    if (mediaPlayer != null) {
                                                        mediaPlayer.start();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                    break;
                            }
                        }
                        if (onCompletionListener != null) {
                            // Combining the touch-restart mode with an external listener is
                            // refused, because the external listener would replace the touch
                            // handler set above; the exception lands in the catch below and is
                            // logged.
                            if (mode != null && mode == Mode.RESTART_ON_TOUCH_WHEN_FINISHED) {
                                throw new UnsupportedOperationException("Can't use mode: " + mode.name() + " with onCompletionListener");
                            }

                            mediaPlayer.setOnCompletionListener(onCompletionListener);
                        }
                    } catch (Exception e) {
                        // Any failure opening, decoding or configuring the video is logged to
                        // Crashlytics instead of propagating.
                        Crashlytics.logException(e);
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning true lets the TextureView release the surface texture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                }
            };
            textureView.setSurfaceTextureListener(surfaceTextureListener);
            // If the surface already exists, the available callback will not arrive, so it is
            // invoked directly.
            if (textureView.isAvailable()) {
                surfaceTextureListener.onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
            }
        }
    }

    /**
     * Stops and releases the player and clears the field; a later start then rebuilds it through
     * the surface listener.
     */
    public void destroy() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Starts the existing player; after completion, MediaPlayer plays again from the beginning.
     */
    public void replay() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    /**
     * Fits the video inside the view. For a 1080x1920 view and a 1920x1080 video the ratio is
     * 0.5625, and since 1920 exceeds 607 the result is 1080x607 with a vertical offset of 656
     * pixels.
     */
    private void adjustAspectRatio(int videoWidth, int videoHeight) {
        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();
        double aspectRatio = (double) videoHeight / videoWidth;

        int newWidth, newHeight;
        if (viewHeight > (int) (viewWidth * aspectRatio)) {
            // limited by narrow width; restrict height
            newWidth = viewWidth;
            newHeight = (int) (viewWidth * aspectRatio);
        } else {
            // limited by short height; restrict width
            newWidth = (int) (viewHeight / aspectRatio);
            newHeight = viewHeight;
        }
        int xoff = (viewWidth - newWidth) / 2;
        int yoff = (viewHeight - newHeight) / 2;

        Matrix txform = new Matrix();
        textureView.getTransform(txform);
        // Scales the full-view texture down to the fitted size, then shifts it by the offsets to
        // center it.
        txform.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);
        txform.postTranslate(xoff, yoff);
        textureView.setTransform(txform);
    }
}
