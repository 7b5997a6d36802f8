package com.lanmetra.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ColorUtil;

import java.util.Hashtable;

/**
 * Custom text view used for rendering text in a custom typeface.
 */
public class TypefaceTextView extends TextView {
	/**
	 * An enum that defines how the text will behave if the text is larger than the space it is allowed to render in.
	 */
	public enum FadingEdgeMode {
	    NONE,
	    HORIZONTAL,
	    VERTICAL
	}

    private String fontAssetPath = null;
	private FadingEdgeMode fadingEdge = FadingEdgeMode.NONE;
    /**
     * The cache is static and shared by every instance, keyed by asset path, so each font asset is
     * loaded only once per process.
     */
    private static Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>(3);

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        if (isInEditMode()) {
            return;
        }

		if( attrs != null )
		{
	        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView, defStyle, 0);

			fontAssetPath = a.getString(R.styleable.TypefaceTextView_typefaceAsset);

			if( getText() != null )
			{
				applyTypeface();
			}

			final String fadingEdgeStr = a.getString(R.styleable.TypefaceTextView_typefaceFadingEdge);

			if( fadingEdgeStr != null )
			{
				try
				{
					// Matching is case-insensitive and ignores surrounding spaces. Unknown values
					// are swallowed, leaving the mode at NONE.
					fadingEdge = FadingEdgeMode.valueOf( fadingEdgeStr.trim().toUpperCase() );
				}
				catch( Exception e )
				{ }
			}

			a.recycle();
		}
    }

    private void applyTypeface() {
        if (fontAssetPath != null) {
            Typeface font = typefaceCache.get(this.fontAssetPath);
            if (font == null) {
            	font = Typeface.createFromAsset( getContext().getAssets(), fontAssetPath );
            	typefaceCache.put(fontAssetPath, font);
            }

            setTypeface(font);
            // The path is cleared so the typeface is applied only once per view.
            fontAssetPath = null;
        }
    }

	@Override
	@SuppressWarnings( "deprecation" )
	protected void onLayout( boolean changed, int left, int top, int right, int bottom )
	{
		super.onLayout( changed, left, top, right, bottom );

		if( fadingEdge != FadingEdgeMode.NONE )
		{
			// The shader is recomputed only when the layout changes. A mode set later through
			// setFadingEdge takes effect on the next change.
			if( changed )
			{
				Shader shader = null;
				int color = getCurrentTextColor();

				int width = getMeasuredWidth();
				int height = getMeasuredHeight();

				if( fadingEdge == FadingEdgeMode.HORIZONTAL && getLayout().getLineWidth( 0 ) > width )
				{
					// The horizontal fade is as wide as the view is tall
					int[] colors = new int[] { color, color, ColorUtil.withAlpha( color, 0.0f ) };
					// For example, width 200 and height 40 gives 160 / 200 = 0.8, so the last 40px
					// fade out.
					float[] pos = new float[] { 0.0f, (float) ( width - height ) / (float) width, 1.0f };

					shader = new LinearGradient( 0.0f, 0.0f, width, 0.0f, colors, pos, Shader.TileMode.CLAMP );
				}
				else if( fadingEdge == FadingEdgeMode.VERTICAL )
				{
					// For example, height 100, padding 10 + 10 and line height 20 gives 4 lines
					// that fit.
					int verticalLinesFit = (int)( (float)( height - getPaddingTop() - getPaddingBottom() ) / (float)getLineHeight() );
					if( getLineCount() > verticalLinesFit )
					{
						int[] colors = new int[] { color, color, ColorUtil.withAlpha( color, 0.0f ) };
						// The bottom 12% of the view fades out.
						float[] pos = new float[] { 0.0f, 0.88f, 1.0f };

						shader = new LinearGradient( 0.0f, 0.0f, 0.0f, height, colors, pos, Shader.TileMode.CLAMP );
					}
				}

				// A null shader clears any earlier fade when the text no longer overflows.
				getPaint().setShader( shader );
			}
		}
	}

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // The typeface is applied once non-empty text arrives.
        if(lengthAfter > 0) {
            applyTypeface();
        }
    }

    /**
     * Set how the text should respond if there is too much text to render in the space it is given.  By default the text will
     * not be faded (fading edge mode set to NONE).
     *
     * @param mode Desired FadingEdgeMode mode
     */
	public void setFadingEdge( FadingEdgeMode mode )
	{
		fadingEdge = mode;
	}
}
