/*
 * Shows a non-modal progress dialog and fetches a list of files one after another on a SwingWorker
 * background thread. For each file it starts a download, polls its state every 100 ms, and passes
 * the file counter, sizes, remaining time and percentage to the dialog through invokeLater. A
 * finished download is written to its destination path, with parent directories created first. A
 * failed download shows an error dialog and moves on to the next file, while a write error ends
 * the whole run. In every case done() disposes the dialog and then runs the caller's callback on
 * the EDT.
 */
package callera.sw.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import callera.sw.loc.LanguagePack;
import callera.sw.util.dg.MessageDialog;
import callera.thirdparty.pulpcore.net.Download;

/**
 * Downloads a list of files in sequence.
 */
public final class MultiFileDownloader
{
	private MultiFileDownloader() {} // static only
	
	private static final LanguagePack lang = LanguagePack.get();
	private static final Logger log = Logger.getLogger(MultiFileDownloader.class);

	/**
	 * Holds one entry: the URL fetched, the text shown under the file counter and in the failure
	 * message, and the save path. The path must have a parent directory part, because the worker
	 * calls getParentFile().mkdirs() on it.
	 */
	public static class FileToDownload
	{
		private final String url;
		private final String description;
		private final String destination;
		
		public FileToDownload(String url, String description, String destination)
		{
			this.url = url;
			this.description = description;
			this.destination = destination;
		}
	}
	
	/**
	 * Starts downloading the given files in a background thread.
	 * This method returns immediately. When done, runs the given runnable on the EDT.
	 * 
	 * @param files The list of files to download and their progress description
	 */
	public static void downloadFiles(String title, final ArrayList<FileToDownload> files, final Runnable doWhenDone)
	{
		final ProgressDialog dg = new ProgressDialog(title);
			
		// Queued behind the current EDT work, so the dialog is raised and repainted once
		// setVisible has shown it.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				dg.toFront();
				dg.repaint();
			}
		});
		
		dg.setVisible(true);
		
		// Created on the caller's thread and consumed only by the worker, so the list must not be
		// changed while the download runs.
		final Iterator<FileToDownload> toDownload = files.iterator();
		
		SwingWorker<Integer, Void> worker = new SwingWorker<Integer, Void>()
		{
			// pct is the last whole percentage sent to the dialog and is reset for each file.
			// counter is the 1-based number of the current file.
			int pct = 0;	
			int counter = 1;
			int totalFiles = 1;
			
			@Override
			public Integer doInBackground()
			{
				totalFiles = files.size();
				
				while(toDownload.hasNext())
				{
					final FileToDownload file = toDownload.next();
					final int fileNo = counter;
					final Download d = Download.startDownload(file.url);			
					pct = 0;				

					try
					{
						// Waits until the EDT has repainted the dialog, then pauses 50 ms, so the
						// dialog is drawn before polling begins.
						SwingUtilities.invokeAndWait(new Runnable()
						{
							public void run()
							{
								dg.repaint();
							}
						});
						
						Thread.sleep(50);
					}
					
					catch(InvocationTargetException e)
					{
						log.error(e.getMessage(), e);
					}				
					
					catch(InterruptedException e)
					{
						log.error(e.getMessage(), e);
					}
					
					Thread.yield();		
						
					SwingUtilities.invokeLater(new Runnable() 
					{										
						public void run()
						{
							// Uses fileNo rather than counter, because counter is incremented
							// before this runnable may run and would then show the next number.
							dg.updateFile(fileNo, totalFiles, file.description);
						}
					});
					
					// 2 = download finished
					while(d.getState() != 2)
					{
						//update progress bar
						int newpct = (int) Math.floor((100 * d.getPercentDownloaded()));
						
						// Posts only when the whole percentage rises. For example, 0.423 gives 42,
						// which is above 41 and is posted, while a second 42 posts nothing. This
						// keeps the EDT queue to about 100 updates per file.
						if(newpct > pct)
						{
							SwingUtilities.invokeLater(new Runnable() 
							{										
								public void run()
								{
									// Sizes are shown in whole kilobytes by integer division, so
									// 2047 bytes shows as 1.
									dg.updateFileSize((d.getBytesRead() / 1024), (d.getSize() / 1024), 
										d.getEstimatedTimeRemaining());	
	
									dg.update(100 * d.getPercentDownloaded());
								}
							});
						}
						
						pct = newpct;
					
						// 4 = download failed
						if(d.getState() == 4)
						{
							log.error("Download failed: ");
							showGenericFail(file);
							break;
						}
						
						Thread.yield();
						
						try
						{
							Thread.sleep(100);
						}
						catch(InterruptedException e)
						{
							log.error(e.getMessage(), e);
						}
					}
								
					counter++;
					
					// A failure broke out of polling with this state still set, so nothing is
					// written for the file. counter has already advanced, so the numbering stays
					// in step.
					if(d.getState() == 4)
					{
						continue;
					}
					
					try
					{
						File loc = new File(file.destination);
						loc.getParentFile().mkdirs();
						FileUtils.writeByteArrayToFile(loc, d.getData());
					}
						
					catch(IOException e)
					{
						log.error("Download aborted: " + file, e);
						showGenericFail(file);
						
						// Ends the run at once, and the remaining files are not fetched. done()
						// still disposes the dialog and calls back.
						return 0;
					}
				}
		
				return 0;
			}
			
			// get() rethrows anything doInBackground threw, wrapped in an ExecutionException whose
			// cause is logged.
			@Override
			public void done()
			{
				try
				{
					get();
				}
				catch(InterruptedException e)
				{
					log.error(e.getMessage(), e);
				}
				catch(ExecutionException e)
				{
					log.error("Download aborted", e.getCause());
				}
				
				dg.dispose();
				
				doWhenDone.run();
			}
		};
		
		worker.execute();
	}
	
	private static void showGenericFail(FileToDownload f)
	{
		MessageDialog.showErrorDialog(lang.get("globals.error"), lang.get("downloader.fail", new String[]{f.description}));
	}
}
