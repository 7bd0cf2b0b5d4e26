package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* Bitmap font and sprite frame set loaded from resource files.
*/
public class FrameFont
{
	/**
	 * Each entry is an Object[6] built by registerFont and shared by every FrameFont made with the
	 * (id, overload) constructor.
	 */
	private static Vector fonts;

	public int measureChars( char[] cBuff, int startIndex, int charCount )
	{
		return drawText( null, cBuff, startIndex, charCount, 0, 0, 0 );
	}

	/**
	 * Frame records start at index 3 and take 7 shorts each, so frame 2 starts at 3 + 14 = 17;
	 * width is the third short.
	 */
	public int getFrameWidth( int frameID )
	{
		short[] data = getFrameData();
		return data[ 3 + frameID * 7 + 2 ];
	}

	public int getFrameHeight( int frameID )
	{
		short[] data = getFrameData();
		return data[ 3 + frameID * 7 + 3 ];
	}

	/**
	 * Image count, frame count and vertex count come first, then 7 shorts per frame; 10 frames
	 * give 3 + 70 = 73.
	 */
	public static int headerSize( short[] data )
	{
		return 3 + data[ 1 ] * 7;
	}

	/**
	 * Adds 2 shorts per vertex after the frame records, giving the start of the 5-short image
	 * records; 10 frames and 4 vertices give 73 + 8 = 81.
	 */
	private static int dataOffset( short[] data )
	{
		return ( 3 + data[ 1 ] * 7 + ( data[ 2 ] << 1 ) );
	}

	public static FrameFont loadFont( String fontFile, String textureFile, short[] frameData )
	{
		return loadSpriteFont( fontFile, textureFile, null, -1, null );
	}

	public void drawChars( Graphics g, char[] cBuff, int startIndex, int charCount, int x, int y, int align )
	{
		drawText( g, cBuff, startIndex, charCount, x, y, align );
	}

	public void drawString( Graphics g, final String text, int x, int y, int align )
	{
		char[] cBuff = text.toCharArray();
		drawChars( g, cBuff, 0, cBuff.length, x, y, align );
	}

	public int measureString( final String text, int startIndex, int noOfChars )
	{
		char[] cBuff = new char[ noOfChars ];

		text.getChars( startIndex, startIndex + noOfChars, cBuff, 0 );

		return measureChars( cBuff, 0, noOfChars );
	}

	/**
	 * Slot 0 holds the packed short table and slot 2 the sprite array that drawFrame indexes by
	 * image record.
	 */
	private FrameFont( final short[] data, int[] frameIDs, Sprite[] sprites )
	{
		this( 3 );
		this.data[ 0 ] = data;
		this.data[ 1 ] = null;
		this.data[ 2 ] = sprites;
	}

	public Object[] data;

	/**
	 * len is the slot count; the (id, overload) constructor needs only slot 0 for the shared font
	 * entry.
	 */
	public FrameFont( int len )
	{
		data = new Object[ len ];
	}

	public short[] getFrameData()
	{
		return ( short[] ) data[ 0 ];
	}

	public int getLineHeight()
	{
		Object[] fnt = ( Object[] ) data[ 0 ];
		return ( ( int[] ) fnt[ 0 ] )[ 0 ];
	}

	private int getCellHeight()
	{
		Object[] fnt = ( Object[] ) data[ 0 ];
		return ( ( int[] ) fnt[ 0 ] )[ 1 ];
	}

	/**
	 * With a null Graphics nothing is drawn and only the advance is summed, which is how string
	 * widths are measured.
	 */
	private int drawText( Graphics g, final char[] cBuff, int startIndex, int charCount, int x, int y, int align )
	{
		final boolean underlined = ( align & 0x80 ) != 0;
		boolean shadow = ( align & 0x100 ) != 0;
		final boolean strikethrough = ( align & 0x200 ) != 0;

		Object[] fnt = ( Object[] ) data[ 0 ];
		int[] fontInfo = ( int[] ) fnt[ 0 ];

		int incX = fontInfo[ 2 ]; //font incx
		int spaceWidth = fontInfo[ 3 ];
		String gfxCharMap = ( String ) fnt[ 1 ];

		// Clears the underlined, shadow and strikethrough bits so only the MIDP anchor bits reach the
		// alignment checks.
		align &= ~0x380;

		int prev_clipX = 0;
		int prev_clipY = 0;
		int prev_clipWidth = 0;
		int prev_clipHeight = 0;
		int cellHeight = 0;
		short[] glyphPositions = ( short[] ) fnt[ 2 ];
		int posX = 0;
		Image image = ( Image ) fnt[ 4 ];
		int imageWidth = image.getWidth();

		// The clip is saved because each glyph narrows it to its own cell, and it is restored
		// after every glyph and at the end.
		if ( g != null )
		{
			// Drawing
			prev_clipX = g.getClipX();
			prev_clipY = g.getClipY();
			prev_clipWidth = g.getClipWidth();
			prev_clipHeight = g.getClipHeight();

			cellHeight = fontInfo[ 0 ];

			if ( ( align & Graphics.BOTTOM ) != 0 )
				y -= cellHeight;
			else if ( ( align & Graphics.BASELINE ) != 0 )
				y -= getCellHeight();

			int stringWidth;
			// Left alignment with nothing underlined needs no width, so the measuring pass is skipped.
			if ( ( align & 0xD ) == Graphics.LEFT && !underlined )
			{
				// No need to know so we save a little time...
				stringWidth = -1;
			}
			else
			{
				// String alignment requested
				stringWidth = drawText( null, cBuff, startIndex, charCount, x, y, Graphics.TOP | Graphics.LEFT );
			}

			switch ( align & 0xD )
			{
				case Graphics.RIGHT:
					x -= stringWidth;
					break;
				case Graphics.HCENTER:
					x -= stringWidth / 2;
					break;
			}

			if ( underlined )
			{
				int clr = g.getColor();
				int underLineY = y + getCellHeight() + 1;

				if ( shadow )
				{
					g.setColor( clr ^ 0xFFFFFF );
					g.fillRect( x + 1, underLineY + 1, stringWidth, 1 );
					g.setColor( clr );
				}

				g.fillRect( x, underLineY, stringWidth, 1 );
			}
		}

		// Main loop
		for ( int i = startIndex, len = startIndex + charCount; i < len; ++i )
		{
			int lIdx = gfxCharMap.indexOf( cBuff[ i ] );

			if ( lIdx >= 0 )
			{
				int glyphEnd = glyphPositions[ lIdx + 1 ];

				// A glyph end that lands exactly on a row edge is reduced by that row's padding
				// from registerFont, so the width excludes the row-end gap.
				if ( ( glyphEnd % imageWidth ) == 0 )
				{
					glyphEnd -= ( ( short[] ) fnt[ 5 ] )[ ( glyphEnd - 1 ) / imageWidth ];
				}

				// The mask keeps the width non-negative when the difference wraps in short
				// arithmetic.
				int charWidth = ( glyphEnd - glyphPositions[ lIdx ] ) & 0xFFFF;

				if ( g != null )
				{
					// Render the character, clipped to its cell in the glyph image
					g.setClip( prev_clipX, prev_clipY, prev_clipWidth, prev_clipHeight );
					int px = x + posX;
					g.clipRect( px, y, charWidth, cellHeight );
					// Positions run across rows: x is the position modulo image width and the row
					// is the position divided by it, times the cell height.
					g.drawImage( image, px - glyphPositions[ lIdx ] % imageWidth, y - ( glyphPositions[ lIdx ] / imageWidth ) * cellHeight, Graphics.TOP | Graphics.LEFT );
				}
				posX += charWidth;
			}
			else
			{
				// Space
				posX += spaceWidth;
			}

			// Every character, glyph or space, is followed by the incX gap.
			posX += incX;
		}

		// The gap after the last character is removed; widths 5, 6 and 4 with incX 1 give 18 - 1 =
		// 17. An empty run returns 0.
		if ( charCount > 0 )
		{
			posX -= incX;
		}

		if ( g != null )
		{
			g.setClip( prev_clipX, prev_clipY, prev_clipWidth, prev_clipHeight );

			if ( strikethrough )
			{
				g.fillRect( x, y + getCellHeight() / 2, posX, 1 );
			}
		}
		return posX;
	}

	// Alternative constructor: uses the registered graphical font whose
	// id list contains the given id.

	public FrameFont( int id, boolean overload )
	{
		this( 1 );

		int len = fonts.size();
		for ( int i = 0; i < len; ++i )
		{
			Object[] fnt = ( Object[] ) fonts.elementAt( i );
			// Slot 3 of each entry holds the ids passed to registerFont.
			int[] fontDataIDs = ( int[] ) fnt[ 3 ];
			for ( int j = 0; j < fontDataIDs.length; ++j )
			{
				if ( fontDataIDs[ j ] == id )
				{
					data[ 0 ] = fnt;
					return;
				}
			}
		}

		// If nothing was found, spawn exception
		throw new IllegalArgumentException( "No overloaded graphical font found with id = " + id );
	}

	// Registers a graphical font (fontFile + ".font" and fontFile + ".png")
	// for the given font ids.

	public static void registerFont( int[] fontDataIDs, final String fontFile )
	{
		if ( fonts == null )
		{
			fonts = new Vector();
		}

		final String lFontFile = fontFile + ".font";
		final String lGfxFile = fontFile + ".png";

		DataInputStream dis = null;
		System.gc();
		Object[] fnt = null;

		Image img = GameCanvas.loadImage( lGfxFile );

		try
		{
			dis = GameCanvas.openStream( lFontFile );
			// The file holds one ignored byte, width, height, space width, a signed gap, the UTF
			// glyph map, then one unsigned width byte per glyph.
			dis.readUnsignedByte(); // unused header byte
			// Read width
			int width = dis.readUnsignedByte();
			int height = dis.readUnsignedByte(); // font cell height
			int spaceWidth = dis.readUnsignedByte(); // advance for characters not in the glyph map
			int incX = dis.readByte(); // font gap / x increment

			String glyphMap = dis.readUTF(); // Read the glyphmap

			// Read widths for every char
			short[] posX = new short[ glyphMap.length() + 1 ];
			short[] extraSpaces = new short[ img.getHeight() / width ];
			int origWidth = img.getWidth();
			int nextPart = origWidth;

			for ( int i = 1; i < posX.length; ++i )
			{
				posX[ i ] = ( short ) ( ( short ) dis.readUnsignedByte() + posX[ i - 1 ] );

				// A glyph that would cross the right edge of the image is pushed to the next row;
				// the skipped amount is stored per row so drawText can correct the width.
				if ( posX[ i ] > nextPart )
				{
					// The glyph crosses into the next row of the image
					short extra = ( short ) ( nextPart - posX[ i - 1 ] );
					extraSpaces[ ( nextPart - 1 ) / img.getWidth() ] = extra;
					nextPart += img.getWidth();

					posX[ i - 1 ] += extra;
					posX[ i ] += extra;
				}
			}
			dis.close();
			dis = null;

			fnt = new Object[ 6 ];
			fnt[ 5 ] = extraSpaces;
			// Order matters to drawText: width, height, incX, spaceWidth.
			fnt[ 0 ] = new int[]
			{
				width, height, incX, spaceWidth
			};
			fnt[ 1 ] = glyphMap;
			fnt[ 2 ] = posX;
			fnt[ 4 ] = img;
		}
		catch ( Exception e )
		{
			if ( dis != null )
			{
				try
				{
					dis.close();
				}
				catch ( Exception closeError )
				{
				}
			}
			fnt = null;
			e.printStackTrace();
		}

		if ( fnt != null )
		{
			fnt[ 3 ] = fontDataIDs;
			fonts.addElement( fnt );
		}
	}

	/**
	 * Searches the frame's reference list for entries equal to imageIndex; with frameInfo it fills
	 * offsets and size of the first match, otherwise returns null when no match exists.
	 */
	public int[] findCharInfo( int[] frameInfo, int frameID, final int imageIndex )
	{
		final short[] data = getFrameData();
		int frameOffset = 3 + frameID * 7;
		int spriteID = -1;
		int sprRefCount = 0;
		final short sprRefPtr = data[ frameOffset + 5 ];
		final short noOfSpriteRefs = data[ frameOffset + 6 ];
		for ( int i = 0; i < noOfSpriteRefs; ++i )
		{
			int consOffset = sprRefPtr + ( i << 2 );
			if ( data[ consOffset ] == imageIndex )
			{
				if ( frameInfo != null )
				{
					frameInfo[ 0 ] = data[ consOffset + 1 ];
					frameInfo[ 1 ] = data[ consOffset + 2 ];
					int refImageOffset = dataOffset( data ) + data[ consOffset ] * 5;
					frameInfo[ 2 ] = data[ refImageOffset + 3 ];
					frameInfo[ 3 ] = data[ refImageOffset + 4 ];
					spriteID = i;
					break;
				}
				sprRefCount++;
			}
		}
		if ( frameInfo != null )
			sprRefCount = spriteID;
		// If we cannot find char, return null
		if ( sprRefCount < 0 ) frameInfo = null;
		return frameInfo;
	}

	/**
	 * Returns bit 1 if a sprite was drawn and bit 2 if a reference was missing; a negative frameID
	 * returns 2 without drawing.
	 */
	public int drawFrame( Graphics g, int frameID, int paletteID, int x, int y )
	{
		int ret = 0;

		if ( frameID < 0 )
		{
			System.out.println( "WARNING: attempted to render invalid Spac frameId: " + frameID );
			return 2;
		}

		// Decode the frame data
		final short[] data = getFrameData();
		paletteID = ( paletteID == -1 ) ? frameID : paletteID;

		int offset = 3 + frameID * 7; // Offsets to memory area at pointer 0
		short subFrame = data[ offset + 4 ];

		// A sub-frame of -1 means none; otherwise it is drawn first, so this frame's pieces appear
		// on top of it.
		if ( subFrame != -1 )
		{
			ret |= drawFrame( g, subFrame, paletteID, x, y );
		}

		short vertPos = data[ offset + 5 ];
		final short noOfVertPos = data[ offset + 6 ];
		Sprite[] spriteRef = ( Sprite[] ) this.data[ 2 ];
		final int sprRefOffs = dataOffset( data );
		for ( int i = 0; i < noOfVertPos; ++i )
		{
			// Each reference takes 4 shorts: image index, x offset, y offset, transform.
			int idx = vertPos + ( i << 2 );

			int refImageOffset = sprRefOffs + data[ idx ] * 5;

			short srcX = data[ refImageOffset + 1 ];
			short srcY = data[ refImageOffset + 2 ];
			short wValue = data[ refImageOffset + 3 ];
			short hValue = data[ refImageOffset + 4 ];

			// Transform was already mapped to a MIDP sprite transform when loading
			int transform = data[ idx + 3 ];

			short paletteNo = data[ refImageOffset ];

			// Image records with a texture number of 240 and above carry no sprite and are skipped.
			if ( paletteNo >= 240 )
			{
				continue;
			}
			final Sprite sprImage = spriteRef[ paletteNo ];
			int refX = x + data[ idx + 1 ];
			int refY = y + data[ idx + 2 ];

			if ( sprImage == null )
			{
				System.out.println( "WARNING: attempted to render a frame referencing a null sprite: " + frameID );
				ret |= 2;
				continue;
			}

			ret |= 1;
			g.drawRegion( sprImage.image, srcX, srcY, wValue, hValue, transform, refX, refY, Graphics.TOP | Graphics.LEFT );
		}

		return ret;
	}

	/** Creates a new sprite frame font.
	 * utf8filename is a comma-separated list of image files, one per sprite.
	 * An entry containing "mask" reloads the previous file and leaves its own
	 * slot empty. If patchCount is positive, it sets the number of sprite slots.
	 * Returns null if loading fails.
	 */

	public static FrameFont loadSpriteFont( String datFilename, String utf8filename, short[] patchIDs, int patchCount, int[] newIndices )
	{
		FrameFont newFont = null;
		DataInputStream dis = null;

		try
		{
			// Count the files in the list
			int fileCount = 0;
			// Counts comma-separated names; "a.png,b.png" gives 2, and an empty or null list gives
			// 0.
			if ( utf8filename != null && utf8filename.length() != 0 )
			{
				int idx = -1;
				fileCount = 1;
				for ( ;; )
				{
					idx = utf8filename.indexOf( ',', idx + 1 );
					if ( idx == -1 )
					{
						break;
					}
					fileCount++;
				}
			}

			// Create the image texture buffer
			Sprite[] sprites = null;
			// Fixed number of sprite slots requested
			if ( patchCount > 0 )
			{
				if ( patchCount > 0 )
					sprites = new Sprite[ patchCount ];
			}
			// One slot per listed file
			else if ( fileCount != 0 )
			{
				sprites = new Sprite[ fileCount ];
			}

			// Now load the images			
			String prevFile = null;
			int fileStart = 0;
			for ( int fileIdx = 0; fileIdx < fileCount; fileIdx++ )
			{
				boolean isMask = false;
				int fileEnd = utf8filename.indexOf( ',', fileStart );
				if ( fileEnd == -1 )
				{
					fileEnd = utf8filename.length();
				}
				String file = utf8filename.substring( fileStart, fileEnd );

				// A mask entry reloads the previous file into the previous slot and leaves its own
				// slot null.
				if ( file.indexOf( "mask" ) != -1 && fileIdx > 0 )
				{
					isMask = true;
					Image image = GameCanvas.loadImage( prevFile );
					sprites[ fileIdx - 1 ] = new Sprite( image );
				}
				fileStart = fileEnd + 1;

				try
				{
					System.gc();
					Sprite sprite = null;
					if ( !isMask )
					{
						// An empty name between commas leaves its slot null.
						if ( file.length() > 0 )
							sprite = new Sprite( file );
						else
							sprite = null;
					}
					sprites[ fileIdx ] = sprite;
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
				prevFile = file;
			}

			// Load the frame font
			dis = GameCanvas.openStream( datFilename );

			// Determine size for frame array
			int frameSize = GameCanvas.readValue( dis, 1 ) + 3 + 200;
			short[] header = new short[ frameSize ];

			// Pack flags: two bits for the stored size of each kind of value
			short pack = GameCanvas.readValue( dis, 1 );

			// Transform flags collected per sprite
			int[] vFrames = null;
			if ( patchCount > 0 )
			{
				if ( patchCount != 0 )
					vFrames = new int[ patchCount ];
			}
			else if ( fileCount != 0 )
			{
				vFrames = new int[ fileCount ];
			}

			// Size of image counts and image indices
			final int maxPaletteEntries = pack & 0x03;
			// Number of images needed
			final short noOfImages = GameCanvas.readValue( dis, maxPaletteEntries );
			header[ 0 ] = noOfImages;
			// Number of frames needed
			final int frameCountPack = pack >>> 6 & 0x03;
			final short frameCount = GameCanvas.readValue( dis, frameCountPack );
			header[ 1 ] = frameCount;
			// Number of vertices needed
			int noOfVertices = dis.readUnsignedShort();
			header[ 2 ] = ( short ) noOfVertices;
			final int refImagesPos = pack >>> 4 & 0x03;

			// Image records begin after the frame and vertex records, so frame reference lists can
			// be appended after them in one pass.
			final int imagesOffset = 3 + frameCount * 7 + noOfVertices * 2;
			int currentImage = imagesOffset;

			// images
			final int texXSizeType = pack >>> 2 & 0x03;
			int i, j;

			// Images
			for ( i = 0; i < noOfImages; i++ )
			{
				short texNo = GameCanvas.readValue( dis, 0 );
				header[ currentImage++ ] = texNo;

				// Texture numbers of 240 and above store one 32-bit value split into low and high
				// shorts.
				if ( texNo < 240 )
				{
					header[ currentImage++ ] = GameCanvas.readValue( dis, texXSizeType );
					header[ currentImage++ ] = GameCanvas.readValue( dis, texXSizeType );
				}
				else
				{
					int tmp = dis.readInt();
					header[ currentImage++ ] = ( short ) tmp;
					header[ currentImage++ ] = ( short ) ( tmp >> 16 );
				}

				header[ currentImage++ ] = GameCanvas.readValue( dis, refImagesPos );
				header[ currentImage++ ] = GameCanvas.readValue( dis, refImagesPos );
			}

			final int offsetBitsPack = pack >>> 8 & 0x03;
			final int vertexRefLenPack = pack >>> 12 & 0x03;
			final int frameRefPosPack = pack >>> 10 & 0x03;
			final int vertexRefPosPack = pack >>> 14 & 0x03;

			int offset = 3;

			// Frames
			for ( i = 0; i < frameCount; ++i )
			{
				short vertexRefLen = GameCanvas.readValue( dis, vertexRefLenPack );
				header[ offset++ ] = GameCanvas.readValue( dis, offsetBitsPack );
				header[ offset++ ] = GameCanvas.readValue( dis, offsetBitsPack );
				header[ offset++ ] = GameCanvas.readValue( dis, frameRefPosPack );
				header[ offset++ ] = GameCanvas.readValue( dis, frameRefPosPack );
				// Sub frame
				header[ offset++ ] = GameCanvas.readValue( dis, frameCountPack );

				// The frame's references start at the current write position, so each frame's list
				// stays contiguous.
				header[ offset++ ] = ( short ) currentImage;
				header[ offset++ ] = vertexRefLen;
				for ( j = 0; j < vertexRefLen; ++j )
				{
					// Image index
					header[ currentImage ] = GameCanvas.readValue( dis, maxPaletteEntries );
					// Image records are 5 shorts, so index points at the referenced image's
					// texture number.
					int index = imagesOffset + header[ currentImage++ ] * 5;

					// Read positions
					header[ currentImage++ ] = GameCanvas.readValue( dis, vertexRefPosPack );
					header[ currentImage++ ] = GameCanvas.readValue( dis, vertexRefPosPack );
					int mapped = 0;

					int transform = GameCanvas.readValue( dis, 0 );
					short refSpr = header[ index ];
					// Remember the transforms used by each sprite
					if ( vFrames != null )
					{
						// Transforms are OR-ed per sprite slot; sprite numbers beyond the slot
						// count are not recorded.
						if ( refSpr < vFrames.length )
						{
							vFrames[ refSpr ] |= transform;
						}
					}
					// Map to MIDP sprite transforms
					switch ( transform )
					{
						case 2:
							mapped = 5; // TRANS_ROT90
							break;
						case 4:
							mapped = 3; // TRANS_ROT180
							break;
						case 8:
							mapped = 6; // TRANS_ROT270
							break;
						case 16:
							mapped = 2; // TRANS_MIRROR
							break;
						case 32:
							mapped = 7; // TRANS_MIRROR_ROT90
							break;
						case 64:
							mapped = 1; // TRANS_MIRROR_ROT180
							break;
						case 128:
							mapped = 4; // TRANS_MIRROR_ROT270
							break;
						// Unlisted transform values map to 0, no transform.
						default:
							break;
					}


					header[ currentImage++ ] = ( short ) mapped;
				}
			}

			// Each vertex stores a pointer and a count, followed by 4 shorts per entry.
			for ( i = 0; i < noOfVertices; i++ )
			{
				header[ offset++ ] = ( short ) currentImage;

				short palCount = GameCanvas.readValue( dis, 1 );

				header[ offset++ ] = palCount;

				for ( j = 0; j < palCount; ++j )
				{
					header[ currentImage++ ] = GameCanvas.readValue( dis, frameCountPack );
					header[ currentImage++ ] = GameCanvas.readValue( dis, 1 );
					header[ currentImage++ ] = GameCanvas.readValue( dis, 2 );
					header[ currentImage++ ] = GameCanvas.readValue( dis, 2 );
				}
			}

			newFont = new FrameFont( header, null, sprites );
			dis.close();
		}
		catch ( Exception e )
		{
			Exception error = e;
			// The stream is closed only if construction failed; a close error replaces the
			// reported exception, and null is returned.
			if ( newFont == null && dis != null )
			{
				try
				{
					dis.close();
				}
				catch ( Exception closeError )
				{
					error = closeError;
				}
			}
			error.printStackTrace();
		}

		return newFont;
	}


}
