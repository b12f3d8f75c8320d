package callera.sw.app.tasks;

import callera.sw.editors.animation.FrameImportDialog;

/**
 * Runs the import a FrameImportDialog was set up for off the event thread, then lets the dialog
 * finish (mark the document dirty and close) once it is done, or be used again if it failed.
 */
public final class FrameImportTask extends CalleraWorker
{
	private final FrameImportDialog dialog;

	public FrameImportTask(FrameImportDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public Integer doInBackground()
	{
		setMessage(lang.get("msg.importing"));
		dialog.runImport();
		return 0;
	}

	@Override
	public void done(boolean status)
	{
		super.done(status);

		if(status)
		{
			dialog.finishImport();
		}

		else
		{
			dialog.importFailed();
		}
	}
}
