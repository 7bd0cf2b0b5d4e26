/*
 * Holds one image, given directly or loaded by file name, for frame drawing.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Sprite
{
	public Image	image;
	
	public Sprite( Image i )
	{
		image = i;
	}

	public Sprite( String filename )
	{
		this( GameCanvas.loadImage( filename ) );
	}
}
