/*
 * Checks the single-instance guard. A second ShowDuplicateApp under the same name throws
 * ExceptionUserCancelled, whether or not the first copy registered a window, and a first copy's
 * iconified frame comes back to NORMAL. After Unregister the name can be taken again. Each test
 * uses its own name.
 */
package com.valtarex.lib.gui;

import static org.junit.Assert.*;

import com.valtarex.lib.exceptions.ExceptionUserCancelled;

import java.awt.Frame;

import javax.swing.JFrame;

import org.junit.Test;

public class ShowDuplicateAppTest
{
	@Test(timeout = 60000)
	public void secondCopyRestoresTheFirstAndIsCancelled() throws Exception
	{
		JFrame frame = new JFrame( "first copy" );
		frame.setSize( 200, 100 );
		frame.setVisible( true );
		// The frame is iconified first, so a later NORMAL state proves the restore happened.
		frame.setState( Frame.ICONIFIED );
		ShowDuplicateApp first = new ShowDuplicateApp( "ShowDuplicateAppTest", frame );

		try
		{
			new ShowDuplicateApp( "ShowDuplicateAppTest", false );
			fail( "a second copy must not start" );
		}
		catch (ExceptionUserCancelled ex)
		{
		}
		assertEquals( Frame.NORMAL, frame.getState() );

		first.Unregister();
		// After the first copy unregisters, a new copy under that name starts; it is unregistered
		// at once to free the name.
		new ShowDuplicateApp( "ShowDuplicateAppTest", false ).Unregister();
		frame.dispose();
	}

	@Test(timeout = 60000)
	public void aFirstCopyWithoutAWindowIsFoundToo() throws Exception
	{
		ShowDuplicateApp first = new ShowDuplicateApp( "ShowDuplicateAppTest.noWindow", false );
		try
		{
			new ShowDuplicateApp( "ShowDuplicateAppTest.noWindow", false );
			fail( "a second copy must not start" );
		}
		catch (ExceptionUserCancelled ex)
		{
		}
		first.Unregister();
	}
}
