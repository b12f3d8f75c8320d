/*
 * Installs one handler for uncaught throwables and routes each to a log entry or a dialog.
 * uncaughtException moves the work onto the Swing event dispatch thread, where showErrorMessage
 * picks a path. Stack traces marked through dontShowAgain, and two specific framework stack tops,
 * are only logged. Out-of-memory errors and toolset extension failures get their own dialogs, and
 * everything else gets the generic one. The hidden list is per instance and is read only from the
 * event dispatch thread.
 */
package callera.sw;

import java.awt.IllegalComponentStateException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

import callera.sw.app.ExtensionException;
import callera.sw.util.dg.UncaughtExceptionDialog;

/**
 * This class registers a default uncaught exception handler to handle <b>
 * all</b> uncaught exceptions.
 *
 */
public final class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private static final Logger log = Logger.getRootLogger();
    
    /** The exceptions that have been marked as to not show again */
    private final List<StackTraceElement[]> hiddenExceptions = new ArrayList<StackTraceElement[]>();
    
    /**
     * The default handler covers every thread that has no handler of its own. The system property
     * makes the AWT event loop create a separate instance by class name and call its handle
     * method, so that instance keeps its own list of hidden stack traces.
     */
    public void registerExceptionHandler()
    {
        Thread.setDefaultUncaughtExceptionHandler(this);
        System.setProperty("sun.awt.exception.handler", UncaughtExceptionHandler.class.getName());
    }
    
    /**
     * Entry point for the AWT property mechanism, which passes only the throwable, so the current
     * thread is supplied here.
     */
    public void handle(Throwable thrown)
    {
        uncaughtException(Thread.currentThread(), thrown);
    }
    
    /**
     * Only the stack trace is kept, so a later throwable counts as the same one when its whole
     * frame sequence matches, whatever its type or message.
     */
    public void dontShowAgain(Throwable e)
    {
        hiddenExceptions.add(e.getStackTrace());
    }
    
    @Override
    public void uncaughtException(final Thread t, final Throwable e)
    {
        // Shows the error directly on the event dispatch thread, because calling invokeAndWait
        // from that thread throws an Error.
        if (SwingUtilities.isEventDispatchThread())
        {
            showErrorMessage(t, e);
        }
        else
        {
            try
            {
                // Blocks the failing thread until showErrorMessage has returned on the event
                // dispatch thread.
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        UncaughtExceptionHandler.this.showErrorMessage(t, e);
                    }
                });
            }
            catch (InterruptedException ie)
            {
                // Thread is interrupted
                Thread.currentThread().interrupt();
            }
            catch (InvocationTargetException ite)
            {
                // A failure inside the error display is printed to standard error rather than
                // passed back into this handler, which could loop; the wrapped cause is preferred
                // because it holds the real failure.
                Throwable cause = ite.getCause();
                if (cause != null)
                {
                    cause.printStackTrace();
                }
                else
                {
                    ite.printStackTrace();
                }
            }
        }
    }
    
    private void showErrorMessage(Thread t, Throwable e)
    {
        // Branch order decides the outcome: a hidden trace is only logged even when it is an
        // out-of-memory error, and an extension error that ends in out-of-memory gets the memory
        // dialog.
        if (isHidden(e))
        {
            logGenericErrorMessage(t, e);
        }
        else if (e instanceof NullPointerException &&
                 isFrom(e, "com.jidesoft.plaf.basic.BasicJideTabbedPaneUI$MouseHandler", "mousePressed"))
        {
            // A NullPointerException thrown directly in the tabbed pane mouse handler is logged
            // without a dialog.
            logGenericErrorMessage(t, e);
        }
        else if (e instanceof IllegalComponentStateException &&
                 isFrom(e, "java.awt.Component", "getLocationOnScreen_NoTreeLock"))
        {
            // An IllegalComponentStateException thrown directly in this AWT location method is
            // likewise logged only.
            logGenericErrorMessage(t, e);
        }
        else if (e instanceof OutOfMemoryError || e.getCause() instanceof OutOfMemoryError || ExceptionUtils.getRootCause(e) instanceof OutOfMemoryError)
        {
            // Checks the throwable, its direct cause and its deepest cause; getRootCause gives
            // null when there is no cause, and instanceof on null is false.
            showMemoryErrorMessage(t, e);
        }
        else if (e instanceof ExtensionException)
        {
            showExtensionErrorMessage(t, e, ((ExtensionException) e).getExtensionName());
        }
        else if (e.getCause() instanceof ExtensionException)
        {
            // The extension name is taken from whichever level matched.
            showExtensionErrorMessage(t, e, (((ExtensionException) e.getCause()).getExtensionName()));
        }
        else if (ExceptionUtils.getRootCause(e) instanceof ExtensionException)
        {
            // For example, a RuntimeException wrapping an InvocationTargetException that wraps an
            // ExtensionException reaches only this branch.
            showExtensionErrorMessage(t, e, ((ExtensionException) ExceptionUtils.getRootCause(e)).getExtensionName());
        }
        else
        {
            showGenericErrorMessage(t, e);
        }
    }
    
    /**
     * Only the innermost frame is compared, by exact class and method name; an empty stack trace
     * gives false.
     */
    private static boolean isFrom(Throwable e, String classname, String methodname)
    {
        StackTraceElement[] stackTrace = e.getStackTrace();
        return stackTrace.length > 0 && stackTrace[0].getClassName().equals(classname) && stackTrace[0].getMethodName().equals(methodname);
    }
    
    /**
     * Linear scan using element-wise deep comparison of the stored frame arrays.
     */
    private boolean isHidden(Throwable e)
    {
        StackTraceElement[] stackTrace = e.getStackTrace();
        for (StackTraceElement[] hidden : hiddenExceptions)
        {
            if (Arrays.deepEquals(stackTrace, hidden))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Logs the same message as the generic dialog path but opens no dialog.
     */
    private static void logGenericErrorMessage(Thread t, Throwable e)
    {
        String msg = "Unexpected problem on thread " + t.getName() + ": " + e.getMessage();
        log.error(msg, e);
    }
    
    /**
     * Show a generic error message.
     * 
     * @param t the thread the error occurred on
     * @param e the error
     */
    private static void showGenericErrorMessage(Thread t, Throwable e)
    {
        // The message serves as the log text and, followed by the full stack trace, as the dialog
        // detail.
        String msg = "Unexpected problem on thread " + t.getName() + ": " + e.getMessage();
        log.error(msg, e);
        new UncaughtExceptionDialog
        (
            "Unexpected Problem",
            "Ouch, this should not have happened! Please generate your logs and post them on the forum.",
            msg + "\n" + ExceptionUtils.getStackTrace(e),
            e
        );
    }
    
    /**
     * Show an Out of Memory Error Message
     * 
     * @param t the thread the error occurred on
     * @param e the error
     */
    private static void showMemoryErrorMessage(Thread t, Throwable e)
    {
        String msg = "Out-of-memory error on thread " + t.getName() + ": " + e.getMessage();
        log.error(msg, e);
        new UncaughtExceptionDialog
        (
            "Out-of-Memory Error",
            "The opertation could not be completed, because the Java virtual machine ran out of memory.",
            msg + "\n" + ExceptionUtils.getStackTrace(e),
            e
        );
    }
    
    private static void showExtensionErrorMessage(Thread t, Throwable e, String extensionName)
    {
        // Includes the extension name so the log entry shows which extension failed.
        String msg = "Error in toolset extension " + extensionName + " on thread " + t.getName() + ": " + e.getMessage();
        log.error(msg, e);
        new UncaughtExceptionDialog
        (
            "Toolset Extension Error",
            "The toolset extension \"" + extensionName + "\" has thrown an error. " +
            "You may need to update the extension to the latest compatible version. If that does not help, contact the extension author on the forum.",
            msg + "\n" + ExceptionUtils.getStackTrace(e),
            e
        );
    }
}
