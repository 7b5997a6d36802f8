package com.lanmetra.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.ViewUtils;

import java.util.Arrays;

/**
 * Simple text field that shows a fading edge if the text does not fit inside the space it has available.
 */
public class FadingTextView extends RelativeLayout
{
	private boolean clickable = false;

	private Button button = null;
	private TextView textView = null;

	/**
	 * Construct FadingTextView.
	 * 
	 * @param context Valid Context.
	 * @param attrs Set of attributes to initialize view.
	 */
	public FadingTextView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		init( context, attrs, 0 );
	}

	/**
	 * Initialize reference to internal components.
	 * 
	 * @param context Context to use for initializing view.
	 * @param attrs Attributes for initializing view.
	 * @param defStyle Default style.
	 */
	@SuppressWarnings( "deprecation" )
	private void init( Context context, AttributeSet attrs, int defStyle )
	{
		// Inflate layout
		final View mainView = View.inflate( getContext(), R.layout.fadingtextview_widget, null );
		button = (Button) mainView.findViewById( R.id.button );
		textView = (TextView) mainView.findViewById( com.lanmetra.thechurchapp.s_BCR84X.R.id.text );

		if( attrs != null )
		{
			int[] attrsArray = new int[] { android.R.attr.text, android.R.attr.textColor, android.R.attr.textSize };
			// obtainStyledAttributes expects the attribute ids in ascending order. After sorting,
			// getIndex returns a position in this sorted array, so attrsArray[attr] maps it back
			// to the attribute id.
			Arrays.sort( attrsArray );
			TypedArray a = getContext().obtainStyledAttributes( attrs, attrsArray, 0, defStyle );

			// Only attributes actually set in attrs are visited. Any that are missing leave the
			// inner views' own defaults in place.
			for( int i = 0; i < a.getIndexCount(); ++i )
			{
				int attr = a.getIndex( i );

				switch( attrsArray[attr] )
				{
					case android.R.attr.text:
						setText( a.getString( attr ) );
						break;

					case android.R.attr.textColor:
						textView.setTextColor( a.getColor( attr, 0 ) );
						break;

					case android.R.attr.textSize:
						// The size is already converted to pixels here, so it must be applied as
						// COMPLEX_UNIT_PX or it would be scaled a second time.
						setButtonAndTextSize( TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize( attr, 0 ) );
						break;

					default:
						break;
				}
			}

			a.recycle();

			// Properly handle clickable attribute
			setClickable( clickable );
		}

		// The children are looked up before mainView is attached, so the fields are already set
		// when addView triggers layout or drawing.
		addView( mainView );
	}

	/**
	 * Sets both the button and the text views to the same text size.
	 * 
	 * @param unit Desired unit of measure.
	 * @param size Desired size.
	 */
	public void setButtonAndTextSize( int unit, float size )
	{
		button.setTextSize( unit, size );
		textView.setTextSize( unit, size );
	}

	/**
	 * Draw function overridden so we can update the shader for the underlying text view based on how much text we need to display.
	 * 
	 * @param canvas Desired canvas.
	 */
	@Override
	protected void dispatchDraw( Canvas canvas )
	{
		if( textView != null )
		{
			String title = textView.getText().toString();
			// The fade is sized against this layout's measured width, not the inner text view's.
			int viewWidth = getMeasuredWidth();
			float measureWidth = textView.getPaint().measureText( title );
			if( measureWidth > viewWidth )
			{
				int fadingWidth = getResources().getDimensionPixelSize( R.dimen.action_bar_title_fadingedge_width );

				int color = textView.getCurrentTextColor();
				int[] colors = new int[] { color, color, ColorUtil.withAlpha( color, 0.0f ) };
				// The middle stop keeps the text opaque until the last fadingWidth pixels. For
				// example, a 300px view with a 40px fade gives 260 / 300 ≈ 0.867, and the text is
				// fully transparent at the right edge.
				float[] pos = new float[] { 0.0f, (float) ( viewWidth - fadingWidth ) / (float) viewWidth, 1.0f };

				LinearGradient shader = new LinearGradient( 0.0f, 0.0f, viewWidth, 0.0f, colors, pos, Shader.TileMode.CLAMP );
				textView.getPaint().setShader( shader );
			}
			else
			{
				// The shader is cleared when the text fits, so a fade from an earlier, longer
				// title does not persist.
				textView.getPaint().setShader( null );
			}
		}

		// The shader is updated before the children draw, so it takes effect in this same frame.
		super.dispatchDraw( canvas );
	}

	/**
	 * Used to determine if the entire FadingTextView widget is clickable.
	 * 
	 * @return True if clickable, false otherwise.
	 */
	@Override
	public boolean isClickable()
	{
		return clickable;
	}

	/**
	 * Use to set whether or not the entire FadingTextView is clickable.
	 * 
	 * @param clickable True if you want FadingTextView clickable, false otherwise.
	 */
	@Override
	public void setClickable( boolean clickable )
	{
		this.clickable = clickable;

		ViewUtils.setClickableAppearance( button, clickable );

		button.setClickable( clickable );
	}

	/**
	 * Sets the text color for the button.
	 * 
	 * @param color Desired new color.
	 */
	public void setForegroundColor( int color )
	{
		textView.setTextColor( color );
		ViewUtils.setForegroundColor( button, color );
	}

	/**
	 * Implementation detail: Makes the button respond to onClick events.
	 * 
	 * @param listener Valid listener.
	 */
	@Override
	public void setOnClickListener( View.OnClickListener listener )
	{
		// The listener is attached to the inner button only. The layout itself receives no click
		// listener.
		button.setOnClickListener( listener );
	}

	/**
	 * Sets the text for the button.
	 * 
	 * @param text Desired new text to display.
	 */
	public void setText( String text )
	{
		button.setText( text );
		textView.setText( text );
	}

	/**
	 * Set the text size of the button.
	 * 
	 * @param size Desired text size.
	 */
	public void setTextSize( float size )
	{
		// setTextSize(float) uses the TextView default unit, scaled sp, unlike
		// setButtonAndTextSize.
		button.setTextSize( size );
		textView.setTextSize( size );
	}
}
