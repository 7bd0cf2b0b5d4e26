package unnamed;

/** Simple class for a block of text */
public final class TextBlock
{
	/**
	 * Public fields set and read by callers; nothing here enforces consistency.
	 */
	public FrameFont font;
	public char[][] lines;
	public int layout;
	public char[][] titleLines;
	public int maxWidth;
	public int iconFrame;
	public int width;
}
