/* Stand-in for the integration server and its SDK, which can't be had here: only what the adapters and the runner call. */
package de.lanritro.integration.server;

import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.adapter.core.ProcessContext.EngineContext;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.server.api.Result;
import de.lanritro.integration.server.api.i_iXjava;
import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The stand-in server: a process is an XSLT stylesheet in the repository, the file
 * &lt;x4.xstore.repositoryPath&gt;/&lt;user&gt;/&lt;process&gt;, run with the JDK's own transformer.
 */
public enum iXserv implements i_iXjava {
    INSTANCE;

    private static final Logger LOGGER = LoggerFactory.getLogger(iXserv.class);
    /** The status of a process that isn't there, and so can't be in service. */
    private static final int NOT_IN_SERVICE = -999;
    private static final AtomicLong PIDS = new AtomicLong();

    /** Leaves the calling thread's engine context set to the child's user: putting the caller's back is its part. */
    @Override
    public Result executeWorkflow(String user, String process, Object unused, X4Document input) throws RemoteException {
        String repository = X4ConfigFactory.get().getValue("x4.xstore.repositoryPath");
        if (repository == null) {
            throw new RemoteException("The setting x4.xstore.repositoryPath is missing");
        }
        String userId = user != null ? user : ProcessContext.getEngineContext().getUserId();
        ProcessContext.setEngineContext(new EngineContext(userId));
        long pid = PIDS.incrementAndGet();
        File stylesheet = new File(repository, userId + "/" + process);
        if (!stylesheet.isFile()) {
            return new Result(null, NOT_IN_SERVICE, pid);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            TransformerFactory.newInstance().newTransformer(new StreamSource(stylesheet)).transform(
                    new StreamSource(new ByteArrayInputStream(input.getAsByteArray())), new StreamResult(output));
        } catch (TransformerException e) {
            LogHelper.generalError(e);
            return new Result(null, -1, pid);
        }
        return new Result(toX4Document(output.toByteArray()), 1, pid);
    }

    @Override
    public Result executeWorkflow(String user, String process, Object unused, Document input) throws RemoteException {
        return executeWorkflow(user, process, unused, X4DocumentFactory.createX4Document(input));
    }

    @Override
    public UUID startWorkflow(String user, String process, Object unused, X4Document input) {
        UUID uuid = UUID.randomUUID();
        new Thread(() -> {
            try {
                LOGGER.info("Process {} ended with status {}", uuid,
                        executeWorkflow(user, process, unused, input).getNumStatus());
            } catch (RemoteException e) {
                LogHelper.generalError(e);
            }
        }).start();
        return uuid;
    }

    /** Output that parses as XML is handed on as a document, other output as its bytes. */
    private static X4Document toX4Document(byte[] output) {
        X4Document text = X4DocumentFactory.createX4Document(output, StandardCharsets.UTF_8.name(), "text/plain");
        try {
            return X4DocumentFactory.createX4Document(text.getAsDocument());
        } catch (DocumentException e) {
            return text;
        }
    }
}
