/*
 * Full-screen MIDP canvas that shows a centered "Loading..." label over a progress bar sized by
 * MenuListScreen constants; setProgress stores the value and forces an immediate repaint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class LoadingCanvas extends Canvas
{
	// loading progress, 0..1000
	private int progress;

	public final void show( Display display )
	{
		setFullScreenMode( true );

		display.setCurrent( this );
	}

	public final void paint( Graphics g )
	{
		g.setColor( 0x000000 );
		g.fillRect( 0, 0, getWidth(), getHeight() );
		g.setColor( 0xFFFFFF );
		// The text is centered within the current clip region, not the whole canvas.
		g.drawString( "Loading...", g.getClipX() + g.getClipWidth() / 2, 
											g.getClipY() + g.getClipHeight() / 2, Graphics.BASELINE | Graphics.HCENTER );

		int posY = getHeight() - getHeight() / 4;
		// Multiplying before dividing keeps precision: progress 500 with a 100-pixel bar fills 50
		// pixels.
		int filledWidth = MenuListScreen.progressBarWidth * progress / 1000;
		int posX   = ( getWidth() - MenuListScreen.progressBarWidth ) >> 1;
		g.setColor( 0x8C7542 );
		g.fillRect( posX, posY, filledWidth, MenuListScreen.progressBarHeight );
		g.setColor( 0x5A4825 );
		g.fillRect( posX + filledWidth, posY, MenuListScreen.progressBarWidth - filledWidth, MenuListScreen.progressBarHeight );
		g.setColor( 0x000000 );
		// drawRect spans width+1 pixels, so offsets of -1 and +1 frame the bar with a one-pixel
		// border.
		g.drawRect( posX - 1, posY - 1, MenuListScreen.progressBarWidth + 1, MenuListScreen.progressBarHeight + 1 );
	}

	public final void setProgress( int progress )
	{
		this.progress = progress;

		repaint();
		Thread.yield();
		// Blocks until the queued paint finishes, so the bar updates while the caller keeps
		// loading.
		serviceRepaints();
	}
}
