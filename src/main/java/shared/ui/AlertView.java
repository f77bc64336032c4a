/*
 * Shows a non-cancelable AlertDialog with a title, a message and up to three buttons, and reports
 * the pressed button back through the native nativeOnClose call together with the pointer given at
 * creation. The dialog is built and shown inside a runnable posted through ActivityManager. Each
 * click is translated from the DialogInterface button constant back to the caller's button index,
 * using a mapping that is the inverse of the one used when the buttons were added.
 */
package shared.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import shared.Debug;
import shared.activity.ActivityManager;

public class AlertView implements DialogInterface.OnClickListener
{
	public AlertView(final long nativePointer, final String title, final String message, final String buttons[])
	{
		// Kept outside the runnable so onClick can pass it back to native code.
		_nativePointer = nativePointer;
		
		ActivityManager.Instance.postRunnableOnMainThread(new Runnable()
		{
			public void run()
			{
				Debug.Log("AlertView::AlertView()");
				_alertDialog = new AlertDialog.Builder(ActivityManager.Instance.getMainActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
				_alertDialog.setMessage(message);
				_alertDialog.setTitle(title);
				_alertDialog.setCanceledOnTouchOutside(false);
				_alertDialog.setCancelable(false);
				// Buttons beyond the third are dropped; an empty array gives a dialog with no
				// buttons, which the user cannot close because cancelling is disabled.
				for (int i = 0; i < buttons.length && i < AlertView.MaxButtonCount; ++i)
				{
					String button = buttons[i];
					_alertDialog.setButton(getDialogInterfaceButtonFromButtonIndex(i), button, AlertView.this);
				}
				_alertDialog.show();
			}
		}, true);
	}
	
	private long _nativePointer;
	private AlertDialog _alertDialog;
	private static final int MaxButtonCount = 3;
	
	/**
	 * Index 0 maps to the negative slot, 1 to neutral, and any other index to positive; with
	 * {"Cancel", "OK"}, "OK" lands in the neutral slot.
	 */
	private int getDialogInterfaceButtonFromButtonIndex(int buttonIndex)
	{
		int dialogInterfaceButton;
		
		if (buttonIndex == 0)
		{
			dialogInterfaceButton = DialogInterface.BUTTON_NEGATIVE;
		}
		else if (buttonIndex == 1)
		{
			dialogInterfaceButton = DialogInterface.BUTTON_NEUTRAL;
		}
		else
		{
			dialogInterfaceButton = DialogInterface.BUTTON_POSITIVE;
		}
		return dialogInterfaceButton;
	}
	
	/**
	 * Any constant other than negative or neutral becomes index 2, so a click on the neutral "OK"
	 * from the example above returns 1.
	 */
	private int getButtonIndexFromDialogInterfaceButton(int dialogInterfaceButton)
	{
		int buttonIndex;
		
		if (dialogInterfaceButton == DialogInterface.BUTTON_NEGATIVE)
		{
			buttonIndex = 0;
		}
		else if (dialogInterfaceButton == DialogInterface.BUTTON_NEUTRAL)
		{
			buttonIndex = 1;
		}
		else
		{
			buttonIndex = 2;
		}
		return buttonIndex;
	}

	public void onClick(final DialogInterface dialogInterface, int which)
	{
		ActivityManager.Instance.postRunnableOnMainThread(new Runnable()
		{
			int _which;

			public Runnable init(int which)
			{
				_which = which;
				return this;
			}
			
			public void run()
			{
				Debug.Log("AlertView::onClick()");
				int clickedButtonIndex = getButtonIndexFromDialogInterfaceButton(_which);
				nativeOnClose(_nativePointer, clickedButtonIndex);
			}
		}.init(which));
	}

	
	static public AlertView Create(long nativePointer, String title, String message, String buttons[])
	{
		return new AlertView(nativePointer, title, message, buttons);
	}
	
	private native void nativeOnClose(long nativePointer, int buttonIndex);
}
