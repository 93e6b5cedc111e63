/*
 * Runs a typing loop on the main thread. typeNext shows one more letter of the line on each run
 * and reposts itself, and startAnimation and stopAnimation post or drop it. onPause and onResume
 * carry the running state across a pause, and release ends the loop for good.
 */
package com.bralerix.plugin.keyboard;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ikeyboard.theme.galaxy.wild.wolf.R;

/**
 * Types the preview's line of text one letter at a time over the keyboard picture, and starts
 * over once the whole line stands.
 */
public class KeyboardPreviewHelper {

    private static final long LETTER_DELAY = 120;

    private static final long LINE_PAUSE = 1500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Taken from the text view's initial text, so the layout decides what is typed.
     */
    private final CharSequence line;

    private TextView textView;

    private int typed;

    private boolean running;

    /**
     * Set by onPause and cleared by onResume; a second onPause in a row sets it to false, because
     * the first one already stopped the loop.
     */
    private boolean pausedWhileRunning;

    private final Runnable typeNext = new Runnable() {
        @Override
        public void run() {
            // After release the chain ends here instead of reposting.
            if (textView == null) {
                return;
            }
            // Counts from 1 up to the line's length, then wraps to 0 to clear the text. For The it
            // shows T, Th, The, pauses 1500 ms, shows nothing for 120 ms, then starts again at T.
            typed = typed >= line.length() ? 0 : typed + 1;
            textView.setText(line.subSequence(0, typed));
            handler.postDelayed(this, typed == line.length() ? LINE_PAUSE : LETTER_DELAY);
        }
    };

    /**
     * preview is the view inflated from the theme_preview stub.
     */
    public KeyboardPreviewHelper(View preview) {
        textView = (TextView) preview.findViewById(R.id.preview_text);
        line = textView.getText().toString();
    }

    public void reset() {
        stopAnimation();
        // Going back to 0 makes the next start begin at the first letter.
        typed = 0;
        if (textView != null) {
            textView.setText("");
        }
    }

    public void startAnimation() {
        // Removing the callback first keeps a second start from running two chains at double
        // speed.
        handler.removeCallbacks(typeNext);
        // After release there is no text view, so start does nothing.
        running = textView != null;
        if (running) {
            handler.postDelayed(typeNext, LETTER_DELAY);
        }
    }

    public void stopAnimation() {
        running = false;
        handler.removeCallbacks(typeNext);
    }

    /**
     * Stops, remembering whether it was running for onResume.
     */
    public void onPause() {
        pausedWhileRunning = running;
        stopAnimation();
    }

    public void onResume() {
        if (pausedWhileRunning) {
            pausedWhileRunning = false;
            startAnimation();
        }
    }

    public void release() {
        stopAnimation();
        textView = null;
    }
}
