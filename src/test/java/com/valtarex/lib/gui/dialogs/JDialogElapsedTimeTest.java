/*
 * Drives the elapsed-time dialog on the Swing thread and checks its label over time. Both the
 * cancel button and the Escape key reach the listener and set a flag that checkCancelButton
 * reports once and then clears. Hiding the dialog stops the counter.
 */
package com.valtarex.lib.gui.dialogs;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class JDialogElapsedTimeTest
{
	static String label(final JDialogElapsedTime dialog) throws Exception
	{
		final String[] asz = new String[1];
		// The label is read on the event thread through invokeAndWait, so the test sees the
		// current text. The one-element array carries the result out of the anonymous class.
		SwingUtilities.invokeAndWait( new Runnable() { public void run() { asz[0] = dialog.jLabelElapsedTime.getText(); } } );
		return asz[0];
	}

	@Test(timeout = 30000)
	public void countsSecondsAndReportsEachWayToCancel() throws Exception
	{
		JFrame frame = new JFrame( "owner" );
		final JDialogElapsedTime dialog = new JDialogElapsedTime( frame, "Connecting", "Opening the session" );
		final AtomicInteger cancels = new AtomicInteger();
		dialog.addListener( new ActionListener() { public void actionPerformed(ActionEvent e) { cancels.incrementAndGet(); } } );
		dialog.addMessage( "detail", "Logging in" );
		dialog.showMessageForKey( "detail" );

		SwingUtilities.invokeAndWait( new Runnable() { public void run() { dialog.setVisible( true ); } } );
		Thread.sleep( 400 );
		// At about 0.4 seconds no full second has passed and the label still says "Please
		// wait...". About 1.4 seconds in, it reads 1.
		assertEquals( "Please wait...", label( dialog ) );
		Thread.sleep( 1000 );
		assertEquals( "1 seconds elapsed", label( dialog ) );

		dialog.jButtonCancel.doClick();
		assertTrue( dialog.checkCancelButton() );
		// Reading the flag clears it, so the second check after one click gives false.
		assertFalse( dialog.checkCancelButton() );

		ActionListener escape = dialog.getRootPane().getActionForKeyStroke( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ) );
		// The Escape action is taken from the root pane's key bindings and invoked directly with
		// the ESCAPE_KEY command. That makes the second cancel, so the listener count becomes 2.
		escape.actionPerformed( new ActionEvent( dialog, ActionEvent.ACTION_PERFORMED, JDialogCentered.ESCAPE_KEY ) );
		assertTrue( dialog.checkCancelButton() );
		assertEquals( 2, cancels.get() );

		SwingUtilities.invokeAndWait( new Runnable() { public void run() { dialog.setVisible( false ); } } );
		String szStopped = label( dialog );
		// More than a second passes after hiding, yet the label must not change.
		Thread.sleep( 1200 );
		assertEquals( szStopped, label( dialog ) );
		dialog.dispose();
		frame.dispose();
	}
}
