/*
 * Pairs a command name and help summary with the listener that runs it; performAction calls that
 * listener with a null event, so listeners must not read the event.
 */
package com.lordenia.rlk;

import java.awt.event.ActionListener;

class DebugCommand
{
	private ActionListener mActionListener;
	private String mName;
	private String mSummary;

	public DebugCommand(ActionListener aLst, String name, String summary)
	{
		mName = name;
		mActionListener = aLst;
		mSummary = summary;
	}

	public void performAction()
	{
		mActionListener.actionPerformed(null);
	}

	public String getName()
	{
		return mName;
	}

	public String getSummary()
	{
		return mSummary;
	}

}
