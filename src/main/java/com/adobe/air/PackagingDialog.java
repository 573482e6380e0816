package com.adobe.air;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

/**
 * Tells the user, in a Swing message dialog, that a package was written; quiet where there is no display.
 */
public class PackagingDialog
{
	/** The id of the application being packaged, if known. */
	public static String applicationId;

	/** Forgets the application of an earlier package. */
	public static void init()
	{
		applicationId = null;
	}

	public static boolean isSuppressed()
	{
		return GraphicsEnvironment.isHeadless();
	}

	public void show(String appId, String message)
	{
		JOptionPane.showMessageDialog(null, message, appId, JOptionPane.INFORMATION_MESSAGE);
	}
}
