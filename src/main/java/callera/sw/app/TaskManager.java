package callera.sw.app;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import callera.sw.SW;
import callera.sw.actions.AnimationManager;

/**
 * Tracks and executes tasks.  A progress window proxy is provided so that
 * anyone can easily notify the user when something will take a while to
 * execute.
 */
public final class TaskManager
{
    //-------------------------------------------------------------------------
    // Instance variables
    //-------------------------------------------------------------------------
    
    /**
     * The progress window proxy.
     */
    private final JWindow progressWindow;
    
    /**
     * The panel to display there is something going on.
     */
    private final ProgressOverlay progressPanel;
    
    /**
     * Executor service for tasks to run on.
     */
    private final ExecutorService service = Executors.newCachedThreadPool();
    
    //-------------------------------------------------------------------------
    // Constructor
    //-------------------------------------------------------------------------
    
    /**
     * Constructor.
     */
    public TaskManager(Window parentFrame)
    {
        // The window is owned by the parent frame, so it stays tied to that frame rather than
        // being a free top-level window.
        progressWindow = new JWindow(parentFrame);
        progressPanel = new ProgressOverlay();
        
        progressWindow.getContentPane().setLayout(new BorderLayout());
        progressWindow.getContentPane().add(progressPanel);
        progressWindow.getContentPane().setBackground(Color.DARK_GRAY);
        // Packing sizes the window to the overlay's preferred size before it is first shown.
        progressWindow.pack();
        
        // The hide is queued on the event thread, so it takes effect only after the constructor
        // returns.
        hideProgress();
    }
    
    //-------------------------------------------------------------------------
    // Static implementations
    //-------------------------------------------------------------------------
    
    /**
     * Should be called before a dialog is shown to pause the
     * animation if there is one running.
     */
    public static void preShowDialog()
    {
        AnimationManager.instance().pauseIfRunning();
    }
    
    /**
     * Should be called after a dialog is shown to resume the
     * animation if there is one running.
     */
    public static void postShowDialog()
    {
        AnimationManager.instance().resumeIfRunning();
    }
    
    //-------------------------------------------------------------------------
    // Instance implementations
    //-------------------------------------------------------------------------
    
    /**
     * Shows the progress indicator with the given message.
     */
    public void showProgress(final String message)
    {
        // All Swing changes are queued on the event thread, so showProgress may be called from any
        // thread.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                progressPanel.setMessage(message);
                // The window is re-centred on every call because the main window may have moved.
                progressWindow.setLocationRelativeTo(SW.get());
                
                // Repeated calls only update the message and position; an already visible window
                // is not shown again.
                if(!progressWindow.isVisible())
                {
                    progressWindow.setVisible(true);
                }
            }
        });
    }
    
    /**
     * Hides the progress indicator.
     */
    public void hideProgress()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // The message is cleared so the next show does not briefly display stale text.
                progressPanel.setMessage("");
                progressWindow.setLocationRelativeTo(SW.get());
                progressWindow.setVisible(false);
            }
        });
    }
    
    /**
     * Executes the given worker on the executor service.
     */
    public void run(SwingWorker<Integer, Void> worker)
    {
        // The overlay is queued before the worker starts, so a hide that the worker queues, however
        // soon it ends, comes after it. run() never hides the overlay, so whoever runs the worker
        // must call hideProgress().
        showProgress("");
        service.execute(worker);
    }
}
