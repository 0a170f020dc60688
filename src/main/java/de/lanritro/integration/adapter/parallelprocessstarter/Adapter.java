package de.lanritro.integration.adapter.parallelprocessstarter;

import com.Ostermiller.util.Base64;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AdapterParameterIdOverride;
import de.lanritro.integration.adapter.annotations.ConverterIcon;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.api.Result;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.ThreadLocalBackup;
import de.lanritro.integration.util.Tupel;
import de.lanritro.integration.util.Tupel2;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * This adapter is used for spawning threads for processing jobs in parallel.
 * Basically it iterates over all elements of the input XML document and executes
 * a given X4 process for every element in a concurrent way.
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "Parallel Process Starter", category = "X4 Tools", description = "Spawns threads for processing jobs in parallel", configurationBeanClass = Adapter.Configuration.class, version = "1.0.0")
@ConverterIcon
public class Adapter implements de.lanritro.integration.adapter.core.Adapter {

    /**
     * One configuration bean is shared by every Job of every run; Jobs only read it.
     */
    private final Configuration config = new Configuration();
    /**
     * Assigned in init; doExecute uses it only when there are no jobs, so init must run before an
     * empty input arrives.
     */
    private Status status;

    /**
     * This method executes a given x4 process for each element of a given XML document
     * concurrently and returns a result XML document with all output results.
     * <p>
     * For every job either a "Result" element carrying the child process status, its PID and its
     * output, or an "Error" element describing the exception is added to the result XML document.
     *
     * @param input A document consisting of a root element and any root element's children specifying the jobs.
     * @return Outputs a root element with the status and output of each job's process result wrapped into
     * such that results from multiple jobs can be discriminated.
     * @throws DocumentException Any dom4j exception which occurs while processing the document.
     */
    @AdapterOperation(name = "Execute")
    public X4Document doExecute(X4Document input) throws DocumentException {
        Document doc = input.getAsDocument();
        Element root = doc.getRootElement();
        // Only direct children of the root become jobs; deeper nesting travels inside its job's
        // element.
        List<Element> inputs = DOM4jUtils.elements(root);

        Document outDoc = DocumentHelper.createDocument();
        Element outRoot = outDoc.addElement("Results");

        // With no job elements the result is an empty "Results" root, and the status is set to 0
        // because no child process ran.
        if (!inputs.isEmpty()) {
            List<Tupel2<Job, Future<Element>>> entries = new ArrayList<>(inputs.size());
            // The pool is sized per call and shut down after all futures are read, so no threads
            // outlive one doExecute call.
            ExecutorService exec = makeExecutor(inputs.size());

            for (Element data : inputs) {
                // copy and execute in own thread
                data.detach();
                // The Job constructor reads the element and strips its attributes, so it must run
                // after detach and before the Job is submitted.
                Job job = new Job(config, data);
                // Futures are kept in input order, so the "Results" children come out in the same
                // order as the input jobs, however the threads finish.
                entries.add(Tupel.of(job, exec.submit(job)));
            }

            // collect results in result document: wait for completion here
            try {
                entries.stream().map(this::processFuture).forEach(outRoot::add);
            } finally {
                // shutdown cancels nothing: it releases the threads once every job has run, also
                // when collecting the results failed.
                exec.shutdown(); // we have fully completed entries
            }
        } else {
            status.setStatus(0);
        }
        return X4DocumentFactory.createX4Document(outDoc);
    }

    /**
     * For given entry (containing the job and its future) return either a result element
     * or a error element in case an exception occurred during executing the job.
     *
     * @param entry The entry from the list from the tuple as created in <code>doExecute</code>.
     * @return By waiting until completion an Element is returned. Either a result or an error element.
     */
    private Element processFuture(Tupel2<Job, Future<Element>> entry) {
        // get blocks until the job finishes. Job.call catches its own exceptions, so this path is
        // mostly reached through interruption or an Error thrown in the task.
        try {
            return entry.getSecond().get();
        } catch (Exception e) {
            // The error element still carries the job's original attributes, so a failed entry can
            // be matched to its input.
            return entry.getFirst().makeErrorElement(e);
        }
    }

    /**
     * Return the executor service with a fixed pool size.
     * <p>
     * The pool size is either the <code>jobCount</code> (if it is less or equal the maximum
     * number of configured threads) or the maximum number of configured threads.
     *
     * @param jobCount The number of jobs to process.
     * @return An executor service with a fixed thread pool.
     */
    private ExecutorService makeExecutor(int jobCount) {
        assert jobCount >= 1;

        // Example: maxThreads 4 with 10 jobs gives 4 threads; maxThreads 20 with 3 jobs gives 3
        // threads.
        int limit = Math.min(config.maxThreads, jobCount);
        // A maxThreads of 0 or less (the field default is -1) means unlimited, which here is one
        // thread per job.
        if (limit < 1) {
            limit = jobCount; // unlimited or invalid config, use jobCount.
        }
        return Executors.newFixedThreadPool(limit);
    }

    @Override
    public void init(Status status, long actionId) throws AdapterException {
        this.status = status;
    }

    @Override
    public Object getConfigurationBean() {
        return config;
    }

    @Override
    public void cleanup() throws AdapterException {
    }

    /**
     * Inner class that encapsulates a job. This class basically avoids that we
     * collect exceptions at the top and provides the call method with input data from an outside
     * constructor-given element.
     * <p>
     * As a job is implemented as a callable so we have to apply a bit of trick to process
     * a given exception, otherwise we have to wait for all callables and need to convert the
     * exception to a Futures.
     * <p>
     * A job as created and considered here is an element in the XML document given to <code>doExecute</code>
     * which will be processed by an x4 processes.
     */
    private static class Job implements Callable<Element> {

        private final Configuration config;
        private X4Document jobInput;

        // Since we break-up and modify the input element "only" for this job we also neeed to take
        // care of the attributes. As they are required for providing an appropriate result they are
        // carried to the result along with the associated job input and copied into the result.
        private List<Attribute> attributes = new ArrayList<>();
        /**
         * Set only by the constructor. call() then returns an Error element instead of running the
         * process.
         */
        private Exception exception; // maybe caught during processing.

        public Job(Configuration config, Element input) {
            this.config = config;
            try {
                if (config.inputIsBase64) {
                    // read text content from input element as base64
                    String text = input.getText(); // may contain base64 string
                    // In base64 mode the element's text is the whole job payload, and its child
                    // elements are ignored.
                    byte[] blob = Base64.decodeToBytes(text);
                    jobInput = X4DocumentFactory.createX4Document(blob, null, "application/octet-stream");
                } else {
                    // fork the input: create a dedicated document containing only that element.
                    Document forkDoc = DocumentHelper.createDocument(input);
                    jobInput = X4DocumentFactory.createX4Document(forkDoc);
                }

                // this will modify the input's element (i.e. upper root).
                attributes.addAll(DOM4jUtils.attributes(input));
                // The attributes are detached before being re-added in makeOutput; dom4j rejects
                // adding a node that still has a parent, so makeErrorElement adds copies.
                attributes.forEach(Node::detach);
            } catch (Exception e) {
                // Any failure here is kept and reported from call(), so one bad job element yields
                // one Error entry rather than aborting the whole run.
                exception = e; // sticky error occurred during preparing the job input.
            }
        }

        @Override
        public Element call() {
            if (exception != null) {
                return makeErrorElement(exception); // error happened during construction
            }

            // back up the thread-local state around the child process call
            ThreadLocalBackup threadLocalBackup = new ThreadLocalBackup();
            try {
                // The URL is parsed per job, so a bad URL produces one Error element per job
                // instead of a single exception.
                String[] parts = makeProcessFromUrl(config.x4ProcessUrl);
                Result result = iXserv.INSTANCE.executeWorkflow(parts[0], parts[1], null,
                        jobInput);
                return makeOutput(result);
            } catch (Exception e) {
                return makeErrorElement(e);
            } finally {
                threadLocalBackup.restoreBackup();
            }
        }

        private static String[] makeProcessFromUrl(String url) throws URISyntaxException,
                MalformedURLException {
            URI uri = new URL(url).toURI();
            String x4dbPath = uri.getSchemeSpecificPart();
            while (x4dbPath.startsWith("/")) x4dbPath = x4dbPath.substring(1);

            // getScheme is never null here, because new URL has already required a protocol.
            String scheme = uri.getScheme().toLowerCase();

            String[] parts; // 0=username, 1=rest of path

            if ("xstore".equals(scheme)) {
                parts = new String[2];
                // parts are filled from back to the beginning
                parts[1] = x4dbPath;
                // For xstore the process runs under the user of the current engine context, read
                // on this worker thread.
                parts[0] = ProcessContext.getEngineContext().getUserId();
                return parts;
            }
            if (!"x4db".equals(scheme)) {
                throw new IllegalArgumentException("only x4db and xstore protocoll are supported: " + url);
            }

            parts = x4dbPath.split("/", 2);
            if (parts.length < 2) {
                throw new IllegalArgumentException("you cannot address a process in the root directory of the x4db: "
                        + url);
            }
            return parts;
        }

        private Element makeOutput(Result result) {
            Element output = DocumentHelper.createElement("Result");
            //
            // copy attributes from the original input element's
            //
            attributes.forEach(output::add);
            output.addAttribute("childProcessStatus", Integer.toString(result.getNumStatus()));
            output.addAttribute("childProcessPid", String.valueOf(result.getPid()));
            X4Document resultX4 = result.getResultAsX4Document();
            // A null result yields a Result element with only status and pid attributes and no
            // body.
            if (resultX4 != null) {
                DOM4jUtils.addTextAtttribute(output, "encoding", resultX4.getEncoding());
                DOM4jUtils.addTextAtttribute(output, "content-type", resultX4.getMimeType());
                if (config.expandOutput) {
                    try {
                        addAsXml(output, resultX4);
                    } catch (DocumentException e) {
                        // if we don't have proper XML: add base64
                        addAsBase64(output, resultX4);
                    }
                } else {
                    addAsBase64(output, resultX4);
                }
            } // else empty result: just return the job status.
            return output;
        }

        private void addAsXml(Element container, X4Document x4document) throws DocumentException {
            Document doc = x4document.getAsDocument();
            Element root = doc.getRootElement();
            // The root is detached from the child's document so it can be added under the
            // container.
            root.detach();
            container.add(root);
        }

        private void addAsBase64(Element container, X4Document document) {
            byte[] blob = document.getAsByteArray();
            String base64 = Base64.encodeToString(blob);
            container.addText(base64);
        }

        protected Element makeErrorElement(Exception e) {
            Element output = DocumentHelper.createElement("Error");
            //
            // copy attributes from the original input element's
            //
            attributes.forEach(attribute -> output.addAttribute(attribute.getQName(), attribute.getValue()));
            DOM4jUtils.addException(output, e);
            return output;
        }
    }

    public static class Configuration {
        @AdapterParameterIdOverride("InputIsBase64")
        @AdapterParameter(dataType = AdapterParameterDataType.BOOLEAN,
                optional = false, defaultValue = "false",
                displayName = "inputIsBase64",
                description = "The content of each job element is a base64 string which needs to be decoded and " +
                        "given as blob to the child process. " +
                        "If false, the job element will be given to the child process.")
        private boolean inputIsBase64 = false;
        @AdapterParameter(dataType = AdapterParameterDataType.BOOLEAN,
                optional = false, defaultValue = "false",
                displayName = "expandOutput",
                description = "If true, the result of the child process will be treated as an XML document and be " +
                        "included in expanded form, otherwise the result will be provided as a base64 string.")
        private boolean expandOutput = false;
        @AdapterParameterIdOverride("X4ProcessUrl")
        @AdapterParameter(dataType = AdapterParameterDataType.STRING,
                optional = false,
                displayName = "x4ProcessUrl",
                description = "xstore or x4db-url to the process.")
        private String x4ProcessUrl;
        @AdapterParameterIdOverride("MaxThreads")
        @AdapterParameter(dataType = AdapterParameterDataType.INTEGER,
                optional = true, defaultValue = "0",
                displayName = "maxThreads",
                description = "Number of Threads to use, i.e. maximum of concurrent child processes "
                        + "(a value of 0 or less means unlimited).")
        private int maxThreads = -1;

        public void setInputIsBase64(boolean inputIsBase64) {
            this.inputIsBase64 = inputIsBase64;
        }

        public void setExpandOutput(boolean expandOutput) {
            this.expandOutput = expandOutput;
        }

        public void setX4ProcessUrl(String x4ProcessUrl) {
            this.x4ProcessUrl = x4ProcessUrl;
        }

        public void setMaxThreads(int maxThreads) {
            this.maxThreads = maxThreads;
        }
    }
}
