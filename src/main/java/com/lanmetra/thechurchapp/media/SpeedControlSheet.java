/*
 * Bottom sheet for playback speed. It holds a single row backed by the controller singleton, with
 * a seek bar of 16 steps from 0 to 15 that maps linearly to 0.5x through 2.0x in 0.1x steps.
 * Moving the thumb by hand or pressing reset applies the speed to the controller at once.
 * updateIndicator then shows or hides reset and places the speed label above the thumb once the
 * bar has been laid out.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.ExpandedBottomSheetDialog;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class SpeedControlSheet extends ExpandedBottomSheetDialog {

    private static class SpeedAdapter extends ArrayAdapter<PlaybackController> {

        public SpeedAdapter(Context context, List<PlaybackController> items) {
            super(context, R.layout.media_speed_control, items);
        }

        /**
         * Clamps speed to 0.5–2.0 and converts it to a step. For example, 1.5 gives round(1.0 /
         * 0.1) = 10, and anything above 2 gives 15.
         */
        private int toProgress(float speed) {
            if(speed > 2f) {
                return 15;
            }
            if(speed < 0.5f) {
                return 0;
            }
            return Math.round((speed - 0.5f) / 0.1f);
        }

        /**
         * Takes the fraction progress/max, not the raw step. For example, 5/15 gives 0.5 + 0.333 ×
         * 1.5 = 1.0. Negative values give 0.5, and results are capped at 2.
         */
        private float toSpeed(float progress) {
            if(progress < 0f) {
                return 0.5f;
            }
            return Math.min(2f, 0.5f + (progress * 15 * 0.1f));
        }

        /**
         * Moves the thumb in code, which reports fromUser false, so the seek listener does not
         * apply the speed a second time. Then it sets the controller speed and updates the label.
         */
        private void applySpeed(PlaybackController mediaPlayback, View view, float speed) {
            if(mediaPlayback == null) {
                return;
            }

            SeekBar seek = (SeekBar) view.findViewById(R.id.seek);
            if(seek != null) {
                seek.setProgress(this.toProgress(speed));
            }
            mediaPlayback.setPlaybackSpeed(speed);
            this.updateIndicator(view);
        }

        private void updateIndicator(View view) {
            if(view == null) {
                return;
            }

            SeekBar seek = (SeekBar) view.findViewById(R.id.seek);
            if(seek == null) {
                return;
            }

            final int max = seek.getMax();
            final float progress = (float)seek.getProgress() / max;
            final float speed = this.toSpeed(progress);

            // The reset button is shown whenever the derived speed differs from 1.
            ViewUtils.setVisible(view.findViewById(R.id.reset), speed != 1f);

            final TextView indicator = view.findViewById(R.id.indicator_text);
            if(indicator != null) {
                indicator.setText(FormatUtil.formatMultiplier(speed));
                seek.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (seek.getWidth() > 0) {
                            // The thumb x is the track's left edge plus the fraction of the track
                            // width. For example, with left 0, 20 px padding on each side and
                            // width 340, the track is 300 px, and progress 10/15 gives x = 220.
                            // Half the label width is then subtracted to center it.
                            int x = (int) (seek.getLeft() + seek.getPaddingLeft() + ((seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) * progress));

                            // Apply adjustment for text view size.
                            x -= indicator.getWidth() / 2;

                            indicator.setX(x);

                            // Removes itself after the first placement with a measured width, so
                            // the label is positioned once per update.
                            if (seek.getViewTreeObserver().isAlive()) {
                                seek.getViewTreeObserver().removeOnPreDrawListener(this);
                            }
                        }

                        return true;
                    }
                });
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= getCount())
                return null;

            View view = convertView;
            if (view == null) {
                // Padding is trimmed only when a row is freshly inflated, so a recycled row is not
                // trimmed twice.
                view = ViewUtils.inflate(R.layout.media_speed_control, null, getContext());

                // Remove the bottom sheet's vertical padding from this row.
                Resources r = TheChurchApp.getAppContext().getResources();
                int normalPadding = r.getDimensionPixelSize(R.dimen.bottom_sheet_vertical_padding);
                view.setPadding(
                        view.getPaddingLeft(),
                        view.getPaddingTop() - normalPadding,
                        view.getPaddingRight(),
                        view.getPaddingBottom() - normalPadding);
            }

            final PlaybackController mediaPlayback = getItem(position);

            // Handle "reset" button.
            final Button resetButton = view.findViewById(R.id.reset);
            if(resetButton != null) {
                final View resetView = view;
                resetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SpeedAdapter.this.applySpeed(mediaPlayback, resetView, 1f);
                    }
                });
            }

            // Set min/max text values, set initial thumb position.
            ViewUtils.setText((TextView) view.findViewById(R.id.min_value), FormatUtil.formatMultiplier(0.5f), false);
            ViewUtils.setText((TextView) view.findViewById(R.id.max_value), FormatUtil.formatMultiplier(2f), false);
            SeekBar seek = (SeekBar) view.findViewById(R.id.seek);
            if(seek != null) {
                seek.setMax(15);
                seek.setProgress(this.toProgress(mediaPlayback.getPlaybackSpeed()));
                this.updateIndicator(view);

                // Set color
                int color = 0;
                // Uses the brand palette's primary color. It falls back to a fixed dark gray when
                // no color is found or the color lacks enough contrast against white.
                ColorPalette palette = ApplicationInstance.getCurrentInstance().displayOptions.getPalette("brand");
                if(palette != null && palette.primary != null) {
                    color = ColorUtil.parseColorOrDefault(palette.primary);
                }
                if(color == 0 || !ColorUtil.hasEnoughContrast(color, Color.WHITE)) {
                    color = ColorUtil.parseColorOrDefault("#323233");
                }
                ViewUtils.setProgressColor(seek, color);
                ViewUtils.setThumbColor(seek, color);

                // listen for changes
                final WeakReference<SpeedAdapter> reference = new WeakReference<>(this);
                final View outerView = view;
                seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        SpeedAdapter adapter = reference.get();
                        if(adapter == null) {
                            return;
                        }

                        // Only user drags apply a speed. Changes made in code from applySpeed and
                        // the initial setProgress are ignored here.
                        if(b) {
                            float speed = SpeedAdapter.this.toSpeed((float)i / (float)seekBar.getMax());
                            adapter.applySpeed(mediaPlayback, outerView, speed);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
            }

            return view;
        }

    }

    private SpeedAdapter adapter;

    public SpeedControlSheet(Context context) {
        super(context);

        setContentView(R.layout.bottom_sheet);

        ListView listView = (ListView) findViewById(android.R.id.list);
        if (listView != null) {
            listView.setAdapter(getAdapter());
        }
    }

    private SpeedAdapter getAdapter() {
        if (this.adapter == null) {
            // The list always has exactly one element, the controller singleton, so the sheet
            // shows one row.
            this.adapter = new SpeedAdapter(getContext(), Arrays.asList(PlaybackController.getInstance()));
        }
        return adapter;
    }

    /**
     * Drops the cached adapter so the next getAdapter call creates a new one.
     */
    public void resetAdapter() {
        this.adapter = null;
    }
}
