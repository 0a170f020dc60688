/*
 * Runs one configured process for the incoming document. In asynchronous mode it returns at once
 * with a document whose PID root element holds the started instance's id. In synchronous mode it
 * waits for the process result, either on a new thread that the caller joins or on the calling
 * thread with its thread-local state backed up and restored. The child's numeric status is
 * remapped and written to the current Status, and any exception becomes an error status plus a
 * text document holding the exception.
 */
package de.lanritro.integration.adapter.processstarter;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AdapterParameterIdOverride;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.api.Result;
import de.lanritro.integration.server.api.i_iXjava;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.server.license.model.InvalidLicenseException;
import de.lanritro.integration.util.ThreadLocalBackup;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import de.lanritro.x4.server.project.ProjectExplorer;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "Process Starter", category = "X4 Tools", description = "Starts an X4 process in any " +
        "user directory in X4\\X4DB (so called user collection) synchronously or asynchronously with a process instance ID. " +
        "If the function adapter runs asynchronously, it will directly output an XML " +
        "document containing the process instance ID of the started process; " +
        "If the function adapter runs synchronously, it will wait for the result of the started process " +
        "(if available) and will output this result.", configurationBeanClass = ProcessStarter.Configuration.class, version = "1.0.0")
public class ProcessStarter implements Adapter {
    
	private static final Logger LOGGER = LoggerFactory.getLogger(ProcessStarter.class);
    private static final ResourceBundle BUNDLE
            = ResourceBundle.getBundle("de/lanritro/integration/general_bundle");    
    /**
     * Placeholder Status, replaced by the one passed to init; setStatus and setError in doRun
     * write into whichever instance is current at that time.
     */
    private Status status = new Status();
    private final Configuration cbean = new Configuration();
    /**
     * Every start and execute call in doRun goes through this reference, which defaults to the
     * server singleton.
     */
    private i_iXjava myXserv = iXserv.INSTANCE;
    
    @AdapterOperation(name = "Run")
    public X4Document doRun(X4Document input) {
        try {
            final String userId = this.cbean.getUser();
            final String wrfName = this.cbean.getProcess();
            // Boolean.parseBoolean yields true only for "true" in any letter case, so a null or
            // any other text selects the asynchronous branch.
            boolean synchron = Boolean.parseBoolean(this.cbean.getSynchron());
            if (!synchron) {
                // The started process is not awaited; only its instance UUID, in string form,
                // becomes the text of the PID root element.
                UUID pid = this.myXserv.startWorkflow(userId, wrfName, null, input);
                Document outputDocument = DOM4jUtils.createDocumentWithRootElement("PID");
                outputDocument.getRootElement().setText(String.valueOf(pid));
                return X4DocumentFactory.createX4Document(outputDocument);
            }
            Result objResult = null;
            if (cbean.getForceNewThread()){
                // The lambda cannot assign local variables, so result and exception travel out
                // through these holders; join makes the worker's writes visible to this thread.
                AtomicReference<Result> holder = new AtomicReference<>();
                AtomicReference<Exception> exHolder = new AtomicReference<>();
                Thread t = new Thread(() -> {
                    try {
                        holder.set(this.myXserv.executeWorkflow(userId, wrfName, null, input));
                    } catch (RemoteException | InvalidLicenseException e) {
                        exHolder.set(e);
                    }
                });
                t.start();

                // An InterruptedException from join is handled by the outer catch like any other
                // failure.
                t.join(); // wait for created thread to exit
                objResult = holder.get();
                if (exHolder.get() != null){
                    // Rethrowing the captured exception on the calling thread sends it to the
                    // outer catch, so it is logged and reported the same way as a failure in the
                    // other branch.
                    throw exHolder.get();
                }
            } else {
                // Legacy path on the calling thread; the finally block restores the thread-local
                // state after the child process, also when executeWorkflow throws.
                ThreadLocalBackup threadLocalBackup = new ThreadLocalBackup();
                try{
                    objResult = this.myXserv.executeWorkflow(userId, wrfName, null, input);
                } finally {
                    threadLocalBackup.restoreBackup();
                }
            }
            
            X4Document result = null;
            // Without a result payload, result stays null and the adapter returns null unless the
            // status below is -949.
            if (objResult.getResult() != null) {
               result = objResult.getResultAsX4Document();
            }

            int returnStatus = objResult.getNumStatus();
            // error codes from 950 to 999 are mapped to 900 to 949
            if (returnStatus >= 950 && returnStatus <= 999) {
               returnStatus -= 50;
            }
            // error codes from -950 to -999 are mapped to -900 to -949
            if (returnStatus <= -950 && returnStatus >= -999) {
               returnStatus += 50;
            }
            // Reached for an original -999, shifted here, or an original -949, which lies outside
            // the shifted band; the process result is replaced by a plain text message.
            if (returnStatus == -949) {
               result = X4DocumentFactory.createX4Document(wrfName + " is out of services",
                                                    StandardCharsets.UTF_8.name(), 
                                                    null);
            }
            
            // The remapped value, not the raw child status, is what the caller sees.
            this.status.setStatus(returnStatus);
            return result;
        } catch (Exception ex) {
            // The log text is built from the bundle pattern with the exception message as its
            // argument; the exception itself is logged with its stack trace.
            LOGGER.error(MessageFormat.format(BUNDLE.getString("process_starter_unable_start_process"), ex.getMessage()), ex);
            this.status.setError();
            // The error output is ex.toString(), meaning the exception class name plus its
            // message, as UTF-8 text with no content type.
            return X4DocumentFactory.createX4Document(ex.toString(), "UTF-8", null);
        }
    }
    
    /**
     * Only the Status is kept; the action id and the project explorer are not used.
     */
    @Override
    public void init(Status status, long actionId, ProjectExplorer projectExplorer) throws AdapterException {
        this.status = status;
    }
    
    @Override
    public void cleanup() throws AdapterException {
    }
    
    @Override
    public Object getConfigurationBean() {
        return this.cbean;
    }
    
    /**
     * Bean filled by the framework through the setters; doRun reads it through the getters at each
     * call.
     */
    public static class Configuration {
        @AdapterParameterIdOverride("User")
        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "user",
               description = "User ID (X4DB user directory containing the process to be started)", optional = true)
        private String user;
        @AdapterParameterIdOverride("Process")
        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "process",
               description = "Repository path to a process with property In service: true", optional = true)
        private String process;
        /**
         * Declared as BOOLEAN but stored as a String; doRun converts it with Boolean.parseBoolean.
         */
        @AdapterParameter(dataType = AdapterParameterDataType.BOOLEAN, displayName = "synchron",
               description = "Start process synchronously or asynchronously (return PID only)", optional = true, defaultValue = "true")
        private String synchron;
        /**
         * As a primitive, this field is false until setForceNewThread runs, whatever default the
         * annotation declares.
         */
        @AdapterParameter(dataType = AdapterParameterDataType.BOOLEAN, displayName = "forceNewThread",
               description = "Starts a new thread also for synchronous execution. This option helps to manage the "
                       + "state associated with threads, e.g. transactions. Choose False for legacy behavior.",
               optional = true, defaultValue = "true")
        private boolean forceNewThread;
        
        public String getUser() {
            return this.user;
        }
        
        public void setUser(String user) {
            this.user = user;
        }
        
        public String getProcess() {
            return this.process;
        }
        
        public void setProcess(String process) {
            this.process = process;
        }
        
        public String getSynchron() {
            return this.synchron;
        }
        
        public void setSynchron(String synchron) {
            this.synchron = synchron;
        }

        public boolean getForceNewThread() {
            return this.forceNewThread;
        }

        public void setForceNewThread(boolean forceNewThread) {
            this.forceNewThread = forceNewThread;
        }
    }
}
