/*
 * Shows the startup image by setting it as an ordinary image resource; this view does no frame
 * stepping of its own.
 */
package tw.torsarix;

import android.content.Context;
import android.widget.ImageView;

/**
 * The view on Main's loading screen that shows the startup GIF.
 */
public class GifView extends ImageView
{
	public GifView(Context context)
	{
		super(context);
	}

	public void setGifResource(int resId)
	{
		setImageResource(resId);
	}
}
